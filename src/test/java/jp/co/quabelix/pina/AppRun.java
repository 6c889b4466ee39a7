package jp.co.quabelix.pina;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.nortetro.alertlibrary.ST_FragmentDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app in Robolectric as a user would: the backend replacement, the launcher start, the screen's texts and picture. */
public final class AppRun {
	private static String domain;

	private AppRun() {}

	/** Starts stubs/server/PinaServer.java once per JVM on a free port and points the app at it (pina.domain). */
	public static synchronized String startServer() throws Exception {
		if (domain == null) {
			Process server = new ProcessBuilder("java", "stubs/server/PinaServer.java", "0")
					.redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
			String line = out.readLine();
			if (line == null || !line.contains("http://")) throw new IllegalStateException("server did not start: " + line);
			domain = line.substring(line.indexOf("http://")).trim();
			Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } });
			drain.setDaemon(true);
			drain.start();
			System.setProperty("pina.domain", domain);
		}
		return domain;
	}

	/** The launcher's intent for ActivityMain. */
	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("jp.co.quabelix.pina", ActivityMain.class.getName());
	}

	/** Starts the app as the launcher would (the backend replacement first, since Network reads its domain once). */
	public static ActivityController<ActivityMain> launch(Intent intent) throws Exception {
		startServer();
		installPlayServices();
		return Robolectric.buildActivity(ActivityMain.class, intent).setup();
	}

	/**
	 * The device has Google Play services, as the map needs: ST_MapView2.mapInit looks for its
	 * package and, when it is missing, leaves the map unstarted and shows "install Google Play
	 * services".
	 */
	public static void installPlayServices() {
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		try {
			packageManager.getPackageInfo(PLAY_SERVICES, 0);
		} catch (PackageManager.NameNotFoundException e) {
			PackageInfo playServices = new PackageInfo();
			playServices.packageName = PLAY_SERVICES;
			playServices.applicationInfo = new ApplicationInfo();
			playServices.applicationInfo.packageName = PLAY_SERVICES;
			shadowOf(packageManager).installPackage(playServices);
		}
	}

	private static final String PLAY_SERVICES = "com.google.android.gms";

	/** Starts the app as the launcher would and lets the clock run through the splash to the map. */
	public static ActivityController<ActivityMain> launchPastSplash(Intent intent) throws Exception {
		ActivityController<ActivityMain> controller = launch(intent);
		idleFor(1600);
		return controller;
	}

	/** The app's preferences of that name. */
	public static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** The user has allowed fine and coarse location. */
	public static void allowLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** Past the first run: walkthrough done, terms agreed, the login message (msg_id 1) seen, the help done, location allowed. */
	public static void pastFirstRun() {
		allowLocation();
		prefs("walkthrough").edit().putBoolean("completed", true).commit();
		prefs("notify").edit().putBoolean("accepted", true).commit();
		prefs("setting").edit().putLong("msg_id", 1).commit();
		prefs("help_ctrl").edit().putBoolean("completed_help", true).commit();
	}

	/**
	 * Past the first run to the map, started by the intent: a dialog left up by an earlier test's activity
	 * is marked dismissed (as the next show expects), the backend's answers get ms to come in, and the
	 * server's welcome message (first login of this run), if showing, is closed with OK.
	 */
	public static ActivityController<ActivityMain> openMap(Intent intent, long ms) throws Exception {
		pastFirstRun();
		ST_FragmentDialog.close();
		ActivityController<ActivityMain> controller = launchPastSplash(intent);
		waitForNetwork(ms);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_positive) != null) {
			dialog.findViewById(R.id.dialog_positive).performClick();
		}
		idleFor(500);
		return controller;
	}

	/** At a test's end: closes a dialog still showing (so that the next activity can show its own), lets the clock run ms, then closes the activity. */
	public static void close(ActivityController<? extends Activity> controller, long ms) {
		ST_FragmentDialog.close();
		if (ms > 0) idleFor(ms);
		if (controller != null) controller.pause().stop().destroy();
	}

	/** Lets the main looper's clock run in 20 ms steps until the condition holds; fails after ms. */
	public static void waitUntil(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idleFor(20);
		}
	}

	/** Waits (at most 8 s) until the login has given the app its user id. */
	public static void waitForLogin() throws InterruptedException {
		waitUntil(() -> ApplicationMain.getId() != null && !ApplicationMain.getId().isEmpty(), 8000);
	}

	/** Taps the view of that id, then lets the clock run ms. */
	public static void tap(Activity activity, int id, long ms) {
		activity.findViewById(id).performClick();
		idleFor(ms);
	}

	/** Presses and releases Back, then lets the clock run ms. */
	public static void pressBack(Activity activity, long ms) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idleFor(ms);
	}

	/** The text of the TextView of that id. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Lets the main looper's clock run, as the splash and animations need. */
	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs main-looper work until the backend's answers (handled on network threads, then posted) are in. */
	public static void waitForNetwork(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the shown TextViews, in view order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
		}
	}

	/** Draws the view into a PNG file. */
	public static File savePng(View view, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
