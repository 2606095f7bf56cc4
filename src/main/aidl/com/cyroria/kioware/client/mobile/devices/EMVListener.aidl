package com.cyroria.kioware.client.mobile.devices;

interface EMVListener {
    void onInitialized(boolean success);
    void onConnected(boolean connected);
    void onTransactionComplete(String response);
}
