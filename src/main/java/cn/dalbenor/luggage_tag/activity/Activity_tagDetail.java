/*
 * Shows one luggage tag's detail screen: connection state, connected time, battery, a five-bar
 * signal level, the alert distance with an in/out-of-range icon, and a map with the phone's
 * position. The tag's id and name arrive as intent extras, and the id keys every BLE call,
 * database lookup and cached photo file. While resumed, the activity registers with MainService
 * and runs a one-second Timer that refreshes the clock on the main looper. Callbacks from the BLE
 * layer and MainService redraw the signal bars, link state, battery text and range label, but only
 * for this tag. Buttons send text commands such as Bat?, Alert=True, Alert=False and Sleep to the
 * tag, open related screens, and drive a camera or album pick followed by a crop whose result
 * becomes the tag photo.
 */
package cn.dalbenor.luggage_tag.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalbenor.ble.BleService;
import cn.dalbenor.ble.BleDevice;
import cn.dalbenor.ble.ConnectionState;
import cn.dalbenor.ble.DeviceEvent;
import cn.dalbenor.ble.DeviceListener;
import cn.dalbenor.luggage_tag.MainService;
import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.activity.record_audio.Activity_recordAudio;
import cn.dalbenor.luggage_tag.activity.record_video.Activity_recordVideo;
import cn.dalbenor.luggage_tag.storage.TagDao;
import cn.dalbenor.luggage_tag.storage.SettingsDao;
import cn.dalbenor.luggage_tag.model.AppConstants;
import cn.dalbenor.luggage_tag.model.Settings2;
import cn.dalbenor.luggage_tag.model.Tag;
import cn.dalbenor.luggage_tag.model.TagRangeStatus;
import cn.dalbenor.luggage_tag.util.DensityUtil;
import cn.dalbenor.luggage_tag.util.ImageUtil;
import cn.dalbenor.luggage_tag.util.StatusBarUtil;
import cn.dalbenor.luggage_tag.util.UiUtils;
import cn.dalbenor.luggage_tag.widget.MessageBoxDialog;
import cn.dalbenor.luggage_tag.widget.MessageDialog;
import cn.dalbenor.luggage_tag.widget.PhotoChooseDialog;
import cn.dalbenor.luggage_tag.widget.RenameDialog;
import cn.dalbenor.luggage_tag.widget.ToastDialog;
import cn.dalbenor.util.permission.PermissionUtil;
import cn.dalbenor.util.LocationHolder;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides its own views, this activity is the click listener for its rename and disconnect
 * dialogs, so onClick also handles those dialogs' button ids.
 */
@SuppressLint("HandlerLeak")
public class Activity_tagDetail extends BaseActivity implements View.OnClickListener, DeviceListener, MainService.TagStateListener {

