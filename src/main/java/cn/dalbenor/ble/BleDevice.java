/*
 * Tracks one scanned or connected peripheral: its advertisement split into length-prefixed blocks,
 * its RSSI history and its connection state. setRssi and setState record the previous value. Only
 * when the value actually changes do they post a callback on the main thread to every
 * DeviceListener from BleService. compareTo orders devices by RSSI, so sorting puts the weakest
 * device first.
 */
package cn.dalbenor.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import java.util.ArrayList;

public class BleDevice  implements Comparable{
    //device info
    public String deviceId=null;
    public byte priority =0;
    public byte defaultTxPower = 60;
    private byte[] rawData=null;
    private ArrayList<ArrayList<Byte>> dataBlocks = new ArrayList<>();//按长度字节拆分后的广播数据块
    private int previousRssi = -255;
    private int rssi = -255;
    private volatile ConnectionState state= ConnectionState.Disconnected;
    private volatile ConnectionState previousState = ConnectionState.Disconnected;
    public volatile boolean autoConnect = false;
    public long stateChangedTime = 0;
    long lastRssiTime = 0;
    /**
     * Set by ConnectionManager on each sighting and cleared by its timeout timer, so a lost event
     * fires once per disappearance.
     */
    boolean discovered =false;
    //connect info
    protected BluetoothDevice bluetoothDevice=null;//获取rssi等信息 以及 connectGatt用到
    protected BluetoothGatt gatt =null;
    public long lastSeenTime = System.currentTimeMillis();

    public BleDevice(String address){
        deviceId=address;
    }
    public int compareByRssi(BleDevice d){
        return getRssi()-d.getRssi();
    }
    public long timeInState(){
        return System.currentTimeMillis() - stateChangedTime;
    }

    public ConnectionState setState(ConnectionState s){
        previousState = state;
        state=s;
        // Setting the same state again still copies it into previousState, but it skips the
        // timestamp and the callback; the return value is the state held before the call.
        if (previousState != state){
            stateChangedTime = System.currentTimeMillis();
            // from and to are copied into finals because the Runnable runs later, after the fields
            // may have changed again.
            final ConnectionState from = previousState, to = state;
            // Code to run in the main thread
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (var listener: BleService.getDeviceListeners()) {
                        listener.onStateChanged(deviceId, from, to);
                    }
                }
            });
        }
        return previousState;
    }

    public void setRssi(int value){
        lastRssiTime = System.currentTimeMillis();
        // With smoothing on, the stored value is the weighted result from RssiSmoother rather than
        // the raw reading, and change detection compares smoothed values.
        if (BleService.isRssiSmoothingEnabled())
            value = BleService.controller.rssiSmoother.smooth(deviceId, value);
        previousRssi = rssi;
        rssi = value;

        if (rssi != previousRssi) {
            final int from = previousRssi, to = rssi;
            // Code to run in the main thread
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    for (var listener : BleService.getDeviceListeners()) {
                        listener.onRssiChanged(deviceId, from, to);
                    }
                }
            });
        }
    }

    void setRawData(byte[] data){
        rawData = data;
        parseDataBlocks();
    }

    public int getRssi() {return rssi; }

    public void disconnect(){
        lastRssiTime = 0;
        setState(ConnectionState.Disconnected);
    }

    //这里是从小到大排的。
    @Override
    public int compareTo(Object obj) {
        return compareByRssi((BleDevice)obj);
    }

    void parseDataBlocks(){
        dataBlocks.clear();
        // Example: bytes 02 01 06 03 03 AA FE give the blocks [02 01 06] and [03 03 AA FE]. A zero
        // length byte ends parsing, and a block whose length runs past the end of the array is
        // dropped along with everything after it.
        for (int i=0; i<rawData.length;){
            int blockSize = rawData[i] & 0xff;//每个block的第一个字节是后面数据的长度
            if (blockSize == 0) break;
            if (blockSize + 1 > rawData.length - i) break;
            var block = new ArrayList<Byte>();
            for (int j=0; j<(blockSize+1); j++,i++) { //连同长度字节一起，共取blockSize+1个字节
                block.add(rawData[i]);
            }
            dataBlocks.add(block);
        }
    }

    public ConnectionState getState() {return state; }
}
