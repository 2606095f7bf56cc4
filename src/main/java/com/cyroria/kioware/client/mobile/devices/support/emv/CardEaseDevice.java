/*
 * Drives a card-payment pin pad through the CardEaseMobile library and reports results to an
 * EMVListener. setParameters stores the terminal settings and starts asynchronous library
 * initialisation. The initialisation listener supplies the database password, saves the test or
 * live credentials and the pin pad, then attaches the transaction listener. connectToDevice checks
 * the pin pad, runs a TMS update when one is required, and then connects. processTransaction
 * starts a sale or refund, and its completion callback fills the last result and response. mIsBusy
 * is raised when an asynchronous step starts and is lowered by the callback or error path that
 * ends it, so callers poll isBusy between steps.
 */
package com.cyroria.kioware.client.mobile.devices.support.emv;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyroria.kioware.client.mobile.devices.CardEaseMobileTypes;
import com.cyroria.kioware.client.mobile.devices.EMVListener;
import com.cyroria.kioware.client.mobile.devices.support.DeviceLibUtils;
import com.creditcall.cardeasemobile.CardEaseMobile;
import com.creditcall.cardeasemobile.CardEaseMobileAmountTypeEnum;
import com.creditcall.cardeasemobile.CardEaseMobileErrorCode;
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

/**
 * Public calls return once a library call has been started; outcomes arrive later in the anonymous
 * listener fields below, which read and write this object's fields.
 */
public class CardEaseDevice implements EMVDevice {

    private String mTerminalID;
    private String mTransactionKey;
    private boolean mIsTestMode;
    private String mCurrency;
    /**
     * Null until cemInitialisationCompleted fetches the library instance; methods that use it
     * before then end in their catch blocks.
     */
    private CardEaseMobile mCardEase;
    /**
     * Pin pad identifier passed to setPinPad: the Bluetooth device's name for MIURA_BLUETOOTH, or
     * the first key of the USB pin pad map for MIURA_USB.
     */
    private String mPinPadDevice;
    private Context mContext;
    private boolean running = false;
    /**
     * Filled by the sale or refund completion callback and serialised by getLastTransactionResult;
     * reset to null whenever a new transaction starts.
     */
    private CardEaseResult mLastResult = null;
    /**
     * Expiry date reported by cardDetails during the current transaction; copied into both result
     * objects on completion and reset to an empty string when a transaction starts.
     */
    private String mLastExpiryDate = "";
    /**
     * Raised when an asynchronous step begins; lowered on each failure return and in the callback
     * that ends the step.
     */
    private AtomicBoolean mIsBusy = new AtomicBoolean();
    private CardEaseMobileTypes mCardEaseType = CardEaseMobileTypes.DISABLED;
    /**
     * Lets setCurrency configure the currency only once per setParameters call, which resets it.
     */
    private boolean currencySet = false;
    /**
     * Password of the library's database, kept in default SharedPreferences so the same value is
     * given when the database is created and on every later start.
     */
    private String mPassword;
    private EMVListener listener;
    /**
     * Transaction in progress; completion callbacks fill lastResponse only while it is non-null,
     * and cancel, disconnect and completion all clear it.
     */
    private EMVTransaction currentTransaction;
    /**
     * Built afresh by each sale or refund completion and returned by getLastResponse.
     */
    private EMVTransactionResponse lastResponse;

    /**
     * Loads the database password or, on first run, generates a random UUID and stores it under
     * "CardEasePass" with a synchronous commit, so the value is in place before any initialisation
     * callback asks for it.
     */
    public CardEaseDevice (Context context) {
        DeviceLibUtils.LogVerbose("CardEase Device Initialized");
        mContext = context;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPassword = preferences.getString("CardEasePass", "");
        if (mPassword.length()==0) {
            DeviceLibUtils.LogVerbose("Creating password for new CardEase DB");
            mPassword = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("CardEasePass", mPassword);
            editor.commit();
        }
        mIsBusy.set(false);
    }

    /**
     * Concatenates the codes with no separator, so codes 3 and 17 give "317"; a null or empty list
     * gives an empty string.
     */
    private String getCardEaseMobileErrorCodeStringFromArray(List<CardEaseMobileErrorCode> errs) {
        if(errs != null && !errs.isEmpty()){
            Iterator<CardEaseMobileErrorCode> it = errs.iterator();
            StringBuilder errString = new StringBuilder(""+ it.next().getCode());

            while(it.hasNext()) {
                errString.append(it.next().getCode());
            }
            return errString.toString();
        }
        return "";
    }

