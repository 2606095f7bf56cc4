/*
 * Drives a card terminal through the RBA SDK as a payment plugin for sales, unreferenced refunds,
 * tips, delayed authorization and custom on-screen messages. Requests from the terminal connector,
 * such as onRequestCard, onRequestUnreferencedRefund and submitAmount, reset per-transaction state
 * and start a card read. Device replies then arrive in PinPadMessageCallBack, which dispatches on
 * the SDK message ID. Chip reads continue through the EMV preparation, authorization-request and
 * confirmation messages. Swiped, keyed and contactless-track reads go through service-code checks,
 * amount confirmation and doMsrAuthorization. Every path ends in a sale or refund handed back to
 * the connector, with transactionState and formEntryState shared across callbacks and timer
 * threads.
 */
package com.elvevo.core;

import com.ingenico.rba_sdk.Comm_Settings;
import com.ingenico.rba_sdk.Comm_Timeout;
import com.ingenico.rba_sdk.ConnectedHandlerInterface;
import com.ingenico.rba_sdk.DisconnectedHandlerInterface;
import com.ingenico.rba_sdk.ERROR_ID;
import com.ingenico.rba_sdk.EventHandlerInterface;
import com.ingenico.rba_sdk.LogTraceInterface;
import com.ingenico.rba_sdk.MESSAGE_ID;
import com.ingenico.rba_sdk.PARAMETER_ID;
import com.ingenico.rba_sdk.RBA_API;
import com.elvevo.core.admin.Plugin;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.Button;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.TipType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Registers itself with RBA_API in init as the message, connect, disconnect and log-trace
 * callback, so all device events for this plugin land in the four overridden callback methods
 * below.
 */
class Ingenico extends Plugin implements EventHandlerInterface, ConnectedHandlerInterface, DisconnectedHandlerInterface, LogTraceInterface {

    private static final String LOG_TAG_INGENICO =  "Ingenico: ";

    private StringBuilder authString = new StringBuilder();
    /**
     * Tags collected from the EMV preparation response and appended one by one to the TLV string
     * built at the authorization request.
     */
    private HashMap<String, String> extraTags = new HashMap<>();
    /**
     * Set from the authorization-request parse; when true and polling is off, doEmvTransaction
     * asks for a signature instead of sending the sale online.
     */
    private boolean doEmvSignature = false;
    /**
     * Marks a swipe read while polling, so that the next startTransaction, after the amount
     * arrives, resumes with checkServiceCode on msrTrack3Data instead of opening a new card read.
     */
    private boolean msrTransactionPolling = false;

    /**
     * Percentage tips keyed by slot 1 to 3; addTip reads slot 3 for key A, slot 2 for key B and
     * slot 1 for key C on the tip form.
     */
    private HashMap<Integer, CoreTip> tipPercentageMap = new HashMap<>();
    /**
     * Fixed-amount tips keyed by slot 1 to 3, used instead of the percentage map when the sale
     * amount is below tipPreDefinedAmount.
     */
    private HashMap<Integer, CoreTip> tipAmountMap = new HashMap<>();
    /**
     * Tells the M24_FORM_ENTRY handler which prompt the next key press answers; C and D mean
     * different things in the AMOUNT, MSR_AMOUNT, ASK_TIP and DISPLAY_TIP states.
     */
    private FormEntryState formEntryState = FormEntryState.DEFAULT;
    private boolean isAndroidOs = false;
    /**
     * Set from the EMV preparation response; quick-chip handling at the authorization request runs
     * only when this is false.
     */
    private boolean isContactlessTransaction = false;
    /**
     * Set when a chip read fails or the device reports an insertion problem; checkServiceCode
     * accepts a chip-capable swipe only while this is true, and resetDataAndSetConfiguration keeps
     * it across a Restart.
     */
    private boolean isFallback;
    private boolean cardRemoved;
    /**
     * Holds the encrypted card data from the last non-chip read, taken from the track-3 parameter
     * or, when that is empty, the track-2 parameter.
     */
    private String msrTrack3Data = "";
    /**
     * Card source letter from the last read; "S" and "E" go to the EMV path, "T" and "H" to manual
     * entry, and "E" also stops startTransaction from initiating a second EMV transaction.
     */
    private String cardReadCardSource = "";
    private boolean isRefundEnabled = false;

    /**
     * Set when an incorrect PIN response triggers a new PIN prompt, so that the next approval of a
     * contactless EMV sale goes through the MSR approval call instead.
     */
    private boolean askedForPin = false;
    /**
     * Set once the customer has confirmed the amount on the tip flow, letting
     * checkIfAmountPromptRequired skip a second amount confirmation for a swipe.
     */
    private boolean wasAmountPrompted = false;
    /**
     * Set by Restart; it keeps isFallback alive in resetDataAndSetConfiguration and stops a
     * card-removal event from resetting the device while the restart is in progress.
     */
    private boolean restartingTransaction;
    /**
     * True while a yes/no custom message is on screen, so that the next form-entry key is reported
     * as ENTER or CANCEL instead of being treated as a tip or amount answer.
     */
    private boolean isCustomDisplayMessageConfirmation = false;
    /**
     * Two-party barrier that holds a non-confirming setCustomDisplayMessage caller until the
     * device reports M00_OFFLINE or 15 seconds pass.
     */
    private CyclicBarrier customMessagesCyclicBarrier = null;
    private boolean pollingWithCustomMessages = false;
    /**
     * Unencrypted track data from a card whose BIN maps to VOUCHER, kept until the amount is known
     * and then sent by sendGiftCardPlainData.
     */
    private String giftCardPlainData;

    /**
     * Non-null once a reversal was sent; doReversal returns early while it is set, and
     * resetDataAndSetConfiguration clears it for each new transaction.
     */
    private CoreReversal coreReversal;
    /**
     * Card-request timer from checkTimeout; cancelled when a card is read, when a transaction is
     * cancelled or when a new one starts.
     */
    private Timer transactionTimeout;
    private CoreSaleResponse saleResponse;
    private CoreRefundResponse refundResponse;

    protected TerminalConnector terminal;
    protected IngenicoHelper ingenicoHelper;
    private IngenicoDataParser ingenicoDataParser;
    protected CoreSale coreSale;
    /**
     * Non-null between submitAmount and the customer's answer on the delayed-auth amount form; the
     * M24 handler checks it first to tell that answer apart from tip and amount prompts.
     */
    private CoreSale saleToBeSubmitted;
    private CoreUnreferencedRefund refund;
    private TransactionFlow transactionFlow;

    protected void setAndroidOs() {
        isAndroidOs = true;
    }
    /**
     * Counts GOING_ONLINE as busy as well, so terminalWasSetToOffline never resets the device
     * while an authorization is in flight.
     */
    private boolean inFullTxn() {
        return transactionState == TransactionState.IN_TRANSACTION || transactionState == TransactionState.GOING_ONLINE;
    }
    private boolean inTxn() {
        return transactionState == TransactionState.IN_TRANSACTION;
    }

    @Override
    public void loadFirmware(String filepath){
        ingenicoHelper.loadFirmware(filepath);
    }

    @Override
    public void loadConfiguration(String filepath) {
        ingenicoHelper.loadFile(filepath, "configuration");
    }

    @Override
    public void loadAsset(String filepath){
        ingenicoHelper.loadFile(filepath, "assets");
    }

    @Override
    public void loadRKI(String filepath) {
        ingenicoHelper.loadFile(filepath, "rki");
    }

    @Override
    public void terminalWasSetToOffline() {
        // Resets the device only when idle and in polling mode; during a transaction the current
        // form is left as it is.
        if (!inFullTxn() && isPollingEnabled()) {
            ingenicoHelper.resetDevice(false, false, 0);
        }
    }

    public enum TransactionFlow {
        STANDARD,
        QUICK_CHIP
    }

    enum FormEntryState {
        DEFAULT,
        ASK_TIP,
        DISPLAY_TIP,
        AMOUNT,
        MSR_AMOUNT
    }

    public void setTransactionState(TransactionState value) {
        transactionState = value;
    }

    public Ingenico() {}

    @Override
    public boolean enableDelayedAuth(BigDecimal initialAmount, boolean reversalEnabled) {
        delayedAuthInitialAmount = initialAmount;
        delayedAuth = reversalEnabled;
        ingenicoHelper.resetDevice(false, false, 0);
        return true;
    }

    @Override
    public boolean enablePolling(BigDecimal initialAmount, boolean reversalEnabled, int delayMiliseconds) {
        terminal.log("Polling timeout not supported", LogLevel.LEVEL_ERROR);
        return enablePolling(initialAmount, reversalEnabled);
    }

    @Override
    public boolean enablePolling(BigDecimal initialAmount, boolean reversalEnabled, boolean customMessagesOnDevice) {
        if(reversalEnabled){
            pollingWithCustomMessages = customMessagesOnDevice;
        }
        return enablePolling(initialAmount, reversalEnabled);
    }

    @Override
    public boolean enablePolling(BigDecimal initialAmount, boolean reversalEnabled) {
        pollingInitialAmount = initialAmount;
        devicePolling = reversalEnabled;
        if (reversalEnabled||!pollingWithCustomMessages)
            ingenicoHelper.resetDevice(false, false, 0);
        if (!reversalEnabled && pollingWithCustomMessages) pollingWithCustomMessages = false;
        return true;
    }

    @Override
    public ArrayList<CoreTransactionInputMethod> listSupportedInputMethods() {
        inputMethods = ingenicoHelper.getSupportedInputMethods();
        return inputMethods;
    }

    @Override
    public void setInputMethod(CoreTransactionInputMethod inputMethod) {
        this.inputMethod = inputMethod;
    }

    @Override
    public void selectPort(String portName) {
        // Keeps names that start with "COM" and otherwise takes the text between the first "(" and
        // the last ")". For example, "USB Serial (COM3)" becomes "COM3" and "Reader (ttyACM0)"
        // becomes "ttyACM0"; connect then adds "/dev/" on systems other than Windows.
        portName = portName.startsWith("COM")?portName:portName.substring(portName.indexOf("(")+1, portName.lastIndexOf(")"));
        connect(portName);
    }

    @Override
    public void submitAmount(CoreSale coreSale, boolean needsAmountConfirmation) {
        if (transactionState == TransactionState.CANCELLED) {
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
            ingenicoHelper.resetDevice(false, false, 0);
            return;
        }
        saleToBeSubmitted = coreSale;
        // Confirmation is skipped when the caller does not need it, or for an EMV contactless sale
        // on devices whose type starts with the checked prefix; gift cards then send their plain
        // track data instead of a sale.
        if (!needsAmountConfirmation || (ingenicoHelper.isEmvContactlessTransaction(this.coreSale) && ingenicoHelper.getDeviceType().toUpperCase().startsWith("IUC285"))) {
            if (saleToBeSubmitted.isGiftCard()) {
                sendGiftCardPlainData(giftCardPlainData);
                return;
            }
            if (coreSale.isSignatureRequired()) {
                terminal.sendSignatureRequired(coreSale);
            } else {
                sendGoingOnlineMessage();
                terminal.sendSaleOnline(coreSale);
            }
            // The "Processing" form is not shown for EMV contactless sales.
            if (!ingenicoHelper.isEmvContactlessTransaction(this.coreSale)) {
                ingenicoHelper.showMessageForm("Processing");
            }
        } else {
            // The amount is scaled to the currency exponent with half-even rounding. For example,
            // with exponent 2 an amount of 10.5 shows as "Amount OK ? $10.50".
            ingenicoHelper.displayAmountConfirmationForm2("Amount OK ? $" + coreSale.getAmount().setScale(terminal.getCurrency().getExponent().intValue(), RoundingMode.HALF_EVEN).toString());
        }
    }

