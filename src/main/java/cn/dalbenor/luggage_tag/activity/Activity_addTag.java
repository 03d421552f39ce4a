/*
 * Scans for nearby trackers that are not yet owned and lists them as candidates to add. BLE events
 * arrive through onDeviceEvent and are buffered in scanResults only while scanning is true. A
 * Timer started in onResume posts to the main thread once a second to apply the buffer through
 * handleScanResult, clear it and refresh the adapter. startSearching and stopSearching switch both
 * the UI (button, wave animation, notice panels) and the BleService scan interval, and onResume
 * and onPause pair them with creating and cancelling the timer.
 */
package cn.dalbenor.luggage_tag.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.ble.BleService;
import cn.dalbenor.ble.DeviceEvent;
import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.adapter.DeviceSearchAdapter;
import cn.dalbenor.luggage_tag.model.Tag;
import cn.dalbenor.luggage_tag.storage.TagDao;
import cn.dalbenor.luggage_tag.util.StatusBarUtil;
import cn.dalbenor.luggage_tag.util.UiUtils;
import cn.dalbenor.luggage_tag.widget.CircleWaveView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @desc addTag
 */
public class Activity_addTag extends BaseActivity implements View.OnClickListener {

    TextView startSearchText;
    TextView searchCountText;

    RelativeLayout startNoticeLayout;
    RelativeLayout endNoticeLayout;
    Button searchButton;
    CircleWaveView waveView;

    TextView noticeText;

    ListView listView;

    Timer timer;

    final  String logTag = "Activity_addTag";
    DeviceSearchAdapter adapter = null;
    /**
     * Candidate tags shown by the adapter; handleScanResult keeps at most one entry per MAC
     * address.
     */
    List<Tag> trackers = new ArrayList<Tag>();
    /**
     * Events gathered between timer ticks, then drained and cleared on the main thread each
     * second.
     */
    ArrayList<DeviceEvent> scanResults = new ArrayList<DeviceEvent>();

    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts true so events are kept from the start; only stopSearching sets it to false.
     */
    boolean scanning = true;

    /**
     * Zero or one tracker gives the singular wording and two or more give the plural; for example,
     * 1 shows "tracker is" and 3 shows "trackers are".
     */
    void updateCountNotice(){
        if(trackers.size() <= 1){
            noticeText.setText("tracker is");
        }else{
            noticeText.setText("trackers are");
        }
    }

    @Override
    public void onDeviceEvent(DeviceEvent event) {
        if(scanning) {
            scanResults.add(event);
        }
    }

    void initViews(){
        listView = findViewById(R.id.listview);
        // The adapter is built over trackers, and each timer tick calls notifyDataSetChanged after
        // applying its batch of changes.
        adapter = new DeviceSearchAdapter(trackers, context);
        listView.setAdapter(adapter);

        searchButton = findViewById(R.id.btn_search);
        waveView = this.findViewById(R.id.iv_wave_view);
        searchButton.setOnClickListener(this);

        // The list is still empty here, so the count starts at 0 with the singular notice.
        searchCountText.setText(String.valueOf(trackers.size()));
        updateCountNotice();

        findViewById(R.id.rl_right).setOnClickListener(this);
    }

    void handleScanResult(DeviceEvent event) {
        // A found event may add a tracker, and a lost one removes it by address.
        if (event.found) {
            if(TagDao.hasTag(event.address)){ //Tracker is owned, do nothing
                return;
            }

            // A linear scan drops duplicates, so a second found event for an address already
            // listed leaves the list unchanged.
            boolean add = true;
            for (Tag dev : trackers) {
                if (dev.mac.equals(event.address)) {
                    add = false;
                    break;
                }
            }
            if (add) {
                //add to setup list
                String localName = BleService.getName();
                Tag tag = new Tag(event.address,localName);
                trackers.add(tag);
                searchCountText.setText(String.valueOf(trackers.size()));
                updateCountNotice();
            }
        } else {
            // Removing through the iterator avoids a ConcurrentModificationException inside the
            // loop. Every entry with the address is removed, and the count is refreshed after each
            // removal.
            Iterator<Tag> iterator = trackers.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().mac.equals(event.address)) {
                    iterator.remove();
                    searchCountText.setText(String.valueOf(trackers.size()));
                    updateCountNotice();
                }
            }
        }
    }

    void startSearching() {
        searchButton.setText(getResources().getString(R.string.add_tag_btn_search_stop));
        searchButton.setBackgroundResource(R.drawable.outer_radius02);
        searchButton.setTextColor(Color.BLACK);
        waveView.start();
        startNoticeLayout.setVisibility(View.GONE);
        endNoticeLayout.setVisibility(View.VISIBLE);

        scanning = true;
        // While searching, 60*60*1000 ms (one hour) is passed to BleService; stopSearching passes
        // 0.
        BleService.setScanInterval(60*60*1000);
    }

    void stopSearching() {
        searchButton.setText(getResources().getString(R.string.add_tag_btn_search_start));
        searchButton.setBackgroundResource(R.drawable.outer_radius);
        searchButton.setTextColor(Color.WHITE);
        waveView.stop();
        startNoticeLayout.setVisibility(View.VISIBLE);
        endNoticeLayout.setVisibility(View.GONE);

        scanning = false;
        BleService.setScanInterval(0);
    }

    /**
     * Deal events
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
                case R.id.rl_right:
                    this.finish();
                    break;
                case R.id.btn_search:
                    // A visible start panel means searching is stopped, so the button toggles on
                    // that panel's visibility rather than on the scanning flag.
                    if(startNoticeLayout.getVisibility() == View.VISIBLE){
                        startSearching();
                    }else{
                        stopSearching();
                    }
                    break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtil.setStatusBarColor(this,R.color.colorBlack);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        startSearchText = findViewById(R.id.tv_start_search);
        searchCountText = findViewById(R.id.tv_search_number);
        noticeText = findViewById(R.id.tv_notice_01);

        startNoticeLayout = findViewById(R.id.rl_notice_start);
        endNoticeLayout = findViewById(R.id.rl_notice_end);
        searchButton = findViewById(R.id.btn_search);

        initViews();

        if (BluetoothAdapter.getDefaultAdapter() == null) {
            startSearchText.setEnabled(true);
        } else {
            startSearchText.setEnabled(false);
        }
        UiUtils.applyCustomFont(Activity_addTag.this);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Searching stops while the screen is hidden. The timer is cancelled and dropped, and
        // onResume builds a new one, because a cancelled java.util.Timer cannot schedule again.
        stopSearching();

        timer.cancel();
        timer = null;
    }

    @Override
    protected void onResume(){
        super.onResume();
        startSearching();

        timer = new Timer();
        // The first tick comes after 1000 ms, then one every 1000 ms; the Timer thread only posts,
        // and the buffer work runs on the main looper.
        timer.schedule(new TimerTask(){
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        // Events are applied in arrival order, so a found then a lost event for
                        // one address within the same second leaves it absent.
                        for(DeviceEvent event : scanResults){
                            handleScanResult(event);
                        }
                        scanResults.clear();
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }, 1000, 1000);
    }
}
