// Stand-in for Google Play services maps (com.google.android.gms.maps.MapView) written for this project; not the real library.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A view that owns one GoogleMap. It draws no map tiles: the GoogleMap only keeps what the app
 * puts on it. getMapAsync posts onMapReady with that same GoogleMap to the main thread, whether
 * or not onCreate/onResume have been called. A test reaches the map with getMapAsync or
 * GoogleMap.lastCreated().
 */
public class MapView extends FrameLayout {
    private final GoogleMap googleMap = new GoogleMap(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(googleMap);
            }
        });
    }

    /** Lifecycle forwarding from the host; the stand-in has no renderer to start or stop. */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
