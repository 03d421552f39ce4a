// Stand-in for Google Maps (play-services-maps is not served here): it renders nothing and keeps
// what the screens put on the map, so a test can read it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Ignores padding and sets no zoom; Google Maps fits the whole bounds in view.
        return new CameraUpdate(bounds.getCenter(), null);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }
}
