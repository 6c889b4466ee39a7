/*
 * Each test grants both location permissions, sets ST_ResManager.context, and clears the location
 * manager ST_GPSController caches in a static field. It then installs a listener that records
 * every location from both location callbacks. Robolectric's shadow of the new LocationManager
 * switches providers and feeds positions. Teardown stops the controller and removes the listener
 * so nothing reaches a later test.
 */
package jp.nortetro.assault_cording_package;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** ST_GPSController on Robolectric's LocationManager: provider queries and the one-shot network position. */
@RunWith(RobolectricTestRunner.class)
public class ST_GPSControllerTest {
	private ShadowLocationManager locations;
	private final List<Location> fixes = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ST_ResManager.context = app;
		Field cached = ST_GPSController.class.getDeclaredField("locationManager");   // kept across tests, each has a new LocationManager
		cached.setAccessible(true);
		// The field is static, so the target object passed is null.
		cached.set(null, null);
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		ST_GPSController.setOnGPSListener(new ST_GPSListener() {
			@Override public void onStartGPS() { }
			@Override public void onGPSLocationCanged(Location l) { fixes.add(l); }
			@Override public void onSafeLocationCanged(Location l) { fixes.add(l); }
			@Override public void onStatusChanged(String provider, int status, Bundle extras) { }
			@Override public void onGPSStatusChanged(int event) { }
			@Override public void onStopGPS() { }
		});
	}

	@After
	public void tearDown() {
		ST_GPSController.stop();
		ST_GPSController.setOnGPSListener(null);
	}

	/**
	 * Builds a network-provider location at the given coordinates, stamped with the current time.
	 */
	private static Location at(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void networkAloneIsNotEnabledWhileTheNetworkProviderIsOff() {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Asking for the network provider alone gives false when it is off, even with GPS on.
		assertFalse(ST_GPSController.isEnabled(false, true, false));
	}

	@Test
	public void requestLastNetworkLocationDeliversOneFix() {
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ST_GPSController.requestLastNetworkLocation();
		// Two positions come in, each delivered by idling the main looper; only the first, at
		// 35.68, may reach the listener, since the request is for one position.
		locations.simulateLocation(at(35.68, 139.76));
		shadowOf(Looper.getMainLooper()).idle();
		locations.simulateLocation(at(35.69, 139.77));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fixes.size());
		// The 1e-9 tolerance compares the latitude as a double.
		assertEquals(35.68, fixes.get(0).getLatitude(), 1e-9);
	}
}
