/*
 * Parcels a Notbox's identity, connection flag and integer settings as a flat sequence.
 * writeToParcel and CREATOR share that order, so changing one without the other misreads every
 * later field.
 */
package com.cyroria.kioware.client.mobile.devices;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Last values read from a Notbox.
 */
public class NotboxStatus implements Parcelable {
    public String id;
    public String name;
    public String hardware;
    public boolean connected;
    public int rel1Del;
    public int rel2Del;
    public int current;
    public int pingTO;
    public int failMax;

    public static final Parcelable.Creator<NotboxStatus> CREATOR = new Parcelable.Creator<NotboxStatus>() {
        @Override
        public NotboxStatus createFromParcel(Parcel in) {
            NotboxStatus status = new NotboxStatus();
            status.id = in.readString();
            status.name = in.readString();
            status.hardware = in.readString();
            // The boolean travels as an int: true is written as 1 and false as 0, and any nonzero
            // value reads back as true.
            status.connected = in.readInt() != 0;
            status.rel1Del = in.readInt();
            status.rel2Del = in.readInt();
            status.current = in.readInt();
            status.pingTO = in.readInt();
            status.failMax = in.readInt();
            return status;
        }

        @Override
        public NotboxStatus[] newArray(int size) {
            return new NotboxStatus[size];
        }
    };

    /**
     * Fields start at null, false and 0 until a caller or CREATOR sets them.
     */
    public NotboxStatus() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(hardware);
        // Paired with the readInt() != 0 test in CREATOR; Parcel has no plain boolean write used
        // here.
        dest.writeInt(connected ? 1 : 0);
        dest.writeInt(rel1Del);
        dest.writeInt(rel2Del);
        dest.writeInt(current);
        dest.writeInt(pingTO);
        dest.writeInt(failMax);
    }
}
