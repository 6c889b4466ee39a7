/*
 * Opens ActivityMain past its first run and uses the menu's search dialog and the map_list to pick
 * routes. It then checks the polylines, markers and camera of the GoogleMap that was created last.
 * Request counts from Dialogs.requests show what was fetched for each pick. Buses are read through
 * reflection from BusCtrl's static "data" list, and favourites come from the "favo_pref" prefs.
 * Each test starts with the first run marked done, an empty log_data array and storage permissions
 * granted, and the controller is closed after each test.
 */
package jp.co.quabelix.pina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.quabelix.pina.ui.FragmentWeb;
import jp.nortetro.alertlibrary.ST_FragmentDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A picked route on the map, its moving buses, a bus's detail, favourites. */
@RunWith(RobolectricTestRunner.class)
public class RouteBusTest {
	/** The stops of Line 1 (R0001 one way, R0002 the other). */
	private static final double[][] LINE1_STOPS = {{35.68000, 139.76000}, {35.68120, 139.76220}, {35.68250, 139.76450}, {35.68410, 139.76630}, {35.68580, 139.76800}};

	private Application app;
	private ActivityController<ActivityMain> controller;
	/**
	 * Set by openMap; the favourites test calls openMap twice, so this then points to the second
	 * activity.
	 */
	private ActivityMain activity;

	@Before
	public void prepareFirstRunDone() {
		ST_FragmentDialog.close();   // a dialog left up by an earlier test's activity
		app = RuntimeEnvironment.getApplication();
		AppRun.pastFirstRun();
		AppRun.prefs("setting").edit().putString("log_data", "[]").commit();
		// Granted up front, so every test runs with these permissions held.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void closeApp() {
		AppRun.close(controller, 100);
	}

	@Test
	public void pickingAResultLoadsItsGroupOfRoutes() throws Exception {
		openMap();
		// Baselines taken after the map is open, so only requests caused by the pick below are
		// compared.
		int stationRequests = Dialogs.requests("station.php get");
		int adRequests = Dialogs.requests("sena_ad.php get_ads");
		int polls = Dialogs.requests("pina_base_api.php location");
		GoogleMap map = GoogleMap.lastCreated();

		search("Line");
		shadowOf(list()).performItemClick(1);   // Line 1, the way back: both ways are loaded
		// The wait needs polylines for both directions and at least two of the buses.
		AppRun.waitUntil(() -> map.getPolylines().size() == 2 && bus("B001") != null && bus("B003") != null, 8000);
		Set<Integer> colours = new HashSet<>();
		for (Polyline line : map.getPolylines()) colours.add(line.getColor());
		// Exactly two distinct colours, one for each of the route's two polylines.
		assertEquals(new HashSet<>(Arrays.asList(Color.rgb(0, 120, 255), Color.rgb(0, 90, 200))), colours);

		LatLng centre = map.getCameraPosition().target;   // fitted to the route's bounds
		// These bounds are the extremes of LINE1_STOPS (latitude 35.680–35.6858, longitude
		// 139.760–139.768), so the centre must lie strictly inside the stops' box.
		assertTrue(centre.latitude > 35.680 && centre.latitude < 35.6858 && centre.longitude > 139.760 && centre.longitude < 139.768);
		assertTrue(map.getCameraPosition().zoom > 13);

		int stopMarkers = 0;
		for (Marker marker : map.getMarkers()) {
			for (double[] stop : LINE1_STOPS) {
				// Exact double comparison holds because markers are placed at the very coordinates
				// listed above.
				if (marker.getPosition().latitude == stop[0] && marker.getPosition().longitude == stop[1]) stopMarkers++;
			}
		}
		assertEquals(10, stopMarkers);   // each route's five stops, once each
		// One pick causes exactly one station fetch and one ad fetch, and at least one bus
		// location poll.
		assertEquals(stationRequests + 1, Dialogs.requests("station.php get"));
		assertEquals(adRequests + 1, Dialogs.requests("sena_ad.php get_ads"));
		assertTrue(Dialogs.requests("pina_base_api.php location") > polls);
	}

