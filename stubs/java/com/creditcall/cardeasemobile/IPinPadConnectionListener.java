// Stand-in for the CreditCall CardEase Mobile SDK's IPinPadConnectionListener: told how connecting to
// the pin pad goes.
package com.creditcall.cardeasemobile;

public interface IPinPadConnectionListener {
    void connected(boolean isConnected, CardEaseMobileErrorCode.PortCommsConnectionErrorCode portCommsConnectionErrorCode);

    void updatingConfiguration();

    void initialisationCompleted(boolean isInitialised, CardEaseMobileErrorCode errorCode);

    void rebootingDevice(boolean isRebooting);

    void disconnected();
}
