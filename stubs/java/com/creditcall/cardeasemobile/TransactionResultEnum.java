// Stand-in for the CreditCall CardEase Mobile SDK's TransactionResultEnum: the outcome of a sale or
// refund.
package com.creditcall.cardeasemobile;

public enum TransactionResultEnum {
    Approved,
    Declined,
    PartialApproval
}