    /**
     * Releases the library's static state only after an instance has been fetched by a completed
     * initialisation; any failure is logged instead of thrown.
     */
    @Override
    public void dispose() {
        try {
            if (mCardEase != null) {
                CardEaseMobile.dispose();
            }
        } catch (Throwable ex) {
            DeviceLibUtils.LogErr("Exception while disposing mCardEase", ex);
        }
    }

    @Override
    public void setListener(EMVListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean setParameters(EMVParameters params) {
        // Any mode other than LIVE selects test mode and therefore the test terminal ID and key.
        return setParameters(params.terminalId, params.secret, EMVParameters.Mode.fromInt(params.mode) != EMVParameters.Mode.LIVE, params.currency, params.getCardeaseDeviceType(), params.deviceName);
    }

    /**
     * Returns true once initialisation has been started, not finished; the outcome reaches the
     * listener through notifyInitialized, either from cemInitialisationCompleted or from the
     * failure paths here. The DISABLED exit sends no notification and leaves the busy flag
     * untouched.
     */
    public boolean setParameters(String terminalId, String transactionKey, boolean testMode, String currency, CardEaseMobileTypes deviceType, String deviceName) {
        //Quickly exit if no device should be defined
        if (deviceType==CardEaseMobileTypes.DISABLED) {
            DeviceLibUtils.LogErr("Script attempted to call setParameters, but a CardEase device is not enabled.");
            return false;
        }
        // When the library is already initialised, the new settings are not stored and true is
        // returned at once, with no listener callback.
        if ((mCardEase!=null) && (CardEaseMobile.isInitialised())) {
            return true;
        }
        // The busy flag stays raised until the initialisation listener finishes or one of the
        // failure returns below lowers it.
        mIsBusy.set(true);

        mTerminalID = terminalId;
        mTransactionKey = transactionKey;
        mIsTestMode = testMode;
        mCurrency = currency;
        // Makes setCurrency look up the stored currency again on the next transaction.
        currencySet = false;
        mCardEaseType = deviceType;
        switch (mCardEaseType) {
            case MIURA_BLUETOOTH:
                // For MIURA_BLUETOOTH, deviceName is used as the remote device address and only
                // the device's name is kept, to be written to the properties in
                // cemInitialisationCompleted. A null adapter or an address Android rejects ends in
                // the Throwable catch, which returns false without notifying the listener.
                BluetoothAdapter btAdap = BluetoothAdapter.getDefaultAdapter();
                try {
                    if (!btAdap.isEnabled()) {
                        DeviceLibUtils.LogErr("Script attempted to use a bluetooth device, but Bluetooth is not enabled.");
                        mIsBusy.set(false);
                        return false;
                    }
                    BluetoothDevice btDevice = btAdap.getRemoteDevice(deviceName);
                    //Set the designated pinpad only if one is chosen (bluetooth)
                    mPinPadDevice = btDevice.getName();
                } catch (Throwable ex2) {
                    DeviceLibUtils.LogErr("Exception while getting bluetooth device name", ex2);
                    mIsBusy.set(false);
                    return false;
                }
                break;
        }
        try {
            //Create the client object passing in a unique reference to identify the app or application instance.
            // The listener hears the outcome when cemInitialisationCompleted has run.
            CardEaseMobile.initialise(mOnInitializedEventListener, mContext, "KIOWAREANDROID");
            return true;
        } catch (IllegalArgumentException ex1) {
            // An IllegalArgumentException from initialise is logged as a bad device name; both
            // failure paths lower the busy flag and notify the listener with false.
            DeviceLibUtils.LogErr("Invalid Bluetooth Device '" + deviceName + "' for ChipDNA");
            mIsBusy.set(false);
            notifyInitialized(false);
            return false;
        } catch (Throwable ex) {
            DeviceLibUtils.LogErr("Exception while calling initialise on mCardEase", ex);
            mIsBusy.set(false);
            notifyInitialized(false);
            return false;
        }
    }

    @Override
    public boolean isInitialized() {
        // Reflects the library's static state rather than any field of this class.
        return CardEaseMobile.isInitialised();
    }

    /**
     * Starts the chain of check, optional TMS update and connect; true means the pin pad was
     * already connected or the check was started, and the final outcome arrives through
     * listener.onConnected.
     */
    @Override
    public boolean connectToDevice() {
        mIsBusy.set(true);
        try {
            // An already connected pin pad needs no check, so the busy flag is lowered right away.
            if (mCardEase.isPinPadConnected()) {
                mIsBusy.set(false);
                return true;
            }
            // mOnPinPadCheck continues the chain; when the pin pad does not respond, it tells the
            // listener and lowers the busy flag.
            mCardEase.pinPadCheck(mOnPinPadCheck);

            return true;
        } catch (ConnectionException eCon) {
            DeviceLibUtils.LogErr("Connection Exception while calling pinPadCheck, Error: "+eCon.getPortCommsConnectionErrorCode().getCode(), eCon);
        } catch (ConfigurationException eCC) {
            DeviceLibUtils.LogErr("Configuration Exception while calling pinPadCheck, Error: "+eCC.getConfigurationErrorCode().getCode(), eCC);
        } catch (Throwable ex) {
            // For example before initialisation has completed, when there is no instance yet.
            DeviceLibUtils.LogErr("Exception while calling pinPadCheck", ex);
        }
        mIsBusy.set(false);
        return false;
    }

    @Override
    public boolean isConnected() {
        // Any exception, including the one thrown while the instance is still null, reads as not
        // connected.
        try {
            return mCardEase.isPinPadConnected();
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Picks the sale currency from the card currencies the library offers, matching mCurrency by
     * character code without regard to case, so "usd" selects the currency coded "USD". When
     * nothing matches, nothing is saved here, the transaction is still started, and a warning
     * lists the available codes.
     */
    private void setCurrency() {
        try {
            if (mCurrency==null)
                return;
            if (currencySet)
                return;
            // Only card currencies are consulted; a missing map or card entry leaves currencySet
            // false, so the next transaction tries again.
            CardEaseMobileProperties properties = CardEaseMobileProperties.fetch();
            if (properties.getAvailableCurrencies() == null || properties.getAvailableCurrencies().get(PaymentMethod.Card) == null) {
                DeviceLibUtils.LogErr("No currencies available.");
                return;
            }
            List<Currency> currencies = properties.getAvailableCurrencies().get(PaymentMethod.Card);
            StringBuilder currList = new StringBuilder("");
            boolean found = false;
            // The loop stops at the match, so the code list is complete only when nothing matched,
            // which is the only case in which it is logged.
            for (Currency currency : currencies) {
                if (currList.length()!=0) currList.append(", ");
                currList.append(currency.getCharCode());
                if (currency.getCharCode().equalsIgnoreCase(mCurrency)) {
                    properties.setCurrency(currency);
                    properties.save();
                    found = true;
                    currencySet = true;
                    break;
                }
            }
            if (!found) {
                DeviceLibUtils.LogWarn("Currency not available: \""+mCurrency+"\"  Please choose from the following: " + currList.toString());
            }
        } catch (Throwable ex) {
            DeviceLibUtils.LogErr("Exception while setting currency parameter", ex);
        }
    }

    @Override
    public boolean processTransaction(EMVTransaction transaction) {
        currentTransaction = transaction;
        // Removes the decimal point rather than scaling, so "12.50" becomes "1250"; the decimal
        // places in the text decide the minor units passed to the library.
        String amountArg = currentTransaction.amount.replace(".", "");
        // False when the sale or refund could not be started.
        boolean started;
        // Only SALE and REFUND start anything; other types return false without touching the busy
        // flag or the previous result.
        switch (transaction.getType()) {
            case SALE:
                started = processSaleTransaction(amountArg);
                break;
            case REFUND:
                started = processRefundTransaction(amountArg, transaction.operatorPin);
                break;
            default:
                return false;
        }
        return started;
    }

    /**
     * Clears the previous result, marks the progress as StartingTransaction and starts the sale;
     * true only means the library accepted the request, and the outcome arrives in
     * standaloneTransactionCompleted.
     */
    public boolean processSaleTransaction(String amount) {
        try {
            mIsBusy.set(true);
            mLastResult = null;
            mLastExpiryDate = "";
            mCurrentProcessUpdate = ProcessUpdate.StartingTransaction;
            GregorianCalendar now = new GregorianCalendar ();
            // The reference is "CardEase-sale-" followed by the local time as 14 digits: year,
            // month, day, hour, minute and second.
            String dateString = new SimpleDateFormat("yyyyMMddHHmmss").format(now.getTime());
            String reference = "CardEase-sale-"+dateString;
            // The currency is applied before the library call, so the saved properties already
            // hold it when the sale starts.
            setCurrency();
            mCardEase.processSaleTransaction(amount, CardEaseMobileAmountTypeEnum.Actual, reference);
            return true;
        } catch (ConfigurationException eCE) {
            DeviceLibUtils.LogErr("Configuration Exception while processing sale transaction, Error: "+eCE.getConfigurationErrorCode().getCode(), eCE);
            mIsBusy.set(false);
            return false;
        } catch (Throwable ex) {
            DeviceLibUtils.LogErr("Exception while calling processSaleTransaction", ex);
            mIsBusy.set(false);
            return false;
        }
    }

    /**
     * Follows the same sequence as the sale and passes the operator PIN to the library; the
     * outcome arrives in refundCompleted, which records no auth code or masked PAN.
     */
    public boolean processRefundTransaction(String amount, String refundPin) {
        try {
            mIsBusy.set(true);
            mLastResult = null;
            mLastExpiryDate = "";
            mCurrentProcessUpdate = ProcessUpdate.StartingTransaction;
            GregorianCalendar now = new GregorianCalendar ();
            String dateString = new SimpleDateFormat("yyyyMMddHHmmss").format(now.getTime());
            String reference = "CardEase-refund-"+dateString;
            setCurrency();
            mCardEase.processRefundTransaction(amount, reference, CardEaseMobileAmountTypeEnum.Actual, refundPin);
            return true;
        } catch (ConfigurationException eCE) {
            DeviceLibUtils.LogErr("Configuration Exception while processing refund transaction, Error: "+eCE.getConfigurationErrorCode().getCode(), eCE);
            mIsBusy.set(false);
            return false;
        } catch (Throwable ex) {
            DeviceLibUtils.LogErr("Exception while calling processRefundTransaction", ex);
            mIsBusy.set(false);
            return false;
        }
    }

    /**
     * Asks the library to end the transaction and clears local state only when that call succeeds;
     * if it throws, the busy flag and the current transaction stay as they were.
     */
    @Override
    public void cancelTransaction() {
        try {
            mCardEase.terminateTransaction();
            currentTransaction = null;
            mIsBusy.set(false);
        } catch (Throwable ex) {
            DeviceLibUtils.LogErr("Exception while calling terminateTransaction", ex);
        }

    }

    /**
     * Serialises the last CardEaseResult with Gson; before any completion, or after a new
     * transaction has started, the field is null and the text "null" is returned. A serialisation
     * error gives an empty string.
     */
    public String getLastTransactionResult() {
        String resultString = "";
        Gson gson = new Gson();
        try {
            resultString = gson.toJson(mLastResult);
        } catch (Throwable ex) {
            DeviceLibUtils.LogErr("Exception while serializing result to JSON", ex);
        }
        return resultString;
    }

    @Override
    public EMVTransactionResponse getLastResponse() {
        return lastResponse;
    }

    @Override
    public boolean isBusy() {
        return mIsBusy.get();
    }

    private ProcessUpdate mCurrentProcessUpdate;
    /**
     * Gives the code of the latest progress step, or 0 before any sale or refund. It is set to
     * StartingTransaction when a sale or refund starts and updated by progressUpdated.
     */
    public int getProcessUpdate() {
        return mCurrentProcessUpdate == null ? 0 : mCurrentProcessUpdate.getCode();
    }

    /**
     * Receives the outcome of connectToPinPad and later pin pad events. A failed connection lowers
     * the busy flag at once; a successful one leaves it raised until initialisationCompleted
     * reports on the pin pad's own setup.
     */
    private final IPinPadConnectionListener mOnPinPadConnected = new IPinPadConnectionListener(){
        @Override public void connected(boolean isConnected, CardEaseMobileErrorCode.PortCommsConnectionErrorCode portCommsConnectionErrorCode) {
            if (!isConnected) {
                DeviceLibUtils.LogErr("PinPad Device Failed to Connect, error "+portCommsConnectionErrorCode.getCode());
                mIsBusy.set(false);
            } else {
                DeviceLibUtils.LogVerbose("PinPad Device Connected");
            }

            // Exceptions from the listener, including those from an unset listener, are swallowed,
            // so the state changes above still take effect.
            try {
                listener.onConnected(isConnected);
            } catch (Exception ex) {

            }
        }
        @Override public void updatingConfiguration() {
            DeviceLibUtils.LogVerbose("PinPad Device Updating Configuration");
        }
        // Ends the connection chain on both success and failure by lowering the busy flag; the
        // listener was already told about the connection in connected.
        @Override public void initialisationCompleted(boolean isInitialised,final CardEaseMobileErrorCode errorCode) {
            if (isInitialised) {
                DeviceLibUtils.LogVerbose("PinPad Device Initialization Completed");
            } else {
                DeviceLibUtils.LogErr("PinPad Device Initialization Failed, Error: "+errorCode.getCode());
            }
            mIsBusy.set(false);
        }
        @Override public void rebootingDevice(boolean isRebooting) {
            DeviceLibUtils.LogVerbose("PinPad Device Rebooting");
        }
        // A disconnect drops any transaction in progress, so a later completion would not fill
        // lastResponse, and tells the listener the pin pad is gone.
        @Override public void disconnected() {
            DeviceLibUtils.LogVerbose("PinPad Device Disconnected");
            currentTransaction = null;
            mIsBusy.set(false);
            try {
                listener.onConnected(false);
            } catch (Exception ex) {

            }
        }
    };

    /**
     * Handles the asynchronous startup begun in setParameters: the library asks for the password,
     * then reports completion, and at that point the credentials and pin pad are saved and the
     * transaction listener is attached.
     */
    private final ICardEaseMobileInitialisationListener mOnInitializedEventListener = new ICardEaseMobileInitialisationListener() {
        @Override public void newPasswordRequired() {
            // use this method to create the database which will hold all the necessary data
            // CardEaseMobile is protected and so the password passed in as a parameter to SetPassword.
            DeviceLibUtils.LogVerbose("CardEase Requesting New Password for DB Creation");
            CardEaseMobile.setPassword(mPassword, mContext);
        }
        @Override public void passwordRequired(int maxAttemptsRemaining) {
            DeviceLibUtils.LogVerbose("CardEase Requesting Password");
            // Use this method to provided the password which will be used to decrypt the CardEaseMobile database.
            // CardEaseMobile is protected and so the password passed in as a parameter to SetPassword.
            CardEaseMobile.setPassword(mPassword, mContext);
        }
        // Settings are saved before getInstance is read, and the USB pin pad lookup needs that
        // instance, so it comes afterwards; each failure lowers the busy flag and notifies the
        // listener with false.
        @Override
        public void cemInitialisationCompleted(boolean isInitialised,final CardEaseMobileErrorCode.StorageErrorCode errorCode) {
            DeviceLibUtils.LogInfo("CardEase Initialization Completed");
            // CardEaseMobile is now setup can continue.
            CardEaseMobileProperties properties;
            try {
                DeviceLibUtils.LogVerbose("Fetching CardEase Properties");
                properties = CardEaseMobileProperties.fetch();
                //Get Test or Live Mode
                DeviceLibUtils.LogVerbose("Setting CardEase LiveMode");
                // Live mode is the inverse of test mode, and only the matching pair of terminal ID
                // and key is written.
                properties.setLiveMode(!mIsTestMode);
                if (mIsTestMode) {
                    //Note here the Test Transaction Keys and IDs will be used
                    properties.setTestCardEaseTerminalId(mTerminalID);
                    properties.setTestTransactionKey(mTransactionKey);
                } else {
                    //Note here Live Transaction Keys and IDs will be used
                    properties.setLiveCardEaseTerminalId(mTerminalID);
                    properties.setLiveTransactionKey(mTransactionKey);
                }
                // The Bluetooth pin pad name was resolved in setParameters; a USB pin pad can only
                // be looked up once the instance below exists.
                if (mCardEaseType == CardEaseMobileTypes.MIURA_BLUETOOTH) {
                    DeviceLibUtils.LogVerbose("Setting CardEase Pin Pad");
                    properties.setPinPad(mPinPadDevice);
                }
                properties.save();
                DeviceLibUtils.LogInfo("CardEase Configuration Saved");

            } catch (Throwable ex) {
                DeviceLibUtils.LogErr("Exception while setting CardEase Configuration", ex);
                mIsBusy.set(false);
                notifyInitialized(false);
                return;
            }
            // Until this assignment mCardEase is null, so connectToDevice and transactions called
            // earlier fail in their catch blocks.
            mCardEase = CardEaseMobile.getInstance();

            if (mCardEaseType == CardEaseMobileTypes.MIURA_USB) {
                final HashMap<String, ?> pinpadMap;
                try {
                    pinpadMap = mCardEase.getUsbPinPads();
                } catch (Throwable ex2) {
                    DeviceLibUtils.LogErr("Exception while calling getUsbPinPads()", ex2);
                    mIsBusy.set(false);
                    notifyInitialized(false);
                    return;
                }
                if (pinpadMap.size() == 0) {
                    DeviceLibUtils.LogErr("Attempted to use USB Pinpad, but none are present.");
                    mIsBusy.set(false);
                    notifyInitialized(false);
                    return;
                }
                // HashMap key order is unspecified, so with several USB pin pads any one of them
                // may be chosen; with a single pin pad it is always that one.
                mPinPadDevice = pinpadMap.keySet().toArray(new String[pinpadMap.size()])[0];
                DeviceLibUtils.LogVerbose("Setting CardEase Pin Pad");
                if (mCardEaseType == CardEaseMobileTypes.MIURA_USB) {
                    try {
                        properties.setPinPad(mPinPadDevice);
                        properties.save();
                    } catch (Throwable ex3) {
                        DeviceLibUtils.LogErr("Exception while setting PinPad for USB", ex3);
                        mIsBusy.set(false);
                        notifyInitialized(false);
                        return;
                    }
                }
            }
            // Sale and refund outcomes are delivered only after this listener is attached, which
            // happens once initialisation succeeds.
            mCardEase.setListener(mOnTransaction);
            mIsBusy.set(false);
            notifyInitialized(true);
        }
    };

    /**
     * Listener exceptions are swallowed, so a failing or unset listener never changes the outcome.
     */
    private void notifyInitialized(boolean initialized) {
        try {
            listener.onInitialized(initialized);
        } catch (Exception ex) {

        }
    }

    /**
     * Runs after updateFromTms. On success it reads the instance again, attaches the transaction
     * listener again and connects, handing the chain to mOnPinPadConnected. A failure ends the
     * chain by lowering the busy flag without telling the listener.
     */
    private final ITmsUpdateListener mOnTMSUpdate = new ITmsUpdateListener() {
        @Override public void updateFinished(Date lastUpdateDate) {
            try {
                DeviceLibUtils.LogInfo("CardEase TMS Update Finished; Connecting to Pin Pad");
                mCardEase = CardEaseMobile.getInstance();
                mCardEase.setListener(mOnTransaction);
                mCardEase.connectToPinPad(mOnPinPadConnected);
            } catch (Throwable ex) {
                DeviceLibUtils.LogErr("Exception while connecting to Pin Pad", ex);
                mIsBusy.set(false);
            }
        }
        @Override public void updateFailed(CardEaseMobileErrorCode errorCode) {
            DeviceLibUtils.LogWarn("TMS Update Failed: "+errorCode.getCode());
            mIsBusy.set(false);
        }
    };

    /**
     * Continues connectToDevice: a pin pad that does not respond is reported to the listener as
     * disconnected; otherwise a TMS update or a direct connection follows, and the busy flag stays
     * raised for the next listener.
     */
    private final IPinPadCheckListener mOnPinPadCheck = new IPinPadCheckListener() {
        @Override
        public void checkCompleted(boolean isResponding, CardEaseMobileErrorCode.PortCommsConnectionErrorCode errorCode) {
            if (!isResponding) {
                DeviceLibUtils.LogErr("Pinpad Check Failed: "+errorCode.getCode());
                try {
                    listener.onConnected(false);
                } catch (Exception ex) {
                }
                mIsBusy.set(false);
                return;
            }
            // stage names the step being attempted, so the catch blocks can log which call failed.
            String stage = "calling isUpdateRequired";
            try {
                if (mCardEase.isUpdateRequired()) {
                    stage = "attempting a TMS update";
                    mCardEase.updateFromTms(mOnTMSUpdate, false, false);
                } else {
                    stage = "connecting to pin pad";
                    mCardEase.connectToPinPad(mOnPinPadConnected);
                }

            } catch (ConfigurationException eCC) {
                DeviceLibUtils.LogErr("Configuration Exception while "+stage+", Error: "+eCC.getConfigurationErrorCode().getCode(), eCC);
                mIsBusy.set(false);
            } catch (Throwable ex) {
                DeviceLibUtils.LogErr("Exception while "+stage, ex);
                mIsBusy.set(false);
            }
        }
    };

    /**
     * Only sale and refund completions build result objects and call the listener. Cash, cheque
     * and test-check completions only lower the busy flag, and the signature, ID, voice referral
     * and partial approval prompts are only logged.
     */
    private final ICardEaseMobileListener mOnTransaction = new ICardEaseMobileListener() {
        // Joins transaction error codes the same way as getCardEaseMobileErrorCodeStringFromArray,
        // with no separator.
        private String getCardEaseMobileTransErrorCodeStringFromArray(List<CardEaseMobileErrorCode.TransactionErrorCode> errs) {
            if(errs != null && !errs.isEmpty()){
                Iterator<CardEaseMobileErrorCode.TransactionErrorCode> it = errs.iterator();
                StringBuilder errString = new StringBuilder(""+ it.next().getCode());
                while(it.hasNext()) {
                    errString.append(it.next().getCode());
                }
                return errString.toString();
            }
            return "";
        }
        // Handles sale completion. mLastResult marks approval only for Approved, while the
        // response code maps Approved to "A", PartialApproval to "PA" and every other outcome to
        // "D", so a partial approval gives approved false with the code "PA".
        @Override public void standaloneTransactionCompleted(StandaloneTransactionResult result, List<CardEaseMobileErrorCode> errorCodes) {
            mLastResult = new CardEaseResult();
            lastResponse = new EMVTransactionResponse();
            if (result!=null) {
                boolean approved = result.transactionResult()==TransactionResultEnum.Approved;
                DeviceLibUtils.LogVerbose("CardEase Transaction Completed. Approved: "+approved);
                mLastResult.setApproved(approved);
                mLastResult.setAuthCode(result.authCode());
                mLastResult.setTransactionRef(result.cardEaseReference());
                mLastResult.setMaskPan(result.maskPan());
                mLastResult.setAmount(result.amount());
                mLastResult.setExpiryDate(mLastExpiryDate);

                // Without a current transaction, for example after cancelTransaction or a
                // disconnect cleared it, lastResponse keeps its defaults and only mLastResult
                // carries the outcome.
                if (currentTransaction != null) {
                    lastResponse.success = true;
                    lastResponse.type = currentTransaction.type;
                    lastResponse.reference = result.cardEaseReference();
                    TransactionResultEnum trResult = result.transactionResult();
                    lastResponse.responseCode = ((trResult == TransactionResultEnum.Approved) ? "A" : (trResult == TransactionResultEnum.PartialApproval) ? "PA" : "D");
                    lastResponse.pan = result.maskPan();
                    lastResponse.expiryDate = mLastExpiryDate;
                }
            } else {
                mLastResult.setApproved(false);
                if (currentTransaction != null) {
                    lastResponse.success = false;
                    lastResponse.type = currentTransaction.type;
                }
                DeviceLibUtils.LogVerbose("CardEase Transaction Failed. Errors: "+getCardEaseMobileErrorCodeStringFromArray(errorCodes));
            }
            // The transaction is closed and the flag lowered before the listener is called, so
            // isBusy already reads false inside that callback.
            currentTransaction = null;
            mIsBusy.set(false);
            try {
                // The listener receives the text form of lastResponse; its exceptions, including
                // those from an unset listener, are swallowed.
                listener.onTransactionComplete(lastResponse.toString());
            } catch (Exception ex) {

            }
        }
        @Override public void cashTransactionCompleted(TransactionResult result, List<CardEaseMobileErrorCode> errorCodes) {
            mIsBusy.set(false);
        }
        // Close results are ignored, and the busy flag is left as it is.
        @Override public void closeTransactionCompleted(boolean success, String message, List<CardEaseMobileErrorCode.TransactionErrorCode> errorCodes) {

        }
        // Handles refund completion the same way as a sale, except that neither object gets an
        // auth code or a masked PAN.
        @Override public void refundCompleted(TransactionResult result, List<CardEaseMobileErrorCode.TransactionErrorCode> errorCodes) {
            mLastResult = new CardEaseResult();
            lastResponse = new EMVTransactionResponse();
            if (result!=null) {
                boolean approved = result.transactionResult()==TransactionResultEnum.Approved;
                DeviceLibUtils.LogVerbose("CardEase Refund Completed. Approved: "+approved);
                mLastResult.setApproved(approved);
                mLastResult.setTransactionRef(result.cardEaseReference());
                mLastResult.setAmount(result.amount());
                mLastResult.setExpiryDate(mLastExpiryDate);

                if (currentTransaction != null) {
                    lastResponse.success = true;
                    lastResponse.type = currentTransaction.type;
                    lastResponse.reference = result.cardEaseReference();
                    TransactionResultEnum trResult = result.transactionResult();
                    lastResponse.responseCode = ((trResult == TransactionResultEnum.Approved) ? "A" : (trResult == TransactionResultEnum.PartialApproval) ? "PA" : "D");
                    lastResponse.expiryDate = mLastExpiryDate;
                }
            } else {
                mLastResult.setApproved(false);
                if (currentTransaction != null) {
                    lastResponse.success = false;
                    lastResponse.type = currentTransaction.type;
                }
                DeviceLibUtils.LogVerbose("CardEase Refund Failed. Errors: "+getCardEaseMobileTransErrorCodeStringFromArray(errorCodes));
            }
            currentTransaction = null;
            mIsBusy.set(false);
            try {
                listener.onTransactionComplete(lastResponse.toString());
            } catch (Exception ex) {

            }
        }
        @Override public void chequeTransactionCompleted(TransactionResult transactionResult, List<CardEaseMobileErrorCode> errorCodes) {
            mIsBusy.set(false);
        }
        @Override public void progressUpdated(ProcessUpdate process) {
            DeviceLibUtils.LogVerbose("Process update: "+process);
            mCurrentProcessUpdate = process;
        }
        @Override public void verifySignature(boolean operatorVerificationRequired, boolean signatureKeyPadSupport,
                                              boolean merchantPreferOperatorVerification, ReceiptData receiptData) {
            DeviceLibUtils.LogVerbose("Verify Signature Required: Result Req: "+operatorVerificationRequired+", Sig supported: "+signatureKeyPadSupport+", Op Pin Req: "+merchantPreferOperatorVerification);
        }
        @Override public void voiceReferral(boolean isSupported, String phoneNumber, boolean merchantPreferOperatorVerification) {
            DeviceLibUtils.LogVerbose("Voice Referral Required");
        }
        @Override public void verifyID(boolean merchantPreferOperatorVerification) {
            DeviceLibUtils.LogVerbose("Verify ID Required");
        }
        @Override public void testCheckComplete(boolean success, List<CardEaseMobileErrorCode.TransactionErrorCode> errors) {
            mIsBusy.set(false);
        }
        @Override public void forceAcceptance(boolean isAllowed) {
            DeviceLibUtils.LogVerbose("Transaction Declined; merchant can force acceptance.");
            // Acceptance is never forced here, so the transaction stays declined.
        }
        @Override public void confirmPartialApproval(String balance, boolean merchantPreferOperatorVerification) {
            DeviceLibUtils.LogVerbose("Partial Approval Confirmation Required");
        }
        // Whatever the reason or retry option, the deferred authorization is answered with false,
        // as the decline message in the catch shows; a TransactionException is only logged.
        @Override public void deferredAuthorization(boolean isCommsError, boolean canRetryAuth, DeferredAuthorizationReason deferredAuthorizationReason) {
            DeviceLibUtils.LogVerbose("Deferred Authorization - Communication Error");
            try {
                mCardEase.continueDeferredAuthorization(false, "");
            } catch (TransactionException eTrans) {
                DeviceLibUtils.LogVerbose("Failed to decline deferred authorization.");
            }
        }

        // Keeps only the expiry date, for the completion handlers; the card number and type are
        // not stored.
        @Override
        public void cardDetails(String number, String cardType, String expiryDate, boolean isInserted, List<CardEaseMobileErrorCode> errorCodes) {
            mLastExpiryDate = expiryDate;
        }
    };
}
