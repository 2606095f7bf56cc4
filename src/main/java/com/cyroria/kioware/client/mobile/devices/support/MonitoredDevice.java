/*
 * Implemented by devices that hand out MonitoredDeviceData when asked.
 */
package com.cyroria.kioware.client.mobile.devices.support;

import com.cyroria.kioware.client.mobile.devices.MonitoredDeviceData;

public interface MonitoredDevice {
    public MonitoredDeviceData getMonitoredDeviceData();
}
