package jp.co.quabelix.pina;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.nortetro.alertlibrary.ST_FragmentDialog;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** The app's dialogs (ST_FragmentDialog) as a user sees them, and what the backend replacement was sent. */
public final class Dialogs {
	private Dialogs() {}

	/**
	 * The dialogs now on screen, oldest first: the app's ST_FragmentDialog windows and any plain
	 * AlertDialog (such as ST_MapView2's "install Google Play services"). ST_MapDummyDialog, an
	 * empty see-through window that closes itself after 200 ms, is not counted.
	 */
	public static List<Dialog> shown(Activity activity) {
		List<Dialog> dialogs = new ArrayList<>();
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment instanceof ST_FragmentDialog && fragment.isAdded()) {
				Dialog dialog = ((DialogFragment) fragment).getDialog();
				if (dialog != null && dialog.isShowing()) dialogs.add(dialog);
			}
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()) dialogs.add(dialog);
		}
		return dialogs;
	}

	/** The one dialog on screen (fails when there is none or more than one). */
	public static Dialog single(Activity activity) {
		List<Dialog> dialogs = shown(activity);
		assertEquals("dialogs on screen: " + describe(dialogs), 1, dialogs.size());
		return dialogs.get(0);
	}

	/** The message of the one dialog on screen. */
	public static String message(Activity activity) {
		return text(single(activity), R.id.dialog_msg);
	}

	public static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	public static boolean visible(Dialog dialog, int id) {
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps the positive button (OK, Agree) of the one dialog on screen. */
	public static void clickPositive(Activity activity) {
		single(activity).findViewById(R.id.dialog_positive).performClick();
	}

	/** Taps the negative button (Exit, Cancel) of the one dialog on screen. */
	public static void clickNegative(Activity activity) {
		single(activity).findViewById(R.id.dialog_negative).performClick();
	}

	private static String describe(List<Dialog> dialogs) {
		List<String> texts = new ArrayList<>();
		for (Dialog dialog : dialogs) texts.add(AppRun.texts(dialog.getWindow().getDecorView()).toString());
		return texts.toString();
	}

	/** Runs the main looper until the condition holds (answers of the backend come on other threads), at most ms. */
	public static void waitFor(java.util.function.BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("not reached in " + ms + " ms");
			Thread.sleep(20);
		}
	}

	/** GET /status of the backend replacement: what the app has sent it. */
	public static JSONObject serverStatus() {
		try (java.io.InputStream in = new URL(AppRun.startServer() + "/status").openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("backend status", e);
		}
	}

	/** How many requests of one kind ("sena_user.php login") the backend replacement has had. */
	public static int requests(String what) {
		return serverStatus().optJSONObject("requests").optInt(what, 0);
	}

	/** How many times the backend replacement has had a login with this user id. */
	public static int logins(String id) {
		JSONObject user = serverStatus().optJSONObject("users").optJSONObject(id);
		return user == null ? 0 : user.optInt("logins", 0);
	}
}
