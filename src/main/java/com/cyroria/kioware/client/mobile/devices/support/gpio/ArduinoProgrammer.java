/*
 * Flashes firmware from an Intel HEX file to a board over a USB bulk connection, using a framed
 * command and response protocol. program parses the file into a flat byte image, then signs on and
 * enters program mode. It then writes the image page by page, loading a new address whenever empty
 * pages were skipped, and finally leaves program mode. The first step that fails stops the run and
 * makes it return false. Every command goes through writeRead, which wraps it with a start byte, a
 * sequence number kept in cmdSeq across calls, a length, a token and an XOR checksum, then waits
 * for the matching response and returns its body.
 */
package com.cyroria.kioware.client.mobile.devices.support.gpio;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.cyroria.kioware.client.mobile.devices.support.DeviceLibUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;

public class ArduinoProgrammer
{
    /**
     * First byte of every frame in both directions. The reader drops incoming bytes until it sees
     * this one.
     */
    private static final byte MESSAGE_START = 27;
    private static final byte TOKEN = 14;
    /**
     * Size of the read buffers. A response that would overflow them makes the command be sent
     * again.
     */
    private static final int MAX_MESSAGE_SIZE = 281;
    /**
     * Capacity of the image buffer. A data record that ends beyond it makes arraycopy throw, so
     * parsing fails and returns null.
     */
    private static final int FLASH_SIZE = 248000;
    /**
     * Number of image bytes sent in each PROG_FLASH command.
     */
    private static final int PAGE_SIZE = 256;

    private UsbDeviceConnection usbConnection = null;
    private UsbEndpoint readEndpoint = null;
    private UsbEndpoint writeEndpoint = null;
    /**
     * Incremented before each frame and sent as its low byte, so it wraps from 255 to 0. The
     * response must echo the same value.
     */
    private int cmdSeq = 0;

    public ArduinoProgrammer(UsbDeviceConnection usbConnection, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint)
    {
        this.usbConnection = usbConnection;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }

    /**
     * Steps run in a fixed order and stop at the first failure. If writing fails, program mode is
     * not left.
     */
    public boolean program(InputStream hexFileStream)
    {
        byte[] data = hexFileToBytes(hexFileStream);

        if (data == null)
            return false;

        if (!enableProgramMode())
            return false;

        if (!writeProgramData(data))
            return false;

        if (!disableProgramMode())
            return false;

        return true;
    }

