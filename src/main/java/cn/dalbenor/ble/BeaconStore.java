/*
 * Keeps one shared BeaconData per address in a concurrent map, creating it on first sight in
 * getOrCreate. getAllBeacons returns a snapshot list, so the expiry timer can loop over it while
 * the map changes.
 */
package cn.dalbenor.ble;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

//这个就是系统内部内存中记录的beacon标签列表
class BeaconStore{
    volatile ConcurrentHashMap<String, BeaconData> beacons = new ConcurrentHashMap<>();

    public BeaconData getBeacon(String address) {
        return beacons.get(address);
    }
    public List<BeaconData> getAllBeacons(){
        ArrayList<BeaconData> list = new ArrayList<>();
        list.addAll(beacons.values());
        return list;
    }
    public BeaconData getOrCreate(String address) {
        var existing = getBeacon(address);
        if (existing == null){
            existing = new BeaconData(address);
            beacons.put(address, existing);
        }
        return existing;
    }
}
