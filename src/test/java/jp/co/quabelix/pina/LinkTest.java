package jp.co.quabelix.pina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Links from other apps load routes, at start and into the running app. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	/**
	 * Null until open succeeds, which is why close checks it before closing.
	 */
	private ActivityController<ActivityMain> controller;

	@After
	public void close() {
		if (controller != null) AppRun.close(controller, 0);
	}

	@Test
	public void viewLinkAtStartThenRakuPinaIntentIntoTheRunningApp() throws Exception {
		// A baseline, because the backend's counters keep what earlier tests sent.
		int transforms = Dialogs.requests("bus.php transform");
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("pina://route?app=FRIEND&company=C01&route=R0003&route_name=Line%202&type=route"))
				.setClassName("jp.co.quabelix.pina", ActivityMain.class.getName()));
		assertEquals(transforms + 1, Dialogs.requests("bus.php transform"));
		// One polyline colour means only the linked route R0003 is drawn.
		assertEquals(List.of(Color.rgb(0, 170, 90)), lineColors());   // Line 2 (R0003)
		assertTrue(hasMarkerAt(35.67520, 139.76840));                  // its last stop, 港公園

		int byIds = Dialogs.requests("pina_search.php route_from_ids");
		// Delivered to the already running activity, not through a fresh start.
		controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("app", "RAKU-PINA").putExtra("route_ids_csv", "R0004,R0005"));
		AppRun.waitForNetwork(800);
		AppRun.idleFor(500);
		assertEquals(byIds + 1, Dialogs.requests("pina_search.php route_from_ids"));
		// The two colours, in this order, belong to R0004 and R0005 as listed in route_ids_csv.
		assertEquals(List.of(Color.rgb(230, 80, 140), Color.rgb(240, 150, 0)), lineColors());
		assertTrue(hasMarkerAt(35.68400, 139.76050));                  // 北口, a stop of R0004 only
		// The marker of the earlier route is gone, so the new routes replaced the old ones instead
		// of being added to them.
		assertTrue(!hasMarkerAt(35.67520, 139.76840));
	}

	@Test
	public void rakuPinaIntentAtStartAndLinksThatLoadNothing() throws Exception {
		open(new Intent(Intent.ACTION_VIEW).setClassName("jp.co.quabelix.pina", ActivityMain.class.getName())
				.putExtra("app", "RAKU-PINA").putExtra("route_ids_csv", "R0001,R0002"));
		assertEquals(List.of(Color.rgb(0, 120, 255), Color.rgb(0, 90, 200)), lineColors());

		// An unknown route: the server's message, and the routes on the map stay.
		controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("app", "RAKU-PINA").putExtra("route_ids_csv", "R9999"));
		AppRun.waitForNetwork(800);
		AppRun.idleFor(500);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String shown = AppRun.texts(dialog.getWindow().getDecorView()).toString();
		// Either the server's own text or the app's generic "no data" message is accepted as the
		// failure notice.
		assertTrue(shown, shown.contains("該当する路線が見つかりませんでした") || shown.contains(controller.get().getString(R.string.dialog_msg_not_get_data)));
		assertEquals(List.of(Color.rgb(0, 120, 255), Color.rgb(0, 90, 200)), lineColors());

		// Another app's name, or no ids: nothing is asked.
		int byIds = Dialogs.requests("pina_search.php route_from_ids");
		// Both intents are sent before a single wait. Neither the wrong app name nor the missing
		// ids may add a request.
		controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("app", "OTHER").putExtra("route_ids_csv", "R0004"));
		controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("app", "RAKU-PINA"));
		AppRun.waitForNetwork(500);
		assertEquals(byIds, Dialogs.requests("pina_search.php route_from_ids"));
		// The two routes loaded at start are still on the map.
		assertEquals(2, lineColors().size());
	}

	/** Past the first run (walkthrough, agreement, login message, help) to the map, started by the intent. */
	private void open(Intent intent) throws Exception {
		controller = AppRun.openMap(intent, 1200);
	}

	private static List<Integer> lineColors() {
		List<Integer> colors = new ArrayList<>();
		for (Polyline line : GoogleMap.lastCreated().getPolylines()) colors.add(line.getColor());
		return colors;
	}

	private static boolean hasMarkerAt(double lat, double lon) {
		// Positions are compared within 1e-6 degrees instead of with exact double equality.
		return GoogleMap.lastCreated().getMarkers().stream().anyMatch(m ->
				Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lon) < 1e-6);
	}
}
