package com.cyroria.kioware.client.mobile.devices;

interface OPN2002DataReceived {
    void onDataReceived(in byte[] data);
}
