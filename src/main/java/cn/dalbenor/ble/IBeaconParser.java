/*
 * Decodes an advertisement into a ScanResult, or returns null. It tries start offsets 2 to 5,
 * looking for bytes 0x02 0x15 two positions ahead, and reads every field relative to that offset.
 * Two other fixed four-byte prefixes short-circuit into a placeholder with zero major, minor and
 * UUID and txPower -55.
 */
package cn.dalbenor.ble;

import android.bluetooth.BluetoothDevice;

import cn.dalbenor.util.ByteUtil;

//解析iBeacon广播数据
class IBeaconParser {
    static ScanResult parse(BluetoothDevice d, int rssi, byte[] scanData){
        if (scanData.length <30) return null;
        ScanResult result=null; boolean fAppleBeacon=false;
        int i=2;
        // Data shorter than 30 bytes was rejected above, and i is at most 5, so reads up to offset
        // i+24 stay inside the array.
        for (; i<=5; i++){
            if ((scanData[i+2]&0xff)==0x02 && (scanData[i+3]&0xff)==0x15) {
                fAppleBeacon=true;
                break;
            }
            //以下两种前缀的广播直接返回一个默认的结果
            else if ((scanData[i]&0xff)==0x2d && (scanData[i+1]&0xff)==0x24 && (scanData[i+2]&0xff)==0xbf && (scanData[i+3]&0xff)==0x16){
                result = new ScanResult();
                result.major = 0;
                result.minor = 0;
                result.uuid = "00000000-0000-0000-0000-000000000000";
                result.txPower = -55;
                result.address = d.getAddress();
                return result;
            }
            else if ((scanData[i]&0xff)==0xad && (scanData[i+1]&0xff)==0x77 && (scanData[i+2]&0xff)==0x00 && (scanData[i+3]&0xff)==0xc6){
                result = new ScanResult();
                result.major = 0;
                result.minor = 0;
                result.uuid = "00000000-0000-0000-0000-000000000000";
                result.txPower = -55;
                result.address = d.getAddress();
                return result;
            }
        }
        if (fAppleBeacon==false)
            return null;
        result= new ScanResult();
        // Example: with the marker found at i=2, major is bytes 22 and 23 big-endian, so 0x01 0x02
        // gives 258. txPower is byte 26 read as a signed value, so 0xC5 gives -59.
        result.major = ((scanData[i+20]&0xff)*256)+(scanData[i+21]&0xff);
        result.minor = ((scanData[i+22]&0xff)*256)+(scanData[i+23]&0xff);
        result.txPower = scanData[i+24];
        result.rssi=rssi;
        byte[] uuidBytes = new byte[16]; System.arraycopy(scanData, i+4, uuidBytes, 0, uuidBytes.length);
        String uuid=ByteUtil.toHexString(uuidBytes);
        // The hex string is cut into 8-4-4-4-12 pieces and joined with dashes.
        result.uuid = uuid.substring(0, 8)+"-"+uuid.substring(8, 12)+"-"+uuid.substring(12, 16)+"-"+uuid.substring(16, 20)+"-"+uuid.substring(20, 32);
        if (d!=null){
            result.address = d.getAddress();
            result.name = d.getName();
        }
        return result;
    }
}
