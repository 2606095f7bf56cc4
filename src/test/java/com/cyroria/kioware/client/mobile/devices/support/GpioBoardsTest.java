package com.cyroria.kioware.client.mobile.devices.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyroria.kioware.client.mobile.devices.GPIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** GPIO boards that are not reached over USB. */
@RunWith(RobolectricTestRunner.class)
public class GpioBoardsTest {

    private final KioWareDeviceSvc service = Robolectric.buildService(KioWareDeviceSvc.class).create().get();

    @Test
    public void jr3399OpensAndRunsItsSysfsWritesThoughThisMachineHasNoPins() throws Exception {
        GPIO gpio = UsbJobsTest.openGpio(service, "JR3399GPIO");
        assertTrue(gpio.isOpen());
        assertTrue(gpio.setPortIOStates(0x0F));
        assertTrue(gpio.setPortState(5, true));
        assertTrue(gpio.close());
    }

    @Test
    public void tinkerBoardSetsAndReadsPinsAndPwmDuty() throws Exception {
        GPIO gpio = UsbJobsTest.openGpio(service, "TinkerBoardGPIO");

        assertTrue(gpio.setPortState(35, true));
        for (int i = 0; i < 100 && !gpio.getPortState(35); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(1L << 35, gpio.getPortStates());
        // Port 31 is pin 32, hardware PWM: a duty of 50 % is 128 of 255.
        assertTrue(gpio.setPortDutyCycle(31, 50));
        assertEquals(128, gpio.readVoltage(31));
        // Other pins run software PWM at the duty itself.
        assertTrue(gpio.setPortDutyCycle(4, 30));
        assertEquals(30, gpio.readVoltage(4));

        // The pin table outlives the test: clear what was set.
        assertTrue(gpio.setPortStates(0));
        assertTrue(gpio.setPortDutyCycle(31, 0));
        assertTrue(gpio.setPortDutyCycle(4, 0));
        assertTrue(gpio.close());
    }
}
