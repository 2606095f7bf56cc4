/*
 * Answers a USB driver under test as a fake device. attach stores the reply callback, drops any
 * queued bytes, builds a UsbDevice with one vendor-specific interface and registers it with the
 * shadow UsbManager. Host writes reach the callback through bulkTransfer. The callback's replies
 * join the queue that send also fills, and host reads drain that queue in order, at most the
 * requested length at a time. The device and the queue are static, so all connections share one
 * device and a later attach replaces it.
 */
package com.cyroria.kioware.client.mobile.devices.support;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Plays a USB device's side in tests (use with {@code @Config(shadows = UsbTestDevice.class)}).
 * Robolectric's connection shadow sends every bulk transfer out; this one answers each OUT transfer
 * with the device's reply and hands what the device sent to the IN transfers (-1 while there is
 * nothing, as a timed-out read).
 */
@Implements(UsbDeviceConnection.class)
public class UsbTestDevice extends ShadowUsbDeviceConnection {

    /** The device: its reply to the bytes the host wrote. */
    public interface Device {
        byte[] answer(byte[] written);
    }

    /**
     * Read without a null check on every OUT transfer, so attach must run before the host writes.
     */
    private static Device device;
    /**
     * Bytes the device has produced and the host has not read yet, oldest first; its monitor also
     * guards device.
     */
    private static final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /** Attaches a device with one interface (bulk IN 0x81, bulk OUT 0x02), with permission. */
    public static UsbDevice attach(int vendorId, int productId, Device answering) {
        synchronized (pending) {
            device = answering;
            pending.reset();
        }
        UsbInterface usbInterface = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "maker", "product", "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // true grants permission up front, so opening the device needs no permission request.
        shadowOf(manager).addOrUpdateUsbDevice(usbDevice, true);
        return usbDevice;
    }

    /** Bytes the device sends on its own. */
    public static void send(byte[] bytes) {
        synchronized (pending) {
            pending.write(bytes, 0, bytes.length);
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        synchronized (pending) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                // send re-enters the monitor already held here, which Java permits; the full
                // length is reported as written and the reply waits for later IN reads.
                send(device.answer(Arrays.copyOfRange(buffer, offset, offset + length)));
                return length;
            }
            byte[] sent = pending.toByteArray();
            if (sent.length == 0) {
                // The timeout is never waited out: an empty queue returns at once.
                return -1;
            }
            int count = Math.min(length, sent.length);
            System.arraycopy(sent, 0, buffer, offset, count);
            // With 100 bytes queued and length 64, 64 are copied out and the last 36 are written
            // back as the new queue for the next read.
            pending.reset();
            pending.write(sent, count, sent.length - count);
            return count;
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
