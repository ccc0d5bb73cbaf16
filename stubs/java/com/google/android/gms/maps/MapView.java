// A plain stand-in for Google Maps' MapView: a FrameLayout in a plain map colour that holds one
// GoogleMap and hands it over on the main looper. With no tiles to load, the lifecycle calls have
// nothing to start or stop.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private static final int MAP_COLOUR = 0xFFE5E3DF;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GoogleMap map;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        setBackgroundColor(MAP_COLOUR);
        map = new GoogleMap(this);
        UiSettings ui = map.getUiSettings();
        ui.zoomControlsEnabled = options.zoomControlsEnabled;
        ui.tiltGesturesEnabled = options.tiltGesturesEnabled;
        ui.rotateGesturesEnabled = options.rotateGesturesEnabled;
        ui.scrollGesturesEnabled = options.scrollGesturesEnabled;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }
}
