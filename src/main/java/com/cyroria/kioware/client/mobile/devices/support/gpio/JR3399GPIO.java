/*
 * Drives eight GPIO lines through the Linux sysfs gpio files instead of a USB connection. open and
 * close only toggle the open flag and start or stop the poll on the handler. Each read spawns a
 * cat process per pin, and each write runs echo through a shell per pin, all under the board lock.
 */
package com.cyroria.kioware.client.mobile.devices.support.gpio;

import android.content.Context;

import com.cyroria.kioware.client.mobile.devices.USBOpenListener;
import com.cyroria.kioware.client.mobile.devices.support.DeviceLibUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class JR3399GPIO extends GPIOBoard {
    /**
     * Port i maps to sysfs gpio(64+i), so ports 0 to 7 are gpio64 to gpio71.
     */
    private static final int PIN_OFFSET = 64;
    private static final int PIN_COUNT = 8;

    public JR3399GPIO(Context c) {
        super(c);
    }

    @Override
    public void open(USBOpenListener listener) {
        synchronized (JR3399GPIO.this) {
            if (!open) {
                // There is no USB connect step here, so polling starts directly.
                handler.post(poll);
                open = true;
                onOpen();
                DeviceLibUtils.LogDebug("JR3399 GPIO opened.");
            }
            try {
                // The listener is told true even when the board was already open.
                listener.onOpen(true);
            } catch (Exception e) {
                DeviceLibUtils.LogErr(e);
            }
        }
    }

    @Override
    public boolean close() {
        return close(false);
    }

    @Override
    protected boolean close(boolean force) {
        synchronized (JR3399GPIO.this) {
            // The retry is removed even when already closed, so a pending reconnect cannot reopen
            // the board.
            handler.removeCallbacks(retry);
            if (!open) return true;
            // Removes every posted callback, including the poll, which stops polling.
            handler.removeCallbacksAndMessages(null);
            onClose();
            open = false;
            DeviceLibUtils.LogDebug("JR3399 GPIO closed.");
            // A forced close schedules a reopen attempt after RETRY_INTERVAL.
            if (force && getRetryInterval() >= 0) {
                handler.postDelayed(retry, getRetryInterval());
            }
            return true;
        }
    }

    @Override
    protected long readAll() {
        synchronized (JR3399GPIO.this) {
            // Returns -1, which the poll treats as no sample for digital listeners.
            if (!open) return -1;
            long states = 0;
            for (int i = 0; i < PIN_COUNT; i++) {
                BufferedReader reader = null;
                Process process = null;
                try {
                    String commandLine = "cat /sys/class/gpio/gpio" + (i + PIN_OFFSET) + "/value";
                    process = Runtime.getRuntime().exec(commandLine);
                    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String value = reader.readLine().trim();
                    if (value.equals("1")) {
                        // Example: pin 2 reading "1" sets bit 0b100.
                        states |= 1L << i;
                    }
                } catch (Exception e) {
                    DeviceLibUtils.LogErr(e);
                    // One failing pin discards the whole snapshot.
                    return -1;
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception ignored) {
                        }
                    }
                    // Ends the process and releases its streams.
                    if (process != null) {
                        process.destroy();
                    }
                }
            }
            return states;
        }
    }

    @Override
    public boolean setPortIOStates(long portDirections) {
        synchronized (JR3399GPIO.this) {
            if (open) {
                for (int i = 0; i < PIN_COUNT; i++) {
                    // A set bit means "in" and a clear bit means "out".
                    String io = ((portDirections & (1L << i)) > 0) ? "in" : "out";
                    String command = "echo " + io + " > /sys/class/gpio/gpio" + (i + PIN_OFFSET) + "/direction";
                    try {
                        // The > redirection needs a shell, because Runtime.exec does not interpret
                        // it. waitFor makes each write finish before the next pin.
                        Process proc = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
                        proc.waitFor();
                    } catch (Exception e) {
                        DeviceLibUtils.LogErr(e);
                        // Pins before the failing one keep their new direction.
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setPortStates(long portStates) {
        synchronized (JR3399GPIO.this) {
            if (open) {
                for (int i = 0; i < PIN_COUNT; i++) {
                    int state = (portStates & (1L << i)) > 0 ? 1 : 0;
                    String command = "echo " + state + " > /sys/class/gpio/gpio" + (i + PIN_OFFSET) + "/value";
                    try {
                        Process proc = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
                        proc.waitFor();
                    } catch (Exception e) {
                        DeviceLibUtils.LogErr(e);
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setPortState(int port, boolean value) {
        synchronized (JR3399GPIO.this) {
            // Rejects ports outside 0 to 7.
            if (open && port >= 0 && port < PIN_COUNT) {
                int state = value ? 1 : 0;
                String command = "echo " + state + " > /sys/class/gpio/gpio" + (port + PIN_OFFSET) + "/value";
                try {
                    Process proc = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
                    proc.waitFor();
                } catch (Exception e) {
                    DeviceLibUtils.LogErr(e);
                    return false;
                }
            } else return false;
        }
        return true;
    }

    @Override
    protected int getProductId() {
        // Zero ids, because no USB device is matched for this board.
        return 0;
    }

    @Override
    protected int getVendorId() {
        return 0;
    }
}
