/*
 * Static front end for one shared BleController. initialize creates the controller once, later
 * calls reuse it, and most other methods forward to it, doing nothing or returning a default while
 * it is null. Two pure helpers turn an RSSI reading into an estimated distance and into a level
 * from 0 to 5. sendText skips the controller and only queues UTF-8 bytes on MessageQueue.
 */
package cn.dalbenor.ble;

import android.content.Context;

import java.util.List;

public class BleService {

    /**
     * Once set it is kept, so later initialize calls return true without running setup again.
     */
    static volatile BleController controller;

    // Log-distance path loss model
    public static double rssiToDistance(int rssi, float measuredPower, int txPower) {
        // Taking absolute values makes the signs of rssi and txPower irrelevant. A reading weaker
        // than txPower gives a positive exponent and a distance above 1.
        int rssiLoss = Math.abs(rssi);

        // Example: rssi -69, txPower -59, measuredPower 2 gives (69 - 59) / 20 = 0.5, so a
        // distance of about 3.16.
        float exponent = (rssiLoss - Math.abs(txPower)) / (10.0F * measuredPower);
        double distance = Math.pow(10.0, exponent);
        return distance;
    }

    static List<DeviceListener> getDeviceListeners() {
        return (controller != null) ? controller.getDataListeners() : null;
    }

    public static void setScanInterval(long scanTime) {
        // Calls through without checking controller, so initialize must have run first.
        controller.setScanInterval(scanTime);
    }

    public static void registerListener(DeviceListener listener, boolean register) {
        if (controller != null) {
            controller.registerListener(listener, register);
        }
    }

    public static void addWhitelistName(String name) {
        if (controller != null) {
            controller.addToWhitelist(name);
        }
    }

    public static void sendText(String address, String message) {
        MessageQueue instance = MessageQueue.getInstance();
        // Only queues the packet and does not touch controller; sending is left to the code that
        // drains MessageQueue.
        instance.enqueueText(address, message);
    }

    public static void setConnected(String address, boolean requestConnect) {
        if (controller != null) {
            controller.setConnected(address, requestConnect);
        }
    }

    public static void setRssiSmoothing(boolean enabled, float[] weights) {
        if (controller != null) {
            controller.setRssiSmoothing(enabled, weights);
        }
    }

    /**
     * timeout is stored before controller.initialize runs, and useCustomHaptic is passed through
     * unchanged.
     */
    public static boolean initialize(Context context, boolean useCustomHaptic, int timeout) {
        boolean isOK = true;

        if (controller == null) {
            controller = new BleController();
            controller.timeout = timeout;
            isOK = controller.initialize(context, useCustomHaptic);
        }

        return isOK;
    }

    /**
     * Example: rssi -70, min -50, txPower -59 gives distance 11 and range 20, so ratio 0.45 and
     * level round(2.25) = 2. When min equals rssi the float division gives an infinity or NaN,
     * which Math.round and the clamps turn into 0 or 5.
     */
    public static int distanceToLevel(int rssi, float min, int txPower) {
        float distance = txPower - rssi;
        float range = min - rssi;
        float ratio = 1 - (distance / range);
        int level = Math.round(ratio * 5);
        if (level < 0) level = 0;
        if (level > 5) level = 5;

        return level;
    }

    public static BleDevice getDevice(String address) {
        return (controller != null) ? controller.getDevice(address) : null;
    }

    public static String getName() {
        String name = "";
        if (controller != null) name = controller.getName();
        return name;
    }

    /**
     * False when there is no controller or no RSSI smoother.
     */
    public static boolean isRssiSmoothingEnabled() {
        boolean enabled = (controller != null) && (controller.rssiSmoother != null);
        if (enabled) enabled = controller.rssiSmoother.isEnabled();
        return enabled;
    }

    public static boolean isDeviceConnected(String address) {
        return ConnectionState.Connected == getConnectionState(address);
    }

    /**
     * An unknown address and a missing controller both read as Disconnected.
     */
    public static ConnectionState getConnectionState(String address) {
        ConnectionState state = ConnectionState.Disconnected;
        BleDevice device = getDevice(address);
        if (device != null) {
            state = device.getState();
        }
        return state;
    }

    /**
     * Only stores the name, which getName returns.
     */
    public static void setName(String name){
        if (controller != null) {
            controller.setName(name);
        }
    }

    /**
     * Only removes the device's entry through removeDevice. It does not call disconnectDevice.
     */
    public static void disconnect(String address){
        if (controller != null) {
            controller.removeDevice(address);
        }
    }

}
