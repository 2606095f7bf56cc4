/*
 * Runs one full client session against a simulated ACS reader. It attaches a USB device and places
 * a tag on it, creates the device service through Robolectric, and binds with the ACSACR122U
 * action. It then opens the reader, prints its name, tag type and UID, closes it and removes the
 * tag. The only assertion is that openDevice succeeds; the printed values are not checked.
 */
package com.cyroria.kioware.client.mobile.devices;

import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.acs.smartcard.Reader;
import com.cyroria.kioware.client.mobile.devices.support.KioWareDeviceSvc;
import com.cyroria.kioware.client.mobile.devices.support.UsbTestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start, run by Robolectric (see the README): a client app binds the device service
 * for the ACS reader and reads the tag lying on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleClient {

    @Test
    public void readTagOnAcsReader() throws Exception {
        // The world's part: an ACS reader on USB, with a tag placed on it.
        UsbDevice readerDevice = UsbTestDevice.attach(0x072F, 0x2200, written -> new byte[0]);
        Reader.placeTag(readerDevice, new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3});

        // The client's part: Android creates the service and hands back its binder.
        KioWareDeviceSvc service = Robolectric.buildService(KioWareDeviceSvc.class).create().get();
        // The intent's action must equal the DeviceTypes constant name, here ACSACR122U, to select
        // that device's binder.
        IACSACR122U acs = IACSACR122U.Stub.asInterface(service.onBind(new Intent("ACSACR122U")));
        if (!acs.openDevice()) {
            throw new AssertionError("No ACS reader to open");
        }
        System.out.println("Reader: " + acs.getReaderName());
        System.out.println("Tag type: " + acs.getTagType());
        StringBuilder uid = new StringBuilder();
        for (byte b : acs.getUID()) {
            // Prints each UID byte as two uppercase hex digits. If getUID returns the placed
            // bytes, the line reads 04A1B2C3, since %X treats a negative Byte as unsigned.
            uid.append(String.format("%02X", b));
        }
        System.out.println("UID: " + uid);
        acs.closeDevice();
        Reader.removeTag(readerDevice);
    }
}
