/*
 * Sets up shared statics when constructed: stores the context and resources in ST_ResManager, sets
 * ST_Log's debug flag, passes the default display to ST_Info, then initializes ST_ToastManager.
 */
package jp.nortetro.assault_cording_package;

import android.content.Context;
import android.view.WindowManager;

/**
 * Description: ST_ACPのマネージャークラス
 */
public class ST_ACP_Manager {
	public ST_ACP_Manager(Context context, boolean isDebug) {
		ST_ResManager.context = context;
		ST_ResManager.res = context.getResources();

		// デバッグモードを設定します(切れるとログ出ない)
		ST_Log.DEBUG = isDebug;

		// ST_Infoにデバイス固有の情報を設定
		ST_Info.ini(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
		ST_ToastManager.init();
	}
}
