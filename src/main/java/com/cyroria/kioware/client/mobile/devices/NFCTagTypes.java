/*
 * Parcels an NFC tag type as its constant name and restores it with valueOf, so the names form the
 * wire format. A name this enum lacks makes createFromParcel throw IllegalArgumentException rather
 * than return Unknown.
 */
package com.cyroria.kioware.client.mobile.devices;

import android.os.Parcel;
import android.os.Parcelable;

public enum NFCTagTypes implements Parcelable {
    Unknown,
    Topaz,
    FeliCa212K,
    FeliCa424K,
    Mifare1K,
    Mifare4K,
    MifareUL,
    MifareMini;

    public static final Parcelable.Creator<NFCTagTypes> CREATOR = new Parcelable.Creator<NFCTagTypes>() {
        @Override
        public NFCTagTypes createFromParcel(Parcel in) {
            return NFCTagTypes.valueOf(in.readString());
        }

        @Override
        public NFCTagTypes[] newArray(int size) {
            return new NFCTagTypes[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }
}
