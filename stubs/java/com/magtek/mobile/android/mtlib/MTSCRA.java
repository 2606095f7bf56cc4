// Stand-in for the MagTek SDK's MTSCRA: a magnetic card reader (uDynamo and kin) reached over
// Bluetooth, BLE, audio or USB. The MagTek SDK is not served by any registry here. The reader
// connects to the type and address set before openDevice; a swipe is played with the public hook
// swipeCard, and the card getters then answer from that track data. This reader does not encrypt
// and reads no MagnePrint, so the getters for those (and for the session and TLV data that go with
// them) give empty strings.
package com.magtek.mobile.android.mtlib;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

public class MTSCRA {
    /** The `what` of the message that carries a swipe's data to the caller's handler. */
    private static final int CARD_DATA_MESSAGE = 2;
    private static final String SDK_VERSION = "1.0 (stand-in)";
    private static final String FIRMWARE = "1.00 (stand-in)";
    private static final String DEVICE_SERIAL = "STANDIN0001";
    private static final long BATTERY_LEVEL = 100;

    /** The readers that are connected now; a swipe reaches each of them. */
    private static final List<MTSCRA> connectedReaders = new CopyOnWriteArrayList<>();

    private final Context context;
    private final Handler handler;
    private MTConnectionType connectionType = MTConnectionType.Unknown;
    private String address = null;
    private boolean connectionRetry = false;
    private boolean connected = false;

    private String responseData = "";
    private String track1 = "";
    private String track2 = "";
    private String track3 = "";

