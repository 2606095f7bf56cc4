package com.cyroria.kioware.client.mobile.devices;

interface NotboxCloseListener {
    void onClose();
}
