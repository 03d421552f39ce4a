// Stand-in for Google Maps (play-services-maps is not served here): it renders nothing and keeps
// what the screens put on the map, so a test can read it.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
