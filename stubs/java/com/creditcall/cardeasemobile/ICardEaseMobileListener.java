// Stand-in for the CreditCall CardEase Mobile SDK's ICardEaseMobileListener: told the progress and
// outcome of transactions. This stand-in calls progressUpdated, cardDetails,
// standaloneTransactionCompleted and refundCompleted; the other prompts are never raised.
package com.creditcall.cardeasemobile;

import java.util.List;

public interface ICardEaseMobileListener {
    void standaloneTransactionCompleted(StandaloneTransactionResult result, List<CardEaseMobileErrorCode> errorCodes);

    void cashTransactionCompleted(TransactionResult result, List<CardEaseMobileErrorCode> errorCodes);

    void closeTransactionCompleted(boolean success, String message, List<CardEaseMobileErrorCode.TransactionErrorCode> errorCodes);

    void refundCompleted(TransactionResult result, List<CardEaseMobileErrorCode.TransactionErrorCode> errorCodes);

    void chequeTransactionCompleted(TransactionResult transactionResult, List<CardEaseMobileErrorCode> errorCodes);

    void progressUpdated(ProcessUpdate process);

    void verifySignature(boolean operatorVerificationRequired, boolean signatureKeyPadSupport, boolean merchantPreferOperatorVerification, ReceiptData receiptData);

    void voiceReferral(boolean isSupported, String phoneNumber, boolean merchantPreferOperatorVerification);

    void verifyID(boolean merchantPreferOperatorVerification);

    void testCheckComplete(boolean success, List<CardEaseMobileErrorCode.TransactionErrorCode> errors);

    void forceAcceptance(boolean isAllowed);

    void confirmPartialApproval(String balance, boolean merchantPreferOperatorVerification);

    void deferredAuthorization(boolean isCommsError, boolean canRetryAuth, DeferredAuthorizationReason deferredAuthorizationReason);

    void cardDetails(String number, String cardType, String expiryDate, boolean isInserted, List<CardEaseMobileErrorCode> errorCodes);
}
