package com.cyroria.kioware.client.mobile.devices;

import com.cyroria.kioware.client.mobile.devices.WattboxChangeListener;
import com.cyroria.kioware.client.mobile.devices.WattboxStatus;

interface Wattbox {
    void setIp(String ip);
    void setAuthorization(String auth, String pass);
    void sendControlCommand(int outlet, int mode);
    WattboxStatus getStatus();
    void addChangeListener(WattboxChangeListener listener);
    void removeChangeListener(WattboxChangeListener listener);
}
