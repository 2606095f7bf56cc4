// Stand-in for the CreditCall CardEase Mobile SDK's ProcessUpdate: the steps a sale or refund goes
// through, each with a code.
package com.creditcall.cardeasemobile;

public enum ProcessUpdate {
    StartingTransaction(1),
    WaitingForCard(2),
    CardInserted(3),
    Authorising(4);

    private final int mCode;

    ProcessUpdate(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
