/*
 * Lets this card-reader choice cross process boundaries by writing the constant's name as a string
 * and rebuilding it with valueOf on read. The names are therefore the wire format: a renamed
 * constant, or a name this enum lacks, makes createFromParcel throw IllegalArgumentException.
 */
package com.cyroria.kioware.client.mobile.devices;

import android.os.Parcel;
import android.os.Parcelable;

public enum CardEaseMobileTypes implements Parcelable {
    DISABLED,
    MIURA_BLUETOOTH,
    MIURA_USB;

    public static final Parcelable.Creator<CardEaseMobileTypes> CREATOR = new Parcelable.Creator<CardEaseMobileTypes>() {
        @Override
        public CardEaseMobileTypes createFromParcel(Parcel in) {
            return CardEaseMobileTypes.valueOf(in.readString());
        }

        @Override
        public CardEaseMobileTypes[] newArray(int size) {
            return new CardEaseMobileTypes[size];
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
