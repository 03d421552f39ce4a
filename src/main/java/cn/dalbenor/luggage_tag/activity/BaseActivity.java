/*
 * Base class for the app's activities. It records each instance in ActivityStack, sets portrait
 * orientation, and while resumed registers it with BleService as a DeviceListener whose callbacks
 * do nothing unless a subclass overrides them. onResume and onPause work as a pair. Resume marks
 * the activity as current, counts it, may prompt for location services and resumes MainService's
 * alert player, while pause stops alerts, clears current, unregisters the listener and lowers the
 * count. Location checks read the system setting and, once MainService exists, create its
 * LocationHelper the first time one is needed.
 */
package cn.dalbenor.luggage_tag.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import cn.dalbenor.ble.ConnectionState;
import cn.dalbenor.ble.DeviceEvent;
import cn.dalbenor.ble.DeviceListener;
import cn.dalbenor.ble.BleService;
import cn.dalbenor.luggage_tag.ActivityStack;
import cn.dalbenor.luggage_tag.MainService;
import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.location.LocationHelper;

public class BaseActivity extends Activity implements DeviceListener {
    /**
     * Set to this in onCreate. Subclasses use it for dialogs, intents and toasts after calling
     * super.onCreate.
     */
    public Context context;
    public String className = getClass().getName();
    boolean hasShownHint = false;
    /**
     * Request code used to launch the location settings screen from the prompt. onActivityResult
     * compares results against it.
     */
    int requestCode = 1;
    /**
     * Static, so it points to whichever activity was last resumed, and it is null between a pause
     * and the next resume.
     */
    public static Activity currentActivity;
    /**
     * Static and shared by all activities, so a prompt still open from one activity keeps another
     * from showing a second one.
     */
    static AlertDialog locationDialog = null;

    /**
     * From KitKat on, reads LOCATION_MODE. A missing setting leaves 0, which equals
     * LOCATION_MODE_OFF, so it counts as disabled. Earlier versions count location as on when the
     * allowed-providers string is non-empty.
     */
    public boolean isLocationEnabled() {
        boolean mLocationServicesEnabled = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;

            try {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            }
            catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            mLocationServicesEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        else {
            String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            mLocationServicesEnabled = !(locationProviders == null || locationProviders.isEmpty());
        }

        return mLocationServicesEnabled;
    }

    /**
     * Does nothing until MainService exists. It prompts when location is off, and creates
     * locationHelper on first need. Returns true only on the call that created it.
     */
    public boolean checkLocationService()
    {
        boolean needCheckLocationPermission = false;

        if (MainService.getInstance() != null) {
            // A prompt still open from an earlier resume is not shown again.
            if (!isLocationEnabled() && (locationDialog == null || !locationDialog.isShowing())) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                locationDialog = alertDialogBuilder
                        .setIcon(R.mipmap.warning_icon)
                        .setTitle("Location services are needed")
                        .setMessage("Please turn on location services, to help connecting tracker device and showing location in map properly.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // The result comes back through onActivityResult under
                                // requestCode.
                                startActivityForResult(intent, requestCode);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .create();
                locationDialog.show();
            }

            if (MainService.getInstance().locationHelper == null) {
                MainService.getInstance().locationHelper = new LocationHelper(context);
                needCheckLocationPermission = true;
            }
        }

        return needCheckLocationPermission;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == this.requestCode) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;

        // Pushed here and removed in onDestroy, so the stack holds every activity that has been
        // created and not yet destroyed.
        ActivityStack.getInstance().push(this);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().remove(this);
    }

    @Override
    protected void onPause() {
        // Any running alert is stopped before the activity leaves the foreground.
        MainService.getInstance().stopAlert();
        super.onPause();

        currentActivity = null;
        // Unregistered on pause, so device callbacks reach only the activity in the foreground.
        BleService.registerListener(this, false);
        // Paired with +1 in onResume, so the count follows how many activities are resumed.
        ActivityStack.getInstance().changeCount(-1);
        MainService.getInstance().alertPlayer.pause();
        MainService.getInstance().alertPlayer.reset();
    }

    @Override
    protected void onResume() {
        super.onResume();

        currentActivity = this;

        checkLocationService();
        BleService.registerListener(this, true);
        ActivityStack.getInstance().changeCount(1);

        // MainService may not exist yet at the first resume, so its alert player and notification
        // are touched only when it does.
        if (MainService.getInstance() != null) {
            MainService.getInstance().alertPlayer.resume();
            MainService.getInstance().cancelNotification();
        }
    }

    /**
     * Default no-op device callbacks. Subclasses override the ones they need, as the camera screen
     * does with onDataReceived, and their super calls do nothing.
     */
    @Override
    public void onDeviceEvent(DeviceEvent deviceEvent) {

    }

    @Override
    public void onRssiChanged(String mac, int oldRssi, int newRssi) {

    }

    @Override
    public void onStateChanged(String mac, ConnectionState oldState, ConnectionState newState) {

    }

    @Override
    public void onDataReceived(final String mac, final byte[] data, final String dataString) {
    }

    @Override
    public void onDataWritten(String mac, byte[] data, String dataString) {

    }
}
