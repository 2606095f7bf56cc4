/*
 * Polls a GPIO board's inputs and tells registered change listeners when a trigger condition
 * holds. After connect, the poll runnable runs on the inherited handler. Each tick it takes one
 * snapshot of the digital ports through readAll. It then checks each listener's trigger against
 * that snapshot or an analog reading, debounces the result, calls onChange and posts itself again
 * after pollMs. Listener add and remove, polling and the port getters share one lock on the board
 * instance. Subclasses supply readAll and the port writers; the other hardware methods here return
 * values that mean unsupported.
 */
package com.cyroria.kioware.client.mobile.devices.support.gpio;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.RemoteException;
import android.os.SystemClock;

import com.cyroria.kioware.client.mobile.devices.GPIOChangeListener;
import com.cyroria.kioware.client.mobile.devices.support.DeviceLibUtils;
import com.cyroria.kioware.client.mobile.devices.support.GenericUSBDevice;

import java.util.LinkedHashMap;

public abstract class GPIOBoard extends GenericUSBDevice {
    /**
     * Milliseconds between reconnect attempts, returned by getRetryInterval.
     */
    protected static final long RETRY_INTERVAL = 1000; // second
    protected static final long DEF_POLL_MS = 100;
    ///////////////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////////////
    protected long pollMs = DEF_POLL_MS;
    /**
     * Bit n holds the level of port n. A value of -1 marks a failed or closed read.
     */
    protected long portStates = 0;
    /**
     * Direction mask, held here and written by subclasses that restore it.
     */
    protected long portIOStates = 0;
    /**
     * Insertion order sets the order in which listeners are checked each tick. Each listener has
     * its own debounce state.
     */
    protected LinkedHashMap<GPIOChangeListener, DebounceState> changeListeners = new LinkedHashMap<>();

    protected static class DebounceState {
        // Keeps state between polls.
        long initialState = -1;
        /**
         * A value of -1 here means no debounce window is open, and -1 in initialState means no
         * sample has been taken yet.
         */
        long dbcEndTime = -1;
    }

