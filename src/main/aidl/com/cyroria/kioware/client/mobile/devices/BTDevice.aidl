package com.cyroria.kioware.client.mobile.devices;

import com.cyroria.kioware.client.mobile.devices.BTDeviceDataReceived;

interface BTDevice {
    void close(String address);
    boolean isAttemptingConnect(String address);
    boolean isDeviceConnected(String address);
    boolean open(String address, boolean secure);
    void setOnDataReceived(BTDeviceDataReceived listener);
    boolean sendBytes(String address, in byte[] data);
}
