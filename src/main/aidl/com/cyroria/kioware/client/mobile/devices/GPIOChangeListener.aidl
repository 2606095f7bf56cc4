package com.cyroria.kioware.client.mobile.devices;

interface GPIOChangeListener {
    int getPin();
    int getType();
    long getDbcMs();
    int getDigTrig();
    double getAnalogMin();
    double getAnalogMax();
    void onChange(long value);
}
