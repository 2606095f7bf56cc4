// Stand-in for the CreditCall CardEase Mobile SDK's CardEaseMobile: the library that keeps the
// terminal's configuration, updates it from the terminal management system, talks to the pin pad
// (a USB device that the UsbManager lists, or a bonded Bluetooth device, known by name) and sends
// sales and refunds to the acquirer. Every callback is posted to the main looper. A sale or refund
// waits for a card: insertCard is the hook that a test or run calls as the customer would. The
// acquirer approves any amount of one or more minor units written in digits, and declines the rest.
package com.creditcall.cardeasemobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CardEaseMobile {
    // The database password is kept here, so a second initialisation on this device asks for it
    // with passwordRequired rather than newPasswordRequired.
    private static final String PREFERENCES = "CardEaseMobile";
    private static final String PASSWORD = "password";
    private static final int PASSWORD_ATTEMPTS = 3;

    private static ICardEaseMobileInitialisationListener sInitialisationListener;
    private static int sPasswordAttemptsRemaining;
    private static CardEaseMobile sInstance;
    private static int sTransactionCount;

    private final Context mContext;
    CardEaseMobileProperties mProperties = new CardEaseMobileProperties();
    private boolean mUpdateRequired = true;
    private boolean mPinPadConnected;
    private ICardEaseMobileListener mListener;
    private Transaction mTransaction;

    private static class Transaction {
        final boolean refund;
        final String amount;
        final String reference;
        final ICardEaseMobileListener listener;

        Transaction(boolean refund, String amount, String reference, ICardEaseMobileListener listener) {
            this.refund = refund;
            this.amount = amount;
            this.reference = reference;
            this.listener = listener;
        }
    }

    private CardEaseMobile(Context context) {
        mContext = context;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static CardEaseMobile initialisedInstance() {
        if (sInstance == null)
            throw new IllegalStateException("CardEaseMobile is not initialised");
        return sInstance;
    }

    /**
     * Starts again from scratch and asks the listener for the database password: newPasswordRequired
     * the first time on this device, passwordRequired after. setPassword answers.
     */
    public static void initialise(final ICardEaseMobileInitialisationListener listener, Context context, String applicationId) {
        if (listener == null || context == null || applicationId == null || applicationId.isEmpty())
            throw new IllegalArgumentException("A listener, a context and an application id are needed");
        dispose();
        sInitialisationListener = listener;
        sPasswordAttemptsRemaining = PASSWORD_ATTEMPTS;
        final boolean newDatabase = !context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).contains(PASSWORD);
        post(() -> {
            if (newDatabase)
                listener.newPasswordRequired();
            else
                listener.passwordRequired(PASSWORD_ATTEMPTS);
        });
    }

    /**
     * The first password creates the database. A later one must match it; after the last wrong
     * attempt initialisation fails.
     */
    public static void setPassword(String password, Context context) {
        final ICardEaseMobileInitialisationListener listener = sInitialisationListener;
        if (listener == null || password == null)
            throw new IllegalStateException("No password was asked for");
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (!preferences.contains(PASSWORD))
            preferences.edit().putString(PASSWORD, password).commit();
        if (password.equals(preferences.getString(PASSWORD, null))) {
            sInitialisationListener = null;
            sInstance = new CardEaseMobile(context);
            post(() -> listener.cemInitialisationCompleted(true, null));
        } else if (--sPasswordAttemptsRemaining > 0) {
            final int attemptsRemaining = sPasswordAttemptsRemaining;
            post(() -> listener.passwordRequired(attemptsRemaining));
        } else {
            sInitialisationListener = null;
            post(() -> listener.cemInitialisationCompleted(false, CardEaseMobileErrorCode.StorageErrorCode.InvalidPassword));
        }
    }

    public static boolean isInitialised() {
        return sInstance != null;
    }

    /**
     * Null until initialisation has taken a password.
     */
    public static CardEaseMobile getInstance() {
        return sInstance;
    }

    /**
     * Drops the instance; the pin pad is let go and a waiting transaction is dropped unanswered.
     */
    public static void dispose() {
        sInitialisationListener = null;
        if (sInstance != null) {
            sInstance.mPinPadConnected = false;
            sInstance.mTransaction = null;
        }
        sInstance = null;
    }

    /**
     * The USB devices that the UsbManager lists, keyed by device name.
     */
    public HashMap<String, UsbDevice> getUsbPinPads() {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        return new HashMap<>(usbManager.getDeviceList());
    }

    /**
     * Presence is judged only from the USB device list and the names of bonded Bluetooth devices.
     * Nothing is sent to the pin pad, whereas the SDK talks to the device itself.
     */
    private boolean isPinPadPresent(String pinPad) {
        if (getUsbPinPads().containsKey(pinPad))
            return true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return false;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (pinPad.equals(device.getName()))
                return true;
        }
        return false;
    }

    private String configuredPinPad() throws ConfigurationException {
        String pinPad = mProperties.mPinPad;
        if (pinPad == null || pinPad.isEmpty())
            throw new ConfigurationException(CardEaseMobileErrorCode.ConfigurationErrorCode.PinPadNotSet);
        return pinPad;
    }

    public boolean isPinPadConnected() {
        return mPinPadConnected;
    }

    /**
     * Tells the listener whether the saved pin pad is there. A USB pin pad needs the app's USB
     * permission.
     */
    public void pinPadCheck(final IPinPadCheckListener listener) throws ConnectionException, ConfigurationException {
        String pinPad = configuredPinPad();
        UsbDevice usbPinPad = getUsbPinPads().get(pinPad);
        if (usbPinPad != null && !((UsbManager) mContext.getSystemService(Context.USB_SERVICE)).hasPermission(usbPinPad))
            throw new ConnectionException(CardEaseMobileErrorCode.PortCommsConnectionErrorCode.PermissionDenied);
        final boolean responding = isPinPadPresent(pinPad);
        post(() -> listener.checkCompleted(responding, responding ? null : CardEaseMobileErrorCode.PortCommsConnectionErrorCode.PinPadNotFound));
    }

    /**
     * True until updateFromTms has succeeded on this instance.
     */
    public boolean isUpdateRequired() {
        return mUpdateRequired;
    }

    /**
     * Fetches the configuration for the saved terminal id and transaction key of the current mode,
     * which gives the available currencies. The stand-in takes no notice of the two flags.
     */
    public void updateFromTms(final ITmsUpdateListener listener, boolean fullUpdate, boolean background) {
        String terminalId = mProperties.mLiveMode ? mProperties.mLiveCardEaseTerminalId : mProperties.mTestCardEaseTerminalId;
        String transactionKey = mProperties.mLiveMode ? mProperties.mLiveTransactionKey : mProperties.mTestTransactionKey;
        if (terminalId == null || terminalId.isEmpty()) {
            post(() -> listener.updateFailed(CardEaseMobileErrorCode.ConfigurationErrorCode.TerminalIdNotSet));
            return;
        }
        if (transactionKey == null || transactionKey.isEmpty()) {
            post(() -> listener.updateFailed(CardEaseMobileErrorCode.ConfigurationErrorCode.TransactionKeyNotSet));
            return;
        }
        // The currencies are fixed here as GBP, EUR and USD for card payments, whatever the
        // terminal, and no terminal management system is contacted. The SDK takes them from the
        // configuration it downloads.
        HashMap<PaymentMethod, List<Currency>> availableCurrencies = new HashMap<>();
        availableCurrencies.put(PaymentMethod.Card, new ArrayList<>(Arrays.asList(new Currency("GBP"), new Currency("EUR"), new Currency("USD"))));
        mProperties.mAvailableCurrencies = availableCurrencies;
        mUpdateRequired = false;
        final Date updateDate = new Date();
        post(() -> listener.updateFinished(updateDate));
    }

    /**
     * Connects to the saved pin pad: connected, then initialisationCompleted when it is there.
     */
    public void connectToPinPad(final IPinPadConnectionListener listener) throws ConfigurationException {
        String pinPad = configuredPinPad();
        if (mUpdateRequired)
            throw new ConfigurationException(CardEaseMobileErrorCode.ConfigurationErrorCode.UpdateRequired);
        final boolean present = isPinPadPresent(pinPad);
        // Connecting only records that the pin pad is listed. The SDK opens a connection and
        // initialises the pin pad before it reports.
        mPinPadConnected = present;
        post(() -> {
            listener.connected(present, present ? null : CardEaseMobileErrorCode.PortCommsConnectionErrorCode.PinPadNotFound);
            if (present)
                listener.initialisationCompleted(true, null);
        });
    }

    public void setListener(ICardEaseMobileListener listener) {
        mListener = listener;
    }

    /**
     * amount is in minor units, e.g. "1250". The sale waits for insertCard.
     */
    public void processSaleTransaction(String amount, CardEaseMobileAmountTypeEnum amountType, String reference) throws ConfigurationException {
        startTransaction(false, amount, reference);
    }

    /**
     * amount is in minor units, e.g. "1250". The refund waits for insertCard. The stand-in's
     * acquirer takes no notice of the PIN.
     */
    public void processRefundTransaction(String amount, String reference, CardEaseMobileAmountTypeEnum amountType, String pin) throws ConfigurationException {
        startTransaction(true, amount, reference);
    }

    private void startTransaction(boolean refund, String amount, String reference) throws ConfigurationException {
        if (mUpdateRequired)
            throw new ConfigurationException(CardEaseMobileErrorCode.ConfigurationErrorCode.UpdateRequired);
        if (!mPinPadConnected)
            throw new IllegalStateException("The pin pad is not connected");
        if (mTransaction != null)
            throw new IllegalStateException("A transaction is already running");
        final ICardEaseMobileListener listener = mListener;
        mTransaction = new Transaction(refund, amount, reference, listener);
        post(() -> listener.progressUpdated(ProcessUpdate.WaitingForCard));
    }

    /**
     * The customer inserts a card into the pin pad. The waiting sale or refund reads it, goes to
     * the acquirer and completes. Returns false when no transaction waits for a card.
     */
    public boolean insertCard(final String cardNumber, final String expiryDate) {
        final Transaction transaction = mTransaction;
        if (transaction == null)
            return false;
        mTransaction = null;
        // No acquirer is contacted: approval is decided here from the amount string alone, while
        // the SDK sends the transaction out for authorisation.
        boolean approved = transaction.amount != null && transaction.amount.matches("[0-9]*[1-9][0-9]*");
        final TransactionResultEnum result = approved ? TransactionResultEnum.Approved : TransactionResultEnum.Declined;
        sTransactionCount++;
        // The reference, auth code and card type are made up from a counter and the card number's
        // first digit, whereas the SDK takes them from the card and the acquirer's answer. The
        // counter is static, so it keeps running across dispose and initialise; the third
        // transaction with reference "R1" gets "R1-000003".
        final String cardEaseReference = String.format("%s-%06d", transaction.reference, sTransactionCount);
        final String authCode = approved ? String.format("%06d", sTransactionCount) : "";
        StringBuilder maskPan = new StringBuilder();
        for (int i = 0; i < cardNumber.length(); i++)
            maskPan.append(i < cardNumber.length() - 4 ? '*' : cardNumber.charAt(i));
        final String cardType = cardNumber.startsWith("4") ? "VISA" : cardNumber.startsWith("5") ? "MASTERCARD" : "UNKNOWN";
        final ICardEaseMobileListener listener = transaction.listener;
        post(() -> {
            listener.progressUpdated(ProcessUpdate.CardInserted);
            listener.cardDetails(maskPan.toString(), cardType, expiryDate, true, new ArrayList<CardEaseMobileErrorCode>());
            listener.progressUpdated(ProcessUpdate.Authorising);
            if (transaction.refund)
                listener.refundCompleted(new TransactionResult(result, cardEaseReference, transaction.amount), new ArrayList<CardEaseMobileErrorCode.TransactionErrorCode>());
            else
                listener.standaloneTransactionCompleted(new StandaloneTransactionResult(result, cardEaseReference, transaction.amount, authCode, maskPan.toString()), new ArrayList<CardEaseMobileErrorCode>());
        });
        return true;
    }

    /**
     * Ends the transaction that waits for a card: it completes with no result and the Terminated
     * error.
     */
    public void terminateTransaction() {
        final Transaction transaction = mTransaction;
        if (transaction == null)
            return;
        mTransaction = null;
        post(() -> {
            if (transaction.refund)
                transaction.listener.refundCompleted(null, Collections.singletonList(CardEaseMobileErrorCode.TransactionErrorCode.Terminated));
            else
                transaction.listener.standaloneTransactionCompleted(null, Collections.<CardEaseMobileErrorCode>singletonList(CardEaseMobileErrorCode.TransactionErrorCode.Terminated));
        });
    }

    /**
     * This stand-in never defers an authorisation, so there is none to continue.
     */
    public void continueDeferredAuthorization(boolean authorise, String authCode) throws TransactionException {
        throw new TransactionException("No authorisation is deferred");
    }
}
