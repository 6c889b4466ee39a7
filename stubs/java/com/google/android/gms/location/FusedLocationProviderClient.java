// Stand-in for Google Play services location (com.google.android.gms.location.FusedLocationProviderClient) written for this project; not the real library.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Location from Android's LocationManager. requestLocationUpdates listens to the GPS and network
 * providers (at the request's interval) and passes each fix on as a LocationResult on the given
 * looper; right after the request it also passes on the newest last-known fix of those providers,
 * if there is one. Fixes are passed on only while ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION
 * is granted; without it nothing arrives, and nothing is thrown. Under Robolectric a position is
 * given with shadowOf(locationManager).setLastKnownLocation("gps", location) before the request,
 * or simulateLocation(location) (provider "gps" or "network") after it.
 */
public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        Context application = context.getApplicationContext();
        this.context = application != null ? application : context;
    }

    /** A request with the same callback replaces the earlier one. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        final LocationManager manager = locationManager();
        if (manager == null) {
            return Tasks.forResult(null);
        }
        Looper target = looper != null ? looper : (Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (listeners.get(callback) == this && hasPermission()) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
            }
        };
        listeners.put(callback, listener);
        for (String provider : PROVIDERS) {
            try {
                manager.requestLocationUpdates(provider, request.interval, 0f, listener, target);
            } catch (RuntimeException e) {
                // provider missing or no permission: that provider gives nothing
            }
        }
        new Handler(target).post(new Runnable() {
            @Override
            public void run() {
                Location last = lastKnownLocation(manager);
                if (last != null) {
                    listener.onLocationChanged(last);
                }
            }
        });
        return Tasks.forResult(null);
    }

    /** Harmless when nothing was requested with this callback. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        LocationManager manager = locationManager();
        if (listener != null && manager != null) {
            manager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean hasPermission() {
        int pid = Process.myPid();
        int uid = Process.myUid();
        return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED
                || context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED;
    }

    private static Location lastKnownLocation(LocationManager manager) {
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (RuntimeException e) {
                // provider missing or no permission
            }
        }
        return best;
    }
}
