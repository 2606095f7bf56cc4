package com.cyroria.kioware.client.mobile.devices;

interface IACSACR122UCardPresentChanged {
    void onCardPresentChanged(boolean cardPresent);
}
