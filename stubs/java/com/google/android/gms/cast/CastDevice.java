// Stand-in for the Google Cast SDK's com.google.android.gms.cast.CastDevice (Play services, not
// served here): a cast device on the network, carried in a MediaRouter route's extras.
package com.google.android.gms.cast;

import android.os.Bundle;

/**
 * Only the id and the friendly name are kept here; the real CastDevice also carries the device's
 * address, model, icons and capabilities.
 */
public class CastDevice {
    private static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.EXTRA_DEVICE_ID";
    private static final String EXTRA_FRIENDLY_NAME = "com.google.android.gms.cast.EXTRA_FRIENDLY_NAME";

    private final String mDeviceId;
    private final String mFriendlyName;

    /**
     * Made by the MediaRouter stand-in's announce hook.
     */
    public CastDevice(String deviceId, String friendlyName) {
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || !extras.containsKey(EXTRA_DEVICE_ID)) {
            return null;
        }
        return new CastDevice(extras.getString(EXTRA_DEVICE_ID), extras.getString(EXTRA_FRIENDLY_NAME));
    }

    public void putInBundle(Bundle extras) {
        extras.putString(EXTRA_DEVICE_ID, mDeviceId);
        extras.putString(EXTRA_FRIENDLY_NAME, mFriendlyName);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }
}
