/*
 * Connection lifecycle states; BleDevice starts in Disconnected, and only Disconnected devices are
 * picked for auto-connect.
 */
package cn.dalbenor.ble;

public enum ConnectionState {
    Connecting,
    Connected,
    Disconnecting,
    Disconnected
}
