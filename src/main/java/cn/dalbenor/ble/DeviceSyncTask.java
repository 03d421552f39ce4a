/*
 * Runs a state machine on a 100 ms timer. It checks and enables the Bluetooth adapter, sets up the
 * GATT server, scans, auto-connects and sends queued packets, then pauses and starts over. On
 * every run, each 500 ms of total time, it first asks the next connected device in round-robin
 * order for its RSSI, then handles the current state. A state switch bumps only totalTicks and
 * returns, so the new state sees stateMillis 0 on its next tick.
 */
package cn.dalbenor.ble;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

class DeviceSyncTask extends TimerTask {
    long tickPeriod = 100;//timer的tick周期
    SyncState state;//当前状态
    Timer timer;
    BleController controller;
    String lastAddress;
    /**
     * All durations are in milliseconds and are compared with stateTicks times tickPeriod, so they
     * resolve in 100 ms steps.
     */
    long scanDuration = 2000;
    long intervalDuration = 2000;
    long connectTimeout = 2000;
    long sendDuration = 2000;

    long stateTicks = 0;//当前状态 处理的tick
    long totalTicks =0;//系统累计tick 总数
    /**
     * At its default of 0, Scanning takes the branch that scans only while auto-connect devices
     * are waiting.
     */
    long scanCountdown = 0; //剩余的持续扫描时间，-1表示一直扫描

