/*
 * Gives every callback of the elvevo CoreAPIListener interface an empty body, so a subclass
 * overrides only the events it handles and every other event is ignored. Being abstract, it is
 * used only through a subclass, even one that overrides nothing.
 */
package com.cyroria.kioware.client.mobile.devices.support.emv;

import com.elvevo.core.CoreCloseBatchResponse;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSecureCardResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreTransactionReports;
import com.elvevo.core.CoreTransactions;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.enums.Button;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.RequestPinType;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class CoreAPIListenerBase implements CoreAPIListener {
    /**
     * The three connection-state callbacks are no-ops here; a subclass that tracks whether the
     * reader is connected must override them.
     */
    @Override
    public void onDeviceConnected(DeviceEnum deviceEnum, HashMap<String, String> hashMap) {

    }

    @Override
    public void onDeviceConnectionError() {

    }

    @Override
    public void onDeviceDisconnected(DeviceEnum deviceEnum) {

    }

    @Override
    public void onDeviceInfoReturned(HashMap<String, String> hashMap) {

    }

    @Override
    public void onGiftCardDataReturned(HashMap<String, String> hashMap) {

    }

    @Override
    public void onOfflineSaleRequest(CoreSale coreSale) {

    }

    /**
     * Sale outcomes arrive here; a subclass that does not override it never sees the result.
     */
    @Override
    public void onSaleResponse(CoreSaleResponse coreSaleResponse) {

    }

    @Override
    public void onMessage(CoreMessage coreMessage) {

    }

    @Override
    public void onSecureCardResponse(CoreSecureCardResponse coreSecureCardResponse) {

    }

    /**
     * Left empty, the signature request is not acted on here.
     */
    @Override
    public void onSignatureRequired(CoreSignature coreSignature) {

    }

    /**
     * Errors are dropped unless a subclass overrides this and onDeviceError, which reports
     * device-side failures separately.
     */
    @Override
    public void onError(CoreError coreError, String message) {

    }

    @Override
    public void onDeviceError(CoreDeviceError coreDeviceError, String message) {

    }

    @Override
    public void onRequestUpdateResponse(CoreResponse coreResponse) {

    }

    @Override
    public void onRequestCloseBatchResponse(CoreCloseBatchResponse coreCloseBatchResponse) {

    }

    @Override
    public void onTransactionReportRetrieved(CoreTransactionReports coreTransactionReports) {

    }

    /**
     * Refund outcomes come through this callback rather than onSaleResponse.
     */
    @Override
    public void onRefundResponse(CoreRefundResponse coreRefundResponse) {

    }

    @Override
    public void onTransactionListResponse(CoreTransactions coreTransactions) {

    }

    @Override
    public void onReversalRetrieved(CoreResponse coreResponse) {

    }

    @Override
    public void onBalanceInquiryRetrieved(CoreResponse coreResponse) {

    }

    @Override
    public void onSettingsRetrieved(CoreSettings coreSettings) {

    }

    @Override
    public void onLoginUrlRetrieved(String url) {

    }

    @Override
    public void onLogMessage(String message) {

    }

    @Override
    public void onButtonPressed(Button button) {

    }

    /**
     * The selection callbacks here and below hand over candidate lists; no choice is made in this
     * base class.
     */
    @Override
    public void onSelectBTDevice(ArrayList<Object> arrayList) {

    }

    @Override
    public void onSelectSerialPort(ArrayList<String> arrayList) {

    }

    @Override
    public void onSelectApplication(ArrayList<String> arrayList) {

    }

    @Override
    public void onRequestExpiryDate() {

    }

    @Override
    public void onRequestSetAmount(CoreSale coreSale) {

    }

    @Override
    public void onAutoConfigProgressUpdate(String progress) {

    }

    /**
     * PIN requests are ignored unless overridden.
     */
    @Override
    public void onRequestPin(RequestPinType requestPinType) {

    }
}
