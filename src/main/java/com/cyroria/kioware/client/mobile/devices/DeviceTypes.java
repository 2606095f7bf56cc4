/*
 * Maps a bind Intent's action to a device service type by exact, case-sensitive match against the
 * constant names, with Unknown as the answer for anything that does not match.
 */
package com.cyroria.kioware.client.mobile.devices;

import android.content.Intent;

/**
 * Device services that can be bound; the bind intent's action is the constant's name.
 */
public enum DeviceTypes {
    Unknown,
    MonitoredDeviceList,
    StarPrinter,
    KWChromecast,
    MagTekuDynamo,
    ACSACR122U,
    OPN2002,
    BTDevice,
    CreditCallCardEase,
    EMV,
    ProxSonar,
    NumatoGPIO,
    ArduinoGPIO,
    TinkerBoardGPIO,
    JR3399GPIO,
    RapidDoc,
    Wattbox,
    Notbox;

    /**
     * A null intent, a null action or an action equal to no constant name gives Unknown rather
     * than an exception; for example, action "starprinter" gives Unknown because equals is
     * case-sensitive.
     */
    public static DeviceTypes fromIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return Unknown;
        }
        String action = intent.getAction();
        for (DeviceTypes type : values()) {
            if (type.name().equals(action)) {
                return type;
            }
        }
        return Unknown;
    }
}
