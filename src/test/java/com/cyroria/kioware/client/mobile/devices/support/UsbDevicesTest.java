package com.cyroria.kioware.client.mobile.devices.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import com.cyroria.kioware.client.mobile.devices.GPIO;
import com.cyroria.kioware.client.mobile.devices.GPIOChangeListener;
import com.cyroria.kioware.client.mobile.devices.IACSACR122U;
import com.cyroria.kioware.client.mobile.devices.IACSACR122UCardPresentChanged;
import com.cyroria.kioware.client.mobile.devices.NFCTagTypes;
import com.cyroria.kioware.client.mobile.devices.ProxSonar;
import com.cyroria.kioware.client.mobile.devices.ProxSonarWithinRangeListener;
import com.cyroria.kioware.client.mobile.devices.USBOpenListener;
import com.acs.smartcard.Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** USB devices; the device's side is played through {@link UsbTestDevice}. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTestDevice.class)
public class UsbDevicesTest {

    private final KioWareDeviceSvc service = Robolectric.buildService(KioWareDeviceSvc.class).create().get();

    static class OpenResult extends USBOpenListener.Stub {
        final List<Boolean> results = new ArrayList<>();

        @Override
        public void onOpen(boolean opened) {
            results.add(opened);
        }
    }

    /** Binds the GPIO binder of the action and opens its board, which must report success. */
    static GPIO openGpio(KioWareDeviceSvc service, String action) throws Exception {
        GPIO gpio = GPIO.Stub.asInterface(service.onBind(new Intent(action)));
        OpenResult open = new OpenResult();
        gpio.open(open);
        assertEquals(Arrays.asList(true), open.results);
        return gpio;
    }

    /** Lets a board's poll run (it waits on the main looper's clock) until {@code done} holds. */
    static void pollUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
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

    /** A Numato board: echoes each command, then its value, then the `>` prompt; a silent one answers nothing. */
    static class NumatoBoard implements UsbTestDevice.Device {
        volatile long levels;
        volatile boolean silent;

        @Override
        public byte[] answer(byte[] written) {
            if (silent) {
                return new byte[0];
            }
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
        GPIO gpio = openGpio(service, "NumatoGPIO");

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

        // A board that stops answering: a call comes back, with no reading.
        board.silent = true;
        long[] voltage = new long[1];
        Thread call = new Thread(() -> {
            try {
                voltage[0] = gpio.readVoltage(3);
            } catch (RemoteException e) {
                voltage[0] = 0;
            }
        });
        call.start();
        call.join(5000);
        assertFalse(call.isAlive());
        assertEquals(-1, voltage[0]);
        assertTrue(gpio.close());
    }

