// Stand-in for the payment-terminal SDK's CoreRefund: a refund request for an amount against an
// earlier transaction's unique reference.
package com.elvevo.core;

import java.math.BigDecimal;

public class CoreRefund {
    private final BigDecimal amount;
    private String uniqueRef;
    private String reason;
    private String operator;

    public CoreRefund(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getUniqueRef() {
        return uniqueRef;
    }

    public void setUniqueRef(String uniqueRef) {
        this.uniqueRef = uniqueRef;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }
}
