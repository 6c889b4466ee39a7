// Stand-in for Google Play services maps (com.google.android.gms.maps.model.BitmapDescriptor) written for this project; not the real library.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image, made by BitmapDescriptorFactory. It holds its own copy of a given bitmap (the
 * callers recycle theirs right away) or a drawable resource id. getBitmap and getResourceId are
 * stand-in extras so a test can see which image a marker shows.
 */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** Test hook: the kept copy of the bitmap, or null for a resource descriptor. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Test hook: the drawable resource id, or 0 for a bitmap descriptor. */
    public int getResourceId() {
        return resourceId;
    }
}
