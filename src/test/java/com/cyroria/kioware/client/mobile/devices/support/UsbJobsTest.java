package com.cyroria.kioware.client.mobile.devices.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.cyroria.kioware.client.mobile.devices.GPIO;
import com.cyroria.kioware.client.mobile.devices.GPIOChangeListener;
import com.cyroria.kioware.client.mobile.devices.ProxSonar;
import com.cyroria.kioware.client.mobile.devices.ProxSonarWithinRangeListener;
import com.cyroria.kioware.client.mobile.devices.USBOpenListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** USB jobs; the device's side is played through {@link UsbTestDevice}. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTestDevice.class)
public class UsbJobsTest {

    private final KioWareDeviceSvc service = Robolectric.buildService(KioWareDeviceSvc.class).create().get();

    static class OpenResult extends USBOpenListener.Stub {
        final List<Boolean> results = new ArrayList<>();

        @Override
        public void onOpen(boolean opened) {
            results.add(opened);
        }
    }

    @Test
    public void proxSonarTellsWhetherEachReadingIsWithinRange() throws Exception {
        UsbTestDevice.attach(0x0403, 0x6001, written -> new byte[0]);
        ProxSonar sonar = ProxSonar.Stub.asInterface(service.onBind(new Intent("ProxSonar")));
        OpenResult open = new OpenResult();
        sonar.open(open);
        assertEquals(Arrays.asList(true), open.results);

        List<Boolean> withinRange = new ArrayList<>();
        sonar.setWithinRangeListener(new ProxSonarWithinRangeListener.Stub() {
            @Override
            public void onWithinRange(boolean within) {
                withinRange.add(within);
            }
        }, 60);
        // Each packet starts with the FTDI chip's two status bytes.
        UsbTestDevice.send("\u0001\u0060R045 P1\r".getBytes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        UsbTestDevice.send("\u0001\u0060R075 P1\r".getBytes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList(true, false), withinRange);
        assertTrue(sonar.close());
    }

    /** A Numato board: echoes each command, then its value, then the `>` prompt. */
    static class NumatoBoard implements UsbTestDevice.Device {
        volatile long levels;

        @Override
        public byte[] answer(byte[] written) {
            String command = new String(written).trim();
            String value = "";
            if (command.startsWith("gpio writeall ")) {
                levels = Long.parseLong(command.substring(14), 16);
            } else if (command.equals("gpio readall")) {
                value = String.format("%08x\r\n", levels);
            } else if (command.startsWith("adc read ")) {
                value = (100 * Integer.parseInt(command.substring(9))) + "\r\n";
            }
            return (new String(written) + "\n" + value + ">").getBytes();
        }
    }

    @Test
    public void numatoBoardWritesReadsAndReportsDebouncedChanges() throws Exception {
        NumatoBoard board = new NumatoBoard();
        UsbTestDevice.attach(0x2A19, 0x0802, board);
        GPIO gpio = GPIO.Stub.asInterface(service.onBind(new Intent("NumatoGPIO")));
        OpenResult open = new OpenResult();
        gpio.open(open);
        assertEquals(Arrays.asList(true), open.results);

        assertTrue(gpio.setPortStates(0x05));
        assertEquals(0x05, board.levels);
        assertTrue(gpio.getPortState(2));
        assertFalse(gpio.getPortState(1));
        assertEquals(300, gpio.readVoltage(3));

        List<Long> changes = new ArrayList<>();
        long[] changedAt = new long[1];
        gpio.addChangeListener(new GPIOChangeListener.Stub() {
            public int getPin() { return 4; }
            public int getType() { return 0; }
            public long getDbcMs() { return 200; }
            public int getDigTrig() { return 1; }
            public double getAnalogMin() { return 0; }
            public double getAnalogMax() { return 0; }
            public void onChange(long value) {
                changes.add(value);
                changedAt[0] = SystemClock.uptimeMillis();
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Thread.sleep(100);
        long raisedAt = SystemClock.uptimeMillis();
        board.levels |= 1 << 4;
        for (int i = 0; i < 100 && changes.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList(1L), changes);
        assertTrue(changedAt[0] - raisedAt >= 200);
        assertTrue(gpio.close());
    }
}
