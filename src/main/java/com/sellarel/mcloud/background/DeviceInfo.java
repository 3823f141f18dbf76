/*
 * Mutable per-device record the service keeps, one per DeviceType.
 */
package com.sellarel.mcloud.background;

/**
 * 为内部类提供的设备校准状态
 * 
 */
public class DeviceInfo {
	public String mDeviceAddr;
	public String mDeviceFilter;
	public DeviceType mDeviceType;
	public MMeasureService.State mDeviceState;
}