    /**
     * Returns the image from address 0 up to the end of the highest data record. Any parse error
     * is logged, and the method returns null.
     */
    private byte[] hexFileToBytes(InputStream stream)
    {
        byte[] retValue = null;
        byte[] buffer = new byte[FLASH_SIZE];
        // Gaps between records stay 0xFF, which writeProgramData treats as empty pages it does not
        // need to send.
        Arrays.fill(buffer, (byte)0xFF);
        boolean eofRecord = false;
        int bufferPos = 0;
        int lineNum = 0;
        int extendedAddress = 0;
        BufferedReader reader = null;

        try
        {
            reader = new BufferedReader(new InputStreamReader(stream));
            String line = "";

            while ((line = reader.readLine()) != null)
            {
                int checksum = 0;
                StringBuilder hex = new StringBuilder();
                int dataLen = 0;
                byte[] hexData = null;
                int recAddress = 0;
                byte recType = 0;

                lineNum++;

                // A record after the EOF record makes the whole file invalid.
                if (eofRecord)
                    throw new Exception("EOF is not the last record in the hex file (Line " + lineNum + ")");

                if (!line.startsWith(":"))
                    throw new Exception("Invalid hex file: Must start with \":\" (Line " + lineNum + ")");

                hex.append(line.substring(1));

                // Reads the line as hex byte pairs: byte 0 is the data length, bytes 1-2 the
                // big-endian address, byte 3 the record type, then the data, and the last byte the
                // checksum. A line with an odd number of characters makes substring throw, so the
                // method returns null.
                for (int i = 0; i < hex.length(); i += 2)
                {
                    byte b = (byte)Integer.parseInt(hex.substring(i, i + 2), 16);
                    checksum += (b & 0xFF);

                    if (i / 2 == 0)
                    {
                        dataLen = (b & 0xFF);
                        hexData = new byte[dataLen];
                    }
                    else if (i / 2 == 1)
                        recAddress |= ((b & 0xFF) << 8);

                    else if (i / 2 == 2)
                        recAddress |= (b & 0xFF);

                    else if (i / 2 == 3)
                        recType = b;

                    else if (i != hex.length() - 2) // Skip checksum
                        hexData[i / 2 - 4] = b;
                }

                // The low byte of the sum of all bytes, checksum included, must be 0. For example,
                // 0x01 + 0x02 + 0xFD = 0x100 passes.
                if ((byte)checksum != 0)
                    throw new Exception("Invalid hex file checksum (Line " + lineNum + ")");

                // Example: ":10" declares 16 data bytes. The line then has 42 hex characters,
                // which is 21 bytes, and 21 - 5 = 16.
                if (dataLen != hex.length() / 2 - 5) // Total line length minus checksum and header length
                    throw new Exception("Invalid hex line length (Line " + lineNum + ")");

                switch (HexRecordType.fromByte(recType))
                {
                    case DATA:
                        // The base from the last extended-address record is ORed in. After an
                        // EXT_LIN record of 0x0001 (base 0x10000), a record at 0x0100 lands at
                        // 0x10100.
                        int recBufAddr = recAddress | extendedAddress;
                        System.arraycopy(hexData, 0, buffer, recBufAddr, hexData.length);
                        // The image runs to the end of the highest record, gaps included.
                        bufferPos = Math.max(bufferPos, recBufAddr + hexData.length);
                        break;

                    case EOF:
                        eofRecord = true;
                        break;

                    case EXT_SEG:
                    {
                        if (dataLen != 2)
                            throw new Exception("Hex file EXT_SEG record wrong data length (Line " + lineNum + ")");

                        // A segment value is multiplied by 16, so 0x1000 gives a base of 0x10000.
                        extendedAddress = ((hexData[0] & 0xFF) << 8) | (hexData[1] & 0xFF);
                        extendedAddress <<= 4;
                        break;
                    }

                    case EXT_LIN:
                    {
                        if (dataLen != 2)
                            throw new Exception("Hex file EXT_LIN record wrong data length (Line " + lineNum + ")");

                        extendedAddress = ((hexData[0] & 0xFF) << 8) | (hexData[1] & 0xFF);
                        extendedAddress <<= 16;
                        break;
                    }

                    // Start-address records are rejected, so files that contain them do not parse.
                    case START_SEG:
                    case START_LIN:
                        throw new Exception("Unimplemented hex record type: " + recType + " (Line " + lineNum + ")");

                    default:
                        throw new Exception("Unknown hex record type: " + recType + " (Line " + lineNum + ")");
                }
            }

            // A file with no data records gives an empty array, not null. writeProgramData then
            // sends nothing.
            retValue = new byte[bufferPos];
            System.arraycopy(buffer, 0, retValue, 0, retValue.length);
        }
        catch (Exception e)
        {
            DeviceLibUtils.LogErr("Error reading Arduino hex file", e);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (Exception e)
                {

                }
            }
        }