    enum SyncState{
        CheckingBluetoothStatus,
        TurningOnBluetooth,
        AddingServiceToMobileGatt,
        Scanning,
        Connecting,
        SendingData,
        ScanningInterval,//扫描停止后一段时间
    }
    /**
     * Example: with connected list [A, B, C], lastAddress B gives C, lastAddress C wraps to A, and
     * an address that is no longer connected restarts at A. Matching ignores case, and an empty
     * list returns null without touching lastAddress.
     */
    String nextAddress(){
        var list = controller.connectionManager.getConnectedDevices();
        if (list.size()== 0) return null;
        //如果 有lastAddress就找到它，然后查找下一个。如果到队尾，则使用列表头的那个（循环一圈）
        if (lastAddress != null ){
            int i;
            for (i=0; i<list.size(); i++){
                BleDevice device = list.get(i);
                if (device.deviceId.equalsIgnoreCase(lastAddress)){
                    if (i+1 >= list.size()) lastAddress = list.get(0).deviceId;
                    else lastAddress = list.get(i+1).deviceId;
                    return lastAddress;
                }
            }
            //到这里时已经循环完了，但是没查到lastAddress，这就返回列表第一个更新lastAddress
            lastAddress = list.get(0).deviceId;
            return lastAddress;

        }
        else{//没Last，就返回第1个
            lastAddress = list.get(0).deviceId;
            return lastAddress;
        }

    }
    public void start(BleController subject){
        controller =subject;
        state = SyncState.TurningOnBluetooth;
        // A TimerTask can be scheduled only once, and a second schedule call would throw
        // IllegalStateException; a repeated start still resets the controller and the state.
        if (timer==null){
            timer = new Timer();
            timer.scheduleAtFixedRate(this, 0, tickPeriod);
        }
    }
    void setState(SyncState toState){
        // Setting the current state again keeps stateTicks running, so that state's time limits
        // are not restarted.
        if (state != toState){
            state = toState;
            stateTicks = 0;
        }
    }
    @Override
    public void run() {
        long stateMillis = stateTicks * tickPeriod;
        long totalMillis = totalTicks * tickPeriod;
        //每500ms对一个作一次取样，这样50个连接作一轮读取需要25秒。////读取RSSI
        if (totalMillis % 500 == 0) {
            //以总时间作为刻度来精细控制读取RSSI的时间间隔，每500毫秒读一次
            var address = nextAddress();
            if (address != null) {
                var device = controller.getDevice(address);
                if (device != null && device.gatt != null) {
                    device.gatt.readRemoteRssi();
                }
            }
        }
        //切换状态后直接返回，这样新状态的tick从0开始计
        if (state == SyncState.CheckingBluetoothStatus){
            // Checks at stateMillis 0 and, while there is no adapter, every 30 seconds after that.
            // An enabled adapter goes straight to Scanning without setting up the GATT server
            // again.
            if (stateMillis % 30000 == 0){
                if (controller.bluetoothAdapter != null){
                    if (controller.bluetoothAdapter.isEnabled()) {
                        setState(SyncState.Scanning);
                        totalTicks += 1;
                        return;
                    }
                    else{
                        // TurningOnBluetooth then polls every 500 ms until isEnabled reports true.
                        controller.bluetoothAdapter.enable();
                        setState(SyncState.TurningOnBluetooth);
                        totalTicks += 1;
                        return;
                    }
                }
            }
        }
        else if (state == SyncState.TurningOnBluetooth){
            if (stateMillis % 500 == 0){
                if (controller.bluetoothAdapter != null) {
                    if (controller.bluetoothAdapter.isEnabled()) {
                        setState(SyncState.AddingServiceToMobileGatt);
                        totalTicks += 1;
                        return;
                    }
                }
            }
        }
        else if (state == SyncState.AddingServiceToMobileGatt){
            if (stateMillis==0){
                boolean ok = controller.openGattServer();
                // The result is only logged; Scanning follows whether or not the server opened.
                if (!ok) Log.d("DalbenorLog", "手机添加服务到gatt。。。失败 ！！！");
                setState(SyncState.Scanning);
                totalTicks += 1;
                return;
            }
        }
        else if (state == SyncState.Scanning){
            if (scanCountdown >0 || scanCountdown==-1) {
                if (!controller.isScanning()) controller.startScan();
                if (scanCountdown != -1) {
                    scanCountdown -= tickPeriod;
                    if (scanCountdown < 0) scanCountdown = 0;
                }
                if (stateMillis >= scanDuration) {
                    controller.stopScan();
                    setState(SyncState.Connecting);
                    totalTicks += 1;
                    return;
                }
            }
            else{//无连接的设备待连接的情况下，不需要扫描
                // Example: with one auto-connect device waiting, scanning starts at stateMillis 0
                // and stops at 2000 ms. With none waiting, the state moves to Connecting at once,
                // which moves on to SendingData on its next tick.
                if (controller.connectionManager.getAutoConnectDevices().size() > 0){
                    if (stateMillis >= scanDuration) {
                        controller.stopScan();
                        setState(SyncState.Connecting);
                        totalTicks += 1;
                        return;
                    }
                    else if (stateMillis==0)
                        controller.startScan();
                }
                else {
                    setState(SyncState.Connecting);
                    totalTicks += 1;
                    return;
                }
            }
        }
        else if (state == SyncState.Connecting){
            if (stateMillis >= connectTimeout) {
                setState(SyncState.SendingData);
                totalTicks += 1;
                return;
            }
            else{
                // The list is rebuilt every tick, so connectDevice is called again every 100 ms
                // for each device still Disconnected until connectTimeout passes.
                var waitingList = controller.connectionManager.getAutoConnectDevices();
                if (waitingList.size() > 0) {
                    for (var device : waitingList) {
                        controller.connectDevice(device.deviceId);
                    }
                }
                else {
                    setState(SyncState.SendingData);
                    totalTicks += 1;
                    return;
                }
            }
        }
        else if (state == SyncState.SendingData){
            if (stateMillis >= sendDuration) {
                setState(SyncState.Scanning);
                totalTicks += 1;
                return;
            }
            else{
                //每隔100毫秒发一个包
                if (totalMillis % 100 == 0){
                    MessageQueue queue = MessageQueue.getInstance();
                    if (queue.index >= queue.size()) queue.index = 0; //过了队尾就回到第一个
                    Packet packet = queue.current();
                    if (packet != null) {
                        if (BleService.isDeviceConnected(packet.address)){
                            controller.sendBytes(packet.address, packet.data);
                            MessageQueue.getInstance().removeCurrent();
                        }
                        else queue.index++; //设备未连接，包留在队列里，先发下一个
                    }
                }
                // An empty queue ends the send phase early and leads to the pause. If packets are
                // still waiting, the cycle returns to Scanning after sendDuration.
                if (MessageQueue.getInstance().size() == 0) {
                    setState(SyncState.ScanningInterval);
                    totalTicks += 1;
                    return;
                }
            }
        }
        else if (state == SyncState.ScanningInterval){
            if (stateMillis >= intervalDuration) {
                setState(SyncState.CheckingBluetoothStatus);
                totalTicks += 1;
                return;
            }
        }
        totalTicks += 1;//掌管整体时间刻度
        stateTicks += 1;//掌管子状态时间刻度
    }
}
