/*
 * Maps each device address to its BleDevice in a concurrent map shared by ConnectionManager and
 * its timer thread. getAll copies the values into a new list, so callers can loop while devices
 * are added or removed. put keys by deviceId, and ConcurrentHashMap throws NullPointerException
 * for a null key.
 */
package cn.dalbenor.ble;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

//这个就是系统内部内存中记录的设备列表
public class DeviceStore{
  volatile ConcurrentHashMap<String, BleDevice> devices = new ConcurrentHashMap<>();

    public BleDevice remove(String address){
        return devices.remove( address);
    }
    public  List<BleDevice> getAll(){
        ArrayList<BleDevice> list = new ArrayList<>();
        list.addAll(devices.values());
        return list;
    }
    public void put(BleDevice device){
        devices.put(device.deviceId, device);
    }

    public BleDevice get(String address){
       return devices.get(address);
    }
    public BleDevice getOrCreate(String address) {
        var existing = get(address);
        if (existing == null){
            existing = new BleDevice(address);
            devices.put(address, existing);
        }
        return existing;
    }
}
