/*
 * Each test resets the app's statics as a new process, grants location and marks the walkthrough
 * done, so the agreement comes first on the map. Login counts come from the test server's status
 * and are read before launch, so earlier tests do not change the result. The agree test also
 * restarts the process in the middle to check that the stored answer skips the dialog.
 */
package jp.co.quabelix.pina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The terms agreement: the first map resume shows the agreement web dialog; Agree stores it
 * and starts the app data (the login reaches the server); Exit closes the app; with no network the
 * "cannot reach server" dialog shows instead.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementTest {
	/**
	 * Key of the login request counter in the server's status.
	 */
	private static final String LOGIN = "sena_user.php login";
	/**
	 * Exact URL the agreement WebView must have loaded.
	 */
	private static final String AGREEMENT_URL = "https://license.example/app/api_v1.5/license.php?operation=get_pina_agreement";

	private ActivityController<ActivityMain> controller;

	@Before
	public void firstStartAfterWalkthrough() throws Exception {
		AppProcess.start();
		// Location is granted and the walkthrough done: the agreement is the first thing on the map
		// (the permission flow has its own test).
		AppRun.allowLocation();
		AppRun.prefs("walkthrough").edit().putBoolean("completed", true).commit();
	}

	@After
	public void closeApp() {
		// Guarded for tests that fail before launching.
		if (controller != null) controller.pause().stop().destroy();
	}

	private ActivityMain launchToMap() throws Exception {
		controller = AppRun.launchPastSplash(AppRun.launcherIntent());
		return controller.get();
	}

	@Test
	public void agreeStoresTheAnswerAndStartsTheLogin() throws Exception {
		int loginsBefore = Dialogs.requests(LOGIN);
		ActivityMain activity = launchToMap();

		Dialog agreement = Dialogs.single(activity);
		assertEquals(activity.getString(R.string.dialog_msg_agreement), Dialogs.text(agreement, R.id.dialog_title));
		assertEquals(activity.getString(R.string.btn_agree), Dialogs.text(agreement, R.id.dialog_positive));
		assertEquals(activity.getString(R.string.btn_exit), Dialogs.text(agreement, R.id.dialog_negative));
		assertEquals(AGREEMENT_URL, shadowOf((WebView) agreement.findViewById(R.id.dialog_web)).getLastLoadedUrl());
		// Nothing is sent before the answer.
		Thread.sleep(300);
		assertEquals(loginsBefore, Dialogs.requests(LOGIN));

		Dialogs.clickPositive(activity);
		// The answer is stored as accepted=true in the "notify" preferences at the moment of the
		// tap.
		assertTrue(AppRun.prefs("notify").getBoolean("accepted", false));
		assertFalse(agreement.isShowing());

		// Login ends when the user id is stored in "setting"; up to 10 s are allowed.
		Dialogs.waitFor(() -> AppRun.prefs("setting").getString("id", null) != null, 10000);
		assertEquals(loginsBefore + 1, Dialogs.requests(LOGIN));
		String id = AppRun.prefs("setting").getString("id", null);
		// The server has exactly one login for this id.
		assertEquals("the server knows the user " + id, 1, Dialogs.logins(id));

		// A later start does not ask again and logs in straight away.
		controller.pause().stop().destroy();
		AppProcess.start();
		activity = launchToMap();
		// A second login comes without any answer being needed.
		Dialogs.waitFor(() -> Dialogs.requests(LOGIN) == loginsBefore + 2, 10000);
		for (Dialog dialog : Dialogs.shown(activity)) {
			assertFalse("no agreement on a later start", activity.getString(R.string.dialog_msg_agreement).equals(Dialogs.text(dialog, R.id.dialog_title)));
		}
	}

	@Test
	public void exitClosesTheAppWithoutStoringOrSending() throws Exception {
		int loginsBefore = Dialogs.requests(LOGIN);
		ActivityMain activity = launchToMap();
		assertEquals(activity.getString(R.string.btn_exit), Dialogs.text(Dialogs.single(activity), R.id.dialog_negative));

		Dialogs.clickNegative(activity);
		assertTrue(Dialogs.shown(activity).isEmpty());
		AppRun.idleFor(150);
		// The close is delayed: not finishing 150 ms after Exit, finishing by 210 ms.
		assertFalse("the app closes 200 ms after Exit", activity.isFinishing());
		AppRun.idleFor(60);
		assertTrue(activity.isFinishing());

		// Exit stores nothing and, after real time, still sends no login.
		assertFalse(AppRun.prefs("notify").getBoolean("accepted", false));
		Thread.sleep(300);
		assertEquals(loginsBefore, Dialogs.requests(LOGIN));
	}

	@Test
	public void withoutNetworkTheCannotReachDialogShowsInstead() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the connected state can be restored later.
		NetworkInfo connected = connectivity.getActiveNetworkInfo();
		assertNotNull(connected);
		// No active network means offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		int loginsBefore = Dialogs.requests(LOGIN);

		ActivityMain activity = launchToMap();
		assertEquals(activity.getString(R.string.dialog_msg_not_access_server), Dialogs.message(activity));
		Thread.sleep(300);
		assertEquals(loginsBefore, Dialogs.requests(LOGIN));

		// Connected but without a working link counts the same.
		Dialogs.clickPositive(activity);
		// A network info is present but its state is DISCONNECTED, which must count as offline
		// too.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// Pause and resume run the check again.
		controller.pause().resume();
		AppRun.idleFor(500);
		assertEquals(activity.getString(R.string.dialog_msg_not_access_server), Dialogs.message(activity));

		// Back online, the next resume asks for the agreement.
		Dialogs.clickPositive(activity);
		// With the original info back, the next resume shows the agreement instead of the error.
		shadowOf(connectivity).setActiveNetworkInfo(connected);
		controller.pause().resume();
		AppRun.idleFor(500);
		assertEquals(activity.getString(R.string.dialog_msg_agreement), Dialogs.text(Dialogs.single(activity), R.id.dialog_title));
	}
}
