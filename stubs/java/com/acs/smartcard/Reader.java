// Stand-in for the ACS smart card library's Reader: a contactless reader (ACR122U) on USB that
// holds at most one MIFARE Classic 1K tag. The ACS library is not served by any registry here.
// A tag is placed on and taken off a reader with the public hooks placeTag and removeTag. The
// reader answers the PC/SC pseudo-APDUs (class FF) sent through control (escape code 3500) or
// transmit: get UID, load key, authenticate, read binary, update binary and the buzzer setting,
// against the tag's blocks and keys, with the data and 90 00, or with an error status.
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Reader {
    private static final int ACS_VENDOR_ID = 0x072F;
    private static final int IOCTL_CCID_ESCAPE = 3500;
    private static final int CARD_ABSENT = 1;
    private static final int CARD_PRESENT = 2;
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] FAILED = {0x63, 0x00};
    private static final byte[] NOT_SUPPORTED = {0x6A, (byte) 0x81};

    /** The tag lying on each reader device, by device name. */
    private static final Map<String, Tag> tagsOnReaders = new HashMap<>();
    private static final List<Reader> openReaders = new CopyOnWriteArrayList<>();

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    /**
     * A MIFARE Classic 1K tag: 16 sectors of 4 blocks of 16 bytes. Block 0 holds the UID and is
     * read-only; the last block of each sector is its trailer (key A, access bits, key B), which
     * starts with both keys FF FF FF FF FF FF.
     */
    private static class Tag {
        final byte[] uid;
        final byte[][] blocks = new byte[64][16];

        Tag(byte[] uid) {
            this.uid = uid.clone();
            System.arraycopy(uid, 0, blocks[0], 0, Math.min(uid.length, 16));
            for (int sector = 0; sector < 16; sector++) {
                byte[] trailer = blocks[sector * 4 + 3];
                Arrays.fill(trailer, (byte) 0xFF);
                trailer[6] = (byte) 0xFF;
                trailer[7] = (byte) 0x07;
                trailer[8] = (byte) 0x80;
                trailer[9] = (byte) 0x69;
            }
        }
    }

    private final UsbManager manager;
    private UsbDevice device = null;
    private boolean opened = false;
    private OnStateChangeListener stateChangeListener = null;
    private final byte[][] loadedKeys = new byte[2][];
    private int authenticatedSector = -1;
    private byte[] atr = null;

    public Reader(UsbManager manager) {
        this.manager = manager;
    }

    /**
     * Hook for the world: a tag with this UID is placed on the reader device (a tag already there
     * is taken off first).
     */
    public static void placeTag(UsbDevice readerDevice, byte[] uid) {
        removeTag(readerDevice);
        Tag tag = new Tag(uid);
        synchronized (tagsOnReaders) {
            tagsOnReaders.put(readerDevice.getDeviceName(), tag);
        }
        for (Reader reader : openReaders) {
            reader.tagChanged(readerDevice, CARD_ABSENT, CARD_PRESENT);
        }
    }

    /** Hook for the world: the tag is taken off the reader device. */
    public static void removeTag(UsbDevice readerDevice) {
        Tag removed;
        synchronized (tagsOnReaders) {
            removed = tagsOnReaders.remove(readerDevice.getDeviceName());
        }
        if (removed == null) {
            return;
        }
        for (Reader reader : openReaders) {
            reader.tagChanged(readerDevice, CARD_PRESENT, CARD_ABSENT);
        }
    }

    private void tagChanged(UsbDevice readerDevice, int prevState, int currState) {
        OnStateChangeListener listener;
        synchronized (this) {
            if (!opened || !device.getDeviceName().equals(readerDevice.getDeviceName())) {
                return;
            }
            authenticatedSector = -1;
            atr = null;
            listener = stateChangeListener;
        }
        if (listener != null) {
            listener.onStateChange(0, prevState, currState);
        }
    }

    private Tag getTag() {
        synchronized (tagsOnReaders) {
            return opened ? tagsOnReaders.get(device.getDeviceName()) : null;
        }
    }

    public boolean isSupported(UsbDevice device) {
        return device != null && device.getVendorId() == ACS_VENDOR_ID;
    }

    /**
     * Only records the device and marks it open. The ACS Reader opens a USB connection to the
     * device at this point, which this stub never does.
     */
    public synchronized void open(UsbDevice device) {
        if (!isSupported(device)) {
            throw new IllegalArgumentException("The device is not supported.");
        }
        if (!manager.hasPermission(device)) {
            throw new IllegalArgumentException("No permission to open the device.");
        }
        this.device = device;
        opened = true;
        authenticatedSector = -1;
        atr = null;
        openReaders.add(this);
    }

    public synchronized boolean isOpened() {
        return opened;
    }

    public synchronized void close() {
        opened = false;
        authenticatedSector = -1;
        atr = null;
        openReaders.remove(this);
    }

    public synchronized UsbDevice getDevice() {
        return device;
    }

    public synchronized String getReaderName() {
        return opened ? device.getProductName() : null;
    }

    /**
     * slotNum is ignored, and only CARD_ABSENT or CARD_PRESENT ever come back, even after power.
     * The ACS Reader also reports later states once a card is powered.
     */
    public synchronized int getState(int slotNum) {
        return getTag() != null ? CARD_PRESENT : CARD_ABSENT;
    }

    public synchronized void setOnStateChangeListener(OnStateChangeListener listener) {
        stateChangeListener = listener;
    }

    /**
     * Powers the tag and returns its ATR, the PC/SC form for a contactless card: 3B 8F 80 01,
     * then historical bytes 80 4F 0C, the PC/SC RID A0 00 00 03 06, standard 03 (ISO 14443 A),
     * card name 00 01 (MIFARE Classic 1K) and four zero bytes, then the XOR check byte.
     */
    public synchronized byte[] power(int slotNum, int action) throws ReaderException {
        if (getTag() == null) {
            throw new ReaderException("No card in the reader.");
        }
        byte[] made = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C, (byte) 0xA0, 0x00, 0x00, 0x03, 0x06,
                0x03, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte check = 0;
        for (int i = 1; i < made.length - 1; i++) {
            check ^= made[i];
        }
        made[made.length - 1] = check;
        atr = made;
        return atr.clone();
    }

    public synchronized byte[] getAtr(int slotNum) {
        return atr == null ? null : atr.clone();
    }

    public synchronized int control(int slotNum, int controlCode, byte[] inBuffer, int inBufferLength, byte[] outBuffer,
                                    int outBufferSize) throws ReaderException {
        if (!opened) {
            throw new ReaderException("The reader is not opened.");
        }
        if (controlCode != IOCTL_CCID_ESCAPE) {
            throw new ReaderException("Unsupported control code " + controlCode + ".");
        }
        return answer(inBuffer, inBufferLength, outBuffer, outBufferSize);
    }

    public synchronized int transmit(int slotNum, byte[] sendBuffer, int sendBufferLength, byte[] recvBuffer,
                                     int recvBufferLength) throws ReaderException {
        if (!opened) {
            throw new ReaderException("The reader is not opened.");
        }
        if (getTag() == null) {
            throw new ReaderException("No card in the reader.");
        }
        return answer(sendBuffer, sendBufferLength, recvBuffer, recvBufferLength);
    }

    private int answer(byte[] command, int commandLength, byte[] response, int responseSize) throws ReaderException {
        byte[] answer = answerPseudoApdu(Arrays.copyOf(command, commandLength));
        if (answer.length > responseSize) {
            throw new ReaderException("The response buffer is too small.");
        }
        System.arraycopy(answer, 0, response, 0, answer.length);
        return answer.length;
    }

    /**
     * Commands are answered here against the Tag's blocks and keys rather than sent to a reader.
     * The trailer's access bits are never checked, so once a sector is authenticated with either
     * key, every block in it can be read, and every block except block 0 can be written, trailer
     * included. A read of a trailer also returns key A, which a real MIFARE Classic tag never
     * gives out.
     */
    private byte[] answerPseudoApdu(byte[] apdu) {
        if (apdu.length < 5 || apdu[0] != (byte) 0xFF) {
            return NOT_SUPPORTED;
        }
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        int length = apdu[4] & 0xFF;
        Tag tag = getTag();
        switch (apdu[1]) {
            case (byte) 0x00: // Buzzer on card detection: FF 00 52 <FF on, 00 off> 00
                // The buzzer setting is accepted with 90 00 but changes nothing in this stub,
                // whereas an ACR122U changes its buzzer behaviour.
                return p1 == 0x52 ? OK : NOT_SUPPORTED;
            case (byte) 0xCA: // Get UID: FF CA 00 00 00
                if (tag == null || p1 != 0x00) {
                    return FAILED;
                }
                return withStatus(tag.uid, tag.uid.length);
            case (byte) 0x82: // Load key: FF 82 00 <key number 0|1> 06 <key>
                if (p2 > 1 || length != 6 || apdu.length != 11) {
                    return FAILED;
                }
                loadedKeys[p2] = Arrays.copyOfRange(apdu, 5, 11);
                return OK;
            case (byte) 0x86: { // Authenticate: FF 86 00 00 05 01 00 <block> <60 key A|61 key B> <key number>
                authenticatedSector = -1;
                if (tag == null || length != 5 || apdu.length != 10 || apdu[5] != 0x01) {
                    return FAILED;
                }
                int block = apdu[7] & 0xFF;
                int keyNumber = apdu[9] & 0xFF;
                if (block >= 64 || keyNumber > 1 || loadedKeys[keyNumber] == null) {
                    return FAILED;
                }
                byte[] trailer = tag.blocks[block / 4 * 4 + 3];
                byte[] key;
                if (apdu[8] == 0x60) {
                    key = Arrays.copyOfRange(trailer, 0, 6);
                } else if (apdu[8] == 0x61) {
                    key = Arrays.copyOfRange(trailer, 10, 16);
                } else {
                    return FAILED;
                }
                if (!Arrays.equals(key, loadedKeys[keyNumber])) {
                    return FAILED;
                }
                authenticatedSector = block / 4;
                return OK;
            }
            case (byte) 0xB0: // Read binary: FF B0 00 <block> <1 to 16 bytes>
                if (tag == null || p2 >= 64 || p2 / 4 != authenticatedSector || length < 1 || length > 16) {
                    return FAILED;
                }
                return withStatus(tag.blocks[p2], length);
            case (byte) 0xD6: // Update binary: FF D6 00 <block> 10 <16 bytes>
                if (tag == null || p2 == 0 || p2 >= 64 || p2 / 4 != authenticatedSector || length != 16 || apdu.length != 21) {
                    return FAILED;
                }
                System.arraycopy(apdu, 5, tag.blocks[p2], 0, 16);
                return OK;
            default:
                return NOT_SUPPORTED;
        }
    }

    private static byte[] withStatus(byte[] data, int length) {
        byte[] response = Arrays.copyOf(data, length + 2);
        response[length] = OK[0];
        response[length + 1] = OK[1];
        return response;
    }
}