    /**
     * Sends one error per empty map, choosing the "not enabled on the server" error when no custom
     * tips exist and the "not added to custom tips" error otherwise.
     */
    private void checkTipsEmpty() {
        if (tipPercentageMap.isEmpty()) {
            if (customTips == null)
                terminal.sendDeviceError(CoreDeviceError.TIPS_BY_PERCENTAGE_NOT_ENABLED_ON_THE_SERVER);
            else
                terminal.sendDeviceError(CoreDeviceError.TIPS_BY_PERCENTAGE_NOT_ADDED_TO_CUSTOM_TIPS);
        }
        if (tipAmountMap.isEmpty()) {
            if (customTips == null)
                terminal.sendDeviceError(CoreDeviceError.TIPS_BY_AMOUNT_NOT_ENABLED_ON_THE_SERVER);
            else
                terminal.sendDeviceError(CoreDeviceError.TIPS_BY_AMOUNT_NOT_ADDED_TO_CUSTOM_TIPS);
        }
    }

    /**
     * Order matters: custom tips fill the maps first, and configureServerTips only fills a map
     * that is still empty, so for each kind custom tips take priority.
     */
    private void configureTips() {
        if (enableTips) {
            cleanTipMaps();
            configureCustomTips();
            configureServerTips();
            checkTipsEmpty();
        }
    }

    private void cleanTipMaps() {
        tipPercentageMap = new HashMap<>();
        tipAmountMap = new HashMap<>();
    }

    /**
     * Only the first three entries of each custom list are used, stored under keys 1, 2 and 3.
     */
    private void configureCustomTips() {
       if (customTips != null) {
            if (customTips.getPercentages() != null)
                for (int i = 0; i < 3 && i < customTips.getPercentages().size(); i++)
                    tipPercentageMap.put(i + 1, customTips.getPercentages().get(i));
            if (customTips.getAmounts() != null)
                for (int i = 0; i < 3 && i < customTips.getAmounts().size(); i++)
                    tipAmountMap.put(i + 1, customTips.getAmounts().get(i));
        }
    }

    /**
     * Splits the server tip list by TipType, ignoring other types. For example, if custom tips
     * gave percentages only and the server offers both kinds, percentages stay custom and amounts
     * come from the server.
     */
    private void configureServerTips() {
        List tips = terminal.getSettings().getTipList();
        List<CoreTip> amounts = new ArrayList<>();
        List<CoreTip> percentages = new ArrayList<>();
        if (tips == null || tips.size() == 0) {
            // This error is sent whenever the server list is empty, even when custom tips already
            // filled both maps.
            terminal.sendDeviceError(CoreDeviceError.TIPS_NOT_ENABLED_ON_THE_SERVER);
        } else {
            for (CoreSetting c : (List<CoreSetting>) tips) {
                CoreTip tip = (CoreTip) c;
                if (tip.getTipType().equals(TipType.PERCENTAGE)) percentages.add(tip);
                else if (tip.getTipType().equals(TipType.FIXED_AMOUNT)) amounts.add(tip);
            }
        }

        if (tipPercentageMap.size() == 0) {
            for (int i = 0; i < 3 && i < percentages.size(); i++)
                tipPercentageMap.put(i + 1, percentages.get(i));
        }
        if (tipAmountMap.size() == 0) {
            for (int i = 0; i < 3 && i < amounts.size(); i++)
                tipAmountMap.put(i + 1, amounts.get(i));
        }
    }

    @Override
    public void setCustomDisplayMessage(String message, boolean needsConfirmation) {
        isCustomDisplayMessageConfirmation = needsConfirmation;
        // The barrier is created once and then reset on each call, which also clears a broken
        // state left by an earlier timeout.
        if (customMessagesCyclicBarrier == null)
            customMessagesCyclicBarrier = new CyclicBarrier(2);
        else customMessagesCyclicBarrier.reset();
        if (needsConfirmation) {
            customMessagesCyclicBarrier.reset();
            ingenicoHelper.displayAmountConfirmationForm(message);
        } else {
            // Because of operator precedence this reads as "not a track sale, or not polling with
            // custom messages", so the only case that skips the wait is a track sale while polling
            // with custom messages.
            if (coreSale instanceof CoreSaleTrack && !pollingWithCustomMessages|| !(coreSale instanceof CoreSaleTrack)) {
                try {
                    // Waits for the M00_OFFLINE callback to become the second party; on timeout or
                    // interruption it logs the error and still shows the message.
                    customMessagesCyclicBarrier.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException | BrokenBarrierException | TimeoutException e) {
                    terminal.log(LOG_TAG_INGENICO + " exception occurred when waiting for custom message: " + e.getMessage(), LogLevel.LEVEL_ERROR);
                }
            }
            ingenicoHelper.showMessageForm(message);
        }
    }

    @Override
    public void init(final TerminalConnector terminal) {
        this.terminal = terminal;
        this.terminal.setPluginCallBack(this);
        if (inputMethod == null)
            inputMethod = CoreTransactionInputMethod.SWIPE_OR_INSERT;
        deviceType = DeviceEnum.INGENICO;
        cardRemoved = false;
        formEntryState = FormEntryState.DEFAULT;
        try {
            configureTips();
            transactionFlow = TransactionFlow.STANDARD;
            ERROR_ID result = RBA_API.Initialize();
            // The helper and parser are built even when initialization failed, so later calls that
            // use them do not meet null references.
            ingenicoHelper = new IngenicoHelper(this.terminal, inputMethod, this);
            ingenicoDataParser = new IngenicoDataParser(this.terminal, ingenicoHelper, this);
            // Check if SDK Initialized Successfully
            if (result != ERROR_ID.RESULT_SUCCESS) {
                this.terminal.log("Failed to Initialize RBA SDK " + result, LogLevel.LEVEL_ERROR);
                this.terminal.sendDeviceError(CoreDeviceError.CANNOT_INITIALIZE);
                return;
            } else {
                this.terminal.log("Successfully Initialized RBA SDK", LogLevel.LEVEL_INFO);
            }

            this.terminal.log("RBA SDK Version = " + RBA_API.GetVersion(), LogLevel.LEVEL_INFO);
            msrTransactionPolling = false;

            this.terminal.log("Setting Event Handler Callback...", LogLevel.LEVEL_INFO);
            ERROR_ID setCallBackResult = RBA_API.SetMessageCallBack(this);
            if (setCallBackResult != ERROR_ID.RESULT_SUCCESS) {
                this.terminal.log("Failed to Set Event Handler Callback with Error = " + setCallBackResult, LogLevel.LEVEL_ERROR);
            } else {
                this.terminal.log("Successfully Set Event Handler Callback", LogLevel.LEVEL_INFO);
            }

            RBA_API.SetNotifyRbaConnected(this);
            RBA_API.SetNotifyRbaDisconnected(this);

            // On Android no port is opened here.
            if (isAndroidOs) {
                this.terminal.log("Android OS detected", LogLevel.LEVEL_INFO);
                return;
            }

            String osName = System.getProperty("os.name");
            this.terminal.log("OS Version      = " + osName, LogLevel.LEVEL_INFO);

            try {
                    // A port set earlier is used as is; otherwise /dev is scanned, and when
                    // nothing matches only an informational log is written.
                    if (portName!=null) {
                        connect(portName);
                    } else {
                        portName = getPorts();
                        if (portName !=null) connect(portName);
                        else this.terminal.log("Port name null", LogLevel.LEVEL_INFO);
                    }
            } catch (Exception e) {
                e.printStackTrace();
                this.terminal.log("Failed to Initialize RBA SDK " + result, LogLevel.LEVEL_ERROR);
                this.terminal.sendDeviceError(CoreDeviceError.CANNOT_INITIALIZE);
            }

        } catch (Exception e) {
            terminal.log("ERROR with Exception = " + e, LogLevel.LEVEL_ERROR);
            terminal.sendDeviceError(CoreDeviceError.CANNOT_INITIALIZE);
        }
    }

    @Override
    public void onRequestCard(CoreSale coreSale) {
        terminal.log(LOG_TAG_INGENICO + "  onRequestCard", LogLevel.LEVEL_INFO);
        if (!ingenicoHelper.getFormName().toUpperCase().equals("OFFLINE") && !isPollingEnabled()) {
            terminal.log("Cannot start transaction while in the middle of transaction ", LogLevel.LEVEL_ERROR);
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_IN_PROGRESS);
            return;
        }

