/*
 * Checks the map screen as a user works it: the map buttons, the slide-in menu and detail panel,
 * and Back. It also checks keyword search, search from a tap on the map, search by bus company,
 * the keyword history, and the company priority and filter settings. Each test starts the app past
 * the first run with an empty history and storage granted, waits for the login, then taps views
 * and waits on the main looper. Results are read from the map_list adapter and the
 * map_detail_title text. CompanyCtrl keeps its priority and filter in static state, so closeApp
 * resets them after every test.
 */
package jp.co.quabelix.pina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.quabelix.pina.ui.FragmentMap;
import jp.co.quabelix.pina.ui.FragmentSetting;
import jp.nortetro.alertlibrary.ST_FragmentDialog;
import jp.nortetro.assault_cording_package.ST_Info;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The map's controls, keyword search, search from the map, search by bus company, history. */
@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {
	/**
	 * The application, used for string resources and the "setting" preferences.
	 */
	private Application app;
	private ActivityController<ActivityMain> controller;
	private ActivityMain activity;

	@Before
	public void prepareFirstRunDone() {
		ST_FragmentDialog.close();   // a dialog left up by an earlier test's activity
		app = RuntimeEnvironment.getApplication();
		AppRun.pastFirstRun();
		// An empty history, so that the history tests only see what they put in.
		AppRun.prefs("setting").edit().putString("log_data", "[]").commit();
		// Granted ahead of time, so no storage permission dialog gets in the way of the taps.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void closeApp() {
		// CompanyCtrl's settings outlive the activity, so they are turned off here; otherwise the
		// next test's search order or filter would change.
		CompanyCtrl.setEnabledFilter(false);
		CompanyCtrl.setEnabledPriority(false);
		CompanyCtrl.setPriorityId(null);
		AppRun.close(controller, 100);
	}

	@Test
	public void mapControlsWorkAndBackClosesMenuThenDetailThenFinishes() throws Exception {
		openMap();
		GoogleMap map = GoogleMap.lastCreated();
		SharedPreferences setting = app.getSharedPreferences("setting", Context.MODE_PRIVATE);

		// A fixed GPS fix with the current time, so the app does not treat it as stale.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.6812);
		here.setLongitude(139.7622);
		here.setTime(System.currentTimeMillis());
		// The map view is made once per process: its context's location service is the device's.
		LocationManager device = ((ViewGroup) activity.findViewById(R.id.map_container)).getChildAt(0).getContext().getSystemService(LocationManager.class);
		shadowOf(device).simulateLocation(here);
		// The fix is also set as the passive provider's last known location.
		shadowOf(device).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
		tap(R.id.map_self_location);
		// The self-location button moves the camera exactly onto the simulated fix.
		assertEquals(35.6812, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(139.7622, map.getCameraPosition().target.longitude, 1e-9);

		tap(R.id.map_satellite);
		// 2 and 1 are GoogleMap's satellite and normal map types; the choice is also kept in
		// enabled_airplane.
		assertEquals(2, map.getMapType());
		assertTrue(setting.getBoolean("enabled_airplane", false));
		tap(R.id.map_satellite);
		assertEquals(1, map.getMapType());
		assertFalse(setting.getBoolean("enabled_airplane", true));

		View stops = activity.findViewById(R.id.map_station);
		// Bus stops are shown by default. Each tap flips both the button's selected state and
		// enabled_station.
		assertTrue(stops.isSelected());
		tap(R.id.map_station);
		assertFalse(stops.isSelected());
		assertFalse(setting.getBoolean("enabled_station", true));
		tap(R.id.map_station);
		assertTrue(stops.isSelected());
		assertTrue(setting.getBoolean("enabled_station", false));

		int markers = map.getMarkers().size();
		tap(R.id.map_mode_change);   // the server's stops all have one mode: nothing to switch
		assertEquals(markers, map.getMarkers().size());

		View favourites = activity.findViewById(R.id.menu_favorites);
		tap(R.id.menu_menu);
		// The menu is open at translation 0 and hidden when shifted right by the full display
		// width.
		assertEquals(0f, favourites.getTranslationX(), 0f);
		tap(R.id.menu_menu);
		assertEquals(ST_Info.DISPLAY_WIDTH, favourites.getTranslationX(), 0f);

		View detail = activity.findViewById(R.id.map_detail_container);
		tap(R.id.menu_menu);
		tap(R.id.menu_favorites);
		// The detail panel is open at translationY 0 and hidden when pushed down by the full
		// display height.
		assertEquals(0f, detail.getTranslationY(), 0f);
		assertEquals(app.getString(R.string.map_detail_title_favorite), AppRun.text(activity, R.id.map_detail_title));
		tap(R.id.map_detail_close);
		assertEquals(ST_Info.DISPLAY_HEIGHT, detail.getTranslationY(), 0f);

		// After a visit to the settings screen, Back on the map still closes the menu, the detail, then the app.
		tap(R.id.menu_menu);
		tap(R.id.menu_setting);
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_container) instanceof FragmentSetting);
		AppRun.pressBack(activity, 700);
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_map_container) instanceof FragmentMap);
		// The views are looked up again after the settings visit, because the earlier references
		// may belong to views that are no longer shown.
		favourites = activity.findViewById(R.id.menu_favorites);
		detail = activity.findViewById(R.id.map_detail_container);

		tap(R.id.menu_menu);
		// With the menu open, Back only closes the menu.
		AppRun.pressBack(activity, 700);
		assertEquals(ST_Info.DISPLAY_WIDTH, favourites.getTranslationX(), 0f);
		assertFalse(activity.isFinishing());
		tap(R.id.menu_menu);
		tap(R.id.menu_log);
		assertEquals(0f, detail.getTranslationY(), 0f);
		// With the detail open, Back only closes the detail; a further Back finishes the activity.
		AppRun.pressBack(activity, 700);
		assertEquals(ST_Info.DISPLAY_HEIGHT, detail.getTranslationY(), 0f);
		assertFalse(activity.isFinishing());
		AppRun.pressBack(activity, 700);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void keywordSearchListsRoutesAndKeepsTheKeyword() throws Exception {
		openMap();
		int searches = Dialogs.requests("pina_search.php route_from_keywords");
		Dialog dialog = searchDialog();
		dialog.findViewById(R.id.dialog_search_btn).performClick();
		// With an empty keyword, no request is sent and the dialog stays open.
		AppRun.waitForNetwork(300);
		assertTrue(dialog.isShowing());
		assertEquals(searches, Dialogs.requests("pina_search.php route_from_keywords"));

		((EditText) dialog.findViewById(R.id.dialog_search_keyword)).setText("Line");
		dialog.findViewById(R.id.dialog_search_btn).performClick();
		assertFalse(dialog.isShowing());
		waitForList(R.string.map_detail_title_search);
		assertEquals(Arrays.asList("Line 1", "Line 1", "Line 2"), rows());
		// Each row shows the route name followed by its direction.
		assertEquals(Arrays.asList("Line 1", "中央駅前 → 市役所", "Line 1", "市役所 → 中央駅前"), AppRun.texts(list()).subList(0, 4));

		tap(R.id.menu_menu);
		tap(R.id.menu_log);
		assertEquals(app.getString(R.string.map_detail_title_log), AppRun.text(activity, R.id.map_detail_title));
		// The history holds the keyword itself, not the routes it found.
		assertEquals(Arrays.asList("Line"), rows());
	}

	@Test
	public void mapButtonExplainsAndATapOnTheMapListsRoutesNearIt() throws Exception {
		openMap();
		// The map button first shows a notice; only after its OK does a tap on the map search near
		// the tapped point.
		searchDialog().findViewById(R.id.dialog_search_map).performClick();
		AppRun.idleFor(300);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertTrue(AppRun.texts(notice.getWindow().getDecorView()).contains(app.getString(R.string.dialog_msg_search_from_gps_description)));
		notice.findViewById(R.id.dialog_positive).performClick();
		AppRun.idleFor(300);
		assertFalse(notice.isShowing());

		GoogleMap.lastCreated().performMapClick(new LatLng(35.6745, 139.7510));   // by 文化センター
		waitForList(R.string.map_detail_title_search);
		assertEquals(Arrays.asList("Museum Shuttle", "丘の上線"), rows());
		// The latest dialog at this point is the progress dialog, which must be closed once the
		// list is in.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());   // the progress dialog is closed
	}

	@Test
	public void companySearchListsTheCompaniesThenTheRoutesOfOne() throws Exception {
		openMap();
		searchDialog().findViewById(R.id.dialog_search_bus).performClick();
		waitForList(R.string.map_detail_title_bus_company);
		assertEquals(Arrays.asList("みどり交通", "Sakura Bus", "かわせみ観光"), rows());

		shadowOf(list()).performItemClick(0);
		waitForList(R.string.map_detail_title_search);
		assertEquals(Arrays.asList("Line 1", "Line 2"), rows());   // one row for the two Line 1 routes
		assertEquals(Arrays.asList("Line 1", "みどり交通", "Line 2", "みどり交通"), AppRun.texts(list()));

		shadowOf(list()).performItemClick(0);
		AppRun.waitUntil(() -> GoogleMap.lastCreated().getPolylines().size() == 2, 8000);   // both directions of Line 1
	}

	@Test
	public void historyKeepsTwentyKeywordsNewestFirstAndAPickSearchesAgain() throws Exception {
		// A full history of 20 keywords, with "さくら" fifth.
		JSONArray saved = new JSONArray();
		for (int i = 1; i <= 20; i++) saved.put(new JSONObject().put("id", JSONObject.NULL).put("name", i == 5 ? "さくら" : "k" + i));
		app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("log_data", saved.toString()).commit();
		openMap();

		// Trace: "Line" goes to the front and k20 drops out at the limit of 20. Then "さくら" moves
		// from its old place to the front instead of being added twice. The result is さくら, Line,
		// k1 to k4, then k6 to k19.
		search("Line");
		search("さくら");
		// The pause and resume reload the history, so the list shows the stored copy and not the
		// in-memory one.
		controller.pause().resume();   // the history is read again from what was kept
		AppRun.idleFor(300);
		tap(R.id.menu_menu);
		tap(R.id.menu_log);
		List<String> history = rows();
		assertEquals(20, history.size());
		assertEquals(Arrays.asList("さくら", "Line", "k1", "k2", "k3", "k4", "k6"), history.subList(0, 7));
		assertEquals("k19", history.get(19));
		assertEquals(20, new JSONArray(app.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("log_data", "")).length());

		// Row 1 is "Line", and picking it searches again with the same three results.
		shadowOf(list()).performItemClick(1);
		waitForList(R.string.map_detail_title_search);
		assertEquals(Arrays.asList("Line 1", "Line 1", "Line 2"), rows());
	}

	@Test
	public void resultsFollowThePriorityAndFilterCompany() throws Exception {
		openMap();
		search("中央駅前");
		// Without priority or filter, the results come in the server's order.
		assertEquals(Arrays.asList("Line 1", "Line 1", "Line 2", "さくら循環", "Museum Shuttle"), rows());

		// With priority on for C02, its route さくら循環 moves to the top and the other rows keep their
		// order.
		CompanyCtrl.setPriorityId("C02");
		CompanyCtrl.setEnabledPriority(true);
		search("中央駅前");
		assertEquals(Arrays.asList("さくら循環", "Line 1", "Line 1", "Line 2", "Museum Shuttle"), rows());

		CompanyCtrl.setEnabledPriority(false);
		// The filter on its own leaves only the routes of company C02.
		CompanyCtrl.setEnabledFilter(true);
		search("中央駅前");
		assertEquals(Arrays.asList("さくら循環"), rows());

		// No route of the filter company near the tapped point: a notice, then the other companies' routes.
		CompanyCtrl.setPriorityId("C01");
		// Same point as the map search test, whose two results are shown again after the notice.
		GoogleMap.lastCreated().performMapClick(new LatLng(35.6745, 139.7510));
		AppRun.waitUntil(() -> ShadowDialog.getLatestDialog().isShowing()
				&& AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("今回の検索結果は設定で指定したバス会社以外の路線も含まれます。"), 8000);
		assertEquals(Arrays.asList("Museum Shuttle", "丘の上線"), rows());
	}

	// ------------------------------------------------------------------ as a user does it

	private void openMap() throws Exception {
		controller = AppRun.launchPastSplash(AppRun.launcherIntent());
		activity = controller.get();
		AppRun.waitForLogin();
		AppRun.idleFor(300);
	}

	private void tap(int id) {
		AppRun.tap(activity, id, 700);
	}

	private Dialog searchDialog() {
		tap(R.id.menu_search);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private void search(String keyword) throws Exception {
		Dialog dialog = searchDialog();
		((EditText) dialog.findViewById(R.id.dialog_search_keyword)).setText(keyword);
		ListView list = list();
		// Cleared so that waitForList cannot match the previous search's adapter.
		list.setAdapter(null);
		dialog.findViewById(R.id.dialog_search_btn).performClick();
		waitForList(R.string.map_detail_title_search);
	}

	private void waitForList(int titleId) throws Exception {
		String title = app.getString(titleId);
		// Ready only when an adapter is set, the list is visible and the detail title is the
		// expected one, or after 8000 ms.
		AppRun.waitUntil(() -> list().getAdapter() != null && list().getVisibility() == View.VISIBLE && title.equals(AppRun.text(activity, R.id.map_detail_title)), 8000);
		AppRun.idleFor(700);
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.map_list);
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			Object item = list().getAdapter().getItem(i);
			// History rows hold LogData and show their keyword; search rows hold SENAItem and show
			// the route or company name.
			rows.add(item instanceof LogCtrl.LogData ? ((LogCtrl.LogData) item).nameOrKeyword : ((SENAData.SENAItem) item).name);
		}
		return rows;
	}

}
