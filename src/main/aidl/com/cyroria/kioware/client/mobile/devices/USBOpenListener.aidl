package com.cyroria.kioware.client.mobile.devices;

interface USBOpenListener {
    void onOpen(boolean opened);
}
