// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMap) written for this project; not the real library.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map of one MapView. It renders nothing; it keeps what the app gives it (markers, polylines,
 * camera, map type, padding, my-location flag, listeners) and applies camera updates at once.
 * After each camera change the camera listener is told once, posted to the main thread, as the
 * real map reports a finished move.
 *
 * Stand-in extras for tests (not in the real API): lastCreated(), getMarkers(), getPolylines(),
 * getPadding(), performMapClick(LatLng), performMarkerClick(Marker).
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final double TILE_SIZE_DP = 256.0;

    private static volatile GoogleMap lastCreated;

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<Polyline> polylines = new CopyOnWriteArrayList<>();

    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private boolean cameraChangePending;
    private int mapType = MAP_TYPE_NORMAL;
    private final int[] padding = new int[4];
    private boolean buildingsEnabled = true;
    private boolean indoorEnabled = true;
    private boolean myLocationEnabled;
    private Location sourceLocation;
    private LocationSource.OnLocationChangedListener sourceListener;

    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private LocationSource locationSource;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(MapView view) {
        this.view = view;
        lastCreated = this;
    }

    // ------------------------------------------------------------------ listener types

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        /** true: the click was handled; false: the map centres on the marker. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    // ------------------------------------------------------------------ test hooks

    /** Test hook: the map most recently created (the app has one MapView). */
    public static GoogleMap lastCreated() {
        return lastCreated;
    }

    /** Test hook: the markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Test hook: the polylines now on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    /** Test hook: {left, top, right, bottom} as last given to setPadding. */
    public int[] getPadding() {
        return padding.clone();
    }

    /** Test hook: a user's tap on an empty spot of the map. */
    public void performMapClick(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /**
     * Test hook: a user's tap on a marker. Returns the listener's answer; when it is false (or
     * there is no listener) the map does its default and centres on the marker.
     */
    public boolean performMarkerClick(Marker marker) {
        boolean handled = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!handled && marker.getPosition() != null) {
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
        return handled;
    }

    // ------------------------------------------------------------------ map state

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    // ------------------------------------------------------------------ listeners

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    /** The stand-in has nothing to load: the callback is told once, posted. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mapLoadedCallback == callback) {
                        callback.onMapLoaded();
                    }
                }
            });
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ------------------------------------------------------------------ my location

    /** With my-location on, the source is activated; null restores the default (the device's fixes). */
    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled) {
            deactivateSource();
        }
        locationSource = source;
        if (myLocationEnabled) {
            activateSource();
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (enabled) {
            activateSource();
        } else {
            deactivateSource();
        }
    }

    /**
     * The my-location layer's position: null while the layer is off, else the last position the
     * LocationSource passed on (null if none; the app always sets a source).
     */
    public Location getMyLocation() {
        return myLocationEnabled ? sourceLocation : null;
    }

    private void activateSource() {
        if (locationSource == null) {
            return;
        }
        sourceLocation = null;
        final LocationSource.OnLocationChangedListener listener = new LocationSource.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (sourceListener == this) {
                    sourceLocation = location;
                }
            }
        };
        sourceListener = listener;
        locationSource.activate(listener);
    }

    private void deactivateSource() {
        if (locationSource != null && sourceListener != null) {
            sourceListener = null;
            sourceLocation = null;
            locationSource.deactivate();
        }
    }

    // ------------------------------------------------------------------ camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Applied at once, like moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = camera.target;
        float zoom = camera.zoom;
        switch (update.kind) {
            case NEW_LAT_LNG:
                target = update.target;
                break;
            case NEW_LAT_LNG_ZOOM:
                target = update.target;
                zoom = update.zoom;
                break;
            case ZOOM_TO:
                zoom = update.zoom;
                break;
            case NEW_LAT_LNG_BOUNDS:
                target = update.bounds.getCenter();
                zoom = zoomToFit(update.bounds, update.padding);
                break;
            default:
                break;
        }
        camera = CameraPosition.fromLatLngZoom(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
        postCameraChange();
    }

    private void postCameraChange() {
        if (cameraChangePending) {
            return;
        }
        cameraChangePending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraChangePending = false;
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    /**
     * The largest zoom at which the bounds fit the view less the map padding and the given padding
     * (Web Mercator, 256 dp tiles). Before the view has a size the screen size stands in for it.
     */
    private float zoomToFit(LatLngBounds bounds, int boundsPadding) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int widthPx = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int heightPx = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        float density = metrics.density > 0 ? metrics.density : 1f;
        double widthDp = Math.max(1, widthPx - padding[0] - padding[2] - 2 * boundsPadding) / density;
        double heightDp = Math.max(1, heightPx - padding[1] - padding[3] - 2 * boundsPadding) / density;

        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double zoomX = lngFraction > 0 ? log2(widthDp / TILE_SIZE_DP / lngFraction) : MAX_ZOOM;
        double zoomY = latFraction > 0 ? log2(heightDp / TILE_SIZE_DP / latFraction) : MAX_ZOOM;
        return (float) Math.min(zoomX, zoomY);
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    // ------------------------------------------------------------------ shapes

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers::remove);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines::remove);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and polyline. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }
}
