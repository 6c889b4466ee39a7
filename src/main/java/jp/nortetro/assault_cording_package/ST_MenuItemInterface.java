package jp.nortetro.assault_cording_package;

import android.view.View;

/**
 * Each item builds its own view and receives clicks from ST_MenuView.
 */
public interface ST_MenuItemInterface {
    /**
     * メニュー項目が選択された時に呼び出される.<br>
     * viewIndexは自身のView呼び出しの引数であった値である.
     *
     * @param item 選択された項目
     */
    void onClicked(ST_MenuItemInterface item, int viewIndex);

    /**
     * ST_MenuViewでこの関数が呼び出されます.
     *
     * @param index  項目のレイアウトID
     * @param parent 呼び出し元のST_MenuView
     * @return 項目のView
     */
    View onCreateView(int index, ST_MenuView parent);
}
