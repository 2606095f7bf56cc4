package com.cyroria.kioware.client.mobile.devices;

interface StarPrinterConfigListener {
    void found(String portName);
    void done();
}