    /**
     * Stays null until onMapReady in initMap stores the map.
     */
    GoogleMap googleMap;
    /**
     * Passed to BleService, TagDao and SettingsDao, and sent as EXTRA_MAC. Every callback compares
     * its mac or id against it, so events for other tags are ignored.
     */
    String trackerId = "";
    String trackerName = "";
    ImageView photoView;
    TextView timeText;
    TextView nameText;
    TextView linkStateText;
    TextView batteryText;
    TextView distanceText;
    ImageView distanceIcon;
    TextView distanceNowText;
    ImageView signalIcon1;
    ImageView signalIcon2;
    ImageView signalIcon3;
    ImageView signalIcon4;
    ImageView signalIcon5;
    Button ringButton;
    EditText rssiOneMeterInput;
    EditText decreaseFactorInput;
    PhotoChooseDialog photoDialog;
    Timer timer;
    /**
     * Camera output for this tag; it is deleted once a crop decodes.
     */
    private File tempPhotoFile;
    /**
     * Cropped photo for this tag; loadPhoto shows it the next time the screen is created.
     */
    private File cropPhotoFile;
    /**
     * Source handed to the camera and then to the cropper; createTempPhotoUri rebuilds it before
     * each capture.
     */
    private Uri sourcePhotoUri;
    private Uri cropResultUri;
    /**
     * Phone position shared by the location listener and the map marker code; it stays null if no
     * fix is known.
     */
    Location lastLocation;
    /**
     * Main-thread handler used here only to post or remove ringStopper.
     */
    Handler handler = new Handler();
    /**
     * Ends a ring started from the ring button. It is posted 15 seconds after Alert=True, and
     * removed if the user stops the ring first, so a manual stop is not followed by a second
     * Alert=False from here.
     */
    Runnable ringStopper = new Runnable() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void run() {
            BleService.sendText(trackerId, "Alert=False");
            ringButton.setBackgroundResource(R.drawable.ring_tracker);
            ringing = false;
        }
    };
    /**
     * True between sending Alert=True and sending Alert=False; it decides which command the ring
     * button sends next.
     */
    boolean ringing = false;
    long timeStamp = 0L;

    MessageDialog disconnectDialog;
    RenameDialog nameDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtil.setStatusBarColor(this, R.color.colorBlack);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_detail);

        // Without extras, both id and name fall back to a literal; if no tag is stored under that
        // id, onResume closes the screen.
        trackerId = getIntent().hasExtra(AppConstants.EXTRA_TAG_ID) ? getIntent().getStringExtra(AppConstants.EXTRA_TAG_ID) : "LOVE";
        trackerName = getIntent().hasExtra(AppConstants.EXTRA_TAG_NAME) ? getIntent().getStringExtra(AppConstants.EXTRA_TAG_NAME) : "LOVE";
        // The stored name Northwind is displayed as a prompt instead; the rename handler refuses
        // that name, so the prompt and a real name cannot be confused.
        if (trackerName.equals("Northwind")) {
            trackerName = "+Add Item Name";
        }

        // Both file names use the tag id, so each tag has its own temp and cropped photo. They
        // must be set before initViews, because its loadPhoto reads cropPhotoFile.
        tempPhotoFile = new File(UiUtils.getCacheDirectory(this, "TemporaryPhoto") + "/" + trackerId + ".jpg");
        cropPhotoFile = new File(UiUtils.getCacheDirectory(this, "CropPhoto") + "/" + trackerId + ".jpg");

        initViews();
        initMap();
        UiUtils.applyCustomFont(this);
        // The first position is read before updates start, so the map can draw a marker as soon as
        // it becomes ready.
        lastLocation = getCurrentLocation();
        startLocationUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs before any registration, so nothing is set up for a tag that is no longer
        // stored.
        if (TagDao.getTagsByMac(trackerId).size() == 0) {//已被删除
            finish();
            return;
        }

        if (MainService.getInstance() != null) {
            // Paired with setListener(this, false) in onPause, so range events reach this screen
            // only while it is resumed.
            MainService.getInstance().setListener(this, true);
        }

        startTimer();
        updateConnectionState();
        updateSignalStrength();

        // The range label is drawn once here from TagRangeStatus and then kept current by
        // onStateChanged(id, isOut).
        int distance = getAlertDistanceFeet(trackerId);

        if (TagRangeStatus.isOut(trackerId)) {
            distanceText.setText(distance + "+  ft");
            distanceIcon.setImageResource(R.drawable.distance_icon_red);
        } else {
            distanceText.setText(distance + "  ft");
            distanceIcon.setImageResource(R.drawable.distance_icon_green);
        }


        // Three battery queries go out at 2, 10 and 15 seconds. Each uses a fresh main-thread
        // Handler, so neither stopTimer nor onPause removes them.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BleService.sendText(trackerId, "Bat?");
            }
        }, 2 * 1000);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BleService.sendText(trackerId, "Bat?");
            }
        }, 10 * 1000);


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BleService.sendText(trackerId, "Bat?");
            }
        }, 15 * 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with startTimer in onResume, so each resume begins with a fresh Timer.
        stopTimer();

        if (MainService.getInstance() != null) {
            MainService.getInstance().setListener(this, false);
        }
    }

    @Override
    protected void onDestroy() {
        // stopTimer does nothing here if onPause already stopped it. The next line removes the
        // listener that startLocationUpdates registered for both providers.
        stopTimer();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // These request codes must match the ones passed to requestPermissions: 17 from
        // pickFromAlbum and 18 for the camera. An interrupted request comes back empty and
        // offers no dialog.
        switch (requestCode) {
            case 18: // camera permissions
                // An empty result counts as if a rationale could be shown, so no dialog appears.
                // The settings dialog appears only when the request was denied and Android no
                // longer offers a rationale.
                boolean camera = permissions.length == 0 || ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                } else if (!camera) {
                    UiUtils.showPermissionDialog(context, permissions, "Do not have permissions!\nWhether to go to the Settings page to set?");
                }
                break;
            case 17: // album permissions
                boolean album = permissions.length == 0 || ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the same request code as pickFromAlbum, so the result reaches
                    // onActivityResult as an album pick.
                    ImageUtil.startAlbumPick(this, 499970);
                } else if (!album) {
                    UiUtils.showPermissionDialog(context, permissions, "Do not have permissions !\nWhether to go to the Settings page to set?");
                }
                break;
        }
    }

    void startTimer() {
        // A cancelled Timer cannot schedule again, which is why stopTimer sets the field to null
        // and a new Timer is made here.
        if (timer == null) {
            timer = new Timer();
        }

        timeText.setText("00:00:00");


        // Runs every 1000 ms on the Timer's background thread, starting at once. Views are touched
        // only inside the Runnable posted to the main looper.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                BleDevice device = BleService.getDevice(trackerId);
                // While the tag is not connected nothing is posted, so the clock keeps its last
                // value and the link text is left to updateConnectionState.
                if (device != null && device.getState() == ConnectionState.Connected) {
                    // For example, 3725000 ms in the state gives 3725 s, which splits into 1 h, 2
                    // min and 5 s and shows as 01:02:05.
                    final long duration = device.timeInState() / 1000;        // seconds

                    final long hours = duration / 3600;
                    final long minutes = (duration % 3600) / 60;
                    final long seconds = duration % 60;

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                            timeText.setText(time + "");

                            String state;
                            BleDevice currentDevice = BleService.getDevice(trackerId);
                            // The device is read again on the main thread because its state may
                            // have changed since the background check.
                            if (currentDevice != null && currentDevice.getState() == ConnectionState.Connected) {
                                state = "Connected";
                            } else {
                                state = "Disconnected";
                            }
                            linkStateText.setText(state);

                            // ask for the battery level once an hour
                            if (minutes == 0 && seconds == 0) {
                                // Fires at connected durations of 0, 3600, 7200 s and so on, so
                                // the first tick after connecting also sends a query.
                                BleService.sendText(trackerId, "Bat?");
                            }
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    void stopTimer() {
        // Does nothing when already stopped; the label resets to zero only when a running timer is
        // cancelled.
        if (timer != null) {
            timer.cancel();
            timer = null;
            timeText.setText("00:00:00");
        }
    }

    private void createTempPhotoUri() {
        sourcePhotoUri = Uri.fromFile(tempPhotoFile);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sourcePhotoUri = FileProvider.getUriForFile(this, "cn.dalbenor.luggage_tag.fileprovider", tempPhotoFile);
        }
    }

    private void showPhotoChooseDialog() {
        // Each choice starts its action and then dismisses the dialog; the camera and album paths
        // finish in onActivityResult.
        photoDialog = new PhotoChooseDialog(context, new PhotoChooseDialog.OnPhotoChosenListener() {
            @Override
            public void onPhotoChosen(PhotoChooseDialog.PhotoChoice choice) {

                switch (choice) {
                    case CANCEL:
                        photoDialog.dismiss();
                        break;
                    case CAMERA:
                        takePhotoWithPermission();
                        photoDialog.dismiss();
                        break;
                    case ALBUM:
                        pickFromAlbum();
                        photoDialog.dismiss();
                        break;
                    case REMOVE_PHOTO:
                        removePhoto();
                        photoDialog.dismiss();
                        break;

                }
            }
        }, R.style.my_dialog);

        photoDialog.show();

        photoDialog.setWidth(UiUtils.getScreenWidth(context));
    }

    private void pickFromAlbum() {
        // Both storage permissions must already be granted. Otherwise a request goes out with code
        // 17, and onRequestPermissionsResult starts the pick only if the first permission was
        // granted.
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (PermissionUtil.getDeniedPermissions(this, permissions).size() == 0) {
            ImageUtil.startAlbumPick(this, 499970);
        } else {
            PermissionUtil.requestPermissions(this, permissions, 17);
        }
    }

    private void removePhoto() {
        UiUtils.deleteCropPhoto(this, trackerId);
        photoView.setImageBitmap(UiUtils.loadCropPhoto(this, trackerId));
    }

    private void takePhoto() {
        // Capture is refused when external storage is not mounted. The temp URI is rebuilt before
        // each capture, so onActivityResult crops the file just written.
        if (hasSdCard()) {
            createTempPhotoUri();
            ImageUtil.startCameraCapture(this, sourcePhotoUri, 499969);
        } else {
            UiUtils.showMessageDialog(this, "No SD card !", "The phone doesn't have an SD card !", R.mipmap.warning_icon);
        }

    }

    private boolean hasSdCard() {
        // Only MEDIA_MOUNTED counts; read-only or removed storage is treated as no SD card.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }


    /**
     * Must run after onCreate has set trackerName and cropPhotoFile.
     */
    void initViews() {
        distanceText = findViewById(R.id.tv_devices_distance);
        signalIcon1 = findViewById(R.id.iv_xinghao01);
        signalIcon2 = findViewById(R.id.iv_xinghao_02);
        signalIcon3 = findViewById(R.id.iv_xinghao_03);
        signalIcon4 = findViewById(R.id.iv_xinghao_04);
        signalIcon5 = findViewById(R.id.iv_xinghao_05);
        distanceIcon = findViewById(R.id.iv_distance);
        distanceNowText = findViewById(R.id.tagDetail_distance_now);

        photoView = findViewById(R.id.iv_logo);
        // Shows the cropped photo if it exists and decodes, otherwise the add-photo image.
        loadPhoto();
        photoView.setOnClickListener(this);

        nameText = findViewById(R.id.tv_tag_name);
        nameText.setText(trackerName);
        nameText.setOnClickListener(this);

        timeText = findViewById(R.id.tv_time);
        timeText.setText(String.format("%02d:%02d:%02d", 0, 0, 0));

        linkStateText = findViewById(R.id.tv_devices_link_state);
        batteryText = findViewById(R.id.tv_devices_battery);

        // Every button, including the back and settings image buttons, routes through onClick by
        // view id.
        findViewById(R.id.btn_history).setOnClickListener(this);
        findViewById(R.id.btn_take_photo).setOnClickListener(this);
        findViewById(R.id.btn_record_video).setOnClickListener(this);
        findViewById(R.id.btn_record_audio).setOnClickListener(this);

        findViewById(R.id.imgbtn_tagDetail_setting).setOnClickListener(this);
        findViewById(R.id.imgbtn_tagDetail_back).setOnClickListener(this);

        ringButton = findViewById(R.id.btn_call_devices);
        ringButton.setOnClickListener(this);
        findViewById(R.id.btn_power_off).setOnClickListener(this);
        findViewById(R.id.actionbar_right_layout).setOnClickListener(this);

        // These inputs write rssiOneMeter and decreaseFactor, which are static fields of
        // MainService and not stored per tag. updateSignalStrength reads them for the bars.
        rssiOneMeterInput = findViewById(R.id.ed_rssi_one_meter);
        decreaseFactorInput = findViewById(R.id.ed_decrease_factor);
        // The fields are filled from the current static values before the watchers are attached,
        // so setting the text here does not write back.
        rssiOneMeterInput.setText(String.valueOf(MainService.rssiOneMeter));
        decreaseFactorInput.setText(String.valueOf(MainService.decreaseFactor));
        rssiOneMeterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit that parses as an int takes effect at once. Partial input such as "-"
                // or an empty field fails to parse and leaves the old value.
                try {
                    int value = Integer.valueOf(s.toString());
                    MainService.rssiOneMeter = value;
                } catch (Exception e) {

                }
            }
        });
        decreaseFactorInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Float.valueOf accepts forms such as 2, 2.5 or 1e1; text that fails to parse
                    // leaves the previous factor.
                    float value = Float.valueOf(s.toString());
                    MainService.decreaseFactor = value;
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    public void onDeviceEvent(DeviceEvent event) {
        super.onDeviceEvent(event);
    }

    @Override
    public void onRssiChanged(String mac, int oldRssi, int newRssi) {
        super.onRssiChanged(mac, oldRssi, newRssi);

        // The mac argument is compared against trackerId, so only RSSI updates for this tag
        // redraw the bars.
        if(mac.equals(trackerId)) {
            updateSignalStrength();
        }
    }

    @Override
    public void onStateChanged(String mac, ConnectionState oldState, ConnectionState newState) {
        super.onStateChanged(mac, oldState, newState);

        if (mac.equals(trackerId)) {
            updateConnectionState();
        }

        // Unlike the mac check above, this test does not look at mac, so a Connected event for any
        // device schedules a battery query to this tag 2 seconds later.
        if (newState == ConnectionState.Connected) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BleService.sendText(trackerId, "Bat?");
                }
            }, 2 * 1000);
        }
    }




    @Override
    public void onStateChanged(String id, boolean isOut) {
        // Range events for other tags are dropped.
        if (!id.equals(trackerId))
            return;
        // This uses the same two label forms as onResume: the red "+" form when the tag is out.
        int distance = getAlertDistanceFeet(id);

        if (isOut) {
            distanceText.setText(distance + "+  ft");
            distanceIcon.setImageResource(R.drawable.distance_icon_red);
        } else {
            distanceText.setText(distance + "  ft");
            distanceIcon.setImageResource(R.drawable.distance_icon_green);
        }
    }

    /**
     * For example, an alertDistance of 10 gives 32.808 + 0.5 = 33.308, cast to 33 ft. With no
     * stored settings the label shows 30.
     */
    int getAlertDistanceFeet(String id) {
        Settings2 settings = SettingsDao.findFirstSettings(id);
        // metres to feet, rounded
        return settings != null ? (int) (settings.alertDistance * 3.2808399 + 0.5) : 30;
    }

    @Override
    public void onDataReceived(String deviceId, byte[] data, final String text) {
        super.onDataReceived(deviceId, data, text);
        // Data for other tags, or for a tag no longer in TagDao, is ignored.
        if (!deviceId.equals(trackerId))
            return;

        Tag tag = TagDao.findFirstTag(deviceId);
        if(tag == null)
            return;

        // Only replies starting with Bat= are handled. The character right after the prefix is
        // compared by its char code, so the reply needs at least five characters.
        if (text.indexOf("Bat=") == 0) {
            char level = text.charAt(4);

            int battery;
            // Codes map to steps: 85 and up is 100%, 70 to 84 is 90%, and below 30 is 20%. For
            // example, code 65 falls in the 60 band and shows 80%. There is no 50% step; 30 to 39
            // shows 40%.
            if (level >= 85) {
                battery = 100;
            } else if (level >= 70) {
                battery = 90;
            } else if (level >= 60) {
                battery = 80;
            } else if (level >= 50) {
                battery = 70;
            } else if (level >= 40) {
                battery = 60;
            } else if (level >= 30) {
                battery = 40;
            } else {
                battery = 20;
            }

            String info = String.format("%d%%", battery);
            // Only the lowest band yields 20, so every code below 30 adds the warning text and a
            // long toast.
            if (battery <= 20) {
                info = info + " Low power!";

                Toast.makeText(this, "Battery LOW, renew it!", Toast.LENGTH_LONG).show();
            }
            batteryText.setText(info);
        }
    }

    @SuppressLint("NewApi")
    public void initMap() {
        // The map arrives asynchronously; until onMapReady runs, showPhoneMarker skips drawing.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.googleMap_currentPossion);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                Activity_tagDetail.this.googleMap = googleMap;

                /** 不显示指南针 **/
                Activity_tagDetail.this.googleMap.getUiSettings().setCompassEnabled(false);

                /** 显示控制大小缩放的控件 **/
                Activity_tagDetail.this.googleMap.getUiSettings().setZoomControlsEnabled(true);
                /** 显示我的位置的按钮 **/
                Activity_tagDetail.this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);

                /** Indoor level picker  **/
                googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);

                /** hide rotate tool **/
                googleMap.getUiSettings().setRotateGesturesEnabled(false);

                /** 设置地图显示的种类 **/
                Activity_tagDetail.this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                /** 显示所有的标记 **/
                try {
                    // Any exception from drawing or zooming is caught and ignored, leaving the map
                    // as it is.
                    showPhoneMarker();
                    zoomToLocation();
                } catch (Exception e) {

                }
            }
        });
    }

    private void showPhoneMarker() {
        if (googleMap != null) {
            // Clearing first keeps a single phone marker as new locations arrive.
            googleMap.clear();

            if (lastLocation != null) {
                LatLng p = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                MarkerOptions markerOptions = new MarkerOptions().position(p);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_my_location));
                markerOptions.title("Phone");
                markerOptions.snippet(getString(R.string.your_position));
                googleMap.addMarker(markerOptions);
            } else {
                UiUtils.showToast(context, getString(R.string.failed_get_current_location));
            }
        }
    }

    void zoomToLocation() {
        // Only the phone position goes into the bounds, so they collapse to one point; with no
        // position the camera is left alone.
        boolean hasLocation = false;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        android.location.Location locationA = lastLocation;
        if (locationA != null) {
            LatLng latLngA = new LatLng(locationA.getLatitude(), locationA.getLongitude());
            builder.include(latLngA);
            hasLocation = true;
        }

        if (hasLocation) {
            final LatLngBounds bounds = builder.build();

            // The camera moves in the load callback because newLatLngBounds needs a laid-out map.
            // The bounds get 14 dp times four, i.e. 56 dp, of padding, and the camera then
            // animates to zoom 17.
            final int padding = DensityUtil.dpToPx(context, 14);
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding*4));
                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(17);
                    googleMap.animateCamera(zoom);
                }
            });
        }
    }

    // 定义一个LocationListener
    public final LocationListener locationListener = new LocationListener() {
        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onLocationChanged(android.location.Location location) {
            // A fix equal to the current one is skipped. Each new fix redraws the marker but does
            // not move the camera.
            if (lastLocation == null || !lastLocation.equals(location)) {
                lastLocation = location;

                showPhoneMarker();
            }
        }
    };

    android.location.Location getCurrentLocation() {
        // Tries LocationHolder's previous location, then its last location, then the network
        // provider's last known fix if either location permission is granted. It can still return
        // null.
        android.location.Location currentLocation = LocationHolder.getPreviousLocation();
        if (currentLocation == null) {
            currentLocation = LocationHolder.getLastLocation();
        }
        if (currentLocation == null) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                currentLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        return currentLocation;
    }

    void startLocationUpdates() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without either permission nothing is requested, and lastLocation stays as
        // getCurrentLocation found it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Both providers report every 3000 ms with no minimum distance, into the same
            // listener.
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, locationListener);
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
        }
    }

    /**
     * Anything other than Connected, including no known device, shows Disconnected.
     */
    void updateConnectionState() {
        String state;
        BleDevice device = BleService.getDevice(trackerId);
        if (device != null && device.getState() == ConnectionState.Connected) {
            state = "Connected";
        } else {
            state = "Disconnected";
        }
        linkStateText.setText(state);
    }

    void updateSignalStrength() {
        BleDevice device = BleService.getDevice(trackerId);
        if (device == null) {
            return;
        }
        int rssi = device.getRssi();
        // The level depends on the static rssiOneMeter and decreaseFactor that the two inputs
        // edit, so a change shows on the next RSSI update.
        int level = BleService.distanceToLevel(MainService.rssiOneMeter, MainService.decreaseFactor, rssi);

        // All five bars are reset first, then the first level bars are filled. For example, level
        // 3 fills bars 1 to 3; a level outside 1 to 5 leaves all of them empty.
        signalIcon1.setImageResource(R.drawable.wuxianlianjie_01);
        signalIcon2.setImageResource(R.drawable.wuxianlianjie_01);
        signalIcon3.setImageResource(R.drawable.wuxianlianjie_01);
        signalIcon4.setImageResource(R.drawable.wuxianlianjie_01);
        signalIcon5.setImageResource(R.drawable.wuxianlianjie_01);

        switch (level) {
            case 1:
                signalIcon1.setImageResource(R.drawable.wuxianlianjie_dingzhi_02);
                break;
            case 2:
                signalIcon1.setImageResource(R.drawable.wuxianlianjie_dingzhi_02);
                signalIcon2.setImageResource(R.drawable.wuxianlianjie_dingzhi_02);
                break;
            case 3:
                signalIcon1.setImageResource(R.drawable.wuxianlianjie_dingzhi_02);
                signalIcon2.setImageResource(R.drawable.wuxianlianjie_dingzhi_02);
                signalIcon3.setImageResource(R.drawable.wuxianlianjie_dingzhi_02);
                break;
            case 4:
                signalIcon1.setImageResource(R.drawable.wuxianlianjie_dingzhi_02);
                signalIcon2.setImageResource(R.drawable.wuxianlianjie_dingzhi_02);
                signalIcon3.setImageResource(R.drawable.wuxianlianjie_dingzhi_02);
                signalIcon4.setImageResource(R.drawable.wuxianlianjie_dingzhi_02);
                break;
            case 5:
                signalIcon1.setImageResource(R.drawable.wuxianlianjie_dingzhi_02);
                signalIcon2.setImageResource(R.drawable.wuxianlianjie_dingzhi_02);
                signalIcon3.setImageResource(R.drawable.wuxianlianjie_dingzhi_02);
                signalIcon4.setImageResource(R.drawable.wuxianlianjie_dingzhi_02);
                signalIcon5.setImageResource(R.drawable.wuxianlianjie_dingzhi_02);
                break;
        }
    }

    @SuppressLint("ResourceAsColor")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View v) {
        // One Intent is prepared here and used by whichever case starts an activity.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.btn_history://历史记录
                intent.setClass(this, Activity_googleMap.class);
                startActivity(intent);
                break;
            case R.id.btn_take_photo:
            case R.id.btn_record_video:
            case R.id.btn_record_audio:
                // The three capture buttons share one case: the target class is chosen by view id,
                // and each screen receives the tag's MAC and name.
                intent.setClass(this, v.getId() == R.id.btn_take_photo ? Activity_takePhoto.class
                        : v.getId() == R.id.btn_record_video ? Activity_recordVideo.class : Activity_recordAudio.class);
                intent.putExtra(AppConstants.EXTRA_MAC, trackerId);
                intent.putExtra(AppConstants.EXTRA_NAME, trackerName);
                startActivity(intent);
                break;
            case R.id.imgbtn_tagDetail_back:
                finish();
                break;
            case R.id.imgbtn_tagDetail_setting:
                // onResume restarts the timer when the user comes back from settings.
                stopTimer();
                intent.setClass(this, Activity_settings.class);
                intent.putExtra(AppConstants.EXTRA_TAG_ID, trackerId);
                intent.putExtra(AppConstants.EXTRA_TAG_NAME, trackerName);
                startActivity(intent);
                break;
            case R.id.iv_logo:
                showPhotoChooseDialog();
                break;
            case R.id.tv_tag_name:
                showRenameDialog();
                break;
            case R.id.actionbar_right_layout:
                // The dialog is built once and reused; its OK button returns here as dialog_rl_ok,
                // which closes the screen.
                disconnectDialog = getDisconnectDialog();
                disconnectDialog.show();
                break;
            case R.id.dialog_rl_cancel:
                disconnectDialog.dismiss();
                break;
            case R.id.dialog_rl_ok:
                finish();
                break;
            case R.id.btn_call_devices: {
                BleDevice device = BleService.getDevice(trackerId);
                if (device != null) {
                    // Only Disconnected blocks the command; any other state sends it. With no
                    // known device the button does nothing.
                    if (device.getState() == ConnectionState.Disconnected) {
                        UiUtils.showToast(context, "The tracker is disconnected!");
                    } else {
                        // Pressing while ringing stops the ring at once and removes the pending
                        // ringStopper. Otherwise the ring starts and stops automatically after 15
                        // seconds.
                        if (ringing) {
                            BleService.sendText(trackerId, "Alert=False");
                            ringButton.setBackgroundResource(R.drawable.ring_tracker);
                            handler.removeCallbacks(ringStopper);
                            ringing = false;
                        } else {
                            BleService.sendText(trackerId, "Alert=True");
                            ringButton.setBackgroundResource(R.drawable.ring_tracker_red);
                            ringing = true;
                            handler.postDelayed(ringStopper, 15 * 1000);
                        }
                    }
                }
                break;
            }
            case R.id.btn_power_off: {
                BleDevice device = BleService.getDevice(trackerId);
                if (device != null) {
                    if (device.getState() == ConnectionState.Disconnected) {
                        UiUtils.showToast(context, "The tracker is disconnected!");
                    } else {
                        MessageBoxDialog messageBox = new MessageBoxDialog(Activity_tagDetail.this, new MessageBoxDialog.Callback() {
                            @Override
                            public void onOk() {
                                // After Sleep is sent, the thread waits 500 ms. A ToastDialog then
                                // stays up for 7 seconds before the screen closes.
                                BleService.sendText(trackerId, "Sleep");

                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                final ToastDialog toastDialog = new ToastDialog(Activity_tagDetail.this, R.style.my_dialog);
                                toastDialog.show();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        toastDialog.dismiss();
                                        finish();
                                    }
                                }, 7000);
                            }

                            @Override
                            public void onCancel() {

                            }
                        }, R.style.my_dialog);

                        messageBox.setWidth(UiUtils.getDialogWidthNarrow(Activity_tagDetail.this));
                        messageBox.setMessage("Power Off", "Are you sure you want to\nturn tracker off?");
                        messageBox.setIcon(R.mipmap.icon_question);
                        messageBox.show();
                    }
                }
                break;
            }
            case R.id.btn_cancel:
                // btn_cancel and btn_saveName belong to the rename dialog, which uses this
                // activity as its listener.
                if (nameDialog != null) {
                    nameDialog.dismiss();
                }
                break;
            case R.id.btn_saveName:
                // An empty name is rejected with a toast. Northwind is rejected because onCreate
                // displays that stored name as the placeholder prompt.
                if (nameDialog.getName().equals("")) {
                    Toast.makeText(context, "name can not be null", Toast.LENGTH_SHORT).show();
                    return;
                } else if (nameDialog.getName().equals("Northwind")) {
                    Toast.makeText(context, "name can not be Northwind", Toast.LENGTH_SHORT).show();
                } else {
                    // The new name is written to the stored tag and shown at once; screens opened
                    // later from here receive it through trackerName.
                    trackerName = nameDialog.getName();
                    Tag tag = TagDao.findFirstTag(trackerId);
                    assert tag != null;
                    tag.name = trackerName;
                    TagDao.updateTag(tag);
                    nameText.setText(trackerName);
                    nameDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    void showRenameDialog() {
        // Created once and reused. setCancelable(false) means back does not close it, only its
        // buttons do.
        if (nameDialog == null) {
            nameDialog = new RenameDialog(context, R.style.public_dialog_style);
            nameDialog.setCancelListener(this);
            nameDialog.setSaveListener(this);
            nameDialog.centerWindow(this);
            nameDialog.setCancelable(false);
        }

        // The placeholder text is not put into the field; the field starts empty instead.
        String name = trackerName.equals("+Add Item Name") ? "" : trackerName;
        nameDialog.setName(name);

        nameDialog.show();
    }

    final MessageDialog getDisconnectDialog() {
        if (disconnectDialog == null) {
            // Built lazily and kept in disconnectDialog, so onClick dismisses the same instance it
            // showed.
            String disconnectText = getString(R.string.tag_list_item_disconnected_state_text);
            disconnectDialog = new MessageDialog(this, disconnectText, 0);
            disconnectDialog.setOkText(context.getResources().getString(R.string.ok));
            disconnectDialog.setCancelText(context.getResources().getString(R.string.cancel));
            disconnectDialog.setCancelable(true);       //按返回键可关闭
            disconnectDialog.setOkListener(this);
            disconnectDialog.setSize(Activity_tagDetail.this);
        }
        return disconnectDialog;
    }

    void takePhotoWithPermission() {
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // If any of the three permissions is missing, no request is made; the user is sent to the
        // permission settings instead.
        if (PermissionUtil.getDeniedPermissions(this, permissions).size() == 0) {
            takePhoto();
        } else {
            PermissionUtil.goToPermissionSettings(context);
        }
    }

    void loadPhoto() {
        // A file that exists but does not decode also falls back to the add-photo image.
        if (cropPhotoFile.exists()) {
            Bitmap cropBitmap = ImageUtil.loadBitmap(Uri.fromFile(cropPhotoFile), context);
            if (cropBitmap != null) {
                photoView.setImageBitmap(cropBitmap);
            } else {
                photoView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.add_photobutton));
            }
        } else {
            photoView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.add_photobutton));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, leaving the current photo and temp file as they
        // were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 499969: // photo taken with the camera
                    // The cropper reads the camera output through sourcePhotoUri, writes to
                    // cropPhotoFile, and returns with code 499971.
                    cropResultUri = Uri.fromFile(cropPhotoFile);
                    ImageUtil.cropImage(this, sourcePhotoUri, cropResultUri, 1, 1, 480, 480, 499971);
                    break;
                case 499970: // photo picked from the album
                    if (hasSdCard()) {
                        cropResultUri = Uri.fromFile(cropPhotoFile);

                        Uri uri = data.getData();
                        // The picked content URI becomes a file path and then a URI again. On
                        // Android 7.0 and later it is wrapped by the FileProvider, like the camera
                        // URI.
                        String path = ImageUtil.getRealPathFromUri(this, uri);
                        Uri uri1 = Uri.parse(path);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            File file = new File(uri1.getPath());
                            uri1 = FileProvider.getUriForFile(this, "cn.dalbenor.luggage_tag.fileprovider", file);
                        }

                        ImageUtil.cropImage(this, uri1, cropResultUri, 1, 1, 480, 480, 499971);
                    } else {
                        UiUtils.showMessageDialog(this, "No SD card !", "The phone doesn't have an SD card !", R.mipmap.warning_icon);
                    }
                    break;
                case 499971: // cropping finished
                    // The crop is read back from cropResultUri. The temp camera file is deleted
                    // only after that bitmap decodes.
                    Bitmap cropBitmap = ImageUtil.loadBitmap(cropResultUri, this);
                    if (cropBitmap != null) {
                        photoView.setImageBitmap(cropBitmap);

                        if (tempPhotoFile.exists()) {
                            tempPhotoFile.delete();
                        }
                    }
                    break;
            }
        }
    }


}
