/*
 * Drives a CardEase Mobile card pin pad (Miura over Bluetooth or USB) for card sales and refunds,
 * turning the library's callback-driven steps into calls that a caller can poll. setParameters
 * stores the terminal settings and starts library initialisation. mOnInitializedEventListener then
 * saves those settings, resolves the pin pad and registers mOnTransaction. connectToPinPad runs a
 * pin pad check, an optional TMS update and a pin pad connection, chained through mOnPinPadCheck,
 * mOnTMSUpdate and mOnPinPadConnected. Sales and refunds report back through mOnTransaction, which
 * fills mLastResult for getLastTransactionResult. mIsBusy is set when each asynchronous step
 * starts and cleared by the callback or error path that ends it, so callers poll getIsBusy between
 * steps.
 */
package com.cyroria.kioware.client.mobile.devices.support.cardeasemobile;

import static com.cyroria.kioware.client.mobile.devices.support.DeviceLibUtils.LogErr;
import static com.cyroria.kioware.client.mobile.devices.support.DeviceLibUtils.LogInfo;
import static com.cyroria.kioware.client.mobile.devices.support.DeviceLibUtils.LogVerbose;
import static com.cyroria.kioware.client.mobile.devices.support.DeviceLibUtils.LogWarn;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyroria.kioware.client.mobile.devices.CardEaseMobileTypes;
import com.cyroria.kioware.client.mobile.devices.support.emv.CardEaseResult;
import com.creditcall.cardeasemobile.CardEaseMobile;
import com.creditcall.cardeasemobile.CardEaseMobileAmountTypeEnum;
import com.creditcall.cardeasemobile.CardEaseMobileErrorCode;
import com.creditcall.cardeasemobile.CardEaseMobileErrorCode.PortCommsConnectionErrorCode;
import com.creditcall.cardeasemobile.CardEaseMobileErrorCode.StorageErrorCode;
import com.creditcall.cardeasemobile.CardEaseMobileErrorCode.TransactionErrorCode;
import com.creditcall.cardeasemobile.CardEaseMobileProperties;
import com.creditcall.cardeasemobile.ConfigurationException;
import com.creditcall.cardeasemobile.ConnectionException;
import com.creditcall.cardeasemobile.Currency;
import com.creditcall.cardeasemobile.DeferredAuthorizationReason;
import com.creditcall.cardeasemobile.ICardEaseMobileInitialisationListener;
import com.creditcall.cardeasemobile.ICardEaseMobileListener;
import com.creditcall.cardeasemobile.IPinPadCheckListener;
import com.creditcall.cardeasemobile.IPinPadConnectionListener;
import com.creditcall.cardeasemobile.ITmsUpdateListener;
import com.creditcall.cardeasemobile.PaymentMethod;
import com.creditcall.cardeasemobile.ProcessUpdate;
import com.creditcall.cardeasemobile.ReceiptData;
import com.creditcall.cardeasemobile.StandaloneTransactionResult;
import com.creditcall.cardeasemobile.TransactionException;
import com.creditcall.cardeasemobile.TransactionResult;
import com.creditcall.cardeasemobile.TransactionResultEnum;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class CardEaseDevice {

    private boolean running = false;

    private CardEaseMobile mCardEase;
    /**
     * Set to null when a sale or refund starts and replaced only by the sale or refund completion
     * callbacks, so it stays null while a transaction is in flight.
     */
    private CardEaseResult mLastResult = null;
    /**
     * Filled by the cardDetails callback during a transaction and copied into the result on
     * completion. It is reset to "" at the start of every sale or refund, so an expiry from an
     * earlier card never leaks into a later result.
     */
    private String mLastExpiryDate = "";

    /**
     * Written both by caller methods and by library callbacks. The AtomicBoolean makes each write
     * visible to a thread polling getIsBusy.
     */
    private AtomicBoolean mIsBusy;

    private Context mContext;
    /**
     * Stays DISABLED until setParameters runs. The initialisation listener reads it to choose
     * between the Bluetooth and USB pin pad setup.
     */
    private CardEaseMobileTypes mCardEaseType = CardEaseMobileTypes.DISABLED;

    /**
     * Holds the latest stage from progressUpdated, and is seeded with StartingTransaction when a
     * sale or refund begins.
     */
    private ProcessUpdate mCurrentProcessUpdate;

    private String				mTerminalID;
    private String				mTransactionKey;
    private boolean				mIsTestMode;
    private String				mCurrency;
    /**
     * Becomes true only after setCurrency finds and saves a matching currency. setParameters
     * resets it, so a changed currency is applied on the next transaction.
     */
    private boolean				currencySet = false;
    /**
     * For Bluetooth this holds the remote device's name, looked up from its address in
     * setParameters. For USB it holds the first key returned by getUsbPinPads, filled during
     * initialisation.
     */
    private String				mPinPadDevice;
    /**
     * Loaded from default shared preferences, or generated there, in the constructor. It is handed
     * to the library whenever the library asks for its database password.
     */
    private String              mPassword;

    /**
     * Receives the final stage of the connect sequence, whether it comes from the pin pad check or
     * from a TMS update. A failed connection, a finished initialisation (successful or not) and a
     * disconnect each clear busy. A successful connect alone leaves busy set, so the wait
     * continues until initialisationCompleted arrives.
     */
    private final IPinPadConnectionListener mOnPinPadConnected = new IPinPadConnectionListener() {
        @Override
        public void connected(boolean successful, PortCommsConnectionErrorCode code) {
            if (!successful) {
                LogErr("PinPad Device Failed to Connect, error " + code.getCode());
                mIsBusy.set(false);
            } else {
                LogVerbose("PinPad Device Connected");
            }
        }

        @Override
        public void updatingConfiguration() {
            LogVerbose("PinPad Device Updating Configuration");
        }

        @Override
        public void initialisationCompleted(boolean successful, CardEaseMobileErrorCode code) {
            if (successful) {
                LogVerbose("PinPad Device Initialization Completed");
            } else {
                LogErr("PinPad Device Initialization Failed, Error: " + code.getCode());
            }
            // Cleared on both outcomes because this is the last callback of the connect sequence;
            // without it a failed initialisation would leave callers waiting forever.
            mIsBusy.set(false);
        }

        @Override
        public void rebootingDevice(boolean willReboot) {
            LogVerbose("PinPad Device Rebooting");
        }

        @Override
        public void disconnected() {
            LogVerbose("PinPad Device Disconnected");
            mIsBusy.set(false);
        }
    };

    /**
     * Handles library initialisation. It answers password prompts with the stored password. On
     * completion it writes the live or test terminal ID and transaction key into the library
     * properties and sets the pin pad. It then takes the library instance and registers
     * mOnTransaction. Every exit path clears busy.
     */
    private final ICardEaseMobileInitialisationListener mOnInitializedEventListener = new ICardEaseMobileInitialisationListener() {
        @Override
        public void newPasswordRequired() {
            LogVerbose("CardEase Requesting New Password for DB Creation");
            // A new database and an existing one receive the same stored password, so a database
            // created on one run can be opened on the next.
            CardEaseMobile.setPassword(mPassword, mContext);
        }

        @Override
        public void passwordRequired(int attemptsRemaining) {
            LogVerbose("CardEase Requesting Password");
            CardEaseMobile.setPassword(mPassword, mContext);
        }

        @Override
        public void cemInitialisationCompleted(boolean success, StorageErrorCode storageErrorCode) {
            LogInfo("CardEase Initialization Completed");

            CardEaseMobileProperties props;
            try {
                LogVerbose("Fetching CardEase Properties");
                props = CardEaseMobileProperties.fetch();

                LogVerbose("Setting CardEase LiveMode");
                // Live mode is the inverse of test mode. The credentials are written into the
                // matching test or live slots, so the slots that go unused are not touched.
                props.setLiveMode(!mIsTestMode);

                if (mIsTestMode) {
                    props.setTestCardEaseTerminalId(mTerminalID);
                    props.setTestTransactionKey(mTransactionKey);
                } else {
                    props.setLiveCardEaseTerminalId(mTerminalID);
                    props.setLiveTransactionKey(mTransactionKey);
                }

                // The Bluetooth device name is already known from setParameters, so it goes into
                // this same save. A USB pin pad is only found after getInstance below.
                if (mCardEaseType == CardEaseMobileTypes.MIURA_BLUETOOTH) {
                    LogVerbose("Setting CardEase Pin Pad");
                    props.setPinPad(mPinPadDevice);
                }

                props.save();
                LogInfo("CardEase Configuration Saved");
            } catch (Throwable ex) {
                // Any failure in fetch, set or save returns before mCardEase is assigned and
                // before the transaction listener is registered; busy is still cleared.
                LogErr("Exception while setting CardEase Configuration", ex);
                mIsBusy.set(false);
                return;
            }

            mCardEase = CardEaseMobile.getInstance();

            if (mCardEaseType == CardEaseMobileTypes.MIURA_USB) {
                HashMap pinPads;
                try {
                    pinPads = mCardEase.getUsbPinPads();
                } catch (Throwable ex) {
                    LogErr("Exception while calling getUsbPinPads()", ex);
                    mIsBusy.set(false);
                    return;
                }
                if (pinPads.size() == 0) {
                    LogErr("Attempted to use USB Pinpad, but none are present.");
                    mIsBusy.set(false);
                    return;
                }
                // HashMap key order is unspecified. When several USB pin pads are attached, the
                // one used is whichever key the map yields first.
                mPinPadDevice = ((String[]) pinPads.keySet().toArray(new String[pinPads.size()]))[0];

                LogVerbose("Setting CardEase Pin Pad");
                if (mCardEaseType == CardEaseMobileTypes.MIURA_USB) {
                    try {
                        // props is still the object fetched above, so the USB pin pad is set on it
                        // and saved a second time.
                        props.setPinPad(mPinPadDevice);
                        props.save();
                    } catch (Throwable ex) {
                        LogErr("Exception while setting PinPad for USB", ex);
                        mIsBusy.set(false);
                        return;
                    }
                }
            }

            // Registering mOnTransaction here routes later sale and refund outcomes into
            // mLastResult. Busy is cleared only after this, once the instance is ready for
            // connectToPinPad.
            mCardEase.setListener(mOnTransaction);
            mIsBusy.set(false);
        }
    };

    /**
     * Continues the connect sequence after a TMS update. On success it takes the instance,
     * registers the transaction listener again and connects to the pin pad, leaving busy set for
     * mOnPinPadConnected to clear. On failure or an exception it clears busy and stops.
     */
    private final ITmsUpdateListener mOnTMSUpdate = new ITmsUpdateListener() {
        @Override
        public void updateFinished(Date expiry) {
            try {
                LogInfo("CardEase TMS Update Finished; Connecting to Pin Pad");
                mCardEase = CardEaseMobile.getInstance();
                mCardEase.setListener(mOnTransaction);
                mCardEase.connectToPinPad(mOnPinPadConnected);
            } catch (Throwable ex) {
                LogErr("Exception while connecting to Pin Pad", ex);
                mIsBusy.set(false);
            }
        }

        @Override
        public void updateFailed(CardEaseMobileErrorCode errorCode) {
            LogWarn("TMS Update Failed: " + errorCode.getCode());
            mIsBusy.set(false);
        }
    };

    /**
     * Second step of connectToPinPad: once the check reports the pin pad reachable, either run a
     * TMS update or connect directly. Both branches end in mOnPinPadConnected.
     */
    private final IPinPadCheckListener mOnPinPadCheck = new IPinPadCheckListener() {
        @Override
        public void checkCompleted(boolean pinPadConnected, PortCommsConnectionErrorCode code) {
            if (!pinPadConnected) {
                LogErr("Pinpad Check Failed: " + code.getCode());
                mIsBusy.set(false);
                return;
            }

            // Updated before each call so the error log names the call that actually threw.
            String operation = "calling isUpdateRequired";
            try {
                if (mCardEase.isUpdateRequired()) {
                    operation = "attempting a TMS update";
                    mCardEase.updateFromTms(mOnTMSUpdate, false, false);
                } else {
                    operation = "connecting to pin pad";
                    mCardEase.connectToPinPad(mOnPinPadConnected);
                }
            } catch (ConfigurationException ex) {
                LogErr("Configuration Exception while " + operation + ", Error: " + ex.getConfigurationErrorCode().getCode(), ex);
                mIsBusy.set(false);
            } catch (Throwable ex) {
                LogErr("Exception while " + operation, ex);
                mIsBusy.set(false);
            }
        }
    };

    /**
     * Turns transaction outcomes into mLastResult and clears busy when a sale, refund, cash,
     * cheque or test check finishes. It also records progress updates and card expiry dates.
     */
    private final ICardEaseMobileListener mOnTransaction = new ICardEaseMobileListener() {
        @Override
        public void standaloneTransactionCompleted(StandaloneTransactionResult standaloneTransactionResult, List<CardEaseMobileErrorCode> list) {

            // A fresh result is built for every outcome, so a failed sale yields approved false
            // instead of the null set when the sale began.
            mLastResult = new CardEaseResult();

            if (standaloneTransactionResult != null) {
                // Only Approved counts. Any other enum value, such as a decline, records approved
                // as false.
                boolean isApproved =
                        standaloneTransactionResult.transactionResult() == TransactionResultEnum.Approved;

                LogVerbose("CardEase Transaction Completed. Approved: " + isApproved);
                mLastResult.setApproved(isApproved);
                mLastResult.setAuthCode(standaloneTransactionResult.authCode());
                mLastResult.setTransactionRef(standaloneTransactionResult.cardEaseReference());
                mLastResult.setMaskPan(standaloneTransactionResult.maskPan());
                mLastResult.setAmount(standaloneTransactionResult.amount());
                // Uses whatever cardDetails stored during this transaction, or "" if that callback
                // did not fire.
                mLastResult.setExpiryDate(mLastExpiryDate);
            } else {
                mLastResult.setApproved(false);
                LogVerbose("CardEase Transaction Failed. Errors: " + getCardEaseMobileErrorCodeStringFromArray(list));
            }

            mIsBusy.set(false);
        }

        @Override
        public void cashTransactionCompleted(TransactionResult transactionResult, List<CardEaseMobileErrorCode> list) {
            // Cash and cheque completions only clear busy. mLastResult stays null, so
            // getLastTransactionResult returns "null" for them.
            mIsBusy.set(false);
        }

        @Override
        public void chequeTransactionCompleted(TransactionResult transactionResult, List<CardEaseMobileErrorCode> list) {
            mIsBusy.set(false);
        }

        // Does nothing, so busy is left unchanged by a close completion.
        @Override
        public void closeTransactionCompleted(boolean success, String message, List<TransactionErrorCode> errorCodes) {

        }

        @Override
        public void progressUpdated(ProcessUpdate processUpdate) {
            LogVerbose("Process update: " + processUpdate);
            // Stored for getProcessUpdate so a poller can follow the transaction's progress.
            mCurrentProcessUpdate = processUpdate;
        }

        @Override
        public void verifySignature(boolean operatorVerificationRequired, boolean signatureKeyPadSupport, boolean merchantPreferOperatorVerification, ReceiptData receiptData) {
            // Signature, voice referral, ID, force acceptance and partial approval prompts are
            // only logged here. No response goes back to the library from this class.
            LogVerbose("Verify Signature Required: " +
                    "Result Req: " + operatorVerificationRequired + ", " +
                    "Sig supported: " + signatureKeyPadSupport + ", " +
                    "Op Pin Req: " + merchantPreferOperatorVerification);
        }

        @Override
        public void voiceReferral(boolean isSupported, String phoneNumber, boolean merchantPreferOperatorVerification) {
            LogVerbose("Voice Referral Required");
        }

        @Override
        public void verifyID(boolean merchantPreferOperatorVerification) {
            LogVerbose("Verify ID Required");
        }

        @Override
        public void forceAcceptance(boolean isAllowed) {
            LogVerbose("Transaction Declined; merchant can force acceptance.");
        }

        @Override
        public void confirmPartialApproval(String balance, boolean merchantPreferOperatorVerification) {
            LogVerbose("Partial Approval Confirmation Required");
        }

        @Override
        public void refundCompleted(TransactionResult transactionResult, List<TransactionErrorCode> list) {

            // Built like the sale result, but only the approval, reference, amount and expiry are
            // copied; there is no auth code or masked PAN.
            mLastResult = new CardEaseResult();

            if (transactionResult != null) {
                boolean isApproved = transactionResult.transactionResult() == TransactionResultEnum.Approved;

                LogVerbose("CardEase Refund Completed. Approved: " + isApproved);
                mLastResult.setApproved(isApproved);
                mLastResult.setTransactionRef(transactionResult.cardEaseReference());
                mLastResult.setAmount(transactionResult.amount());
                mLastResult.setExpiryDate(mLastExpiryDate);
            } else {
                mLastResult.setApproved(false);
                LogVerbose("CardEase Refund Failed. Errors: " + getCardEaseMobileTransErrorCodeStringFromArray(list));
            }

            mIsBusy.set(false);
        }

        // Returns "" for a null or empty list. Otherwise it joins each code's getCode text in list
        // order with nothing between them, so codes 12 and 7 give "127".
        private String getCardEaseMobileTransErrorCodeStringFromArray(List<TransactionErrorCode> errorCodeList) {

            if (errorCodeList == null || errorCodeList.isEmpty()) {
                return "";
            }

            Iterator<TransactionErrorCode> iter = errorCodeList.iterator();

            // The first element seeds the builder, so the loop only has to append the rest.
            StringBuilder sb = new StringBuilder("" + iter.next().getCode());
            while (iter.hasNext()) {
                sb.append(iter.next().getCode());
            }

            return sb.toString();
        }

        @Override
        public void deferredAuthorization(boolean isCommsError, boolean canRetryAuth, DeferredAuthorizationReason deferredAuthorizationReason) {
            // Every deferred authorization is declined by passing false and an empty string. If
            // declining throws, the exception is only logged and busy is not changed here.
            LogVerbose("Deferred Authorization - Communication Error");
            try {
                mCardEase.continueDeferredAuthorization(false, "");
            } catch (TransactionException e) {
                LogVerbose("Failed to decline deferred authorization.");
            }
        }

        @Override
        public void testCheckComplete(boolean success, List<TransactionErrorCode> errors) {
            // Only clears busy. The check's success flag and errors are not recorded.
            mIsBusy.set(false);
        }

        @Override
        public void cardDetails(String maskedPan, String track2, String expiryDate, boolean expiryDatePresent, List<CardEaseMobileErrorCode> errors) {
            // Kept for the completion callback, which copies it into mLastResult.
            mLastExpiryDate = expiryDate;
        }
    };

    /**
     * Loads the library database password from default shared preferences, or creates and stores
     * one. Busy starts false.
     */
    public CardEaseDevice(Context pContext){

        LogVerbose("CardEase Device Initialized");

        mContext = pContext;

        mIsBusy = new AtomicBoolean();

        //Set up CardEase password. Use app preferences.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // An empty default means no password has been stored yet.
        mPassword =  sp.getString("CardEasePass", "");

        if (mPassword.length() == 0) {
            LogVerbose("Creating password for new CardEase DB");
            // A random UUID is created only once. commit writes it synchronously, so every later
            // run reads the same password.
            mPassword = UUID.randomUUID().toString();

            SharedPreferences.Editor spe = sp.edit();
            spe.putString("CardEasePass", mPassword);
            spe.commit();
        }

        mIsBusy.set(false);
    }

    /**
     * Same joining as the refund helper, for the CardEaseMobileErrorCode list from a failed sale:
     * "" for null or empty, otherwise the codes run together with no separator.
     */
    private String getCardEaseMobileErrorCodeStringFromArray(List<CardEaseMobileErrorCode> errorCodeList) {

        if (errorCodeList == null || errorCodeList.isEmpty()) {
            return "";
        }

        Iterator<CardEaseMobileErrorCode> iter = errorCodeList.iterator();

        StringBuilder sb = new StringBuilder("" + iter.next().getCode());
        while (iter.hasNext()) {
            sb.append(iter.next().getCode());
        }

        return sb.toString();
    }

    /**
     * Calls the library's static dispose only if an instance was ever obtained. Any exception is
     * logged and not rethrown.
     */
    public void dispose() {
        try {
            if (mCardEase != null) {
                CardEaseMobile.dispose();
            }
        } catch (Throwable th) {
            LogErr("Exception while disposing mCardEase", th);
        }
    }

    /**
     * Returns false for a DISABLED type, Bluetooth that is off, an address that cannot be
     * resolved, or a failed initialise call, clearing busy in each case. Returns true once
     * initialise has started; the result then arrives through mOnInitializedEventListener while
     * busy stays set.
     */
    public boolean setParameters(String terminalId, String transactionKey, boolean isTestMode, String currency, CardEaseMobileTypes pCurrentCardEaseType, String currentPinPadDeviceAddress) {

        if(pCurrentCardEaseType == CardEaseMobileTypes.DISABLED) {
            LogErr("Script attempted to call setParameters, but a CardEase device is not enabled.");
            return false;
        }

        // If the library is already initialised, the new arguments are ignored and busy is left as
        // it is.
        if (mCardEase != null && CardEaseMobile.isInitialised()) {
            return true;
        }

        mIsBusy.set(true);

        mTerminalID = terminalId;
        mTransactionKey = transactionKey;
        mIsTestMode = isTestMode;
        mCurrency = currency;
        // Reset so the next sale or refund applies the currency again.
        currencySet = false;

        mCardEaseType = pCurrentCardEaseType;

        switch(mCardEaseType) {
            case MIURA_BLUETOOTH:

                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                try {
                    // getDefaultAdapter returns null on hardware without Bluetooth. The resulting
                    // exception is caught below and the method returns false.
                    if (!bluetoothAdapter.isEnabled()) {
                        LogErr("Script attempted to use a bluetooth device, but Bluetooth is not enabled.");
                        mIsBusy.set(false);
                        return false;
                    }

                    mPinPadDevice = bluetoothAdapter.getRemoteDevice(currentPinPadDeviceAddress).getName();
                } catch (Throwable ex) {
                    LogErr("Exception while getting bluetooth device name", ex);
                    mIsBusy.set(false);
                    return false;
                }

                break;
            default:
                //Nothing special to do here.
                break;
        }

        try {
            CardEaseMobile.initialise(mOnInitializedEventListener, mContext, "YOUR_APPLICATION_ID");
        } catch (IllegalArgumentException ex) {
            LogErr("Invalid Bluetooth Device '" + currentPinPadDeviceAddress + "' for ChipDNA");
            mIsBusy.set(false);
            return false;
        } catch (Throwable ex) {
            LogErr("Exception while calling initialise on mCardEase", ex);
            mIsBusy.set(false);
            return false;
        }
        // True only means initialisation has started. Poll getIsBusy until it is false, then check
        // isInitialised.
        return true;
    }

    public boolean isInitialised() {
        return CardEaseMobile.isInitialised();
    }

    /**
     * Needs mCardEase from a completed initialisation. Returns true when the pin pad is already
     * connected (busy cleared) or when the check has started (busy stays set until the chain
     * ends). Returns false, with busy cleared, when any call throws.
     */
    public boolean connectToPinPad() {
        mIsBusy.set(true);
        try {
            if (mCardEase.isPinPadConnected()) {
                mIsBusy.set(false);
                return true;
            }

            mCardEase.pinPadCheck(mOnPinPadCheck);
            return true;

        } catch(ConnectionException connectionEx) {

            LogErr("Connection Exception while calling pinPadCheck, Error: " + connectionEx.getPortCommsConnectionErrorCode().getCode(), connectionEx);
        } catch(ConfigurationException configExcep) {
            LogErr("Configuration Exception while calling pinPadCheck, Error: " + configExcep.getConfigurationErrorCode().getCode(), configExcep);
        } catch (Throwable th) {
            // For example before initialisation has set the library instance.
            LogErr("Exception while calling pinPadCheck", th);
        }

        mIsBusy.set(false);
        return false;
    }

    /**
     * Any exception, including mCardEase not yet being set, is reported as not connected.
     */
    public boolean isPinPadConnected() {
        boolean deviceIsConnected = false;

        try {
            deviceIsConnected = mCardEase.isPinPadConnected();
        } catch (Throwable th) {
            deviceIsConnected = false;
        }

        return deviceIsConnected;
    }

    /**
     * Matches the configured currency code against the card currencies, ignoring case, then saves
     * the first match and marks it set. If nothing matches, it logs the codes on offer, such as
     * "GBP, USD". It never throws: on a miss or an error currencySet stays false, so the next
     * transaction tries again.
     */
    private void setCurrency() {
        try {
            if (mCurrency == null || currencySet) {
                return;
            }

            CardEaseMobileProperties props = CardEaseMobileProperties.fetch();
            if (props.getAvailableCurrencies() == null ||
                    props.getAvailableCurrencies().get(PaymentMethod.Card) == null) {
                LogErr("No currencies available.");
                return;
            }

            List<Currency> supportedCurrencies = props.getAvailableCurrencies().get(PaymentMethod.Card);

            boolean currencyFound = false;

            StringBuilder currencyList = new StringBuilder("");
            for (Currency c : supportedCurrencies) {
                // Adds a separator before every code except the first.
                if(currencyList.length() != 0) {
                    currencyList.append(", ");
                }

                currencyList.append(c.getCharCode());

                if (c.getCharCode().equalsIgnoreCase(mCurrency)) {
                    props.setCurrency(c);
                    props.save();
                    currencyFound = true;
                    currencySet = true;
                    break;
                }
            }

            if (!currencyFound) {
                LogWarn("Currency not available: \"" + mCurrency + "\"  Please choose from the following: " + currencyList.toString());
            }
        } catch (Throwable th) {
            LogErr("Exception while setting currency parameter", th);
        }
    }

    /**
     * Clears the previous result and expiry, marks the start stage and applies the currency. It
     * then starts a sale whose reference ends in a fourteen-digit local timestamp, from year to
     * second. True only means the request was accepted; standaloneTransactionCompleted delivers
     * the outcome and clears busy.
     */
    public boolean processSaleTransaction(String amount) {

        try {
            mIsBusy.set(true);

            mLastResult = null;
            mLastExpiryDate = "";

            mCurrentProcessUpdate = ProcessUpdate.StartingTransaction;

            GregorianCalendar calendar = new GregorianCalendar();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            String cardeaseRef = "CardEase-sale-" + format.format(calendar.getTime());

            setCurrency();

            mCardEase.processSaleTransaction(amount, CardEaseMobileAmountTypeEnum.Actual, cardeaseRef);

            return true;
        } catch(ConfigurationException ex) {
            LogErr("Configuration Exception while processing sale transaction, Error: " + ex.getConfigurationErrorCode().getCode(), ex);
            mIsBusy.set(false);
        } catch (Throwable th) {
            LogErr("Exception while calling processSaleTransaction", th);
            mIsBusy.set(false);
        }
        return false;
    }

    /**
     * Works like a sale, with ref passed as the first argument and the generated
     * "CardEase-refund-" reference as the second. refundCompleted delivers the outcome and clears
     * busy.
     */
    public boolean processRefundTransaction(String ref, String amount) {
        try {
            mIsBusy.set(true);

            mLastResult = null;
            mLastExpiryDate = "";

            mCurrentProcessUpdate = ProcessUpdate.StartingTransaction;

            GregorianCalendar calendar = new GregorianCalendar();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            String cardeaseRef = "CardEase-refund-" + format.format(calendar.getTime());

            setCurrency();

            mCardEase.processRefundTransaction(ref, cardeaseRef, CardEaseMobileAmountTypeEnum.Actual, amount);

            return true;
        } catch(ConfigurationException ex) {
            LogErr("Configuration Exception while processing refund transaction, Error: " + ex.getConfigurationErrorCode().getCode(), ex);
            mIsBusy.set(false);
        } catch (Throwable th) {
            LogErr("Exception while calling processRefundTransaction", th);
            mIsBusy.set(false);
        }
        return false;
    }

    /**
     * Gson turns a null result into "null". That happens before any transaction, while one is
     * running, and after cash or cheque completions. If serialization throws, the method returns
     * "".
     */
    public String getLastTransactionResult() {
        Gson serializer = new Gson();

        String resultJson = "";
        try {
            resultJson = serializer.toJson(mLastResult);
        } catch (Throwable th) {
            LogErr("Exception while serializing result to JSON", th);
        }

        return resultJson;
    }

    /**
     * True from the start of an asynchronous step until the callback or error path that finishes
     * it clears the flag.
     */
    public boolean getIsBusy() {
        return mIsBusy.get();
    }

    /**
     * 0 until a sale or refund has started; that is what sets the first update.
     */
    public int getProcessUpdate() {
        // Otherwise returns the library's code for the most recent stage reported by
        // progressUpdated.
        return mCurrentProcessUpdate == null ? 0 : mCurrentProcessUpdate.getCode();
    }
}
