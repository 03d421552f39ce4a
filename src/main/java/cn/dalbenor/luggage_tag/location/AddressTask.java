/*
 * Turns a Location into an address line on a background thread and writes the coordinates and that
 * text into static fields of MainService. doInBackground calls geocodeLocation, which asks
 * Geocoder for one match and returns its second address line. It returns "" when there is no match
 * or the lookup fails, and its finally block stores whatever text it holds at that point.
 * onPostExecute then passes the result to storeAddress on the main thread, which stores the
 * location a second time and puts the timed-out string in place of null or empty text.
 */
package cn.dalbenor.luggage_tag.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import cn.dalbenor.luggage_tag.MainService;
import cn.dalbenor.luggage_tag.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * LocationHelper.onLocationFound creates this task only after checking that the location is
 * non-null.
 */
class AddressTask extends AsyncTask<String, Void, String> {
    Context context;
    Location location;
    public AddressTask(Context context, Location location) {
        super();
        this.context = context;
        this.location = location;

    }

    /**
     * Runs on the background thread; params is never read. A null location skips the lookup and
     * storing and returns "".
     */
    protected String geocodeLocation(String... params) {
        if (location == null) {
        } else {
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
            String addressStr = "";
            try {
                // getFromLocation blocks while the lookup runs, which is why it is called from
                // doInBackground; maxResults 1 keeps only the first match.
                List<Address> list = geoCoder.getFromLocation(latitude, longitude, 1);
                if (list != null && list.size() > 0) {
                    Address address = list.get(0);
                    // Index 1 is the second line. Geocoder returns null when the address has fewer
                    // lines. storeAddress replaces that null with the timed-out text.
                    addressStr = address.getAddressLine(1);
                    return addressStr;
                } else {
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The timed-out text is stored here, but the method still returns "". storeAddress
                // then stores the same text again.
                addressStr = context.getString(R.string.lost_history_get_address_timed_out);
            } finally {
                // Runs on every path through the try, including both returns, so MainService gets
                // the coordinates even when nothing is found. The text stored with them is the
                // line (possibly null), "" or the timed-out string.
                storeLocation(location, addressStr);
            }
        }
        return "";
    }

    void storeLocation(Location location, String address) {
        StringBuffer sb = new StringBuffer();
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();
        sb.append("精度：").append(location.getLongitude()).
                append("\n纬度：").append(location.getLatitude()).
                append("\n海拔：").append(location.getAltitude()).
                append("\n速度：").append(location.getSpeed()).
                append("\n方向：").append(location.getBearing()).
                append("\n精度：").append(location.getAccuracy());

        // Written from both the background and main threads. The last write wins, which is
        // normally storeAddress.
        MainService.latitude = latitude;
        MainService.longitude = longitude;
        MainService.address = address;
    }

    /**
     * Called from onPostExecute with geocodeLocation's result; null and "" both count as no usable
     * line, so either is stored as the timed-out message.
     */
    protected void storeAddress(String addressStr) {
        if (addressStr == null ||addressStr.equals("")) {
            String address = context.getString(R.string.lost_history_get_address_timed_out);
            storeLocation(location, address);
        } else {
            storeLocation(location, addressStr);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String[] params) {
        return geocodeLocation(params);
    }

    @Override
    protected void onPostExecute(String result) {
        storeAddress(result);
    }
}
