/*
 * Callbacks that ScanResultTracker posts on the main thread.
 */
package cn.dalbenor.ble;

public interface ScanListener {
    void onScanResult(String address, ScanResult result);//新设备上线
    void onDeviceLost(String address);//设备下线
}
