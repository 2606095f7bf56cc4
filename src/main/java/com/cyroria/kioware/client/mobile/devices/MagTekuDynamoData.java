/*
 * Carries the fields of one card swipe between processes as a Parcelable. writeToParcel writes the
 * fields in one fixed order, and CREATOR reads them back in that same order with matching types.
 * The two lists must change together: adding, removing or reordering a field on only one side
 * shifts every later read. Parcel writes and reads null strings, so any string field may be null;
 * the int and long fields start at 0 on a fresh instance.
 */
package com.cyroria.kioware.client.mobile.devices;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Card data from a MagTek uDynamo swipe.
 */
public class MagTekuDynamoData implements Parcelable {
    public String EncryptionStatus;
    public String SDKVersion;
    /**
     * Travels as an int via writeInt and readInt; changing its type means changing both the writer
     * and the reader.
     */
    public int ReaderType;
    public String TrackStatus;
    public String KSN;
    public String MaskedTracks;
    public String Track1Masked;
    public String Track2Masked;
    public String Track3Masked;
    public String Track1Encrypted;
    public String Track2Encrypted;
    public String Track3Encrypted;
    public String TrackDecodeStatus;
    public String MagnePrintEncrypted;
    public String MagnePrintStatus;
    public String Print;
    public String PrintStatus;
    public String CardIIN;
    public String CardName;
    public String CardLast4;
    public String CardExpDate;
    public String CardSvcCode;
    /**
     * The second int in the layout, sitting between CardSvcCode and DeviceSerial on both sides.
     */
    public int CardPANLength;
    public String DeviceSerial;
    public String SessionID;
    public String CardStatus;
    public String FirmwarePartnumber;
    public String MagTekSN;
    public String TLVVersion;
    public String HashCode;
    /**
     * The only long field: it is written and read as 8 bytes with writeLong and readLong, so its
     * place between HashCode and ResponseLength must match on both sides.
     */
    public long CardDataCRC;
    public int ResponseLength;
    public String ResponseRaw;

    /**
     * Rebuilds an instance field by field in exactly the order writeToParcel writes them. Each
     * readString, readInt or readLong consumes the next value, so a mismatch does not fail at the
     * wrong field; it silently shifts every field after it.
     */
    public static final Parcelable.Creator<MagTekuDynamoData> CREATOR = new Parcelable.Creator<MagTekuDynamoData>() {
        @Override
        public MagTekuDynamoData createFromParcel(Parcel in) {
            MagTekuDynamoData data = new MagTekuDynamoData();
            data.EncryptionStatus = in.readString();
            data.SDKVersion = in.readString();
            data.ReaderType = in.readInt();
            data.TrackStatus = in.readString();
            data.KSN = in.readString();
            data.MaskedTracks = in.readString();
            data.Track1Masked = in.readString();
            data.Track2Masked = in.readString();
            data.Track3Masked = in.readString();
            data.Track1Encrypted = in.readString();
            data.Track2Encrypted = in.readString();
            data.Track3Encrypted = in.readString();
            data.TrackDecodeStatus = in.readString();
            data.MagnePrintEncrypted = in.readString();
            data.MagnePrintStatus = in.readString();
            data.Print = in.readString();
            data.PrintStatus = in.readString();
            data.CardIIN = in.readString();
            data.CardName = in.readString();
            data.CardLast4 = in.readString();
            data.CardExpDate = in.readString();
            data.CardSvcCode = in.readString();
            data.CardPANLength = in.readInt();
            data.DeviceSerial = in.readString();
            data.SessionID = in.readString();
            data.CardStatus = in.readString();
            data.FirmwarePartnumber = in.readString();
            data.MagTekSN = in.readString();
            data.TLVVersion = in.readString();
            data.HashCode = in.readString();
            data.CardDataCRC = in.readLong();
            data.ResponseLength = in.readInt();
            data.ResponseRaw = in.readString();
            return data;
        }

        @Override
        public MagTekuDynamoData[] newArray(int size) {
            return new MagTekuDynamoData[size];
        }
    };

    /**
     * CREATOR relies on this public no-argument constructor, and callers fill the public fields
     * directly after creating an instance.
     */
    public MagTekuDynamoData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(EncryptionStatus);
        dest.writeString(SDKVersion);
        dest.writeInt(ReaderType);
        dest.writeString(TrackStatus);
        dest.writeString(KSN);
        dest.writeString(MaskedTracks);
        dest.writeString(Track1Masked);
        dest.writeString(Track2Masked);
        dest.writeString(Track3Masked);
        dest.writeString(Track1Encrypted);
        dest.writeString(Track2Encrypted);
        dest.writeString(Track3Encrypted);
        dest.writeString(TrackDecodeStatus);
        dest.writeString(MagnePrintEncrypted);
        dest.writeString(MagnePrintStatus);
        dest.writeString(Print);
        dest.writeString(PrintStatus);
        dest.writeString(CardIIN);
        dest.writeString(CardName);
        dest.writeString(CardLast4);
        dest.writeString(CardExpDate);
        dest.writeString(CardSvcCode);
        dest.writeInt(CardPANLength);
        dest.writeString(DeviceSerial);
        dest.writeString(SessionID);
        dest.writeString(CardStatus);
        dest.writeString(FirmwarePartnumber);
        dest.writeString(MagTekSN);
        dest.writeString(TLVVersion);
        dest.writeString(HashCode);
        dest.writeLong(CardDataCRC);
        dest.writeInt(ResponseLength);
        dest.writeString(ResponseRaw);
    }
}
