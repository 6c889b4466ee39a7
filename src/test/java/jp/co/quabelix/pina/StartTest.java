/*
 * Checks the start of ActivityMain under Robolectric, with location allowed before each test. On a
 * first run the splash shows the version, the three-page walkthrough follows, its button turns
 * into start on the last page, and finishing stores walkthrough/completed. A later run with that
 * flag already set goes from the splash straight to the map. Both end in assertMapShown, which
 * checks the map fragment and a single MapView.
 */
package jp.co.quabelix.pina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.MapView;

import jp.co.quabelix.pina.ui.FragmentMap;
import jp.co.quabelix.pina.ui.FragmentWalkthrough;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Launcher → splash with the version → walkthrough on the first run → map. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void grantLocation() {
		// The map view is attached once location may be used (the permission flow has its own test).
		AppRun.allowLocation();
	}

	@Test
	public void firstRunShowsSplashThenWalkthroughThenMap() throws Exception {
		ActivityMain activity = AppRun.launch(AppRun.launcherIntent()).get();
		assertEquals("1.0.0", ((TextView) activity.findViewById(R.id.splash_ver)).getText().toString());

		// Idling 1600 takes the clock past the splash; the walkthrough then fills main_container.
		AppRun.idleFor(1600);
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_container) instanceof FragmentWalkthrough);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.walkthrough_pager);
		TextView next = (TextView) activity.findViewById(R.id.walkthrough_next);
		assertEquals(activity.getString(R.string.btn_next), next.getText().toString());

		next.performClick();
		AppRun.idleFor(500);
		// Each tap advances one page once the 500 idle lets the pager settle.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(activity.getString(R.string.btn_next), next.getText().toString());
		next.performClick();
		AppRun.idleFor(500);
		assertEquals(2, pager.getCurrentItem());
		// On page index 2 the label changes from next to start.
		assertEquals(activity.getString(R.string.btn_start), next.getText().toString());

		next.performClick();
		AppRun.idleFor(500);
		// This is the flag the later-run test writes before launching.
		assertTrue(AppRun.prefs("walkthrough").getBoolean("completed", false));
		assertNull(activity.getFragmentManager().findFragmentById(R.id.main_container));
		assertMapShown(activity);
	}

	@Test
	public void laterRunGoesFromSplashStraightToMap() throws Exception {
		// commit writes synchronously, so the flag is stored before the launch reads it.
		AppRun.prefs("walkthrough").edit().putBoolean("completed", true).commit();
		ActivityMain activity = AppRun.launch(AppRun.launcherIntent()).get();
		assertEquals("1.0.0", ((TextView) activity.findViewById(R.id.splash_ver)).getText().toString());

		AppRun.idleFor(1600);
		assertNull(activity.getFragmentManager().findFragmentById(R.id.main_container));
		// The splash view is gone from the hierarchy, not just hidden.
		assertNull(activity.findViewById(R.id.splash_ver));
		assertMapShown(activity);
	}

	private static void assertMapShown(ActivityMain activity) {
		Fragment map = activity.getFragmentManager().findFragmentById(R.id.main_map_container);
		assertTrue(map instanceof FragmentMap);
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.map_container);
		// Exactly one child, so a second MapView added to the container would fail.
		assertEquals(1, container.getChildCount());
		assertTrue(container.getChildAt(0) instanceof MapView);
	}
}
