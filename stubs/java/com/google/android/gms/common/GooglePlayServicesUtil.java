// Stand-in for Google Play services base (com.google.android.gms.common.GooglePlayServicesUtil) written for this project; not the real library.
package com.google.android.gms.common;

import android.content.Context;

/** The stand-ins are always present, so Play services is always available. */
public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
