package com.cyroria.kioware.client.mobile.devices;

interface NotboxChangeListener {
    int getThresType();
    double getMinValue();
    double getMaxValue();
    long getDbcMs();
    void onChange(double value);
}
