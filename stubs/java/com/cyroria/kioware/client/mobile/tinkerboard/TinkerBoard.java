// Stand-in for the Tinker Board's native GPIO library (the JNI class TinkerBoard): the board's
// 40 header pins as an in-memory table. A pin keeps the level and the analog (PWM) value last
// written to it and reads them back, whatever its mode; pins outside 1-40 read 0 and take nothing.
package com.cyroria.kioware.client.mobile.tinkerboard;

public class TinkerBoard {
    private static final int PIN_COUNT = 40;

    private static final long[] levels = new long[PIN_COUNT + 1];
    private static final int[] analogValues = new int[PIN_COUNT + 1];

    private static boolean isPin(int pin) {
        return pin >= 1 && pin <= PIN_COUNT;
    }

    /** The library is always there. */
    public static boolean isLibLoaded() {
        return true;
    }

    /** Accepted; the table reads back what was written whatever the mode. */
    public static void pinMode(int pin, int mode) {
    }

    public static synchronized void digitalWrite(int pin, int value) {
        if (isPin(pin)) {
            levels[pin] = value != 0 ? 1 : 0;
        }
    }

    /** 0 or 1, as a long so that callers can shift it past bit 31. */
    public static synchronized long digitalRead(int pin) {
        return isPin(pin) ? levels[pin] : 0;
    }

    public static synchronized int analogRead(int pin) {
        return isPin(pin) ? analogValues[pin] : 0;
    }

    public static synchronized void analogWrite(int pin, int value) {
        if (isPin(pin)) {
            analogValues[pin] = value;
        }
    }

    /** Starts software PWM on the pin at `value`; gives 1 once started, -1 for a pin that is not there. */
    public static synchronized int softPwmCreate(int pin, int value, int range) {
        if (!isPin(pin)) {
            return -1;
        }
        analogValues[pin] = value;
        return 1;
    }

    public static synchronized void softPwmWrite(int pin, int value) {
        if (isPin(pin)) {
            analogValues[pin] = value;
        }
    }

    public static synchronized void softPwmStop(int pin) {
        if (isPin(pin)) {
            analogValues[pin] = 0;
            levels[pin] = 0;
        }
    }
}
