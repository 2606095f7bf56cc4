// Stand-in for the CreditCall CardEase Mobile SDK's PaymentMethod: the key of the available
// currencies in CardEaseMobileProperties.
package com.creditcall.cardeasemobile;

public enum PaymentMethod {
    Card
}
