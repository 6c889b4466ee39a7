// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Marker) written for this project; not the real library.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/**
 * A marker on a GoogleMap, made by GoogleMap.addMarker from a copy of the options. Identity is the
 * object itself: the map hands this same instance to its marker click listener. getIcon and
 * getAnchorU/V are stand-in extras so a test can read what the app set.
 */
public final class Marker {
    private final Consumer<Marker> onRemove;
    private LatLng position;
    private String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private float rotation;

    /** Made by GoogleMap; onRemove takes the marker out of the map's list. */
    public Marker(MarkerOptions options, Consumer<Marker> onRemove) {
        this.onRemove = onRemove;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.rotation = options.getRotation();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** Test hook: the image the marker shows (null: default marker). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Test hook: horizontal anchor, 0 = left edge, 1 = right edge of the image. */
    public float getAnchorU() {
        return anchorU;
    }

    /** Test hook: vertical anchor, 0 = top, 1 = bottom of the image. */
    public float getAnchorV() {
        return anchorV;
    }

    /** Takes the marker off its map; harmless when already removed or after GoogleMap.clear(). */
    public void remove() {
        onRemove.accept(this);
    }

    @Override
    public String toString() {
        return "Marker{title=" + title + ", position=" + position + ", rotation=" + rotation + "}";
    }
}
