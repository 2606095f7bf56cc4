package com.cyroria.kioware.client.mobile.devices;

import com.cyroria.kioware.client.mobile.devices.ProxSonarWithinRangeListener;
import com.cyroria.kioware.client.mobile.devices.USBOpenListener;

interface ProxSonar {
    void open(USBOpenListener listener);
    boolean isOpen();
    void setWithinRangeListener(ProxSonarWithinRangeListener listener, int distanceInch);
    boolean close();
}
