/*
 * Gets the device position and passes each fix to AddressTask to be turned into an address.
 * locationManager is static, so all instances share it. The first constructor, which finds it
 * null, fetches the manager, reads an immediate fix through getCurrentLocation and geocodes it;
 * later constructors reuse the manager until stop() clears it. getCurrentLocation registers the
 * shared listener with the network provider, or with GPS when only GPS is on, and returns that
 * provider's last known fix. From then on each listener callback sends its location through
 * onLocationFound.
 */
package cn.dalbenor.luggage_tag.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class LocationHelper {
    public Context context;
    static LocationManager locationManager = null;

    public LocationHelper(Context context) {
        // The application context, so a screen that creates the helper is not held by it.
        this.context = context.getApplicationContext();
        // context must already be assigned, because initLocationManager calls getCurrentLocation,
        // which checks permission with this.context. The listener field is set before this body
        // runs, so it exists when updates are registered.
        locationManager = initLocationManager(context);
    }

    //Find Location by Network or GPS
    public Location getCurrentLocation() {
        Location location = null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Fetches the manager again here, so this method works even after stop() has set the
            // shared field to null.
            locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            boolean isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetWork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // With neither provider enabled, control drops to the final return null.
            if (!(isGPS || isNetWork)) {

            } else {
                if (isNetWork) {
                    // Asks for updates no more often than every 2000 ms and only after a move of
                    // at least 8 metres.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 8, locationListener);
                    Log.d(TAG, "Network Enabled");
                    if (locationManager != null) {
                        // Returns the provider's cached fix, which can be null. The caller then
                        // gets null, and a position arrives only later through the listener.
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            // 获取经纬度
                            double longitude = location.getLongitude();
                            double latitude = location.getLatitude();
                        }
                    }
                } else if (isGPS) {
                    // GPS is reached only when the network provider is off, so location is still
                    // null here.
                    if (location == null) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 8, locationListener);
                        Log.d(TAG, "GPS Enabled");
                        if (locationManager != null) {
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                double longitude = location.getLongitude();
                                double latitude = location.getLatitude();
                            }
                        }
                    }
                }
                return location;
            }
        }
        return null;
    }

    //Listen for position changes
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            // Enabling or disabling a provider re-reads that provider's cached fix and geocodes
            // it. onLocationFound ignores a null fix.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location location = locationManager.getLastKnownLocation(provider);
                onLocationFound(location, context);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location location = locationManager.getLastKnownLocation(provider);
                onLocationFound(location, context);
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            onLocationFound(location, context);
        }
    };

    //初始化我们的位置管理器
    LocationManager initLocationManager(Context context) {
        // Setup runs only while the shared manager is null, so once per lifetime of that field;
        // stop() resets it to null.
        if (locationManager == null) {
            locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            onLocationFound(getCurrentLocation(), context);
        }
        return locationManager;
    }

    /** Removes the listener; the next helper constructed sets up again. */
    public void stop() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
    }

    private static final String TAG = "DalbenorLog";

    //Transform latitude and longitude coordinates into addresses
    public void onLocationFound(Location location, Context context) {
        if (location != null) {
            // Starts a new task for every non-null fix, so frequent updates start several lookups,
            // each writing MainService in turn.
            new AddressTask(context, location).execute("", "", "");
        }
    }
}
