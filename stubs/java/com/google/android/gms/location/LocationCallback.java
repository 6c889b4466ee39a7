// Stand-in for Google Play services location (com.google.android.gms.location.LocationCallback) written for this project; not the real library.
package com.google.android.gms.location;

/** Receives location updates requested from a FusedLocationProviderClient. */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