    public MTSCRA(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Hook for the world: a card whose raw track data is `trackData` (for example
     * "%B4111111111111111^DOE/JOHN^25121010000000000000?;4111111111111111=25121010000000000000?")
     * is swiped through every connected reader. Each one keeps the data and sends a message with
     * `what` 2 and the data as `obj` to the handler it was given.
     */
    public static void swipeCard(String trackData) {
        for (MTSCRA reader : connectedReaders) {
            reader.cardSwiped(trackData);
        }
    }

    private synchronized void cardSwiped(String trackData) {
        responseData = trackData;
        List<String> segments = new ArrayList<>();
        int start = -1;
        for (int i = 0; i < trackData.length(); i++) {
            char c = trackData.charAt(i);
            if (start < 0 && (c == '%' || c == ';')) {
                start = i;
            } else if (start >= 0 && c == '?') {
                segments.add(trackData.substring(start, i + 1));
                start = -1;
            }
        }
        // Track 1 starts with '%'; tracks 2 and 3 start with ';', in that order.
        track1 = track2 = track3 = "";
        for (String segment : segments) {
            if (segment.startsWith("%")) {
                track1 = segment;
            } else if (track2.isEmpty()) {
                track2 = segment;
            } else {
                track3 = segment;
            }
        }
        handler.obtainMessage(CARD_DATA_MESSAGE, trackData).sendToTarget();
    }

    public synchronized void setConnectionType(MTConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public synchronized void setAddress(String address) {
        this.address = address;
    }

    /** Kept; a connection here is never lost, so there is nothing to retry. */
    public synchronized void setConnectionRetry(boolean connectionRetry) {
        this.connectionRetry = connectionRetry;
    }

    /**
     * Connects with the type and address set before. The Bluetooth and BLE types need a valid
     * Bluetooth address; USB needs the name of a device that the USB manager lists; audio needs
     * no address. Anything else leaves the reader disconnected.
     */
    public synchronized void openDevice() {
        // Connects at once and sends the handler nothing; the real SDK connects in the background
        // and reports each change of connection state through the handler.
        if (connected) {
            return;
        }
        boolean reachable;
        switch (connectionType) {
            case BLE:
            case BLEEMV:
            case BLEEMVT:
            case Bluetooth:
                reachable = address != null && BluetoothAdapter.checkBluetoothAddress(address);
                break;
            case USB: {
                UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                reachable = address != null && !address.isEmpty() && manager.getDeviceList().containsKey(address);
                break;
            }
            case Audio:
                reachable = true;
                break;
            default:
                reachable = false;
        }
        if (reachable) {
            connected = true;
            connectedReaders.add(this);
        }
    }

    public synchronized void closeDevice() {
        // Likewise disconnects at once, with no message to the handler.
        connected = false;
        connectedReaders.remove(this);
    }

    public synchronized boolean isDeviceConnected() {
        return connected;
    }

    public synchronized long getBatteryLevel() {
        // Always 100 while connected; a real reader reports its own charge.
        return connected ? BATTERY_LEVEL : 0;
    }

    public synchronized String getFirmware() {
        // The firmware and serial strings are fixed here; the real SDK reads them from the
        // attached reader.
        return connected ? FIRMWARE : "";
    }

    public synchronized String getDeviceSerial() {
        return connected ? DEVICE_SERIAL : "";
    }

    public synchronized String getMagTekDeviceSerial() {
        return connected ? DEVICE_SERIAL : "";
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Card data of the last swipe
    ///////////////////////////////////////////////////////////////////////////////////

    public synchronized String getResponseData() {
        return responseData;
    }

    public synchronized String getTrack1Masked() {
        return maskTrack(track1);
    }

    public synchronized String getTrack2Masked() {
        return maskTrack(track2);
    }

    public synchronized String getTrack3Masked() {
        return maskTrack(track3);
    }

    public synchronized String getMaskedTracks() {
        return getTrack1Masked() + getTrack2Masked() + getTrack3Masked();
    }

    /** Two digits a track, tracks 1 to 3: "00" for a track that was read, "01" for none. */
    public synchronized String getTrackDecodeStatus() {
        return (track1.isEmpty() ? "01" : "00") + (track2.isEmpty() ? "01" : "00") + (track3.isEmpty() ? "01" : "00");
    }

    public synchronized String getCardIIN() {
        String pan = getPAN();
        return pan.length() >= 6 ? pan.substring(0, 6) : pan;
    }

    public synchronized String getCardLast4() {
        String pan = getPAN();
        return pan.length() >= 4 ? pan.substring(pan.length() - 4) : pan;
    }

    public synchronized int getCardPANLength() {
        return getPAN().length();
    }

    /** The cardholder's name: track 1's second field. */
    public synchronized String getCardName() {
        String[] fields = track1.split("\\^");
        return fields.length > 1 ? fields[1].trim() : "";
    }

    /** YYMM, the four digits after the account number's field separator. */
    public synchronized String getCardExpDate() {
        String after = getAfterPAN();
        return after.length() >= 4 ? after.substring(0, 4) : "";
    }

    /** The three digits after the expiry date. */
    public synchronized String getCardServiceCode() {
        String after = getAfterPAN();
        return after.length() >= 7 ? after.substring(4, 7) : "";
    }

    public synchronized long getCardDataCRC() {
        CRC32 crc = new CRC32();
        crc.update(responseData.getBytes(StandardCharsets.US_ASCII));
        return crc.getValue();
    }

    // Encrypted tracks and their key serial number, MagnePrint, session and TLV data: none here.

    public String getTrack1() {
        return "";
    }

    public String getTrack2() {
        return "";
    }

    public String getTrack3() {
        return "";
    }

    public String getEncryptionStatus() {
        return "";
    }

    public String getKSN() {
        return "";
    }

    public String getMagnePrint() {
        return "";
    }

    public String getMagnePrintStatus() {
        return "";
    }

    public String getSessionID() {
        return "";
    }

    public String getCardStatus() {
        return "";
    }

    public String getTLVVersion() {
        return "";
    }

    public String getHashCode() {
        return "";
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Track parsing
    ///////////////////////////////////////////////////////////////////////////////////

    /** The account number: track 2's first field, or else track 1's after the format code. */
    private String getPAN() {
        if (!track2.isEmpty()) {
            return track2.substring(1).split("[=?]")[0];
        }
        if (track1.length() > 2) {
            return track1.substring(2).split("[\\^?]")[0];
        }
        return "";
    }

    /** What follows the account number's field: expiry date, service code, discretionary data. */
    private String getAfterPAN() {
        if (!track2.isEmpty()) {
            int separator = track2.indexOf('=');
            return separator < 0 ? "" : track2.substring(separator + 1);
        }
        String[] fields = track1.split("\\^");
        return fields.length > 2 ? fields[2] : "";
    }

    /** The track with its account number masked: the first 6 and last 4 digits stay, the rest are '0'. */
    private String maskTrack(String track) {
        String pan = getPAN();
        if (track.isEmpty() || pan.length() <= 10 || !track.contains(pan)) {
            return track;
        }
        StringBuilder masked = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            masked.append('0');
        }
        masked.append(pan.substring(pan.length() - 4));
        return track.replace(pan, masked.toString());
    }
}
