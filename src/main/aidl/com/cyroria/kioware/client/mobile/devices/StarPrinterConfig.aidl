package com.cyroria.kioware.client.mobile.devices;

import com.cyroria.kioware.client.mobile.devices.StarPrinterConfigListener;

interface StarPrinterConfig {
    void getDeviceList(StarPrinterConfigListener listener);
}
