/*
 * Holds the custom device-access permission name, laid out like Android's Manifest.permission.
 */
package com.cyroria.kioware.client.mobile.devices.support;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String DEVICE_ACCESS="com.cyroria.kioware.client.mobile.devices.DEVICE_ACCESS";
    }
}
