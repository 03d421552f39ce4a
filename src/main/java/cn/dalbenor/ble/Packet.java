/*
 * Holds one queued outgoing message: target address, payload and processed flag.
 */
package cn.dalbenor.ble;

class Packet{
    public String address;
    public byte[] data;
    public boolean processed;
}
