// Stand-in for Google Play services maps (com.google.android.gms.maps.CameraUpdate) written for this project; not the real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move made by CameraUpdateFactory; GoogleMap applies it. */
public final class CameraUpdate {
    enum Kind { NEW_LAT_LNG, NEW_LAT_LNG_ZOOM, ZOOM_TO, NEW_LAT_LNG_BOUNDS }

    final Kind kind;
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(Kind kind, LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.kind = kind;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
