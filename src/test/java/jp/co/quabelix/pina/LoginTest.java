package jp.co.quabelix.pina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The login: the login request; id, reload times and msg_id stored and the id sent on the
 * next login; the server's message only when its msg_id changed; then the storage permission flow
 * and the 4-page icon help, once.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private static final String LOGIN = "sena_user.php login";

	private ActivityController<ActivityMain> controller;
	private final int sdk = Build.VERSION.SDK_INT;

	@Before
	public void agreedBefore() throws Exception {
		AppProcess.start();
		// Walkthrough done, location granted, terms agreed: the map resume goes straight to the login.
		AppRun.allowLocation();
		AppRun.prefs("walkthrough").edit().putBoolean("completed", true).commit();
		AppRun.prefs("notify").edit().putBoolean("accepted", true).commit();
	}

	@After
	public void closeApp() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		if (controller != null) controller.pause().stop().destroy();
	}

	private ActivityMain launchToMap() throws Exception {
		controller = AppRun.launchPastSplash(AppRun.launcherIntent());
		return controller.get();
	}

	private static Properties serverLogin() throws Exception {
		Properties login = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get("stubs/server/data/login.properties"), StandardCharsets.UTF_8)) {
			login.load(in);
		}
		return login;
	}

	/** The help page on screen, or null when the help is not shown. */
	private static String helpText(ActivityMain activity) {
		View done = activity.findViewById(R.id.dialog_help_done);
		if (done == null) return null;
		return ((TextView) activity.findViewById(R.id.dialog_help_msg)).getText().toString();
	}

	@Test
	public void loginStoresTheIdShowsTheNewMessageThenTheHelpOnce() throws Exception {
		Properties server = serverLogin();
		int loginsBefore = Dialogs.requests(LOGIN);
		ActivityMain activity = launchToMap();

		// The message is new (msg_id 1, nothing stored yet): its dialog shows once the answer is in.
		Dialogs.waitFor(() -> !Dialogs.shown(activity).isEmpty(), 10000);
		assertEquals(loginsBefore + 1, Dialogs.requests(LOGIN));
		assertEquals(server.getProperty("msg"), Dialogs.message(activity));
		assertFalse(Dialogs.visible(Dialogs.single(activity), R.id.dialog_negative));

		SharedPreferences setting = AppRun.prefs("setting");
		String id = setting.getString("id", null);
		assertNotNull(id);
		assertEquals(Long.parseLong(server.getProperty("a_reload")), setting.getLong("access_reload_time", -1));
		assertEquals(Long.parseLong(server.getProperty("d_reload")), setting.getLong("display_reload_time", -1));
		assertEquals(Long.parseLong(server.getProperty("msg_id")), setting.getLong("msg_id", -1));
		assertEquals(id, ApplicationMain.getId());
		assertEquals(5000, ApplicationMain.getAccessReloadTime());
		assertEquals(1, Dialogs.logins(id));
		int userCount = Dialogs.serverStatus().optJSONObject("users").length();

		// The help waits for the message's OK; storage needs no permission on this SDK, so the
		// icon help follows at once.
		AppRun.idleFor(500);
		assertNull(helpText(activity));
		Dialogs.clickPositive(activity);
		assertTrue(Dialogs.shown(activity).isEmpty());
		AppRun.idleFor(300);

		int[] pages = {R.string.dialog_help_msg_map, R.string.dialog_help_msg_station, R.string.dialog_help_msg_plane, R.string.dialog_help_msg_self_location};
		for (int i = 0; i < pages.length; i++) {
			assertEquals("help page " + (i + 1), activity.getString(pages[i]), helpText(activity));
			assertEquals(i == 0 ? View.GONE : View.VISIBLE, activity.findViewById(R.id.dialog_help_img).getVisibility());
			activity.findViewById(R.id.dialog_help_done).performClick();
		}
		assertNull("the help closes after its 4th page", helpText(activity));
		assertTrue(AppRun.prefs("help_ctrl").getBoolean("completed_help", false));

		// Next start: the stored id is sent and kept, the message is not shown again, nor the help.
		controller.pause().stop().destroy();
		AppProcess.start();
		ActivityMain next = launchToMap();
		Dialogs.waitFor(() -> Dialogs.logins(id) == 2, 10000);
		assertEquals("no new user", userCount, Dialogs.serverStatus().optJSONObject("users").length());
		Thread.sleep(300);
		AppRun.idleFor(500);
		assertEquals(id, AppRun.prefs("setting").getString("id", null));
		assertTrue(Dialogs.shown(next).isEmpty());
		assertNull(helpText(next));

		// Each map resume logs in again with the same id.
		controller.pause().resume();
		Dialogs.waitFor(() -> Dialogs.logins(id) == 3, 10000);
	}

	@Test
	public void anUnchangedMessageIsNotShownAndTheHelpFollowsTheLogin() throws Exception {
		AppRun.prefs("setting").edit().putString("id", "U9001").putLong("msg_id", 1).commit();
		AppProcess.start();
		int loginsBefore = Dialogs.requests(LOGIN);
		ActivityMain activity = launchToMap();

		Dialogs.waitFor(() -> AppRun.prefs("help_ctrl").getBoolean("completed_help", false), 10000);
		assertEquals(loginsBefore + 1, Dialogs.requests(LOGIN));
		assertEquals(1, Dialogs.logins("U9001"));
		AppRun.idleFor(300);
		assertTrue(Dialogs.shown(activity).isEmpty());
		assertEquals(activity.getString(R.string.dialog_help_msg_map), helpText(activity));
	}

	/** Below Android 12 storage is a runtime permission: rationale → request → result → help. */
	@Test
	public void belowAndroid12TheStoragePermissionIsAskedBeforeTheHelp() throws Exception {
		AppRun.prefs("setting").edit().putString("id", "U9002").putLong("msg_id", 1).commit();
		AppProcess.start();
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
		ActivityMain activity = launchToMap();

		Dialogs.waitFor(() -> !Dialogs.shown(activity).isEmpty(), 10000);
		assertEquals(activity.getString(R.string.dialog_msg_permission_storage_description), Dialogs.message(activity));
		assertNull(helpText(activity));

		Dialogs.clickPositive(activity);
		ShadowActivity.PermissionsRequest request = PermissionScreen.request(activity);
		assertEquals(90003, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

		int logins = Dialogs.requests(LOGIN);
		PermissionScreen.answer(controller, true);
		AppRun.idleFor(300);
		assertEquals(activity.getString(R.string.dialog_help_msg_map), helpText(activity));
		assertTrue(AppRun.prefs("st_permission_setting").getBoolean("is_requested_permission_storage", false));

		// The resume after the answer logs in again; granted, it asks nothing.
		Dialogs.waitFor(() -> Dialogs.requests(LOGIN) == logins + 1, 10000);
		Thread.sleep(300);
		AppRun.idleFor(500);
		assertTrue(Dialogs.shown(activity).isEmpty());
		assertEquals(activity.getString(R.string.dialog_help_msg_map), helpText(activity));
		for (int i = 0; i < 4; i++) activity.findViewById(R.id.dialog_help_done).performClick();
		assertNull(helpText(activity));
	}

	@Test
	public void belowAndroid12ADeniedStorageSkipsTheHelpAndLoginsTellItIsOff() throws Exception {
		AppRun.prefs("setting").edit().putString("id", "U9003").putLong("msg_id", 1).commit();
		AppProcess.start();
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
		ActivityMain activity = launchToMap();

		Dialogs.waitFor(() -> !Dialogs.shown(activity).isEmpty(), 10000);
		Dialogs.clickPositive(activity);
		assertEquals(90003, PermissionScreen.request(activity).requestCode);
		// Denied with "don't ask again" (Android shows no rationale any more).
		int logins = Dialogs.requests(LOGIN);
		PermissionScreen.answer(controller, false);
		AppRun.idleFor(300);
		assertTrue(AppRun.prefs("st_permission_setting").getBoolean("is_never_ask_again_permission_storage", false));
		assertNull(helpText(activity));

		// The login of the resume after the answer tells that storage is off; its OK asks nothing more.
		Dialogs.waitFor(() -> Dialogs.requests(LOGIN) == logins + 1 && !Dialogs.shown(activity).isEmpty(), 10000);
		assertEquals(activity.getString(R.string.dialog_msg_permission_storage_denied_description), Dialogs.message(activity));
		Dialogs.clickPositive(activity);
		AppRun.idleFor(500);
		assertTrue(Dialogs.shown(activity).isEmpty());
		assertNull(helpText(activity));
	}
}
