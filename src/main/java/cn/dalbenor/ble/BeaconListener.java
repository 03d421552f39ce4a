/*
 * Callback that BeaconTracker runs on the main thread after each merged beacon update.
 */
package cn.dalbenor.ble;

public interface BeaconListener {
    void onBeaconUpdate(BeaconEvent event);
}
