/*
 * Transaction outcome fields that toString serializes to JSON with Gson; with Gson's default
 * settings, null fields are left out.
 */
package com.cyroria.kioware.client.mobile.devices.support.emv;

import com.google.gson.Gson;

public class EMVTransactionResponse {
    public boolean success;
    public int type;
    public String reference;
    public String pan;
    public String expiryDate;
    public String responseCode;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
