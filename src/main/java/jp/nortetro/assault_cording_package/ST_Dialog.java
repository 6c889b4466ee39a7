/*
 * Keeps at most one dialog shown through show on screen, using a static reference: show dismisses
 * the previous dialog if it is still showing, then shows the new one. The createDialog methods
 * build a themed Dialog or an AlertDialog from resource IDs, using the context held by
 * ST_ResManager.
 */
package jp.nortetro.assault_cording_package;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Description: ダイアログを出すクラス(同時に1つだけ)
 */
public class ST_Dialog {
	/** 一度に表示できるのは1個だけ */
	private static Dialog dialog = null;

	/**
	 * ダイアログに表示したい内容をいれて呼び出し
	 */
	public static void show(Dialog d) {
		// ダイアログ前のを消費
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		d.show();
		dialog = d;
	}

	/**
	 * ダイアログ作成メソッド
	 */
	public static Dialog createDialog(int id) {
		// id is passed to the Dialog constructor as its theme resource.
		return new Dialog(ST_ResManager.context, id);
	}

	/**
	 * ダイアログ作成メソッド2。新しく使いたいねんな。
	 * 
	 * @param iconResource
	 *            アイコンのリソースID
	 * @param layoutId
	 *            ダイアログに表示するレイアウトID
	 */
	public static AlertDialog createDialog(
			int iconResource,
			int layoutId,
			int titleResource,
			int positiveResource,
			int negativeResource,
			DialogInterface.OnClickListener po,
			DialogInterface.OnClickListener ne,
			DialogInterface.OnCancelListener onCancel,
			DialogInterface.OnDismissListener onDismiss,
			boolean isCancelable) {
		Context ctx = ST_ResManager.context;
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
				.setIcon(iconResource)
				.setView(View.inflate(ctx, layoutId, null))
				.setTitle(titleResource)
				.setPositiveButton(positiveResource, po)
				.setNegativeButton(negativeResource, ne)
				.setCancelable(isCancelable)
				.setOnCancelListener(onCancel);

		AlertDialog dialog = builder.create();

		// The dismiss listener is set on the built dialog, and only when one is given.
		if (onDismiss != null) {
			dialog.setOnDismissListener(onDismiss);
		}

		return dialog;
	}
}
