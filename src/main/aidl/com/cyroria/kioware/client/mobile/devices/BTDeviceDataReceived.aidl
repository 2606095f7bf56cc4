package com.cyroria.kioware.client.mobile.devices;

interface BTDeviceDataReceived {
    void onDataReceived(String address, in byte[] data);
}
