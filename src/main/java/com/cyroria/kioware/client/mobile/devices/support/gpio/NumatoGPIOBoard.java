/*
 * Controls a USB serial GPIO board by sending text commands that end in a carriage return and
 * reading replies up to a '>' prompt. Direction and output masks are saved to SharedPreferences on
 * close or detach and read back in the constructor. onOpen writes them to the board, so outputs
 * return after a reconnect. Every command goes through writeRead, which holds the board lock, and
 * replies are parsed as hex or decimal text.
 */
package com.cyroria.kioware.client.mobile.devices.support.gpio;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyroria.kioware.client.mobile.devices.support.DeviceLibUtils;

import java.util.Date;

public class NumatoGPIOBoard extends GPIOBoard {

    ///////////////////////////////////////////////////////////////////////////////////
    // Constructor + Initialization
    ///////////////////////////////////////////////////////////////////////////////////

    public NumatoGPIOBoard(Context c) {
        super(c);
        // Uses the same preferences file and keys as cacheStates.
        SharedPreferences prefs = c.getSharedPreferences("com.cyroria.kioware.client.mobile.devices.support", Context.MODE_PRIVATE);
        portIOStates = prefs.getLong("numatoCachedPortIOStates", portIOStates);
        portStates = prefs.getLong("numatoCachedPortStates", portStates);
    }

    @Override
    protected void onOpen() {
        // Sent first. The cached direction mask and then the output mask are written back after
        // it.
        writeRead("gpio notify off\r");
        setPortIOStates(portIOStates);
        setPortStates(portStates);
    }

    private void cacheStates() {
        SharedPreferences prefs = context.getSharedPreferences("com.cyroria.kioware.client.mobile.devices.support", Context.MODE_PRIVATE);
        // apply saves in the background and does not wait for the disk.
        prefs.edit().putLong("numatoCachedPortIOStates", portIOStates).apply();
        prefs.edit().putLong("numatoCachedPortStates", portStates).apply();
    }

    @Override
    protected void onDetached() {
        cacheStates();
    }

    @Override
    protected void onClose() {
        cacheStates();
    }

    @Override
    protected int getVendorId() {
        return 0x2A19;
    }

    @Override
    protected int getProductId() {
        return 0x0802;
    }

    @Override
    public boolean isOpen() {
        synchronized (NumatoGPIOBoard.this) {
            return open;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////////////


    @Override
    public boolean setPortIOStates(long portDirections) {
        synchronized (NumatoGPIOBoard.this) {
            if (!open) return false;
            // Example: mask 0xFF is sent as "gpio iodir 000000ff\r". The reply is not checked.
            writeRead("gpio iodir " + portStatesToHex(portDirections) + "\r");
            portIOStates = portDirections;
            return true;
        }
    }

    @Override
    public boolean setPortStates(long portStates) {
        synchronized (NumatoGPIOBoard.this) {
            if (!open) return false;
            writeRead("gpio writeall " + portStatesToHex(portStates) + "\r");
            this.portStates = portStates;
            return true;
        }
    }

    @Override
    public boolean setPortState(int port, boolean value) {
        synchronized (NumatoGPIOBoard.this) {
            if (!open) return false;
            // Example: port 11 is sent as "gpio set B\r".
            writeRead("gpio " + (value ? "set " : "clear ") + portIndToChar(port) + "\r");
            long portFlag = 1L << port;
            // Example: clearing port 1 in 0b0011 leaves 0b0001.
            portStates = value ? (portStates | portFlag) : ((~portFlag) & portStates);
            return true;
        }
    }

    @Override
    public String getDeviceInfo() {
        synchronized (NumatoGPIOBoard.this) {
            if (!open) return "";
            String version = writeRead("ver\r");
            String id = writeRead("id get\r");
            // Both reply strings are inserted without escaping.
            return "{\"version\": \"" + version + "\", \"id\": \"" + id + "\"}";
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Private/Protected Methods
    ///////////////////////////////////////////////////////////////////////////////////

    @Override
    protected long readAll() {
        // The reply is parsed as hex. Text that does not parse, including "" after a timeout,
        // gives -1.
        String portData = writeRead("gpio readall\r");
        return hexToPortStates(portData);
    }

    @Override
    public long readVoltage(int port) {
        synchronized (NumatoGPIOBoard.this) {
            if (!open) return -1;
            // The reply is parsed as decimal, and -1 is returned when it does not parse.
            String voltage = writeRead("adc read " + portIndToChar(port) + "\r");
            return stringToVoltage(voltage);
        }
    }

    @Override
    public synchronized String writeRead(String line) {
        if (!open) return "";
        byte[] writeBytes = line.getBytes();
        // The write has a 700 ms timeout, and its result is ignored.
        usbConnection.bulkTransfer(writeEndpoint, writeBytes, writeBytes.length, 700);
        int len = 1;
        String results = "";
        byte[] readBuf = new byte[1024];
        // Keeps reading in 100 ms attempts until the reply ends with `>`. Reads that return -1 add
        // nothing. A board that gives no prompt within about 1 s is answered "", as when closed.
        long timeout = new Date().getTime() + 1000;
        while (!results.endsWith(">")) {
            if (new Date().getTime() >= timeout) return "";
            len = usbConnection.bulkTransfer(readEndpoint, readBuf, readBuf.length, 100);
            if (len != -1) {
                String val = new String(readBuf, 0, len);
                results += val;
            }
        }
        // For a reply such as "gpio readall\r\n0000000f\r\n>", the second line, "0000000f", is
        // returned.
        String[] lines = results.split("[\\r\\n]+");
        if (lines.length < 2) {
            DeviceLibUtils.LogErr("Invalid response from Numato GPIO: " + results);
            // Drops the trailing '>' prompt.
            return results.substring(0, results.length() - 1);
        }
        return lines[1];
    }

    private String portIndToChar(int index) {
        // Ports 0 to 9 map to '0' to '9'. Port 10 gives 7+48+10 = 65, which is 'A'.
        int ind = (index > 9 ? 7 : 0) + 48 + index;
        return String.valueOf((char) ind);
    }

    private long stringToVoltage(String result) {
        try {
            return Long.parseLong(result, 10);
        } catch (Exception e) {
            return -1;
        }
    }

    private String portStatesToHex(long portStates) {
        String portStatesHex = Long.toHexString(portStates);
        // Pads to 8 hex digits, so 5 becomes "00000005". Longer strings are left as they are.
        while (portStatesHex.length() < 8) {
            portStatesHex = "0" + portStatesHex;
        }
        return portStatesHex;
    }

    private long hexToPortStates(String hex) {
        try {
            // Example: "0000000f" parses to 15.
            return Long.parseLong(hex, 16);
        } catch (Exception e) {
            return -1;
        }
    }
}
