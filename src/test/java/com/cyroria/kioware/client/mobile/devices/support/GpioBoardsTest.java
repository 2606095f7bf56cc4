package com.cyroria.kioware.client.mobile.devices.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyroria.kioware.client.mobile.devices.GPIO;
import com.cyroria.kioware.client.mobile.devices.GPIOChangeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** GPIO boards that are not reached over USB. */
@RunWith(RobolectricTestRunner.class)
public class GpioBoardsTest {

    private final KioWareDeviceSvc service = Robolectric.buildService(KioWareDeviceSvc.class).create().get();

    /** A file of a sysfs pin, on the tmpfs that the README's test command mounts on /sys/class. */
    private static Path pinFile(int gpio, String file) {
        return Paths.get("/sys/class/gpio/gpio" + gpio, file);
    }

    /** The word a sysfs pin file holds. */
    private static String pinWord(int gpio, String file) throws Exception {
        return new String(Files.readAllBytes(pinFile(gpio, file))).trim();
    }

    /**
     * A digital listener, without debounce, for one port going high. A poll reads the pins before
     * it asks the listener for its pin, so {@code polls} counts the polls that have read them.
     */
    static class HighListener extends GPIOChangeListener.Stub {
        final int pin;
        final AtomicInteger polls = new AtomicInteger();
        final List<Long> changes = new CopyOnWriteArrayList<>();

        HighListener(int pin) { this.pin = pin; }
        public int getPin() { polls.incrementAndGet(); return pin; }
        public int getType() { return 0; }
        public long getDbcMs() { return 0; }
        public int getDigTrig() { return 1; }
        public double getAnalogMin() { return 0; }
        public double getAnalogMax() { return 0; }
        public void onChange(long value) { changes.add(value); }
    }

    @Test
    public void jr3399WritesDirectionsAndLevelsIntoSysfsAndReadsLevelsBack() throws Exception {
        // Lay the board's pins, with files that only the service's writes fill.
        for (int gpio = 64; gpio <= 71; gpio++) {
            Files.createDirectories(pinFile(gpio, "value").getParent());
            Files.write(pinFile(gpio, "value"), new byte[0]);
            Files.write(pinFile(gpio, "direction"), new byte[0]);
        }
        GPIO gpio = UsbDevicesTest.openGpio(service, "JR3399GPIO");

        assertTrue(gpio.setPortIOStates(0x0F));
        assertTrue(gpio.setPortStates(0x05));
        assertTrue(gpio.setPortState(7, true));
        assertFalse(gpio.setPortState(8, true));
        List<String> directions = new ArrayList<>();
        StringBuilder levels = new StringBuilder();
        for (int port = 0; port < 8; port++) {
            directions.add(pinWord(64 + port, "direction"));
            levels.append(pinWord(64 + port, "value"));
        }
        assertEquals(Arrays.asList("in", "in", "in", "in", "out", "out", "out", "out"), directions);
        assertEquals("10100001", levels.toString());

        // The board raises port 1 (gpio65): the next poll shows it.
        Files.write(pinFile(65, "value"), "1\n".getBytes());
        UsbDevicesTest.pollUntil(() -> gpio.getPortStates() == 0x87);
        assertEquals(0x87, gpio.getPortStates());

        // A pin that reads nothing fails the whole read: a listener waiting for port 3 to go
        // high hears nothing until it does.
        HighListener listener = new HighListener(3);
        gpio.addChangeListener(listener);
        UsbDevicesTest.pollUntil(() -> listener.polls.get() > 0);
        Files.write(pinFile(64, "value"), new byte[0]);
        int polled = listener.polls.get();
        UsbDevicesTest.pollUntil(() -> listener.polls.get() > polled + 1);
        assertTrue(listener.changes.isEmpty());
        Files.write(pinFile(64, "value"), "1\n".getBytes());
        Files.write(pinFile(67, "value"), "1\n".getBytes());
        UsbDevicesTest.pollUntil(() -> !listener.changes.isEmpty());
        assertEquals(Arrays.asList(1L), listener.changes);
        assertTrue(gpio.close());
    }

    @Test
    public void tinkerBoardSetsAndReadsPinsAndPwmDuty() throws Exception {
        GPIO gpio = UsbDevicesTest.openGpio(service, "TinkerBoardGPIO");

        // A digital listener on a port past 31 hears that port go high.
        HighListener listener = new HighListener(35);
        gpio.addChangeListener(listener);
        UsbDevicesTest.pollUntil(() -> listener.polls.get() > 0);
        assertTrue(gpio.setPortState(35, true));
        UsbDevicesTest.pollUntil(() -> !listener.changes.isEmpty());
        assertEquals(Arrays.asList(1L), listener.changes);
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
