/*
 * Transaction request parsed from JSON by Gson, with its integer type code mapped to NONE, SALE or
 * REFUND by ordinal.
 */
package com.cyroria.kioware.client.mobile.devices.support.emv;

import com.google.gson.Gson;

public class EMVTransaction {
    public String amount;
    public int type;
    public String reference;
    public String operatorPin;

    public enum Type {
        NONE,
        SALE,
        REFUND;

        /**
         * Codes 0, 1 and 2 map in order; any other code, such as 5, gives NONE.
         */
        public static Type fromInt(int value) {
            if(value >= 0 && value < Type.values().length) {
                return Type.values()[value];
            }
            return Type.NONE;
        }
    }

    public Type getType() {
        return Type.fromInt(type);
    }

    public static EMVTransaction fromString(String transaction) {
        return new Gson().fromJson(transaction, EMVTransaction.class);
    }
}
