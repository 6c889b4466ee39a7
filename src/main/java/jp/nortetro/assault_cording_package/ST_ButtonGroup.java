/*
 * Click listener that makes the ToggleButtons in one ViewGroup act as a group. Clicking one sets
 * every other child of the container to the opposite of the clicked button's new checked state,
 * then notifies the optional listener with the container and the clicked view.
 */
package jp.nortetro.assault_cording_package;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

/**
 * <pre>
 * 機能：押すと他のボタンをそのボタンと逆の状態にするやつ
 * </pre>
 */
public class ST_ButtonGroup implements View.OnClickListener {

	/** どいつらを対象にするか */
	private ViewGroup parent = null;

	// -------------------------------------------------------

	/** リスナ */
	private ST_OnGroupStateChangeListener listener = null;

	// -------------------------------------------------------

	public ST_ButtonGroup() {
	}

	/**
	 * @param parent
	 *            ボタンを含むViewGroup
	 */
	public ST_ButtonGroup(ViewGroup parent) {
		setButtonContainer(parent);
	}

	/**
	 * ViewGroupセットしたい
	 */
	public void setButtonContainer(ViewGroup parent) {
		this.parent = parent;
	}

	/**
	 * リスナーセットしたい
	 */
	public void setOnGroupStateChangeListener(ST_OnGroupStateChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * ボタンにリスナセットしたそっとクリックメソッド呼ぶんでよいですか？
	 */
	public ToggleButton setListenerOnButton(ToggleButton btn) {
		btn.setOnClickListener(this);
		return btn;
	}

	/**
	 * Idから拾ってボタンにリスナセットしたそっとクリックメソッド呼ぶんでよいですか？
	 */
	public Button setListenerOnButton(int id) {
		// The ID is looked up inside the container, so setButtonContainer must be called first.
		Button btn = (Button) parent.findViewById(id);
		btn.setOnClickListener(this);
		return btn;
	}

	@Override
	public void onClick(View v) {
		// ボタンの複数タッチはwontなので排他制御ナシ
		boolean state = ((ToggleButton) v).isChecked();

		// マスターたる人をONにするための設定
		state = !state;

		int len = parent.getChildCount();
		for (int i = 0; i < len; i++) {
			View view = parent.getChildAt(i);
			// Every child other than the clicked one is cast to ToggleButton. Example: clicking an
			// unchecked button checks it, so state becomes false and the other buttons are
			// unchecked.
			if (view != v) {
				// cancel them!
				((ToggleButton) view).setChecked(state);
			}
		}

		if (listener != null) {
			listener.onGroupStateChanged(parent, v);
		}
	}
}
