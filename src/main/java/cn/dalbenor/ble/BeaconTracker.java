/*
 * Merges each parsed beacon into the shared BeaconStore record and notifies BeaconListeners on the
 * main thread. A background timer, started in the constructor, runs every 3 seconds and lowers the
 * RSSI of any record not seen for over 5 seconds. Both the timer and update lock the stored record
 * while they change rssi and lastSeenTime.
 */
package cn.dalbenor.ble;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

class BeaconTracker{
    Timer timer;
    BleController listenerHost;
    volatile BeaconStore store = new BeaconStore();

    BeaconTracker(BleController subject){
        listenerHost = subject;
        startExpiryTimer();
    }
    //每3秒检查一次，5秒内没有新的包发过来的beacon把rssi减小2
    void startExpiryTimer(){
        if (timer==null){
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    var beacons = store.getAllBeacons();
                    for (var item : beacons) {
                        synchronized (item) {
                            if (System.currentTimeMillis() - item.lastSeenTime > 5000) {
                                // Example: a beacon last read at -70 that stays silent keeps
                                // dropping, to -72 and then -74 on later ticks, so a stale beacon
                                // ranks as weaker.
                                item.updateRssi(item.rssi-2);//向负靠拢
                            }
                        }
                    }
                }
            },0, 3000);
        }
    }

    public void update(BeaconData beacon){
        var existing = store.getOrCreate(beacon.address);
        synchronized (existing) {
            existing.updateRssi(beacon.rssi);
            existing.lastSeenTime = System.currentTimeMillis();
        }
        // Only non-empty strings and non-sentinel numbers overwrite the stored values, so a frame
        // carrying only an identifier keeps the host learned from an earlier frame.
        if (beacon.scheme != null && !beacon.scheme.isEmpty()) existing.scheme=beacon.scheme;
        if (beacon.host != null && !beacon.host.isEmpty()) existing.host=beacon.host;
        if (beacon.identifier !=null && !beacon.identifier.isEmpty())existing.identifier=beacon.identifier;
        if (beacon.serialNumber != null && !beacon.serialNumber.isEmpty()) existing.serialNumber=beacon.serialNumber;
        if (beacon.flags!= -255) existing.flags=beacon.flags;
        if (beacon.reading != -255) existing.reading=beacon.reading;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BeaconEvent event = new BeaconEvent();
                event.address=beacon.address;
                event.found=true;
                // The event carries the stored record, not the incoming one, so listeners see the
                // merged fields.
                event.beacon=existing;
                for (var l: listenerHost.getBeaconListeners()) {
                    l.onBeaconUpdate(event);
                }
            }
        });
    }
}
