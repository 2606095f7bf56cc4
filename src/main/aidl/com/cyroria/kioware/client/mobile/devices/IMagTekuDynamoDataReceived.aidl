package com.cyroria.kioware.client.mobile.devices;

import com.cyroria.kioware.client.mobile.devices.MagTekuDynamoData;

interface IMagTekuDynamoDataReceived {
    void onDataReceived(in MagTekuDynamoData data);
}
