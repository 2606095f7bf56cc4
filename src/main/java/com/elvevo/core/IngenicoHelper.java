package com.elvevo.core;

import com.ingenico.rba_sdk.ERROR_ID;
import com.ingenico.rba_sdk.MESSAGE_ID;
import com.ingenico.rba_sdk.PARAMETER_ID;
import com.ingenico.rba_sdk.RBA_API;
import com.elvevo.core.admin.AdminLogger;
import com.elvevo.core.admin.Plugin;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.TerminalCategory;
import com.elvevo.core.common.enums.TipType;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static com.ingenico.rba_sdk.MESSAGE_ID.*;
import static com.ingenico.rba_sdk.PARAMETER_ID.*;
import static com.elvevo.core.CoreUtil.hexStringToByteArray;
import static com.elvevo.core.CoreUtil.isNullOrEmpty;
import static com.elvevo.core.Ingenico.TransactionFlow.QUICK_CHIP;
import static com.elvevo.core.Ingenico.TransactionFlow.STANDARD;
import static com.elvevo.core.common.enums.CoreTransactionInputMethod.INSERT;
import static com.elvevo.core.common.enums.CoreTransactionInputMethod.SWIPE;
import static com.elvevo.core.common.enums.CoreTransactionInputMethod.SWIPE_OR_INSERT;
import static com.elvevo.core.common.enums.CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_KEYED;
import static com.elvevo.core.common.enums.CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP;
import static com.elvevo.core.common.enums.CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP_OR_KEYED;
import static com.elvevo.core.common.enums.CoreTransactionInputMethod.SWIPE_OR_KEYED;
import static com.elvevo.core.common.enums.CoreTransactionInputMethod.TAP;
import static com.elvevo.core.common.enums.LogLevel.LEVEL_ERROR;
import static com.elvevo.core.common.enums.LogLevel.LEVEL_INFO;

/**
 * The helper class to communicate with Ingenico devices.
 */
class IngenicoHelper {

    private static final String LOG = "IngenicoHelper: ";

    private TerminalConnector terminal;
    private Ingenico ingenico;
    private CoreTransactionInputMethod inputMethod;
    /**
     * Counts reconnect timer ticks for the current reconnect call.
     */
    private int attempts = 0;

    /**
     * Creates a new instance
     *
     * @param terminal         the terminal.
     * @param method           the initial input method.
     * @param ingenico         the ingenico instance.
     */
    public IngenicoHelper(TerminalConnector terminal, CoreTransactionInputMethod method, Ingenico ingenico) {
        this.terminal = terminal;
        setInputMethod(method);
        this.ingenico = ingenico;

    }

    public CoreTransactionInputMethod getInputMethod() {
        return inputMethod;
    }

    public void setInputMethod(CoreTransactionInputMethod inputMethod) {
        this.inputMethod = inputMethod;
    }

    /**
     * Prepare to get the card from terminal
	 */
	void cardReadRequest() {
		//Instructs the device to read data from the card.
        // The enabled devices depend on the input method:
        // swipe for MSR only \ swipe/insert for MSR,EMV, etc..

        boolean isDukpt = GetEncryptionType() == IngenicoEncryptionType.DUKPT;

        String orderNumber = "";
        // The amount is shown only when the sale asks for it and neither delayed auth nor polling
        // is on. Otherwise the prompts end with an empty suffix.
        if(ingenico.coreSale != null && ingenico.coreSale.getDisplayAmountAtStart() != null &&
            ingenico.coreSale.getDisplayAmountAtStart() && !ingenico.isDelayedAuthEnabled() && !ingenico.isPollingEnabled()) {
                    // The symbol comes from the terminal settings currency, and the scale comes
                    // from the terminal currency exponent. With exponent 2, 12.345 becomes "12.34"
                    // under HALF_EVEN.
                    orderNumber = terminal.getSettings().getCurrency().getSymbol() + ingenico.coreSale.getAmount()
                                                                                             .setScale(terminal.getCurrency().getExponent().intValue(), RoundingMode.HALF_EVEN).toString();
        }

        // Parameter for swipe card for MSR Device use.
        if (inputMethod == CoreTransactionInputMethod.SWIPE || inputMethod == CoreTransactionInputMethod.SWIPE_OR_KEYED){
            RBA_API.SetParam( isDukpt ? P23_REQ_FORM_NAME : P87_REQ_FORM_NAME, "COD.K3Z");
            RBA_API.SetParam( isDukpt ? P23_REQ_PROMPT_INDEX : P87_REQ_PROMPT_INDEX, "Please swipe card " + orderNumber );
            RBA_API.SetParam( isDukpt ? P23_REQ_ENABLE_DEVICES : P87_REQ_ENABLE_DEVICES, "M");
        }else if (inputMethod == CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP || inputMethod == CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP_OR_KEYED){
            RBA_API.SetParam( isDukpt ? P23_REQ_FORM_NAME : P87_REQ_FORM_NAME, "CCOD.K3Z");
            RBA_API.SetParam( isDukpt ? P23_REQ_PROMPT_INDEX : P87_REQ_PROMPT_INDEX, "Please swipe/insert/tap card " + orderNumber );
            RBA_API.SetParam( isDukpt ? P23_REQ_ENABLE_DEVICES : P87_REQ_ENABLE_DEVICES, "MCS");
        } else{
            RBA_API.SetParam( isDukpt ? P23_REQ_PROMPT_INDEX : P87_REQ_PROMPT_INDEX, "Please swipe or insert card " + orderNumber );
            RBA_API.SetParam( isDukpt ? P23_REQ_FORM_NAME : P87_REQ_FORM_NAME, "COD.K3Z");
            RBA_API.SetParam( isDukpt ? P23_REQ_ENABLE_DEVICES : P87_REQ_ENABLE_DEVICES, "MS");
        }
        // The result is only logged. Card data arrives later through the device's own responses.
        ERROR_ID Result = RBA_API.ProcessMessage( isDukpt ? M23_CARD_READ : M87_E2EE_CARD_READ);
        terminal.log(LOG + " cardReadRequest : " + Result, LEVEL_INFO);
    }

    /**
     * Initiate the transaction process. Get sale amount and send transaction type to terminal.
     *
     * @param coreSale the sale object.
     * @param flow     the transaction flow.
     * @param refund   optional refund prameter
     */
    void transactionInitiationOnDemand(CoreSale coreSale, Ingenico.TransactionFlow flow, CoreUnreferencedRefund refund) {
        // The initiation message goes out before the transaction type and amount, which are sent
        // after it.
        RBA_API.SetParam(P33_00_REQ_STATUS, "00");
        RBA_API.SetParam(P33_00_REQ_EMVH_CURRENT_PACKET_NBR, "0");
        RBA_API.SetParam(P33_00_REQ_EMVH_PACKET_TYPE, "0");
        RBA_API.SetParam(P33_00_REQ_RESEND_TIMER, "5000");

        if(flow == Ingenico.TransactionFlow.QUICK_CHIP){
            RBA_API.SetParam(PARAMETER_ID.P33_00_REQ_SUSPEND_STEP_LIST,"U");
        }

        ERROR_ID Result = RBA_API.ProcessMessage(M33_00_EMV_TRANSACTION_INITIATION);
        terminal.log(LOG + "ProcessMessage 33.00 " + Result, LEVEL_INFO);

        if(refund == null) {
            setTransactionType(true);
            setAmount(coreSale,"");
        }
        else{
            setTransactionType(false);
            // A refund amount is always multiplied by 100 and truncated, whatever the currency
            // exponent, so 12.34 becomes "1234".
            setAmount(null, refund.getAmount().multiply(BigDecimal.TEN.pow(2)).toBigInteger().toString());
        }
    }

    public void doCustomTip(){
        // Input lengths run from 1 to 12 digits.
        RBA_API.SetParam(PARAMETER_ID.P21_REQ_DISPLAY_CHAR,"0"); //OR "1"
        RBA_API.SetParam(PARAMETER_ID.P21_REQ_MIN_INPUT_LENGTH ,"01"); //OR "1"
        RBA_API.SetParam(PARAMETER_ID.P21_REQ_MAX_INPUT_LENGTH ,"12");
        RBA_API.SetParam(PARAMETER_ID.P21_REQ_PROMPT_INDEX,"300"); //Press 'ENT' to ...
        RBA_API.SetParam(PARAMETER_ID.P21_REQ_FORMAT_SPECIFIER,"3"); //Doller and Cents
        RBA_API.SetParam(PARAMETER_ID.P21_REQ_FORM_SPECIFIC_INDEX,"INPUT.K3Z");

        ERROR_ID Result = RBA_API.ProcessMessage(M21_NUMERIC_INPUT);
        terminal.log(LOG + " doCustomTip M21_NUMERIC_INPUT: " + Result, LEVEL_INFO);
    }

