// Stand-in for the payment-terminal SDK's CoreResponse: the host's answer to a transaction: its code
// ("A" approved, "D" declined), the new transaction's unique reference, and the masked card number
// and expiry date of the card used, if one was.
package com.elvevo.core;

public class CoreResponse {
    private final String code;
    private final String uniqueRef;
    private final String cardNumber;
    private final String expiryDate;

    public CoreResponse(String code, String uniqueRef, String cardNumber, String expiryDate) {
        this.code = code;
        this.uniqueRef = uniqueRef;
        this.cardNumber = cardNumber;
        this.expiryDate = expiryDate;
    }

    public String getCode() {
        return code;
    }

    public String getUniqueRef() {
        return uniqueRef;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExpiryDate() {
        return expiryDate;
    }
}
