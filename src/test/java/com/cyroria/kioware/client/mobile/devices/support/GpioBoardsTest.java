package com.cyroria.kioware.client.mobile.devices.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cyroria.kioware.client.mobile.devices.GPIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** GPIO boards that are not reached over USB. */
@RunWith(RobolectricTestRunner.class)
public class GpioBoardsTest {

    private final KioWareDeviceSvc service = Robolectric.buildService(KioWareDeviceSvc.class).create().get();

    @Test
    public void jr3399OpensAndRunsItsSysfsWritesThoughThisMachineHasNoPins() throws Exception {
        GPIO gpio = GPIO.Stub.asInterface(service.onBind(new Intent("JR3399GPIO")));
        UsbJobsTest.OpenResult open = new UsbJobsTest.OpenResult();
        gpio.open(open);
        assertEquals(Arrays.asList(true), open.results);
        assertTrue(gpio.isOpen());
        assertTrue(gpio.setPortIOStates(0x0F));
        assertTrue(gpio.setPortState(5, true));
        assertTrue(gpio.close());
    }
}
