/*
 * Drives GPIO on a USB-attached board through a request/reply exchange. Every public operation
 * takes the instance lock and checks the inherited open flag, then calls sendCommand. sendCommand
 * frames the request with buildCommand, which takes the next sequence number, and exchanges it
 * with writeRead, which does a bulk write and then reads until a whole frame arrives or about 1 s
 * passes. sendCommand then checks checksum, sequence, token, command echo and status, and hands
 * back only the reply data. The setters update the inherited portStates and portIOStates caches
 * only after an OK reply. updateFirmware holds the same lock while it lends the connection to the
 * programmer.
 */
package com.cyroria.kioware.client.mobile.devices.support.gpio;

import android.content.Context;

import com.cyroria.kioware.client.mobile.devices.support.DeviceLibUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/**
 * An Arduino Mega 2560 running the GPIO firmware, over USB bulk endpoints. Commands and replies
 * are framed as `ArduinoProgrammer` frames its messages: start byte, sequence byte, big-endian body
 * length, token, body, then the XOR of all preceding bytes. A command's body is the command byte
 * and its data; a reply's body is the command byte echoed, a status byte (0 is OK) and the reply
 * data. Multi-byte values are big-endian. The firmware is programmed with `ArduinoProgrammer`.
 */
public class ArduinoGPIOBoard extends GPIOBoard {
    /**
     * Every frame starts with MESSAGE_START and carries TOKEN at offset 4, and sendCommand rejects
     * replies whose token differs.
     */
    private static final byte MESSAGE_START = 27;
    private static final byte TOKEN = 14;
    private static final byte STATUS_OK = 0;
    /**
     * Looked up by this exact name in the directory from DeviceLibUtils.getStorageDir;
     * updateFirmware fails when no regular file by that name is there.
     */
    private static final String FIRMWARE_FILE = "ArduinoGPIO.hex";

    /**
     * Incremented once per frame, and its low byte goes in the frame header. Replies must echo it.
     */
    private int cmdSeq = 0;

    /**
     * The firmware's commands. Their values lie apart from the bootloader's (`ArduinoProgrammer`),
     * which reads the same frames.
     */
    public enum Command {
        GET_DEVICE_INFO(0x41),     // reply data: the firmware's info text (ASCII)
        READ_ALL(0x42),            // reply data: 8-byte level mask
        SET_PORT_IO_STATES(0x43),  // data: 8-byte direction mask, a set bit is an input
        SET_PORT_STATES(0x44),     // data: 8-byte level mask
        SET_PORT_STATE(0x45),      // data: port, level (0 or 1)
        SET_PORT_DUTY_CYCLE(0x46), // data: port, duty percent
        GET_PORT_DUTY_CYCLE(0x47), // data: port; reply data: duty percent
        READ_VOLTAGE(0x48);        // data: port; reply data: 2-byte 10-bit ADC count
        private int value;

        public int getValue() { return value; }

