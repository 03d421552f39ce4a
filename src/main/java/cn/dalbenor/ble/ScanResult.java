/*
 * One parsed beacon sighting; sorting compares the mean of the current and previous RSSI,
 * ascending. Example: rssi -61 and previousRssi -70 average to -65, because integer division
 * truncates toward zero.
 */
package cn.dalbenor.ble;

//扫描时发现并记录下来的beacon设备
public class  ScanResult implements Comparable {
    public String address;
    public String name;
    public int rssi;
    public int previousRssi;
    public int txPower;

    public int major;
    public int minor;
    public String uuid;

    long createdTime = System.currentTimeMillis();
    long updatedTime =0;

    public int averageRssi(){
        return (rssi+previousRssi)/2;
    }
    public int compareByAverageRssi(ScanResult other){
        return averageRssi()-other.averageRssi();
    }
    @Override
    public int compareTo(Object obj) {
        return compareByAverageRssi((ScanResult)obj);
    }
}
