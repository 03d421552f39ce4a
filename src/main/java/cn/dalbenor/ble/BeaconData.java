/*
 * Holds the decoded state of one advertising beacon and builds such a record from raw
 * advertisement bytes. parse accepts only data that matches a fixed 11-byte header, then fills
 * fields according to the frame-type byte at index 11. Fields it cannot fill stay null or keep the
 * -255 sentinel, and BeaconTracker.update treats those as not reported when it merges into the
 * stored record. updateRssi keeps the prior value so the last two readings are always available.
 */
package cn.dalbenor.ble;

import android.bluetooth.BluetoothDevice;

import cn.dalbenor.util.ByteUtil;

public class BeaconData{
    public String address;
    public String host;
    public String scheme;
    public String identifier;
    public String serialNumber;
    /**
     * -255 marks not set; BeaconTracker copies flags and reading into the stored record only when
     * they differ from it.
     */
    public int flags = -255;
    public float reading = -255;
    public int rssi = -255 ;
    public int previousRssi = -255;
    long lastSeenTime;
    long expiryMillis = 1000;

    BeaconData(String address){
        lastSeenTime=System.currentTimeMillis();
        this.address = address;
    }

    //记录上一次的rssi并更新为新值
    void updateRssi(int value){
        previousRssi = rssi;
        rssi = value;
    }

    static BeaconData parse(BluetoothDevice btDevice, int rssi, byte[] bytesWithoutHeader){
        BeaconData beacon = null;
        //匹配 02 01 06 03 03 AA FE xx 16 AA FE 开头的广播数据，第11个字节是帧类型

        if (bytesWithoutHeader[0] == 0x02 &&
            bytesWithoutHeader[1] == 0x01 &&
            bytesWithoutHeader[2] == 0x06 &&
            bytesWithoutHeader[3] == 0x03 &&
            bytesWithoutHeader[4] == 0x03 &&
            bytesWithoutHeader[5] == (byte)0xAA &&
            bytesWithoutHeader[6] == (byte)0xFE &&
            bytesWithoutHeader[8] == 0x16 &&
            bytesWithoutHeader[9] == (byte)0xAA &&
            bytesWithoutHeader[10] == (byte)0xFE) {
            beacon = new BeaconData(btDevice.getAddress());
            // Both RSSI fields start at the current reading, so a fresh record shows no change.
            beacon.previousRssi = rssi;
            beacon.rssi = rssi;

            if (bytesWithoutHeader[11] == 0x10) {
                // Host text starts at byte 14 and flags come from byte 12. Byte 13 selects the
                // scheme: 0x01 gives https, 0x02 gives http, and any other value leaves scheme
                // null.
                beacon.host = ByteUtil.toAsciiString(bytesWithoutHeader, 14).trim();
                beacon.flags = bytesWithoutHeader[12];
                if (bytesWithoutHeader[13] == 0x01)
                    beacon.scheme = "https";
                else if (bytesWithoutHeader[13] == 0x02)
                    beacon.scheme = "http";
            }
            else if (bytesWithoutHeader[11] == 0x00) {
                // identifier is the 10 bytes from offset 13 and serialNumber the 6 bytes from
                // offset 23, both as hex; frame type 0x20 fills nothing beyond address and RSSI.
                beacon.identifier = ByteUtil.toHexString(bytesWithoutHeader, 13, 10);
                beacon.serialNumber = ByteUtil.toHexString(bytesWithoutHeader, 23, 6);
            }
            else if (bytesWithoutHeader[11] == 0x20) {
            }
        }
        return beacon;
    }

}
