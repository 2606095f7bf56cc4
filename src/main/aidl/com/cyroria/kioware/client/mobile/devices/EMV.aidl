package com.cyroria.kioware.client.mobile.devices;

import com.cyroria.kioware.client.mobile.devices.EMVListener;

interface EMV {
    void setListener(EMVListener listener);
    boolean isInitialized();
    boolean isConnected();
    boolean isBusy();
    String getLastResponse();
    boolean setParameters(String parameters);
    boolean connectToDevice();
    boolean processTransaction(String transaction);
    void cancelTransaction();
}
