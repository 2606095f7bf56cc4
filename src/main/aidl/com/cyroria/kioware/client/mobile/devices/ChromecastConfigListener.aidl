package com.cyroria.kioware.client.mobile.devices;

interface ChromecastConfigListener {
    void deviceFound(String id, String name);
    void deviceRemoved(String id);
    void onError(String message);
}
