/*
 * Activity that shows a caller-supplied View as a translucent dialog. onCreate takes the view
 * either from a ContentObj serialized under CONTENT_KEY or from the static contentMap, using an
 * int stored under the same key. It then shows the view and records whether touches and the back
 * key may close it; if neither source supplies a view, it finishes at once. Dialogs taken from
 * contentMap are registered in instanceMap so closeInstance can finish them, so putContentObj must
 * run before the activity starts.
 */
package jp.nortetro.assault_cording_package;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.Serializable;
import java.util.HashMap;

/**
 * アクティビティ対ダイアログ
 */
public class ST_DialogActivity extends Activity implements View.OnTouchListener {
	/** インスタンスIDごとのダイアログ */
	private static HashMap<Integer, ST_DialogActivity> instanceMap = new HashMap<Integer, ST_DialogActivity>();
	/** Intentのextraキー */
	public static final String CONTENT_KEY = "content_key";
	public static final String CONTENT_OBJ = "content_obj";
	/** コンテント表示に使うやつ */
	private static HashMap<Integer, ContentObj> contentMap;

	/** ViewによるダイアログのときのインスタンスID */
	private int instanceId = -1;
	/** 背景タッチや戻るキーで閉じられるか */
	private boolean isCancelable;

	// ====================================================================================

	/**
	 * viewelement
	 */
	public static class ContentObj implements Serializable {
		private static final long serialVersionUID = 1L;

		public View v;
		public int instanceId;
		public boolean isCancelable;

		public ContentObj(int instanceId) {
			this.instanceId = instanceId;
		}

		public ContentObj(int instanceId, View v) {
			this.instanceId = instanceId;
			this.v = v;
		}

		/**
		 * The shorter constructors leave isCancelable false, so those dialogs ignore the back key
		 * and touches.
		 */
		public ContentObj(int instanceId, View v, boolean isCancelable) {
			this.instanceId = instanceId;
			this.v = v;
			this.isCancelable = isCancelable;
		}
	}

	// ====================================================================================

	/*
	 * 「Theme_Translucent_NoTitleBar」のスタイルを定義しているテーマです。 指定している「Translucent」は、「半透明(透過)」
	 * という意味がありますのでこのテーマを設定し背景を透過させます。
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		Bundle extra = getIntent().getExtras();

		if (extra != null) {

			// Viewをセットできたかどうか
			boolean isViewSet = false;

			// 自分でViewをセットしたい時。存在パターン判断は親でやれ。
			Object o = extra.getSerializable(CONTENT_KEY);
			if (o != null && o instanceof ContentObj) {
				ContentObj content = (ContentObj) o;
				// A View can have only one parent, so it is detached first; otherwise
				// setContentView would fail.
				if (content.v.getParent() != null) {
					((ViewGroup) content.v.getParent()).removeView(content.v);
				}
				setContentView(content.v);
				isCancelable = content.isCancelable;

				// onTouchのためにリスナセット
				content.v.setOnTouchListener(this);

				isViewSet = true;
			}

			// 親が保存したViewContentからもSet
			int key = extra.getInt(ST_DialogActivity.CONTENT_KEY);
			if (contentMap != null && contentMap.containsKey(key)) {
				ContentObj obj = contentMap.get(key);

				// View 内容 変更
				if (obj.v.getParent() != null) {
					((ViewGroup) obj.v.getParent()).removeView(obj.v);
				}
				setContentView(obj.v);
				isCancelable = obj.isCancelable;

				// onTouchのためにリスナセット
				obj.v.setOnTouchListener(this);

				// 閉じる時に判断するのに使う
				instanceMap.put(obj.instanceId, this);
				instanceId = obj.instanceId;

				isViewSet = true;
			}

			if (!isViewSet) {
				this.finish();
			}
		} else {
			this.finish();
		}
	}

	// ==========================================

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only a back key-up that closes this activity drops it from the map.
		if (!isCancelable && keyCode == KeyEvent.KEYCODE_BACK) {
			// 戻るキーを無視
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			instanceMap.remove(instanceId);
		}

		return super.onKeyUp(keyCode, event);
	}

	// ==========================================

	/**
	 * リストからとって閉じる花。
	 */
	public static void closeInstance(int instanceId) {
		// Removes and finishes in one step; an unknown or already closed ID does nothing.
		ST_DialogActivity oldDialog = instanceMap.remove(instanceId);
		if (oldDialog != null) {
			oldDialog.finish();
		}
	}

	/**
	 * リセットするだけ
	 */
	public static void init() {
		// Clears both registries without finishing any open dialog activities.
		instanceMap.clear();
		ST_DialogActivity.clearContentObj();
	}

	/**
	 * @param resId
	 *            . for identifying
	 * @param co
	 */
	public static void putContentObj(int resId, ContentObj co) {
		// The map is created lazily; removeContentObj and clearContentObj return early while it is
		// still null.
		if (contentMap == null) {
			contentMap = new HashMap<Integer, ContentObj>();
		}

		contentMap.put(resId, co);
	}

	/**
	 * 消します
	 */
	public static void removeContentObj(int resId) {
		if (contentMap == null) {
			return;
		}

		contentMap.remove(resId);
	}

	/**
	 * 全削除
	 */
	public static void clearContentObj() {
		if (contentMap == null) {
			return;
		}

		contentMap.clear();
	}

	// ==========================================

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A cancelable dialog closes on ACTION_UP over the content view and drops its instanceMap
		// entry. Other actions return false, so the view's own touch handling still runs.
		if (isCancelable) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				this.finish();
				instanceMap.remove(instanceId);

				return true;
			}
		}
		
		return false;
	}
}
