/*
 * Application subclass that runs ST_ACP_Manager setup with debug logging on at start and keeps one
 * static main-thread Handler, which the static helpers use to post, delay and remove Runnables. It
 * also holds a write-once app code and a listener that consumes touches.
 */
package jp.nortetro.assault_cording_package;

import android.app.Application;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Description: アプリケーション共通のApplicationクラス
 */
public class ST_Application extends Application {
	/** Handler つーの？クラス */
	private static Handler handler;
	/** アプリ起動コード */
	public static String APP_CODE;

	@Override
	public void onCreate() {
		super.onCreate();
		new ST_ACP_Manager(getApplicationContext(), true);
		// The handler is created here on the main thread, so post, postDelayed and removeCallbacks
		// need the application to have been created first.
		if (handler == null)
			handler = new Handler();
	}

	/** アプリコードの設定 */
	protected final void setAppCode(String code) {
		// Only the first call stores the code; later calls keep the old value and log a warning.
		if (APP_CODE == null) {
			APP_CODE = code;
		} else {
			ST_Log.w("Already initialized APP_CODE");
		}
	}

	// =========================================================

	/** Post処理。UIスレッドを使う */
	public static synchronized void post(Runnable r) {
		handler.post(r);
	}

	/** 遅延Post処理。第二引数で指定したミリ秒後にRunnableが実行される */
	public static synchronized void postDelayed(Runnable r, long delay) {
		if (0 == delay) {
			handler.post(r);
		} else {
			handler.postDelayed(r, delay);
		}
	}

	/** Callback削除 */
	public static void removeCallbacks(Runnable r) {
		handler.removeCallbacks(r);
	}

	/** getHandler */
	public static Handler getHandler() {
		return handler;
	}

	// =========================================

	/** 背景に触ってボタンを押させないやつ */
	public static final void setHandlingTouch(View v) {
		v.setOnTouchListener(handleTouchListener);
	}

	private static final View.OnTouchListener handleTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes every touch on the view, so the touch does not reach
			// anything behind it.
			return true;
		}
	};
}
