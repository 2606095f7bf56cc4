// Stand-in for the payment-terminal SDK's CoreRefundResponse: the host's answer to a refund.
package com.elvevo.core;

public class CoreRefundResponse extends CoreResponse {
    public CoreRefundResponse(String code, String uniqueRef, String cardNumber, String expiryDate) {
        super(code, uniqueRef, cardNumber, expiryDate);
    }
}
