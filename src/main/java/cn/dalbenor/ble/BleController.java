/*
 * Drives the phone side of a Bluetooth LE link. initialize gets the adapter and starts a
 * DeviceSyncTask, and startScan feeds legacy LE scan callbacks into scanCallback. scanCallback
 * routes each advertisement by shape: to the scan result tracker, to the beacon tracker, or, for
 * named devices that pass the whitelist and blacklist, to the connection manager. Connections go
 * through connectDevice and gattCallback, which store each BluetoothGatt on its BleDevice, enable
 * notifications once services are found, and hand TX values and finished RX writes to
 * DeviceListeners on the main thread. Several methods need initialize to have succeeded first,
 * because bluetoothManager, bluetoothAdapter and syncTask are only set there.
 */
package cn.dalbenor.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.dalbenor.util.ByteUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class BleController {

    /**
     * Set by the first initialize call and never cleared, so later initialize calls skip all setup
     * and return true.
     */
    Context context;
    BluetoothManager bluetoothManager;
    BluetoothAdapter bluetoothAdapter;
    BluetoothGattServer gattServer;

    /**
     * Read on the main thread by notifyDataReceived and notifyDataWritten; registerListener keeps
     * the entries unique.
     */
    protected List<DeviceListener> dataListeners = new ArrayList<>();
    /**
     * Nothing in this class adds to these two lists; they are only handed out through
     * getScanListeners and getBeaconListeners.
     */
    List<ScanListener> scanListeners = new ArrayList<>();
    List<BeaconListener> beaconListeners = new ArrayList<>();

    /**
     * Each helper is built with a reference back to this controller; scan callbacks, GATT
     * callbacks and public methods all reach tracked devices through connectionManager, keyed by
     * address.
     */
    volatile ConnectionManager connectionManager = new ConnectionManager(this);
    volatile ScanResultTracker scanResultTracker = new ScanResultTracker(this);
    volatile BeaconTracker beaconTracker = new BeaconTracker(this);

    /**
     * Advertisements below this dBm value are dropped in scanCallback before any parsing.
     */
    int rssiThreshold = -99;
    /**
     * Created and started at most once, from initialize.
     */
    private DeviceSyncTask syncTask;
    /**
     * Not used for scan filtering; onDeviceFound checks the advertised device name against
     * whitelist and blacklist instead.
     */
    String name = "JW-ALARM";
    /**
     * Both lists hold device names, not addresses. An empty whitelist admits every name, a
     * non-empty one admits only the names it lists, and the blacklist wins when a name is in both.
     */
    volatile ArrayList<String> whitelist = new ArrayList<>();
    volatile ArrayList<String> blacklist = new ArrayList<>();
    /**
     * Checked only against iBeacon results in dispatchResult, never against BeaconData frames or
     * named devices.
     */
    volatile ArrayList<ScanFilter> scanFilters = new ArrayList<>();

    /**
     * Becomes true only after startLeScan reports success, which makes repeated startScan and
     * stopScan calls do nothing.
     */
    boolean scanning = false;

    /**
     * Configured through setRssiSmoothing; BleService reads its enabled flag.
     */
    RssiSmoother rssiSmoother = new RssiSmoother();
    /**
     * BleService.initialize stores this before it calls initialize.
     */
    public int timeout = 3000;



    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Requires a successful initialize, since syncTask is created there.
     */
    public void setScanInterval(long scanTime) {
        syncTask.scanCountdown = scanTime;
    }

    /**
     * Tries the parsers in a fixed order: iBeacon first, then a BeaconData frame. Only an
     * advertisement that neither parser accepts reaches onDeviceFound, so a device that advertises
     * as a beacon never gets to the connection manager this way.
     */
    BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
            // The comparison is inclusive: with the default threshold, a reading of exactly -99 is
            // processed and -100 is dropped.
            if (rssi >= rssiThreshold) {
                ScanResult scr = IBeaconParser.parse(bluetoothDevice, rssi, scanRecord);
                if (scr != null) {
                    dispatchResult(scr);
                } else {
                    BeaconData frame = BeaconData.parse(bluetoothDevice, rssi, scanRecord);
                    if (frame != null) {
                        dispatchFrame(frame);
                    } else {
                        onDeviceFound(bluetoothDevice, rssi, scanRecord);
                    }
                }
            }
        }
    };

    /**
     * Shared by every connection that connectDevice opens. Each handler finds its device by the
     * remote address, so one callback serves all devices.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            String address = gatt.getDevice().getAddress();
            UUID uuid = characteristic.getUuid();
            // Only TX characteristic values are forwarded; changes on any other characteristic are
            // ignored.
            if (uuid.equals(BleUuids.txCharUuid())) {
                byte[] data = characteristic.getValue();
                notifyDataReceived(address, data);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            String address = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                UUID uuid = characteristic.getUuid();
                if (uuid.equals(BleUuids.txCharUuid())) {
                    byte[] data = characteristic.getValue();
                    notifyDataReceived(address, data);
                }
            } else {
                // A failed read is only logged; listeners are not told about it.
                Log.d("BleLog", "失败：手机主动读取Tag数据失败：Tag(" + address + ")");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Only successful writes to the RX characteristic reach listeners; any other write
            // produces no listener call.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(BleUuids.rxCharUuid())) {
                    String address = gatt.getDevice().getAddress();
                    byte[] data = characteristic.getValue();
                    notifyDataWritten(address, data);
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt,
                                            int status, int newState) {
            String address = gatt.getDevice().getAddress();
            // Service discovery is requested before the connection manager hears of the
            // connection, and onServicesDiscovered later turns on notifications. onGattConnected
            // runs even when discoverServices returns false.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    Log.d("BleLog", "失败：执行发现Tag的服务，失败了XXX");
                }
                connectionManager.onGattConnected(address, gatt);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Every disconnect, including one started from this side, goes through
                // connectionManager.disconnect.
                connectionManager.disconnect(address);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt,
                                     int rssi, int status) {
            // Stores the raw reading on the tracked device; readings for addresses that are no
            // longer tracked are dropped.
            String address = gatt.getDevice().getAddress();
            BleDevice bleDevice = connectionManager.getDevice(address);
            if (bleDevice != null) {
                bleDevice.setRssi(rssi);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String address = gatt.getDevice().getAddress();
            // The callback's gatt is stored before notifications are enabled, because
            // enableNotifications reads bleDevice.gatt.
            BleDevice bleDevice = connectionManager.getDevice(address);
            if (bleDevice != null) {
                bleDevice.gatt = gatt;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (!enableNotifications(address)) {
                        Log.d("BleLog", "Enabling notifications failed: " + address);
                    }
                } else {
                    // Only logged; notifications stay off for this device.
                    Log.d("BleLog", "发现Tag服务：失败了！！！");
                }
            }
        }
    };

    /**
     * Given to openGattServer; every handler here has an empty body.
     */
    BluetoothGattServerCallback serverCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        }
    };

    /**
     * Ignores a device unless it has both a non-empty name and a non-empty address, because the
     * lists match on name and the connection manager is keyed by address. Example: whitelist ["A"]
     * with an empty blacklist admits only "A"; an empty whitelist with blacklist ["B"] admits
     * every name except "B".
     */
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] record) {
        if ((device != null) && (record != null)) {
            String name = device.getName();
            String address = device.getAddress();
            if ((name != null) && !name.isEmpty() && (address != null) && !address.isEmpty()) {
                boolean inList = (whitelist.size() > 0) && whitelist.contains(name);
                boolean exclude = (blacklist.size() > 0) && blacklist.contains(name);
                // inList is always false for an empty whitelist, so the whitelist.size() == 0 term
                // is what lets names through in that case.
                boolean isOK = (!exclude) && (inList || (whitelist.size() == 0));
                if (isOK) {
                    connectionManager.onDeviceFound(address, device, rssi, record);
                }
            }
        }
    }

    void dispatchFrame(BeaconData frame) {
        if (beaconTracker != null) {
            beaconTracker.update(frame);
        }
    }

    /**
     * Adding checks contains first, so registering the same listener twice still gives one call
     * per event. Removing a listener that was never added does nothing.
     */
    public void registerListener(DeviceListener listener, boolean register) {
        if (register) {
            if (!dataListeners.contains(listener)) {
                dataListeners.add(listener);
            }
        } else {
            dataListeners.remove(listener);
        }
    }

    /**
     * The filters are ANDed and the loop stops at the first mismatch; with no filters, every
     * result goes to the tracker.
     */
    void dispatchResult(ScanResult result) {
        boolean isOK = true;

        for (ScanFilter pf : scanFilters) {
            if (!pf.matches(result)) {
                isOK = false;
                break;
            }
        }

        if (isOK) {
            if (scanResultTracker != null) {
                scanResultTracker.addOrUpdate(result);
            }
        }
    }

    /**
     * Removes the device from the connection manager and returns it, or null when it was unknown.
     */
    public BleDevice removeDevice(String address) {
        return connectionManager.removeDevice(address);
    }

    /**
     * Null and duplicate names are ignored. Once any name is added, onDeviceFound admits only
     * whitelisted names.
     */
    public void addToWhitelist(String name) {
        if ((name != null) && !whitelist.contains(name)) {
            whitelist.add(name);
        }
    }

    /**
     * An unknown address gets a new tracked BleDevice, so the request is remembered. A connect
     * request only sets autoConnect and starts scanning and opens no connection here. A disconnect
     * request goes through disconnectDevice, which clears autoConnect again.
     */
    public void setConnected(String address, boolean requestConnect) {
        BleDevice bleDevice = null;
        if (connectionManager.getDevice(address) != null) {
            bleDevice = connectionManager.getDevice(address);
        } else {
            bleDevice = new BleDevice(address);
            connectionManager.addDevice(bleDevice);
        }
        bleDevice.autoConnect = requestConnect;
        if (requestConnect) {
            startScan();
        }
        if (!requestConnect) {
            bleDevice.setState(ConnectionState.Disconnecting);
            disconnectDevice(address);
        }
    }

    /**
     * Decodes the bytes as UTF-8 on the calling thread and posts delivery to the main looper, so
     * listeners run on the UI thread in arrival order. Null data is dropped. The String
     * constructor replaces malformed UTF-8 instead of throwing.
     */
    void notifyDataReceived(String address, byte[] data) {
        if (data != null) {
            try {
                final String text = new String(data, "UTF-8");
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DeviceListener dl : dataListeners) {
                            dl.onDataReceived(address, data, text);
                        }
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same main-thread delivery as notifyDataReceived but calls onDataWritten.
     */
    void notifyDataWritten(String address, byte[] data) {
        if (data != null) {
            try {
                final String text = new String(data, "UTF-8");
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DeviceListener dl : dataListeners) {
                            dl.onDataWritten(address, data, text);
                        }
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    void setRssiSmoothing(boolean enabled, float[] weights) {
        if (rssiSmoother != null) {
            rssiSmoother.configure(enabled, weights);
        }
    }

    List<ScanListener> getScanListeners() {
        return scanListeners;
    }

    List<BeaconListener> getBeaconListeners() {
        return beaconListeners;
    }

    List<DeviceListener> getDataListeners() {
        return dataListeners;
    }

    /**
     * Returns false when the check below fails, when the Bluetooth service or adapter is missing,
     * or when any step throws. useCustomHaptic is not read. syncTask starts only after both the
     * manager and the adapter are found.
     */
    public boolean initialize(Context context, boolean useCustomHaptic) {
        boolean isOK = true;

        if (this.context == null) {
            try {
                this.context = context;
                // Without the license key the library stops working after 2020
                boolean valid = ByteUtil.defaultPin.equals("YOUR_LICENSE_KEY");
                if (!valid) {
                    java.util.Calendar calendar = java.util.Calendar.getInstance();
                    int year = calendar.get(java.util.Calendar.YEAR);
                    if (year > 2020) {
                        Toast.makeText(this.context, "BleLib expired!!!", Toast.LENGTH_LONG).show();
                        valid = false;
                        isOK = false;
                    } else {
                        valid = true;
                    }
                }
                // When the check has failed, isOK is already false, so every later step is
                // skipped.
                if (valid) {
                    bluetoothManager = (BluetoothManager)this.context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
                    isOK = (bluetoothManager != null);
                }
                if (isOK) {
                    bluetoothAdapter = bluetoothManager.getAdapter();
                    isOK = (bluetoothAdapter != null);
                }
                if (isOK) {
                    if (syncTask == null) {
                        syncTask = new DeviceSyncTask();
                        syncTask.start(BleController.this);
                    }
                }
            } catch (Exception ex) {
                isOK = false;
                Log.d("BleLog", ex.getMessage());
            }
        }

        return isOK;
    }


    /**
     * Opening twice is harmless: an existing server counts as success. On first open it blocks the
     * caller for 100 ms, then registers a primary service with one RX characteristic that allows
     * write-without-response and notify. It returns true only if both the characteristic and the
     * service were added; any exception is logged and gives false.
     */
    boolean openGattServer() {
        boolean isOK = false;

        try {
            if (gattServer == null) {
                gattServer = bluetoothManager.openGattServer(context, serverCallback);
                if (gattServer == null) {
                    Log.d("BleLog", "open Gatt Server failed! XXX");
                } else {
                    Thread.sleep(100);

                    BluetoothGattService btService = new BluetoothGattService(BleUuids.serviceUuid(),
                            BluetoothGattService.SERVICE_TYPE_PRIMARY);

                    BluetoothGattCharacteristic btChar = new BluetoothGattCharacteristic(BleUuids.rxCharUuid(),
                            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
                    if (!btService.addCharacteristic(btChar)) {
                        Log.d("BleLog", "失败了 ==> mobileUartSvc.addCharacteristic(mobileUartChar)");
                    } else {
                        if (!gattServer.addService(btService)) {
                            Log.d("BleLog", "失败了 ==> _gattMobile.addService(mobileUartSvc)");
                        } else {
                            isOK = true;
                        }
                    }
                }
            } else {
                isOK = true;
            }
        } catch (Exception ex) {
            Log.d("BleLog", "出现异常：给手机Gatt添加Uart服务时");
        }

        return isOK;
    }

    /**
     * True means only that the write was started; completion arrives later in
     * onCharacteristicWrite. The device must be tracked and its services already found, since
     * getService searches the discovered services. A null gatt throws inside the try, which gives
     * false.
     */
    boolean sendBytes(String address, byte[] data) {
        boolean rc = false;

        try {
            BleDevice device = connectionManager.getDevice(address);
            if (device == null) {
                Log.d("BleLog", "找不到Tag，所以发送数据失败！");
            } else {
                BluetoothGattService service = device.gatt.getService(BleUuids.serviceUuid());
                if (service == null) {
                    Log.d("BleLog", "Tag不支持Uart服务，发送数据失败");
                } else {
                    BluetoothGattCharacteristic character = service.getCharacteristic(BleUuids.rxCharUuid());
                    if (character == null) {
                        Log.d("BleLog", "Tag不支持CHAR_RX，发送数据失败");
                    } else {
                        character.setValue(data);
                        rc = device.gatt.writeCharacteristic(character);
                        if (!rc) {
                            Log.d("BleLog", "发送数据写入Chara时失败了");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.d("BleLog", "sendBytesToTag: 异常 ==> " + ex.getMessage());
        }

        return rc;
    }

    /**
     * Acts only on devices the connection manager already tracks. deviceId goes to
     * getRemoteDevice, which throws for a malformed address; that exception is caught here.
     * connectGatt is called with its own autoConnect argument false, which asks for a direct
     * connection and has nothing to do with BleDevice.autoConnect. The state moves to Connecting
     * only when a handle comes back.
     */
    void connectDevice(String address) {
        BleDevice bleDevice = connectionManager.getDevice(address);
        if ((bluetoothAdapter != null) && (bleDevice != null)) {
            try {
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(bleDevice.deviceId);
                if (device != null) {
                    BluetoothGatt gatt = device.connectGatt(context, false, gattCallback);
                    if (gatt != null) {
                        bleDevice.setState(ConnectionState.Connecting);
                        bleDevice.gatt = gatt;
                        bleDevice.bluetoothDevice = device;
                    } else {
                        Log.w("BleLog", "BT连接失败XXX => " + bleDevice.deviceId);
                    }
                }
            } catch (Exception ex) {
                Log.d("BleLog", ex.getMessage());
            }
        }
    }

    /**
     * Two steps are needed. setCharacteristicNotification only enables local delivery, while
     * writing ENABLE_NOTIFICATION_VALUE to the descriptor asks the remote device to send
     * notifications. The result says whether that descriptor write started; a missing service or
     * characteristic, or any exception (a missing descriptor included), gives false.
     */
    boolean enableNotifications(String address) {
        boolean isSet = false;
        try {
            BleDevice bleDevice = connectionManager.getDevice(address);
            if (bleDevice != null) {
                BluetoothGattService service = bleDevice.gatt.getService(BleUuids.serviceUuid());
                if (service != null) {
                    BluetoothGattCharacteristic character = service.getCharacteristic(BleUuids.txCharUuid());
                    if (character != null) {
                        bleDevice.gatt.setCharacteristicNotification(character, true);
                        BluetoothGattDescriptor descriptor = character.getDescriptor(BleUuids.extraCharUuid());
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        isSet = bleDevice.gatt.writeDescriptor(descriptor);
                    }
                }
            }
        } catch (Exception ex) {
        }
        return isSet;
    }

    public BleDevice getDevice(String address) {
        return connectionManager.getDevice(address);
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Uses the legacy startLeScan with no service filter, so every advertisement reaches
     * scanCallback.
     */
    public void startScan() {
        if (!scanning && (bluetoothAdapter != null)) {
            boolean rc = bluetoothAdapter.startLeScan(scanCallback);
            if (rc) {
                scanning = true;
            }
        }
    }

    /**
     * autoConnect is cleared first so nothing reconnects. After close, gattCallback may never see
     * STATE_DISCONNECTED, so bleDevice.disconnect runs here directly.
     */
    public void disconnectDevice(String address) {
        BleDevice bleDevice = connectionManager.getDevice(address);
        if (bleDevice != null) {
            bleDevice.autoConnect = false;
            bleDevice.setState(ConnectionState.Disconnecting);
            if (bleDevice.gatt != null) {
                bleDevice.gatt.disconnect();
            }
            if (bleDevice.gatt != null) {
                bleDevice.gatt.close();
            }
            bleDevice.disconnect();
        }
    }

    /**
     * stopLeScan returns nothing, so scanning is cleared without any confirmation from the stack.
     */
    public void stopScan() {
        if (scanning && (bluetoothAdapter != null)) {
            bluetoothAdapter.stopLeScan(scanCallback);
            scanning = false;
        }
    }
}
