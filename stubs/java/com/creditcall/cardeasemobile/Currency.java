// Stand-in for the CreditCall CardEase Mobile SDK's Currency: one of the currencies the terminal's
// configuration offers, known by its ISO 4217 letter code.
package com.creditcall.cardeasemobile;

public class Currency {
    private final String mCharCode;

    Currency(String charCode) {
        mCharCode = charCode;
    }

    public String getCharCode() {
        return mCharCode;
    }
}
