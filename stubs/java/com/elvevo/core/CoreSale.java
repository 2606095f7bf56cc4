// Stand-in for the payment-terminal SDK's CoreSale: a sale request for an amount.
package com.elvevo.core;

import com.elvevo.core.common.enums.SignatureCollection;

import java.math.BigDecimal;

public class CoreSale {
    private final BigDecimal amount;
    private SignatureCollection signatureCollection;

    public CoreSale(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setSignatureCollection(SignatureCollection signatureCollection) {
        this.signatureCollection = signatureCollection;
    }
}
