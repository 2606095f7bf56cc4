// Stand-in for the payment-terminal SDK's Currency: the currency that transactions are made in, by
// its ISO 4217 letter code.
package com.elvevo.core.common.enums;

public enum Currency {
    GBP,
    EUR,
    USD;

    /**
     * Null for a code that is not listed; case is ignored.
     */
    public static Currency fromValue(String value) {
        for (Currency currency : values()) {
            if (currency.name().equalsIgnoreCase(value))
                return currency;
        }
        return null;
    }
}
