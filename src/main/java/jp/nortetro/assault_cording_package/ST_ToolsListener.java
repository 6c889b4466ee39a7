/*
 * Callback ST_Tools fires when a keyboard-managed view gains or loses focus.
 */
package jp.nortetro.assault_cording_package;

import android.view.View;

public class ST_ToolsListener {
	public static interface ST_ToolsManageSoftKeyboardListener {
		public void onChangedSoftKeyboardFocus(View view, boolean hasFocus);
	}
}