        Command(int value) {
            this.value = value;
        }
        /**
         * Unknown values fall back to `GET_DEVICE_INFO`.
         */
        public static Command fromInt(int val) {
            // A linear scan over the eight constants. Because of the fallback, a value matching no
            // constant never throws.
            for (Command command: Command.values()) {
                if (command.value == val) {
                    return command;
                }
            }
            return GET_DEVICE_INFO;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Constructor + Initialization
    ///////////////////////////////////////////////////////////////////////////////////

    public ArduinoGPIOBoard(Context c) {
        super(c);
    }

    @Override
    protected int getVendorId() {
        return 0x2341;
    }

    @Override
    protected int getProductId() {
        return 0x0042;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean setPortIOStates(long portDirections) {
        // Direction bits go into the cache only after the board answers OK. On any failure the
        // cache keeps its previous value, so it can differ from the hardware only if the board
        // applied the command without a good reply.
        synchronized (ArduinoGPIOBoard.this) {
            if (!open) return false;
            // longToBytes gives the 8 big-endian bytes the firmware expects, so bit 0 of
            // portDirections ends up in the last data byte.
            if (sendCommand(Command.SET_PORT_IO_STATES, longToBytes(portDirections)) == null) return false;
            portIOStates = portDirections;
            return true;
        }
    }

    @Override
    public boolean setPortStates(long portStates) {
        synchronized (ArduinoGPIOBoard.this) {
            if (!open) return false;
            if (sendCommand(Command.SET_PORT_STATES, longToBytes(portStates)) == null) return false;
            this.portStates = portStates;
            return true;
        }
    }

    @Override
    public boolean setPortState(int port, boolean value) {
        synchronized (ArduinoGPIOBoard.this) {
            if (!open) return false;
            // Port and level each travel as one byte, so a port above 255 wraps; port 257, for
            // example, is sent as 1.
            if (sendCommand(Command.SET_PORT_STATE, new byte[] { (byte) port, (byte) (value ? 1 : 0) }) == null) return false;
            // Java masks a long shift to the low six bits of port. For port 3, portFlag is 0b1000:
            // setting it turns portStates 0b0001 into 0b1001, and clearing it takes 0b1001 back to
            // 0b0001.
            long portFlag = 1L << port;
            portStates = value ? (portStates | portFlag) : ((~portFlag) & portStates);
            return true;
        }
    }

    @Override
    public boolean setPortDutyCycle(int port, int duty) {
        synchronized (ArduinoGPIOBoard.this) {
            if (!open) return false;
            // duty is sent as one byte, so 100 goes as 0x64. Any reply data is ignored: only an OK
            // status counts.
            return sendCommand(Command.SET_PORT_DUTY_CYCLE, new byte[] { (byte) port, (byte) duty }) != null;
        }
    }

    @Override
    public int getPortDutyCycle(int port) {
        synchronized (ArduinoGPIOBoard.this) {
            if (!open) return -1;
            byte[] reply = sendCommand(Command.GET_PORT_DUTY_CYCLE, new byte[] { (byte) port });
            if (reply == null || reply.length < 1) return -1;
            // Masking reads the byte unsigned, so 0xC8 gives 200 rather than -56. -1 means the
            // board is closed or the exchange failed.
            return reply[0] & 0xFF;
        }
    }

    @Override
    public long readVoltage(int port) {
        synchronized (ArduinoGPIOBoard.this) {
            if (!open) return -1;
            byte[] reply = sendCommand(Command.READ_VOLTAGE, new byte[] { (byte) port });
            if (reply == null || reply.length < 2) return -1;
            // The first two data bytes form a big-endian count, so 0x03, 0xFF gives 1023. Any
            // further bytes are ignored, and -1 means closed or failed.
            return ((reply[0] & 0xFF) << 8) | (reply[1] & 0xFF);
        }
    }

    @Override
    public String getDeviceInfo() {
        synchronized (ArduinoGPIOBoard.this) {
            // A closed board or a failed exchange gives an empty string rather than the JSON
            // wrapper used on success.
            if (!open) return "";
            byte[] reply = sendCommand(Command.GET_DEVICE_INFO, new byte[0]);
            if (reply == null) return "";
            return "{\"version\": \"" + new String(reply, StandardCharsets.US_ASCII) + "\"}";
        }
    }

    /**
     * Frames `command` and `data` (none when null) with the next sequence number.
     */
    public byte[] buildCommand(Command command, byte[] data) {
        // Takes the same monitor as the public methods, so sequence numbers are handed out one at
        // a time. The buffer holds the 6 framing bytes around the body.
        synchronized (ArduinoGPIOBoard.this) {
            if (data == null) data = new byte[0];
            // The body is the command byte plus its data, so READ_ALL, which has no data, has body
            // length 1 and a 7-byte frame.
            int bodyLength = data.length + 1;
            byte[] buffer = new byte[bodyLength + 6];
            buffer[0] = MESSAGE_START;
            // Pre-increment means the first frame carries 1. Only the low byte is stored, so after
            // 255 the value wraps to 0.
            buffer[1] = (byte) (++cmdSeq);
            buffer[2] = (byte) (bodyLength >>> 8);
            buffer[3] = (byte) (bodyLength & 0xFF);
            buffer[4] = TOKEN;
            buffer[5] = (byte) command.getValue();
            System.arraycopy(data, 0, buffer, 6, data.length);
            // The checksum slot starts at 0 because the array is new, so XORing every earlier byte
            // into it makes the XOR of the whole frame 0. For READ_ALL with sequence 1 the frame
            // is 1B 01 00 01 0E 42 57.
            for (int i = 0; i < buffer.length - 1; i++)
                buffer[buffer.length - 1] = (byte) (buffer[buffer.length - 1] ^ buffer[i]);
            return buffer;
        }
    }

    /**
     * Writes `bytes` as they are and returns the next whole reply frame, header and checksum
     * included, or an empty array when none arrives within about 1 s or the board is closed.
     */
    @Override
    public synchronized byte[] writeRead(byte[] bytes) {
        if (!open) return new byte[0];
        // The write's return value is not used. If nothing is sent, the loop below runs until its
        // 1 s deadline and the method returns an empty array.
        usbConnection.bulkTransfer(writeEndpoint, bytes, bytes.length, 700);
        byte[] frame = new byte[0];
        byte[] readBuf = new byte[1024];
        // The deadline is measured from after the write, so one call can take up to about 0.7 s
        // for the write plus about 1.1 s for the reads.
        long timeout = new Date().getTime() + 1000;
        // Bytes before a start byte are dropped; the frame is whole once the header's body length
        // plus the 6 framing bytes have arrived. Each bulk read waits up to 100 ms.
        while (frame.length < 4 || frame.length < ((frame[2] & 0xFF) << 8 | (frame[3] & 0xFF)) + 6) {
            if (new Date().getTime() >= timeout) return new byte[0];
            // A negative len (error or timeout) skips the copy loop, and the while loop retries
            // until the deadline.
            int len = usbConnection.bulkTransfer(readEndpoint, readBuf, readBuf.length, 100);
            for (int i = 0; i < len; i++) {
                if (frame.length == 0 && readBuf[i] != MESSAGE_START) continue;
                // The frame grows one byte per received byte. Bytes past the frame's end in the
                // same read are appended too, then cut off by the final copy and not kept for the
                // next call.
                frame = Arrays.copyOf(frame, frame.length + 1);
                frame[frame.length - 1] = readBuf[i];
            }
        }
        // Trims to the header's body length plus 6. A READ_ALL reply has body length 10 (echo,
        // status, 8 data bytes), so the result is a 16-byte frame.
        return Arrays.copyOf(frame, ((frame[2] & 0xFF) << 8 | (frame[3] & 0xFF)) + 6);
    }

    /**
     * Programs the board with the Intel HEX image `ArduinoGPIO.hex` from the storage directory.
     * Returns false, logged, when the board is closed, the file is missing or programming fails.
     */
    public boolean updateFirmware() {
        // Holds the board lock for the whole programming run, so no GPIO command can interleave on
        // the shared USB connection.
        synchronized (ArduinoGPIOBoard.this) {
            if (!open) return false;
            File storageDir = DeviceLibUtils.getStorageDir(context);
            File hexFile = storageDir == null ? null : new File(storageDir, FIRMWARE_FILE);
            if (hexFile == null || !hexFile.isFile()) {
                DeviceLibUtils.LogErr("Arduino firmware file not found: " + FIRMWARE_FILE);
                return false;
            }
            // try-with-resources closes the HEX stream on every path, including when program
            // throws; any exception is logged and reported as false.
            try (InputStream hexFileStream = new FileInputStream(hexFile)) {
                // The programmer gets this board's open connection and both endpoints, and it
                // speaks the same frame format.
                ArduinoProgrammer programmer = new ArduinoProgrammer(usbConnection, readEndpoint, writeEndpoint);
                if (!programmer.program(hexFileStream)) {
                    DeviceLibUtils.LogErr("Arduino firmware update failed: " + hexFile.getAbsolutePath());
                    return false;
                }
                DeviceLibUtils.LogDebug("Arduino firmware updated: " + hexFile.getAbsolutePath());
                return true;
            } catch (Exception e) {
                DeviceLibUtils.LogErr("Arduino firmware update failed", e);
                return false;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Private/Protected Methods
    ///////////////////////////////////////////////////////////////////////////////////

    @Override
    protected long readAll() {
        // Takes the lock only to check open and run the exchange. The 8 reply bytes are folded in
        // big-endian, so a reply ending 01 05 gives 0x105, which sets bits 0, 2 and 8. Any bytes
        // beyond eight are ignored.
        synchronized (ArduinoGPIOBoard.this) {
            if (!open) return -1;
            byte[] reply = sendCommand(Command.READ_ALL, new byte[0]);
            if (reply == null || reply.length < 8) return -1;
            long states = 0;
            for (int i = 0; i < 8; i++)
                states = (states << 8) | (reply[i] & 0xFF);
            return states;
        }
    }

    /**
     * Sends one command and returns its reply data, or null when the reply is missing, garbled,
     * out of sequence, for another command or not OK.
     */
    private byte[] sendCommand(Command command, byte[] data) {
        // Every caller here already holds the instance lock, which keeps buildCommand's sequence
        // number and writeRead's exchange paired. The reentrant monitor lets both of them take the
        // lock again.
        byte[] request = buildCommand(command, data);
        byte[] reply = writeRead(request);
        // 8 is the smallest valid reply: 6 framing bytes plus the command echo and the status
        // byte. writeRead's empty array on timeout is caught here.
        if (reply.length < 8) {
            DeviceLibUtils.LogErr("Arduino GPIO no valid response to " + command);
            return null;
        }
        // XOR over the whole frame, checksum included, is 0 for an intact frame, matching how
        // buildCommand fills the checksum.
        byte checksum = 0;
        for (byte b : reply)
            checksum ^= b;
        // Matching the sequence byte rejects a reply left over from an earlier command, and offset
        // 5 must echo the command byte that was sent.
        if (checksum != 0 || reply[1] != request[1] || reply[4] != TOKEN || reply[5] != request[5]) {
            DeviceLibUtils.LogErr("Arduino GPIO invalid response to " + command);
            return null;
        }
        // The status byte is printed as a signed byte, so a code of 0xFF appears as -1 in the log.
        if (reply[6] != STATUS_OK) {
            DeviceLibUtils.LogErr("Arduino GPIO " + command + " error code " + reply[6]);
            return null;
        }
        // Strips the header, echo, status and checksum, so a 16-byte READ_ALL reply yields bytes 7
        // through 14, the 8-byte mask.
        return Arrays.copyOfRange(reply, 7, reply.length - 1);
    }

    /**
     * Fills from the last index, so 0x0102 becomes 00 00 00 00 00 00 01 02, the most significant
     * byte first.
     */
    private byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) (value & 0xFF);
            value >>>= 8;
        }
        return bytes;
    }
}
