// Stand-in for the CreditCall CardEase Mobile SDK's IPinPadCheckListener: told whether the chosen pin
// pad answers.
package com.creditcall.cardeasemobile;

public interface IPinPadCheckListener {
    void checkCompleted(boolean isResponding, CardEaseMobileErrorCode.PortCommsConnectionErrorCode errorCode);
}
