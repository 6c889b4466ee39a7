package jp.co.quabelix.pina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;

import jp.co.quabelix.pina.ui.FragmentMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The permissions: location rationale → request → the map with location, or the one-time
 * denied notice; the notification permission before a stop notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
	private static final String LOGIN = "sena_user.php login";
	private static final double LAT = 35.1709;
	private static final double LON = 136.8815;

	private ActivityController<ActivityMain> controller;

	@Before
	public void firstStartAfterWalkthrough() throws Exception {
		AppProcess.start();
		AppRun.prefs("walkthrough").edit().putBoolean("completed", true).commit();
		// The device knows where it is.
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(LAT);
		location.setLongitude(LON);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(location);
	}

	@After
	public void closeApp() {
		if (controller != null) controller.pause().stop().destroy();
	}

	private ActivityMain launchToMap() throws Exception {
		controller = AppRun.launchPastSplash(AppRun.launcherIntent());
		return controller.get();
	}

	/** The terms agreed, the login message seen and the help done: nothing else asks on the map. */
	private static void seenTheRest() throws Exception {
		AppRun.prefs("notify").edit().putBoolean("accepted", true).commit();
		AppRun.prefs("setting").edit().putString("id", "U9101").putLong("msg_id", 1).commit();
		AppRun.prefs("help_ctrl").edit().putBoolean("completed_help", true).commit();
		AppProcess.start();
	}

	private static ViewGroup mapContainer(ActivityMain activity) {
		return (ViewGroup) activity.findViewById(R.id.map_container);
	}

	/** Taps OK on the location rationale: it asks the system for fine and coarse location (90001). */
	private static void okOnLocationRationale(ActivityMain activity) {
		assertEquals(activity.getString(R.string.dialog_msg_permission_location_description), Dialogs.message(activity));
		Dialogs.clickPositive(activity);
		ShadowActivity.PermissionsRequest request = PermissionScreen.request(activity);
		assertEquals(90001, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
	}

	/** The system's permission screen: the app pauses, gets the answer, resumes. */
	private void answer(boolean allow) {
		PermissionScreen.answer(controller, allow);
		AppRun.idleFor(500);
	}

	@Test
	public void grantedLocationShowsTheMapWithLocationThenTheAgreement() throws Exception {
		ActivityMain activity = launchToMap();
		// Before the answer the map view is not attached.
		assertEquals(0, mapContainer(activity).getChildCount());

		okOnLocationRationale(activity);
		answer(true);

		assertEquals(1, mapContainer(activity).getChildCount());
		assertTrue(mapContainer(activity).getChildAt(0) instanceof MapView);
		GoogleMap map = GoogleMap.lastCreated();
		assertTrue("my-location layer on", map.isMyLocationEnabled());
		CameraPosition camera = map.getCameraPosition();
		assertEquals(LAT, camera.target.latitude, 1e-6);
		assertEquals(LON, camera.target.longitude, 1e-6);
		assertEquals(LAT, MapCtrl.getLat(), 1e-6);
		assertTrue(AppRun.prefs("map_ctrl_settings").getBoolean("is_requested_permission_location", false));

		// Then the agreement, once.
		assertEquals(activity.getString(R.string.dialog_msg_agreement), Dialogs.text(Dialogs.single(activity), R.id.dialog_title));
		// And, from Android 13, the system asks for notifications as well; after that the
		// agreement is still there, once.
		assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, PermissionScreen.request(activity).requestedPermissions);
		answer(true);
		assertEquals(activity.getString(R.string.dialog_msg_agreement), Dialogs.text(Dialogs.single(activity), R.id.dialog_title));
		assertTrue(GoogleMap.lastCreated().isMyLocationEnabled());
	}

	@Test
	public void deniedLocationShowsTheNoticeOnceAndTheMapWithoutLocation() throws Exception {
		seenTheRest();
		ActivityMain activity = launchToMap();
		okOnLocationRationale(activity);
		int logins = Dialogs.requests(LOGIN);

		// Denied with "don't ask again": the resume after the answer tells it once.
		answer(false);
		assertTrue(AppRun.prefs("map_ctrl_settings").getBoolean("is_never_ask_again_permission_location", false));
		assertEquals(activity.getString(R.string.dialog_msg_permission_location_denied_description), Dialogs.message(activity));
		assertTrue(AppRun.prefs("setting").getBoolean("is_tell_denied_message_permission_location", false));
		assertEquals("the map runs without location", 1, mapContainer(activity).getChildCount());
		assertFalse(GoogleMap.lastCreated().isMyLocationEnabled());

		// The system's notification question comes with it; the resume after that answer tells
		// nothing more and goes on to the agreement check (agreed already: the login), and so does
		// the notice's OK.
		answer(false);
		assertEquals(activity.getString(R.string.dialog_msg_permission_location_denied_description), Dialogs.message(activity));
		Dialogs.waitFor(() -> Dialogs.requests(LOGIN) == logins + 1, 10000);
		Dialogs.clickPositive(activity);
		Dialogs.waitFor(() -> Dialogs.requests(LOGIN) == logins + 2, 10000);

		// The next resume tells nothing.
		controller.pause().resume();
		AppRun.idleFor(500);
		assertTrue(Dialogs.shown(activity).isEmpty());
		assertEquals(1, mapContainer(activity).getChildCount());
	}

	@Test
	public void deniedOnceTheRationaleComesBackOnTheNextResume() throws Exception {
		seenTheRest();
		ActivityMain activity = launchToMap();
		okOnLocationRationale(activity);
		// Denied, but the system may still ask: no notice, the rationale again.
		PermissionScreen.mayAskAgain(true, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		answer(false);
		answer(false); // the system's notification question
		assertFalse(AppRun.prefs("map_ctrl_settings").getBoolean("is_never_ask_again_permission_location", true));
		assertFalse(AppRun.prefs("setting").getBoolean("is_tell_denied_message_permission_location", false));
		okOnLocationRationale(activity);
	}

	/** The stop panel's notify button: checkNotificationPermission, and openNotifyStation once it may. */
	private static void tapNotify(ActivityMain activity) {
		if (activity.checkNotificationPermission()) {
			FragmentMap.getInstance().openNotifyStation(activity.getFragmentManager());
		}
		AppRun.idleFor(100);
	}

	private ActivityMain mapWithLocation() throws Exception {
		AppRun.allowLocation();
		seenTheRest();
		ActivityMain activity = launchToMap();
		Thread.sleep(300);
		AppRun.idleFor(300);
		assertTrue(Dialogs.shown(activity).isEmpty());
		return activity;
	}

	@Test
	public void grantedNotificationPermissionLeadsToTheStopNotificationConfirm() throws Exception {
		ActivityMain activity = mapWithLocation();
		// The device grants the manifest's normal permissions when the app is installed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NOTIFICATION_POLICY);

		tapNotify(activity);
		assertEquals(activity.getString(R.string.dialog_msg_permission_notification_description), Dialogs.message(activity));
		Dialogs.clickPositive(activity);
		ShadowActivity.PermissionsRequest request = PermissionScreen.request(activity);
		assertEquals(90004, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

		answer(true);
		Dialog confirm = Dialogs.single(activity);
		assertEquals(activity.getString(R.string.dialog_msg_notify_station), Dialogs.text(confirm, R.id.dialog_msg));
		assertTrue(Dialogs.visible(confirm, R.id.dialog_negative));
		Dialogs.clickNegative(activity);
		AppRun.idleFor(100);

		// Granted: the next tap goes straight to the confirm.
		tapNotify(activity);
		assertEquals(activity.getString(R.string.dialog_msg_notify_station), Dialogs.message(activity));
	}

	@Test
	public void deniedNotificationPermissionOpensNothingAndIsToldNextTime() throws Exception {
		ActivityMain activity = mapWithLocation();

		tapNotify(activity);
		Dialogs.clickPositive(activity);
		assertEquals(90004, PermissionScreen.request(activity).requestCode);
		answer(false);
		answer(false); // the system's own notification question that follows
		assertTrue(Dialogs.shown(activity).isEmpty());
		assertTrue(AppRun.prefs("st_permission_setting").getBoolean("is_never_ask_again_permission_notification", false));

		tapNotify(activity);
		assertEquals(activity.getString(R.string.dialog_msg_permission_notification_denied_description), Dialogs.message(activity));
		Dialogs.clickPositive(activity);
		AppRun.idleFor(100);
		assertTrue(Dialogs.shown(activity).isEmpty());
	}
}