    public void doTip(HashMap<Integer , CoreTip> coreTpValues){
        String buttonTPString;
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER, "tips.K3Z"); //Get File
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "T"); //Set Type of Element T = Text
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "PROMPTLINE1"); //Set Text ID of the text element
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_PROMPT_IDX,"Please Enter Tip"); //Set Text or Name of Button

        // Map keys 3, 2 and 1 become button1, button2 and button3 in that order, and a missing key
        // leaves its button out. button4 ("Other") is always added.
        if(coreTpValues.containsKey(3)){
            CoreTip coreTip = coreTpValues.get(3);
            if(coreTip.getTipType().equals(TipType.PERCENTAGE)){
                // Percentages are also scaled to the currency exponent, so with exponent 2, 15
                // shows as "15.00%". Fixed amounts always end in "$".
                buttonTPString = coreTip.getPercentage().setScale(terminal.getCurrency().getExponent().intValue(),
                                                                    RoundingMode.HALF_EVEN) + "%";
            }else{
                buttonTPString = coreTip.getAmount().setScale(terminal.getCurrency().getExponent().intValue(),
                                                                    RoundingMode.HALF_EVEN) + "$";
            }

            // Type, id and prompt are added together for each element so their values stay
            // aligned.
            RBA_API.AddParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "B"); //Set Type of Element B = Button
            RBA_API.AddParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "button1"); //Set Text ID of the button
            RBA_API.AddParam(PARAMETER_ID.P24_REQ_PROMPT_IDX,buttonTPString); //Set Text or Name of Button
        }
        if(coreTpValues.containsKey(2)){
            CoreTip coreTip = coreTpValues.get(2);
            if(coreTip.getTipType().equals(TipType.PERCENTAGE)){
                buttonTPString = coreTip.getPercentage().setScale(terminal.getCurrency().getExponent().intValue(),
                                                                    RoundingMode.HALF_EVEN) + "%";
            }else{
                buttonTPString = coreTip.getAmount().setScale(terminal.getCurrency().getExponent().intValue(),
                                                                    RoundingMode.HALF_EVEN) + "$";
            }

            RBA_API.AddParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "B"); //Set Type of Element B = Button
            RBA_API.AddParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "button2"); //Set Text ID of the button
            RBA_API.AddParam(PARAMETER_ID.P24_REQ_PROMPT_IDX,buttonTPString); //Set Text or Name of Button
        }
        if(coreTpValues.containsKey(1)){
            CoreTip coreTip = coreTpValues.get(1);
            if(coreTip.getTipType().equals(TipType.PERCENTAGE)){
                buttonTPString = coreTip.getPercentage().setScale(terminal.getCurrency().getExponent().intValue(),
                                                                    RoundingMode.HALF_EVEN) + "%";
            }else{
                buttonTPString = coreTip.getAmount().setScale(terminal.getCurrency().getExponent().intValue(),
                                                                    RoundingMode.HALF_EVEN) + "$";
            }

            RBA_API.AddParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "B"); //Set Type of Element B = Button
            RBA_API.AddParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "button3"); //Set Text ID of the button
            RBA_API.AddParam(PARAMETER_ID.P24_REQ_PROMPT_IDX,buttonTPString); //Set Text or Name of Button
        }

        RBA_API.AddParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "B"); //Set Type of Element B = Button
        RBA_API.AddParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "button4"); //Set Text ID of the button
        RBA_API.AddParam(PARAMETER_ID.P24_REQ_PROMPT_IDX,"Other"); //Set Text or Name of Button

        ERROR_ID Result = RBA_API.ProcessMessage(M24_FORM_ENTRY);
        terminal.log(LOG + " doTip M24_FORM_ENTRY: " + Result, LEVEL_INFO);
    }

    public void askForTip(){
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER, "tips.K3Z"); //Get File
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "T"); //Set Type of Element T = Text
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "PROMPTLINE1"); //Set Text ID of the text element
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_PROMPT_IDX,"Add Tip ?"); //Set Text or Name of Button

        RBA_API.AddParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "B"); //Set Type of Element B = Button
        // Uses the same button ids as the last two buttons of the tip form in doTip.
        RBA_API.AddParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "button3"); //Set Text ID of the button
        RBA_API.AddParam(PARAMETER_ID.P24_REQ_PROMPT_IDX,"YES"); //Set Text or Name of Button

        RBA_API.AddParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "B"); //Set Type of Element B = Button
        RBA_API.AddParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "button4"); //Set Text ID of the button
        RBA_API.AddParam(PARAMETER_ID.P24_REQ_PROMPT_IDX,"NO"); //Set Text or Name of Button

        ERROR_ID Result = RBA_API.ProcessMessage(M24_FORM_ENTRY);
        terminal.log(LOG + " askForTip M24_FORM_ENTRY: " + Result, LEVEL_INFO);
    }

    public void displayAmountConfirmationForm2(String amountWithTip){
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER, "tips.K3Z"); //Get File
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "T"); //Set Type of Element T = Text
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "PROMPTLINE1"); //Set Text ID of the text element
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_PROMPT_IDX,amountWithTip); //Set Text or Name of Button

        RBA_API.AddParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "B"); //Set Type of Element B = Button
        RBA_API.AddParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "button3"); //Set Text ID of the button
        RBA_API.AddParam(PARAMETER_ID.P24_REQ_PROMPT_IDX,"YES"); //Set Text or Name of Button

        RBA_API.AddParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "B"); //Set Type of Element B = Button
        RBA_API.AddParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "button4"); //Set Text ID of the button
        RBA_API.AddParam(PARAMETER_ID.P24_REQ_PROMPT_IDX,"NO"); //Set Text or Name of Button

        ERROR_ID Result = RBA_API.ProcessMessage(M24_FORM_ENTRY);
        terminal.log(LOG + " displayAmountConfirmationForm2 M24_FORM_ENTRY: " + Result, LEVEL_INFO);
    }

    /**
     * Decline the EMV transaction.
     *
     * @param isItDecline true sends the response code "Z3", false sends "05" as authorization and host response.
     */
    public void declineTransactionEmv(boolean isItDecline) {
        RBA_API.SetParam(P33_04_RES_STATUS, "00");
        RBA_API.SetParam(P33_04_RES_EMVH_CURRENT_PACKET_NBR, "0");
        RBA_API.SetParam(P33_04_RES_EMVH_PACKET_TYPE, "0");

        // The decline sends 8A only. The other case also sends the 1011 host response "05".
        if (isItDecline) {
            RBA_API.AddTagParam(M33_04_EMV_AUTHORIZATION_RESPONSE, 0x8A, hexStringToByteArray("5A33"));
        } else {
            RBA_API.AddTagParam(M33_04_EMV_AUTHORIZATION_RESPONSE, 0x8A, hexStringToByteArray("3035"));
            RBA_API.AddTagParam(M33_04_EMV_AUTHORIZATION_RESPONSE, 0x1011, hexStringToByteArray("3035"));
        }


        ERROR_ID Result = RBA_API.ProcessMessage(M33_04_EMV_AUTHORIZATION_RESPONSE);

        terminal.log(LOG + "DeclineTransaction M33_04_EMV_AUTHORIZATION_RESPONSE " + Result, LEVEL_INFO);

    }

    /**
     * Request PIN entry on the device.
     */
    public void pinEntryRequest() {
        RBA_API.SetParam(P31_REQ_SET_ENCRYPTION_CONFIGURATION, "*");
        RBA_API.SetParam(P31_REQ_SET_KEY_TYPE, "D");
        RBA_API.SetParam(P31_REQ_PROMPT_INDEX_NUMBER, "14");
        ERROR_ID Result = RBA_API.ProcessMessage(M31_PIN_ENTRY);
        terminal.log(LOG + "pinEntryRequest M31_PIN_ENTRY " + Result, LEVEL_INFO);
    }

    /**
     * Turn off the MSR light.
     */
    void disableLightColor() {
        ERROR_ID Result = RBA_API.SendCustomMessage("92.MSR:color=off", false);
        RBA_API.GetParam(RAW_PINPAD_RESPONSE_DATA);
        terminal.log(LOG + "disableLightColor RAW_PINPAD_RESPONSE_DATA " + Result, LEVEL_INFO);
    }

    /**
     * Get name of the present status of device.
     *
     * @return Present status of form name (e.g., Online, card reading, whatever).
     */
    String getFormName() {
        RBA_API.SetParam(P11_REQ_GET_CURRENT_FORM_NAME, "01");
        RBA_API.ProcessMessage(M11_STATUS);
        String formName = RBA_API.GetParam(P11_RES_CURRENT_FORM_NAME);
        terminal.log(LOG + "statusForm formName: " + formName, LEVEL_INFO);
        // Returns "" instead of null so callers can call toUpperCase directly.
        return isNullOrEmpty(formName) ? "" : formName;
    }

    /**
     * Approve the MSR transaction.
     *
     * @param coreSaleResponse the core sale response.
     */
    void approveTransactionMsr(CoreSaleResponse coreSaleResponse) {
        String remove = "";
        // The card status is read before the form is shown so the message can ask for removal.
        if (iSCardInserted()) {
            remove = ", Remove Card";
        }

        // Any code other than "A" shows "Declined".
        if (coreSaleResponse.getCode().equals("A")) {
            showMessageForm("Approved" + remove);
        } else {
            showMessageForm("Declined" + remove);
        }

        // The host is told the transaction finished before the card is removed and the device is
        // reset.
        terminal.sendUserMessages(CoreMessage.AUTHORIZATION_CONFIRMATION);
        terminal.sendTransactionFinished(coreSaleResponse);

        // Wait for the card to be removed, then reset the device
        Timer timer = new Timer();
        // Runs on a new Timer thread 2.5 seconds after the result is shown. It asks for card
        // removal and beeps about once a second until the card is out.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                while (iSCardInserted()) {
                    try {

                        terminal.sendUserMessages(CoreMessage.REMOVE_CARD);
                        beepOnDemand("0", "1");
                        Thread.sleep(1000);

                    } catch (Exception ex) {

                    }
                }
                // With polling, the device goes straight back to polling. Otherwise it goes
                // through the main screen with no delay.
                if (ingenico.isPollingEnabled())
                    resetDevice(false, false, 0);
                else
                    resetDevice(true, false, 0);

                timer.cancel();
            }
        }, 2500);
    }

    /**
     * Approve the EMV transaction.
     *
     * @param ListOfTags    list of all the tags for EMV tranactions.
     * @param authResponse  the authorization response code ("A" or "D").
     * @param acceptOffline whether offline approvals are accepted.
     * @param inputMethod   the input method of the transaction.
     */
    public void approveTransactionEmv(List<CoreEmvTag> ListOfTags, String authResponse, boolean acceptOffline, CoreTransactionInputMethod inputMethod) {
        StringBuilder authString = new StringBuilder();
        StringBuilder issuerAuthData91 = new StringBuilder();
        StringBuilder issuerAuthData71 = new StringBuilder();
        StringBuilder issuerAuthData72 = new StringBuilder();
        boolean isValidationCodeReceived = false; // Indicates whether we receieved 8A validation Code from the order (needed for offline declines).
        // Repeated tags are concatenated, not replaced, so two 91 entries become one longer 91
        // value.
        for (CoreEmvTag emvTag : ListOfTags) {
            String tagValue = emvTag.getValue();

            switch (emvTag.getHex()) {
                case "71":
                    issuerAuthData71.append(tagValue);
                    break;
                case "8A": // ARC Authorization Response Code for transaction approve or decline.
                    isValidationCodeReceived = true;
                    authString.append(tagValue);
                    break;
                case "91": // Issuer Authentication Data
                    issuerAuthData91.append(tagValue);
                    break;
                case "72":
                    issuerAuthData72.append(tagValue);
                    break;
                default:
                    break;
            }
        }

        // Set validation Code 8A to OK on authorize or set validation Code 8A to Declined on decline.
        if(!isValidationCodeReceived){
            if(authResponse.equals("A")){
                authString.append("3030");
            }else if(authResponse.equals("D")){
                authString.append("3035");
            }
        }
        // Contactless responses drop all issuer data (71, 72, 91), so only 8A and any 1011 host
        // response reach the device.
        if (inputMethod != null && inputMethod.equals(CoreTransactionInputMethod.TAP)) {
            issuerAuthData91 = new StringBuilder();
            issuerAuthData72 = new StringBuilder();
            issuerAuthData71 = new StringBuilder();
        }

        terminal.log(LOG + " authString " + authString + " issuerString " + issuerAuthData91 + " issuerScripts72 " + issuerAuthData72 + " issuerScripts71 " + issuerAuthData71, LEVEL_INFO);
        RBA_API.SetParam(P33_04_RES_STATUS, "00");
        RBA_API.SetParam(P33_04_RES_EMVH_CURRENT_PACKET_NBR, "0");
        RBA_API.SetParam(P33_04_RES_EMVH_PACKET_TYPE, "0");

        RBA_API.AddTagParam(M33_04_EMV_AUTHORIZATION_RESPONSE, 0x8A, hexStringToByteArray(authString.toString()));

        // If the Response Code is "55" also send the host response "05" (3035)
        if (authString.toString().equals("3535")) {
            RBA_API.AddTagParam(M33_04_EMV_AUTHORIZATION_RESPONSE, 0x1011, hexStringToByteArray("3035"));
        }

        // If the Response Code is "00" outside live mode or offline approvals are not accepted, send only the host response "00"
        if (authString.toString().equals("3030") && !terminal.getMode().equals(CoreMode.LIVE) ||
            !acceptOffline && authString.toString().equals("3030")) {
            RBA_API.AddTagParam(M33_04_EMV_AUTHORIZATION_RESPONSE, 0x1011, hexStringToByteArray("3030"));
        } else {
            // If the tags are there, add them otherwise skip
            if (issuerAuthData91.toString() != null && issuerAuthData91.toString().length() != 0) {
                RBA_API.AddTagParam(M33_04_EMV_AUTHORIZATION_RESPONSE, 0x91, hexStringToByteArray(issuerAuthData91.toString()));
            }
            if (issuerAuthData72.length() != 0) {
                RBA_API.AddTagParam(M33_04_EMV_AUTHORIZATION_RESPONSE, 0x72, hexStringToByteArray(issuerAuthData72.toString()));
            }
            if (issuerAuthData71.length() != 0) {
                RBA_API.AddTagParam(M33_04_EMV_AUTHORIZATION_RESPONSE, 0x71, hexStringToByteArray(issuerAuthData71.toString()));
            }
        }
        ERROR_ID Result = RBA_API.ProcessMessage(M33_04_EMV_AUTHORIZATION_RESPONSE);
        terminal.log(LOG + "M33_04_EMV_AUTHORIZATION_RESPONSE " + Result, LEVEL_INFO);
    }

    /**
     * Sets the transaction flow settings.
     *
     * @param coreSale the pre-loaded sale object.
     * @return TransactionFlow
     */
    public Ingenico.TransactionFlow setTransactionFlowSettings(CoreSale coreSale) {
        terminal.log(LOG + "SetTransactionFlowSettings ", LEVEL_INFO);

        // Quick Chip turns amount confirmation off and standard EMV turns it on. With polling, the
        // configuration is left untouched.
        if (coreSale.getEmvType().equals(CoreEmvType.QUICK_CHIP)) {
            if(!ingenico.isPollingEnabled())
                enableConfirmAmount(false);

            // With delayed auth, the caller's sale object is changed to carry the initial
            // delayed-auth amount.
            if(ingenico.isDelayedAuthEnabled())
                coreSale.setAmount(ingenico.getDelayedAuthInitialAmount());
            return QUICK_CHIP;
        } else {
            if(!ingenico.isPollingEnabled())
                enableConfirmAmount(true);
            return STANDARD;
        }
    }

    /**
     * Finds the first .OGZ file in a folder.
     *
     * @param folder the folder to search.
     * @return the .OGZ file, or null if none is found.
     */
    private File getDeviceOgzPath(File folder){
        if (folder.isDirectory()) {
            File[] listOfFiles = folder.listFiles();
            if (listOfFiles != null) {
                // Takes the first match in listFiles order, which File does not guarantee. The
                // match on ".OGZ" is case-sensitive.
                for (File fileName : listOfFiles) {
                    if(fileName.getName().endsWith(".OGZ")) {
                        return fileName;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Loads firmware.
     *
     * @param folder the folder containing the firmware file.
     */
    void loadFirmware(String folder){
        try {
            //get rba version
            String rbaVersion = getRBAVersion();
            terminal.log(LOG + "loadFirmware " + rbaVersion, LEVEL_INFO);
            File file = null;
            // With no folder, the path is loadPackage/rba/<device type> relative to the working
            // directory.
            if (folder == null) {
                //get path for file
                String sBase = "loadPackage" + File.separator + "rba";
                //get the devicetype - IPP350
                String deviceType = getDeviceType();
                //navigate to path
                file = getDeviceOgzPath(new File(sBase + File.separator + deviceType));
            } else {
                // The folder argument may name either a directory or the firmware file itself.
                file = new File(folder);
                if(file.isDirectory()) {
                    file = getDeviceOgzPath(file);
                }
            }
            // Also rejects a directly named file that does not end in ".OGZ".
            if (file != null && file.getName().endsWith(".OGZ")) {
                //construct a list to send to the write method
                List<File> filesToLoad = new ArrayList<File>(Arrays.asList(file));
                // Unpack flag "0", fast download "1", and no reboot after the firmware write.
                fileWriteRequest("0", "1", filesToLoad, false);

            } else {
                terminal.log(LOG + " FIRMWARE_FILE_NOT_VALID ", LEVEL_ERROR);
                terminal.sendDeviceError(CoreDeviceError.FIRMWARE_FILE_NOT_VALID);
            }
        }catch (Exception ex){
            terminal.log(LOG + "loadFirmware "+ex.getMessage(), LEVEL_ERROR);
            terminal.sendDeviceError(CoreDeviceError.FIRMWARE_FILE_NOT_VALID);
        }
    }

    /**
     * Loads a file to terminal.
     *
     * @param folder     the folder containing the appropriate files.
     * @param targetFile the receiver file name.
     */
    void loadFile(String folder, String targetFile) {
        try {
            terminal.log(LOG + "loadFile", LEVEL_INFO);

            File file = null;
            List<File> files = new ArrayList<File>();
            // With no folder, the path is loadPackage/<targetFile>/<device type>.
            if (folder == null) {
                String deviceType = getDeviceType();
                file = new File("loadPackage" + File.separator + targetFile + File.separator + deviceType);
                // If listFiles returns null here, Arrays.asList throws, and the catch reports the
                // error for targetFile.
                if (file.exists() && file.isDirectory())
                    files = Arrays.asList(file.listFiles());
            } else {
                file = new File(folder);
                if (file.exists() && file.isDirectory()) {
                    // Arrays.asList gives a fixed-size list. Only the single-file branch below
                    // adds to the ArrayList, so the two ways of filling files must stay separate.
                    files = Arrays.asList(file.listFiles());
                } else if (file.exists()) {
                    files.add(file);
                }
            }

            // Reached for an empty directory or a path that does not exist.
            if (files.isEmpty()) {
                terminal.log(LOG + " CONFIGURATION_FILE_NOT_VALID ", LEVEL_ERROR);
                sendError(targetFile);
                return;
            }

            //iterate over all the file in the folder
            // if any one of the file is not valid then disregard the entire collection.
            for (File path : files) {
                // The extension check ignores case. Any entry that fails it, including a
                // subdirectory, rejects the whole set before anything is sent.
                if (path != null && !path.getName().toUpperCase().endsWith(".XML") && !path.getName().toUpperCase().endsWith(".PGZ") && !path.getName().toUpperCase().endsWith(".PGN")
                    && !path.getName().toUpperCase().endsWith(".TXT") && !path.getName().toUpperCase().endsWith(".K3Z") && !path.getName().toUpperCase().endsWith(".JPG") &&
                    !path.getName().toUpperCase().endsWith(".LGN") && !path.getName().toUpperCase().endsWith(".DGN") && !path.getName().toUpperCase().endsWith(".TGZ") &&
                    !path.getName().toUpperCase().endsWith(".KGN") && !path.getName().toUpperCase().endsWith(".RKI")) {
                    terminal.log(LOG + " CONFIGURATION_FILE_NOT_VALID " + path.getName(), LEVEL_ERROR);
                    sendError(targetFile);
                    return;
                }
            }
            // a single .K3Z file is loaded without rebooting the device afterwards
            boolean reboot = true;
            if(files.size() == 1 && files.get(0).getName().toUpperCase().endsWith(".K3Z"))
                reboot = false;

            // Unpack flag "1", normal speed "0". The firmware path uses the opposite pair.
            fileWriteRequest("1", "0", files, reboot);

        } catch (Exception ex) {
            terminal.log(LOG + "loadFile " + ex.getMessage(), LEVEL_ERROR);
            sendError(targetFile);
        }
    }

    private void sendError(String targetFile){
        // Matches "configuration" and "rki" ignoring case. Every other target is reported as an
        // asset file error.
        if (targetFile.equalsIgnoreCase("configuration"))
            terminal.sendDeviceError(CoreDeviceError.CONFIGURATION_FILE_NOT_VALID);
        else if (targetFile.equalsIgnoreCase("rki"))
            terminal.sendDeviceError(CoreDeviceError.RKI_FILE_NOT_VALID);
        else
            terminal.sendDeviceError(CoreDeviceError.ASSET_FILE_NOT_VALID);
    }
    /**
     * Sends file write request to terminal.
     *
     * @param downloadFile from inst_dwnld_flag
     * @param speed        from inst_fast_dwnld
     * @param filesToLoad  list of files or folders to be loaded of the appropriate type
     * @param reboot       true to reboot the device after loading
     */
    private void fileWriteRequest(String downloadFile, String speed, List<File> filesToLoad, boolean reboot) {
        terminal.log(LOG + "Sending File Write (62) Message", LEVEL_INFO);
        Timer timerDownloading = new Timer();
        // Runs on its own Timer thread after 100 ms, so the caller returns before any file is
        // sent.
        timerDownloading.schedule(new TimerTask() {
            @Override
            public void run() {
                showMessageForm("Downloading. Please wait...");
                // Stays null when filesToLoad is empty, which takes the error branch below.
                ERROR_ID requestResult = null;
                for (File filePath : filesToLoad) {
                    RBA_API.SetParam(P62_REQ_ENCODING_FORMAT, "8");
                    RBA_API.SetParam(P62_REQ_UNPACK_FLAG, downloadFile);
                    RBA_API.SetParam(P62_REQ_FAST_DOWNLOAD, speed);
                    RBA_API.SetParam(P62_REQ_OS_FILE_NAME, filePath.getAbsolutePath());
                    RBA_API.SetParam(P62_REQ_FILE_NAME, filePath.getName());
                    // The device gets up to 240 seconds for the last message of each file.
                    RBA_API.SetParam(P62_REQ_LAST_MESSAGE_TIMEOUT_SEC, "240");

                    // The SDK log level is INFO during each write and is set to TRACE after it.
                    RBA_API.SetDefaultLogLevel(RBA_API.LOG_LEVEL.LTL_INFO);
                    ERROR_ID fileResult = RBA_API.ProcessMessage(FILE_WRITE);
                    RBA_API.SetDefaultLogLevel(RBA_API.LOG_LEVEL.LTL_TRACE);
                    // The first failure is kept, so a later success cannot hide it.
                    if (requestResult == null || requestResult == ERROR_ID.RESULT_SUCCESS)
                        requestResult = fileResult;
                }

                if (requestResult == ERROR_ID.RESULT_SUCCESS) {
                    terminal.log(LOG + "Successfully loaded file = " + requestResult, LEVEL_INFO);
                    showMessageForm("Finished");
                    terminal.sendUserMessages(CoreMessage.FILE_LOADED_SUCCESSFULLY);
                } else {
                    showMessageForm("Error occurred");
                    terminal.sendDeviceError(CoreDeviceError.ERROR_OCCURRED_DURING_LOADING);
                    terminal.log(LOG + "Failed to Send File Write (62) with Error = " + requestResult, LEVEL_INFO);
                }
                // Five seconds after the result is shown, the device returns to its idle state
                // first and only then reboots, if requested.
                Timer timerResetDevice = new Timer();
                timerResetDevice.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Resets the device to main menu
                        resetDevice(false, false, 0);
                        if(reboot)
                            manualReboot();
                        timerResetDevice.cancel();
                    }
                }, 5000);
                timerDownloading.cancel();
            }
        }, 100);
    }


    /**
     * Reboots the device.
     */
    public Boolean manualReboot() {
        terminal.log(LOG + "manualReboot ", LEVEL_INFO);
        boolean result = false;

        // True only when the reboot message is sent successfully. Whether the device then rebooted
        // is not checked.
        if (RBA_API.ProcessMessage(M97_REBOOT) == ERROR_ID.RESULT_SUCCESS) {
            terminal.log(LOG + "Successfully Sent manualReboot ", LEVEL_INFO);
            result = true;
        } else {
            terminal.log(LOG + "Failed to Send manualReboot ", LEVEL_INFO);
        }

        return result;
    }

    /**
     * Reconnect to ingenico device.
     *
     * @param reconnectionAttempts the number of times to attempt a reconnection.
     * @param period               attempts period.
     */
    void reconnect(int reconnectionAttempts, int period) {
        // Retry periodically until connected or the attempts are used up
        terminal.log("Device not connected, will attempt to connect in 30 seconds", LEVEL_INFO);
        // The counter is a field, so a second call to reconnect resets the count for any task
        // still running.
        attempts = 0;
        Timer timer = new Timer();
        // The first tick comes after 30 seconds, matching the log above, and then one tick every
        // period ms. Timer rejects a period of zero or less with IllegalArgumentException.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                attempts++;
                if (RBA_API.GetConnectionStatus().equals(RBA_API.ConnectionStatus.CONNECTED)) {
                    terminal.log("Already connected", LEVEL_INFO);
                    timer.cancel();
                    return;
                }
                ERROR_ID Result = RBA_API.Reconnect();

                terminal.log("Reconnecting...", LEVEL_INFO);
                terminal.sendUserMessages(CoreMessage.RECONNECTING);

                // The connection error is reported on the tick where the count reaches
                // reconnectionAttempts, unless that last attempt succeeded.
                if(attempts >= reconnectionAttempts && Result != ERROR_ID.RESULT_SUCCESS) {
                    terminal.sendDeviceError(CoreDeviceError.DEVICE_CONNECTION_ERROR);
                    terminal.log("Reconnecting to the device failed", LEVEL_INFO);
                    timer.cancel();
                }
                if (Result == ERROR_ID.RESULT_SUCCESS) {
                    terminal.log("Reconnecting: success", LEVEL_INFO);
                    timer.cancel();
                } else
                    terminal.log("Reconnecting: device not available", LEVEL_INFO);
            }
        }, 30000, period);
    }

    /*
    * Quick Chip: answer the authorization request with 8A = 5A33
    * and send the transaction online unless delayed auth is enabled.
    * */
    public void doQuickChip() {
        RBA_API.SetParam(P33_04_RES_STATUS, "00");
        RBA_API.SetParam(P33_04_RES_EMVH_CURRENT_PACKET_NBR, "0");
        RBA_API.SetParam(P33_04_RES_EMVH_PACKET_TYPE, "0");
        RBA_API.AddTagParam(M33_04_EMV_AUTHORIZATION_RESPONSE, 0x8A, hexStringToByteArray("5A33"));
        // The same "Z3" value goes in both 8A and the 1011 host response.
        RBA_API.AddTagParam(M33_04_EMV_AUTHORIZATION_RESPONSE, 0x1011, hexStringToByteArray("5A33"));
        ERROR_ID Result = RBA_API.ProcessMessage(M33_04_EMV_AUTHORIZATION_RESPONSE);
        terminal.log(LOG + "DoQuickChip M33_04_EMV_AUTHORIZATION_RESPONSE " + Result, LEVEL_INFO);

        if(!ingenico.isDelayedAuthEnabled())
            ingenico.sendQuickChipOnline();
    }


    /**
     * Sets transaction type to sale.
     *
     * @param isItSale boolean value where, true means sale and false means refund.
     */
    public void setTransactionType(boolean isItSale) {
        //Set Transaction Type - 01 is Sale Type, 03 is Refund
        RBA_API.SetParam(PARAMETER_ID.P14_REQ_TXN_TYPE, isItSale ? "01" : "03");
        ERROR_ID Result = RBA_API.ProcessMessage(M14_SET_TXN_TYPE);
        terminal.log(LOG + "SetTransactionType M14_SET_TXN_TYPE. " + Result, LEVEL_INFO);
    }

    /**
     * Sets sale amount.
     *
     * @param coreSale the core sale.
     * @param amount the amount.
     */
    public void setAmount(CoreSale coreSale, String amount) {
        // A non-null sale overrides the amount argument. The total is multiplied by 100 and
        // truncated, so "12.50" becomes "1250" and "12.345" becomes "1234".
        if (coreSale != null)
            amount = new BigDecimal(CoreUtil.addUpAllAmounts(coreSale, terminal.getCurrency())).multiply(BigDecimal.TEN.pow(2))
                                                                                                .toBigInteger().toString();

        // Pads to at least three digits, so "5" becomes "005" and "50" becomes "050". An empty
        // string stays empty.
        if (amount.length() == 1)
            amount = "00" + amount;
        else if (amount.length() == 2)
            amount = "0" + amount;
        RBA_API.SetParam(PARAMETER_ID.P13_REQ_AMOUNT, amount);
        ERROR_ID Result = RBA_API.ProcessMessage(M13_AMOUNT);
        terminal.log(LOG + " SetAmount M13_AMOUNT " + Result, LEVEL_INFO);
    }

    /**
     * Select the payment type.
     *
     * @param coreSale the Sale Object.
     * @param amount the amount.
     */
    public void selectPaymentType(CoreSale coreSale, String amount) {
        // Same conversion as setAmount but without the zero padding.
        if (coreSale != null)
            amount = new BigDecimal(CoreUtil.addUpAllAmounts(coreSale, terminal.getCurrency())).multiply(BigDecimal.TEN.pow(2))
                                                                                                .toBigInteger().toString();
        //          Force Payment                   = 0
        RBA_API.SetParam(PARAMETER_ID.P04_REQ_FORCE_PAYMENT_TYPE, "0");
        //          requested payment type (single card)    = B
        String payType = getVariable_29("000404");
        //          unless the device variable is I
        if (payType == null || !payType.equals("I")) {
            payType = "B";
        }
        RBA_API.SetParam(PARAMETER_ID.P04_REQ_PAYMENT_TYPE, payType);
        RBA_API.SetParam(PARAMETER_ID.P04_REQ_AMOUNT, amount);
        ERROR_ID Result = RBA_API.ProcessMessage(M04_SET_PAYMENT_TYPE);
        terminal.log(LOG + " SelectPaymentType M04_SET_PAYMENT_TYPE " + Result, LEVEL_INFO);
    }

    /**
     * Payment type bin look-up
     *
     * @param counter the counter.
     * @param accountNumber the account number.
     */
    public void paymentTypeBinLookup(String counter, String accountNumber) {
        RBA_API.SetParam(PARAMETER_ID.P19_RES_PAYMENT_TYPE_SELECTED, "9");
        RBA_API.SetParam(PARAMETER_ID.P19_RES_COUNTER, counter);
        RBA_API.SetParam(PARAMETER_ID.P19_RES_ACCOUNT_NUMBER, accountNumber);
        ERROR_ID Result = RBA_API.ProcessMessage(M19_BIN_LOOKUP);
        terminal.log(LOG + " PaymentTypeBinLookup M19_BIN_LOOKUP " + Result, LEVEL_INFO);
    }

    /**
     * Get the device model / type i.e. the attached device model.
     *
     * @return device model.
     */
    public String getDeviceType() {
        //Only set this to get the correct data in ResCodes via the MSG_08
        RBA_API.SetParam(PARAMETER_ID.P08_REQ_REQUEST_TYPE, "0");

        ERROR_ID Result = RBA_API.ProcessMessage(M08_HEALTH_STAT);
        terminal.log(LOG + " GetDeviceType M08_HEALTH_STAT " + Result, LEVEL_INFO);

        return RBA_API.GetParam(P08_RES_DEVICE_NAME);
    }

    /**
     * Get RBA version
     *
     * @return rba version
     */
    public String getRBAVersion(){

        ERROR_ID Result = RBA_API.ProcessMessage(M07_UNIT_DATA);
        terminal.log(LOG +" getRBAVersion M07_UNIT_DATA "+ Result, LEVEL_INFO);

        return RBA_API.GetParam(P07_RES_APPLICATION_VERSION);
    }

    /**
     * Sets on demand transaction.
     *
     * @param coreSale the core sale.
     */
    void onDemandTransaction(CoreSale coreSale) {
        // Type, then amount, then the card read, in that order.
        setTransactionType(true);
        setAmount(coreSale, "");
        cardReadRequest();
    }



    /**
     * Sets terminal to offline.
     *
     * @param isStartPolling true to start polling otherwise false.
     */
    private void setTerminalToOffline(boolean isStartPolling){

        terminal.log(LOG + " SetTerminalToOffline", LEVEL_INFO);

        // M00 is skipped when the device already shows the OFFLINE form.
        if (!getFormName().toUpperCase().equals("OFFLINE")) {
            ERROR_ID Result = RBA_API.ProcessMessage(M00_OFFLINE);
            terminal.log(LOG + " SetTerminalToOffline M00_OFFLINE " + Result, LEVEL_INFO);
        }

        // go straight to contactless, card insert, swipe switching based on input method
        if(isStartPolling) {
            // Delayed auth turns amount confirmation off before polling starts.
            if (ingenico.isDelayedAuthEnabled())
                enableConfirmAmount(false);

            // Only notifies and stores the method. changeConfig is false, so the configuration is
            // not rewritten, and a false return is not checked.
            setSupportedInputMethods(getInputMethod(), true, false);
            try {
                // Gives the device 1.5 seconds before the amount is sent. An interrupt is ignored.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            }

            // The polling amount is multiplied by 100 and truncated, with no padding, so 1.00
            // becomes "100" and 0.05 becomes "5".
            String amount = ingenico.getPollingInitialAmount().multiply(BigDecimal.TEN.pow(2))
                                            .toBigInteger().toString();
            RBA_API.SetParam(PARAMETER_ID.P13_REQ_AMOUNT, amount);
            ERROR_ID Result =  RBA_API.ProcessMessage(M13_AMOUNT);

            // The state is set to in-transaction before the card read is requested.
            ingenico.setTransactionState(Plugin.TransactionState.IN_TRANSACTION);
            cardReadRequest();

            terminal.log(LOG + " SetTerminalToOffline polling enabled M13_AMOUNT " + Result, LEVEL_INFO);
        }
    }

    /**
     * Is device support signature.
     *
     * @return true if device support signature otherwise false.
     */
    public boolean supportsSignature(){
        String deviceModel = getDeviceType().toUpperCase();
        return (deviceModel.startsWith("ISC250") || deviceModel.startsWith("ISC350") || deviceModel.startsWith("ISC480"));
    }

    /**
     * Get the device type.
     *
     * @return device type
     */
    public TerminalCategory getTerminalType(){
        String deviceModel = getDeviceType().toUpperCase();
        // Only the IUC285 prefix counts as unattended.
        return deviceModel.startsWith("IUC285") ? TerminalCategory.UNATTENDED_TERMINAL :
                                                TerminalCategory.ATTENDED_TERMINAL;
    }

    /**
     * Get the device code name.
     *
     * @return device code name.
     */
    public String deviceTypeRequest(){
        String deviceModel = getDeviceType().toUpperCase();
        // Every model other than IUC285 is reported as INGENICO_IPP350.
        return deviceModel.startsWith("IUC285") ? "INGENICO_RBA_UNATTENDED" : "INGENICO_IPP350";
    }

    /**
     * Get the Ingenico supported input methods i.e. tap, swipe, insert, key-in etc..
     * @return list of all supported methods.
     */
    public ArrayList<CoreTransactionInputMethod> getSupportedInputMethods() {

        //Contactless interface support, logged only
        final String P07_RES_RSP_CLESS_INT_IS_SUPPORTED = RBA_API.GetParam(PARAMETER_ID.P07_RES_CLESS_INTERFACE_IS_SUPPORTED);
        // Read only for the log. TAP is added below whatever this reports.
        terminal.log(LOG + " Is supported: " + P07_RES_RSP_CLESS_INT_IS_SUPPORTED, LEVEL_INFO);
        ArrayList<CoreTransactionInputMethod> supportedTypes = new ArrayList<CoreTransactionInputMethod>();
        // Most agreed default
        supportedTypes.add(SWIPE);
        supportedTypes.add(SWIPE_OR_INSERT);
        supportedTypes.add(SWIPE_OR_INSERT_OR_TAP);
        supportedTypes.add(TAP);

        // Allow key-in for attended terminals only
        if( getTerminalType().equals(TerminalCategory.ATTENDED_TERMINAL)) {
            supportedTypes.add(SWIPE_OR_KEYED);
            supportedTypes.add(SWIPE_OR_INSERT_OR_KEYED);
            supportedTypes.add(SWIPE_OR_INSERT_OR_TAP_OR_KEYED);
        }
        return supportedTypes;
    }

    /**
     * Get device information.
     *
     * @return device information.
     */
    HashMap<String, String> getDeviceInfo(){
        HashMap<String, String> deviceInfo = new HashMap<>();

        try{
            // getDeviceType already sends a health-stat request. The one below is sent again
            // before the serial numbers and version are read.
            deviceInfo.put("deviceType", getDeviceType());
            RBA_API.SetParam(PARAMETER_ID.P08_REQ_REQUEST_TYPE, "0");
            RBA_API.ProcessMessage(M08_HEALTH_STAT);
            deviceInfo.put("hardwareSerialNumber", RBA_API.GetParam(P08_RES_MANUFACTURING_SERIAL_NUMBER));
            deviceInfo.put("serialNumber", RBA_API.GetParam(P08_RES_SERIAL_NUMBER));
            deviceInfo.put("rbaVersion", RBA_API.GetParam(P08_RES_APP_VERSION));
            //check tap config
            deviceInfo.put("tapEnabled", readConfiguration("0008", "0001").equals("9") ? "true" : "false");
            //check chip config
            deviceInfo.put("emvEnabled", readConfiguration("0019", "0001").equals("1") ? "true" : "false");
            //check if on group 0091 dukpt key exist dukpt = "11"
            deviceInfo.put("dukptEncryptionEnabled", readConfiguration("0091", "0001").equals("11") ? "true" : "false" );
            //check for the key on slot 4
            String ksn = getVariable_29("000810");
            // A null KSN string throws here, and the catch returns only the keys gathered so far.
            deviceInfo.put("slot4KeyPresent", ksn.contains("KSN_4") ? "true": "false");
            deviceInfo.put("deviceKSNs", ksn);
            //check custom tip prompt and tips form present
            deviceInfo.put("prompt300Valid", readCustomPrompt());
            deviceInfo.put("tipsFormValid", isTipsFormAvailable());
        }catch (Exception ex){
            terminal.log(ex.getMessage(), LEVEL_ERROR);
        }
        return deviceInfo;
    }

    private String isTipsFormAvailable() {
        String valid = "false";
        String filePath = "/HOST/tips.K3Z";

        RBA_API.SetParam(PARAMETER_ID.P63_REQ_FILE_NAME, filePath);

        RBA_API.ProcessMessage(M63_FIND_FILE);

        try {
            String res = RBA_API.GetParam(PARAMETER_ID.P63_RES_RESULT);
            terminal.log("isTipsFormAvailable data: " + res, LogLevel.LEVEL_INFO);

            // "0" means the file was found. A null result throws, is ignored, and leaves "false".
            valid = res.equals("0") ? "true" : "false";

        }catch (Exception ignored) {

        }
        return valid;
    }

    private String readCustomPrompt(){
        String valid = "false";
        String filePath = "/F_SECURITY_APP/CUSTPROMPT.XML";

        RBA_API.SetParam(PARAMETER_ID.P65_REQ_RECORD_TYPE, "1");
        RBA_API.SetParam(PARAMETER_ID.P65_REQ_DATA_TYPE, "0");
        RBA_API.SetParam(PARAMETER_ID.P65_REQ_FILE_NAME, filePath);

        RBA_API.ProcessMessage(M65_RETRIVE_FILE);

        try{
            String data = RBA_API.GetParam(PARAMETER_ID.P65_RES_DATA);
            terminal.log("readCustomPrompt data: " + data, LogLevel.LEVEL_INFO);

            // The text match is case-sensitive. A null result leaves "false".
            valid = data.contains("Please enter tip") ? "true" : "false";

        } catch (Exception ignored) {

        }
        return valid;
    }


    /**
     * Toggle EMV mode.
     *
     * @param enable boolean where true means enable and false disable.
     */
    private void toggleEMVMode(boolean enable) {

        final String activate = enable ? "1" : "0";
        final String currentState = readConfiguration("0019", "0001");
        // Writes only when the value differs, which avoids the offline message that every write
        // sends.
        if (!currentState.equals(activate)) {
            writeConfiguration("0019", "0001", activate);
        }
    }

    /**
     * Toggle tap mode.
     *
     * @param enable boolean where true means enable and false disable.
     */
    private void toggleCtlessMode(boolean enable) {

        final String activate = enable ? "9" : "0";
        String currentState = readConfiguration("0008", "0001");
        if (!currentState.equals(activate)) {
            writeConfiguration("0008", "0001", activate);
        }

        // The second contactless index is set to the same value as the first.
        currentState = readConfiguration("0008", "0003");
        if (!currentState.equals(activate)) {
            writeConfiguration("0008", "0003", activate);
        }
    }

    /**
     * Toggle manual entry mode.
     *
     * @param enable boolean where true means enable and false disable.
     */
    private void toggleManualEntryMode(boolean enable) {
        final String activate = enable ? "1" : "0";
        final String currentState = readConfiguration("0007", "0029");
        if (!currentState.equals(activate)){
            writeConfiguration("0007", "0029", activate);
        }
    }

    /**
     * Enables one or more input methods which should be used.
     *
     * @param enumSet      the transaction input method, i.e. method of reading a card.
     * @param notify       to notify the user send
     * @param changeConfig true to enforce settings changes otherwise false.
     * @return true on success otherwise false.
     */
    public boolean setSupportedInputMethods(CoreTransactionInputMethod enumSet, boolean notify, boolean changeConfig) {
        boolean res = true;

        // The input method is stored even when it is rejected just below and false is returned.
        setInputMethod(enumSet);

        // Check support
        if (!getSupportedInputMethods().contains(enumSet)){
            terminal.sendDeviceError(CoreDeviceError.CORE_TRANSACTION_INPUT_METHOD_NOT_SUPPORTED);
            return false;
        }

        switch (enumSet) {
                /**
                 * The user is allowed to swipe, insert or tap a card reader.
                 */
            case TAP:
            case SWIPE_OR_INSERT_OR_TAP_OR_KEYED:
            case SWIPE_OR_INSERT_OR_TAP:
                // With changeConfig false, the device configuration is left as is and only the log
                // and the optional user message happen.
                if (changeConfig) {
                    toggleCtlessMode(true);
                    toggleEMVMode(true);
                    if (enumSet == SWIPE_OR_INSERT_OR_TAP_OR_KEYED)
                        toggleManualEntryMode(true);
                    else
                        toggleManualEntryMode(false);

                    // With delayed auth, the tap and insert cases leave amount confirmation as it
                    // is. The swipe and keyed cases below always turn it off.
                    if(!ingenico.isDelayedAuthEnabled())
                        enableConfirmAmount(true);
                }
                terminal.log("SetSupportedInputMethods SWIPE_OR_INSERT_OR_TAP", LEVEL_INFO);

                if (notify)
                    terminal.sendUserMessages(CoreMessage.INSERT_OR_SWIPE_OR_TAP_CARD);
                break;

            case SWIPE_OR_INSERT:
                if (changeConfig) {
                    toggleEMVMode(true);
                    toggleCtlessMode(false);
                    toggleManualEntryMode(false);

                    if(!ingenico.isDelayedAuthEnabled())
                        enableConfirmAmount(true);
                }
                terminal.log("SetSupportedInputMethods INSERT_OR_SWIPE", LEVEL_INFO);

                if (notify)
                    terminal.sendUserMessages(CoreMessage.INSERT_OR_SWIPE);
                break;

            case SWIPE:
                if (changeConfig) {
                    toggleEMVMode(false);
                    toggleCtlessMode(false);
                    toggleManualEntryMode(false);
                    enableConfirmAmount(false);
                }
                terminal.log("SetSupportedInputMethods SWIPE", LEVEL_INFO);

                if (notify) // CORE Exception Card Swipe Required
                    terminal.sendUserMessages(CoreMessage.CARD_SWIPE);
                break;

            case INSERT:
                if (changeConfig) {
                    toggleEMVMode(true);
                    toggleCtlessMode(false);
                    toggleManualEntryMode(false);

                    if(!ingenico.isDelayedAuthEnabled())
                        enableConfirmAmount(true);
                }
                terminal.log("SetSupportedInputMethods INSERT", LEVEL_INFO);

                if (notify) // CORE Exception Card Insert Required
                    terminal.sendUserMessages(CoreMessage.CARD_INSERT);
                break;

            case SWIPE_OR_KEYED:
                if (changeConfig) {
                    toggleEMVMode(false);
                    toggleCtlessMode(false);
                    toggleManualEntryMode(true);
                    enableConfirmAmount(false);
                }
                terminal.log("SetSupportedInputMethods MANUAL_PAN_ENTRY", LEVEL_INFO);

                if (notify) // CORE Exception Card Swipe Required
                    terminal.sendUserMessages(CoreMessage.CARD_SWIPE);
                break;

            case SWIPE_OR_INSERT_OR_KEYED:
                if (changeConfig) {
                    toggleEMVMode(true);
                    toggleCtlessMode(false);
                    toggleManualEntryMode(true);
                    enableConfirmAmount(false);
                }
                terminal.log("SetSupportedInputMethods MANUAL_PAN_ENTRY", LEVEL_INFO);

                if (notify) // CORE Exception Card Swipe Required
                    terminal.sendUserMessages(CoreMessage.CARD_SWIPE);
                break;

            default:
                break;
        }
        // Any call that gets past the support check returns true.
        return res;
    }

    /**
     * Writes a value of to a configuration.
     * @param groupNumber the group number.
     * @param indexNumber the index number.
     * @param data the value to write.
     */
    public void writeConfiguration(String groupNumber, String indexNumber, String data) {
        // Each write first sends the offline message, whose result is not checked. A toggle that
        // writes therefore also leaves the current screen.
        RBA_API.ProcessMessage(M00_OFFLINE);
        RBA_API.SetParam(PARAMETER_ID.P60_REQ_GROUP_NUM, groupNumber);
        RBA_API.SetParam(PARAMETER_ID.P60_REQ_INDEX_NUM, indexNumber);
        RBA_API.SetParam(PARAMETER_ID.P60_REQ_DATA_CONFIG_PARAM, data);
        ERROR_ID Result = RBA_API.ProcessMessage(M60_CONFIGURATION_WRITE);
        terminal.log(LOG + " writeConfiguration M60_CONFIGURATION_WRITE " + Result + " Group#: "+ groupNumber + ", Index#: " + indexNumber + ", Data: " + data, LEVEL_INFO);
    }

    /**
     * Reads the configuration.
     *
     * @param groupNumber the group number.
     * @param indexNumber the index Number.
     * @return the configuration data.
     */
    public String readConfiguration(String groupNumber, String indexNumber) {
        RBA_API.SetParam(PARAMETER_ID.P61_REQ_GROUP_NUM, groupNumber);
        RBA_API.SetParam(PARAMETER_ID.P61_REQ_INDEX_NUM, indexNumber);
        RBA_API.ProcessMessage(M61_CONFIGURATION_READ);

        String retrieved_group_Number = RBA_API.GetParam(PARAMETER_ID.P61_RES_GROUP_NUM);
        String retrieved_indexNumber = RBA_API.GetParam(PARAMETER_ID.P61_RES_INDEX_NUM);
        String configuration_data = RBA_API.GetParam(P61_RES_DATA_CONFIG_PARAMETER);
        terminal.log(LOG + " readConfiguration Group#: "+ retrieved_group_Number + ", Index#: " + retrieved_indexNumber + ", Data: " + configuration_data, LEVEL_INFO);
        return configuration_data;
    }

    /**
     * Sets the confirm amount flag.
     *
     * @param flag true means enable and false disable.
     */
    public void enableConfirmAmount(boolean flag) {

        if (flag) {
            final String data_Group_2 = "1 0 4  0   0     0 1 1 1 1      0 131 0 1 0 D 1 1 C8E 1";
            // The match ignores case but depends on the exact spacing. The enabled and disabled
            // strings differ only in one field, 1 versus 0.
            if(!readConfiguration("0011", "0002").toUpperCase().equals(data_Group_2.toUpperCase())){
                writeConfiguration("0011", "0002", data_Group_2);
            }

            final String data_Group_9 = "1 0 4  0   0     0 1 1 1 0      0   0 0 1 0 D 1 1 C02 1";
            if(!readConfiguration("0011", "0009").toUpperCase().equals(data_Group_9.toUpperCase())) {
                writeConfiguration("0011", "0009", data_Group_9);
            }

        } else {
            final String data_Group_2 = "1 0 4  0   0     0 1 1 0 1      0 131 0 1 0 D 1 1 C8E 1";
            if(!readConfiguration("0011", "0002").toUpperCase().equals(data_Group_2.toUpperCase())) {
                writeConfiguration("0011", "0002", data_Group_2);
            }

            final String data_Group_9 = "1 0 4  0   0     0 1 1 0 0      0   0 0 1 0 D 1 1 C02 1";
            if(!readConfiguration("0011", "0009").toUpperCase().equals(data_Group_9.toUpperCase())){
                writeConfiguration("0011", "0009", data_Group_9);
            }
        }
    }

    /**
     * Sets the configuration for ingenico device.
     */
    public void setConfiguration() {
        // Each setting is read first and written only when it differs, so a device that is already
        // set gets no offline messages.
        if(!readConfiguration("0005", "0002").equals("2")) {
            writeConfiguration("0005", "0002", "2");
            //CPU power saver mode. 0=Off, 1=On sleep mode, Default=1
        }
        if(!readConfiguration("0099", "0001").equals("1")) {
            writeConfiguration("0099", "0001", "1");
            //D5 terminal security: Disable all available TCP ports
        }
        if(!readConfiguration("0007", "0022").equals("1")) {
            writeConfiguration("0007", "0022", "1");
            //Display Credit-Card Information
        }
        if(!readConfiguration("0007", "0023").equals("2")) {
            writeConfiguration("0007", "0023", "2");
            //Show Default Prompt on POS
        }
        if(!readConfiguration("0019", "0001").equals("1")) {
            writeConfiguration("0019", "0001", "1");
            //True	System to allow  EMV / PBoC transactions : Contact
        }
        if(!readConfiguration("0019", "0002").equals("1")) {
            writeConfiguration("0019", "0002", "1");
            //Authorize when CA cert not found : True
        }
        if(!readConfiguration("0007", "0003").equals("1")) {
            writeConfiguration("0007", "0003", "1");
            //. Host/Application Control of Power Mangement
        }
        if(!readConfiguration("0007", "0002").equals("1")) {
            writeConfiguration("0007", "0002", "1");
            //. Host/Application Control of Power Mangement Controll
        }
        if(!readConfiguration("0013", "0014").equals("1")) {
            writeConfiguration("0013", "0014", "1");
            //PIN Entry Bypass : True
        }
        if(!readConfiguration("0007", "0028").equals("1")) {
            writeConfiguration("0007", "0028", "1");
            //Auto Goto Second Account
        }

        //Set LEDs to ready to go on contactless not dimmed off.
        if(getDeviceType().toUpperCase().startsWith("IUC285")) {
            if(!readConfiguration("0019", "0003").equals("1")) {
                writeConfiguration("0019", "0003", "1");
            }
        } else if(!readConfiguration("0019", "0003").equals("2")) {
            writeConfiguration("0019", "0003", "2"); //for all other devices
        }

        //#1 flash LEDs every three seconds
        //#2 switch off everytime contactless is switch on
        if(!readConfiguration("0022","0001").equals("1")) { //off
            writeConfiguration("0022", "0001", "1");
        }
        if(!readConfiguration("0022","0002").equals("1")) { //on
            writeConfiguration("0022", "0002", "1");
        }

        if(!readConfiguration("0022","0003").equals("0")) { //A
            writeConfiguration("0022", "0003", "0");
        }
        if(!readConfiguration("0022","0004").equals("0")) { //B
            writeConfiguration("0022", "0004", "0");
        }
        //
        if(!readConfiguration("0022","0005").equals("0")) { //R
            writeConfiguration("0022", "0005", "0");
        }
        if(!readConfiguration("0022","0006").equals("0")) { //G
            writeConfiguration("0022", "0006", "0");
        }
        //
        if(!readConfiguration("0022","0007").equals("0")) { //N
            writeConfiguration("0022", "0007", "0");
        }
        if(!readConfiguration("0022","0008").equals("0")) { //F
            writeConfiguration("0022", "0008", "0");
        }
        
        // The key date handling runs last, after all the configuration writes.
        setInitialDate();
    }

    /**
     * Get the encryption type.
     *
     * @return encryption type.
     */
    public IngenicoEncryptionType GetEncryptionType(){
        //Group 91 index 1 is "11" when DUKPT is configured
        String CurrentGroup91823684 = readConfiguration("0091", "0001");
        // Any value other than "11" selects ONGUARD.
        if(CurrentGroup91823684.equals("11")){
            return IngenicoEncryptionType.DUKPT;
        }else{
            return IngenicoEncryptionType.ONGUARD;
        }
    }

    /**
     * Gets the value of a variable in BCD format.
     *
     * @param variableId the variable id i.e. 000404.
     * @return the variable data.
     */
    public String getVariable_29(String variableId){
        RBA_API.SetParam(PARAMETER_ID.P29_REQ_VARIABLE_ID, variableId);
        ERROR_ID Result = RBA_API.ProcessMessage(MESSAGE_ID.M29_GET_VARIABLE);
        String status = RBA_API.GetParam(PARAMETER_ID.P29_RES_STATUS);
        String response_variable_Id = RBA_API.GetParam(PARAMETER_ID.P29_RES_VARIABLE_ID);
        String variable_Data = RBA_API.GetParam(PARAMETER_ID.P29_RES_VARIABLE_DATA);
        terminal.log(LOG + " GetVariable_29 value#: "+ variable_Data, LEVEL_INFO);
        //key status index expiration date day month year key generation number
        //004105 0x30 0x32 0x30 0x38 0x31 0x36 = 020816
        return variable_Data;
    }

    private void setDefaultDates(){
        try {
            //first use
            setVariable_28("000202","020816");
            //second use
            setVariable_28("000202","010717");
            //third use
            setVariable_28("000202","010618");
            //fourth use
            setVariable_28("000202","010419");
        }catch (Exception ex){ }
    }

    private String incrementDate(String oldDate){
        String newDate = oldDate;
        try {
            SimpleDateFormat format = new SimpleDateFormat("MMddyy");
            Date newDtDate = format.parse(oldDate);
            Calendar c = Calendar.getInstance();
            c.setTime(newDtDate);
            // Adds 11 months in MMddyy form. For example, "020816" becomes "010817". If parsing
            // fails, the input is returned unchanged.
            c.add(Calendar.MONTH, 11);
            newDate = format.format(c.getTime());
        }catch (Exception ex){ }
        return newDate;
    }

    void setInitialDate(){
        try {
            //check default
            String key4_currentKeyStatusAndExpiryDate = getVariable_29("000202");
            //compare todays date to current key date
            SimpleDateFormat format = new SimpleDateFormat("MMddyy");
            String todaysDate = format.format(new Date());
            // Compared with today in MMddyy form, the same form that setCurrentDate writes.
            if (key4_currentKeyStatusAndExpiryDate == null || !todaysDate.equals(key4_currentKeyStatusAndExpiryDate)) {
                if (key4_currentKeyStatusAndExpiryDate == null) {
                    // A missing value is treated as the first default date so the year arithmetic
                    // below has input.
                    key4_currentKeyStatusAndExpiryDate = "020816";
                }
                // Only the two-digit years are compared. For example, a stored "020816" with today
                // "051524" gives 24 - 16 = 8, so eight +11-month writes run. A zero or negative
                // difference skips the loop, and setCurrentDate then writes today.
                int lastYear = Integer.parseInt(key4_currentKeyStatusAndExpiryDate.substring(key4_currentKeyStatusAndExpiryDate.length() - 2));
                int newYear = Integer.parseInt(todaysDate.substring(todaysDate.length() - 2));
                int yearsSinceLast = newYear - lastYear;
                String setVar = "";
                //move the stored date forward once per elapsed year
                for (int i = 1; i <= yearsSinceLast; i++) {
                    //+11 months
                    setVar = setVariable_28("000202", incrementDate(key4_currentKeyStatusAndExpiryDate));
                    //get new date
                    key4_currentKeyStatusAndExpiryDate = getVariable_29("000202");
                }
                // Only the status of the last write in the loop is checked. When the loop did not
                // run, setVar is still "" and the defaults are not restored.
                if (setVar.equals("3")) {
                    //if the last write failed with status 3, reset to the default dates
                    setDefaultDates();
                }
                //switch back to current date
                setCurrentDate();
            }
        } catch (Exception ex) {
            // Any exception, such as a stored value that is too short or not numeric, falls back
            // to the default dates.
            setDefaultDates();
        }
    }

    void setCurrentDate(){//todays date
        try {
            String key4_currentKeyStatusAndExpiryDate = getVariable_29("000202");
            SimpleDateFormat format = new SimpleDateFormat("MMddyy");
            String todaysDate = format.format(new java.util.Date());
            // Writes today only when the stored value differs.
            if (key4_currentKeyStatusAndExpiryDate == null || !todaysDate.equals(key4_currentKeyStatusAndExpiryDate)) {
                setVariable_28("000202", todaysDate);
            }
        }catch(Exception e){}
    }


    /**
     * Sets the value of a variable in BCD format.
     *
     * @param variableId        the variable id i.e. 000403.
     * @param variableData      the variable data.
     * @return the response status.
     */
    String setVariable_28(String variableId, String variableData){
        RBA_API.SetParam(P28_REQ_RESPONSE_TYPE, "1");
        RBA_API.SetParam(P28_REQ_VARIABLE_ID, variableId);
        RBA_API.SetParam(P28_REQ_VARIABLE_DATA, variableData);
        ERROR_ID Result = RBA_API.ProcessMessage(MESSAGE_ID.M28_SET_VARIABLE);
        // Only the status is returned. The ProcessMessage result is not used.
        String status_res = RBA_API.GetParam(P28_RES_STATUS);
        //KeyStatus and expiryDate
        terminal.log(LOG + " setVariable_28 " + status_res, LEVEL_INFO);
        return status_res;
    }

    /**
     * Get device serial number.
     *
     * @return serial number.
     */
    public String getSerialNumber() {
        RBA_API.SetParam(P08_REQ_REQUEST_TYPE, "0");
        ERROR_ID Result = RBA_API.ProcessMessage(M08_HEALTH_STAT);
        terminal.log(LOG + " GetSerialNumber M08_HEALTH_STAT: " + Result, LEVEL_INFO);
        return RBA_API.GetParam(P08_RES_MANUFACTURING_SERIAL_NUMBER);
    }

    /**
     * Show message on terminal screen.
     *
     * @param message the message to display.
     */
    public void showMessageForm(String message) {
        // A single text element on MSG.K3Z. Each new message replaces the previous prompt line.
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER, "MSG.K3Z");
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "T");
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "PROMPTLINE1");
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, message);
        ERROR_ID Result = RBA_API.ProcessMessage(M24_FORM_ENTRY);
        terminal.log(LOG + " ShowMessageForm M24_FORM_ENTRY: " + Result, LEVEL_INFO);
    }

    /**
     * Display amount confirmation form.
     *
     * @param message the message.
     */
    public void displayAmountConfirmationForm(String message) {
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER, "amtv.K3Z");
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "T");
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "PROMPTLINE1");
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, message);
        ERROR_ID Result = RBA_API.ProcessMessage(M24_FORM_ENTRY);
        terminal.log(LOG + " DisplayAmountConfirmationForm M24_FORM_ENTRY: " + Result, LEVEL_INFO);

        // Every call also sends a version query to the device.
        if(getRBAVersion().equals("2302")){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // RBA 2302: show the form a second time
            RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER, "amtv.K3Z");
            Result = RBA_API.ProcessMessage(M24_FORM_ENTRY);
        }
    }

    /**
     * Action main screen after the card is removed.
     *
     * @param value to wait before going to main screen.
     */
    private void mainScreenAfterCardRemoved(int value) {
        // Blocks the calling thread with no limit, checking every 500 ms.
        while (iSCardInserted()) { // wait for the card to be removed
            try {

                Thread.sleep(500);
            } catch (Exception ex) {

            }
        }

        // With polling, the wait value is not used and the device returns to polling at once.
        if (ingenico.isPollingEnabled())
            setTerminalToOffline(true);
        else
            mainScreen(value);
    }

    /**
     * Go to the main screen after a delay.
     *
     * @param value to wait before going to main screen.
     */
    private void mainScreen(int value) {
        try {
            // A negative value makes Thread.sleep throw IllegalArgumentException, which is not
            // caught here.
            Thread.sleep(value);
        } catch (InterruptedException ignored) {
        }

        terminal.log(LOG + " MainScreen M00_OFFLINE: ", LEVEL_INFO);
        setTerminalToOffline(ingenico.isPollingEnabled());
    }

    /**
     * Make the device power off and on.
     */
    public void reset() {
        ERROR_ID Result = RBA_API.ProcessMessage(M10_HARD_RESET);
        terminal.log(LOG + " Reset M10_HARD_RESET: " + Result, LEVEL_INFO);
    }

    /**
     * Append for the tag length and value (TLV).
     *
     * @param values the initial string value.
     * @param tag the tag.
     * @param length the length of the string.
     * @param value the value.
     * @return the tag, length and value followed by the initial string.
     */
    public String appendTLV(String values, String tag, int length, String value) {
        // Integer.toHexString gives lowercase digits, and the length is padded to two of them. For
        // example, tag "9F02", length 6, value "000000001234" and values "AB" give
        // "9F0206000000001234AB".
        StringBuilder hex = new StringBuilder(Integer.toHexString(length));
        if (hex.length() < 2)
            hex.insert(0, '0');
        // Lengths of 128 and above get an "81" prefix, so 200 becomes "81c8". A length over 255
        // leaves three or more digits after the 81.
        if (length >= 128) {
            hex.insert(0, '1');
            hex.insert(0, '8');
        }
        hex.insert(0, tag);
        hex.append(value);
        hex.append(values);
        return hex.toString();
    }

    /**
     * Check if there is an internet connection.
     *
     * @return true if there is a connection, false otherwise.
     */
    public boolean checkForInternetConnection() {
        boolean result = false;

        try {
            // Hosts are tried in order and the first reachable one ends the check. An unknown host
            // moves on to the next, while any other IOException ends the check with false.
            result = (isHostAvailable("google.com") || isHostAvailable("amazon.com") ||
                    isHostAvailable("facebook.com") || isHostAvailable("apple.com"));
            AdminLogger.getInstance().log("Is internet available  " + result, LogLevel.LEVEL_INFO);
        } catch (IOException e) {
            AdminLogger.getInstance().log("Is internet available  " + result, LogLevel.LEVEL_ERROR);
        }

        return result;
    }

    /**
     * Check whether a host is available.
     *
     * @param hostname the host name.
     * @return true if host is available, otherwise false.
     */
    public static boolean isHostAvailable(String hostname) throws IOException {
        try {
            try (Socket socket = new Socket()) {
                int port = 80;
                SocketAddress socketAddress = new InetSocketAddress(hostname, port);
                // Connects to port 80 with a 3-second timeout. try-with-resources closes the
                // socket either way.
                socket.connect(socketAddress, 3000);
                return true;
            }
        } catch (UnknownHostException unknownHost) {
            return false;
        }
    }

    /**
     * Get the connection status.
     *
     * @return true if connected, otherwise false.
     */
    public boolean getConnectionStatus() {
        if (RBA_API.GetConnectionStatus() != RBA_API.ConnectionStatus.CONNECTED) {
            AdminLogger.getInstance().log("*** Device is Not Connected ***", LogLevel.LEVEL_INFO);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Start beep.
     *
     * @param _tone the Tone.
     * @param _time the duration.
     */
    void beepOnDemand(String _tone, String _time) {
        RBA_API.SetParam(P51_REQ_TONE, _tone);
        RBA_API.SetParam(P51_REQ_TIME, _time);
        ERROR_ID Result = RBA_API.ProcessMessage(M51_BEEP);
        terminal.log(LOG + " beepOnDemand M51_BEEP " + Result, LEVEL_INFO);
    }

    /**
     * Set beep volume
     *
     * @param _volume the Volume value.
     */
    void setBeepVolume(String _volume) {
        String volume = readConfiguration("0007", "0014");
        // G1.10=1 = Low
        // G1.10=2 = Medium
        // G1.10=3 = High
        if (!volume.equals(_volume))
            writeConfiguration("0007", "0014", _volume);
    }

    /**
     * Query the chip card status.
     *
     * @return the response status.
     */
    private String getCardStatus() {
        // Clears every pending parameter first. A call made between another request's SetParam
        // calls and its ProcessMessage drops those parameters.
        RBA_API.ResetParam(P_ALL_PARAMS);
        RBA_API.SetParam(P33_01_REQ_STATUS, "00");
        RBA_API.SetParam(P33_01_REQ_EMVH_CURRENT_PACKET_NBR, "0");
        RBA_API.SetParam(P33_01_REQ_EMVH_PACKET_TYPE, "0");
        RBA_API.ProcessMessage(M33_01_EMV_STATUS);
        return RBA_API.GetParam(P33_01_RES_F1_CHIP_CARD);
    }

    /**
     * Is Card removed.
     *
     * @return true if removed otherwise false.
     */
    public boolean iSCardRemoved() {
        // Only "R" counts as removed and only "I" as inserted, so for any other status both checks
        // return false.
        return getCardStatus().toUpperCase().equals("R");
    }

    /**
     * Is Card inserted.
     *
     * @return true if inserted otherwise false.
     */
    public boolean iSCardInserted() {
        return getCardStatus().toUpperCase().equals("I");
    }

    /**
     * Reset device
     *
     * @param viaMainScreen go to the main screen after waiting.
     * @param waitForRemoved should wait for removed.
     * @param waitInMillis time in milli seconds.
     */
    void resetDevice(boolean viaMainScreen, boolean waitForRemoved, int waitInMillis) {
        // Both flags false goes offline at once and ignores waitInMillis. waitForRemoved wins over
        // viaMainScreen.
        if (!viaMainScreen && !waitForRemoved) {
            setTerminalToOffline(ingenico.isPollingEnabled());
        } else if (waitForRemoved) {
            mainScreenAfterCardRemoved(waitInMillis);
        } else {
            mainScreen(waitInMillis);
        }
    }

    boolean isEmvStandardTransaction(CoreSale coreSale, Ingenico.TransactionFlow flow){
        return coreSale instanceof CoreSaleEmv && flow == STANDARD;
    }

    boolean isEmvContactlessTransaction(CoreSale coreSale){
        return coreSale instanceof CoreSaleEmv && coreSale.getTransactionInputMethod() != null &&
                coreSale.getTransactionInputMethod().equals(TAP);
    }

    void sendRemoveCard(CoreSale coreSale, Ingenico.TransactionFlow flow) {
        // Only standard-flow EMV sales read by insertion ask for card removal.
        if (flow == STANDARD && coreSale instanceof CoreSaleEmv && coreSale.getTransactionInputMethod() != null &&
                coreSale.getTransactionInputMethod().equals(INSERT)) {
            terminal.sendUserMessages(CoreMessage.REMOVE_CARD);

        }
    }

    /**
     * Encryption types
     */
    enum IngenicoEncryptionType {
        ONGUARD,
        DUKPT,
    }

    /**
     * Ingenico Data origins
     */
    enum IngenicoAcctDataOrigin {
        /**
         * Codes are case-sensitive, so "H" (electronic) and "h" (contactless) are different
         * origins.
         */
        ELECTRONIC_TRACK1("H"),
        ELECTRONIC_TRACK2("D"),
        ELECTRONIC_BOTH("B"),
        CTLESS_TRACK1("h"),
        CTLESS_TRACK2("d"),
        CTLESS_TRACK3("C"),
        CTLESS_BOTH("b"),
        MANUAL_TRACK1("X"),
        MANUAL_TRACK2("T");


        private String source;

        public String getSource() {
            return source;
        }

        /**
         * Creates an instance with a specific string that corresponds to a value of
         * PARAMETER_ID.P33_01_RES_DATA_ORIGIN
         *
         * @param source the string that corresponds to a value of PARAMETER_ID.P33_01_RES_DATA_ORIGIN
         */
        IngenicoAcctDataOrigin(String source) {
            // The source string is the raw data-origin value from the device.
            this.source = source;
        }

    }
}
