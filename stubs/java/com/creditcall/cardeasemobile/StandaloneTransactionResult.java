// Stand-in for the CreditCall CardEase Mobile SDK's StandaloneTransactionResult: the outcome of a
// sale, with the authorisation code and the masked card number besides.
package com.creditcall.cardeasemobile;

public class StandaloneTransactionResult extends TransactionResult {
    private final String mAuthCode;
    private final String mMaskPan;

    StandaloneTransactionResult(TransactionResultEnum transactionResult, String cardEaseReference, String amount, String authCode, String maskPan) {
        super(transactionResult, cardEaseReference, amount);
        mAuthCode = authCode;
        mMaskPan = maskPan;
    }

    public String authCode() {
        return mAuthCode;
    }

    public String maskPan() {
        return mMaskPan;
    }
}
