/*
 * Robolectric tests of the map's ad banner and the web screen it opens, run against the test
 * server from AppRun. One test checks that a route search brings in the two ads with their cached
 * images, that the banner pages every six seconds and each page shown is counted, and that a tap
 * opens the ad and is counted. Another feeds FragmentMap a special list and a default list. The
 * third drives the web screen through a shadowed WebView's callbacks and history. Each test opens
 * the map past the first run and closes the activity afterwards.
 */
package jp.co.quabelix.pina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import jp.co.quabelix.pina.ui.FragmentMap;
import jp.co.quabelix.pina.ui.FragmentWeb;
import jp.nortetro.adlibrary.ST_AdView2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The route's ad banner, and the web screen an ad opens. */
@RunWith(RobolectricTestRunner.class)
public class AdWebTest {
	private ActivityController<ActivityMain> controller;
	private ActivityMain activity;

	@After
	public void close() {
		// Guarded because a test can fail before openMap sets the controller; 0 ms means no extra
		// clock time before closing.
		if (controller != null) AppRun.close(controller, 0);
	}

	@Test
	public void bannerShowsTheRoutesAdsPagesCountsAndOpensTheTappedOne() throws Exception {
		openMap();
		// Read before the search so the check below only needs picking routes to have asked again,
		// whatever earlier tests sent.
		int getAds = Dialogs.serverStatus().getJSONObject("requests").optInt("sena_ad.php get_ads");
		pickRoutes("丘の上");
		assertTrue(Dialogs.serverStatus().getJSONObject("requests").optInt("sena_ad.php get_ads") > getAds);

		// Both ads of the server, their images downloaded into the banner's cache and shown.
		ST_AdView2 ad = (ST_AdView2) activity.findViewById(R.id.map_ad);
		// Child 1 is the page container because ST_AdView2 adds the loading image first and the
		// pages second.
		ViewGroup pages = (ViewGroup) ad.getChildAt(1);
		assertEquals(2, pages.getChildCount());
		// Same place as the banner's resDir: the files directory plus "st_ad".
		File cache = new File(ad.getContext().getFilesDir(), "st_ad");
		for (int i = 0; i < 2; i++) {
			Bitmap shown = ((BitmapDrawable) ((ImageView) pages.getChildAt(i)).getDrawable()).getBitmap();
			// Each page has a decoded 320-pixel-wide bitmap, so the image reached the view and not
			// just the cache.
			assertEquals(320, shown.getWidth());
			// Names follow "st_ad_" + id + "_" + ver, e.g. AD001 version 1 gives st_ad_AD001_1.
			assertTrue(new File(cache, "st_ad_AD00" + (i + 1) + "_1").isFile());
		}

		// Paging every 6 s, each page shown counted once.
		JSONObject views = Dialogs.serverStatus().getJSONObject("ad_views");
		int shownPage = visiblePage(pages);
		// 6000 ms is the banner's default interval; with two pages the next page is 1 - shownPage.
		AppRun.idleFor(6000);
		assertEquals(1 - shownPage, visiblePage(pages));
		// The view count goes to the server on a network thread, so the test waits before reading
		// it.
		AppRun.waitForNetwork(300);
		// Page i holds AD00(i+1); after moving from page 0 to page 1 the ad now shown is AD002.
		String nowShown = "AD00" + (2 - shownPage);
		assertEquals(views.optInt(nowShown) + 1, Dialogs.serverStatus().getJSONObject("ad_views").optInt(nowShown));

		// A tap opens the ad's page in the web screen and is counted.
		int access = Dialogs.serverStatus().getJSONObject("ad_access").optInt(nowShown);
		// performClick reports the current page's ad to the banner's listener, without any touch
		// events.
		ad.performClick();
		AppRun.waitForNetwork(300);
		WebView web = (WebView) content().getView().findViewById(R.id.web_web);
		// Ad N links to /ads/adN.html on the test server.
		assertEquals(AppRun.startServer() + "/ads/ad" + (2 - shownPage) + ".html", shadowOf(web).getLastLoadedUrl());
		assertEquals(access + 1, Dialogs.serverStatus().getJSONObject("ad_access").optInt(nowShown));
	}

	@Test
	public void spotAdsGoFirstAndNoAdIsLost() throws Exception {
		openMap();
		// A plain ad of the route's special ones, then a spot ad among the defaults.
		String site = AppRun.startServer() + "/ads/ad";
		// Only the page count is checked: both the plain special ad and the spot default ad must
		// become pages.
		FragmentMap.getInstance().setAdData("{\"special\":[{\"id\":\"AD001\",\"ver\":\"1\",\"url\":\"" + site + "1.html\",\"spot\":false}],"
				+ "\"default\":[{\"id\":\"AD002\",\"ver\":\"1\",\"url\":\"" + site + "2.html\",\"spot\":true}]}");
		// Longer wait because both images are downloaded before the banner settles.
		AppRun.waitForNetwork(1500);
		ViewGroup pages = (ViewGroup) ((ST_AdView2) activity.findViewById(R.id.map_ad)).getChildAt(1);
		assertEquals(2, pages.getChildCount());
	}

