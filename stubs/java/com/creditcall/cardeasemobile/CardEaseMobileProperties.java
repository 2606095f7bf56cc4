// Stand-in for the CreditCall CardEase Mobile SDK's CardEaseMobileProperties: the terminal's saved
// configuration (live or test mode, terminal ids and transaction keys, pin pad, currency) and the
// currencies that the last terminal management update offered.
package com.creditcall.cardeasemobile;

import java.util.HashMap;
import java.util.List;

public class CardEaseMobileProperties {
    boolean mLiveMode;
    String mTestCardEaseTerminalId;
    String mTestTransactionKey;
    String mLiveCardEaseTerminalId;
    String mLiveTransactionKey;
    String mPinPad;
    Currency mCurrency;
    // Filled by CardEaseMobile.updateFromTms; save() leaves it as the update left it.
    HashMap<PaymentMethod, List<Currency>> mAvailableCurrencies;

    CardEaseMobileProperties() {
    }

    private CardEaseMobileProperties(CardEaseMobileProperties other, HashMap<PaymentMethod, List<Currency>> availableCurrencies) {
        mLiveMode = other.mLiveMode;
        mTestCardEaseTerminalId = other.mTestCardEaseTerminalId;
        mTestTransactionKey = other.mTestTransactionKey;
        mLiveCardEaseTerminalId = other.mLiveCardEaseTerminalId;
        mLiveTransactionKey = other.mLiveTransactionKey;
        mPinPad = other.mPinPad;
        mCurrency = other.mCurrency;
        mAvailableCurrencies = availableCurrencies;
    }

    /**
     * Gives a copy of the saved properties; changes made to it count once save is called.
     */
    public static CardEaseMobileProperties fetch() {
        CardEaseMobileProperties saved = CardEaseMobile.initialisedInstance().mProperties;
        return new CardEaseMobileProperties(saved, saved.mAvailableCurrencies);
    }

    public void save() {
        CardEaseMobile instance = CardEaseMobile.initialisedInstance();
        instance.mProperties = new CardEaseMobileProperties(this, instance.mProperties.mAvailableCurrencies);
    }

    public void setLiveMode(boolean liveMode) {
        mLiveMode = liveMode;
    }

    public void setTestCardEaseTerminalId(String terminalId) {
        mTestCardEaseTerminalId = terminalId;
    }

    public void setTestTransactionKey(String transactionKey) {
        mTestTransactionKey = transactionKey;
    }

    public void setLiveCardEaseTerminalId(String terminalId) {
        mLiveCardEaseTerminalId = terminalId;
    }

    public void setLiveTransactionKey(String transactionKey) {
        mLiveTransactionKey = transactionKey;
    }

    public void setPinPad(String pinPad) {
        mPinPad = pinPad;
    }

    public void setCurrency(Currency currency) {
        mCurrency = currency;
    }

    /**
     * Null until a terminal management update has run.
     */
    public HashMap<PaymentMethod, List<Currency>> getAvailableCurrencies() {
        return mAvailableCurrencies;
    }
}
