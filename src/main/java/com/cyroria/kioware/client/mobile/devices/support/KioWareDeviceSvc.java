/*
 * Android bound service that gives client processes access to many kinds of attached or networked
 * devices, with one binder per kind. onBind reads the device kind from the bind intent and raises
 * that kind's reference count. For some kinds it also builds the device object on the first bind.
 * onUnbind lowers the count and, at zero, closes or disposes that device where the code does so.
 * Each kind guards its state with its own lock object, and most binder methods forward straight to
 * a device object. After any unbind, once every count is zero the service stops itself and ends
 * the process.
 */
package com.cyroria.kioware.client.mobile.devices.support;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;
import com.cyroria.kioware.client.mobile.devices.BTDevice;
import com.cyroria.kioware.client.mobile.devices.BTDeviceDataReceived;
import com.cyroria.kioware.client.mobile.devices.CardEaseMobileTypes;
import com.cyroria.kioware.client.mobile.devices.CreditCallCardEase;
import com.cyroria.kioware.client.mobile.devices.DeviceTypes;
import com.cyroria.kioware.client.mobile.devices.EMV;
import com.cyroria.kioware.client.mobile.devices.EMVListener;
import com.cyroria.kioware.client.mobile.devices.GPIO;
import com.cyroria.kioware.client.mobile.devices.GPIOChangeListener;
import com.cyroria.kioware.client.mobile.devices.IACSACR122U;
import com.cyroria.kioware.client.mobile.devices.IACSACR122UCardPresentChanged;
import com.cyroria.kioware.client.mobile.devices.IMagTekuDynamo;
import com.cyroria.kioware.client.mobile.devices.IMagTekuDynamoDataReceived;
import com.cyroria.kioware.client.mobile.devices.KWChromecast;
import com.cyroria.kioware.client.mobile.devices.MagTekuDynamoData;
import com.cyroria.kioware.client.mobile.devices.MonitoredDeviceData;
import com.cyroria.kioware.client.mobile.devices.MonitoredDeviceList;
import com.cyroria.kioware.client.mobile.devices.NFCTagTypes;
import com.cyroria.kioware.client.mobile.devices.Notbox;
import com.cyroria.kioware.client.mobile.devices.NotboxChangeListener;
import com.cyroria.kioware.client.mobile.devices.NotboxCloseListener;
import com.cyroria.kioware.client.mobile.devices.NotboxShutdownListener;
import com.cyroria.kioware.client.mobile.devices.NotboxStatus;
import com.cyroria.kioware.client.mobile.devices.OPN2002;
import com.cyroria.kioware.client.mobile.devices.OPN2002DataReceived;
import com.cyroria.kioware.client.mobile.devices.ProxSonar;
import com.cyroria.kioware.client.mobile.devices.ProxSonarWithinRangeListener;
import com.cyroria.kioware.client.mobile.devices.RapidDoc;
import com.cyroria.kioware.client.mobile.devices.StarPrinter;
import com.cyroria.kioware.client.mobile.devices.USBOpenListener;
import com.cyroria.kioware.client.mobile.devices.Wattbox;
import com.cyroria.kioware.client.mobile.devices.WattboxChangeListener;
import com.cyroria.kioware.client.mobile.devices.WattboxStatus;
import com.cyroria.kioware.client.mobile.devices.support.chromecast.KWChromecastMain;
import com.cyroria.kioware.client.mobile.devices.support.emv.CardEaseDevice;
import com.cyroria.kioware.client.mobile.devices.support.emv.EMVDevice;
import com.cyroria.kioware.client.mobile.devices.support.emv.EMVParameters;
import com.cyroria.kioware.client.mobile.devices.support.emv.EMVTransaction;
import com.cyroria.kioware.client.mobile.devices.support.emv.GoChipDevice;
import com.cyroria.kioware.client.mobile.devices.support.gpio.ArduinoGPIOBoard;
import com.cyroria.kioware.client.mobile.devices.support.gpio.JR3399GPIO;
import com.cyroria.kioware.client.mobile.devices.support.gpio.NumatoGPIOBoard;
import com.cyroria.kioware.client.mobile.devices.support.gpio.TinkerBoardGPIO;
import com.cyroria.kioware.client.mobile.devices.support.notbox.NotboxDevice;
import com.cyroria.kioware.client.mobile.devices.support.rapiddoc.RapidDocDevice;
import com.cyroria.kioware.client.mobile.devices.support.star.StarPrinterFunctions;
import com.cyroria.kioware.client.mobile.devices.support.wattbox.WattboxDevice;
import com.google.gson.Gson;
import com.magtek.mobile.android.mtlib.MTConnectionType;
import com.magtek.mobile.android.mtlib.MTSCRA;
import com.starmicronics.stario.StarPrinterStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All binders are fields created with the service instance, so they exist before any bind; the
 * device objects behind most of them are created lazily in onBind and stay null until then.
 */
public class KioWareDeviceSvc extends Service {

    /**
     * Guards mMonitoredDevices; onBind and onUnbind take it nested inside the lock of the device
     * kind being added or removed, and getDevices takes it alone.
     */
    private final Object mMonitoredDeviceLock = new Object();
    /**
     * Counts live binds of the monitored-device list; nothing is built or closed for it, and the
     * count only feeds the stop-the-service check at the end of onUnbind.
     */
    private final AtomicInteger mMonitoredDeviceRefCount = new AtomicInteger(0);
    /**
     * Devices whose status the list binder reports; an entry is added on the first bind of each of
     * the two monitored kinds and removed on that kind's last unbind.
     */
    private ArrayList<MonitoredDevice> mMonitoredDevices = new ArrayList<MonitoredDevice>();
    /**
     * getDevices builds a snapshot array under the lock, so a concurrent bind or unbind cannot
     * change the list size between sizing the array and filling it.
     */
    private MonitoredDeviceList.Stub mMonitoredDeviceBinder = new MonitoredDeviceList.Stub() {
        @Override
        public MonitoredDeviceData[] getDevices() throws RemoteException {
            synchronized (mMonitoredDeviceLock) {
                MonitoredDeviceData[] datas = new MonitoredDeviceData[mMonitoredDevices.size()];
                for(int i = 0; i < mMonitoredDevices.size(); i++) {
                    datas[i] = mMonitoredDevices.get(i).getMonitoredDeviceData();
                }
                return datas;
            }
        }
    };

    /**
     * Single client callback for card data; replaced by setOnDataReceivedListener and set to null
     * on the last unbind of this kind.
     */
    private IMagTekuDynamoDataReceived mDataReceivedListener = null;
    /**
     * Single client callback for card presence; the reader state listener checks it when an event
     * arrives, so a null value silences events without removing that listener.
     */
    private IACSACR122UCardPresentChanged mCardPresentChangedListener = null;
    /**
     * Guards the reader library object, mType and the data listener; each interface method of the
     * binder below, the message callback and the posted open runnable take it.
     */
    private final Object mMTuDLock = new Object();
    /**
     * Bind count; the last unbind clears the data listener and closes the reader.
     */
    private final AtomicInteger mMTuDRefCount = new AtomicInteger(0);

