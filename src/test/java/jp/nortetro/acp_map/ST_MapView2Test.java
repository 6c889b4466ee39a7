/*
 * Tests ST_MapView2 directly in a bare Activity with the plain Application. setUp points
 * ST_ResManager's static context and res at the activity, installs play services through AppRun
 * and calls mapInit, all before any view is built. The tests cover two views created before the
 * looper runs, a zoom saved and restored through a Bundle, and the tint of a marker bitmap. idle
 * drains the main looper; in these tests a view counts as initialized only after it.
 */
package jp.nortetro.acp_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import jp.co.quabelix.pina.AppRun;
import jp.co.quabelix.pina.R;
import jp.nortetro.assault_cording_package.ST_ResManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class ST_MapView2Test {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// These static fields are set again for every test and must be in place before mapInit and
		// any view.
		ST_ResManager.context = activity.getApplicationContext();
		ST_ResManager.res = activity.getResources();
		AppRun.installPlayServices();
		ST_MapView2.mapInit(activity, false);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void secondViewMadeWhileTheFirstAwaitsItsMapGetsItsOwnAndRunsQueuedCalls() {
		ST_MapView2 first = new ST_MapView2(activity, (Bundle) null);
		ST_MapView2 second = new ST_MapView2(activity, (Bundle) null);
		// Called before idle, while the second view has no map yet; the call must still take
		// effect once the map arrives.
		second.zoom(35.0, 139.0, 9f);
		idle();
		assertTrue(first.isInitialized());
		assertTrue(second.isInitialized());
		// Delta 0: the zoom must be exactly 9.
		assertEquals(9f, second.getMap().getCameraPosition().zoom, 0f);
	}

	@Test
	public void savedZoomComesBackWithTheLoadedState() {
		ST_MapView2 view = new ST_MapView2(activity, (Bundle) null);
		idle();
		view.zoom(35.0, 139.0, 12f);
		Bundle state = new Bundle();
		// State saved at zoom 12; the zoom then moves to 5, and loading the state must bring back
		// 12.
		view.saveInstanceState(state, null);
		view.zoom(35.0, 139.0, 5f);
		view.loadInstanceState(state, null);
		assertEquals(12f, view.getMap().getCameraPosition().zoom, 0f);
	}

	@Test
	public void tintedMarkerImageShowsTheTint() {
		Bitmap b = ST_MapView2.createBitmapDescriptor(activity.getResources(), R.drawable.ic_my_location_marker, Color.RED).getBitmap();
		int opaque = 0;
		for (int x = 0; x < b.getWidth(); x++) {
			for (int y = 0; y < b.getHeight(); y++) {
				// Only fully opaque pixels are checked, so partly transparent edge pixels never
				// fail the test.
				if (Color.alpha(b.getPixel(x, y)) == 255) {
					assertEquals(Color.RED, b.getPixel(x, y));
					opaque++;
				}
			}
		}
		// At least one opaque pixel, so an empty or fully transparent bitmap cannot pass.
		assertTrue(opaque > 0);
	}
}
