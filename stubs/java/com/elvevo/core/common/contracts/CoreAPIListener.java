// Stand-in for the payment-terminal SDK's CoreAPIListener: the callbacks that AndroidTerminal makes.
// This stand-in calls onSettingsRetrieved, onError, onDeviceConnected, onDeviceConnectionError,
// onDeviceDisconnected, onSaleResponse and onRefundResponse; the others are never raised.
package com.elvevo.core.common.contracts;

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
import com.elvevo.core.common.enums.Button;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.RequestPinType;

import java.util.ArrayList;
import java.util.HashMap;

public interface CoreAPIListener {
    void onDeviceConnected(DeviceEnum deviceEnum, HashMap<String, String> details);

    void onDeviceConnectionError();

    void onDeviceDisconnected(DeviceEnum deviceEnum);

    void onDeviceInfoReturned(HashMap<String, String> deviceInfo);

    void onGiftCardDataReturned(HashMap<String, String> giftCardData);

    void onOfflineSaleRequest(CoreSale coreSale);

    void onSaleResponse(CoreSaleResponse coreSaleResponse);

    void onMessage(CoreMessage coreMessage);

    void onSecureCardResponse(CoreSecureCardResponse coreSecureCardResponse);

    void onSignatureRequired(CoreSignature coreSignature);

    void onError(CoreError coreError, String message);

    void onDeviceError(CoreDeviceError coreDeviceError, String message);

    void onRequestUpdateResponse(CoreResponse coreResponse);

    void onRequestCloseBatchResponse(CoreCloseBatchResponse coreCloseBatchResponse);

    void onTransactionReportRetrieved(CoreTransactionReports coreTransactionReports);

    void onRefundResponse(CoreRefundResponse coreRefundResponse);

    void onTransactionListResponse(CoreTransactions coreTransactions);

    void onReversalRetrieved(CoreResponse coreResponse);

    void onBalanceInquiryRetrieved(CoreResponse coreResponse);

    void onSettingsRetrieved(CoreSettings coreSettings);

    void onLoginUrlRetrieved(String url);

    void onLogMessage(String message);

    void onButtonPressed(Button button);

    void onSelectBTDevice(ArrayList<Object> devices);

    void onSelectSerialPort(ArrayList<String> ports);

    void onSelectApplication(ArrayList<String> applications);

    void onRequestExpiryDate();

    void onRequestSetAmount(CoreSale coreSale);

    void onAutoConfigProgressUpdate(String progress);

    void onRequestPin(RequestPinType requestPinType);
}
