/*
 * Supplies the service and characteristic UUIDs, each parsed from a literal after a
 * single-character replace. UUID.fromString throws IllegalArgumentException if the text is not in
 * UUID form, and every call builds a new UUID object.
 */
package cn.dalbenor.ble;

import java.util.UUID;

class BleUuids {
    static final UUID serviceUuid() {
        return UUID.fromString("6e400001-b5z3-f393-e0z9-e50e24dccz9e".replace('z','a'));
    }
    static final UUID rxCharUuid() {
        return UUID.fromString("6e400002-b5z3-f393-e0z9-e50e24dccz9e".replace('z','a'));
    }
    static final UUID txCharUuid() {
        return UUID.fromString("6e400003-b5z3-f393-e0z9-e50e24dccz9e".replace('z','a'));
    }
    static final UUID extraCharUuid() {
        return UUID.fromString("00002a02-0000-1000-8000-00805fab34fb".replace('a','9'));
    }
}
