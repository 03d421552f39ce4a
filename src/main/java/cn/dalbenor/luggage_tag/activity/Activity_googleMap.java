/*
 * Shows the stored lost-location history as a list beside a Google Map. onCreate loads all records
 * from LostDao, marks the first as checked, builds the action bar and list adapter, then requests
 * the map asynchronously; once the map is ready it is configured and the first record is shown.
 * showLocation clears the map, places one marker at the chosen record and, once the map has
 * loaded, frames that point and zooms to level 17. The activity also supplies marker info window
 * contents, and it holds a broadcast receiver from onCreate to onDestroy.
 */
package cn.dalbenor.luggage_tag.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.adapter.LostListAdapter;
import cn.dalbenor.luggage_tag.adapter.LostMapAdapter;
import cn.dalbenor.luggage_tag.model.LostRecord;
import cn.dalbenor.luggage_tag.storage.LostDao;
import cn.dalbenor.luggage_tag.util.DensityUtil;
import cn.dalbenor.luggage_tag.util.StatusBarUtil;
import cn.dalbenor.luggage_tag.widget.ActionBar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * @desc google map of the lost locations history
 */
public class Activity_googleMap extends BaseActivity implements View.OnClickListener, GoogleMap.InfoWindowAdapter {

    ActionBar actionBar;
    LostListAdapter historyAdapter;
    LostMapAdapter listAdapter;

    /**
     * Loaded once in onCreate; the adapters and showLocation all index into this list.
     */
    List<LostRecord> locations;

    /**
     * Stays null until onMapReady assigns it, so showLocation must not run before then.
     */
    GoogleMap map;
    RelativeLayout mapContainer;

    TextView timeText;
    TextView dateText;
    ListView listView;
    LayoutInflater inflater;

    void initViews() {
        historyAdapter = new LostListAdapter(locations, context);
        actionBar = this.findViewById(R.id.actionbar);
        actionBar.setLeftGongOrVisibility(View.VISIBLE);
        actionBar.setLeftImage(R.drawable.back);
        actionBar.setTitle("History");
        actionBar.setRightGongOrVisibility(View.GONE);
        actionBar.setLeftLayoutListenner(this);

        listView = findViewById(R.id.lv_lost_list_map_page);
        listAdapter = new LostMapAdapter(locations, this, this);
        listView.setAdapter(listAdapter);

        mapContainer = findViewById(R.id.rl_google_map);
        mapContainer.setVisibility(View.VISIBLE);

        timeText = findViewById(R.id.tv_time);
        dateText = findViewById(R.id.tv_date);
    }

    BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Replaces whatever is drawn with a single marker for the record at index; an index outside
     * the list throws from List.get.
     */
    public void showLocation(int index){

        map.clear();
        LostRecord record = locations.get(index);
        LatLng latLng = new LatLng(record.lat,record.lng);
        MarkerOptions options = new MarkerOptions().position(latLng).icon(
                BitmapDescriptorFactory.fromResource(R.drawable.ic_location));
        map.addMarker(options);

        // These bounds cover a single point, so newLatLngBounds centres on it with padding, and
        // the zoomTo(17) animation then sets the final zoom.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(record.lat,record.lng));
        final LatLngBounds bounds = builder.build();

        // 14 dp is converted to pixels for the screen density; multiplied by 4 below, this gives
        // 56 dp of padding.
        final int padding = DensityUtil.dpToPx(context, 14f);
        // newLatLngBounds needs a laid-out map, so the camera move waits for the load callback;
        // each call replaces the previously set callback.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

            @Override
            public void onMapLoaded() {
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding * 4));
                CameraUpdate update = CameraUpdateFactory.zoomTo(17f);
                map.animateCamera(update);
            }
        });
    }
    @SuppressLint("NewApi")
    public void initMap() {
        MapFragment mf = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mf.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Compass and rotation gestures are turned off, zoom buttons and the my-location
                // button are turned on, the indoor picker is off, and this activity renders the
                // info windows.
                map = googleMap;
                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(true);
                map.getUiSettings().setIndoorLevelPickerEnabled(false);
                map.getUiSettings().setRotateGesturesEnabled(false);
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                map.setInfoWindowAdapter(Activity_googleMap.this);

                //first show the first item of locations
                try {
                    showLocation(0);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Inflated on first use and reused for every marker.
     */
    private View infoView = null;

    @Override
    public View getInfoContents(Marker marker) {
        View view = null;
        if (infoView == null) {
            infoView = inflater.inflate(R.layout.googlemap_infowindow, null);
        }
        TextView txt = infoView.findViewById(R.id.tv_map_infoWindow);
        if (txt != null) {
            txt.setText(marker.getSnippet());
            view = infoView;
        } else {
            view = null;
        }
        return view;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public void onClick(View v) {
        // Only a click on rl_backToTagList finishes the screen; any other view id is ignored.
        switch (v.getId()) {
            case R.id.rl_backToTagList:
                finish();
                break;
            default:
                break;
        }
    }

    /** OnCreat() **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtil.setStatusBarColor(this,R.color.color_3d3d3d); //titlebar’s color
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_map);
        inflater = LayoutInflater.from(this);
        // Registered here and unregistered in onDestroy, so the registration spans the activity's
        // whole life.
        registerReceiver(locationReceiver, new IntentFilter("RECIRE_LOCATION"));

        locations = LostDao.getAllLostRecords();
       // The first record starts checked, which matches the map showing index 0 first.
       if(locations.size() > 0){
            locations.get(0).checked = true;
        }
        initViews();

        initMap();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(locationReceiver);
        super.onDestroy();
    }

}
