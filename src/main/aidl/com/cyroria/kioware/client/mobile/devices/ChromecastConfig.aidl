package com.cyroria.kioware.client.mobile.devices;

import com.cyroria.kioware.client.mobile.devices.ChromecastConfigListener;

interface ChromecastConfig {
    void startListening(String app_id);
    void stopListening();
    Map getCachedList();
    void setListener(ChromecastConfigListener listener);
}
