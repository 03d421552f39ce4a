/*
 * Owns the DeviceStore and sends device-level events to BleController's DeviceListeners. Scan
 * results enter through onDeviceFound, which creates or refreshes the device and posts a found
 * event on the main thread. onGattConnected attaches the GATT handle and marks the device
 * Connected. A timer started in the constructor checks every 3 seconds for discovered,
 * disconnected devices unseen for BleController.timeout and posts one lost event for each.
 * DeviceSyncTask takes its RSSI-read and connect lists from here.
 */
package cn.dalbenor.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

class ConnectionManager {
    volatile DeviceStore devices = new DeviceStore();
    BleController listenerHost;
    Timer timer;
 
  ConnectionManager(BleController subject){
    listenerHost = subject;
    startTimeoutTimer();
  }

    ArrayList<BleDevice> getConnectedDevices(){
        var list = new ArrayList<BleDevice>();
        for (var item : devices.getAll()) {
            //没有BluetoothDevice或gatt的不计为已连接
            if (item.bluetoothDevice == null || item.gatt==null)
                continue;
            // Example: a device that became Connected 1 second ago is left out; it appears from
            // the first call after 3 seconds in that state.
            if (item.getState() == ConnectionState.Connected && item.timeInState() > 3000)
                list.add(item);
        }
        return list;
    }

    public void disconnect(String address){
        var bleDevice = devices.get(address);
        if (bleDevice != null){
            bleDevice.disconnect();
       }
    }
    public  void  onDeviceFound(String address, BluetoothDevice btDevice, int rssi, byte[] rawBytes){
        final var device= devices.getOrCreate(address);
        device.deviceId=address;
        device.bluetoothDevice = btDevice;
        device.setRawData(rawBytes);
        device.lastSeenTime = System.currentTimeMillis();
        device.setRssi(rssi);
        // discovered lets the timeout timer report this device lost later; the timer clears it, so
        // each run of sightings produces at most one lost event.
        device.discovered =true;

        // Code to run in the main thread
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {

          @Override
          public void run() {
            DeviceEvent event=new DeviceEvent();
            event.address=address;
            event.found=true;
            event.device=device;
            for (var item: listenerHost.getDataListeners()){
              item.onDeviceEvent(event);
            }
          }
        });
    }

    public void onGattConnected(String address, BluetoothGatt gatt){
        final var bleDevice = devices.get(address);
        if (bleDevice != null) {
            bleDevice.gatt =gatt;
            // Addresses not in the store are ignored, so a device must have been found or added
            // before a connection can be recorded for it.
            bleDevice.setState(ConnectionState.Connected);
        }
    }



    public boolean addDevice(BleDevice d){
        // Rejects null devices and empty ids; an existing entry with the same id is replaced.
        if (d==null || d.deviceId==null || d.deviceId.isEmpty()) return false;
        devices.put(d);
        return true;
    }

    public BleDevice removeDevice(String address){
        return devices.remove(address);
    }

    ArrayList<BleDevice> getAutoConnectDevices(){
        var list = new ArrayList<BleDevice>();

        for (var d : devices.getAll()) {
            //不是连接状态且设为自动连接的，就逐个执行连接
            var state = d.getState();
            // Only Disconnected counts, so devices in Connecting or Disconnecting are left out of
            // the list.
            if (d.autoConnect && state==ConnectionState.Disconnected) {
                list.add(d);
            }
        }
        return list;
    }
  public BleDevice getDevice(String address){
    return devices.get(address);
  }
    void startTimeoutTimer(){
        if (timer==null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    var list = devices.getAll();
                    for (var device : list) {
                        // Connected devices never time out here, however long ago they were last
                        // scanned.
                        if (device.discovered && ConnectionState.Disconnected == device.getState() && System.currentTimeMillis() - device.lastSeenTime >= listenerHost.timeout) {
                            String address = device.deviceId;
                            // discovered is cleared before the post so the next tick does not
                            // report the same device again; the entry itself stays in the store.
                            device.discovered = false;
                            // Code to run in the main thread
                            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {

                                @Override
                                public void run() {
                                    DeviceEvent event=new DeviceEvent();
                                    event.address=address;
                                    event.found=false;
                                    // Lost events carry only the address, with no device object.
                                    event.device=null;
                                    for (var listener: listenerHost.getDataListeners()){
                                        listener.onDeviceEvent(event);
                                    }
                                }
                            });
                        }
                    }
                }
            }, 0, 3000);
        }
    }
}