	@Test
	public void busesMoveWithNameLabelsAndTheTappedOneIsFollowed() throws Exception {
		openMap();
		GoogleMap map = GoogleMap.lastCreated();
		loadLine1();
		BusCtrl.BusData bus = bus("B001");
		Marker icon = bus.marker.getMarker();
		// The icon and the name label are two separate markers that must share one position.
		Marker label = bus.markerName.getMarker();
		assertTrue(map.getMarkers().contains(icon) && map.getMarkers().contains(label));
		assertEquals(icon.getPosition(), label.getPosition());
		// Checks that anchorV is exactly 1, so the label's bottom edge sits on the point.
		assertEquals(0f, label.getAnchorV() - 1f, 0f);   // the name hangs off the bus's point
		assertTrue(label.getIcon().getBitmap().getWidth() > 63);   // leader line plus the route name

		LatLng before = icon.getPosition();
		// Tapping the label returns false and leaves the camera alone; following only shows once
		// the bus moves.
		assertFalse(map.performMarkerClick(label));
		assertEquals(before, map.getCameraPosition().target);
		// Waits up to 12 s for a position update to move B001's icon.
		AppRun.waitUntil(() -> !bus("B001").marker.getMarker().getPosition().equals(before), 12000);
		LatLng after = bus("B001").marker.getMarker().getPosition();
		assertEquals(after, bus("B001").markerName.getMarker().getPosition());
		assertEquals(after, map.getCameraPosition().target);   // the selected bus is followed

		// The buses of the mode shown stay on the map.
		BusCtrl.updateVisibleState("");
		assertTrue(map.getMarkers().contains(bus("B001").marker.getMarker()) && map.getMarkers().contains(bus("B001").markerName.getMarker()));
	}

	@Test
	public void busesArePolledOnceEachReloadAfterTheMapPausesAndResumes() throws Exception {
		openMap();
		loadLine1();
		// Each resume may restart polling; three cycles would stack timers if the old ones were
		// kept.
		for (int i = 0; i < 3; i++) controller.pause().resume();   // e.g. the system's screens come and go
		AppRun.idleFor(100);
		int polls = Dialogs.requests("pina_base_api.php location");
		AppRun.waitForNetwork(5500);   // the reload time is 5 s: one poll now, one after it
		// With one 5 s timer, a 5.5 s wait sees at most two polls; stacked timers would give more.
		assertTrue(Dialogs.requests("pina_base_api.php location") - polls <= 2);
	}

