package com.cyroria.kioware.client.mobile.devices;

import com.cyroria.kioware.client.mobile.devices.NotboxChangeListener;
import com.cyroria.kioware.client.mobile.devices.NotboxCloseListener;
import com.cyroria.kioware.client.mobile.devices.NotboxShutdownListener;
import com.cyroria.kioware.client.mobile.devices.NotboxStatus;

interface Notbox {
    void setUrl(String url);
    void setShutdownListener(NotboxShutdownListener listener);
    void addChangeListener(NotboxChangeListener listener);
    void removeChangeListener(NotboxChangeListener listener);
    void relayControl(int relay, int mode);
    void setWatchdogInterval(int seconds);
    void setRelayDelay(int relay, int seconds);
    void setPingTimeout(int seconds);
    void setPingStart(int count);
    void setFailMax(int count);
    NotboxStatus getStatus();
    void close(int relay, NotboxCloseListener listener);
}
