/*
 * Static helpers for an Android UI: soft-keyboard handling, system bar hiding, an input filter, a
 * raw resource URI, file type detection and date formatting. Keyboard handling shares two static
 * fields. One is a list of views that gained focus or were touched, filled by the listeners that
 * setAutoManageSoftKeyboard installs. The other is a visibility flag refreshed by the layout
 * listener from setSoftKeyboardListener, and the closeSoftKeyboard and isVisibleSoftKeyboard
 * variants read these fields. Methods that use ST_ResManager.context need it set before they are
 * called.
 */
package jp.nortetro.assault_cording_package;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Date;

public class ST_Tools {

	/**
	 * Views registered by setAutoManageSoftKeyboard that gained focus or were touched; created on
	 * the first registration, so it stays null until then.
	 */
	private static ArrayList<View> softKeyboardAutoSettingViews;
	
	public static void closeSoftKeyboard(View v) {
		// Hides the keyboard for the window that v belongs to; v only supplies the window token.
		InputMethodManager imm = (InputMethodManager) ST_ResManager.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	public static void setAutoCloseSoftKeyboard(View v) {
		// Replaces any focus listener already set on v, including one installed by
		// setAutoManageSoftKeyboard.
		v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus == false) {
					closeSoftKeyboard(view);
				}
			}
		});
	}
	public static void setAutoManageSoftKeyboard(final View v) {
		setAutoManageSoftKeyboard(v, null);
	}
	/**
	 * Both listeners below replace any the view already had. Focus gain or a touch adds the view
	 * to the shared list once; focus loss removes it and hides the keyboard, and the optional
	 * listener is told in either case.
	 */
	public static void setAutoManageSoftKeyboard(final View v, final ST_ToolsListener.ST_ToolsManageSoftKeyboardListener listener) {
		if (softKeyboardAutoSettingViews == null) {
			softKeyboardAutoSettingViews = new ArrayList<View>();
		}
		v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				
				if (hasFocus == false) {
					if (softKeyboardAutoSettingViews != null) {
						softKeyboardAutoSettingViews.remove(view);						
					}
					closeSoftKeyboard(view);
				} else {
					// The list is not null here because it was created before this listener was
					// installed and is only ever cleared, never reset to null.
					if (softKeyboardAutoSettingViews.contains(view) == false) {
						softKeyboardAutoSettingViews.add(view);
					}
				}
				
				if (listener != null) {
					listener.onChangedSoftKeyboardFocus(view, hasFocus);
				}
				
			}
		});
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent e) {
				if (softKeyboardAutoSettingViews.contains(view) == false) {
					softKeyboardAutoSettingViews.add(view);
				}
				// Returning false leaves the touch unconsumed, so the view still gets its normal
				// handling, such as taking focus.
				return false;
			}
		});
	}
	/**
	 * Hides the keyboard through the first tracked view's window and forgets all tracked views;
	 * returns false when no view was tracked.
	 */
	public static boolean closeSoftKeyboard() {
		if (softKeyboardAutoSettingViews != null && softKeyboardAutoSettingViews.size() > 0) {
			closeSoftKeyboard(softKeyboardAutoSettingViews.get(0));
			softKeyboardAutoSettingViews.clear();
			return true;
		} else {
			return false;
		}
	}
	private static boolean isVisibleSoftKeyboard;
	/**
	 * Unlike closeSoftKeyboard(), the result comes from the layout flag: it returns true while the
	 * flag is set even if no view is tracked, and the flag itself is left for the next layout pass
	 * to update.
	 */
	public static boolean closeSoftKeyboardCheckListenerState() {
		if (isVisibleSoftKeyboard) {
			if (softKeyboardAutoSettingViews != null && softKeyboardAutoSettingViews.size() > 0) {
				closeSoftKeyboard(softKeyboardAutoSettingViews.get(0));
				softKeyboardAutoSettingViews.clear();
			}
			return true;
		} else {
			return false;
		}
	}
	public static boolean isVisibleSoftKeyboard() {
		// True if either source reports the keyboard: the layout flag or at least one tracked
		// view.
		if (isVisibleSoftKeyboard || (softKeyboardAutoSettingViews != null && softKeyboardAutoSettingViews.size() > 0)) {
			return true;
		} else {
			return false;
		}
	}
	public static void setSoftKeyboardListener(final View main) {
		main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The keyboard is assumed visible when the view is notably shorter than its root
				int heightDiff = main.getRootView().getHeight() - main.getHeight();
				// The threshold is in pixels: root 1920 and view 1200 differ by 720, so the flag
				// is set; equal heights differ by 0, so it is cleared.
				if(heightDiff > 100){
					isVisibleSoftKeyboard = true;
				} else {
					isVisibleSoftKeyboard = false;
				}
			}
		});
	}
	public static void setFullScreen(View v) {
		// Does nothing unless ST_Info.getVersionCode() returns at least 14.
		if (ST_Info.getVersionCode() >= 14) {
			v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}
	@Deprecated
	public static void setHiddenSystemUi(final View target, final View.OnSystemUiVisibilityChangeListener listener) {
		if (ST_Info.API_LEVEL >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			target.setOnSystemUiVisibilityChangeListener(listener);
			// Low profile dims the system bars rather than hiding them.
			target.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}
	@SuppressLint("InlinedApi") public static void setHiddenSystemUi(final Activity a, final View.OnSystemUiVisibilityChangeListener listener) {
		if (ST_Info.API_LEVEL >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Window w = a.getWindow();
			// Hides the status bar and lets the window extend past screen decorations; the decor
			// view flags then hide the navigation and status bars in immersive mode, where an edge
			// swipe brings them back.
			w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			w.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE);
			// Set on the decor view, which carries the flags above, so it hears when the system
			// bars reappear.
			w.getDecorView().setOnSystemUiVisibilityChangeListener(listener);
		}
	}
	
	public static void setEnglishAndNumsFilter(EditText et) {
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputEnglishAndNumsFilter();
		et.setFilters(filters);
	}
	private static class InputEnglishAndNumsFilter implements InputFilter {
		// Rejects the whole input if any character is not an ASCII letter or digit
		@Override
		public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend) {
			for (int i = 0, len = src.length(); i < len; i++) {
				CharSequence cs = src.subSequence(i, i + 1);
				String s = cs.toString();
				// Each one-character string matches only when that character is outside a-z, A-Z
				// and 0-9; for "ab_1" the underscore matches and the filter returns an empty
				// string.
				if (s.matches(".*[^a-zA-Z0-9]+")) {
					return "";
				}
			}
			// Returning src unchanged accepts the input as typed.
			return src;
		}
	}

	public static String getRawResPath(int resId) {
		StringBuilder builder = new StringBuilder();
		builder.append("android.resource://");
		builder.append(ST_ResManager.context.getPackageName());
		builder.append("/");
		builder.append(resId);
		return builder.toString();
	}
	public final static int FILE_TYPE_VIDEO = 0;
	public final static int FILE_TYPE_IMAGE = 1;
	public final static int FILE_TYPE_APK = 2;
	public final static int FILE_TYPE_TEXT = 3;
	public final static int FILE_TYPE_ZIP = 4;
	public final static int FILE_TYPE_OTHER = -1;
	/**
	 * Tests run in a fixed order and the first hit wins; the APK and ZIP tests find the extension
	 * anywhere in the path, so a path containing both .apk and .zip that matches neither media
	 * pattern is reported as APK.
	 */
	public static int checkFileType(String path) {
		int result = FILE_TYPE_OTHER;
		if (ST_Pattern.getVideoType().matcher(path).find()) {
			result = FILE_TYPE_VIDEO;
		} else if (ST_Pattern.getImageType().matcher(path).find()) {
			result = FILE_TYPE_IMAGE;
		} else if (path.lastIndexOf(".apk") != -1) {
			result = FILE_TYPE_APK;
		} else if (ST_Pattern.getTextType().matcher(path).find()) {
			result = FILE_TYPE_TEXT;
		} else if (path.lastIndexOf(".zip") != -1) {
			result = FILE_TYPE_ZIP;
		} else {
			result = FILE_TYPE_OTHER;
		}
		return result;
	}
	public static String getDate(long time) {
		StringBuilder result = new StringBuilder();
		Date date = new Date(time);
		// Locale date format, a space, then locale time format, both taken from
		// ST_ResManager.context.
		result.append(DateFormat.getDateFormat(ST_ResManager.context).format(date)).append(" ");
		result.append(DateFormat.getTimeFormat(ST_ResManager.context).format(date));
		return result.toString();
	}
	public static String getDateOnlyTime(long time) {
		String result = "";
		Date date = new Date(time);
		// Same time format as getDate, without the date part.
		result += DateFormat.getTimeFormat(ST_ResManager.context).format(date);
		return result;
	}
}
