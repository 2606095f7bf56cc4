// Stand-in for the payment-terminal SDK's CoreSaleResponse: the host's answer to a sale.
package com.elvevo.core;

public class CoreSaleResponse extends CoreResponse {
    public CoreSaleResponse(String code, String uniqueRef, String cardNumber, String expiryDate) {
        super(code, uniqueRef, cardNumber, expiryDate);
    }
}