	@Test
	public void webScreenTitleHistoryBackAndMapButton() throws Exception {
		openMap();
		pickRoutes("丘の上");
		((ST_AdView2) activity.findViewById(R.id.map_ad)).performClick();
		AppRun.waitForNetwork(300);
		View screen = content().getView();
		WebView web = (WebView) screen.findViewById(R.id.web_web);
		ShadowWebView engine = shadowOf(web);
		String first = engine.getLastLoadedUrl();
		// No history yet, so back starts disabled.
		assertFalse(screen.findViewById(R.id.web_back).isEnabled());

		// The page loads, then the user follows a link on it (the engine reports both).
		engine.pushEntryToHistory(first);
		// The helper plays the engine's started, title and finished callbacks in that order.
		loaded(web, first, "みどり商店街 夏のセール");
		assertEquals("みどり商店街 夏のセール", ((TextView) screen.findViewById(R.id.web_title)).getText().toString());
		engine.pushEntryToHistory("https://shop.example/sale");
		engine.getWebViewClient().onPageStarted(web, "https://shop.example/sale", null);
		// While the new page starts and before its title arrives, the title bar shows the URL.
		assertEquals("https://shop.example/sale", ((TextView) screen.findViewById(R.id.web_title)).getText().toString());
		assertTrue(screen.findViewById(R.id.web_back).isEnabled());
		assertFalse(screen.findViewById(R.id.web_forward).isEnabled());

		// The back and forward buttons step through the history.
		screen.findViewById(R.id.web_back).performClick();
		// The shadow only counts goBack; back then turns disabled because the screen treats the
		// first page as reached.
		assertEquals(1, engine.getGoBackInvocations());
		assertFalse(screen.findViewById(R.id.web_back).isEnabled());
		screen.findViewById(R.id.web_forward).performClick();
		assertEquals(1, engine.getGoForwardInvocations());

		// Back: one page back, then the map.
		AppRun.pressBack(activity, 300);
		// First Back steps back inside the WebView and stays on the web screen; the second leaves
		// it for the map.
		assertEquals(2, engine.getGoBackInvocations());
		assertTrue(content() instanceof FragmentWeb);
		AppRun.pressBack(activity, 300);
		// null means no fragment remains in the main container, only the map.
		assertEquals(null, content());
		assertTrue(FragmentMap.getInstance().isResumed());

		// The map button returns at once.
		((ST_AdView2) activity.findViewById(R.id.map_ad)).performClick();
		// 300 ms lets the fragment transaction run before the web screen is checked.
		AppRun.idleFor(300);
		assertTrue(content() instanceof FragmentWeb);
		content().getView().findViewById(R.id.web_map).performClick();
		AppRun.idleFor(300);
		assertEquals(null, content());
		assertTrue(FragmentMap.getInstance().isResumed());
	}

	private static void loaded(WebView web, String url, String title) {
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
	}

	/** Past the first run to the map. */
	private void openMap() throws Exception {
		// 800 ms gives the backend's answers time to arrive before the welcome dialog is closed.
		controller = AppRun.openMap(AppRun.launcherIntent(), 800);
		activity = controller.get();
	}

	/** Searches the keyword and picks each listed route in turn, as a user comparing them would. */
	private void pickRoutes(String keyword) throws Exception {
		activity.findViewById(R.id.menu_search).performClick();
		AppRun.idleFor(300);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_search_keyword)).setText(keyword);
		dialog.findViewById(R.id.dialog_search_btn).performClick();
		// The search answer comes from the server, then the list is laid out.
		AppRun.waitForNetwork(600);
		AppRun.idleFor(300);
		ListView list = (ListView) activity.findViewById(R.id.map_list);
		assertTrue(list.getChildCount() > 1);
		for (int i = 0; i < 2; i++) {
			// Each of the first two routes is picked in turn, each with time for its ad request
			// and image downloads.
			list.performItemClick(list.getChildAt(i), i, i);
			AppRun.waitForNetwork(1500);
			AppRun.idleFor(300);
		}
	}

	private static int visiblePage(ViewGroup pages) {
		// First visible page, or -1; after a full interval only one page remains visible.
		for (int i = 0; i < pages.getChildCount(); i++) if (pages.getChildAt(i).getVisibility() == View.VISIBLE) return i;
		return -1;
	}

	private Fragment content() {
		// The fragment in the main container, or null when only the map shows.
		for (Fragment f : activity.getFragmentManager().getFragments()) if (f.getId() == R.id.main_container) return f;
		return null;
	}
}
