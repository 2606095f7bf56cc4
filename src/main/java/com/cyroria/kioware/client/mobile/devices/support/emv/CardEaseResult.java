/*
 * Mutable holder for a card transaction outcome: approval flag, transaction reference, auth code,
 * masked PAN, amount and expiry date, set through setters and read back through getters. Every
 * string starts empty except mExpiryDate, which stays null until set.
 */
package com.cyroria.kioware.client.mobile.devices.support.emv;

public class CardEaseResult
{
    /**
     * Defaults to false, so a result nobody fills in reads as not approved.
     */
    private boolean mIsApproved = false;
    private String mTransactionRef = "";
    private String mAuthCode = "";
    private String mMaskPan = "";
    private String mAmount = "";
    private String mExpiryDate;

    public boolean isApproved()
    {
        return mIsApproved;
    }

    public void setApproved(boolean approved)
    {
        mIsApproved = approved;
    }

    public String getTransactionRef()
    {
        return mTransactionRef;
    }

    public void setTransactionRef(String transactionRef)
    {
        mTransactionRef = transactionRef;
    }

    public String getAuthCode()
    {
        return mAuthCode;
    }

    public void setAuthCode(String authCode)
    {
        mAuthCode = authCode;
    }

    public String getMaskPan()
    {
        return mMaskPan;
    }

    public void setMaskPan(String maskPan)
    {
        mMaskPan = maskPan;
    }

    public String getAmount()
    {
        return mAmount;
    }

    public void setAmount(String amount)
    {
        mAmount = amount;
    }

    public String getExpiryDate()
    {
        return mExpiryDate;
    }

    public void setExpiryDate(String expiryDate)
    {
        mExpiryDate = expiryDate;
    }
}
