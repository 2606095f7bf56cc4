// Stand-in for the payment-terminal SDK's AndroidTerminal: the terminal front end. Every callback
// goes to the listener that initialize named, posted to the main looper. initWithConfiguration signs
// the terminal in with its id and secret. initDevice connects to the terminal device: over USB, one
// that the UsbManager lists with permission; over Bluetooth, a bonded one. A sale waits for a card:
// presentCard is the hook that a test or run calls as the customer would. A refund goes against an
// earlier transaction's unique reference and needs no card. The host approves ("A") an amount above
// zero, a refund only with a reference, and declines ("D") the rest.
package com.elvevo.core.admin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.elvevo.core.CoreRefund;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;

import java.util.HashMap;
import java.util.function.Consumer;

public class AndroidTerminal {
    private static AndroidTerminal instance;

    private CoreAPIListener listener;
    private Context context;
    private boolean configured;
    private DeviceEnum device;
    private CoreSale pendingSale;
    private int transactionCount;

    public static synchronized AndroidTerminal getInstance() {
        if (instance == null)
            instance = new AndroidTerminal();
        return instance;
    }

    /**
     * Delivers to the listener named at the time of the call, so a callback still queued after
     * releaseResources or a new initialize reaches the one it was meant for.
     */
    private void post(final Consumer<CoreAPIListener> callback) {
        final CoreAPIListener target = this.listener;
        if (target == null)
            return;
        new Handler(Looper.getMainLooper()).post(() -> callback.accept(target));
    }

    /**
     * Names the listener and starts again: not signed in, no device, no sale waiting.
     */
    public void initialize(CoreAPIListener listener) {
        this.listener = listener;
        this.configured = false;
        this.device = null;
        this.pendingSale = null;
    }

    // The stand-in's host is the same in every mode, logs nothing and takes amounts as given, so
    // mode, log level and currency change nothing it answers.
    public void setMode(CoreMode mode) {
    }

    public void setLogLevel(LogLevel logLevel) {
    }

    public void setCurrency(Currency currency) {
    }

    public void initWithConfiguration(Context context, String terminalId, String secret) {
        this.context = context.getApplicationContext();
        if (terminalId == null || terminalId.isEmpty()) {
            post(target -> target.onError(CoreError.INVALID_CONFIGURATION, "No terminal id"));
            return;
        }
        if (secret == null || secret.isEmpty()) {
            post(target -> target.onError(CoreError.INVALID_CONFIGURATION, "No secret"));
            return;
        }
        this.configured = true;
        post(target -> target.onSettingsRetrieved(new CoreSettings()));
    }

    /**
     * deviceName picks the USB device by name or the Bluetooth device by address; null takes the
     * first one found.
     */
    public void initDevice(final DeviceEnum deviceEnum, DeviceConnectionType connectionType, String deviceName) {
        if (!this.configured) {
            post(target -> target.onError(CoreError.NOT_INITIALISED, "initWithConfiguration has not succeeded"));
            return;
        }
        String found = deviceEnum == DeviceEnum.NODEVICE ? null : findDevice(connectionType, deviceName);
        if (found == null) {
            post(CoreAPIListener::onDeviceConnectionError);
            return;
        }
        this.device = deviceEnum;
        final HashMap<String, String> details = new HashMap<>();
        details.put("connectionType", connectionType.name());
        details.put("device", found);
        post(target -> target.onDeviceConnected(deviceEnum, details));
    }

    private String findDevice(DeviceConnectionType connectionType, String deviceName) {
        if (connectionType == DeviceConnectionType.USB_CDC) {
            UsbManager usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
            for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                if ((deviceName == null || deviceName.equals(usbDevice.getDeviceName())) && usbManager.hasPermission(usbDevice))
                    return usbDevice.getDeviceName();
            }
            return null;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return null;
        for (BluetoothDevice bluetoothDevice : adapter.getBondedDevices()) {
            if (deviceName == null || deviceName.equals(bluetoothDevice.getAddress()))
                return bluetoothDevice.getAddress();
        }
        return null;
    }

    private String nextUniqueRef() {
        return String.format("%010d", ++this.transactionCount);
    }

    /**
     * The sale waits for presentCard.
     */
    public void processSale(CoreSale sale) {
        if (this.device == null) {
            post(target -> target.onError(CoreError.NOT_CONNECTED, "No device is connected"));
            return;
        }
        this.pendingSale = sale;
    }

    /**
     * The customer presents a card to the terminal; the waiting sale goes to the host and its
     * response follows. Returns false when no sale waits for a card.
     */
    public boolean presentCard(String cardNumber, String expiryDate) {
        CoreSale sale = this.pendingSale;
        if (sale == null)
            return false;
        this.pendingSale = null;
        StringBuilder maskedNumber = new StringBuilder();
        for (int i = 0; i < cardNumber.length(); i++)
            maskedNumber.append(i < cardNumber.length() - 4 ? '*' : cardNumber.charAt(i));
        final CoreSaleResponse response = new CoreSaleResponse(sale.getAmount().signum() > 0 ? "A" : "D", nextUniqueRef(), maskedNumber.toString(), expiryDate);
        post(target -> target.onSaleResponse(response));
        return true;
    }

    public void processRefund(CoreRefund refund) {
        if (this.device == null) {
            post(target -> target.onError(CoreError.NOT_CONNECTED, "No device is connected"));
            return;
        }
        boolean approved = refund.getAmount().signum() > 0 && refund.getUniqueRef() != null && !refund.getUniqueRef().isEmpty();
        final CoreRefundResponse response = new CoreRefundResponse(approved ? "A" : "D", nextUniqueRef(), null, null);
        post(target -> target.onRefundResponse(response));
    }

    /**
     * Drops the sale that waits for a card, without a response.
     */
    public void cancelTransaction() {
        this.pendingSale = null;
    }

    public void disconnectDevice() {
        final DeviceEnum disconnected = this.device;
        this.device = null;
        this.pendingSale = null;
        if (disconnected != null)
            post(target -> target.onDeviceDisconnected(disconnected));
    }

    public void releaseResources() {
        this.listener = null;
        this.context = null;
        this.configured = false;
        this.device = null;
        this.pendingSale = null;
    }
}
