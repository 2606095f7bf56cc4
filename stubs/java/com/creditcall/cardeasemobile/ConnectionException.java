// Stand-in for the CreditCall CardEase Mobile SDK's ConnectionException: thrown when the pin pad
// cannot be reached.
package com.creditcall.cardeasemobile;

public class ConnectionException extends Exception {
    private final CardEaseMobileErrorCode.PortCommsConnectionErrorCode mPortCommsConnectionErrorCode;

    ConnectionException(CardEaseMobileErrorCode.PortCommsConnectionErrorCode portCommsConnectionErrorCode) {
        super("Connection error " + portCommsConnectionErrorCode.getCode());
        mPortCommsConnectionErrorCode = portCommsConnectionErrorCode;
    }

    public CardEaseMobileErrorCode.PortCommsConnectionErrorCode getPortCommsConnectionErrorCode() {
        return mPortCommsConnectionErrorCode;
    }
}
