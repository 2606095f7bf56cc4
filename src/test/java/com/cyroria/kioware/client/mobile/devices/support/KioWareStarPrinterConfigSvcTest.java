package com.cyroria.kioware.client.mobile.devices.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.cyroria.kioware.client.mobile.devices.StarPrinterConfig;
import com.cyroria.kioware.client.mobile.devices.StarPrinterConfigListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The Star SDK lists paired Bluetooth printers (played by Robolectric's Bluetooth shadows) and
 * searches the network; in the tests' loopback-only namespace the network search finds nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class KioWareStarPrinterConfigSvcTest {

    private static class Recorder extends StarPrinterConfigListener.Stub {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void found(String portName) throws RemoteException {
            events.add(portName);
        }

        @Override
        public void done() throws RemoteException {
            events.add("done");
            done.countDown();
        }
    }

    private static List<String> listDevices(Recorder recorder) throws Exception {
        Intent intent = new Intent("com.cyroria.kioware.client.mobile.devices.StarPrinterConfig");
        KioWareStarPrinterConfigSvc service =
                Robolectric.buildService(KioWareStarPrinterConfigSvc.class, intent).create().get();
        StarPrinterConfig config = StarPrinterConfig.Stub.asInterface(service.onBind(intent));
        config.getDeviceList(recorder);
        recorder.done.await(30, TimeUnit.SECONDS);
        return recorder.events;
    }

    private static void pairPrinter(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(address);
        shadowOf(printer).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    @Test
    public void reportsThePairedPrinterThenDone() throws Exception {
        // The SDK lists paired devices with a Star Micronics address (00:11:62 is one of its blocks).
        pairPrinter("00:11:62:0A:0B:0C", "TSP143");

        assertEquals(Arrays.asList("BT:TSP143", "done"), listDevices(new Recorder()));
    }

    @Test
    public void aFailureInASearchIsLoggedAndDoneStillComes() throws Exception {
        pairPrinter("00:11:62:0A:0B:0C", "TSP143");
        Recorder failing = new Recorder() {
            @Override
            public void found(String portName) throws RemoteException {
                throw new RemoteException("client gone");
            }
        };

        assertEquals(Arrays.asList("done"), listDevices(failing));
        ShadowLog.LogItem logged = ShadowLog.getLogsForTag(DeviceLibUtils.TAG).get(0);
        assertEquals(Log.ERROR, logged.type);
        assertEquals("client gone", logged.throwable.getMessage());
    }
}
