package com.cyroria.kioware.client.mobile.devices;

interface WattboxChangeListener {
    long getDbcMs();
    int getTrigType();
    int getThresType();
    double getMinValue();
    double getMaxValue();
    void onChange(double value);
}
