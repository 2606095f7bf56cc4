// Stand-in for the CreditCall CardEase Mobile SDK's TransactionResult: the outcome of a refund (and
// the base of a sale's result): result, the acquirer's reference and the amount.
package com.creditcall.cardeasemobile;

public class TransactionResult {
    private final TransactionResultEnum mTransactionResult;
    private final String mCardEaseReference;
    private final String mAmount;

    TransactionResult(TransactionResultEnum transactionResult, String cardEaseReference, String amount) {
        mTransactionResult = transactionResult;
        mCardEaseReference = cardEaseReference;
        mAmount = amount;
    }

    public TransactionResultEnum transactionResult() {
        return mTransactionResult;
    }

    public String cardEaseReference() {
        return mCardEaseReference;
    }

    public String amount() {
        return mAmount;
    }
}
