/*
 * Static holder for the latest and previous Location plus a LocationManager, provider name,
 * context and pending list; only the two locations have getters.
 */
package cn.dalbenor.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class LocationHolder {


    static Location lastLocation = null;
    public static Location getLastLocation() {
        return lastLocation;
    }
    static Location previousLocation = null;
    public static Location getPreviousLocation() {
        return previousLocation;
    }


    static LocationManager locationManager = null;


    static String locationProvider = null;

    static Context context = null;

    static List<Object> pending = new ArrayList<>();

}
