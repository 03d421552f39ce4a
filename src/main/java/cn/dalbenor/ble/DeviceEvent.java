/*
 * Found or lost notice for DeviceListener; on loss only address is set and device is null.
 */
package cn.dalbenor.ble;

public class DeviceEvent{
  public String address;
  public boolean found;//新发现or已丢失
  public BleDevice device;//新bleDevice对象
}
