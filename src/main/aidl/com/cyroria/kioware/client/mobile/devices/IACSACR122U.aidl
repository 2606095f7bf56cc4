package com.cyroria.kioware.client.mobile.devices;

import com.cyroria.kioware.client.mobile.devices.IACSACR122UCardPresentChanged;
import com.cyroria.kioware.client.mobile.devices.NFCTagTypes;

interface IACSACR122U {
    boolean isDeviceAttached();
    boolean openDevice();
    boolean isDeviceOpened();
    void closeDevice();
    String getReaderName();
    int getCardState();
    boolean setBeepOnRead(boolean on);
    byte[] getUID();
    byte[] getATR();
    NFCTagTypes getTagType();
    boolean loadAuthKeyA(in byte[] key);
    boolean loadAuthKeyB(in byte[] key);
    boolean authenticateBlockWithKeyA(int block);
    boolean authenticateBlockWithKeyB(int block);
    boolean readBlock(int block, out byte[] block32Bytes);
    boolean writeBlock(int blockNumber, in byte[] block32Bytes);
    byte[] transmit(in byte[] apdu);
    byte[] transmitEscape(in byte[] apdu);
    byte[] control(int code, in byte[] data);
    void setOnCardPresentChanged(IACSACR122UCardPresentChanged listener);
}
