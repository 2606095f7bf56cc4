package com.cyroria.kioware.client.mobile.devices;

import com.cyroria.kioware.client.mobile.devices.OPN2002DataReceived;

interface OPN2002 {
    boolean isDeviceConnected();
    boolean isAttemptingConnect();
    boolean open(String address, boolean secure);
    void close();
    void setOnDataReceived(OPN2002DataReceived listener);
}
