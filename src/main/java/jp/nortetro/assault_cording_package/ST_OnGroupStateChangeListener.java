package jp.nortetro.assault_cording_package;

import android.view.View;
import android.view.ViewGroup;

/**
 * ViewGroupクラスの特有の動作を定義する.
 */
public interface ST_OnGroupStateChangeListener {
    /**
     * ViewGroupの状態が変化した時に呼び出される.
     * @param group 親ViewGroup
     * @param child 子View
     */
    void onGroupStateChanged(ViewGroup group, View child);
}