    protected Runnable poll = new Runnable() {
        @Override
        public void run() {
            // The board's lock, which listener adds and removes take too.
            synchronized (GPIOBoard.this) {
                // One read per tick is shared by every digital listener.
                portStates = readAll();
                for (GPIOChangeListener listener: changeListeners.keySet()) {
                    DebounceState debounce = changeListeners.get(listener);
                    try {
                        int pin = listener.getPin();
                        TrigType type = TrigType.fromInt(listener.getType());
                        long dbcMs = listener.getDbcMs();
                        int digTrig = listener.getDigTrig();
                        // Convert volts to 10-bit ADC counts (3.3V reference).
                        long anlMin = Math.round(listener.getAnalogMin() * 1023.0 / 3.3);
                        long anlMax = Math.round(listener.getAnalogMax() * 1023.0 / 3.3);
                        long newStateValue = 0;
                        boolean stateChanged = false;
                        switch (type) {
                            case DIGITAL: {
                                // A failed read (-1) is no sample: the listener keeps its state.
                                if (portStates == -1) continue;
                                // Example: pin 3 with portStates 0b1000 gives 1.
                                newStateValue = ((1L << pin) & portStates) > 0 ? 1 : 0;
                                // Only a move toward digTrig counts. With digTrig 1, 0→1 is a
                                // change and 1→0 is not.
                                stateChanged = debounce.initialState != newStateValue && digTrig == newStateValue;
                                break;
                            }
                            case ANALOG_MIN: {
                                newStateValue = readVoltage(pin);
                                // Fires on an upward crossing: the previous value was below anlMin
                                // and the new one is at or above it.
                                stateChanged = newStateValue >= anlMin && debounce.initialState < anlMin;
                                break;
                            }
                            case ANALOG_MAX: {
                                newStateValue = readVoltage(pin);
                                // Fires on a downward crossing to anlMax or below, from a previous
                                // value above it.
                                stateChanged = newStateValue <= anlMax && debounce.initialState > anlMax;
                                break;
                            }
                            case ANALOG_RANGE: {
                                newStateValue = readVoltage(pin);
                                // Fires on entering [anlMin, anlMax] from outside. Staying inside
                                // does not fire.
                                stateChanged = newStateValue >= anlMin && newStateValue <= anlMax && !(debounce.initialState >= anlMin && debounce.initialState <= anlMax);
                                break;
                            }
                        }
                        // The first sample, or an idle tick with no change, just records the
                        // value, so later ticks compare against the latest quiet reading.
                        if (debounce.initialState == -1 || (debounce.dbcEndTime == -1 && !stateChanged)) {
                            debounce.initialState = newStateValue;
                            continue;
                        }
                        if (debounce.dbcEndTime == -1) {
                            // A debounce of zero or less fires on the same tick.
                            if (dbcMs <= 0) {
                                debounce.initialState = newStateValue;
                                debounce.dbcEndTime = -1;
                                listener.onChange(newStateValue);
                                continue;
                            }
                            // Opens the window. initialState keeps the pre-change value until the
                            // window ends, and ticks inside the window do nothing.
                            debounce.dbcEndTime = SystemClock.uptimeMillis() + dbcMs;
                        } else {
                            // Trace with dbcMs 50: the tick at t=0 reads 1 against 0 and opens a
                            // window to t=50. The tick at t=50 rechecks and fires if the pin still
                            // reads 1.
                            if (debounce.dbcEndTime <= SystemClock.uptimeMillis()) {
                                if (stateChanged) {
                                    debounce.initialState = newStateValue;
                                    debounce.dbcEndTime = -1;
                                    listener.onChange(newStateValue);
                                } else {
                                    // The condition no longer holds, so the window closes
                                    // silently. The old initialState stays, and the next change
                                    // opens a fresh window.
                                    debounce.dbcEndTime = -1;
                                }
                            }
                        }
                    } catch (RemoteException e) {
                        // A listener that throws is skipped for this tick only, and the others
                        // still run.
                        DeviceLibUtils.LogErr(e);
                    }
                }
                // Rescheduling happens even after a failed read. Polling ends only when the
                // handler's callbacks are removed, as the subclass close methods do.
                handler.postDelayed(this, pollMs);
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////
    // Constructor + Initialization
    ///////////////////////////////////////////////////////////////////////////////////

    public GPIOBoard(Context c) {
        super(c);
    }

    @Override
    protected boolean connectToDevice(UsbDevice device) {
        super.connectToDevice(device);
        // Starts the first poll tick. This returns true whatever the inherited connect did.
        handler.post(poll);
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////////////

    public void addChangeListener(GPIOChangeListener listener) {
        synchronized (GPIOBoard.this) {
            try {
                long dbc = listener.getDbcMs();
                // pollMs only shrinks, to the smallest positive debounce seen. With pollMs 100,
                // dbc 40 gives 40 and dbc 250 keeps 100. Removing a listener leaves it as is.
                pollMs = dbc <= 0 || dbc > pollMs ? pollMs : dbc;
                // Adding the same listener again replaces its debounce state with a fresh one.
                changeListeners.put(listener, new DebounceState());
            } catch (RemoteException e) {
                DeviceLibUtils.LogErr(e);
            }
        }
    }

    public void removeChangeListener(GPIOChangeListener listener) {
        synchronized (GPIOBoard.this) {
            changeListeners.remove(listener);
        }
    }

    public abstract boolean setPortIOStates(long portDirections);
    public abstract boolean setPortStates(long portStates);
    /**
     * Returns false here, meaning the board cannot do this.
     */
    public boolean setPortState(int port, boolean value) {
        return false;
    }
    public boolean setPortDutyCycle(int port, int duty) {
        return false;
    }

    public long getPortStates() {
        synchronized (GPIOBoard.this) {
            // Returns -1 when closed, the same value as a failed read.
            if (!open) return -1;
            return portStates;
        }
    }

    public boolean getPortState(int port) {
        synchronized (GPIOBoard.this) {
            if (!open) return false;
            // The lock is reentrant, so this nested call does not block.
            long portStates = getPortStates();
            return (portStates & (1L << port)) != 0;
        }
    }

    public int getPortDutyCycle(int port) {
        return -1;
    }

    public long readVoltage(int port) {
        // Long.MAX_VALUE here stands for no analog input.
        return Long.MAX_VALUE;
    }

    public String writeRead(String line) {
        return "";
    }

    public byte[] writeRead(byte[] bytes) {
        return new byte[0];
    }

    public String getDeviceInfo() {
        return "";
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Private/Protected Methods
    ///////////////////////////////////////////////////////////////////////////////////

    @Override
    protected long getRetryInterval() { return RETRY_INTERVAL; }

    ///////////////////////////////////////////////////////////////////////////////////
    // Abstract Methods
    ///////////////////////////////////////////////////////////////////////////////////

    protected abstract long readAll();
    public enum TrigType {
        DIGITAL(0),
        ANALOG_MIN(1),
        ANALOG_MAX(2),
        ANALOG_RANGE(3);
        private int value;

        public int getValue() { return value; }

        TrigType(int value) {
            this.value = value;
        }
        /**
         * An unknown code falls back to DIGITAL.
         */
        public static TrigType fromInt(int val) {
            for (TrigType type: TrigType.values()) {
                if (type.value == val) {
                    return type;
                }
            }
            return DIGITAL;
        }
    }
}