        this.coreSale = coreSale;
        isRefundEnabled = false;
        if (coreSale.getTransactionInputMethod() == null)
            coreSale.setTransactionInputMethod(inputMethod != null ? inputMethod : CoreTransactionInputMethod.SWIPE_OR_INSERT);
        if (!isPollingEnabled()) {
            // When the reader cannot be set to the requested methods, the transaction is cancelled
            // before any card read starts.
            if (!ingenicoHelper.setSupportedInputMethods(coreSale.getTransactionInputMethod(), true, false)) {
                cancelTransaction();
                return;
            }
             inputMethod = coreSale.getTransactionInputMethod();
        }
        // When doTip shows the amount form, the card read starts later from the M24 handler after
        // the customer answers.
        if (!doTip()) startTransaction();
    }

    boolean doTip() {
        // Resets all per-transaction state first, so it must run before any prompt. It returns
        // true only when the amount form was shown, which begins the tip flow.
        resetDataAndSetConfiguration();
        boolean isGratuityEnabled = (boolean) terminal.getSettings().getFeatures().get("allowTip");
        if (enableTips && isGratuityEnabled && !isPollingEnabled()) {
            // The comparison uses the integer part of the amount. For example, 19.99 against a
            // threshold of 20 compares 19 < 20 and picks fixed-amount tips.
            boolean lowerAmount = coreSale.getAmount().intValue() < tipPreDefinedAmount;
            if ((!tipPercentageMap.isEmpty() && !lowerAmount) || (!tipAmountMap.isEmpty() && lowerAmount)) {
                formEntryState = FormEntryState.AMOUNT;
                ingenicoHelper.displayAmountConfirmationForm2("Amount OK ? $" + coreSale.getAmount().setScale(terminal.getCurrency().getExponent().intValue(), RoundingMode.HALF_EVEN).toString());
                return true;
            } else {
                checkTipsEmpty();
            }
        }
        return false;
    }

    private void resetDataAndSetConfiguration() {
        terminal.log(LOG_TAG_INGENICO + " Starting txn ", LogLevel.LEVEL_INFO);
        // isFallback survives only a Restart of a live transaction; a fresh start, or one after
        // DEFAULT or CANCELLED, clears it.
        if(!restartingTransaction || transactionState == TransactionState.DEFAULT || transactionState == TransactionState.CANCELLED) isFallback = false;
        transactionState = TransactionState.IN_TRANSACTION;
        saleToBeSubmitted = null;
        doEmvSignature = false;
        askedForPin = false;
        formEntryState = FormEntryState.DEFAULT;
        coreReversal = null;
        saleResponse = null;
        cardRemoved = false;
        restartingTransaction = false;
        cancelTimeout();
        wasAmountPrompted = false;
        ingenicoHelper.setCurrentDate();

        if (isRefundEnabled) {
            transactionFlow = TransactionFlow.STANDARD;
            refund.setDeviceType(ingenicoHelper.deviceTypeRequest());
        } else {
            coreSale.setDeviceType(ingenicoHelper.deviceTypeRequest());
            coreSale.setDeviceFirmware(ingenicoHelper.getRBAVersion());
            if (coreSale.getEmvType() == null)
                coreSale.setEmvType(emvType != null ? emvType : CoreEmvType.STANDARD);
            // Delayed authorization always forces the QUICK_CHIP EMV type and replaces the sale
            // amount with the configured initial amount.
            if (isDelayedAuthEnabled())
                coreSale.setEmvType(CoreEmvType.QUICK_CHIP);
            if (isDelayedAuthEnabled())
                coreSale.setAmount(getDelayedAuthInitialAmount());
            // The helper chooses the flow from the sale's EMV type, and later steps branch on this
            // value.
            this.transactionFlow = ingenicoHelper.setTransactionFlowSettings(coreSale);

            // A timeout is armed only when the sale asks for one and polling is off. Values under
            // 5000 are raised to 45000: 3000 becomes 45000, while 60000 stays 60000.
            if (coreSale.getCardRequestTimeout() != 0 && !isPollingEnabled())
                checkTimeout(coreSale.getCardRequestTimeout() < 5000 ? 45000 : coreSale.getCardRequestTimeout());
        }
    }

    private void cancelTimeout(){
        // Timer.cancel discards pending tasks; the field is not cleared, and cancelling an already
        // cancelled timer has no effect.
        if (transactionTimeout != null) {
            transactionTimeout.cancel();
        }
    }

    private void checkTimeout(int timeoutValue) {
        cancelTimeout();

        // Each call creates a new Timer with its own background thread, so timedOut runs off the
        // SDK callback thread.
        transactionTimeout = new Timer();
        transactionTimeout.schedule(new TimerTask() {
            @Override
            public void run() { timedOut(); }
        }, timeoutValue);
    }

    private void timedOut() {
        // Marking the state CANCELLED makes later device callbacks reset the device instead of
        // going on with the transaction.
        transactionState = TransactionState.CANCELLED;
        ingenicoHelper.resetDevice(false, false, 0);
        terminal.sendDeviceError(CoreDeviceError.TIMEOUT);
    }

    private boolean CheckInternet(){
        // On no network it reports the error, forces a decline and returns false.
        if(!ingenicoHelper.checkForInternetConnection()) {
            terminal.sendDeviceError(CoreDeviceError.NETWORK_NOT_AVAILABLE);
            declineTransaction(true);
            return false;
        }
         return true;
    }

    @Override
    public void onSignatureCompleted(CoreSignature signatureData) {
        if (transactionState == TransactionState.CANCELLED) {
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
            ingenicoHelper.resetDevice(false, false, 0);
            return;
        }
        if(isDelayedAuthEnabled() && saleToBeSubmitted!=null){
            sendGoingOnlineMessage();
            saleToBeSubmitted.setSignature(signatureData);
            terminal.sendSaleOnline(saleToBeSubmitted);
        } else if (coreSale != null && (inTxn() || coreSale.getEmvType() == CoreEmvType.QUICK_CHIP || coreSale.getTransactionInputMethod() == CoreTransactionInputMethod.TAP)) {
            sendGoingOnlineMessage();
            coreSale.setSignature(signatureData);
            terminal.sendSaleOnline(coreSale);
        } else {
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ABORTED);
            ingenicoHelper.resetDevice(false, false, 0);
        }
    }

    @Override
    public void onSelectApplicationCompleted(int applicationIndex) {
        if(coreSale!=null) {
        }
    }

    @Override
    public void onSaleRetrieved(CoreSaleResponse saleResponse) {
        // The state returns to DEFAULT before the device is told the result, so a cancel arriving
        // afterwards is no longer refused as GOING_ONLINE.
        transactionState = TransactionState.DEFAULT;
        this.saleResponse = saleResponse;
        sendAuthorizationResponse();
    }

    @Override
    public void onRefundRetrieved(CoreRefundResponse refundResponse) {
        this.refundResponse = refundResponse;
        transactionState = TransactionState.DEFAULT;
        terminal.log(LOG_TAG_INGENICO + "OnRefundRetrieved", LogLevel.LEVEL_INFO);

        // Encrypted track data is set only on the swipe and keyed refund paths; a code of "A"
        // shows Approved and any other shows Declined. Chip refunds go back through the EMV
        // approval instead.
        if (refund.getEncryptedTrackData() != null) {
            if (refundResponse.getCode().equals("A"))
                ingenicoHelper.showMessageForm("Approved");
            else
                ingenicoHelper.showMessageForm("Declined");
            terminal.sendUserMessages(CoreMessage.AUTHORIZATION_CONFIRMATION);
            terminal.sendRefundTransactionFinished(refundResponse);
            ingenicoHelper.resetDevice(true, false, 2500);
        } else {
            ingenicoHelper.approveTransactionEmv(refundResponse.getEmvTags(), refundResponse.getCode(), false, refund.getTransactionInputMethod());
        }
    }

    @Override
    public void onRequestUnreferencedRefund(CoreUnreferencedRefund refund) {
        terminal.log(LOG_TAG_INGENICO + "OnRequestUnreferencedRefund ", LogLevel.LEVEL_INFO);
        this.refund = refund;
        isRefundEnabled = true;

        if (!isPollingEnabled()) {
            if (this.refund.getTransactionInputMethod() == null)
                this.refund.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE_OR_INSERT);
            if (!ingenicoHelper.setSupportedInputMethods(this.refund.getTransactionInputMethod(), true, false)) {
                cancelTransaction();
                return;
            }
            inputMethod = this.refund.getTransactionInputMethod();
        }
        resetDataAndSetConfiguration();
        startTransaction();
    }

    @Override
    public void cancelTransaction() {
        terminal.log("cancelTransaction", LogLevel.LEVEL_INFO);

        // Once the sale is going online cancellation is refused; otherwise the timer stops, the
        // state becomes CANCELLED and the device is reset.
        if (transactionState == TransactionState.GOING_ONLINE) {
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANNOT_BE_CANCELED_AT_THIS_STAGE);
            return;
        }

        cancelTimeout();
        transactionState = TransactionState.CANCELLED;
        ingenicoHelper.resetDevice(false, false, 0);
    }

    @Override
    public void transactionWentOffline() {
        terminal.log("transactionWentOffline", LogLevel.LEVEL_INFO);
        // The next EMV authorization confirmation sees TRANSACTION_OFFLINE and turns it into
        // CANCELLED instead of handling a result.
        transactionState = TransactionState.TRANSACTION_OFFLINE;
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                while (ingenicoHelper.iSCardInserted()) {
                    try {
                        terminal.sendUserMessages(CoreMessage.REMOVE_CARD);
                        ingenicoHelper.showMessageForm("Remove card");
                        ingenicoHelper.beepOnDemand("0", "1");
                        Thread.sleep(1000);
                    } catch (Exception ignore) {
                    }
                }
                ingenicoHelper.showMessageForm(customOfflineMessage != null?customOfflineMessage:"APPROVED OFFLINE");
                ingenicoHelper.resetDevice(true, false, 3500);
                // Cancelling the TimerTask only stops this task; the Timer thread created for it
                // is not cancelled here.
                cancel();
            }
        }, 100);
    }

    @Override
    public void onErrorPerm() {
        transactionState = TransactionState.DEFAULT;
        if(coreSale == null){
            if(isRefundEnabled) declineTransaction(false);
            return;
        }
        if(!coreSale.isDelayedAuthEnabled()){
            declineTransaction(false);
        } else {
            ingenicoHelper.resetDevice(false, false, 0);
        }
    }

    private void declineTransaction(boolean forceDecline) {
       transactionState = TransactionState.DEFAULT;
       if(coreSale !=null){
            // For a non-EMV sale the condition is true. For an EMV sale it is true only when the
            // flow is not STANDARD and the input method is not TAP. For example, a quick-chip
            // inserted sale shows "Declined" directly, while a standard-flow or tapped EMV sale
            // goes through declineTransactionEmv.
            if ((!(coreSale instanceof CoreSaleEmv) || transactionFlow != TransactionFlow.STANDARD) && (!(coreSale instanceof CoreSaleEmv) || coreSale.getTransactionInputMethod() == null || !coreSale.getTransactionInputMethod().equals(CoreTransactionInputMethod.TAP))) {
                ingenicoHelper.showMessageForm("Declined");
                ingenicoHelper.resetDevice(true, true, 2000);
                coreSale = null;
            } else {
                ingenicoHelper.declineTransactionEmv(forceDecline);
            }
       } else if (isRefundEnabled && refund != null) {
            ingenicoHelper.declineTransactionEmv(forceDecline);
            ingenicoHelper.resetDevice(true, true, 2000);
            refund = null;
            isRefundEnabled = false;
       }

    }

    @Override
    public void stop() {
        terminal.log("cancelTransaction", LogLevel.LEVEL_INFO);
        ingenicoHelper.resetDevice(false, false, 0);
        transactionState = TransactionState.DEFAULT;
        try {
            if (RBA_API.GetConnectionStatus().equals(RBA_API.ConnectionStatus.CONNECTED)) {
                RBA_API.Disconnect();
                terminal.sendDeviceDisconnected(DeviceEnum.INGENICO);
            }
        } catch (Exception e) {
            terminal.log(LOG_TAG_INGENICO + "Shutdown", LogLevel.LEVEL_ERROR);
        }
    }

    @Override
    public void deviceInfo() {
        terminal.sendDeviceInfo(ingenicoHelper.getDeviceInfo());
    }

    protected void connect(String portName){
        try {
            // Device paths on non-Windows systems need the "/dev/" prefix, matching the bare names
            // returned by getPorts.
            if (!System.getProperty("os.name").startsWith("Windows")) {
                portName ="/dev/"+portName;
            }
        } catch (Exception ignored) {
        }

        // Set COM Communication Setting Structure
        this.terminal.log("Setting COM Settings", LogLevel.LEVEL_INFO);
        Comm_Settings comSettings = new Comm_Settings();

        // Set Communication Timeouts
        this.terminal.log("Setting Communication Timeouts...", LogLevel.LEVEL_INFO);
        Comm_Timeout commTimeouts = new Comm_Timeout();
        // Connect, receive and send timeouts are each set to 3000; a failure here is logged and
        // the connection is still attempted.
        commTimeouts.connectTimeOut = Integer.parseInt("3000");
        commTimeouts.receiveTimeOut = Integer.parseInt("3000");
        commTimeouts.sendTimeOut = Integer.parseInt("3000");
        ERROR_ID result = RBA_API.SetCommTimeouts(commTimeouts);


        if (result != ERROR_ID.RESULT_SUCCESS) {
            this.terminal.log("Failed to Set Communication Timeouts with Error = " + result, LogLevel.LEVEL_ERROR);
        }
        else {
            this.terminal.log("Successfully Set Communication Timeouts", LogLevel.LEVEL_INFO);
        }

        // Connect Over Serial
        this.terminal.log("Connecting Over Serial using COM Port "+portName, LogLevel.LEVEL_INFO);
        comSettings = new Comm_Settings();
        // Serial settings are fixed: 115200 baud, 8 data bits, 1 stop bit, parity and flow control
        // 0, auto-detect off.
        comSettings.Interface_id = 1;

        comSettings.Com_Port = portName;

        comSettings.AutoDetect = 0;
        comSettings.BaudRate = 115200;
        comSettings.DataBits = 8;
        comSettings.FlowControl = 0;
        comSettings.StopBits = 1;
        comSettings.Parity = 0;

        this.terminal.log("Connecting...", LogLevel.LEVEL_INFO);
        result = RBA_API.Connect(comSettings);

        // Check if Connected to Device Successfully
        if (result != ERROR_ID.RESULT_SUCCESS) {
            // Already being connected counts as success; any other error notifies the user and
            // hands retrying to the helper with the configured attempts and interval.
            if ( result == ERROR_ID.RESULT_ERROR_ALREADY_CONNECTED )
                this.terminal.log("Already Connected!", LogLevel.LEVEL_INFO);
            else {
                this.terminal.log("Failed to Connect with Error = " + result, LogLevel.LEVEL_ERROR);
                terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
                ingenicoHelper.reconnect(reconnectionAttempts, reconnectionInterval);
            }
            return;
        } else {
            this.terminal.log("Successfull y Connected to Device", LogLevel.LEVEL_INFO);
        }
    }

    @Override
    public void ConnectedCallBack() {
        terminal.log("ConnectedCallBack", LogLevel.LEVEL_INFO);
        ingenicoHelper.setConfiguration();
        ingenicoHelper.setSupportedInputMethods(inputMethod, false, true);
        if (emvType == CoreEmvType.QUICK_CHIP)
            ingenicoHelper.enableConfirmAmount(false);
        ingenicoHelper.resetDevice(false, false, 0);
        ingenicoHelper.setBeepVolume("100");
        sendDeviceConnected();
    }

    @Override
    public void DisconnectedCallBack() {
        terminal.log("DisconnectedCallBack", LogLevel.LEVEL_INFO);
        // It acts only when the SDK really reports DISCONNECTED, then reports it and starts
        // reconnecting.
        if (RBA_API.GetConnectionStatus().equals(RBA_API.ConnectionStatus.DISCONNECTED)) {
            terminal.sendDeviceDisconnected(DeviceEnum.INGENICO);
            ingenicoHelper.reconnect(reconnectionAttempts, reconnectionInterval);
        }
    }

    private void sendDeviceConnected() {

        HashMap<String, Object> deviceData = new HashMap<>();
        deviceData.put("deviceInfo", ingenicoHelper.getDeviceInfo());
        deviceData.put("device", DeviceEnum.INGENICO);
        terminal.sendDeviceConnected(deviceData);
    }

    @Override
    public void Log(String logMessage) {
    }

    /**
     * Runs "ls /dev" and returns the first entry that contains one of the listed name patterns.
     * When none matches, the loop ends with line null, so null is returned.
     */
    private String getPorts() throws IOException, InterruptedException {
        terminal.log("Getting Available Ports for Mac OS or Linux", LogLevel.LEVEL_INFO);
        Process pb =Runtime.getRuntime().exec("ls /dev");
        pb.waitFor();
        InputStream in = pb.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;

        while ((line = reader.readLine()) != null) {
            if (line.contains("tty.usb") || line.contains("tty.iSMP") || line.contains("tty.iCM") || line.contains("tty.iWL") || line.contains("tty.Ingenico") || line.contains("Q-") || line.contains("ttyACM0")) {
                terminal.log("Ingenico Port Available = " + line, LogLevel.LEVEL_INFO);
                in.close();
                return line;
            }
        }
        in.close();
        return line;
    }

    /**
     * Opens the card step. Refunds set type and amount and request a card read. A sale outside
     * polling starts on-demand, and in polling it either resumes a held swipe or initiates EMV
     * unless the source was "E".
     */
    private void startTransaction() {
        terminal.log("Open (01) Message", LogLevel.LEVEL_INFO);
        transactionState = TransactionState.IN_TRANSACTION;
        if (isRefundEnabled) {
            setTransactionTypeAndAmount();
            ingenicoHelper.cardReadRequest();
        } else if (!isPollingEnabled()) {
            ingenicoHelper.onDemandTransaction(coreSale);
            initiateTransactionIfInserted();
        } else {
            // This is the swipe held by cardReadResult or checkAmountRequestRequired while the
            // amount was requested; the flag is cleared before checkServiceCode runs.
            if (isPollingEnabled() && msrTransactionPolling) {
                msrTransactionPolling = false;
                checkServiceCode(msrTrack3Data);
            } else if (!cardReadCardSource.equals("E"))
                ingenicoHelper.transactionInitiationOnDemand(coreSale, transactionFlow, null);
        }
    }

    /**
     * On devices whose type starts with the checked prefix, a card already in the slot starts the
     * EMV transaction at once instead of waiting for a read event.
     */
    private void initiateTransactionIfInserted(){
        boolean cardInserted = ingenicoHelper.iSCardInserted();

        if (ingenicoHelper.getDeviceType().toUpperCase().startsWith("IUC285") && cardInserted) {
            cancelTimeout();
            msrTrack3Data = "";
            cardReadCardSource = "E";
            transactionState = TransactionState.IN_TRANSACTION;
            terminal.log("Card detected on demand - card source " + cardReadCardSource, LogLevel.LEVEL_INFO);
            msrTransactionPolling = false;
            terminal.log(LOG_TAG_INGENICO + "  **Card inserted", LogLevel.LEVEL_INFO);
            terminal.sendUserMessages(CoreMessage.CARD_DETECTED);
            ingenicoHelper.transactionInitiationOnDemand(coreSale, transactionFlow, null);
        }
    }

    private void setTransactionTypeAndAmount() {
        if (isRefundEnabled) {
            ingenicoHelper.setTransactionType(false);
            // The refund amount is sent in minor units as an integer string: 12.34 becomes "1234",
            // and 12.345 is truncated to "1234".
            String amount = refund.getAmount().multiply(BigDecimal.TEN.pow(2)).toBigInteger().toString();
            ingenicoHelper.setAmount(null, amount);
        } else {
            ingenicoHelper.setTransactionType(true);
            ingenicoHelper.setAmount(coreSale, "");
        }
    }

    /**
     * Called at the EMV preparation response to pick the payment type and resend the amount; a
     * sale that is gone by then cancels the transaction.
     */
    private void setPaymentType() {
        if (isRefundEnabled) {
            String amountInCents = this.refund.getAmount().multiply(BigDecimal.TEN.pow(2)).toBigInteger().toString();
            ingenicoHelper.selectPaymentType(null, amountInCents);
            terminal.sendUserMessages(CoreMessage.PAYMENT_TYPE_SET);
            ingenicoHelper.setAmount(null, amountInCents);
        } else {
            if (coreSale == null) {
                cancelTransaction();
                return;
            }
            ingenicoHelper.selectPaymentType(coreSale, "");
            terminal.sendUserMessages(CoreMessage.PAYMENT_TYPE_SET);
            ingenicoHelper.setAmount(coreSale, "");
        }
    }

    void doReversal() {
        // Sends at most one reversal per transaction; it needs saleResponse from onSaleRetrieved
        // for the unique reference.
        if (coreReversal != null)
            return;

        terminal.sendUserMessages(CoreMessage.REVERSAL_ATTEMPTING);
        coreReversal = new CoreReversal("INGENICO_RBA", saleResponse.getUniqueRef());
        terminal.sendTransactionReversal(coreReversal);
    }

    /**
     * Decides what follows a card read: refunds go to the service-code check or EMV initiation,
     * polling asks the connector for an amount, delayed-auth polling builds a new sale, and the
     * rest continue directly.
     */
    private void checkAmountRequestRequired(boolean emv) {
        terminal.log(LOG_TAG_INGENICO + " CheckAmountRequestRequired", LogLevel.LEVEL_INFO);
        if (isRefundEnabled) {
            if (!emv) {
                checkServiceCode(msrTrack3Data);
            } else {
                ingenicoHelper.transactionInitiationOnDemand(null, transactionFlow, refund);
            }
        } else if (isPollingEnabled() && !isDelayedAuthEnabled()) {
            // For a swipe, the flag makes startTransaction resume the swipe once the requested
            // amount has arrived.
            if(!emv) msrTransactionPolling = true;
            terminal.sendOnRequestAmount(new CoreSale());
        } else if (isPollingEnabled() && isDelayedAuthEnabled()) {
            // Delayed-auth polling has no sale yet, so a fresh one carries the initial amount
            // through doTip and startTransaction.
            coreSale = new CoreSale();
            coreSale.setAmount(getDelayedAuthInitialAmount());
            if(!doTip()) startTransaction();
        } else if (!emv) {
            checkServiceCode(msrTrack3Data);
        }else if(!isPollingEnabled() && !cardReadCardSource.equals("E")){
            ingenicoHelper.transactionInitiationOnDemand(coreSale, transactionFlow, null);
        }
    }

    @Override
    public void PinPadMessageCallBack(MESSAGE_ID messageID) {
        terminal.log("*********************************************************************************************", LogLevel.LEVEL_INFO);
        terminal.log("******************************* Callback is " + messageID.toString() + "*******************************", LogLevel.LEVEL_INFO);
        terminal.log("*********************************************************************************************", LogLevel.LEVEL_INFO);

        switch (messageID) {
            case M00_OFFLINE:
                // The barrier is awaited only when setCustomDisplayMessage is already waiting, so
                // this callback never blocks when nobody is waiting.
                if(customMessagesCyclicBarrier != null && customMessagesCyclicBarrier.getNumberWaiting() == 1) {
                    try {
                        customMessagesCyclicBarrier.await();
                    } catch (InterruptedException | BrokenBarrierException e) {
                        terminal.log(LOG_TAG_INGENICO + " Error occurred when attempting to release customMessagesCyclicBarrier: " + e.getMessage(), LogLevel.LEVEL_ERROR);
                    }
                }
                break;
            case M10_HARD_RESET:
                terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                ingenicoHelper.resetDevice(false, false, 0);
                break;
            case M21_NUMERIC_INPUT:
                try {
                    // Custom tip input arrives in minor units. For example, "250" becomes 2.50;
                    // empty input reports a custom tip error, and the card read starts either way.
                    String customTipInput = RBA_API.GetParam(PARAMETER_ID.P21_RES_INPUT_DATA);
                    if (!customTipInput.equals("")) {
                       BigDecimal tip = BigDecimal.valueOf((Double.parseDouble(customTipInput)) / 100).setScale(2, RoundingMode.HALF_EVEN);
                        coreSale.addTipWithAmount(tip);
                    } else {
                        terminal.log(LOG_TAG_INGENICO + "   Custom tip error", LogLevel.LEVEL_INFO);
                        terminal.sendDeviceError(CoreDeviceError.CUSTOM_TIP_ERROR);
                    }
                    startTransaction();
                } catch (Exception e) {
                    terminal.log("Couldn't add custom tip "+ e.getMessage(), LogLevel.LEVEL_INFO);
                    startTransaction();
                }
                break;

            case M09_SET_ALLOWED_PAYMENT:
                parse_M09_SET_ALLOWED_PAYMENT();
                break;

            case M16_CONTACTLESS_MODE:
                break;

            case M19_BIN_LOOKUP:
                break;

            case M20_SIGNATURE:
                getSignatureData();
                break;

            case M23_CARD_READ:
                cardReadResult(false);
                break;

            case M27_ALPHA_INPUT:
                break;

            case M24_FORM_ENTRY:
                // delayed auth amount confirmation; a pending custom confirmation takes the key first
                if (saleToBeSubmitted != null && !isCustomDisplayMessageConfirmation) {
                    if (transactionState == TransactionState.CANCELLED) {
                        terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                        ingenicoHelper.resetDevice(false, false, 0);
                        return;
                    }

                    // Answer to the delayed-auth amount form: C confirms and sends the sale or
                    // gift card data, D declines and resets, and any other key is a form error.
                    String delayedAuth = RBA_API.GetParam(PARAMETER_ID.P24_RES_KEYID);
                    switch (delayedAuth) {
                        case "C":
                            terminal.log(LOG_TAG_INGENICO + "   DELAYED_AUTH_AMOUNT_CONFIRMED", LogLevel.LEVEL_INFO);
                            terminal.sendUserMessages(CoreMessage.DELAYED_AUTH_AMOUNT_CONFIRMED);

                            if (saleToBeSubmitted.isGiftCard()) {
                                sendGiftCardPlainData(giftCardPlainData);
                            } else {
                                submitSale(saleToBeSubmitted);
                            }
                            break;
                        case "D":
                            terminal.log(LOG_TAG_INGENICO + "   DELAYED_AUTH_AMOUNT_DECLINED", LogLevel.LEVEL_INFO);
                            terminal.sendUserMessages(CoreMessage.DELAYED_AUTH_AMOUNT_DECLINED);
                            ingenicoHelper.resetDevice(true, false, 2000);
                            break;
                        default:
                            terminal.log(LOG_TAG_INGENICO + "   FORM ENTRY ERROR", LogLevel.LEVEL_INFO);
                            terminal.sendDeviceError(CoreDeviceError.FORM_ERROR);
                            ingenicoHelper.resetDevice(true, false, 2000);
                    }
                    break;
                }

                // Y and N become ENTER and CANCEL button presses; other keys leave the
                // confirmation pending.
                if(isCustomDisplayMessageConfirmation){
                    String userInput = RBA_API.GetParam(PARAMETER_ID.P24_RES_KEYID);
                    switch (userInput) {
                        case "Y":
                           isCustomDisplayMessageConfirmation = false;
                            terminal.setButtonPressed(Button.ENTER);
                            break;
                        case "N":
                            isCustomDisplayMessageConfirmation = false;
                            terminal.setButtonPressed(Button.CANCEL);
                            break;
                    }
                } else {
                    if (transactionState == TransactionState.CANCELLED) {
                        terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                        ingenicoHelper.resetDevice(false, false, 0);
                        return;
                    }
                    switch (RBA_API.GetParam(PARAMETER_ID.P24_RES_KEYID)) {
                        // On the tip form, key A adds tip slot 3 and key B adds slot 2; the card
                        // read then starts.
                        case "A":
                            addTip(3);
                            startTransaction();
                            break;
                        case "B":
                            addTip(2);
                            startTransaction();
                            break;
                        case "C":
                            // C confirms the amount and moves on to the tip question, confirms a
                            // swipe amount and authorizes it, opens the tip list after "yes", or
                            // adds tip slot 1 from that list.
                            if (formEntryState == FormEntryState.AMOUNT) {
                                wasAmountPrompted = true;
                                formEntryState = FormEntryState.ASK_TIP;
                                ingenicoHelper.askForTip();
                            } else if (formEntryState == FormEntryState.MSR_AMOUNT) {
                                formEntryState = FormEntryState.DEFAULT;
                                ingenicoHelper.showMessageForm("Processing");
                                doMsrAuthorization(msrTrack3Data, cardReadCardSource);
                            } else {
                                // The same integer-part threshold as doTip picks between the
                                // percentage and fixed-amount tip lists.
                                boolean lowerAmount = coreSale.getAmount().intValue() < tipPreDefinedAmount;
                                try {
                                    if (formEntryState == FormEntryState.ASK_TIP) {
                                        if (!tipPercentageMap.isEmpty() && !lowerAmount) {
                                            formEntryState = FormEntryState.DISPLAY_TIP;
                                            ingenicoHelper.doTip(tipPercentageMap);
                                        } else if (!tipAmountMap.isEmpty() && lowerAmount) {
                                            formEntryState = FormEntryState.DISPLAY_TIP;
                                            ingenicoHelper.doTip(tipAmountMap);
                                        } else {
                                            terminal.sendDeviceError(CoreDeviceError.TIPS_NOT_ENABLED_ON_THE_SERVER);
                                        }
                                    } else {
                                        addTip(1);
                                        startTransaction();
                                    }
                                } catch (Exception e) {
                                    terminal.log(LOG_TAG_INGENICO + "   Exception displaying tips" + e.getMessage(), LogLevel.LEVEL_INFO);
                                    startTransaction();
                                }
                            }
                            break;
                        case "D":
                            // D declines the amount on either amount form, skips tips on the tip
                            // question, and on the tip list opens custom tip entry, whose value
                            // returns as M21_NUMERIC_INPUT.
                            if (formEntryState == FormEntryState.AMOUNT || formEntryState == FormEntryState.MSR_AMOUNT) {
                                terminal.log(LOG_TAG_INGENICO + "   AMOUNT_DECLINED", LogLevel.LEVEL_INFO);
                                terminal.sendDeviceError(CoreDeviceError.AMOUNT_DECLINED);
                                ingenicoHelper.resetDevice(true, false, 2000);
                            } else if (formEntryState == FormEntryState.ASK_TIP) {
                                formEntryState = FormEntryState.DEFAULT;
                                startTransaction();
                            } else {
                                ingenicoHelper.doCustomTip();
                            }
                            break;
                        default:
                            terminal.log(LOG_TAG_INGENICO + "   FORM ENTRY ERROR", LogLevel.LEVEL_INFO);
                            terminal.sendDeviceError(CoreDeviceError.FORM_ERROR);
                            ingenicoHelper.resetDevice(true, false, 2000);
                    }
                    // Logged after every handled key, not only when nothing was entered.
                    terminal.log(LOG_TAG_INGENICO + "   M24_FORM_ENTRY empty", LogLevel.LEVEL_INFO);
                }
            break;

            case M31_PIN_ENTRY:
                try {
                    // The status parameter is read but its value is not used.
                    RBA_API.GetParam(PARAMETER_ID.P31_RES_STATUS);
                    String pinPadMsg = RBA_API.GetParam(PARAMETER_ID.P31_RES_PIN_DATA);

                    if (!pinPadMsg.equals("")) {
                        // The last 20 characters of the PIN data go into tag C1 and the rest into
                        // tag 99. For example, 36 characters split into 16 for 99 and 20 for C1;
                        // fewer than 20 characters throws, which is only printed.
                        String tmpEncBlk = pinPadMsg.substring(pinPadMsg.length() - 20, pinPadMsg.length());
                        pinPadMsg = pinPadMsg.substring(0, pinPadMsg.length() - 20);

                        String updatedTLV = "";

                        // Old 99 and C1 tags are dropped before the new ones are appended, so a
                        // repeated PIN prompt does not leave duplicates; TLV lengths are hex
                        // length divided by two.
                        for (CoreUtil.TLVParser.TLV tlv : CoreUtil.TLVParser.parse(((CoreSaleEmv) coreSale).getTlvString())) {
                            if (!tlv.tag.equals("99") && !tlv.tag.toUpperCase().equals("C1")) {
                                updatedTLV = ingenicoHelper.appendTLV(updatedTLV, tlv.tag, tlv.value.length() / 2, tlv.value);
                            }
                        }

                        String TLVData = ingenicoHelper.appendTLV(updatedTLV, "99", pinPadMsg.length() / 2, pinPadMsg);
                        TLVData = ingenicoHelper.appendTLV(TLVData, "C1", tmpEncBlk.length() / 2, tmpEncBlk);

                        ((CoreSaleEmv) coreSale).setTlvString(TLVData);
                        doEmvTransaction();
                    } else {
                        // An empty PIN result ends the transaction with a reset.
                        ingenicoHelper.resetDevice(true, false, 2500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case M33_00_EMV_TRANSACTION_INITIATION:
                break;

            case M33_01_EMV_STATUS:
                break;

            case M33_02_EMV_TRANSACTION_PREPARATION_RESPONSE:
                if (transactionState == TransactionState.CANCELLED) {
                    ingenicoHelper.resetDevice(false, false, 0);
                    return;
                }

              extraTags = new HashMap<>();
                // The one-element array is an out-parameter through which the parser reports
                // whether the EMV read was contactless.
                boolean [] isEmvContactless = new boolean[1];
                ingenicoDataParser.parseEmvTagsPreparationResponse(extraTags, isEmvContactless);
                isContactlessTransaction = isEmvContactless[0];

                terminal.log(LOG_TAG_INGENICO + "  ****************************************************************", LogLevel.LEVEL_INFO);
                // Clears all SDK parameters before the payment type request, so values from this
                // response are not carried into it.
                RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);

                setPaymentType();
                break;

            case M33_03_EMV_AUTHORIZATION_REQUEST:
                if (transactionState == TransactionState.CANCELLED) {
                    ingenicoHelper.resetDevice(false, false, 0);
                    return;
                }
                terminal.sendUserMessages(CoreMessage.AUTHORIZATION_REQUEST);

                // For refunds the sale is set to null, so the parser builds the TLV from the
                // refund instead.
                if (!isRefundEnabled) {
                    coreSale = CoreUtil.retrieveEmvFromCoreSale(coreSale);
                } else {
                    coreSale = null;
                }
                boolean[] doSignature = new boolean[1];
                String TLVString = ingenicoDataParser.parseEmvTagsAuthRequest(doSignature, "", coreSale, refund);

                if (TLVString == null) return;

                doEmvSignature = doSignature[0];

                // Every extra tag is appended. 5F20 also sets the cardholder name, and an expired
                // 5F24 in quick chip stops here because isCardAlreadyExpired has already declined
                // and cancelled.
                for (Map.Entry<String, String> tag : extraTags.entrySet()) {
                    String action = tag.getKey();
                    String responseCode = tag.getValue();

                    if (action.equals("5F20") && coreSale!=null) {
                        coreSale.setCardHolderName(CoreUtil.fromHexString(responseCode));
                    } else if (action.equals("5F24") && transactionFlow == TransactionFlow.QUICK_CHIP && isCardAlreadyExpired(responseCode)) {
                        return;
                    }
                    TLVString = ingenicoHelper.appendTLV(TLVString, action, responseCode.length() / 2, responseCode);
                }

                try {
                    // Masking keeps the first six and last four characters and replaces the middle
                    // with eight asterisks whatever its length. For example, "1234567890123456"
                    // becomes "123456********3456"; any exception here is ignored.
                    if (coreSale != null)
                        coreSale.setMaskedPAN(ingenicoHelper.getVariable_29("000401").replaceAll("^(.{6})(.+)(.{4})$", "$1********$3"));
                    changeExpiryDateFormat(ingenicoHelper.getVariable_29("000403"));
                } catch (Exception e) {
                }

                terminal.log(LOG_TAG_INGENICO + "  ****************************************************************", LogLevel.LEVEL_INFO);
                RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);

              // When no 5F20 tag is present, a hex-encoded "Not Available" name tag is added so
              // the authorization always carries one.
              if (!TLVString.contains("5F20")){
                    String cardHolderTag = CoreUtil.convertAsciiToHex("Not Available");
                    TLVString = ingenicoHelper.appendTLV(TLVString, "5F20", cardHolderTag.length() / 2, cardHolderTag);
                  if(coreSale!=null) coreSale.setCardHolderName("Not Available");
                }

                // Cancellation is checked again because parsing and device variable reads happen
                // between the first check and the submit.
                if (transactionState == TransactionState.CANCELLED) {
                    terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                    return;
                }
                if (isRefundEnabled){
                    refund.setTlvString(TLVString);
                    if(refund.getReason() == null) refund.setReason("reason");
                    doEmvTransaction();
                } else {
                    ((CoreSaleEmv) coreSale).setTlvString(TLVString);
                    // Quick chip on a non-contactless read first finishes the chip step on the
                    // device; delayed auth asks the connector for the amount; otherwise the sale
                    // or refund goes online.
                    if(transactionFlow == TransactionFlow.QUICK_CHIP && !isContactlessTransaction) ingenicoHelper.doQuickChip();
                    else if(isDelayedAuthEnabled()) doDelayedAuth();
                    else doEmvTransaction();
                }


                break;

            case M33_05_EMV_AUTHORIZATION_CONFIRMATION:
                // After an offline approval this confirmation is absorbed by moving the state to
                // CANCELLED.
                if (transactionState == TransactionState.TRANSACTION_OFFLINE) {
                    transactionState = TransactionState.CANCELLED;
                    return;
                }
                if (transactionState == TransactionState.CANCELLED) {
                    terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                    return;
                }
                terminal.sendUserMessages(CoreMessage.AUTHORIZATION_DECISION);
                ingenicoHelper.sendRemoveCard(coreSale,transactionFlow);

                boolean[] isCardRemoved = new boolean[1];
                // This local array shadows the field; its value is copied back into
                // this.isFallback after parsing.
                boolean[] isFallback = new boolean[1];

                ingenicoDataParser.parseEmvTagsAuthConfirmation(saleResponse, transactionFlow, isCardRemoved, isFallback, coreSale, refundResponse);
                cardRemoved = isCardRemoved[0];
                this.isFallback = isFallback[0];
                terminal.log(LOG_TAG_INGENICO + " ****************************************************************", LogLevel.LEVEL_INFO);
                RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
                break;

            case M33_06_EMV_TERMINATE:
                break;

            case M33_07_EMV_TERMINAL_CAPABILITIES:
                break;

            case M50_AUTHORIZATION:
                break;

            case M41_CARD_READ:
                break;

            case M58_DISCOVER_DEVICES:
                break;

            case M87_E2EE_CARD_READ:
                cardReadResult(true);
                break;

            case M95_BARCODE_GET:
                break;

            default:
                terminal.log("***************************** Callback Not Implemented *****************************", LogLevel.LEVEL_INFO);
        }

    }

    /**
     * Handles a card-read result from either read message. It stops the light and timer, reads the
     * card source, and routes chip or tap reads to the EMV path and other reads to the swipe path.
     */
    private void cardReadResult(boolean isE2EE){
        ingenicoHelper.disableLightColor();
        cancelTimeout();
        if (transactionState == TransactionState.CANCELLED) {
            ingenicoHelper.resetDevice(false, false, 0);
            return;
        }
        cardReadCardSource = RBA_API.GetParam(isE2EE ? PARAMETER_ID.P87_RES_CARD_SOURCE : PARAMETER_ID.P23_RES_CARD_SOURCE);
        // An empty or "?" source with a card in the slot on the E2EE read counts as a chip failure
        // and starts fallback; otherwise it is reported as an unsupported input method.
        if (cardReadCardSource == null || cardReadCardSource.isEmpty() || cardReadCardSource.equals("?")) {
            if (isE2EE && ingenicoHelper.iSCardInserted()) {
                terminal.log("Ingenico: "+" Fallback to MSR ", LogLevel.LEVEL_INFO);
                terminal.sendUserMessages(CoreMessage.FALLBACK);
                isFallback = true;
                // This waits for card removal on the callback thread before restarting.
                restartTransactionAfterCardRemoved();
            } else {
                terminal.log("Input method not supported. Make sure to enable it during initDevice. " + "Card source empty. ", LogLevel.LEVEL_INFO);
                terminal.sendDeviceError(CoreDeviceError.CARD_SOURCE_EMPTY);
                ingenicoHelper.resetDevice(false, false, 0);
            }
            return;
        }
        msrTrack3Data = "";
        transactionState = TransactionState.IN_TRANSACTION;
        terminal.log("Card detected on demand - card source " + cardReadCardSource, LogLevel.LEVEL_INFO);

        if (cardReadCardSource.equals("S") || cardReadCardSource.equals("E")) {
            msrTransactionPolling = false;
            terminal.log(LOG_TAG_INGENICO + "  **Card inserted/ tapped", LogLevel.LEVEL_INFO);
            terminal.sendUserMessages(cardReadCardSource.equals("E") ? CoreMessage.TAP_CARD_DETECTED : CoreMessage.CARD_DETECTED);

            checkAmountRequestRequired(true);
        } else {
            // Track 3 is preferred and track 2 is read only when it is empty; on the E2EE read
            // both reads use the same card-data parameter.
            msrTrack3Data = RBA_API.GetParam(isE2EE ? PARAMETER_ID.P87_RES_CARD_DATA : PARAMETER_ID.P23_RES_TRACK3);
            if (msrTrack3Data == null || msrTrack3Data.isEmpty())
                msrTrack3Data = RBA_API.GetParam(isE2EE ? PARAMETER_ID.P87_RES_CARD_DATA : PARAMETER_ID.P23_RES_TRACK2);

            if (msrTrack3Data == null || msrTrack3Data.isEmpty()) {
                // Source "C" with no data outside polling restarts the read with insert or swipe
                // allowed; any other empty read is cancelled.
                if (cardReadCardSource.equals("C") && !isPollingEnabled()) {
                    ingenicoHelper.resetDevice(false, false, 0);
                    terminal.sendUserMessages(CoreMessage.INSERT_OR_SWIPE);
                    ingenicoHelper.setInputMethod(CoreTransactionInputMethod.SWIPE_OR_INSERT);
                    coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE_OR_INSERT);
                    Restart();
                } else {
                    terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED_DATA_EMPTY);
                    cancelTransaction();
                }
            } else {
                ingenicoHelper.showMessageForm("Processing");
                if (isPollingEnabled()) {
                    msrTransactionPolling = true;
                    checkAmountRequestRequired(false);
                } else {
                    checkServiceCode(msrTrack3Data);
                }
            }
        }
    }

    /**
     * Below the threshold the fixed-amount tip object is set. Without custom tips the percentage
     * tip object is set, and with custom tips the percentage is turned into an amount by
     * CoreUtil.calcTip. A missing slot or other exception is only logged.
     */
    void addTip(int tipIndex) {
        try {
            terminal.log("Adding tip", LogLevel.LEVEL_INFO);

            if (coreSale.getAmount().intValue() < tipPreDefinedAmount) {
                coreSale.setTip(tipAmountMap.get(tipIndex));
            } else if (customTips == null) {
                coreSale.setTip(tipPercentageMap.get(tipIndex));
            } else {
                CoreTip tip = tipPercentageMap.get(tipIndex);
                double convertedTip = CoreUtil.calcTip(coreSale.getAmount(), tip.getPercentage(), tip.getTipType().toString(), terminal.getCurrency());
                coreSale.addTipWithAmount(new BigDecimal(convertedTip));
            }
        } catch (Exception e){
            terminal.log("Exception aAdding tip", LogLevel.LEVEL_INFO);
        }
    }

    void submitSale(CoreSale coreSale) {
        // Signature-required sales wait for onSignatureCompleted; the others are marked
        // GOING_ONLINE and sent at once.
        if (coreSale.isSignatureRequired()) {
            terminal.sendSignatureRequired(coreSale);
        } else {
            sendGoingOnlineMessage();
            terminal.sendSaleOnline(coreSale);
        }
        ingenicoHelper.showMessageForm("Processing");
    }

    private void changeExpiryDateFormat(String expiry) {
        try {
            if (!CoreUtil.isNullOrEmpty(expiry) && expiry.length() >= 4) {
                // Keeps the first four characters and swaps their halves: "2512" becomes "1225".
                // Short or empty input is ignored, and the value goes to the refund or the sale.
                expiry = expiry.substring(0, 4);
                expiry = expiry.substring(2, 4) + expiry.substring(0, 2);
               if(isRefundEnabled) refund.setExpiryDate(expiry);
               else coreSale.setExpiryDate(expiry);
            }
        } catch (Exception ignored) {}
    }

    /**
     * For delayed auth it blocks, polling every 500 ms until the card is out, then sends the sale.
     * Reminders come when the counter reaches 0 (4, 3, 2, 1, 0), about every two seconds, with no
     * upper time limit.
     */
    public void waitForCardHolderToRemoveCardAfterQuickChip() {
        ingenicoHelper.showMessageForm("Please remove card");
        if (isDelayedAuthEnabled()) {
            boolean isCardRemoved = false;
            int timeout = 0;
            while (!isCardRemoved) {
                if (ingenicoHelper.iSCardRemoved()) {
                    isCardRemoved = true;
                    ingenicoHelper.showMessageForm("Processing");
                } else if (timeout == 0) {
                    terminal.sendUserMessages(CoreMessage.REMOVE_CARD);
                    ingenicoHelper.beepOnDemand("0", "1");
                    timeout=4;
                }
                try {
                    Thread.sleep(500);
                    timeout--;
                } catch (Exception ignore) {
                }
            }
            sendQuickChipOnline();
        } else {
            // Outside delayed auth the card is checked once, and a later check by checkCardStatus
            // updates the screen.
            if (ingenicoHelper.iSCardInserted()) {
                terminal.sendUserMessages(CoreMessage.REMOVE_CARD);
                ingenicoHelper.beepOnDemand("0", "1");
                checkCardStatus();
            }
        }
    }

    public void sendQuickChipOnline() {
        // Continues after quick chip: the amount is resent and the sale sent online, or for
        // delayed auth the signature flag is copied and the amount is requested.
        if (transactionState == TransactionState.CANCELLED) {
            ingenicoHelper.resetDevice(false, false, 0);
            return;
        }
        if (!isDelayedAuthEnabled()) {
            ingenicoHelper.setAmount(coreSale, "");
            doEmvTransaction();
        } else {
            coreSale.setSignatureRequired(doEmvSignature);
            doDelayedAuth();
        }
    }

    public void checkCardStatus() {
        // After 5 seconds it shows "Processing" only if the card is out and the sale is still
        // going online; the check runs once.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
               if(ingenicoHelper.iSCardRemoved() && transactionState == TransactionState.GOING_ONLINE)ingenicoHelper.showMessageForm("Processing");
                cancel();
            }
        }, 5000);
    }

    void doDelayedAuth() {
        terminal.log(LOG_TAG_INGENICO + " DELAYED AUTH SENDING SALE ", LogLevel.LEVEL_INFO);
        // The sale is sent with a zero amount to ask the connector for the real one, which returns
        // through submitAmount.
        coreSale.setDelayedAuthEnabled(true);
        coreSale.setAmount(new BigDecimal(0));
        terminal.sendOnRequestAmount(coreSale);
    }

    private void doEmvTransaction(){
        // Refunds go online directly; sales wait for a signature when one is needed and polling is
        // off.
        if (isRefundEnabled) {
            sendGoingOnlineMessage();
            terminal.sendUnreferencedRefundByPlugin(refund);
            return;
        }
        if (doEmvSignature && !isPollingEnabled()){
            terminal.sendSignatureRequired(coreSale);
        }
        else {
            sendGoingOnlineMessage();
            terminal.sendSaleOnline(coreSale);
        }
    }

    /**
     * Parses encrypted swipe or keyed data by encryption type, infers contactless from the PIN
     * block or source "C", then routes to manual entry, gift card, the contactless restart or MSR
     * submission.
     */
    private void doMsrAuthorization(String msrTrack3Data, String cardReadCardSource) {
        terminal.sendUserMessages(CoreMessage.AUTHORIZATION_REQUEST);

        HashMap<String, String> msrData = new HashMap<>();
        IngenicoHelper.IngenicoEncryptionType encType = ingenicoHelper.GetEncryptionType();

        if (encType == IngenicoHelper.IngenicoEncryptionType.DUKPT) {
            msrData = ingenicoDataParser.parseDUKPTData(msrTrack3Data);
        } else {
            msrData = ingenicoDataParser.parseOnGuardData(msrTrack3Data, cardReadCardSource);
        }

        String pinBlk = RBA_API.GetParam(PARAMETER_ID.P50_REQ_PIN_ENCRYPTED_BLOCK);

        if(coreSale !=null) coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE);
        boolean doSignature = false;
        boolean isContactless = false;

        // A non-empty PIN block or source "C" marks the read as TAP with no signature; otherwise a
        // signature is requested.
        if (!pinBlk.equals("") || (cardReadCardSource != null && cardReadCardSource.equals("C"))) {
            isContactless = true;
            if(coreSale !=null) coreSale.setTransactionInputMethod(CoreTransactionInputMethod.TAP);
        } else {
            doSignature = true;
        }

        // An empty parse result means the swipe failed and the transaction is cancelled.
        if (msrData == null || msrData.size() == 0) {
            terminal.sendDeviceError(CoreDeviceError.SWIPE_FAILED);
            cancelTransaction();
            return;
        }

        if (transactionState == TransactionState.CANCELLED) {
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
            return;
        }
        try {
            // Sources "T" and "H" are manual entry. For sales the BIN of other reads chooses the
            // route: VISA read with source "C" restarts, VOUCHER goes to gift card handling, and
            // anything else to MSR.
            if (!cardReadCardSource.equals("T") && !cardReadCardSource.equals("H")) {
                if(!isRefundEnabled) {
                    String firstSix = encType == IngenicoHelper.IngenicoEncryptionType.DUKPT? ingenicoHelper.getVariable_29("000398") : msrData.get("firstSix");
                    String cardType = CoreUtil.cardTypeBasedOnBin(firstSix);
                    if (cardReadCardSource.equals("C")&&cardType.equals("VISA")){
                        contactlessNotSupportedRestart();
                    }
                    else if (cardType.equals("VOUCHER"))
                        SendGiftCardTransaction(msrData);
                    else
                        SendMSRTransaction(msrData, doSignature, encType, isContactless);
                } else
                    SendMSRTransaction(msrData, doSignature, encType, isContactless);
            } else
                SendManualEntryTransaction(msrData,encType);
        } catch (Exception e) {
            terminal.log("Exception " + e.getMessage(), LogLevel.LEVEL_ERROR);
            // Any exception while building the transaction, for example a KSN shorter than 20
            // characters, reports a manual-entry or swipe failure by source and cancels.
            terminal.sendDeviceError(cardReadCardSource.equals("T") ? CoreDeviceError.MANUAL_ENTRY_FAILED : CoreDeviceError.SWIPE_FAILED);
            cancelTransaction();
        }
    }

    private void contactlessNotSupportedRestart() {
        // The message stays for 2 seconds before a timer thread resets the device and restarts the
        // read.
        terminal.sendDeviceError(CoreDeviceError.MSD_VISA_CONTACTLESS_NOT_SUPPORTED);
        ingenicoHelper.showMessageForm("MSD NOT SUPPORTED");
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                ingenicoHelper.resetDevice(false, false, 0);
                terminal.sendUserMessages(CoreMessage.REINSERT_OR_SWIPE);
                Restart();
            }
        }, 2000);
    }

    private void parse_M09_SET_ALLOWED_PAYMENT() {
        // Handles card slot events. For type "02" or "99", status "I" stops the timer and "R"
        // marks the card removed; status "P" can enable fallback.
        String cardType = RBA_API.GetParam(PARAMETER_ID.P09_RES_CARD_TYPE);
        String cardStatus = RBA_API.GetParam(PARAMETER_ID.P09_RES_CARD_STATUS);
        if ((cardType.equals("02") || cardType.equals("99")) && cardStatus.equals("I")) {
            msrTransactionPolling = false;
            cancelTimeout();
            terminal.log(LOG_TAG_INGENICO + "  **Card inserted", LogLevel.LEVEL_INFO);
        } else if ((cardType.equals("02") || cardType.equals("99")) && cardStatus.equals("R")) {
            terminal.log(LOG_TAG_INGENICO + "  **Card Removed", LogLevel.LEVEL_INFO);
            cardRemoved = true;
            // Removal during IN_TRANSACTION aborts with an error unless the flow is quick chip or
            // a fallback is running; otherwise the device is reset unless a restart is already
            // underway.
            if (inTxn() && transactionFlow != TransactionFlow.QUICK_CHIP && !isFallback) {
                terminal.sendDeviceError(CoreDeviceError.ICC_CARD_REMOVED);
                ingenicoHelper.resetDevice(false, false, 0);
            } else if (!restartingTransaction){
               ingenicoHelper.resetDevice(false, false, 0);
            }
        } else if (cardStatus.equals("P")) {
            // The allowMsrFallback feature value is cast to boolean, so it must be present in the
            // settings.
            if((boolean) terminal.getSettings().getFeatures().get("allowMsrFallback"))isFallback = true;
            terminal.log(LOG_TAG_INGENICO + "  **Unknown problem with Card Insertion / Removal", LogLevel.LEVEL_INFO);
        } else
            terminal.log(LOG_TAG_INGENICO + "  **Unknown Card activity", LogLevel.LEVEL_INFO);
    }

    private void getSignatureData(){
    }

    private void sendGiftCardPlainData(String giftCardPlainData) {
        // Sends the plain track data under "track2Data", shows Approved and resets the device
        // after its delay.
        HashMap<String, String> giftCardData = new HashMap<>();
        giftCardData.put("track2Data", giftCardPlainData);
        terminal.sendGiftCardData(giftCardData);
        ingenicoHelper.showMessageForm("Approved");
        ingenicoHelper.resetDevice(true, false, 3000);
    }

    private void DoManualEntryRefund(HashMap<String, String> msrData, IngenicoHelper.IngenicoEncryptionType encType) {
        // Takes the first 20 characters of the KSN, upper-cased, which requires at least 20; with
        // ONGUARD the first track character is dropped and the expiry and first PAN digit come
        // from the parsed data.
        refund.setKsn(msrData.get("KSN").substring(0, 20).toUpperCase());
        refund.setEncryptedTrackData(msrData.get("track2"));
        refund.setSerial(ingenicoHelper.getSerialNumber());
        if(refund.getReason() == null) refund.setReason("reason");
        if (encType == IngenicoHelper.IngenicoEncryptionType.ONGUARD) {
            changeExpiryDateFormat(msrData.containsKey("expiryDate") ? msrData.get("expiryDate") : "");
            refund.setFirstDigitOfPan(Integer.parseInt(String.valueOf(msrData.get("firstSix").charAt(0))));
            refund.setEncryptedTrackData(msrData.get("track2").substring(1));
        }
        sendGoingOnlineMessage();
        terminal.sendUnreferencedRefundByPlugin(refund);
    }

    private void SendManualEntryTransaction(HashMap<String, String> msrData, IngenicoHelper.IngenicoEncryptionType encType) {
        // Without a "track2" entry the data is treated as not encrypted and the transaction is
        // cancelled.
        if (!msrData.containsKey("track2")) {
            terminal.sendDeviceError(CoreDeviceError.ENCRYPTION_NOT_ENABLED);
            cancelTransaction();
            return;
        }
        terminal.log(LOG_TAG_INGENICO + "  Sending Manual entry online", LogLevel.LEVEL_INFO);

        if (isRefundEnabled) {
            DoManualEntryRefund(msrData, encType);
            return;
        }

        // The sale is converted to the keyed type before the casts below.
        coreSale = CoreUtil.retrieveKeyedFromCoreSale(coreSale);
        ((CoreSaleKeyed) coreSale).setKsn(msrData.get("KSN").substring(0, 20).toUpperCase());
        ((CoreSaleKeyed) coreSale).setEncryptedData(msrData.get("track2"));
        ((CoreSaleKeyed) coreSale).setSerial(ingenicoHelper.getSerialNumber());

        if (encType == IngenicoHelper.IngenicoEncryptionType.ONGUARD) {
            ((CoreSaleKeyed) coreSale).setEncryptedData(msrData.get("track2").substring(1));
            coreSale.setFirstDigitOfPan(Integer.parseInt(String.valueOf(msrData.get("firstSix").charAt(0))));
            changeExpiryDateFormat(msrData.containsKey("expiryDate") ? msrData.get("expiryDate") : "");
        }
        if (isDelayedAuthEnabled())
            doDelayedAuth();
        else {
            sendGoingOnlineMessage();
            terminal.sendSaleOnline(coreSale);
        }
    }

    private void SendGiftCardTransaction(HashMap<String, String> msrData) {
        // A gift card needs plain track data; without "track2Plain" the transaction is cancelled.
        if (!msrData.containsKey("track2Plain")) {
            terminal.sendDeviceError(CoreDeviceError.GIFT_CARD_ENCRYPTION_ENABLED);
            cancelTransaction();
            return;
        }
        giftCardPlainData = msrData.get("track2Plain");
        coreSale.setGiftCard(true);
        terminal.log(LOG_TAG_INGENICO + " GIFT CARD DETECTED", LogLevel.LEVEL_INFO);
        terminal.sendUserMessages(CoreMessage.GIFT_CARD_DETECTED);

        // With delayed auth the plain data is kept and the amount requested first; submitAmount or
        // the delayed-auth confirmation sends it later.
        if (delayedAuth) {
            terminal.log(LOG_TAG_INGENICO + " DELAYED AUTH GIFT CARD SENDING SALE ", LogLevel.LEVEL_INFO);
            coreSale.setDelayedAuthEnabled(true);
            coreSale.setAmount(new BigDecimal(0));
            terminal.sendOnRequestAmount(coreSale);
        } else
            sendGiftCardPlainData(giftCardPlainData);
    }

    private void DoMSRRefund(HashMap<String, String> msrData, IngenicoHelper.IngenicoEncryptionType encType) {
        // ONGUARD data supplies the name and first PAN digit; otherwise the name comes from a
        // device variable and defaults to "Not Available".
        if (encType == IngenicoHelper.IngenicoEncryptionType.ONGUARD) {
                refund.setCardHolderName(msrData.get("name"));
                refund.setFirstDigitOfPan(Integer.parseInt(String.valueOf(msrData.get("firstSix").charAt(0))));

        } else {
            String name = ingenicoHelper.getVariable_29("000399");
            refund.setCardHolderName(name == null ? "Not Available" : name);
        }
        refund.setTerminalCategory(ingenicoHelper.getTerminalType());
        refund.setEncryptedTrackData(msrData.get("track2"));
        refund.setKsn(msrData.get("KSN").substring(0, 20).toUpperCase());
        refund.setSerial(ingenicoHelper.getSerialNumber());
        if(refund.getReason() == null) refund.setReason("reason");
        sendGoingOnlineMessage();
        terminal.sendUnreferencedRefundByPlugin(refund);
    }

    /**
     * Builds a track sale, as contactless or plain track type. It fills name, expiry, masked PAN,
     * fallback, KSN, data and serial, then sends it by the delayed-auth, signature or online
     * route.
     */
    private void SendMSRTransaction(HashMap<String, String> msrData, boolean doSignature, IngenicoHelper.IngenicoEncryptionType encType, boolean isContactless) {
        if (!msrData.containsKey("track2")) {
            terminal.sendDeviceError(CoreDeviceError.ENCRYPTION_NOT_ENABLED);
            cancelTransaction();
            return;
        }
        terminal.log(LOG_TAG_INGENICO + "  Sending MSR online", LogLevel.LEVEL_INFO);
        if (isRefundEnabled) {
            DoMSRRefund(msrData, encType);
            return;
        }

        String expiry = "";

        if (isContactless) {
            String msd9F6EValue = ingenicoHelper.getVariable_29("000606");
            String additionalTags = CoreUtil.appendTLV("", "9F6E", msd9F6EValue);
            coreSale = CoreUtil.retrieveTrackContactlessFromCoreSale(coreSale);
            coreSale.setContactlessMsr(isContactless);

            // The extra 9F6E tag is set only when the device returned a non-empty value.
            if (!additionalTags.isEmpty() && !msd9F6EValue.isEmpty())
                ((CoreSaleTrackContactless) coreSale).setAdditionalTags(additionalTags);
        } else {
            coreSale = CoreUtil.retrieveTrackFromCoreSale(coreSale);
        }

        if (encType == IngenicoHelper.IngenicoEncryptionType.ONGUARD) {
                coreSale.setCardHolderName(msrData.get("name"));
                coreSale.setFirstDigitOfPan(Integer.parseInt(String.valueOf(msrData.get("firstSix").charAt(0))));
                expiry = (msrData.containsKey("expiryDate") ? msrData.get("expiryDate") : "");
            changeExpiryDateFormat( expiry);
        } else {
            String name = ingenicoHelper.getVariable_29("000399");
                coreSale.setCardHolderName(name == null ? "Not Available" : name);
                expiry = ingenicoHelper.getVariable_29("000400");
            changeExpiryDateFormat(expiry);
        }

        try {
            coreSale.setMaskedPAN(ingenicoHelper.getVariable_29("000398").replaceAll("^(.{6})(.+)(.{4})$", "$1********$3"));
        }catch (Exception ignored){}

        // In offline mode the card type is worked out locally from the BIN variable.
        if (((CoreTerminal)terminal).getOfflineMode()) {
            String firstSix = ingenicoHelper.getVariable_29("000401");
            if (firstSix != null && !firstSix.isEmpty()) coreSale.setCardType(CoreUtil.cardTypeBasedOnBin(firstSix));
        }

        coreSale.setFallback(isFallback);

        coreSale.setTerminalCategory(ingenicoHelper.getTerminalType());
        ((CoreSaleTrack) coreSale).setKsn(msrData.get("KSN").substring(0, 20).toUpperCase());
        ((CoreSaleTrack) coreSale).setEncryptedTrackData(msrData.get("track2"));
        coreSale.setSerial(ingenicoHelper.getSerialNumber());
        // The serial number is read a second time when the first read returned null.
        if (coreSale.getSerial() == null) coreSale.setSerial(ingenicoHelper.getSerialNumber());

        if (isDelayedAuthEnabled()) {
            coreSale.setSignatureRequired(doSignature);
            doDelayedAuth();
        } else if (doSignature && !isPollingEnabled()) {
                terminal.sendSignatureRequired(coreSale);
        } else {
            sendGoingOnlineMessage();
            terminal.sendSaleOnline(coreSale);
        }
    }

    @Override
    public void onReversalCompleted(CoreResponse coreResponse) {
    }

    @Override
    public void onRequestSecureCard(CoreSecureCard secureCard) {
    }

    @Override
    public void onSelectedBluetoothCompleted(int selectedIndex) {
    }

    @Override
    public void startAutoConfig() {    }

    void restartTransactionAfterCardRemoved() {
        // Blocks the caller, here the card-read callback, checking once a second until the card is
        // out, then restarts the read with fallback kept.
        ingenicoHelper.showMessageForm("Fallback. Please remove card");
        boolean isCardRemoved = false;
        while (!isCardRemoved) {
            terminal.log("Waiting for card removal", LogLevel.LEVEL_INFO);
            if (ingenicoHelper.iSCardRemoved()) {
                isCardRemoved = true;
            }
            try {
                Thread.sleep(1000);
            } catch (Exception ignore) {
            }
        }
        terminal.sendUserMessages(CoreMessage.REINSERT_OR_SWIPE);
        Restart();
    }

    private void restartTransactionWithDelay() {
        // Pauses 2 seconds on the calling thread so the prompt is visible, then restarts the read.
        ingenicoHelper.showMessageForm("Insert card in chip reader");
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ignore) {
        }
        terminal.sendUserMessages(CoreMessage.REINSERT_OR_SWIPE);
        Restart();
    }

    private void Restart(){
        // The flag makes the next resetDataAndSetConfiguration keep isFallback. In polling mode
        // only a reset happens; otherwise the on-demand read is reopened and an inserted card is
        // picked up at once.
        restartingTransaction = true;
        if (isPollingEnabled())
            ingenicoHelper.resetDevice(false, false, 0);
        else {
            ingenicoHelper.resetDevice(false, false, 0);
            ingenicoHelper.onDemandTransaction(coreSale);
            transactionState = TransactionState.IN_TRANSACTION;
            initiateTransactionIfInserted();
        }
    }

    private void sendAuthorizationResponse() {
        terminal.log("Ingenico: "+"SendAuthorizationResponse", LogLevel.LEVEL_INFO);
        // Standard or contactless EMV sales outside delayed auth finish through EMV approval.
        // Contactless EMV on devices with the checked type prefix also does, and everything else
        // gets MSR approval.
        if ((ingenicoHelper.isEmvStandardTransaction(coreSale, transactionFlow)||ingenicoHelper.isEmvContactlessTransaction(coreSale)) && !isDelayedAuthEnabled()) {
                // An "INCORRECT PIN" description under DUKPT shows the message for 1 second and
                // asks for the PIN again instead of approving.
                if (saleResponse.getDescription() != null && saleResponse.getDescription().equals("INCORRECT PIN") && ingenicoHelper.GetEncryptionType() == IngenicoHelper.IngenicoEncryptionType.DUKPT) {
                    askedForPin = true;
                    ingenicoHelper.showMessageForm("INCORRECT PIN");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ingenicoHelper.pinEntryRequest();
                } else {
                    if(askedForPin && ingenicoHelper.isEmvContactlessTransaction(coreSale)){
                        askedForPin = false;
                        ingenicoHelper.approveTransactionMsr(saleResponse);
                    } else ingenicoHelper.approveTransactionEmv(saleResponse.getEmvTags(), saleResponse.getCode(), true, coreSale.getTransactionInputMethod());
                }

        } else if(ingenicoHelper.isEmvContactlessTransaction(coreSale) && ingenicoHelper.getDeviceType().toUpperCase().startsWith("IUC285")){
            ingenicoHelper.approveTransactionEmv(saleResponse.getEmvTags(), saleResponse.getCode(), true, coreSale.getTransactionInputMethod());
        } else {
            ingenicoHelper.approveTransactionMsr(saleResponse);
        }
    }
    private boolean isCardAlreadyExpired(String trackCardExpiry) {
       // Runs only when the offline expiry check is enabled and the terminal is offline; otherwise
       // it always returns false.
       if(performCardExpirationCheckInOfflineMode() && ((CoreTerminal)terminal).getOfflineMode()){
            try {
               terminal.log(LOG_TAG_INGENICO + " isCardAlreadyExpired - checking expired card.", LogLevel.LEVEL_INFO);
                String variable400 = ingenicoHelper.getVariable_29("000400");
                // The device variable is preferred, then the first four characters of the tag
                // value; when neither is available it logs and returns false.
                String cardExpiry = variable400 != null && !variable400.isEmpty() ? variable400 : !trackCardExpiry.isEmpty() ? trackCardExpiry.substring(0, 4) : "";
                if (cardExpiry == null || cardExpiry.isEmpty()) {
                    terminal.log(LOG_TAG_INGENICO + " isCardAlreadyExpired - unable to retrieve card expiration date.", LogLevel.LEVEL_ERROR);
                    return false;
                }
                DateFormat dateFormat = new SimpleDateFormat("yyMM");
                // Non-lenient parsing rejects a month such as "2513"; the exception is logged and
                // the card is treated as not expired.
                dateFormat.setLenient(false);
                final Calendar calTodayDate = Calendar.getInstance();
                Calendar calCardExpiryDate = Calendar.getInstance();
                calCardExpiryDate.setTime(dateFormat.parse(cardExpiry));
                // The card stays valid through the last day of its expiry month. For "2512",
                // parsing gives 1 Dec 2025; adding a month and subtracting a millisecond gives the
                // end of 31 Dec 2025, which is then compared with the current time.
                calCardExpiryDate.add(Calendar.MONTH, +1);
                calCardExpiryDate.add(Calendar.MILLISECOND, -1);
                if (calCardExpiryDate.before(calTodayDate)) {
                    terminal.log(LOG_TAG_INGENICO + " Card is already expired.", LogLevel.LEVEL_ERROR);
                    terminal.sendDeviceError(CoreDeviceError.CARD_ALREADY_EXPIRED);
                    ingenicoHelper.showMessageForm("Declined");
                    cancelTransaction();
                    return true;
                }
            } catch (ParseException e) {
               terminal.log(LOG_TAG_INGENICO + " checkExpirationDate exception: " + e.getMessage(), LogLevel.LEVEL_ERROR);
            }
        }
        return false;
    }

    private void checkServiceCode(String data){
        // An expired card has already been declined and cancelled inside isCardAlreadyExpired.
        if(isCardAlreadyExpired("")) return;
        String serviceCode = ingenicoHelper.getVariable_29("000394");
        terminal.sendUserMessages(cardReadCardSource.equals("C")? CoreMessage.MSD_CARD_DETECTED: CoreMessage.SWIPE_CARD_DETECTED);
        terminal.log(LOG_TAG_INGENICO + "  Service Code: " + serviceCode, LogLevel.LEVEL_INFO);
        // With the SWIPE input method the service-code check is skipped.
        if(inputMethod == CoreTransactionInputMethod.SWIPE) {
            checkIfAmountPromptRequired(data);
        } else {
            // chip card (service code 2xx/6xx) swiped on a non-contactless reader must be inserted instead
            if (serviceCode != null && serviceCode.length() != 0 && (serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6') && cardReadCardSource != null && cardReadCardSource.length() != 0 && !cardReadCardSource.equals(IngenicoHelper.IngenicoAcctDataOrigin.CTLESS_TRACK1.getSource()) && !cardReadCardSource.equals(IngenicoHelper.IngenicoAcctDataOrigin.CTLESS_TRACK2.getSource()) && !cardReadCardSource.equals(IngenicoHelper.IngenicoAcctDataOrigin.CTLESS_TRACK3.getSource()) && !cardReadCardSource.equals(IngenicoHelper.IngenicoAcctDataOrigin.CTLESS_BOTH.getSource())) {
                // The first chip-capable swipe prompts for insertion and restarts; once fallback
                // is set the swipe is accepted.
                if(!isFallback) {
                    terminal.log(LOG_TAG_INGENICO + "  FALLBACK ", LogLevel.LEVEL_INFO);
                    terminal.sendUserMessages(CoreMessage.FALLBACK);
                    restartTransactionWithDelay();
                    return;
                }
                terminal.log(LOG_TAG_INGENICO + "  CARD_ACCEPTED ", LogLevel.LEVEL_INFO);
                terminal.sendUserMessages(CoreMessage.CARD_ACCEPTED);
            } else {
                terminal.log(LOG_TAG_INGENICO + "  CARD_ACCEPTED ", LogLevel.LEVEL_INFO);
                terminal.sendUserMessages(CoreMessage.CARD_ACCEPTED);
            }
            checkIfAmountPromptRequired(data);
        }
    }

    private void checkIfAmountPromptRequired(String data){
        // Devices with the checked type prefix, and sales already confirmed, in fallback or in
        // delayed auth, authorize at once; the others first show the amount or return confirmation
        // in MSR_AMOUNT state.
        if (ingenicoHelper.getDeviceType().toUpperCase().startsWith("IUC285"))
            doMsrAuthorization(data, cardReadCardSource);
        else if (wasAmountPrompted || isFallback || isDelayedAuthEnabled()) {
            doMsrAuthorization(data, cardReadCardSource);
        } else{
            formEntryState = FormEntryState.MSR_AMOUNT;
            if(isRefundEnabled) ingenicoHelper.displayAmountConfirmationForm2("Return OK ? $" + refund.getAmount().setScale(terminal.getCurrency().getExponent().intValue(), RoundingMode.HALF_EVEN).toString());
            else ingenicoHelper.displayAmountConfirmationForm2("Amount OK ? $" + coreSale.getAmount().setScale(terminal.getCurrency().getExponent().intValue(), RoundingMode.HALF_EVEN).toString());
        }
    }

    private void sendGoingOnlineMessage() {
        // Only changes the state; while GOING_ONLINE, cancelTransaction is refused and
        // terminalWasSetToOffline leaves the device alone.
        transactionState = TransactionState.GOING_ONLINE;
    }

}
