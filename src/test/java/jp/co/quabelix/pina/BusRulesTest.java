package jp.co.quabelix.pina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.nortetro.alertlibrary.ST_FragmentDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Rules on polled bus data: the traffic text by level, and buses not refreshed for 60 s go. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.co.quabelix.pina")   // so the app's clock (System.currentTimeMillis) is the looper's
public class BusRulesTest {
	/**
	 * Kept so that closeApp can shut down the activity started in openMapWithLine1.
	 */
	private ActivityController<ActivityMain> controller;
	private ActivityMain activity;

	@After
	public void closeApp() {
		AppRun.close(controller, 100);
	}

	@Test
	public void trafficTextFollowsTheLevelAndStaleBusesGoAfterSixtySeconds() throws Exception {
		openMapWithLine1();
		// Four buses with traffic levels 0 to 3. Only X2 carries its own message, which is then
		// expected in place of the level-2 text.
		deliver(vehicle("X0", 0, null), vehicle("X1", 1, null), vehicle("X2", 2, "工事のため遅れています"), vehicle("X3", 3, null));
		Application app = RuntimeEnvironment.getApplication();
		// Level 0 shows an empty traffic text, not a string resource.
		assertEquals("", trafficAfterTapping("X0"));
		assertEquals(app.getString(R.string.traffic_level1), trafficAfterTapping("X1"));
		assertEquals("工事のため遅れています", trafficAfterTapping("X2"));
		assertEquals(app.getString(R.string.traffic_level3), trafficAfterTapping("X3"));

		// X2's icon marker and name marker are captured now, because once X2 is dropped bus("X2")
		// returns null and its markers can no longer be reached.
		List<Marker> x2 = List.of(bus("X2").marker.getMarker(), bus("X2").markerName.getMarker());
		// Timeline: all four arrive at t=0; at t=30 s X1 and X2 are refreshed; at t=61 s only X1
		// is refreshed. X0 and X3 are then 61 s old and go, while X2 is 31 s old and stays with
		// both markers.
		AppRun.idleFor(30_000);
		deliver(vehicle("X1", 0, null), vehicle("X2", 0, null));
		AppRun.idleFor(31_000);
		deliver(vehicle("X1", 0, null));   // X2 last came 31 s ago, X0 and X3 61 s ago
		assertNull(bus("X0"));
		assertNull(bus("X3"));
		assertTrue(GoogleMap.lastCreated().getMarkers().contains(bus("X1").marker.getMarker()));
		assertTrue(GoogleMap.lastCreated().getMarkers().containsAll(x2));
		// At t=91 s X2's last update is 61 s old, so it is removed and both of its markers leave
		// the map.
		AppRun.idleFor(30_000);
		deliver(vehicle("X1", 0, null));
		assertNull(bus("X2"));
		assertFalse(GoogleMap.lastCreated().getMarkers().contains(x2.get(0)));
		assertFalse(GoogleMap.lastCreated().getMarkers().contains(x2.get(1)));
	}

	private static JSONObject vehicle(String id, int traffic, String message) throws Exception {
		// Every vehicle shares the same pts and type; only id, traffic and the optional message
		// differ.
		JSONObject bus = new JSONObject().put("id", id).put("pts", "0,35.6805,139.7650,1,35.6801,139.7610").put("type", "010").put("traffic", traffic);
		// JSONObject.put returns the same object, so the message is added to bus itself.
		return message == null ? bus : bus.put("traffic_msg_ja", message);
	}

	/** A bus-location answer for Line 1 (R0001), handed over as the network thread does. */
	private void deliver(JSONObject... vehicles) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject v : vehicles) list.put(v);
		// The list is wrapped in a single route object for R0001, matching the route that
		// openMapWithLine1 loads.
		String body = new JSONArray().put(new JSONObject().put("id", "R0001").put("name", "Line 1").put("disp_name", "").put("list", list)).toString();
		// The answer is handed over on a separate thread, as the network code would do, and join
		// waits for it to finish. The idleFor afterwards then runs whatever that call posted to
		// the main looper.
		Thread network = new Thread(() -> activity.onGetResponseInBackgroundThread(200L, 0, body));
		network.start();
		network.join();
		AppRun.idleFor(100);
	}

	private String trafficAfterTapping(String id) {
		GoogleMap.lastCreated().performMarkerClick(bus(id).marker.getMarker());
		// The text is read right after the tap; the idle that follows lets the tap's remaining
		// main-thread work finish before the next tap.
		String text = ((TextView) activity.findViewById(R.id.trafficText)).getText().toString();
		AppRun.idleFor(400);
		return text;
	}

	private void openMapWithLine1() throws Exception {
		ST_FragmentDialog.close();   // a dialog left up by an earlier test's activity
		AppRun.pastFirstRun();
		// An empty history keeps old keywords out of the map list.
		AppRun.prefs("setting").edit().putString("log_data", "[]").commit();
		controller = AppRun.launchPastSplash(AppRun.launcherIntent());
		activity = controller.get();
		AppRun.waitForLogin();

		activity.findViewById(R.id.menu_search).performClick();
		AppRun.idleFor(500);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_search_keyword)).setText("Line");
		ListView list = (ListView) activity.findViewById(R.id.map_list);
		// Clearing the adapter makes the wait below succeed only on the new search result, not on
		// a list left over from earlier.
		list.setAdapter(null);
		dialog.findViewById(R.id.dialog_search_btn).performClick();
		// The keyword gives three rows. The first row is picked, and the map is ready once two
		// polylines are drawn.
		AppRun.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 8000);
		AppRun.idleFor(500);
		shadowOf(list).performItemClick(0);
		AppRun.waitUntil(() -> GoogleMap.lastCreated().getPolylines().size() == 2, 8000);
		AppRun.idleFor(500);
	}

	private static BusCtrl.BusData bus(String id) {
		try {
			// get(null) below works because data is a static field of BusCtrl.
			Field data = BusCtrl.class.getDeclaredField("data");
			data.setAccessible(true);
			// A copy is iterated so that the app changing the list meanwhile cannot break the
			// loop.
			for (Object bus : new ArrayList<>((List<?>) data.get(null))) {
				if (((BusCtrl.BusData) bus).id.equals(id)) return (BusCtrl.BusData) bus;
			}
			// Null means the app no longer holds the bus; the removal checks assert on this.
			return null;
		} catch (ReflectiveOperationException e) {
			// A reflection failure fails the test instead of passing silently.
			throw new AssertionError(e);
		}
	}
}
