/*
 * Keeps the latest ScanResult per address and notifies ScanListeners on the main thread.
 * addOrUpdate stores each new result, carries the stored rssi over as previousRssi, and posts
 * onScanResult. A timer started in the constructor runs every second, removes results older than
 * BleController.timeout and posts onDeviceLost for each one.
 */
package cn.dalbenor.ble;

import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

//记录扫描到的结果，超时没有更新的结果会被删除，并通知设备丢失
class ScanResultTracker{
    Timer timer;
    volatile ConcurrentHashMap<String,ScanResult> results = new ConcurrentHashMap<>();
    BleController listenerHost;

            ScanResultTracker(BleController subject){
                listenerHost = subject;
                startExpiryTimer();
              }

//每秒查看一次是否有结果已超时，删除后发设备丢失。
void startExpiryTimer(){
    if (timer==null){
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Iterator<ScanResult> i = results.values().iterator();

                while (i.hasNext()) {
                    var item = i.next();
                    // Age counts from createdTime, not updatedTime, so the construction time of
                    // the stored object decides when it expires.
                    if (System.currentTimeMillis() - item.createdTime > listenerHost.timeout) {
                        String address = item.address;
                        i.remove();//只删除当前游标指向的对象
                       new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                for (var listener: listenerHost.getScanListeners()) {
                                    listener.onDeviceLost(address);
                                }
                            }
                        });
                    }
                }
            }
        },0, 1000);
        }
        }

public void addOrUpdate(ScanResult result){
        // A first sighting gets previousRssi -95, so its averageRssi falls between the reading and
        // -95; a -65 reading sorts as -80.
        if (results.containsKey(result.address)) //用之前记录的rssi
           result.previousRssi = results.get(result.address).rssi;
        else
           result.previousRssi = -95;
        results.put(result.address,result);//保存当前新的扫描放进列表里
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (var item: listenerHost.getScanListeners()) {
                    item.onScanResult(result.address, result);
                }
            }
        });
        }
        }