    /**
     * Opening is asynchronous: each open method records the connection type under the lock and
     * openDevice posts the real open to the main thread. Card results arrive later as messages on
     * mHandler.
     */
    private final IMagTekuDynamo.Stub mMTuDBinder = new IMagTekuDynamo.Stub() {

        // Connection type used by the next posted open; reported as its ordinal by getDeviceType
        // and copied into each data record as ReaderType.
        private MTConnectionType mType = MTConnectionType.Unknown;

        // Runs the actual open on the main thread's looper.
        private Handler mainHandler = new Handler(Looper.getMainLooper());

        // Receives events from the reader library. It is created with no explicit looper, so it
        // uses the looper of the thread that constructs the service. Only message code 2 is acted
        // on; other codes fall through.
        private final Handler mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                synchronized (mMTuDLock) {

                    switch(msg.what) {
                        case 2: // card data event
                            // A record is built only when the event carries an object and a client
                            // listener is set; otherwise the event is dropped.
                            if(msg.obj != null && mDataReceivedListener != null) {
                                // Every field is read back from the library's current state
                                // through its getters, not from msg.obj.
                                MagTekuDynamoData data = new MagTekuDynamoData();
                                data.EncryptionStatus = mMTSCRA.getEncryptionStatus();
                                data.SDKVersion = mMTSCRA.getSDKVersion();
                                data.ReaderType = mType.ordinal();
                                data.TrackStatus = mMTSCRA.getTrackDecodeStatus();
                                data.KSN = mMTSCRA.getKSN();
                                data.MaskedTracks = mMTSCRA.getMaskedTracks();
                                data.Track1Masked = mMTSCRA.getTrack1Masked();
                                data.Track2Masked = mMTSCRA.getTrack2Masked();
                                data.Track3Masked = mMTSCRA.getTrack3Masked();
                                data.Track1Encrypted = mMTSCRA.getTrack1();
                                data.Track2Encrypted = mMTSCRA.getTrack2();
                                data.Track3Encrypted = mMTSCRA.getTrack3();
                                data.TrackDecodeStatus = mMTSCRA.getTrackDecodeStatus();
                                data.MagnePrintEncrypted = mMTSCRA.getMagnePrint();
                                data.MagnePrintStatus = mMTSCRA.getMagnePrintStatus();
                                // Print and PrintStatus duplicate the encrypted print and its
                                // status.
                                data.Print = data.MagnePrintEncrypted;
                                data.PrintStatus = data.MagnePrintStatus;
                                data.CardIIN = mMTSCRA.getCardIIN();
                                data.CardName = mMTSCRA.getCardName();
                                data.CardLast4 = mMTSCRA.getCardLast4();
                                data.CardExpDate = mMTSCRA.getCardExpDate();
                                data.CardSvcCode = mMTSCRA.getCardServiceCode();
                                data.CardPANLength = mMTSCRA.getCardPANLength();
                                data.DeviceSerial = mMTSCRA.getDeviceSerial();
                                data.SessionID = mMTSCRA.getSessionID();
                                data.CardStatus = mMTSCRA.getCardStatus();
                                data.FirmwarePartnumber = mMTSCRA.getFirmware();
                                data.MagTekSN = mMTSCRA.getMagTekDeviceSerial();
                                data.TLVVersion = mMTSCRA.getTLVVersion();
                                data.HashCode = mMTSCRA.getHashCode();
                                data.CardDataCRC = mMTSCRA.getCardDataCRC();
                                // ResponseLength is the character length of the response string,
                                // read before the string itself is stored.
                                data.ResponseLength = mMTSCRA.getResponseData().length();
                                data.ResponseRaw = mMTSCRA.getResponseData();

                                // The listener lives in another process; a RemoteException is
                                // logged and this event is lost.
                                try {
                                    mDataReceivedListener.onDataReceived(data);
                                } catch (RemoteException e) {
                                    DeviceLibUtils.LogErr(e);
                                }

                                // Drops the message's reference to the event object once it has
                                // been handled.
                                msg.obj = null;
                            }
                            break;
                    }

                    // Returning false lets the Handler's own handleMessage run as well.
                    return false;
                }
            }
        });

        // Field initialisers run in order, so mHandler is already set when the library object is
        // built with it, and the library's events come back through the callback above.
        private final MTSCRA mMTSCRA = new MTSCRA(KioWareDeviceSvc.this,mHandler);

        // Each open method has the same shape: set mType under the lock, then post the open; the
        // Bluetooth-style variants pass the caller's address unchanged.
        @Override
        public boolean openBLEDevice(final String BTAddress){
            synchronized (mMTuDLock) {
                mType = MTConnectionType.BLE;
                return openDevice(BTAddress);
            }
        }

        @Override
        public boolean openBLEEMVDevice(final String BTAddress) throws RemoteException {
            synchronized (mMTuDLock) {
                mType = MTConnectionType.BLEEMV;
                return openDevice(BTAddress);
            }
        }

        @Override
        public boolean openBLEEMVTDevice(final String BTAddress) {
            synchronized (mMTuDLock) {
                mType = MTConnectionType.BLEEMVT;
                return openDevice(BTAddress);
            }
        }

        @Override
        public boolean openBluetoothDevice(final String BTAddress) throws RemoteException {
            synchronized (mMTuDLock) {
                mType = MTConnectionType.Bluetooth;
                return openDevice(BTAddress);
            }
        }

        @Override
        public boolean openAudioDevice() throws RemoteException {
            synchronized (mMTuDLock) {
                mType = MTConnectionType.Audio;
                // An audio connection takes no address, so an empty string is passed.
                return openDevice("");
            }
        }

        @Override
        public boolean openUSBDevice() throws RemoteException {
            synchronized (mMTuDLock) {
                mType = MTConnectionType.USB;
                // Scans attached USB devices for the first with vendor id 2049 and uses its device
                // name as the address; when none matches, the address stays null and the open is
                // still posted.
                UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> usbDevices = manager.getDeviceList();
                String name = null;
                for (UsbDevice dev : usbDevices.values()) {
                    if (dev.getVendorId() == 2049) {
                        name = dev.getDeviceName();
                        break;
                    }
                }
                return openDevice(name);
            }
        }

        // Returns true as soon as the runnable is posted; the open's outcome is not reported back,
        // and an exception is only logged. mType is read when the runnable runs, so a further open
        // call before then changes the type used. A reader already connected is left as it is.
        private boolean openDevice(final String address) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mMTuDLock) {
                        try {
                            if (!isDeviceConnected()) {
                                mMTSCRA.setConnectionType(mType);
                                mMTSCRA.setAddress(address);
                                mMTSCRA.setConnectionRetry(true);
                                mMTSCRA.openDevice();
                            }
                        } catch (Exception e) {
                            DeviceLibUtils.LogErr(e);
                        }
                    }
                }
            });
            return true;
        }

        // Does nothing when the reader is not connected; also called on the last unbind.
        @Override
        public void closeDevice() throws RemoteException {
            synchronized (mMTuDLock) {
                if(!isDeviceConnected()) {
                    return;
                }
                mMTSCRA.closeDevice();
            }
        }

        @Override
        public boolean isDeviceConnected() throws RemoteException {
            synchronized (mMTuDLock) {
                return mMTSCRA.isDeviceConnected();
            }
        }

        // Callers without the DEVICE_ACCESS permission are ignored silently and the current
        // listener stays in place; passing null clears it.
        @Override
        public void setOnDataReceivedListener(IMagTekuDynamoDataReceived listener) throws RemoteException {
            synchronized (mMTuDLock) {
                if (checkPermission(Manifest.permission.DEVICE_ACCESS, getCallingPid(), getCallingUid()) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                mDataReceivedListener = listener;
            }
        }

        @Override
        public long getBatteryLevel() throws RemoteException {
            synchronized (mMTuDLock) {
                return mMTSCRA.getBatteryLevel();
            }
        }

        @Override
        public int getDeviceType() throws RemoteException {
            synchronized (mMTuDLock) {
                return mType.ordinal();
            }
        }

        @Override
        public String getFirmware() throws RemoteException {
            synchronized (mMTuDLock) {
                return mMTSCRA.getFirmware();
            }
        }

        @Override
        public String getMagTekDeviceSerial() throws RemoteException {
            synchronized (mMTuDLock) {
                return mMTSCRA.getDeviceSerial();
            }
        }

        @Override
        public String getSDKVersion() throws RemoteException {
            synchronized (mMTuDLock) {
                return mMTSCRA.getSDKVersion();
            }
        }
    };

    /**
     * Guards mManager, mReader and the card-reader binder; the detach receiver and the runnable
     * posted by the state listener take it as well.
     */
    private final Object mACSACR122ULock = new Object();
    /**
     * Bind count; the first bind creates mManager and mReader and registers the detach receiver,
     * and the last unbind clears the presence listener, closes the reader and unregisters the
     * receiver.
     */
    private final AtomicInteger mACSACR122URefCount = new AtomicInteger(0);

    /**
     * Both this and mReader stay null until the first bind of this kind; the receiver and binder
     * use them without a null check.
     */
    private UsbManager mManager;
    private Reader mReader;

    /**
     * Registered only while this kind is bound. On a USB detach it closes the reader if the
     * detached device is the one mReader holds; other devices are ignored.
     */
    private final BroadcastReceiver mACSACR122UReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (mACSACR122ULock) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // UsbDevice.equals returns false for null, so nothing is closed when the
                    // reader holds no device.
                    if (device != null && device.equals(mReader.getDevice())) {
                        // Close reader
                        try {
                            mACSACR122UBinder.closeDevice();
                        } catch (RemoteException e) {
                            DeviceLibUtils.LogErr(e);
                        }
                    }
                }
            }
        }
    };

    /**
     * Each interface method holds mACSACR122ULock, so commands to the reader run one at a time.
     * Card commands are built as byte arrays and sent with transmitEscape; replies carry two
     * status bytes, and 0x90 0x00 is taken as success.
     */
    private final IACSACR122U.Stub mACSACR122UBinder = new IACSACR122U.Stub() {

        // Bound to the looper of the thread that constructs the service; presence callbacks are
        // posted here so the client call runs on that looper, not inside the reader library's
        // state callback.
        private final Handler mHandler = new Handler();

        // Cache for the current tag: index 0 holds the last UID and index 1 the ATR read for it.
        // getUID drops the ATR whenever a different UID appears, so getATR reuses an ATR only for
        // the same tag.
        private final byte[][] lastTagInfo = new byte[2][];

        @Override
        public boolean isDeviceAttached() throws RemoteException {
            synchronized (mACSACR122ULock) {
                for(UsbDevice device:mManager.getDeviceList().values()) {
                    if(mReader.isSupported(device)) {
                        if(mManager.hasPermission(device)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }

        @Override
        public boolean openDevice() throws RemoteException {
            synchronized (mACSACR122ULock) {
                closeDevice();
                for(UsbDevice device:mManager.getDeviceList().values()) {
                    if(mReader.isSupported(device)) {
                        if(mManager.hasPermission(device)) {
                            mReader.open(device);
                            return true;
                        }
                    }
                }
                return false;
            }
        }

        @Override
        public boolean isDeviceOpened() throws RemoteException {
            synchronized (mACSACR122ULock) {
                return mReader.isOpened();
            }
        }

        @Override
        public void closeDevice() throws RemoteException {
            synchronized (mACSACR122ULock) {
                mReader.close();
            }
        }

        @Override
        public String getReaderName() throws RemoteException {
            synchronized (mACSACR122ULock) {
                return mReader.getReaderName();
            }
        }

        // Reads slot 0 only; every command in this binder addresses slot 0.
        @Override
        public int getCardState() throws RemoteException {
            synchronized (mACSACR122ULock) {
                return mReader.getState(0);
            }
        }

        @Override
        public boolean setBeepOnRead(boolean on) throws RemoteException {
            synchronized (mACSACR122ULock) {
                byte[] cmd = new byte[] {
                        (byte) 0xFF, (byte) 0x00, (byte) 0x52, (byte) (on ? 0xFF : 0x00), (byte) 0x00
                };
                try {
                    byte[] resp = transmitEscape(cmd);
                    if (resp == null || resp.length < 2) {
                        return false;
                    }
                    byte SW1 = resp[0];
                    switch (SW1) {
                        case (byte) 0x90:
                            return true;
                        default:
                            return false;
                    }
                } catch (Throwable e) {
                    DeviceLibUtils.LogErr(e);
                    return false;
                }
            }
        }

        @Override
        public byte[] getUID() throws RemoteException {
            synchronized (mACSACR122ULock) {
                byte[] command = new byte[] { (byte) 0xFF, (byte) 0xCA, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
                byte[] resp = transmitEscape(command);
                // A reply of two bytes or fewer carries no UID, so the cache is cleared and null
                // is returned. Example: a 6-byte reply yields a 4-byte UID.
                if (resp == null || (resp.length - 2) <= 0) {
                    lastTagInfo[0] = lastTagInfo[1] = null;
                    return null;
                }
                byte SW1 = resp[resp.length - 2];
                byte SW2 = resp[resp.length - 1];

                // With first status byte 0x90, the prefix is taken as the UID whatever the second
                // byte is.
                switch (SW1) {
                    case (byte) 0x90:
                        byte[] UID = Arrays.copyOf(resp, resp.length - 2);
                        if (!Arrays.equals(UID, lastTagInfo[0])) {
                            lastTagInfo[1] = null;
                        }
                        lastTagInfo[0] = UID;
                        return UID;
                    default:
                        // With any other first status byte, a second byte of 0x00 still yields a
                        // UID; any other second byte clears the cache and returns null.
                        if (SW2 != (byte) 0x00) {
                            lastTagInfo[0] = lastTagInfo[1] = null;
                            return null;
                        }
                        byte[] UID1 = Arrays.copyOf(resp, resp.length - 2);
                        if (!Arrays.equals(UID1, lastTagInfo[0])) {
                            lastTagInfo[1] = null;
                        }
                        lastTagInfo[0] = UID1;
                        return UID1;
                }
            }
        }

        @Override
        public byte[] getATR() throws RemoteException {
            synchronized (mACSACR122ULock) {
                byte[] UID = getUID();
                if (Arrays.equals(UID, lastTagInfo[0]) && lastTagInfo[1] != null && lastTagInfo[1].length > 0) {
                    // We already have this ATR.
                    return lastTagInfo[1];
                }
                try {
                    // Powers slot 0 before the ATR is read; a ReaderException is logged and null
                    // is returned.
                    mReader.power(0, 2);
                } catch (ReaderException e) {
                    DeviceLibUtils.LogErr(e);
                    return null;
                }
                byte[] ATR = mReader.getAtr(0);
                if (ATR == null || ATR.length == 0) {
                    return null;
                }
                // The last ATR byte must equal the XOR of bytes 1 through length minus 2. Example:
                // for a 20-byte ATR, bytes 1 to 18 are XORed and compared with byte 19. A mismatch
                // returns null and leaves the cache unchanged.
                if (!doXOR(ATR, 1, ATR.length - 2, ATR[ATR.length - 1])) {
                    return null;
                }
                // Cached only after the check passes, paired with the UID that getUID has just
                // stored.
                lastTagInfo[1] = ATR;
                return ATR;
            }
        }

        @Override
        public NFCTagTypes getTagType() throws RemoteException {
            synchronized (mACSACR122ULock) {
                byte[] ATR = getATR();

                if(ATR == null) {
                    return NFCTagTypes.Unknown;
                }
                if (ATR.length < 3) {
                    return NFCTagTypes.Unknown;
                }

                // Number of historical bytes, which start at the 4th byte.
                int hbLen = ATR[1] & 0x0f;
                // The ATR must be exactly the historical bytes plus five more. Example: ATR[1] =
                // 0x8F gives hbLen 15, so the ATR must be 20 bytes long and hb is ATR[4] through
                // ATR[18].
                if (ATR.length != hbLen + 5) {
                    return NFCTagTypes.Unknown;
                }

                byte[] hb = Arrays.copyOfRange(ATR, 4, hbLen + 4);
                // Fewer than six historical bytes leave no room for the two bytes read next.
                if (hb.length < 6) {
                    return NFCTagTypes.Unknown;
                }
                // Takes the 6th and 5th bytes from the end of hb. Continuing the example, tagInfo
                // is hb[9] and hb[10], which are ATR[13] and ATR[14].
                byte[] tagInfo = Arrays.copyOfRange(hb, hb.length - 6, hb.length - 4);

                // A first byte of 0xF0 or 0x00 selects a table keyed on the second byte; any other
                // first byte gives Unknown.
                switch (tagInfo[0]) {
                    case (byte) 0xF0: switch (tagInfo[1]) {
                        case (byte) 0x04: return NFCTagTypes.Topaz;
                        case (byte) 0x11: return NFCTagTypes.FeliCa212K;
                        case (byte) 0x12: return NFCTagTypes.FeliCa424K;
                        default: return NFCTagTypes.Unknown;
                    } case (byte) 0x00: switch (tagInfo[1]) {
                        case (byte) 0x01: return NFCTagTypes.Mifare1K;
                        case (byte) 0x02: return NFCTagTypes.Mifare4K;
                        case (byte) 0x03: return NFCTagTypes.MifareUL;
                        case (byte) 0x26: return NFCTagTypes.MifareMini;
                        default: return NFCTagTypes.Unknown;
                    }
                    default: return NFCTagTypes.Unknown;
                }
            }
        }

        @Override
        public boolean loadAuthKeyA(byte[] key) throws RemoteException {
            synchronized (mACSACR122ULock) {
                return setAuthKey(key, 0x01);
            }
        }

        @Override
        public boolean loadAuthKeyB(byte[] key) throws RemoteException {
            synchronized (mACSACR122ULock) {
                return setAuthKey(key, 0x02);
            }
        }

        // Needs type 1 or 2 and a key of exactly six bytes; anything else returns false without
        // sending a command.
        private boolean setAuthKey(byte[] key, int type) throws RemoteException {
            synchronized (mACSACR122ULock) {
                if (type != 0x01 && type != 0x02) {
                    return false;
                }
                if (key == null || key.length != 6) {
                    return false;
                }

                byte[] command = new byte[] { (byte) 0xFF, // Class (pseudo)
                        (byte) 0x82, // INS
                        (byte) 0x00, // P1
                        (byte) (type - 1), // P2
                        (byte) 0x06, // Length
                        key[0], // Key
                        key[1], // Key
                        key[2], // Key
                        key[3], // Key
                        key[4], // Key
                        key[5], // Key
                };

                // Success is a reply of exactly two bytes, 0x90 then 0x00; a longer reply counts
                // as failure.
                byte[] resp = transmitEscape(command);
                if (resp == null || resp.length != 2) {
                    return false;
                }
                byte SW1 = resp[0];
                byte SW2 = resp[1];

                switch (SW1) {
                    case (byte) 0x90:
                        switch (SW2) {
                            case (byte) 0x00:
                                return true;
                            default:
                                return false;
                        }
                    default:
                        return false;
                }
            }
        }

        @Override
        public boolean authenticateBlockWithKeyA(int block) throws RemoteException {
            synchronized (mACSACR122ULock) {
                return authenticateBlock((byte) block, (byte) 0x60, (byte) 0x01);
            }
        }

        @Override
        public boolean authenticateBlockWithKeyB(int block) throws RemoteException {
            synchronized (mACSACR122ULock) {
                return authenticateBlock((byte) block, (byte) 0x61, (byte) 0x02);
            }
        }

        // Builds a ten-byte command: five header bytes, then five data bytes carrying the block,
        // the key type and the key slot (keyNum minus one). A key must already be loaded in that
        // slot; success is a two-byte 0x90 0x00 reply.
        private boolean authenticateBlock(byte block, byte type, byte keyNum)
                throws RemoteException {
            synchronized (mACSACR122ULock) {
                if (keyNum != 0x01 && keyNum != 0x02) {
                    return false;
                }

                byte[] command = new byte[] { (byte) 0xFF, (byte) 0x86, (byte) 0x00, (byte) 0x00, (byte) 0x05,
                        (byte) 0x01, (byte) 0x00, block, type, (byte) (keyNum - 1) };

                byte[] resp = transmitEscape(command);
                if (resp == null || resp.length != 2) {
                    return false;
                }
                byte SW1 = resp[0];
                byte SW2 = resp[1];

                switch (SW1) {
                    case (byte) 0x90:
                        switch (SW2) {
                            case (byte) 0x00:
                                return true;
                            default:
                                return false;
                        }
                    default:
                        return false;
                }
            }
        }

        @Override
        public boolean readBlock(int block, byte[] block32Bytes) throws RemoteException {
            synchronized (mACSACR122ULock) {
                if (block32Bytes == null || block32Bytes.length == 0) {
                    return false;
                }

                byte[] command = new byte[] { (byte) 0xFF, // Class (pseudo)
                        (byte) 0xB0, // INS
                        (byte) 0x00, // P1
                        (byte) block, // P2
                        (byte) block32Bytes.length // Len
                };


                byte[] resp = transmitEscape(command);
                if (resp == null || resp.length < 2) {
                    return false;
                }

                // The status bytes are read from the end because the data comes first.
                byte SW1 = resp[resp.length - 2];
                byte SW2 = resp[resp.length - 1];

                switch (SW1) {
                    case (byte) 0x90:
                        switch (SW2) {
                            case (byte) 0x00: {
                                // Success, the response is the block data.
                                Arrays.fill(block32Bytes, (byte) 0x00);
                                for (int i = 0; i < resp.length - 2 && i < block32Bytes.length; i++) {
                                    block32Bytes[i] = resp[i];
                                }
                                return true;
                            }
                            default:
                                return false;
                        }
                    default:
                        return false;
                }
            }
        }

        @Override
        public boolean writeBlock(int blockNumber, byte[] block32Bytes) throws RemoteException {
            synchronized (mACSACR122ULock) {
                if (block32Bytes == null || block32Bytes.length == 0) {
                    return false;
                }

                ByteBuffer blBuf = ByteBuffer.allocate(5 + block32Bytes.length);
                blBuf.put((byte) 0xFF);
                blBuf.put((byte) 0xD6);
                blBuf.put((byte) 0x00);
                blBuf.put((byte) blockNumber);
                blBuf.put((byte) block32Bytes.length);
                blBuf.put(block32Bytes);

                byte[] command = blBuf.array();

                byte[] resp = transmitEscape(command);
                // Success is an exact two-byte 0x90 0x00 reply.
                if (resp == null || resp.length != 2) {
                    return false;
                }
                byte SW1 = resp[0];
                byte SW2 = resp[1];

                switch (SW1) {
                    case (byte) 0x90:
                        switch (SW2) {
                            case (byte) 0x00:
                                return true;
                            default:
                                return false;
                        }
                    default:
                        return false;
                }
            }
        }

        @Override
        public byte[] transmit(byte[] apdu) throws RemoteException {
            synchronized (mACSACR122ULock) {
                return control(0, apdu);
            }
        }

        @Override
        public byte[] transmitEscape(byte[] apdu) throws RemoteException {
            synchronized (mACSACR122ULock) {
                return control(3500, apdu);
            }
        }

        @Override
        public byte[] control(int code, byte[] data) throws RemoteException {
            synchronized (mACSACR122ULock) {
                byte[] resp = new byte[32768];
                int responseLength = 0;

                try {
                    if (code != 0) {
                        responseLength = mReader.control(0, code, data, data.length, resp,
                                resp.length);
                    } else {
                        responseLength = mReader.transmit(0, data, data.length, resp, resp.length);
                    }
                } catch (ReaderException e) {
                    DeviceLibUtils.LogErr(e);
                }

                if (responseLength <= 0) {
                    return null;
                }
                return Arrays.copyOf(resp, responseLength);
            }
        }

        // XORs len bytes from index start and compares the result with the expected byte; with len
        // 0 the computed value is 0x00.
        private boolean doXOR(byte[] data, int start, int len, byte xor) {
            byte calc_xor = 0x00;
            for (int i = start; i < start + len; i++) {
                calc_xor ^= data[i];
            }
            if (calc_xor == xor) {
                return true;
            }
            return false;
        }

        @Override
        public void setOnCardPresentChanged(IACSACR122UCardPresentChanged listener) throws RemoteException {
            synchronized (mACSACR122ULock) {
                if (checkPermission(Manifest.permission.DEVICE_ACCESS, getCallingPid(), getCallingUid()) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                mCardPresentChangedListener = listener;
                if (listener == null) {
                    mReader.setOnStateChangeListener(null);
                    return;
                }
                mReader.setOnStateChangeListener(new Reader.OnStateChangeListener() {
                    @Override
                    public void onStateChange(int slotNum, int prevState, int currState) {

                        if(mCardPresentChangedListener == null) {
                            return;
                        }
                        // Only changes between no card and card are reported: 1 to any of 2 to 6
                        // gives true, any of 2 to 6 back to 1 gives false. Moves among 2 to 6, and
                        // any other state, are dropped.
                        boolean cardPresent;
                        // State 1 means no card; states 2 to 6 mean a card is there.
                        switch(prevState) {
                            case 1:
                                switch(currState){
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                        break;
                                    default:
                                        return;
                                }
                                cardPresent = true;
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                switch(currState){
                                    case 1:
                                        break;
                                    default:
                                        return;
                                }
                                cardPresent = false;
                                break;
                            default:
                                return;
                        }

                        // The client call runs on mHandler under the lock, so it is ordered with
                        // binder calls; any throwable from it is logged.
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                synchronized (mACSACR122ULock) {
                                    try {
                                        mCardPresentChangedListener.onCardPresentChanged(cardPresent);
                                    } catch (Throwable e) {
                                        DeviceLibUtils.LogErr(e);
                                    }
                                }
                            }
                        };

                        mHandler.post(r);
                    }
                });
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private final Object mOPN2002Lock = new Object();
    /**
     * Bind count only; for this kind nothing is created on bind or closed on unbind.
     */
    private final AtomicInteger mOPN2002RefCount = new AtomicInteger(0);

    /**
     * Holds one Bluetooth socket. open starts a background connect thread and returns at once;
     * incoming bytes are split into records ended by 0x0D and passed to the listener.
     */
    private final OPN2002.Stub mOPN2002Binder = new OPN2002.Stub() {

        // True while a connect thread runs; it makes open refuse a second attempt and makes
        // isDeviceConnected, and close from other threads, back off.
        private AtomicBoolean attemptingConnect = new AtomicBoolean(false);
        private BluetoothSocket socket;
        private InputStream inputStream;
        private OPN2002DataReceived listener;
        private SPPStreamListener streamListener;

        @Override
        public boolean isDeviceConnected() throws RemoteException {

            if(isAttemptingConnect()) {
                return false;
            }

            synchronized (mOPN2002Lock) {
                if (socket == null) {
                    return false;
                }
                return socket.getRemoteDevice().getBondState() == BluetoothDevice.BOND_BONDED;
            }
        }

        @Override
        public boolean isAttemptingConnect() throws RemoteException {
            return attemptingConnect.get();
        }

        @Override
        public boolean open(final String address, final boolean secure) throws RemoteException {

            if(attemptingConnect.getAndSet(true)){
                return false;
            }

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        _open(address,secure);
                    } catch (Exception e) {
                        DeviceLibUtils.LogErr(e);
                    }

                    attemptingConnect.set(false);
                }
            });
            t.start();
            return true;
        }

        // Runs on the connect thread under mOPN2002Lock. It closes the previous connection,
        // creates a secure or insecure RFCOMM socket to the fixed service UUID and connects; with
        // no adapter it returns false.
        private boolean _open(String address, boolean secure) throws Exception{
            synchronized (mOPN2002Lock) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    // This close goes ahead despite the attempt flag because this thread holds the
                    // lock.
                    close();
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                    if(device == null) {
                        return false;
                    }
                    try {
                        if (secure) {
                            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                        } else {
                            socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                        }
                        socket.connect();
                    } catch (Exception e) {
                        // On connect failure the flag is cleared right away and the unconnected
                        // socket is released before returning false.
                        attemptingConnect.set(false);
                            close();
                        DeviceLibUtils.LogErr("Bluetooth Failed To Connect.", e);
                        return false;
                    }
                    try {
                        inputStream = socket.getInputStream();
                        streamListener = new SPPStreamListener(inputStream);
                        streamListener.setCallback(new SPPStreamListener.Callback() {

                            // Holds bytes of a record not yet ended; it survives across callbacks
                            // because a record can span several reads.
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                            @Override
                            public void onBytesReceived(byte[] bytes) {
                                synchronized (mOPN2002Lock) {
                                    try {
                                        int lastPos = 0;
                                        // Each 0x0D ends a record: the bytes since the last cut
                                        // are appended, the whole buffer goes to the listener
                                        // without the 0x0D, and the buffer is reset. Example: a
                                        // chunk A, B, 0x0D, C delivers AB and keeps C; a next
                                        // chunk D, 0x0D delivers CD. With no listener set, records
                                        // are discarded.
                                        for(int i = 0; i < bytes.length; i++) {
                                            if(bytes[i] == 0x0D) {
                                                baos.write(bytes,lastPos,i-lastPos);
                                                baos.flush();
                                                byte[] b = baos.toByteArray();
                                                if(listener != null) {
                                                    listener.onDataReceived(b);
                                                }
                                                baos.reset();
                                                lastPos = i + 1;
                                            }
                                        }
                                        // The tail after the last 0x0D is kept for the next
                                        // callback.
                                        baos.write(bytes, lastPos, bytes.length - lastPos);
                                        baos.flush();
                                    } catch (Exception e) {
                                        DeviceLibUtils.LogErr(e);
                                    }
                                }
                            }
                        });
                        // Reading starts only after the callback is set.
                        streamListener.start();
                        return true;
                    } catch (Exception e) {
                        close();
                        DeviceLibUtils.LogErr(e);
                        return false;
                    }
                }
                return false;
            }
        }

        // Closes in order: stop the reader thread, then the input stream, then the socket. Each
        // step's error is logged and the later steps still run, and the finally block nulls the
        // fields so a later open starts clean. While another thread is connecting, a close from
        // outside is ignored.
        @Override
        public void close() throws RemoteException {
            // A close from _open, which holds the lock, goes ahead: it ends the previous connection.
            if(isAttemptingConnect() && !Thread.holdsLock(mOPN2002Lock)) {
                return;
            }
            synchronized (mOPN2002Lock) {
                if (socket != null) {
                    try {
                        try {
                            try {
                                if(streamListener != null) {
                                    streamListener.stop();
                                }
                            } catch (Exception e) {
                                DeviceLibUtils.LogErr(e);
                            }
                            try {
                                if(inputStream != null) {
                                    inputStream.close();
                                }
                            } catch (IOException e) {
                                DeviceLibUtils.LogErr(e);
                            }
                            socket.close();
                        } catch (IOException e) {
                            DeviceLibUtils.LogErr(e);
                        }
                    }
                    finally {
                        socket = null;
                        inputStream = null;
                        streamListener = null;
                    }
                }
            }
        }

        // Set under the lock, so it cannot change while a record is being delivered.
        @Override
        public void setOnDataReceived(OPN2002DataReceived listener) throws RemoteException {
            synchronized (mOPN2002Lock) {
                this.listener = listener;
            }
        }

    };

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private final Object mBTDeviceLock = new Object();
    /**
     * Bind count only; the per-address connections are not closed on unbind.
     */
    private final AtomicInteger mBTDeviceRefCount = new AtomicInteger(0);

    /**
     * One connection per remote address, kept by mBTDeviceBinder. It follows the same
     * connect-thread and close pattern as the binder above, but with its own lock; it also opens
     * the output stream for sendBytes and passes raw chunks with the address, without framing.
     */
    class KWBluetoothDevice {

        private AtomicBoolean attemptingConnect = new AtomicBoolean(false);
        private BluetoothSocket socket;
        private InputStream inputStream;
        private OutputStream outputStream;
        private SPPStreamListener streamListener;
        /**
         * volatile because setOnDataReceived writes it without the lock while the receive callback
         * reads it.
         */
        private volatile BTDeviceDataReceived listener;
        private final Object mLock = new Object();

        /**
         * Connected here means only that a socket exists and no attempt is running; the bond state
         * is not checked.
         */
        public boolean isDeviceConnected() {

            if(isAttemptingConnect()) {
                return false;
            }

            synchronized (mLock) {
                if (socket == null) {
                    return false;
                }
                return true;
            }
        }

        public boolean isAttemptingConnect() {
            return attemptingConnect.get();
        }

        /**
         * true means a connect thread was started; false means one is already running for this
         * address.
         */
        public boolean open(final String address, final boolean secure)
        {
            if(attemptingConnect.getAndSet(true)){
                return false;
            }

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        _open(address,secure);
                    } catch (Exception e) {
                        DeviceLibUtils.LogErr(e);
                    }

                    attemptingConnect.set(false);
                }
            });
            t.start();
            return true;
        }

        /**
         * Runs on the connect thread under mLock; the close call at its start ends the previous
         * connection, since this thread holds the lock.
         */
        private boolean _open(final String address, boolean secure) throws Exception {
            synchronized (mLock) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    close();
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                    if (device == null) {
                        return false;
                    }
                    try {
                        if (secure) {
                            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                        } else {
                            socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                        }
                        socket.connect();
                    } catch (Exception e) {
                        // Taking mLock again is allowed because this thread already holds it.
                        synchronized (mLock) {
                            attemptingConnect.set(false);
                            close();
                            DeviceLibUtils.LogErr("Bluetooth Failed To Connect.", e);
                        }
                        return false;
                    }
                    try {
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                        streamListener = new SPPStreamListener(inputStream);
                        streamListener.setCallback(new SPPStreamListener.Callback() {

                            @Override
                            public void onBytesReceived(byte[] bytes) {
                                synchronized (mLock) {
                                    try {
                                        if (listener != null) {
                                            // Each chunk goes out as received, tagged with the
                                            // address this object was opened with.
                                            listener.onDataReceived(address, bytes);
                                        }
                                    } catch (RemoteException e) {
                                        DeviceLibUtils.LogErr(e);
                                    }
                                }
                            }
                        });
                        streamListener.start();
                        return true;
                    } catch (Exception e) {
                        close();
                        DeviceLibUtils.LogErr(e);
                        return false;
                    }
                }
                return false;
            }
        }

        /**
         * Also closes the output stream before the socket; the fields are nulled in the finally
         * block either way.
         */
        public void close() throws RemoteException {
            // A close from _open, which holds the lock, goes ahead: it ends the previous connection.
            if(isAttemptingConnect() && !Thread.holdsLock(mLock)) {
                return;
            }
            synchronized (mLock) {
                if (socket != null) {
                    try {
                        try {
                            try {
                                if (streamListener != null) {
                                    streamListener.stop();
                                }
                            } catch (Exception e) {
                                DeviceLibUtils.LogErr(e);
                            }
                            try {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                            } catch (IOException e) {
                                DeviceLibUtils.LogErr(e);
                            }
                            try {
                                if (outputStream != null) {
                                    outputStream.close();
                                }
                            } catch (IOException e) {
                                DeviceLibUtils.LogErr(e);
                            }
                            socket.close();
                        } catch (IOException e) {
                            DeviceLibUtils.LogErr(e);
                        }
                    } finally {
                        socket = null;
                        inputStream = null;
                        outputStream = null;
                        streamListener = null;
                    }
                }
            }
        }

        /**
         * Writes without taking mLock; returns false when no stream exists or the write throws.
         */
        public boolean sendBytes(byte[] data) {
            if(outputStream != null) {
                try {
                    outputStream.write(data);
                    return true;
                } catch (IOException e) {
                    DeviceLibUtils.LogErr(e);
                    return false;
                }
            }
            return false;
        }

        /**
         * Called by the binder when the object is created and each time the client changes the
         * listener.
         */
        public void setOnDataReceived(BTDeviceDataReceived listener) {
            this.listener = listener;
        }
    };

    /**
     * Maps each address to its connection object. Entries are created on first open and not
     * removed here, so close followed by open reuses the same object.
     */
    private final BTDevice.Stub mBTDeviceBinder = new BTDevice.Stub() {

        // Remembered so that objects created by a later open get the current listener.
        BTDeviceDataReceived listener;
        // Concurrent map so the unsynchronized lookups can run alongside open.
        Map<String,KWBluetoothDevice> devices = new ConcurrentHashMap<>();

        // An unknown address is a no-op.
        @Override
        public void close(String address) throws RemoteException {
            KWBluetoothDevice device =  devices.get(address);
            if(device == null) {
                return;
            }
            device.close();
        }

        @Override
        public boolean isAttemptingConnect(String address) throws RemoteException {
            KWBluetoothDevice device =  devices.get(address);
            if(device == null) {
                return false;
            }
            return device.isAttemptingConnect();
        }

        @Override
        public boolean isDeviceConnected(String address) throws RemoteException {
            KWBluetoothDevice device =  devices.get(address);
            if(device == null) {
                return false;
            }
            return device.isDeviceConnected();
        }

        // synchronized so two opens for a new address cannot create two objects; the result is
        // that of the object's own open.
        @Override
        public synchronized boolean open(String address, boolean secure) throws RemoteException {
            KWBluetoothDevice device =  devices.get(address);
            if(device == null) {
                device = new KWBluetoothDevice();
                device.setOnDataReceived(listener);
                devices.put(address,device);
            }
            return device.open(address, secure);
        }

        @Override
        public synchronized void setOnDataReceived(BTDeviceDataReceived listener) throws RemoteException {
            this.listener = listener;
            for (KWBluetoothDevice device : devices.values()) {
                device.setOnDataReceived(listener);
            }
        }

        // Returns false for an unknown address.
        @Override
        public boolean sendBytes(String address, byte[] data) throws RemoteException {
            KWBluetoothDevice device =  devices.get(address);
            if(device == null) {
                return false;
            }
            return device.sendBytes(data);
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private final Object mChromecastLock = new Object();
    /**
     * Bind count only; the listening session is not stopped on unbind.
     */
    private final AtomicInteger mChromecastRefCount = new AtomicInteger(0);

    /**
     * start and stop are posted to handler and run later in call order; the query methods read
     * mChromecastMain directly and return null when no session has been created.
     */
    private final KWChromecast.Stub mChromecastBinder = new KWChromecast.Stub() {

        // Bound to the looper of the thread that constructs the service.
        private Handler handler = new Handler();

        @Override
        public void startListening(final String app_id, final String namespace, final String[] deviceIds) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    _stopListening();
                    mChromecastMain = new KWChromecastMain(KioWareDeviceSvc.this,app_id,namespace,deviceIds);
                    mChromecastMain.startListening();
                }
            });
        }

        @Override
        public void stopListening() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    _stopListening();
                }
            });
        }

        // Stops the session but keeps the object, so the query methods still reach it afterwards.
        private void _stopListening() {
            if(mChromecastMain != null) {
                mChromecastMain.stopListening();
            }
        }

        @Override
        public String sendMessage(String id, String data) throws RemoteException {
            if(mChromecastMain != null) {
                return mChromecastMain.sendMessage(id,data);
            }
            return null;
        }

        @Override
        public String[] getDeviceIds() throws RemoteException {
            if(mChromecastMain != null) {
                return mChromecastMain.getDeviceIds();
            }
            return null;
        }

        @Override
        public String getStatus(String id) throws RemoteException {
            if(mChromecastMain != null) {
                return mChromecastMain.getStatus(id);
            }
            return null;
        }

        @Override
        public String[] getMessages(String id) throws RemoteException {
            if(mChromecastMain != null) {
                return mChromecastMain.getMessages(id);
            }
            return null;
        }

        @Override
        public String[] getPendingMessages(String id) {
            if(mChromecastMain != null) {
                return mChromecastMain.getPendingMessages(id);
            }
            return null;
        }

        @Override
        public String[] getSuccessfulMessages(String id) {
            if(mChromecastMain != null) {
                return mChromecastMain.getSuccessfulMessages(id);
            }
            return null;
        }

        @Override
        public String[] getFailedMessages(String id) {
            if(mChromecastMain != null) {
                return mChromecastMain.getFailedMessages(id);
            }
            return null;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private final Object mStarPrinterLock = new Object();
    /**
     * Bind count only; nothing is created or closed for this kind.
     */
    private final AtomicInteger mStarPrinterRefCount = new AtomicInteger(0);

    private final StarPrinter.Stub mStarPrinterBinder = new StarPrinter.Stub() {

        // Returns the status object serialised to JSON by Gson.
        @Override
        public String getPrinterStatus(String interfaceName) throws RemoteException {
            StarPrinterStatus status = StarPrinterFunctions.getPrinterStatus(getBaseContext(), interfaceName);
            Gson gson = new Gson();
            return gson.toJson(status);
        }

        @Override
        public String getFirmwareInfo(String interfaceName) throws RemoteException {
            return StarPrinterFunctions.getFirmwareInfo(getBaseContext(),interfaceName);
        }

        // Copies the bytes into a boxed list, the form sendCommand takes, and passes an empty
        // string as its third argument; data must be non-null.
        @Override
        public boolean send_command(String interfaceName, int width, byte[] data) throws RemoteException {
            ArrayList<Byte> bytes = new ArrayList<Byte>();
            for(int i = 0; i < data.length; i++) {
                bytes.add(data[i]);
            }
            return StarPrinterFunctions.sendCommand(getBaseContext(),
                    interfaceName,
                    "",
                    width,
                    bytes);
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private final Object mCardEaseDeviceLock = new Object();
    /**
     * Bind count; the first bind creates mCardEaseDevice and the last unbind disposes it.
     */
    private final AtomicInteger mCardEaseDeviceRefCount = new AtomicInteger(0);
    /**
     * Set on the first bind; the binder methods use it without a null check.
     */
    private CardEaseDevice mCardEaseDevice;

    /**
     * Forwards each call to the device object; only getProcessUpdate takes mCardEaseDeviceLock.
     */
    private final CreditCallCardEase.Stub mCardEaseBinder = new CreditCallCardEase.Stub() {
        @Override
        public boolean setParameters(String acquirerUrl, String acquirerPort, boolean useSSL, String currencyCode, CardEaseMobileTypes protocol, String dockPortName) throws RemoteException {
            return mCardEaseDevice.setParameters(acquirerUrl,acquirerPort,useSSL,currencyCode,protocol,dockPortName);
        }

        @Override
        public boolean isInitialised() throws RemoteException {
            return mCardEaseDevice.isInitialized();
        }

        @Override
        public boolean connectToPinPad() throws RemoteException {
            return mCardEaseDevice.connectToDevice();
        }

        @Override
        public boolean isPinPadConnected() {
            return mCardEaseDevice.isConnected();
        }

        @Override
        public boolean processSaleTransaction(String receiptRef) throws RemoteException {
            return mCardEaseDevice.processSaleTransaction(receiptRef);
        }

        @Override
        public boolean processRefundTransaction(String originalTransactionID, String receiptRef) throws RemoteException {
            return mCardEaseDevice.processRefundTransaction(originalTransactionID,receiptRef);
        }

        @Override
        public boolean getIsBusy() throws RemoteException {
            return mCardEaseDevice.isBusy();
        }

        @Override
        public String getLastTransactionResult() {
            return mCardEaseDevice.getLastTransactionResult();
        }

        @Override
        public int getProcessUpdate() {
            synchronized (mCardEaseDeviceLock) {
                return mCardEaseDevice.getProcessUpdate();
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private final Object mEMVDeviceLock = new Object();
    /**
     * Bind count; unlike the other lazily built devices, this device is created by setParameters,
     * not by onBind.
     */
    private final AtomicInteger mEMVDeviceRefCount = new AtomicInteger(0);
    /**
     * Null until setParameters succeeds and again after the last unbind; each binder method checks
     * for null first.
     */
    private EMVDevice mEMVDevice;

    private final EMV.Stub mEMVBinder = new EMV.Stub() {
        // Kept so that a device made by a later setParameters gets the current listener.
        private EMVListener listener;

        @Override
        public void setListener(EMVListener listener) throws RemoteException {
            this.listener = listener;
            if(mEMVDevice !=null) {
                mEMVDevice.setListener(listener);
            }
        }

        @Override
        public boolean isInitialized() throws RemoteException {
            return mEMVDevice != null && mEMVDevice.isInitialized();
        }

        @Override
        public boolean isConnected() throws RemoteException {
            return mEMVDevice != null && mEMVDevice.isConnected();
        }

        @Override
        public boolean isBusy() throws RemoteException {
            return mEMVDevice != null && mEMVDevice.isBusy();
        }

        @Override
        public String getLastResponse() throws RemoteException {
            // Null when no device exists; otherwise the last response as a string.
            return  mEMVDevice != null ? mEMVDevice.getLastResponse().toString() : null;
        }

        // Disposes any current device, then picks one of two implementations from the parsed
        // device type and the platform SDK level. When no branch matches, the device becomes null
        // and false is returned, so a failed call also drops the previous device.
        @Override
        public boolean setParameters(String parameters) throws RemoteException {
            if(mEMVDevice !=null) {
                mEMVDevice.dispose();
            }

            EMVParameters params = EMVParameters.fromString(parameters);
            if(params.deviceType == EMVParameters.DeviceType.INGENICO.ordinal() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mEMVDevice = new GoChipDevice(getBaseContext());
            }
            else if(params.deviceType == EMVParameters.DeviceType.MUIRA.ordinal() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mEMVDevice = new CardEaseDevice(getBaseContext());
            }
            else {
                mEMVDevice = null;
                return false;
            }

            // The listener is attached before the parameters are applied.
            mEMVDevice.setListener(listener);
            mEMVDevice.setParameters(params);
            return true;
        }

        @Override
        public boolean connectToDevice() throws RemoteException {
            return mEMVDevice != null && mEMVDevice.connectToDevice();
        }

        @Override
        public boolean processTransaction(String transaction) throws RemoteException {
            // The transaction string is parsed by EMVTransaction.fromString before being passed
            // on.
            return mEMVDevice != null && mEMVDevice.processTransaction(EMVTransaction.fromString(transaction));
        }

        @Override
        public void cancelTransaction() throws RemoteException {
            if(mEMVDevice != null) {
                mEMVDevice.cancelTransaction();
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private final Object mProxSonarLock = new Object();
    /**
     * Bind count; the first bind creates the device object and the last unbind closes it.
     */
    private final AtomicInteger mProxSonarRefCount = new AtomicInteger(0);
    private ProxSonarDevice mProxSonarDevice;

    /**
     * Thin forwarder; open reports its result through the listener, not a return value.
     */
    private final ProxSonar.Stub mProxSonarBinder = new ProxSonar.Stub() {

        @Override
        public void open(USBOpenListener listener) {
            mProxSonarDevice.open(listener);
        }

        @Override
        public boolean isOpen() {
            return mProxSonarDevice.isOpen();
        }

        @Override
        public void setWithinRangeListener(ProxSonarWithinRangeListener listener, int distanceInch) throws RemoteException {
            mProxSonarDevice.setWithinRangeListener(listener, distanceInch);
        }

        @Override
        public boolean close() {
            return mProxSonarDevice.close();
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private final Object mNumatoGPIOBoardLock = new Object();
    /**
     * Bind count; the first bind creates the board object and the last unbind closes it, and each
     * GPIO kind below follows the same pattern.
     */
    private final AtomicInteger mNumatoGPIOBoardRefCount = new AtomicInteger(0);
    private NumatoGPIOBoard mNumatoGPIOBoard;

    /**
     * Forwards to the board object; for this kind buildCommand returns an empty array and
     * flashFirmware returns false.
     */
    private final GPIO.Stub mNumatoGPIOBinder = new GPIO.Stub() {

        @Override
        public void open(USBOpenListener listener) {
            mNumatoGPIOBoard.open(listener);
        }

        @Override
        public boolean isOpen() {
            return mNumatoGPIOBoard.isOpen();
        }

        @Override
        public boolean close() {
            return mNumatoGPIOBoard.close();
        }

        @Override
        public void addChangeListener(GPIOChangeListener listener) {
            mNumatoGPIOBoard.addChangeListener(listener);
        }

        @Override
        public void removeChangeListener(GPIOChangeListener listener) {
            mNumatoGPIOBoard.removeChangeListener(listener);
        }

        @Override
        public boolean setPortIOStates(long states) {
            return mNumatoGPIOBoard.setPortIOStates(states);
        }

        @Override
        public boolean setPortStates(long states) {
            return mNumatoGPIOBoard.setPortStates(states);
        }

        @Override
        public boolean setPortState(int port, boolean set) {
            return mNumatoGPIOBoard.setPortState(port, set);
        }

        @Override
        public String getDeviceInfo() {
            return mNumatoGPIOBoard.getDeviceInfo();
        }

        @Override
        public long getPortStates() {
            return mNumatoGPIOBoard.getPortStates();
        }

        @Override
        public boolean getPortState(int port) {
            return mNumatoGPIOBoard.getPortState(port);
        }

        @Override
        public long readVoltage(int port) {
            return mNumatoGPIOBoard.readVoltage(port);
        }

        @Override
        public String writeRead(String message) {
            return mNumatoGPIOBoard.writeRead(message);
        }

        @Override
        public byte[] writeReadBytes(byte[] message) {
            // Uses the byte-array overload of writeRead.
            return mNumatoGPIOBoard.writeRead(message);
        }

        @Override
        public boolean setPortDutyCycle(int port, int dutyCycle) throws RemoteException {
            return mNumatoGPIOBoard.setPortDutyCycle(port,dutyCycle);
        }

        @Override
        public int getPortDutyCycle(int port) throws RemoteException {
            return mNumatoGPIOBoard.getPortDutyCycle(port);
        }

        @Override
        public byte[] buildCommand(int command, byte[] data) throws RemoteException {
            return new byte[0];
        }

        @Override
        public boolean flashFirmware() throws RemoteException {
            return false;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private final Object mArduinoGPIOBoardLock = new Object();
    /**
     * Bind count with the same create-on-first-bind, close-on-last-unbind pattern.
     */
    private final AtomicInteger mArduinoGPIOBoardRefCount = new AtomicInteger(0);
    private ArduinoGPIOBoard mArduinoGPIOBoard;

    /**
     * Unlike the other three GPIO binders, buildCommand and flashFirmware reach the board here.
     */
    private final GPIO.Stub mArduinoGPIOBinder = new GPIO.Stub() {

        @Override
        public void open(USBOpenListener listener) throws RemoteException {
            mArduinoGPIOBoard.open(listener);
        }

        @Override
        public boolean isOpen() throws RemoteException {
            return mArduinoGPIOBoard.isOpen();
        }

        @Override
        public boolean close() throws RemoteException {
            return mArduinoGPIOBoard.close();
        }

        @Override
        public void addChangeListener(GPIOChangeListener listener) throws RemoteException {
            mArduinoGPIOBoard.addChangeListener(listener);
        }

        @Override
        public void removeChangeListener(GPIOChangeListener listener) throws RemoteException {
            mArduinoGPIOBoard.removeChangeListener(listener);
        }

        @Override
        public boolean setPortIOStates(long states) throws RemoteException {
            return mArduinoGPIOBoard.setPortIOStates(states);
        }

        @Override
        public boolean setPortStates(long states) throws RemoteException {
            return mArduinoGPIOBoard.setPortStates(states);
        }

        @Override
        public boolean setPortState(int port, boolean set) throws RemoteException {
            return mArduinoGPIOBoard.setPortState(port,set);
        }

        @Override
        public boolean setPortDutyCycle(int port, int dutyCycle) throws RemoteException {
            return mArduinoGPIOBoard.setPortDutyCycle(port,dutyCycle);
        }

        @Override
        public int getPortDutyCycle(int port) throws RemoteException {
            return mArduinoGPIOBoard.getPortDutyCycle(port);
        }

        @Override
        public String getDeviceInfo() throws RemoteException {
            return mArduinoGPIOBoard.getDeviceInfo();
        }

        @Override
        public long getPortStates() throws RemoteException {
            return mArduinoGPIOBoard.getPortStates();
        }

        @Override
        public boolean getPortState(int port) throws RemoteException {
            return mArduinoGPIOBoard.getPortState(port);
        }

        @Override
        public long readVoltage(int port) throws RemoteException {
            return mArduinoGPIOBoard.readVoltage(port);
        }

        @Override
        public String writeRead(String message) throws RemoteException {
            return mArduinoGPIOBoard.writeRead(message);
        }

        @Override
        public byte[] buildCommand(int command, byte[] data) throws RemoteException {
            // Converts the int to a Command with Command.fromInt before building.
            return mArduinoGPIOBoard.buildCommand(ArduinoGPIOBoard.Command.fromInt(command),data);
        }

        @Override
        public byte[] writeReadBytes(byte[] message) throws RemoteException {
            return mArduinoGPIOBoard.writeRead(message);
        }

        @Override
        public boolean flashFirmware() throws RemoteException {
            return mArduinoGPIOBoard.updateFirmware();
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private final Object mTinkerBoardGPIOLock = new Object();
    /**
     * Bind count with the same create-on-first-bind, close-on-last-unbind pattern.
     */
    private final AtomicInteger mTinkerBoardGPIORefCount = new AtomicInteger(0);
    private TinkerBoardGPIO mTinkerBoardGPIO;

    /**
     * Same forwarding as the first GPIO binder, with buildCommand and flashFirmware returning
     * fixed values.
     */
    private final GPIO.Stub mTinkerBoardGPIOBinder = new GPIO.Stub() {
        @Override
        public void open(USBOpenListener listener) throws RemoteException {
            mTinkerBoardGPIO.open(listener);
        }

        @Override
        public boolean isOpen() throws RemoteException {
            return mTinkerBoardGPIO.isOpen();
        }

        @Override
        public boolean close() throws RemoteException {
            return mTinkerBoardGPIO.close();
        }

        @Override
        public void addChangeListener(GPIOChangeListener listener) throws RemoteException {
            mTinkerBoardGPIO.addChangeListener(listener);
        }

        @Override
        public void removeChangeListener(GPIOChangeListener listener) throws RemoteException {
            mTinkerBoardGPIO.removeChangeListener(listener);
        }

        @Override
        public boolean setPortIOStates(long states) throws RemoteException {
            return mTinkerBoardGPIO.setPortIOStates(states);
        }

        @Override
        public boolean setPortStates(long states) throws RemoteException {
            return mTinkerBoardGPIO.setPortStates(states);
        }

        @Override
        public boolean setPortState(int port, boolean set) throws RemoteException {
            return mTinkerBoardGPIO.setPortState(port,set);
        }

        @Override
        public boolean setPortDutyCycle(int port, int dutyCycle) throws RemoteException {
            return mTinkerBoardGPIO.setPortDutyCycle(port,dutyCycle);
        }

        @Override
        public int getPortDutyCycle(int port) throws RemoteException {
            return mTinkerBoardGPIO.getPortDutyCycle(port);
        }

        @Override
        public String getDeviceInfo() throws RemoteException {
            return mTinkerBoardGPIO.getDeviceInfo();
        }

        @Override
        public long getPortStates() throws RemoteException {
            return mTinkerBoardGPIO.getPortStates();
        }

        @Override
        public boolean getPortState(int port) throws RemoteException {
            return mTinkerBoardGPIO.getPortState(port);
        }

        @Override
        public long readVoltage(int port) throws RemoteException {
            return mTinkerBoardGPIO.readVoltage(port);
        }

        @Override
        public String writeRead(String message) throws RemoteException {
            return mTinkerBoardGPIO.writeRead(message);
        }

        @Override
        public byte[] writeReadBytes(byte[] message) throws RemoteException {
            return mTinkerBoardGPIO.writeRead(message);
        }

        @Override
        public byte[] buildCommand(int command, byte[] data) throws RemoteException {
            return new byte[0];
        }

        @Override
        public boolean flashFirmware() throws RemoteException {
            return false;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private final Object mJR3399GPIOLock = new Object();
    /**
     * Bind count with the same create-on-first-bind, close-on-last-unbind pattern.
     */
    private final AtomicInteger mJR3399GPIORefCount = new AtomicInteger(0);
    private JR3399GPIO mJR3399GPIO;

    /**
     * Same forwarding as the first GPIO binder, with buildCommand and flashFirmware returning
     * fixed values.
     */
    private final GPIO.Stub mJR3399GPIOBinder = new GPIO.Stub() {
        @Override
        public void open(USBOpenListener listener) throws RemoteException {
            mJR3399GPIO.open(listener);
        }

        @Override
        public boolean isOpen() throws RemoteException {
            return mJR3399GPIO.isOpen();
        }

        @Override
        public boolean close() throws RemoteException {
            return mJR3399GPIO.close();
        }

        @Override
        public void addChangeListener(GPIOChangeListener listener) throws RemoteException {
            mJR3399GPIO.addChangeListener(listener);
        }

        @Override
        public void removeChangeListener(GPIOChangeListener listener) throws RemoteException {
            mJR3399GPIO.removeChangeListener(listener);
        }

        @Override
        public boolean setPortIOStates(long states) throws RemoteException {
            return mJR3399GPIO.setPortIOStates(states);
        }

        @Override
        public boolean setPortStates(long states) throws RemoteException {
            return mJR3399GPIO.setPortStates(states);
        }

        @Override
        public boolean setPortState(int port, boolean set) throws RemoteException {
            return mJR3399GPIO.setPortState(port,set);
        }

        @Override
        public boolean setPortDutyCycle(int port, int dutyCycle) throws RemoteException {
            return mJR3399GPIO.setPortDutyCycle(port,dutyCycle);
        }

        @Override
        public int getPortDutyCycle(int port) throws RemoteException {
            return mJR3399GPIO.getPortDutyCycle(port);
        }

        @Override
        public String getDeviceInfo() throws RemoteException {
            return mJR3399GPIO.getDeviceInfo();
        }

        @Override
        public long getPortStates() throws RemoteException {
            return mJR3399GPIO.getPortStates();
        }

        @Override
        public boolean getPortState(int port) throws RemoteException {
            return mJR3399GPIO.getPortState(port);
        }

        @Override
        public long readVoltage(int port) throws RemoteException {
            return mJR3399GPIO.readVoltage(port);
        }

        @Override
        public String writeRead(String message) throws RemoteException {
            return mJR3399GPIO.writeRead(message);
        }

        @Override
        public byte[] writeReadBytes(byte[] message) throws RemoteException {
            return mJR3399GPIO.writeRead(message);
        }

        @Override
        public byte[] buildCommand(int command, byte[] data) throws RemoteException {
            return new byte[0];
        }

        @Override
        public boolean flashFirmware() throws RemoteException {
            return false;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private final Object mRapidDocLock = new Object();
    /**
     * Bind count; the first bind creates the device object and the last unbind closes it.
     */
    private final AtomicInteger mRapidDocDeviceRefCount = new AtomicInteger(0);
    private RapidDocDevice mRapidDocDevice;

    /**
     * Forwards each setting straight to the device object.
     */
    private final RapidDoc.Stub mRapidDocBinder = new RapidDoc.Stub() {
        @Override
        public void setMinPercent(double percent) throws RemoteException {
            mRapidDocDevice.setMinPercent(percent);
        }

        @Override
        public void setMaxPercent(double percent) throws RemoteException {
            mRapidDocDevice.setMaxPercent(percent);
        }

        @Override
        public void mute(boolean mute) throws RemoteException {
            mRapidDocDevice.mute(mute);
        }

        @Override
        public void setVolume(double percent) throws RemoteException {
            mRapidDocDevice.setVolume(percent);
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private final Object mWattboxLock = new Object();
    /**
     * Bind count; the first bind creates the device and adds it to the monitored list, and the
     * last unbind closes it and removes it.
     */
    private final AtomicInteger mWattboxRefCount = new AtomicInteger(0);
    private WattboxDevice mWattboxDevice;

    /**
     * Forwards each call to the device object created on the first bind.
     */
    private final Wattbox.Stub mWattboxBinder = new Wattbox.Stub() {
        @Override
        public void setIp(String ip) throws RemoteException {
            mWattboxDevice.setIp(ip);
        }

        @Override
        public void setAuthorization(String auth, String pass) throws RemoteException {
            mWattboxDevice.setAuthorization(auth,pass);
        }

        @Override
        public void sendControlCommand(int outlet, int mode) throws RemoteException {
            mWattboxDevice.sendControlCommand(outlet,mode);
        }

        @Override
        public WattboxStatus getStatus() throws RemoteException {
            return mWattboxDevice.getWattboxStatus();
        }

        @Override
        public void addChangeListener(WattboxChangeListener listener) throws RemoteException {
            mWattboxDevice.addChangeListener(listener);
        }

        @Override
        public void removeChangeListener(WattboxChangeListener listener) throws RemoteException {
            mWattboxDevice.removeChangeListener(listener);
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private final Object mNotboxLock = new Object();
    /**
     * Bind count; the first bind creates the device and adds it to the monitored list, and the
     * last unbind removes it from that list.
     */
    private final AtomicInteger mNotboxRefCount = new AtomicInteger(0);
    private NotboxDevice mNotboxDevice;

    /**
     * Forwards each call to the device object created on the first bind.
     */
    private final Notbox.Stub mNotboxBinder = new Notbox.Stub() {
        @Override
        public void setUrl(String ip) throws RemoteException {
            mNotboxDevice.setUrl(ip);
        }

        @Override
        public void setShutdownListener(NotboxShutdownListener listener) {
            mNotboxDevice.setShutdownListener(listener);
        }

        @Override
        public void addChangeListener(NotboxChangeListener listener) {
            mNotboxDevice.addChangeListener(listener);
        }

        @Override
        public void removeChangeListener(NotboxChangeListener listener) {
            mNotboxDevice.removeChangeListener(listener);
        }

        @Override
        public void relayControl(int relay, int mode) throws RemoteException {
            mNotboxDevice.relayControl(relay, mode);
        }

        @Override
        public void setWatchdogInterval(int seconds) throws RemoteException {
            mNotboxDevice.setWatchdogInterval(seconds);
        }

        @Override
        public void setRelayDelay(int relay, int seconds) throws RemoteException {
            mNotboxDevice.setRelayDelay(relay,seconds);
        }

        @Override
        public void setPingTimeout(int seconds) throws RemoteException {
            mNotboxDevice.setPingTimeout(seconds);
        }

        @Override
        public void setPingStart(int count) throws RemoteException {
            mNotboxDevice.setPingStart(count);
        }

        @Override
        public void setFailMax(int count) throws RemoteException {
            mNotboxDevice.setFailMax(count);
        }

        @Override
        public NotboxStatus getStatus() throws RemoteException {
            return mNotboxDevice.getStatus();
        }

        @Override
        public void close(int relay, NotboxCloseListener listener) throws RemoteException {
            mNotboxDevice.close(relay, listener);
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private KWChromecastMain mChromecastMain;

    public KioWareDeviceSvc() {
    }

    /**
     * Nothing is set up here; device state is built on the first bind of each kind.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Picks the binder from DeviceTypes.fromIntent and counts the bind under that kind's lock; an
     * unrecognised kind returns null, so that bind gets no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        switch (DeviceTypes.fromIntent(intent)) {
            case MonitoredDeviceList:
                synchronized (mMonitoredDeviceLock) {
                    mMonitoredDeviceRefCount.incrementAndGet();
                }
                return mMonitoredDeviceBinder;
            case StarPrinter:
                synchronized (mStarPrinterLock) {
                    mStarPrinterRefCount.incrementAndGet();
                }
                return mStarPrinterBinder;
            case KWChromecast:
                synchronized (mChromecastLock) {
                    mChromecastRefCount.incrementAndGet();
                }
                return mChromecastBinder;
            case MagTekuDynamo:
                synchronized (mMTuDLock) {
                    mMTuDRefCount.incrementAndGet();
                }
                return mMTuDBinder;
            case ACSACR122U:
                synchronized (mACSACR122ULock) {
                    int ref_count = mACSACR122URefCount.incrementAndGet();
                    // Only the first bind creates the manager and reader and registers the detach
                    // receiver; later binds share them.
                    if(ref_count == 1) {
                        mManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                        mReader = new Reader(mManager);
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                        registerReceiver(mACSACR122UReceiver,intentFilter);
                    }
                }
                return mACSACR122UBinder;
            case OPN2002:
                synchronized (mOPN2002Lock) {
                    mOPN2002RefCount.incrementAndGet();
                }
                return mOPN2002Binder;
            case BTDevice:
                synchronized (mBTDeviceLock) {
                    mBTDeviceRefCount.incrementAndGet();
                }
                return mBTDeviceBinder;
            case CreditCallCardEase:
                synchronized (mCardEaseDeviceLock) {
                    int ref_count = mCardEaseDeviceRefCount.incrementAndGet();
                    if(ref_count == 1) {
                        mCardEaseDevice = new CardEaseDevice(getBaseContext());
                    }
                }
                return mCardEaseBinder;
            case EMV:
                synchronized (mEMVDeviceLock) {
                    mEMVDeviceRefCount.incrementAndGet();
                }
                return mEMVBinder;
            case ProxSonar:
                synchronized (mProxSonarLock) {
                    int ref_count = mProxSonarRefCount.incrementAndGet();
                    if(ref_count == 1) {
                        mProxSonarDevice = new ProxSonarDevice(getBaseContext());
                    }
                }
                return mProxSonarBinder;
            case NumatoGPIO:
                synchronized (mNumatoGPIOBoardLock) {
                    int ref_count = mNumatoGPIOBoardRefCount.incrementAndGet();
                    if(ref_count == 1) {
                        mNumatoGPIOBoard = new NumatoGPIOBoard(getBaseContext());
                    }
                }
                return mNumatoGPIOBinder;
            case ArduinoGPIO:
                synchronized (mArduinoGPIOBoardLock) {
                    int ref_count = mArduinoGPIOBoardRefCount.incrementAndGet();
                    if(ref_count == 1) {
                        mArduinoGPIOBoard = new ArduinoGPIOBoard(getBaseContext());
                    }
                }
                return mArduinoGPIOBinder;
            case TinkerBoardGPIO:
                synchronized (mTinkerBoardGPIOLock) {
                    int ref_count = mTinkerBoardGPIORefCount.incrementAndGet();
                    if(ref_count == 1) {
                        mTinkerBoardGPIO = new TinkerBoardGPIO(getBaseContext());
                    }
                }
                return mTinkerBoardGPIOBinder;
            case JR3399GPIO:
                synchronized (mJR3399GPIOLock) {
                    int ref_count = mJR3399GPIORefCount.incrementAndGet();
                    if(ref_count == 1) {
                        mJR3399GPIO = new JR3399GPIO(getBaseContext());
                    }
                }
                return mJR3399GPIOBinder;
            case RapidDoc:
                synchronized (mRapidDocLock) {
                    int ref_count = mRapidDocDeviceRefCount.incrementAndGet();
                    if(ref_count == 1) {
                        mRapidDocDevice = new RapidDocDevice(getBaseContext());
                    }
                }
                return mRapidDocBinder;
            case Wattbox:
                synchronized (mWattboxLock) {
                    int ref_count = mWattboxRefCount.incrementAndGet();
                    if(ref_count == 1) {
                        mWattboxDevice = new WattboxDevice();
                        // The list lock is taken inside the kind's lock, the same nesting onUnbind
                        // uses.
                        synchronized (mMonitoredDeviceLock) {
                            mMonitoredDevices.add(mWattboxDevice);
                        }
                    }
                }
                return mWattboxBinder;
            case Notbox:
                synchronized (mNotboxLock) {
                    int ref_count = mNotboxRefCount.incrementAndGet();
                    if(ref_count == 1) {
                        mNotboxDevice = new NotboxDevice();
                        synchronized (mMonitoredDeviceLock) {
                            mMonitoredDevices.add(mNotboxDevice);
                        }
                    }
                }
                return mNotboxBinder;
            default:
                break;
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        switch (DeviceTypes.fromIntent(intent)) {
            case MonitoredDeviceList:
                synchronized (mMonitoredDeviceLock) {
                    int ref_count = mMonitoredDeviceRefCount.decrementAndGet();
                    if(ref_count > 0) {
                        break;
                    }
                }
                break;
            case StarPrinter:
                synchronized (mStarPrinterLock) {
                    int ref_count = mStarPrinterRefCount.decrementAndGet();
                    if(ref_count > 0) {
                        break;
                    }
                }
                break;
            case KWChromecast:
                synchronized (mChromecastLock) {
                    int ref_count = mChromecastRefCount.decrementAndGet();
                    if(ref_count > 0) {
                        break;
                    }
                }
                break;
            case MagTekuDynamo:
                synchronized (mMTuDLock) {
                    int ref_count = mMTuDRefCount.decrementAndGet();
                    if(ref_count > 0){
                        break;
                    }
                    // The listener is cleared before closing so no card data is delivered after
                    // the last client leaves.
                    try {
                        mMTuDBinder.setOnDataReceivedListener(null);
                    } catch (RemoteException e) {
                        DeviceLibUtils.LogErr(e);
                    }
                    try {
                        mMTuDBinder.closeDevice();
                    } catch (RemoteException e) {
                        DeviceLibUtils.LogErr(e);
                    }
                }
                break;
            case ACSACR122U:
                synchronized (mACSACR122ULock) {
                    int ref_count = mACSACR122URefCount.decrementAndGet();
                    if(ref_count > 0) {
                        break;
                    }
                    try {
                        mACSACR122UBinder.setOnCardPresentChanged(null);
                    } catch (Throwable e) {
                        DeviceLibUtils.LogErr(e);
                    }
                    try {
                        mACSACR122UBinder.closeDevice();
                    } catch (Throwable e) {
                        DeviceLibUtils.LogErr(e);
                    }
                    // Paired with the registration on the first bind.
                    unregisterReceiver(mACSACR122UReceiver);
                }
                break;
            case OPN2002:
                synchronized (mOPN2002Lock) {
                    int ref_count = mOPN2002RefCount.decrementAndGet();
                    if(ref_count > 0) {
                        break;
                    }
                }
                break;
            case BTDevice:
                synchronized (mBTDeviceLock) {
                    int ref_count = mBTDeviceRefCount.decrementAndGet();
                    if(ref_count > 0) {
                        break;
                    }
                }
                break;
            case CreditCallCardEase:
                synchronized (mCardEaseDeviceLock) {
                    int ref_count = mCardEaseDeviceRefCount.decrementAndGet();
                    if(ref_count > 0) {
                        break;
                    }
                    mCardEaseDevice.dispose();
                }
                break;
            case EMV:
                synchronized (mEMVDeviceLock) {
                    int ref_count = mEMVDeviceRefCount.decrementAndGet();
                    if(ref_count > 0) {
                        break;
                    }
                    // Dispose errors are swallowed and the field is nulled, so the next client
                    // starts with no device until setParameters.
                    if(mEMVDevice != null) {
                        try {
                            mEMVDevice.dispose();
                        } catch (Exception e){}
                    }
                    mEMVDevice = null;
                }
                break;
            case ProxSonar:
                synchronized (mProxSonarLock) {
                    int ref_count = mProxSonarRefCount.decrementAndGet();
                    if(ref_count > 0) {
                        break;
                    }
                    mProxSonarDevice.close();
                }
                break;
            case NumatoGPIO:
                synchronized (mNumatoGPIOBoardLock) {
                    int ref_count = mNumatoGPIOBoardRefCount.decrementAndGet();
                    if(ref_count > 0) {
                        break;
                    }
                    mNumatoGPIOBoard.close();
                }
                break;
            case ArduinoGPIO:
                synchronized (mArduinoGPIOBoardLock) {
                    int ref_count = mArduinoGPIOBoardRefCount.decrementAndGet();
                    if(ref_count > 0) {
                        break;
                    }
                    mArduinoGPIOBoard.close();
                }
                break;
            case TinkerBoardGPIO:
                synchronized (mTinkerBoardGPIOLock) {
                    int ref_count = mTinkerBoardGPIORefCount.decrementAndGet();
                    if(ref_count > 0) {
                        break;
                    }
                    mTinkerBoardGPIO.close();
                }
                break;
            case JR3399GPIO:
                synchronized (mJR3399GPIOLock) {
                    int ref_count = mJR3399GPIORefCount.decrementAndGet();
                    if(ref_count > 0) {
                        break;
                    }
                    mJR3399GPIO.close();
                }
                break;
            case RapidDoc:
                synchronized (mRapidDocLock) {
                    int ref_count = mRapidDocDeviceRefCount.decrementAndGet();
                    if(ref_count > 0) {
                        break;
                    }
                    mRapidDocDevice.close();
                }
                break;
            case Wattbox:
                synchronized (mWattboxLock) {
                    int ref_count = mWattboxRefCount.decrementAndGet();
                    if(ref_count > 0) {
                        break;
                    }
                    // Closes the device, then drops it from the monitored list.
                    mWattboxDevice.close();
                    synchronized (mMonitoredDeviceLock) {
                        mMonitoredDevices.remove(mWattboxDevice);
                    }
                }
                break;
            case Notbox:
                synchronized (mNotboxLock) {
                    int ref_count = mNotboxRefCount.decrementAndGet();
                    if(ref_count > 0) {
                        break;
                    }
                    synchronized (mMonitoredDeviceLock) {
                        mMonitoredDevices.remove(mNotboxDevice);
                    }
                }
                break;
            default:
                break;
        }

        // Takes two of the locks and then checks every reference count; once all are zero,
        // stopSelf is called and System.exit ends the whole process, taking any state not closed
        // above with it.
        synchronized (mMTuDLock) {
            synchronized (mACSACR122ULock) {
                if (mMTuDRefCount.get() <= 0 && mACSACR122URefCount.get() <= 0 && mOPN2002RefCount.get() <= 0 && mBTDeviceRefCount.get() <= 0
                        && mMonitoredDeviceRefCount.get() <= 0 && mStarPrinterRefCount.get() <= 0 && mChromecastRefCount.get() <= 0
                        && mCardEaseDeviceRefCount.get() <= 0 && mEMVDeviceRefCount.get() <= 0 && mProxSonarRefCount.get() <= 0
                        && mNumatoGPIOBoardRefCount.get() <= 0 && mArduinoGPIOBoardRefCount.get() <= 0 && mTinkerBoardGPIORefCount.get() <= 0
                        && mJR3399GPIORefCount.get() <= 0 && mRapidDocDeviceRefCount.get() <= 0 && mWattboxRefCount.get() <= 0
                        && mNotboxRefCount.get() <= 0) {
                    try {
                        this.stopSelf();
                        System.exit(0);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Returning false tells the system not to call onRebind for this intent later.
        return false;
    }
}
