package com.cyroria.kioware.client.mobile.devices;

import com.cyroria.kioware.client.mobile.devices.CardEaseMobileTypes;

interface CreditCallCardEase {
    boolean setParameters(String acquirerUrl, String acquirerPort, boolean useSSL, String currencyCode, in CardEaseMobileTypes protocol, String dockPortName);
    boolean isInitialised();
    boolean connectToPinPad();
    boolean isPinPadConnected();
    boolean processSaleTransaction(String receiptRef);
    boolean processRefundTransaction(String originalTransactionID, String receiptRef);
    boolean getIsBusy();
    String getLastTransactionResult();
    int getProcessUpdate();
}
