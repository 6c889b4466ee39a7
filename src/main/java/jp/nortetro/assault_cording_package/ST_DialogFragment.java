/*
 * Abstract DialogFragment whose settings come from chained setters. show copies them into the
 * fragment arguments and onCreateDialog reads them back, so a fragment recreated by the system
 * rebuilds the same dialog. onCreateDialog makes an untitled fullscreen Dialog with a transparent
 * background, inflates the layout and passes it to the subclass's setUI, then applies the cancel
 * settings and the dim amount.
 */
package jp.nortetro.assault_cording_package;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Description: ダイアログメソッドとViewのセットまとめ場所
 */
public abstract class ST_DialogFragment extends DialogFragment {
	/**
	 * dismissされたかどうか
	 */
	protected boolean isDismiss;

	/** レイアウトコード */
	private int layoutResId;
	/** キャンセル可能か */
	private boolean cancelable;
	/** 枠外タッチでキャンセルするか */
	private boolean canceledOutside;
	/** 背景の暗さ */
	private float blurBehind = 0.5f;

	// ------------------------------------

	/**
	 * レイアウトID設定
	 */
	public ST_DialogFragment setLayoutIdBundle(int id) {
		// The setters only store fields; the values take effect when show copies them into the
		// arguments, so call them before show.
		layoutResId = id;

		return this;
	}

	/**
	 * キャンセル可否設定
	 */
	public ST_DialogFragment setCancelableBundle(boolean flag) {
		cancelable = flag;

		return this;
	}

	/**
	 * 枠外タッチでのキャンセル設定
	 */
	public ST_DialogFragment setCanceledOnTouchOutsideBundle(boolean flag) {
		canceledOutside = flag;

		return this;
	}

	/**
	 * 背景
	 */
	public ST_DialogFragment setBlurBehind(float blurBehind) {
		// Applied as the window dimAmount, where 0 means no dimming and 1 fully dark; the default
		// is 0.5.
		this.blurBehind = blurBehind;

		return this;
	}

	// ---------------------------------

	/**
	 * フラグメントが復活できるようStand Bundle
	 */
	private void setBundles() {
		Bundle args = new Bundle();

		args.putInt("st_df_layoutId", layoutResId);
		args.putBoolean("st_df_cancelable", cancelable);
		args.putBoolean("st_df_canceled_outside", canceledOutside);
		args.putFloat("st_df_blur_behind", blurBehind);

		setArguments(args);
	}

	// -----------------------------------

	/**
	 * レイアウト読込後にUIを設定する
	 */
	public abstract void setUI(View layout);

	/**
	 * dismiss済みかどうか
	 */
	public boolean isDismiss() {
		return isDismiss;
	}

	/**
	 * ダイアログ表示前の初期化メソッド
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		isDismiss = false;
		Dialog dialog = new Dialog(getActivity());
		// requestFeature must come before setContentView, which is why it runs before the layout
		// is set.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// -------------------------------------------------

		Bundle bundle = getArguments();

		if (bundle != null) {
			// ここで復活
			int layoutId = bundle.getInt("st_df_layoutId", 0);
			// A layout ID of 0, which is also the value when none was set, skips inflation and
			// setUI and leaves the dialog empty.
			if (layoutId != 0) {
				View layout = LayoutInflater.from(ST_ResManager.context).inflate(layoutId, null, false);

				// ダイアログをそう設定して...
				dialog.setContentView(layout);

				setUI(layout);
			}
		}

		// ------------------------------

		// Set on the fragment, which applies it to the dialog after this method.
		setCancelable(bundle.getBoolean("st_df_cancelable", true));

		// The defaults of true apply only when a key is missing; show always writes every key.
		dialog.setCanceledOnTouchOutside(bundle.getBoolean("st_df_canceled_outside", true));

		// ------------------------------

		Window window = dialog.getWindow();

		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.dimAmount = bundle.getFloat("st_df_blur_behind", 0.5f);// 背景を暗くする
		window.setAttributes(layoutParams);
		window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		// ----------------------------------

		return dialog;
	}

	/**
	 * ダイアログ表示メソッド
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		isDismiss = false;
		// The arguments are rebuilt from the fields on every show, so setter changes made between
		// shows take effect.
		setBundles();
		super.show(manager, tag);
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		isDismiss = false;
		setBundles();
		return super.show(transaction, tag);
	}

	/**
	 * ダイアログ　終了のやつ
	 */
	@Override
	public void dismiss() {
		// Set before delegating; show and onCreateDialog reset it to false.
		isDismiss = true;
		super.dismiss();
	}
}
