/*
 * Maps ports 0 to 39 to pins 1 to 40 and drives them through static TinkerBoard calls, with no USB
 * connection. open succeeds only when TinkerBoard.isLibLoaded reports true, and then it starts the
 * poll. close removes all handler work. Each method checks the open flag under the board lock
 * before it touches a pin.
 */
package com.cyroria.kioware.client.mobile.devices.support.gpio;

import android.content.Context;
import android.os.RemoteException;

import com.cyroria.kioware.client.mobile.devices.USBOpenListener;
import com.cyroria.kioware.client.mobile.devices.support.DeviceLibUtils;
import com.cyroria.kioware.client.mobile.tinkerboard.TinkerBoard;

public class TinkerBoardGPIO extends GPIOBoard {

    ///////////////////////////////////////////////////////////////////////////////////
    // Constructor + Initialization
    ///////////////////////////////////////////////////////////////////////////////////

    public TinkerBoardGPIO(Context c) {
        super(c);
    }

    @Override
    public void open(USBOpenListener listener) {
        synchronized (TinkerBoardGPIO.this) {
            if (!open && TinkerBoard.isLibLoaded()) {
                handler.post(poll);
                open = true;
                onOpen();
                DeviceLibUtils.LogDebug("Tinker Board GPIO opened.");
            }
            try {
                // Reports the real open state, which is false when the library is not loaded.
                listener.onOpen(open);
            } catch (RemoteException e) {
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
        synchronized (TinkerBoardGPIO.this) {
            handler.removeCallbacks(retry);
            if (!open) return true;
            handler.removeCallbacksAndMessages(null);
            onClose();
            open = false;
            DeviceLibUtils.LogDebug("Tinker Board GPIO closed.");
            if (force && getRetryInterval() >= 0) {
                handler.postDelayed(retry, getRetryInterval());
            }
            return true;
        }
    }

    @Override
    protected long readAll() {
        synchronized (TinkerBoardGPIO.this) {
            if (open) {
                long states = 0;
                for (int i = 0; i < 40; i++) {
                    // The bit for port i comes from pin i+1.
                    states |= TinkerBoard.digitalRead(i + 1) << i;
                }
                return states;
            }
        }
        return -1;
    }

    @Override
    public boolean setPortIOStates(long portDirections) {
        synchronized (TinkerBoardGPIO.this) {
            if (open) {
                for (int i = 0; i < 40; i++) {
                    // A set bit gives mode 0 and a clear bit gives mode 1.
                    int dir = (portDirections & (1L << i)) > 0 ? 0 : 1;
                    TinkerBoard.pinMode(i + 1, dir);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setPortStates(long portStates) {
        synchronized (TinkerBoardGPIO.this) {
            if (open) {
                for (int i = 0; i < 40; i++) {
                    int state = (portStates & (1L << i)) > 0 ? 1 : 0;
                    TinkerBoard.digitalWrite(i + 1, state);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setPortState(int port, boolean value) {
        synchronized (TinkerBoardGPIO.this) {
            if (!open) return false;
            // There is no range check here. The port is passed on as pin port+1.
            TinkerBoard.digitalWrite(port + 1, value ? 1 : 0);
            return true;
        }
    }

    @Override
    public long readVoltage(int port) {
        synchronized (TinkerBoardGPIO.this) {
            // Returns Long.MAX_VALUE when closed, the same as the base default.
            if (!open) return Long.MAX_VALUE;
            return TinkerBoard.analogRead(port + 1);
        }
    }

    @Override
    public boolean setPortDutyCycle(int port, int duty) {
        synchronized (TinkerBoardGPIO.this) {
            if (!open) return false;
            int pinNum = port + 1;
            // Pins 32 and 33 use analogWrite with duty scaled from percent to 0 to 255. For
            // example, 50 gives round(127.5) = 128.
            if (pinNum == 32 || pinNum == 33) {
                TinkerBoard.pinMode(pinNum, 2);
                TinkerBoard.analogWrite(pinNum, (int) Math.round(duty / 100.0 * 255));
            } else {
                TinkerBoard.pinMode(pinNum, 4);
                // For other pins, 0 stops software PWM. Any other duty creates it at frequency 100
                // with the unscaled duty, and the write runs only if the create call returns more
                // than 0.
                if (duty == 0) {
                    TinkerBoard.softPwmStop(pinNum);
                } else {
                    int freq = 100;
                    if (TinkerBoard.softPwmCreate(pinNum, duty, freq) > 0) {
                        TinkerBoard.softPwmWrite(pinNum, duty);
                    }
                }
            }
            return true;
        }
    }

    // Vendor/product id are not used to detect GPIO device
    @Override
    protected int getVendorId() {
        return 0;
    }

    @Override
    protected int getProductId() {
        return 0;
    }


}
