/*
 * Tests the CreditCallCardEase and EMV payment binders of KioWareDeviceSvc through sales, refunds,
 * declines, cancellations and failed set-ups. Each test binds by intent action and calls the
 * binder's interface. Work the binder posts runs only when `idle()` drains the main looper, so
 * every call that starts initialising, connecting or paying is followed by `idle()` before its
 * result is checked. CardEase results are read back through `getLastTransactionResult`, while EMV
 * results arrive at an `Events` listener as a JSON string.
 */
package com.cyroria.kioware.client.mobile.devices.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.creditcall.cardeasemobile.CardEaseMobile;
import com.cyroria.kioware.client.mobile.devices.CardEaseMobileTypes;
import com.cyroria.kioware.client.mobile.devices.CreditCallCardEase;
import com.cyroria.kioware.client.mobile.devices.EMV;
import com.cyroria.kioware.client.mobile.devices.EMVListener;
import com.cyroria.kioware.client.mobile.devices.support.emv.GoChipActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The payment binders, CreditCallCardEase and EMV. The customer's card is played by the stand-ins'
 * hooks. No binding is let go: the last one would end the process.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentDevicesTest {

    /**
     * EMV parameters for the tests that use deviceType 0; the Ingenico tests send deviceType 1 and
     * go through GoChipActivity instead.
     */
    private static final String MUIRA_USB = "{\"terminalId\":\"99999999\",\"secret\":\"key\",\"mode\":1,\"deviceType\":0,\"deviceInterface\":1,\"currency\":\"GBP\"}";

    /**
     * JUnit makes a new test instance per test, so each test gets a freshly created service.
     */
    private final KioWareDeviceSvc service = Robolectric.buildService(KioWareDeviceSvc.class).create().get();

    /**
     * Records listener callbacks in arrival order, with the two status callbacks as text and
     * transaction responses as their raw JSON, so tests can compare the whole sequence.
     */
    static class Events extends EMVListener.Stub {
        final List<String> events = new ArrayList<>();

        @Override
        public void onInitialized(boolean success) {
            events.add("initialized " + success);
        }

        @Override
        public void onConnected(boolean connected) {
            events.add("connected " + connected);
        }

        @Override
        public void onTransactionComplete(String response) {
            events.add(response);
        }

        /**
         * Parses the newest event, so it is only usable once a transaction response is the latest
         * entry; an empty list throws.
         */
        JsonObject lastResponse() {
            return JsonParser.parseString(events.get(events.size() - 1)).getAsJsonObject();
        }
    }

    /**
     * Binder calls queue their work on the main looper, and this runs everything queued so
     * callbacks and state changes become visible.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Attaches a USB device that answers every write with no bytes; the tests that skip this fail
     * to initialise or connect.
     */
    private static void attachTerminal() {
        UsbTestDevice.attach(0x0525, 0xa4a7, written -> new byte[0]);
    }

    @Test
    public void creditCallCardEaseSellsAndRefundsOnAUsbPinPad() throws Exception {
        attachTerminal();
        // The intent action picks which binder `onBind` returns.
        CreditCallCardEase cardEase = CreditCallCardEase.Stub.asInterface(service.onBind(new Intent("CreditCallCardEase")));
        // Returns true as soon as the parameters are accepted; `isInitialised` turns true only
        // after the following `idle()`.
        assertTrue(cardEase.setParameters("99999999", "key", true, "GBP", CardEaseMobileTypes.MIURA_USB, ""));
        idle();
        assertTrue(cardEase.isInitialised());
        assertFalse(cardEase.getIsBusy());
        assertTrue(cardEase.connectToPinPad());
        idle();
        assertTrue(cardEase.isPinPadConnected());

        assertTrue(cardEase.processSaleTransaction("1250"));
        idle();
        assertTrue(cardEase.getIsBusy());
        // 2 while the sale waits for a card; before any sale it reads 0.
        assertEquals(2, cardEase.getProcessUpdate());
        // Insertion only succeeds while a transaction is waiting for a card.
        assertTrue(CardEaseMobile.getInstance().insertCard("4761739001010010", "2512"));
        idle();
        JsonObject sale = JsonParser.parseString(cardEase.getLastTransactionResult()).getAsJsonObject();
        assertTrue(sale.get("mIsApproved").getAsBoolean());
        assertEquals("1250", sale.get("mAmount").getAsString());
        // The masked PAN keeps the last four digits, so "4761739001010010" becomes twelve
        // asterisks followed by "0010".
        assertEquals("************0010", sale.get("mMaskPan").getAsString());
        assertEquals("2512", sale.get("mExpiryDate").getAsString());
        assertTrue(sale.get("mTransactionRef").getAsString().startsWith("CardEase-sale-"));
        assertFalse(cardEase.getIsBusy());

        // The binder passes its first argument on as the amount and its second as the refund PIN.
        assertTrue(cardEase.processRefundTransaction("1250", "1234"));
        idle();
        assertTrue(CardEaseMobile.getInstance().insertCard("4761739001010010", "2512"));
        idle();
        JsonObject refund = JsonParser.parseString(cardEase.getLastTransactionResult()).getAsJsonObject();
        assertTrue(refund.get("mIsApproved").getAsBoolean());
        assertEquals("1250", refund.get("mAmount").getAsString());
        // A refund result carries an empty masked PAN even though a card was inserted.
        assertEquals("", refund.get("mMaskPan").getAsString());
        assertTrue(refund.get("mTransactionRef").getAsString().startsWith("CardEase-refund-"));
    }

    @Test
    public void creditCallCardEaseWithoutAPinPadCannotConnect() throws Exception {
        // No terminal is attached, so initialisation finishes unsuccessfully.
        CreditCallCardEase cardEase = CreditCallCardEase.Stub.asInterface(service.onBind(new Intent("CreditCallCardEase")));
        assertTrue(cardEase.setParameters("99999999", "key", true, "GBP", CardEaseMobileTypes.MIURA_USB, ""));
        // Before initialisation has finished: nothing to connect to, and no step of a sale yet.
        assertFalse(cardEase.connectToPinPad());
        assertEquals(0, cardEase.getProcessUpdate());
        idle();
        assertFalse(cardEase.getIsBusy());
        // After initialisation ends there is still no pin pad, so connecting keeps failing.
        assertFalse(cardEase.connectToPinPad());
        assertFalse(cardEase.isPinPadConnected());
    }

    /**
     * Leaves exactly two events recorded, so the callers' later responses start at index 2.
     */
    private EMV connectedMuira(Events events) throws Exception {
        attachTerminal();
        EMV emv = EMV.Stub.asInterface(service.onBind(new Intent("EMV")));
        emv.setListener(events);
        assertTrue(emv.setParameters(MUIRA_USB));
        idle();
        assertTrue(emv.isInitialized());
        assertTrue(emv.connectToDevice());
        idle();
        // The initialised event must come before the connected one.
        assertEquals(Arrays.asList("initialized true", "connected true"), events.events);
        return emv;
    }

    @Test
    public void emvMuiraWithoutAPinPadFailsToInitialise() throws Exception {
        EMV emv = EMV.Stub.asInterface(service.onBind(new Intent("EMV")));
        Events events = new Events();
        emv.setListener(events);
        assertTrue(emv.setParameters(MUIRA_USB));
        // No sale can start before initialisation has finished.
        assertFalse(emv.processTransaction("{\"amount\":\"1.00\",\"type\":1}"));
        idle();
        // A failed initialisation produces no connected event.
        assertEquals(Arrays.asList("initialized false"), events.events);
    }

    @Test
    public void emvMuiraSellsByJson() throws Exception {
        Events events = new Events();
        EMV emv = connectedMuira(events);
        // EMV amounts are decimal strings, and type 1 produces a sale-prefixed reference.
        assertTrue(emv.processTransaction("{\"amount\":\"12.50\",\"type\":1}"));
        idle();
        assertTrue(emv.isBusy());
        assertTrue(CardEaseMobile.getInstance().insertCard("4761739001010010", "2512"));
        idle();
        JsonObject response = events.lastResponse();
        assertTrue(response.get("success").getAsBoolean());
        assertEquals(1, response.get("type").getAsInt());
        assertTrue(response.get("reference").getAsString().startsWith("CardEase-sale-"));
        assertEquals("************0010", response.get("pan").getAsString());
        assertEquals("2512", response.get("expiryDate").getAsString());
        assertEquals("A", response.get("responseCode").getAsString());
        assertFalse(emv.isBusy());
    }

    @Test
    public void emvMuiraReportsADeclinedSaleAndACancelledOne() throws Exception {
        Events events = new Events();
        EMV emv = connectedMuira(events);
        // A zero amount yields responseCode "D" while success stays true, so callers read approval
        // from responseCode rather than success.
        assertTrue(emv.processTransaction("{\"amount\":\"0.00\",\"type\":1}"));
        idle();
        CardEaseMobile.getInstance().insertCard("4761739001010010", "2512");
        idle();
        assertTrue(events.lastResponse().get("success").getAsBoolean());
        assertEquals("D", events.lastResponse().get("responseCode").getAsString());

        assertTrue(emv.processTransaction("{\"amount\":\"3.00\",\"type\":1}"));
        idle();
        // Cancelling a sale that is still waiting for a card reports success false and ends the
        // busy state.
        emv.cancelTransaction();
        idle();
        assertFalse(emv.isBusy());
        assertFalse(events.lastResponse().get("success").getAsBoolean());
        // No transaction is waiting anymore, so the card insertion is refused.
        assertFalse(CardEaseMobile.getInstance().insertCard("4761739001010010", "2512"));
    }

    /**
     * Ingenico initialisation starts GoChipActivity, and Robolectric does not run activities on
     * its own, so the test takes the recorded intent and drives the activity through setup.
     */
    private void launchGoChipActivity() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GoChipActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(GoChipActivity.class, started).setup();
        idle();
    }

    @Test
    public void emvIngenicoInitialisesThroughGoChipActivityConnectsAndRefunds() throws Exception {
        attachTerminal();
        EMV emv = EMV.Stub.asInterface(service.onBind(new Intent("EMV")));
        Events events = new Events();
        emv.setListener(events);
        assertTrue(emv.setParameters("{\"terminalId\":\"T1\",\"secret\":\"s3cret\",\"mode\":1,\"deviceType\":1,\"deviceInterface\":1,\"currency\":\"GBP\"}"));
        idle();
        launchGoChipActivity();
        assertTrue(emv.isInitialized());
        // A transaction is refused while the device is initialised but not yet connected.
        assertFalse(emv.processTransaction("{\"amount\":\"5.00\",\"type\":2,\"reference\":\"0000000001\"}"));

        assertTrue(emv.connectToDevice());
        idle();
        assertEquals(Arrays.asList("initialized true", "connected true"), events.events);
        assertTrue(emv.processTransaction("{\"amount\":\"5.00\",\"type\":2,\"reference\":\"0000000001\"}"));
        idle();
        JsonObject response = events.lastResponse();
        assertTrue(response.get("success").getAsBoolean());
        assertEquals(2, response.get("type").getAsInt());
        // The returned reference is ten digits, the same form as the one sent.
        assertTrue(response.get("reference").getAsString().matches("[0-9]{10}"));
        assertEquals("A", response.get("responseCode").getAsString());
        assertFalse(emv.isBusy());

        // A refund cancelled while the terminal already answers: the answer still reaches the listener.
        assertTrue(emv.processTransaction("{\"amount\":\"2.00\",\"type\":2,\"reference\":\"0000000002\"}"));
        // There is no `idle()` between starting the refund and cancelling it.
        emv.cancelTransaction();
        idle();
        // The four events are the initialised event, the connected event, the first refund and the
        // cancelled refund's approved answer.
        assertEquals(4, events.events.size());
        assertEquals("A", events.lastResponse().get("responseCode").getAsString());
        assertFalse(emv.isBusy());
    }

    @Test
    public void emvIngenicoWithoutASecretFailsToInitialiseAndCannotConnect() throws Exception {
        EMV emv = EMV.Stub.asInterface(service.onBind(new Intent("EMV")));
        Events events = new Events();
        emv.setListener(events);
        // Apart from the empty secret and the missing currency, these parameters match the
        // successful Ingenico set-up.
        assertTrue(emv.setParameters("{\"terminalId\":\"T1\",\"secret\":\"\",\"mode\":1,\"deviceType\":1,\"deviceInterface\":1}"));
        idle();
        launchGoChipActivity();
        // The failure still arrives through GoChipActivity, and no connection is attempted
        // afterwards.
        assertEquals(Arrays.asList("initialized false"), events.events);
        assertFalse(emv.isInitialized());
        assertFalse(emv.connectToDevice());
    }
}
