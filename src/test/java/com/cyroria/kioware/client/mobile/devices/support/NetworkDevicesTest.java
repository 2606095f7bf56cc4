package com.cyroria.kioware.client.mobile.devices.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cyroria.kioware.client.mobile.devices.MonitoredDeviceData;
import com.cyroria.kioware.client.mobile.devices.MonitoredDeviceList;
import com.cyroria.kioware.client.mobile.devices.Notbox;
import com.cyroria.kioware.client.mobile.devices.NotboxChangeListener;
import com.cyroria.kioware.client.mobile.devices.NotboxCloseListener;
import com.cyroria.kioware.client.mobile.devices.NotboxShutdownListener;
import com.cyroria.kioware.client.mobile.devices.NotboxStatus;
import com.cyroria.kioware.client.mobile.devices.StarPrinter;
import com.cyroria.kioware.client.mobile.devices.Wattbox;
import com.cyroria.kioware.client.mobile.devices.WattboxChangeListener;
import com.cyroria.kioware.client.mobile.devices.WattboxStatus;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.devices.NotboxStandIn;
import stubs.devices.StarPrinterStandIn;
import stubs.devices.WattboxStandIn;

/**
 * The Wattbox, Notbox, MonitoredDeviceList and StarPrinter binders against the network stand-ins on
 * 127.0.0.1. Wattbox and Notbox poll every 100 ms of Robolectric's clock, which the tests move.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDevicesTest {

    private final KioWareDeviceSvc service = Robolectric.buildService(KioWareDeviceSvc.class).create().get();
    private WattboxStandIn wattboxStandIn;
    private NotboxStandIn notboxStandIn;
    private StarPrinterStandIn printerStandIn;

    @After
    public void closeStandIns() {
        if (wattboxStandIn != null) wattboxStandIn.close();
        if (notboxStandIn != null) notboxStandIn.close();
        if (printerStandIn != null) printerStandIn.close();
    }

    /** Moves the clock a poll at a time until the condition holds, for at most 5 s of real time. */
    private static void pollUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Waits in real time, for commands that run without the clock. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    private Wattbox bindWattbox() throws Exception {
        wattboxStandIn = new WattboxStandIn("admin", "secret", "wb-lobby", "SN123",
                new String[] {"127.0.0.2"}, new String[] {"Kiosk", "Printer", "Screen"});
        return Wattbox.Stub.asInterface(service.onBind(new Intent("Wattbox")));
    }

    private void setUpWattbox(Wattbox wattbox) throws Exception {
        wattbox.setIp("127.0.0.1:" + wattboxStandIn.getPort());
        wattbox.setAuthorization("admin", "secret");
    }

    private Notbox bindNotbox() throws Exception {
        notboxStandIn = new NotboxStandIn("nb-1", "Lobby box", "NB2");
        return Notbox.Stub.asInterface(service.onBind(new Intent("Notbox")));
    }

    @Test
    public void wattboxReportsItsStatusSwitchesAnOutletAndWatchesTheVoltage() throws Exception {
        Wattbox wattbox = bindWattbox();
        setUpWattbox(wattbox);
        pollUntil(() -> wattbox.getStatus() != null);
        WattboxStatus status = wattbox.getStatus();
        assertEquals("wb-lobby", status.hostname);
        assertEquals("SN123", status.serial);
        assertArrayEquals(new String[] {"127.0.0.2"}, status.siteIps);
        assertArrayEquals(new String[] {"Kiosk", "Printer", "Screen"}, status.outletNames);
        assertArrayEquals(new int[] {1, 1, 1}, status.outletStatuses);
        assertEquals(120.0, status.voltage, 0);
        assertEquals(1.5, status.current, 0);
        assertEquals(180.0, status.power, 0);

        List<Double> changes = Collections.synchronizedList(new ArrayList<Double>());
        wattbox.addChangeListener(new WattboxChangeListener.Stub() {
            public long getDbcMs() { return 0; }
            public int getTrigType() { return 0; } // voltage
            public int getThresType() { return 0; } // above the minimum
            public double getMinValue() { return 125; }
            public double getMaxValue() { return 0; }
            public void onChange(double value) { changes.add(value); }
        });
        wattbox.sendControlCommand(2, 0);
        // The poll that shows outlet 2 off has also taken the listener's first sample (120 V).
        pollUntil(() -> wattbox.getStatus().outletStatuses[1] == 0);
        assertEquals(0, wattboxStandIn.getOutletStatus(2));
        assertArrayEquals(new int[] {1, 0, 1}, wattbox.getStatus().outletStatuses);
        assertTrue(changes.isEmpty());

        wattboxStandIn.setVoltage(127.5);
        pollUntil(() -> !changes.isEmpty());
        assertEquals(Arrays.asList(127.5), changes);
    }

    @Test
    public void wattboxWithWrongCredentialsGivesNoStatus() throws Exception {
        Wattbox wattbox = bindWattbox();
        setUpWattbox(wattbox);
        pollUntil(() -> wattbox.getStatus() != null);

        wattbox.setAuthorization("admin", "wrong");
        pollUntil(() -> wattbox.getStatus() == null);
        assertNull(wattbox.getStatus());
    }

    @Test
    public void notboxReportsStatusStoresDelaysAndCallsItsListeners() throws Exception {
        Notbox notbox = bindNotbox();
        notbox.setUrl(notboxStandIn.getUrl());
        // failMax is the last value a poll reads.
        pollUntil(() -> notbox.getStatus().failMax != 0);
        NotboxStatus status = notbox.getStatus();
        assertEquals("nb-1", status.id);
        assertEquals("Lobby box", status.name);
        assertEquals("NB2", status.hardware);
        assertTrue(status.connected);
        assertEquals(1000, status.rel1Del);
        assertEquals(1000, status.rel2Del);
        assertEquals(0, status.current);
        assertEquals(10, status.pingTO);
        assertEquals(3, status.failMax);

        notbox.setRelayDelay(1, 500);
        pollUntil(() -> notbox.getStatus().rel1Del == 500);
        assertEquals(500, notbox.getStatus().rel1Del);

        List<Double> changes = Collections.synchronizedList(new ArrayList<Double>());
        notbox.addChangeListener(new NotboxChangeListener.Stub() {
            public int getThresType() { return 0; } // above the minimum
            public double getMinValue() { return 500; }
            public double getMaxValue() { return 0; }
            public long getDbcMs() { return 0; }
            public void onChange(double value) { changes.add(value); }
        });
        // The poll that reads 250 mA gives the listener its first sample.
        notboxStandIn.setCurrent(250);
        pollUntil(() -> notbox.getStatus().current == 250);
        notboxStandIn.setCurrent(750);
        pollUntil(() -> !changes.isEmpty());
        assertEquals(Arrays.asList(750.0), changes);

        List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        notbox.setShutdownListener(new NotboxShutdownListener.Stub() {
            public void doShutdown() { calls.add("shutdown"); }
        });
        notboxStandIn.pressShutdownButton();
        notbox.relayControl(2, 1);
        waitUntil(() -> !calls.isEmpty());
        assertEquals(Arrays.asList("shutdown"), calls);
        assertEquals(1, notboxStandIn.getRelay(2));
        assertEquals(999, notboxStandIn.getWatchdogSeconds());

        notbox.close(30, new NotboxCloseListener.Stub() {
            public void onClose() { calls.add("close"); }
        });
        waitUntil(() -> calls.size() == 2);
        assertEquals(Arrays.asList("shutdown", "close"), calls);
        assertEquals(30, notboxStandIn.getWatchdogSeconds());
    }

    @Test
    public void notboxWhoseRepliesCarryNoReturnValueAsksForShutdownOnce() throws Exception {
        // A box that answers every request with no values at all.
        HttpServer box = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        box.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        box.start();
        try {
            Notbox notbox = Notbox.Stub.asInterface(service.onBind(new Intent("Notbox")));
            notbox.setUrl("http://127.0.0.1:" + box.getAddress().getPort());
            List<String> calls = Collections.synchronizedList(new ArrayList<String>());
            notbox.setShutdownListener(new NotboxShutdownListener.Stub() {
                public void doShutdown() { calls.add("shutdown"); }
            });
            notbox.relayControl(1, 1);
            waitUntil(() -> !calls.isEmpty());
            assertEquals(Arrays.asList("shutdown"), calls);
        } finally {
            box.stop(0);
        }
    }

    @Test
    public void wattboxAndNotboxThatNeverAnswerDoNotHoldUpTheirClients() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Wattbox wattbox = bindWattbox();
            Notbox notbox = bindNotbox();
            wattbox.setIp("127.0.0.1:" + silent.getLocalPort());
            wattbox.setAuthorization("admin", "secret");
            notbox.setUrl("http://127.0.0.1:" + silent.getLocalPort());
            // The next polls ask the silent address.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            Thread.sleep(200);

            Thread client = new Thread(() -> {
                try {
                    setUpWattbox(wattbox);
                    notbox.setUrl(notboxStandIn.getUrl());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            client.start();
            client.join(5000);
            assertFalse(client.isAlive());
            pollUntil(() -> wattbox.getStatus() != null && notbox.getStatus().failMax != 0);
            assertEquals("SN123", wattbox.getStatus().serial);
            assertEquals(3, notbox.getStatus().failMax);
        }
    }

    @Test
    public void monitoredDeviceListShowsWattboxAndNotbox() throws Exception {
        Wattbox wattbox = bindWattbox();
        Notbox notbox = bindNotbox();
        MonitoredDeviceList list = MonitoredDeviceList.Stub.asInterface(service.onBind(new Intent("MonitoredDeviceList")));
        // Neither has been given its address yet, so neither has a status.
        MonitoredDeviceData[] devices = list.getDevices();
        assertEquals(2, devices.length);
        assertEquals("1", devices[0].status);
        assertEquals("1", devices[1].status);

        setUpWattbox(wattbox);
        notbox.setUrl(notboxStandIn.getUrl());

        pollUntil(() -> wattbox.getStatus() != null && notbox.getStatus().failMax != 0);
        devices = list.getDevices();
        assertEquals("Wattbox", devices[0].name);
        assertEquals("0", devices[0].status);
        assertEquals(WattboxStatus.class.getName(), devices[0].valuesClass);
        assertEquals("SN123", ((WattboxStatus) devices[0].values).serial);
        assertEquals(120.0, ((WattboxStatus) devices[0].values).voltage, 0);
        assertEquals("Notbox", devices[1].name);
        assertEquals("0", devices[1].status);
        assertEquals(NotboxStatus.class.getName(), devices[1].valuesClass);
        assertEquals("nb-1", ((NotboxStatus) devices[1].values).id);
        assertEquals(3, ((NotboxStatus) devices[1].values).failMax);

        // The Wattbox's client lets go; the service goes on for the others.
        service.onUnbind(new Intent("Wattbox"));
        devices = list.getDevices();
        assertEquals(1, devices.length);
        assertEquals("Notbox", devices[0].name);
    }

    @Test
    public void starPrinterReportsStatusAndFirmwareAndPrints() throws Exception {
        printerStandIn = new StarPrinterStandIn("TSP143", "1.0");
        StarPrinter printer = StarPrinter.Stub.asInterface(service.onBind(new Intent("StarPrinter")));
        String port = StarPrinterStandIn.PORT_NAME;

        JsonObject status = JsonParser.parseString(printer.getPrinterStatus(port)).getAsJsonObject();
        assertFalse(status.get("offline").getAsBoolean());
        assertFalse(status.get("coverOpen").getAsBoolean());
        assertEquals(9, status.get("rawLength").getAsInt());
        assertEquals("Model Name:TSP143\nFirmware Version:1.0", printer.getFirmwareInfo(port));
        assertTrue(printer.send_command(port, 3000, "Receipt 42\n".getBytes(StandardCharsets.US_ASCII)));
        assertTrue(new String(printerStandIn.received(), StandardCharsets.ISO_8859_1).contains("Receipt 42\n"));

        printerStandIn.setCoverOpen(true);
        status = JsonParser.parseString(printer.getPrinterStatus(port)).getAsJsonObject();
        assertTrue(status.get("coverOpen").getAsBoolean());
        assertFalse(printer.send_command(port, 3000, "Receipt 43\n".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void starPrinterWhereNothingListensFails() throws Exception {
        StarPrinter printer = StarPrinter.Stub.asInterface(service.onBind(new Intent("StarPrinter")));

        assertFalse(printer.send_command(StarPrinterStandIn.PORT_NAME, 3000, new byte[] {'x'}));
        assertEquals("Failed to connect to printer", printer.getFirmwareInfo(StarPrinterStandIn.PORT_NAME));
    }
}
