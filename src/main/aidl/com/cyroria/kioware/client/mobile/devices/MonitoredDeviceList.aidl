package com.cyroria.kioware.client.mobile.devices;

import com.cyroria.kioware.client.mobile.devices.MonitoredDeviceData;

interface MonitoredDeviceList {
    MonitoredDeviceData[] getDevices();
}
