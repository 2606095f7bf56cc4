// Stand-in for the CreditCall CardEase Mobile SDK's CardEaseMobileAmountTypeEnum: the kind of amount a
// sale or refund is started with.
package com.creditcall.cardeasemobile;

public enum CardEaseMobileAmountTypeEnum {
    Actual
}
