package com.cyroria.kioware.client.mobile.devices;

interface NotboxShutdownListener {
    void doShutdown();
}
