package com.cyroria.kioware.client.mobile.devices;

interface ProxSonarWithinRangeListener {
    void onWithinRange(boolean withinRange);
}