        return retValue;
    }

    /**
     * The response body echoes the command id in byte 0 and carries a status in byte 1. A
     * timed-out exchange returns an empty body and fails the length check.
     */
    private boolean signOn()
    {
        byte[] buffer = new byte[1];
        buffer[0] = Command.SIGN_ON.value;
        byte[] response = writeRead(buffer);

        if (response.length < 2)
        {
            DeviceLibUtils.LogErr("Arduino program sign-on invalid response length");
            return false;
        }

        if (response[0] != Command.SIGN_ON.value)
        {
            DeviceLibUtils.LogErr("Arduino program sign-on invalid response command");
            return false;
        }

        Status status = Status.fromByte(response[1]);

        if (status != Status.OK)
        {
            DeviceLibUtils.LogErr("Arduino program sign-on error code " + response[1] + ": " + status.msg);
            return false;
        }

        return true;
    }

    private boolean enableProgramMode()
    {
        if (!signOn())
            return false;

        // Only the first twelve bytes are set. The last four stay zero but are still sent as part
        // of the command.
        byte[] buffer = new byte[16];
        buffer[0] = Command.ENABLE_PROG.value;
        buffer[1] = (byte)0xC8;
        buffer[2] = (byte)0x64;
        buffer[3] = (byte)0x19;
        buffer[4] = (byte)0x20;
        buffer[5] = (byte)0x00;
        buffer[6] = (byte)0x53;
        buffer[7] = (byte)0x03;
        buffer[8] = (byte)0xAC;
        buffer[9] = (byte)0x53;
        buffer[10] = (byte)0x00;
        buffer[11] = (byte)0x00;

        byte[] response = writeRead(buffer);

        if (response.length < 2)
        {
            DeviceLibUtils.LogErr("Arduino enable program mode invalid response length");
            return false;
        }

        Status status = Status.fromByte(response[1]);

        if (status != Status.OK)
        {
            DeviceLibUtils.LogErr("Arduino enable program mode error code " + response[1] + ": " + status.msg);
            return false;
        }

        return true;
    }

    private boolean writeProgramData(byte[] data)
    {
        // A template for each page command. Bytes 1-2 are overwritten with the page length, and
        // the page data follows from offset 10.
        byte[] cmd = new byte[] { Command.PROG_FLASH.value, 0x00, 0x00, (byte)0xC1, 0x0A, 0x40, 0x4C, 0x20, 0x00, 0x00 };
        // No page written yet, so the first page written always loads its address.
        int currentAddress = -1;

        for (int address = 0; address < data.length; address += PAGE_SIZE)
        {
            // The last page may be short. For a 600-byte image, the page at 512 carries 88 bytes.
            int len = data.length - address < PAGE_SIZE ? data.length - address : PAGE_SIZE;

            // Pages that are all 0xFF are never sent.
            if (!isBufferEmpty(data, address, len))
            {
                // Holds the address the next page would have if none were skipped. Example: after
                // the page at 0 is written, the page at 256 matches and sends no address. If 256
                // was empty, the page at 512 gets 256 ≠ 512 and loads its address.
                currentAddress += PAGE_SIZE;

                if (currentAddress != address)
                {
                    // Sends the byte address halved, with the top bit set. Page 512 is sent as
                    // 0x80000100.
                    if (!loadAddress(0x80000000 | (address >> 1)))
                        return false;
                }

                byte[] buffer = new byte[cmd.length + len];
                System.arraycopy(cmd, 0, buffer, 0, cmd.length);
                buffer[1] = (byte)(len >>> 8);
                buffer[2] = (byte)(len & 0xFF);
                System.arraycopy(data, address, buffer, 10, len);

                byte[] response = writeRead(buffer);

                if (response.length < 2)
                {
                    DeviceLibUtils.LogErr("Arduino write program data invalid response length");
                    return false;
                }

                Status status = Status.fromByte(response[1]);

                if (status != Status.OK)
                {
                    DeviceLibUtils.LogErr("Arduino write program data error code " + response[1] + ": " + status.msg);
                    return false;
                }

                currentAddress = address;
            }
        }

        return true;
    }

    /**
     * True when every byte in the range is 0xFF, and also for an empty range.
     */
    private boolean isBufferEmpty(byte[] buffer, int address, int size)
    {
        for (int i = address; i < address + size; i++)
        {
            if (buffer[i] != (byte)0xFF)
                return false;
        }

        return true;
    }

    /**
     * Sends the 32-bit value most significant byte first.
     */
    private boolean loadAddress(int address)
    {
        byte[] buffer = new byte[5];
        buffer[0] = Command.LOAD_ADDRESS.value;
        buffer[1] = (byte)((address >> 24) & 0xFF);
        buffer[2] = (byte)((address >> 16) & 0xFF);
        buffer[3] = (byte)((address >> 8) & 0xFF);
        buffer[4] = (byte)(address & 0xFF);

        byte[] response = writeRead(buffer);

        if (response.length < 2)
        {
            DeviceLibUtils.LogErr("Arduino load address invalid response length");
            return false;
        }

        Status status = Status.fromByte(response[1]);

        if (status != Status.OK)
        {
            DeviceLibUtils.LogErr("Arduino load address error code " + response[1] + ": " + status.msg);
            return false;
        }

        return true;
    }

    /**
     * The response is checked the same way as for the other commands. A body shorter than two
     * bytes or a non-OK status fails.
     */
    private boolean disableProgramMode()
    {
        byte[] buffer = new byte[3];
        buffer[0] = Command.DISABLE_PROG.value;
        buffer[1] = 0x01;
        buffer[2] = 0x01;

        byte[] response = writeRead(buffer);

        if (response.length < 2)
        {
            DeviceLibUtils.LogErr("Arduino load address invalid response length");
            return false;
        }

        Status status = Status.fromByte(response[1]);

        if (status != Status.OK)
        {
            DeviceLibUtils.LogErr("Arduino load address error code " + response[1] + ": " + status.msg);
            return false;
        }

        return true;
    }

    /**
     * Example: the command {0x01} becomes the 7-byte frame 27, seq, 0x00, 0x01, 14, 0x01,
     * checksum.
     */
    private byte[] writeRead(byte[] cmd)
    {
        byte[] buffer = new byte[cmd.length + 6];
        buffer[0] = MESSAGE_START;
        buffer[1] = (byte)(++this.cmdSeq);
        buffer[2] = (byte)(cmd.length >>> 8);
        buffer[3] = (byte)(cmd.length & 0xFF);
        buffer[4] = TOKEN;
        System.arraycopy(cmd, 0, buffer, 5, cmd.length);
        buffer[buffer.length - 1] = 0;

        // The checksum byte is the XOR of all earlier bytes, so the whole frame XORs to 0. The
        // reader relies on this to check responses.
        for (int i = 0; i < buffer.length - 1; i++)
            buffer[buffer.length - 1] = (byte)(buffer[buffer.length - 1] ^ buffer[i]);

        this.usbConnection.bulkTransfer(this.writeEndpoint, buffer, buffer.length, 700);

        byte[] readBuffer = new byte[MAX_MESSAGE_SIZE];
        byte[] tempBuffer = new byte[MAX_MESSAGE_SIZE];
        int message_len = -1;
        int message_checksum = 0;
        int bufferPos = 0;
        // The whole response must arrive within 1000 ms. Each read waits at most 100 ms, so slow
        // chunks are polled until the deadline.
        long timeout = new Date().getTime() + 1000;

        do
        {
            int bytesRead = this.usbConnection.bulkTransfer(this.readEndpoint, tempBuffer, tempBuffer.length, 100);

            if (bufferPos + bytesRead > readBuffer.length)
            {
                DeviceLibUtils.LogErr("Arduino program buffer overflow");
                // Sends the same command again with a new sequence number. This recursion has no
                // retry limit.
                return writeRead(cmd);
            }

            if (bytesRead > 0)
            {
                for (int i = 0; i < bytesRead; i++)
                {
                    // Bytes before a start byte are skipped as noise.
                    if (bufferPos == 0 && tempBuffer[i] != MESSAGE_START)
                        continue;

                    if (bufferPos == 1 && tempBuffer[i] != (byte)cmdSeq)
                    {
                        DeviceLibUtils.LogErr("Arduino program command response out of sequence");
                        return writeRead(cmd);
                    }

                    if (bufferPos == 2)
                        message_len |= tempBuffer[i] << 8;

                    else if (bufferPos == 3)
                        message_len = (0xFF & tempBuffer[i]) + 2;

                    else if (message_len > 0) // Read the data
                        message_len--;

                    readBuffer[bufferPos] = tempBuffer[i];
                    message_checksum = message_checksum ^ tempBuffer[i];
                    bufferPos++;

                    // Ends the frame. Any bytes later in the same chunk are discarded.
                    if (message_len == 0)
                        break;
                }
            }
        }
        while (message_len != 0 && new Date().getTime() < timeout);

        // A non-zero XOR over the bytes received sends the command again.
        if (message_checksum != 0)
        {
            DeviceLibUtils.LogErr("Arduino program command response invalid checksum");
            return writeRead(cmd);
        }

        // No complete response before the timeout
        if (bufferPos < 6)
            return new byte[0];

        // Cut off the header and checksum
        bufferPos = bufferPos - 6;

        // The body starts after the 5-byte header and excludes the final checksum byte.
        byte[] retValue = new byte[bufferPos];
        System.arraycopy(readBuffer, 5, retValue, 0, retValue.length);

        return retValue;
    }

    /**
     * Codes are the Intel HEX record types. Any byte without a match maps to UNKNOWN, which the
     * parser rejects.
     */
    private enum HexRecordType
    {
        DATA(0),
        EOF(1),
        EXT_SEG(2),
        START_SEG(3),
        EXT_LIN(4),
        START_LIN(5),
        UNKNOWN(255);

        private byte value = -1;

        HexRecordType(int value)
        {
            this.value = (byte)value;
        }

        public static HexRecordType fromByte(byte val)
        {
            for (HexRecordType status : HexRecordType.values())
            {
                if (status.value == val)
                    return status;
            }

            return HexRecordType.UNKNOWN;
        }
    }

    /**
     * Each id is sent as the first byte of the command body, and signOn expects it echoed back.
     */
    private enum Command
    {
        SIGN_ON(1),
        ENABLE_PROG(16),
        PROG_FLASH(19),
        LOAD_ADDRESS(6),
        DISABLE_PROG(17);

        public byte value = -1;

        Command(int id)
        {
            this.value = (byte)id;
        }
    }

    /**
     * Codes are stored as bytes, so fromByte can compare them directly with response bytes, such
     * as 0x80 with (byte)0x80. Codes not listed map to UNKNOWN.
     */
    private enum Status
    {
        OK(0x00, "Ok"),
        CMD_TIMEOUT(0x80, "Command Timeout"),
        RDY_BSY_TIMEOUT(0x81, "RDY/nBSY Pin Read Timeout"),
        SET_PARAM_MISSING(0x82, "Set Parameters Command Not Executed"),
        CMD_FAILED(0xC0, "Command Failed"),
        BAD_CHECKSUM(0xC1, "Invalid Checksum"),
        CMD_UNKNOWN(0xC9, "Unknown Command"),
        ILLEGAL_PARAMETER(0xCA, "Illegal Parameter"),
        UNKNOWN(0xFF, "Unknown");

        public byte value = -1;
        public String msg = "";

        Status(int val, String msg)
        {
            this.value = (byte)val;
            this.msg = msg;
        }

        public static Status fromByte(byte val)
        {
            for (Status status : Status.values())
            {
                if (status.value == val)
                    return status;
            }

            return Status.UNKNOWN;
        }
    }
}
