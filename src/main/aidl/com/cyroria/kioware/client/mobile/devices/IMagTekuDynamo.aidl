package com.cyroria.kioware.client.mobile.devices;

import com.cyroria.kioware.client.mobile.devices.IMagTekuDynamoDataReceived;

interface IMagTekuDynamo {
    boolean openBLEDevice(String BTAddress);
    boolean openBLEEMVDevice(String BTAddress);
    boolean openBLEEMVTDevice(String BTAddress);
    boolean openBluetoothDevice(String BTAddress);
    boolean openAudioDevice();
    boolean openUSBDevice();
    void closeDevice();
    boolean isDeviceConnected();
    void setOnDataReceivedListener(IMagTekuDynamoDataReceived listener);
    long getBatteryLevel();
    int getDeviceType();
    String getFirmware();
    String getMagTekDeviceSerial();
    String getSDKVersion();
}
