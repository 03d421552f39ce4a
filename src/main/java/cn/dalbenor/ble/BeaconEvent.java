/*
 * Carries one beacon notice to BeaconListener; BeaconTracker only sends it with found set to true.
 */
package cn.dalbenor.ble;

public class BeaconEvent{
    public String address;
    public boolean found;//新发现or已丢失
    public BeaconData beacon;//beacon对象
}
