// Stand-in for Google Maps (play-services-maps is not served here): it renders nothing and keeps
// what the screens put on the map, so a test can read it.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget;
    private float zoom;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public static class UiSettings {
        /**
         * The UiSettings setters do nothing here; Google Maps applies each one to the map's
         * controls.
         */
        public void setCompassEnabled(boolean enabled) {
        }

        public void setZoomControlsEnabled(boolean enabled) {
        }

        public void setMyLocationButtonEnabled(boolean enabled) {
        }

        public void setIndoorLevelPickerEnabled(boolean enabled) {
        }

        public void setRotateGesturesEnabled(boolean enabled) {
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
    }

    /**
     * The adapter is dropped, so no info window is ever built; Google Maps uses it for marker
     * windows.
     */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    public void clear() {
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** The map counts as loaded once the main thread has run what it holds. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (update.zoom != null) {
            zoom = update.zoom;
        }
    }

    /**
     * Moves at once with no animation, unlike Google Maps.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getZoom() {
        return zoom;
    }
}
