/*
 * Callbacks posted on the main thread; BleDevice fires the RSSI and state callbacks only when the
 * value actually changes.
 */
package cn.dalbenor.ble;

public interface DeviceListener {
    void onDeviceEvent(DeviceEvent event);

    void onRssiChanged(String address, int oldRssi, int newRssi);

    void onStateChanged(String address, ConnectionState oldState, ConnectionState newState);

    void onDataReceived(String address, byte[] data, String text);

    void onDataWritten(String address, byte[] data, String text);
}
