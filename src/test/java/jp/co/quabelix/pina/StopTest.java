/*
 * Opens the map on route R0001 through a view intent that carries app and route extras, then taps
 * stop markers by position on the last created GoogleMap and checks the stop panel's rows. The
 * timetable opens a web dialog whose page is also fetched over HTTP, shop and coupon open
 * FragmentEC in place of the map, and the notify row sends a registration that the server's status
 * lists. The controller field set by openRoute is the only shared state; close shuts it after each
 * test.
 */
package jp.co.quabelix.pina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.co.quabelix.pina.ui.FragmentEC;
import jp.co.quabelix.pina.ui.FragmentMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A tapped stop shows its panel: timetable, shop and coupon, and the arrival notice. */
@RunWith(RobolectricTestRunner.class)
public class StopTest {
	/**
	 * Set by openRoute; close checks it for null so a test that fails before launching still
	 * finishes.
	 */
	private ActivityController<ActivityMain> controller;

	@After
	public void close() {
		if (controller != null) AppRun.close(controller, 0);
	}

	@Test
	public void stopPanelOpensTimetableShopAndCoupon() throws Exception {
		ActivityMain activity = openRoute();
		// A marker matches when both coordinates lie within 1e-6 of these values; this one is stop
		// S0004, 図書館前.
		tapStop(35.68410, 139.76630);
		assertEquals("図書館前", ((TextView) activity.findViewById(R.id.map_detail_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.map_station_menu_container).getVisibility());

		// Timetable: a web dialog on the server's page for this stop and the loaded route.
		activity.findViewById(R.id.map_station_menu_time).performClick();
		AppRun.idleFor(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.map_detail_station_time), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
		String url = shadowOf((WebView) dialog.findViewById(R.id.dialog_web)).getLastLoadedUrl();
		// The base comes from AppRun.startServer, and the query carries the loaded route R0001 and
		// the tapped stop S0004.
		assertEquals(AppRun.startServer() + "/app/sena/api_v1.5/sena_station.php?operation=get_time_html&route=R0001&id=S0004&country=JP", url);
		// Fetches the page over HTTP, so the server must answer for this stop and route.
		String page = get(url);
		assertTrue(page.contains("<h1>図書館前</h1>") && page.contains("Line 1"));
		dialog.findViewById(R.id.dialog_negative).performClick();
		AppRun.idleFor(100);

		// Shop: the shop web screen at the stop's position; Back returns to the map.
		activity.findViewById(R.id.map_station_menu_shop).performClick();
		AppRun.idleFor(100);
		FragmentEC shop = (FragmentEC) activity.getFragmentManager().findFragmentById(R.id.main_container);
		// The query carries 35.6841 and 139.7663: the tapped values without their trailing zeros.
		assertEquals("https://shop-app.example/app/market/?lat=35.6841&lon=139.7663&country=JP",
				shadowOf((WebView) shop.getView().findViewById(R.id.ec_web)).getLastLoadedUrl());
		// The shop screen takes the map's place; the map fragment is not added while it shows.
		assertFalse(FragmentMap.getInstance().isAdded());
		AppRun.pressBack(activity, 400);
		// Back removes the shop screen and resumes the map.
		assertFalse(shop.isAdded());
		assertTrue(FragmentMap.getInstance().isResumed());

		// Coupon, from the same stop tapped again.
		tapStop(35.68410, 139.76630);
		activity.findViewById(R.id.map_station_menu_coupon).performClick();
		AppRun.idleFor(100);
		FragmentEC coupon = (FragmentEC) activity.getFragmentManager().findFragmentById(R.id.main_container);
		// Same position as the shop; only the path differs.
		assertEquals("https://shop-app.example/app/coupon/?lat=35.6841&lon=139.7663&country=JP",
				shadowOf((WebView) coupon.getView().findViewById(R.id.ec_web)).getLastLoadedUrl());
	}

	@Test
	public void notifyRegistersThePushTokenOnlyForALaterStop() throws Exception {
		ActivityMain activity = openRoute();
		// The token read here must match the one the server receives.
		String token = AppRun.prefs("firebase_stand_in").getString("token", null);
		// Later counts are compared with this one, so registrations from earlier steps do not
		// matter.
		int before = registrations().length();

		// The fourth stop of the route: confirm → fcm_regist with the Firebase token.
		tapStop(35.68410, 139.76630);
		activity.findViewById(R.id.map_station_menu_notify).performClick();
		AppRun.idleFor(100);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.dialog_msg_notify_station), ((TextView) confirm.findViewById(R.id.dialog_msg)).getText().toString());
		confirm.findViewById(R.id.dialog_positive).performClick();
		AppRun.waitForNetwork(600);
		JSONArray regs = registrations();
		// Exactly one new registration, taken from the end of the list.
		assertEquals(before + 1, regs.length());
		JSONObject reg = regs.getJSONObject(regs.length() - 1);
		assertEquals("R0001", reg.getString("route_id"));
		assertEquals("S0004", reg.getString("station_id"));
		assertEquals(token, reg.getString("token"));
		assertEquals(ApplicationMain.getId(), reg.getString("id"));

		// The second stop is too near the start: nothing is sent and a failure notice shows.
		tapStop(35.68120, 139.76220);
		activity.findViewById(R.id.map_station_menu_notify).performClick();
		AppRun.idleFor(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		// The 1100 idle gives the failure dialog time to show.
		AppRun.idleFor(1100);
		Dialog failed = ShadowDialog.getLatestDialog();
		assertTrue(failed.isShowing());
		assertEquals(activity.getString(R.string.dialog_msg_failed_notify_setting), ((TextView) failed.findViewById(R.id.dialog_msg)).getText().toString());
		// Waiting for the network before counting shows that no request was sent late either.
		AppRun.waitForNetwork(300);
		assertEquals(before + 1, registrations().length());
	}

	/** Past the first run (walkthrough, agreement, login message, help) to the map with route R0001, loaded by a link as RAKU-PINA sends it. */
	private ActivityMain openRoute() throws Exception {
		// Granted before launch, so the app sees the notification permission as already held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		controller = AppRun.openMap(AppRun.launcherIntent().setAction(Intent.ACTION_VIEW)
				.putExtra("app", "RAKU-PINA").putExtra("route_ids_csv", "R0001"), 1200);
		return controller.get();
	}

	/**
	 * Scans the markers in order and clicks the first within 1e-6 in both axes, then idles 400;
	 * throws AssertionError with the coordinates when none matches.
	 */
	private static void tapStop(double lat, double lon) {
		GoogleMap map = GoogleMap.lastCreated();
		for (Marker marker : map.getMarkers()) {
			if (Math.abs(marker.getPosition().latitude - lat) < 1e-6 && Math.abs(marker.getPosition().longitude - lon) < 1e-6) {
				map.performMarkerClick(marker);
				AppRun.idleFor(400);
				return;
			}
		}
		throw new AssertionError("no stop marker at " + lat + "," + lon);
	}

	private static JSONArray registrations() throws Exception {
		return Dialogs.serverStatus().getJSONArray("registrations");
	}

	/**
	 * Reads the whole body as UTF-8; HttpURLConnection throws from getInputStream when the status
	 * is 400 or higher.
	 */
	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}
}
