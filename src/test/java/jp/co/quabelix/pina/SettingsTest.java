/*
 * Drives the settings screen of ActivityMain under Robolectric: each test opens the map through
 * AppRun, goes menu → settings, and taps rows by id through click. Results are read back from the
 * fragment in main_container, the check images, the app's SharedPreferences and the JSON from
 * Dialogs.serverStatus. All helpers use the controller and activity fields that openSettings sets,
 * so it must run before them. close resets the static company and notify flags after every test,
 * because they outlive the activity and would carry into the next test.
 */
package jp.co.quabelix.pina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.quabelix.pina.ui.FragmentMap;
import jp.co.quabelix.pina.ui.FragmentSetting;
import jp.co.quabelix.pina.ui.FragmentSettingPriorityCompany;
import jp.co.quabelix.pina.ui.FragmentSettingPushNotify;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, the priority company and the push-notify settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Set by openSettings; close checks it for null, so a test that fails before launching still
	 * gets its static resets.
	 */
	private ActivityController<ActivityMain> controller;
	private ActivityMain activity;

	@After
	public void close() {
		// Only a launched activity is closed; the resets below run in every case.
		if (controller != null) AppRun.close(controller, 0);
		// The app keeps these settings in static fields too: put back the defaults for the tests that follow.
		CompanyCtrl.setEnabledPriority(false);
		CompanyCtrl.setEnabledFilter(false);
		CompanyCtrl.setPriorityId(null);
		ApplicationMain.setEnabledNotifyAd(true);
		ApplicationMain.setEnabledNotifyFacility(true);
		ApplicationMain.setEnabledNotifyInfo(true);
		ApplicationMain.setEnabledNotifyRoute(true);
		ApplicationMain.setEnabledNotifyStation(true);
	}

	/**
	 * Walks each row of the settings screen: the version text, two web dialogs, the message
	 * dialog, the company site, both sub-screens, and Back to the map.
	 */
	@Test
	public void settingsScreenRowsAndBack() throws Exception {
		openSettings();
		assertEquals("1.0.0/A", AppRun.text(activity, R.id.setting_ver));

		// webDialogUrl checks the dialog's title against the row's string and closes the dialog
		// before returning, so the next click lands on the settings screen again.
		click(R.id.setting_license);
		assertEquals("https://api.bus-company.example/app/sena/api_v1.5/license.php?operation=get_pina_license", webDialogUrl(R.string.setting_license));
		click(R.id.setting_privacy);
		assertEquals("https://api.bus-company.example/app/sena/link/pina-privacy.html", webDialogUrl(R.string.setting_privacy));
		click(R.id.setting_function);
		assertEquals(activity.getString(R.string.dialog_msg_to_be_continued), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();

		click(R.id.setting_company);
		// Robolectric records the started intent instead of opening a browser;
		// getNextStartedActivity takes the one the company row fired.
		Intent site = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("https://www.bus-company.example/", site.getDataString());

		click(R.id.setting_priority_company);
		assertTrue(content() instanceof FragmentSettingPriorityCompany);
		// Back from a sub-screen returns to FragmentSetting, not to the map.
		click(R.id.setting_back);
		assertTrue(content() instanceof FragmentSetting);
		click(R.id.setting_push_notify);
		assertTrue(content() instanceof FragmentSettingPushNotify);
		click(R.id.setting_back);
		assertTrue(content() instanceof FragmentSetting);

		click(R.id.setting_back);
		// The last Back empties main_container, so content() returns null and the map fragment
		// must be resumed again.
		assertNull(content());
		assertTrue(FragmentMap.getInstance().isResumed());
	}

	@Test
	public void priorityCompanyIsKeptAndOrdersThenFiltersSearchResults() throws Exception {
		openSettings();
		click(R.id.setting_priority_company);
		// The company list comes from the server, so the rows are read only after the network
		// wait.
		AppRun.waitForNetwork(600);
		ListView list = (ListView) activity.findViewById(R.id.setting_priority_company_list);
		assertEquals(List.of("みどり交通", "Sakura Bus", "かわせみ観光"), rowTexts(list));
		// No row starts checked, because close cleared the priority id.
		assertEquals(List.of(false, false, false), rowChecks(list));

		// Position 1 is the second row, Sakura Bus; the idle lets the adapter redraw its check
		// images.
		list.performItemClick(list.getChildAt(1), 1, 1);
		AppRun.idleFor(100);
		assertEquals(List.of(false, true, false), rowChecks(list));
		// Turning priority on leaves the filter switch off.
		click(R.id.setting_priority_company_enabled);
		assertTrue(checked(R.id.setting_priority_company_enabled_img));
		assertFalse(checked(R.id.setting_priority_company_enabled_filter_img));
		// Reads the app's own preference file, so the keys priority_id, enabled_priority and
		// enabled_filter are fixed by this test; the choice of the second row is stored as C02.
		SharedPreferences kept = AppRun.prefs("company_pref");
		assertEquals("C02", kept.getString("priority_id", null));
		// The default is false, so a missing key fails the assert.
		assertTrue(kept.getBoolean("enabled_priority", false));

		// Priority: Sakura Bus's route first, then the others as the server listed them.
		click(R.id.setting_back);
		// Two Backs: priority screen → settings → map.
		click(R.id.setting_back);
		assertEquals(List.of("R0004", "R0001", "R0002", "R0003", "R0006"), search("中央駅前"));

		// Filter: only Sakura Bus's routes, or all when it has none.
		openSettingsFromMap();
		click(R.id.setting_priority_company);
		AppRun.waitForNetwork(400);
		// Reopened from the map, the screen shows the kept choice: the switch is still on and the
		// second row still checked.
		assertTrue(checked(R.id.setting_priority_company_enabled_img));
		assertEquals(List.of(false, true, false), rowChecks((ListView) activity.findViewById(R.id.setting_priority_company_list)));
		click(R.id.setting_priority_company_enabled_filter);
		// The filter switch writes to the same "company_pref" file as the priority choice.
		assertTrue(kept.getBoolean("enabled_filter", false));
		click(R.id.setting_back);
		click(R.id.setting_back);
		// With the filter on, 中央駅前 gives only R0004 out of the five results seen before.
		assertEquals(List.of("R0004"), search("中央駅前"));
		// For 港公園 R0003 comes back alone, the case where no Sakura Bus route matches and all
		// results are kept.
		assertEquals(List.of("R0003"), search("港公園"));
	}

	@Test
	public void aCompanyListAnsweredOnTheNetworkThreadReachesTheListView() throws Exception {
		openSettings();
		click(R.id.setting_priority_company);
		AppRun.waitForNetwork(600);
		ListView list = (ListView) activity.findViewById(R.id.setting_priority_company_list);
		assertEquals(3, list.getCount());
		// A later answer with one company less, handled on a network thread as the app does.
		Thread network = new Thread(() -> CompanyCtrl.setCompanyListData("{\"C01\":{\"name\":\"みどり交通\"},\"C02\":{\"name\":\"Sakura Bus\"}}"));
		network.start();
		// join makes sure the new data is set before anything is asserted.
		network.join();
		// No main-looper idle has run yet, so the adapter must still report the count the ListView
		// last saw; the new list may reach the adapter only by way of the main thread.
		assertEquals(list.getCount(), list.getAdapter().getCount());   // as a layout pass now checks
		AppRun.idleFor(100);
		// After the idle the rows show the two remaining companies in the answer's order.
		assertEquals(List.of("みどり交通", "Sakura Bus"), rowTexts(list));
	}

	@Test
	public void pushNotifySwitchesAreKeptAndSent() throws Exception {
		openSettings();
		click(R.id.setting_push_notify);
		// The three arrays run in parallel: index i ties a row, its check image and the key suffix
		// used in preferences and in the server's push settings.
		int[] rows = {R.id.setting_push_notify_ad, R.id.setting_push_notify_facility, R.id.setting_push_notify_info, R.id.setting_push_notify_route, R.id.setting_push_notify_station};
		int[] images = {R.id.setting_push_notify_ad_img, R.id.setting_push_notify_facility_img, R.id.setting_push_notify_info_img, R.id.setting_push_notify_route_img, R.id.setting_push_notify_station_img};
		String[] keys = {"ad", "facility", "info", "route", "station"};
		SharedPreferences kept = AppRun.prefs("setting");
		for (int i = 0; i < rows.length; i++) {
			// Every switch starts on, as close restored them.
			assertTrue(checked(images[i]));
			click(rows[i]);
			assertFalse(checked(images[i]));
			// The default is true, so a missing key fails the assert.
			assertFalse(kept.getBoolean("enabled_notify_" + keys[i], true));
			AppRun.waitForNetwork(200);   // each switch's request is answered before the next, so the last one sent is the last one kept
		}
		// The server keeps push settings per app id; each value arrives as the string "false", not
		// a boolean.
		JSONObject sent = Dialogs.serverStatus().getJSONObject("push_settings").getJSONObject(ApplicationMain.getId());
		for (String key : keys) assertEquals("false", sent.getString("notify_" + key));

		click(R.id.setting_back);
		assertTrue(content() instanceof FragmentSetting);
	}

	/** Past the first run to the map, then menu → settings. */
	private void openSettings() throws Exception {
		// Sets the shared controller and activity fields that every helper below relies on.
		controller = AppRun.openMap(AppRun.launcherIntent(), 800);
		activity = controller.get();
		openSettingsFromMap();
	}

	/**
	 * Needs the activity set; the assert ensures the following taps land on the settings screen.
	 */
	private void openSettingsFromMap() {
		click(R.id.menu_menu);
		click(R.id.menu_setting);
		assertTrue(content() instanceof FragmentSetting);
	}

	/** A keyword search from the map's search dialog; the ids of the listed routes. */
	private List<String> search(String keyword) throws Exception {
		click(R.id.menu_search);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_search_keyword)).setText(keyword);
		dialog.findViewById(R.id.dialog_search_btn).performClick();
		// Results come from the server, so the list is read after the network wait.
		AppRun.waitForNetwork(600);
		List<String> ids = new ArrayList<>();
		ListView list = (ListView) activity.findViewById(R.id.map_list);
		// Reads items from the adapter, not from child views, so results that are not laid out
		// still count.
		for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((RouteCtrl.RouteItem) list.getAdapter().getItem(i)).id);
		return ids;
	}

	private void click(int id) {
		// Every tap in the class goes through AppRun.tap with the same 300 value.
		AppRun.tap(activity, id, 300);
	}

	private Fragment content() {
		Fragment shown = null;
		// Keeps the last fragment whose container is main_container; null when none is.
		for (Fragment f : activity.getFragmentManager().getFragments()) if (f.getId() == R.id.main_container) shown = f;
		return shown;
	}

	private boolean checked(int imageId) {
		// True only when the image was created from ic_check_on.
		return shadowOf(((ImageView) activity.findViewById(imageId)).getDrawable()).getCreatedFromResId() == R.drawable.ic_check_on;
	}

	private String webDialogUrl(int titleId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(titleId), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
		// Robolectric's WebView shadow records the last URL loaded.
		String url = shadowOf((WebView) dialog.findViewById(R.id.dialog_web)).getLastLoadedUrl();
		// Closes with the negative button and idles before returning the URL.
		dialog.findViewById(R.id.dialog_negative).performClick();
		AppRun.idleFor(100);
		return url;
	}

	private static List<String> rowTexts(ListView list) {
		List<String> texts = new ArrayList<>();
		// Reads only the child views now attached, so the checks rely on every row fitting on
		// screen.
		for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i).findViewById(R.id.list_cell_text)).getText().toString());
		return texts;
	}

	private static List<Boolean> rowChecks(ListView list) {
		List<Boolean> checks = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView check = (ImageView) list.getChildAt(i).findViewById(R.id.list_cell_img);
			// Same check as checked(), applied to each row's image.
			checks.add(shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.ic_check_on);
		}
		return checks;
	}
}