	@Test
	public void tappingABusShowsItsRouteTrafficAndVehicleType() throws Exception {
		openMap();
		loadLine1();
		View strip = activity.findViewById(R.id.map_bus_menu_location_view);

		tapBus("B001");   // type 011: non-step, wheelchair
		assertEquals("Line 1", AppRun.text(activity, R.id.map_detail_title));
		// The order is nonstep, lowstep, kagoden, wheelchair, as read by vehicleIcons.
		assertEquals(Arrays.asList(View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE), vehicleIcons());
		// A bus without a traffic level leaves the text empty.
		assertEquals("", AppRun.text(activity, R.id.trafficText));
		assertEquals(View.VISIBLE, strip.getVisibility());

		tapBus("B002");   // type 040: low-step
		assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE), vehicleIcons());

		tapBus("B003");   // type 051, traffic level 2
		assertEquals("Line 1", AppRun.text(activity, R.id.map_detail_title));
		assertEquals(Arrays.asList(View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE), vehicleIcons());
		assertEquals(app.getString(R.string.traffic_level2), AppRun.text(activity, R.id.trafficText));

		// A link on the strip's page that is not the API's opens in the web screen instead.
		assertTrue(shadowOf((WebView) strip).getWebViewClient().shouldOverrideUrlLoading((WebView) strip, "https://shop.example/line1"));
		AppRun.idleFor(100);
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_container) instanceof FragmentWeb);
	}

	@Test
	public void aStarredRouteIsKeptAndPickedFromFavourites() throws Exception {
		AppProcess.start();
		openMap();
		search("さくら");
		assertEquals(Arrays.asList("さくら循環", "丘の上線"), rows());
		// The first result list brings the one-page favourites help.
		AppRun.idleFor(400);
		assertEquals(app.getString(R.string.dialog_help_msg_favo), AppRun.text(activity, R.id.dialog_help_msg));
		activity.findViewById(R.id.dialog_help_done).performClick();
		assertNull(activity.findViewById(R.id.dialog_help_msg));
		// Row 1: off touch mode (Robolectric's window) the list marks row 0 as its selected row.
		View star = list().getChildAt(1).findViewById(R.id.star);
		assertFalse(star.isSelected());
		star.performClick();
		assertTrue(star.isSelected());
		// Favourites are kept as one string holding quoted ids; R0005 is the id of row 1's route.
		assertTrue(favourites().contains("\"R0005\""));
		star.performClick();
		assertFalse(star.isSelected());
		assertFalse(favourites().contains("\"R0005\""));
		// The third click leaves the route starred for the restart below.
		star.performClick();

		controller.pause().stop().destroy();
		// Runs the application's startup again, so its state is reloaded from prefs rather than
		// kept in memory.
		app.onCreate();   // a later start reads the kept favourites
		openMap();
		tap(R.id.menu_menu);
		tap(R.id.menu_favorites);
		assertEquals(app.getString(R.string.map_detail_title_favorite), AppRun.text(activity, R.id.map_detail_title));
		// Only the starred route is listed, so the route that was unstarred earlier is not kept.
		assertEquals(Arrays.asList("丘の上線"), rows());

		shadowOf(list()).performItemClick(0);
		GoogleMap map = GoogleMap.lastCreated();
		// This route draws a single polyline, in its own colour.
		AppRun.waitUntil(() -> map.getPolylines().size() == 1 && map.getPolylines().get(0).getColor() == Color.rgb(240, 150, 0), 8000);

		// Its star in the favourites list takes it out of the list at once.
		tap(R.id.menu_menu);
		tap(R.id.menu_favorites);
		list().getChildAt(0).findViewById(R.id.star).performClick();
		// The row disappears from the adapter right away; the prefs are checked after the looper
		// has idled.
		assertEquals(0, list().getCount());
		AppRun.idleFor(100);
		assertFalse(favourites().contains("\"R0005\""));
	}

	/**
	 * The adapters held by FavoriteCtrl and StationCtrl are shared statics; null data must empty
	 * any list that shows them.
	 */
	@Test
	public void aMissingRegisteredResultEmptiesTheRegisteredListsShown() {
		ListView routes = new ListView(app);
		routes.setAdapter(FavoriteCtrl.getRegistedAdapter());
		// FavoriteCtrl takes an object with a "route" array, while StationCtrl takes a bare array.
		FavoriteCtrl.setRegistedData("{\"route\":[{\"id\":\"R0001\",\"name\":\"Line 1\",\"company_id\":\"C01\",\"company\":\"みどり交通\"}]}");
		ListView stations = new ListView(app);
		stations.setAdapter(StationCtrl.getAdapter());
		StationCtrl.setRegistedData("[{\"id\":\"R0001\",\"company_id\":\"C01\",\"name\":\"Line 1\"}]");
		assertEquals(Arrays.asList(1, 1), Arrays.asList(routes.getCount(), stations.getCount()));

		FavoriteCtrl.setRegistedData(null);
		StationCtrl.setRegistedData(null);
		assertEquals(Arrays.asList(0, 0), Arrays.asList(routes.getCount(), stations.getCount()));
	}

	// ------------------------------------------------------------------ as a user does it

	private void openMap() throws Exception {
		controller = AppRun.launchPastSplash(AppRun.launcherIntent());
		activity = controller.get();
		// Waits for the login request, then idles so the dialogs and lists that follow it settle.
		AppRun.waitForLogin();
		AppRun.idleFor(300);
	}

	private void loadLine1() throws Exception {
		search("Line");
		shadowOf(list()).performItemClick(0);
		AppRun.waitUntil(() -> GoogleMap.lastCreated().getPolylines().size() == 2 && bus("B001") != null && bus("B002") != null && bus("B003") != null
				&& bus("B003").marker.getMarker() != null, 8000);
		AppRun.idleFor(400);
	}

	private void tapBus(String id) throws Exception {
		GoogleMap.lastCreated().performMarkerClick(bus(id).marker.getMarker());
		AppRun.idleFor(400);
	}

	private List<Integer> vehicleIcons() {
		return Arrays.asList(activity.findViewById(R.id.ic_nonstep).getVisibility(), activity.findViewById(R.id.ic_lowstep).getVisibility(),
				activity.findViewById(R.id.ic_kagoden).getVisibility(), activity.findViewById(R.id.ic_wheelchair).getVisibility());
	}

	private String favourites() {
		// "" when nothing has been saved yet.
		return app.getSharedPreferences("favo_pref", Context.MODE_PRIVATE).getString("favorite", "");
	}

	private void tap(int id) {
		AppRun.tap(activity, id, 700);
	}

	private void search(String keyword) throws Exception {
		tap(R.id.menu_search);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_search_keyword)).setText(keyword);
		// Cleared so that the wait below only succeeds once this search sets a new adapter, not
		// one left from before.
		list().setAdapter(null);
		dialog.findViewById(R.id.dialog_search_btn).performClick();
		String title = app.getString(R.string.map_detail_title_search);
		AppRun.waitUntil(() -> list().getAdapter() != null && title.equals(AppRun.text(activity, R.id.map_detail_title)), 8000);
		AppRun.idleFor(700);
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.map_list);
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		// Each adapter item is a SENAData.SENAItem, and its name is the row's text.
		for (int i = 0; i < list().getAdapter().getCount(); i++) rows.add(((SENAData.SENAItem) list().getAdapter().getItem(i)).name);
		return rows;
	}

	/** The bus the app keeps for a vehicle id (its markers are the ones on the map). */
	private static BusCtrl.BusData bus(String id) {
		try {
			Field data = BusCtrl.class.getDeclaredField("data");
			data.setAccessible(true);
			// data.get(null) reads the static field; the loop runs over a copy of the list.
			for (Object bus : new ArrayList<>((List<?>) data.get(null))) {
				// Entries without a marker are skipped, so null means the bus is not yet drawn.
				if (((BusCtrl.BusData) bus).id.equals(id) && ((BusCtrl.BusData) bus).marker != null) return (BusCtrl.BusData) bus;
			}
			return null;
		} catch (ReflectiveOperationException e) {
			// Turns a missing field or denied access into a test failure.
			throw new AssertionError(e);
		}
	}
}
