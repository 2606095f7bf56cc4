package com.cyroria.kioware.client.mobile.devices;

interface RapidDoc {
    void setMinPercent(double percent);
    void setMaxPercent(double percent);
    void mute(boolean mute);
    void setVolume(double percent);
}
