// Stand-in for Google Play services maps (com.google.android.gms.maps.LocationSource) written for this project; not the real library.
package com.google.android.gms.maps;

import android.location.Location;

/** Supplies positions to the map's my-location layer. */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    /** Given to activate(); the source passes each new position to it. */
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