    @Test
    public void acsReaderAuthenticatesWritesAndReadsATag() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.DEVICE_ACCESS);
        UsbDevice readerDevice = UsbTestDevice.attach(0x072F, 0x2200, written -> new byte[0]);
        IACSACR122U acs = IACSACR122U.Stub.asInterface(service.onBind(new Intent("ACSACR122U")));
        assertTrue(acs.openDevice());
        assertEquals("product", acs.getReaderName());
        List<Boolean> cardPresent = new ArrayList<>();
        acs.setOnCardPresentChanged(new IACSACR122UCardPresentChanged.Stub() {
            @Override
            public void onCardPresentChanged(boolean present) {
                cardPresent.add(present);
            }
        });
        byte[] uid = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3};
        Reader.placeTag(readerDevice, uid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true), cardPresent);

        assertArrayEquals(uid, acs.getUID());
        assertEquals(NFCTagTypes.Mifare1K, acs.getTagType());
        byte[] transportKey = {-1, -1, -1, -1, -1, -1};
        assertTrue(acs.loadAuthKeyA(transportKey));
        assertTrue(acs.authenticateBlockWithKeyA(4));
        byte[] written = "sixteen bytes ok".getBytes();
        assertTrue(acs.writeBlock(4, written));
        byte[] read = new byte[16];
        assertTrue(acs.readBlock(4, read));
        assertArrayEquals(written, read);

        // A wrong key fails, and the sector is no longer readable.
        assertTrue(acs.loadAuthKeyA(new byte[] {1, 2, 3, 4, 5, 6}));
        assertFalse(acs.authenticateBlockWithKeyA(4));
        assertFalse(acs.readBlock(4, read));

        Reader.removeTag(readerDevice);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true, false), cardPresent);
        acs.closeDevice();
        assertFalse(acs.isDeviceOpened());
    }

    /**
     * An Arduino board with the GPIO firmware: answers each framed command with its echo, status 00
     * and the command's data (status 01 for a port past 63), and each bootloader command with its
     * echo and status 00.
     */
    static class ArduinoBoard implements UsbTestDevice.Device {
        volatile long levels;
        final int[] duty = new int[64];
        final List<Integer> bootloaderCommands = new ArrayList<>();

        @Override
        public byte[] answer(byte[] written) {
            int command = written[5] & 0xFF;
            byte[] data = Arrays.copyOfRange(written, 6, written.length - 1);
            byte status = 0;
            byte[] reply = new byte[0];
            switch (command) {
                case 0x41: reply = "GPIO 1.0".getBytes(); break;
                case 0x42: reply = java.nio.ByteBuffer.allocate(8).putLong(levels).array(); break;
                case 0x44: levels = java.nio.ByteBuffer.wrap(data).getLong(); break;
                case 0x45:
                    if (data[0] > 63) {
                        status = 1;
                    } else if (data[1] == 1) {
                        levels |= 1L << data[0];
                    } else {
                        levels &= ~(1L << data[0]);
                    }
                    break;
                case 0x46: duty[data[0]] = data[1]; break;
                case 0x47: reply = new byte[] {(byte) duty[data[0]]}; break;
                case 0x48: reply = new byte[] {0x01, (byte) (0x20 + data[0])}; break;
                default: bootloaderCommands.add(command);
            }
            return frame(written[1], command, status, reply);
        }

        static byte[] frame(byte sequence, int command, byte status, byte[] data) {
            byte[] frame = new byte[data.length + 8];
            frame[0] = 0x1B;
            frame[1] = sequence;
            frame[3] = (byte) (data.length + 2);
            frame[4] = 0x0E;
            frame[5] = (byte) command;
            frame[6] = status;
            System.arraycopy(data, 0, frame, 7, data.length);
            for (int i = 0; i < frame.length - 1; i++) {
                frame[frame.length - 1] ^= frame[i];
            }
            return frame;
        }
    }

    @Test
    public void arduinoBoardWritesReadsFramesAndFlashesFirmware() throws Exception {
        ArduinoBoard board = new ArduinoBoard();
        UsbTestDevice.attach(0x2341, 0x0042, board);
        GPIO gpio = openGpio(service, "ArduinoGPIO");
        assertEquals("{\"version\": \"GPIO 1.0\"}", gpio.getDeviceInfo());

        assertTrue(gpio.setPortStates(0x05));
        assertTrue(gpio.setPortState(40, true));
        assertEquals(0x05 | 1L << 40, board.levels);
        // A port the board refuses.
        assertFalse(gpio.setPortState(70, true));
        assertTrue(gpio.setPortDutyCycle(6, 40));
        assertEquals(40, gpio.getPortDutyCycle(6));
        assertEquals(0x0123, gpio.readVoltage(3));

        // The board's own level change shows after a poll.
        board.levels = 1L << 9;
        pollUntil(() -> gpio.getPortState(9));
        assertEquals(1L << 9, gpio.getPortStates());

        byte[] command = gpio.buildCommand(0x42, new byte[] {1});
        assertEquals(Arrays.asList((byte) 0x1B, (byte) 0x00, (byte) 0x02, (byte) 0x0E, (byte) 0x42, (byte) 0x01),
                Arrays.asList(command[0], command[2], command[3], command[4], command[5], command[6]));
        assertEquals((byte) (command[0] ^ command[1] ^ 0x02 ^ 0x0E ^ 0x42 ^ 0x01), command[7]);
        // An unknown command becomes GET_DEVICE_INFO.
        assertEquals(0x41, gpio.buildCommand(0x99, null)[5]);
        byte[] reply = gpio.writeReadBytes(gpio.buildCommand(0x41, null));
        assertArrayEquals(ArduinoBoard.frame(reply[1], 0x41, (byte) 0, "GPIO 1.0".getBytes()), reply);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertFalse(gpio.flashFirmware());
        try (FileWriter hex = new FileWriter(new File(DeviceLibUtils.getStorageDir(null), "ArduinoGPIO.hex"))) {
            hex.write(":100000000C9434000C9446000C9446000C9446006A\n:00000001FF\n");
        }
        assertTrue(gpio.flashFirmware());
        // Sign on, enter programming mode, load address, program the page, leave programming mode.
        assertEquals(Arrays.asList(0x01, 0x10, 0x06, 0x13, 0x11), board.bootloaderCommands);

        // An image of 130 pages from 0x100 on, a byte at the start of each: every page is
        // programmed, past 127 commands, from the address loaded first.
        StringBuilder image = new StringBuilder();
        for (int page = 1; page <= 130; page++) {
            // One data byte (the page number) at page * 256; the checksum makes the bytes sum to 0.
            int sum = 1 + page + page;
            image.append(String.format(":01%04X00%02X%02X\n", page * 256, page, -sum & 0xFF));
        }
        try (FileWriter hex = new FileWriter(new File(DeviceLibUtils.getStorageDir(null), "ArduinoGPIO.hex"))) {
            hex.write(image + ":00000001FF\n");
        }
        board.bootloaderCommands.clear();
        assertTrue(gpio.flashFirmware());
        assertEquals(Arrays.asList(0x01, 0x10, 0x06, 0x13), board.bootloaderCommands.subList(0, 4));
        assertEquals(130, Collections.frequency(board.bootloaderCommands, 0x13));
        assertTrue(gpio.close());
    }
}
