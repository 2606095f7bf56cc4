/*
 * Parcels a Wattbox status: identity strings, per-site and per-outlet arrays, and power readings.
 * writeToParcel and CREATOR use the same order and element types, so they must change together.
 * Each array goes on the wire with its own length and comes back as a new array. A null array is
 * written as such and reads back as null.
 */
package com.cyroria.kioware.client.mobile.devices;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Last status read from a Wattbox's wattbox_info.xml.
 */
public class WattboxStatus implements Parcelable {
    public String hostname;
    public String hardwareVersion;
    public String serial;
    /**
     * Each array keeps its own length on the wire. This class does not check that the three site
     * arrays, or the four outlet arrays, have matching lengths.
     */
    public String[] siteIps;
    /**
     * Holds longs, unlike the int arrays beside it, so writeLongArray and createLongArray must
     * stay paired with the field's type.
     */
    public long[] connectStatuses;
    public int[] siteLosses;
    public int autoRebootStatus;
    public String[] outletNames;
    public int[] outletStatuses;
    public int[] outletMethods;
    public int[] ledStatuses;
    public int safeVoltageStatus;
    /**
     * The three readings are doubles, written with writeDouble in voltage, current, power order
     * and read back in that order.
     */
    public double voltage;
    public double current;
    public double power;

    public static final Parcelable.Creator<WattboxStatus> CREATOR = new Parcelable.Creator<WattboxStatus>() {
        @Override
        public WattboxStatus createFromParcel(Parcel in) {
            WattboxStatus status = new WattboxStatus();
            status.hostname = in.readString();
            status.hardwareVersion = in.readString();
            status.serial = in.readString();
            status.siteIps = in.createStringArray();
            status.connectStatuses = in.createLongArray();
            status.siteLosses = in.createIntArray();
            status.autoRebootStatus = in.readInt();
            status.outletNames = in.createStringArray();
            status.outletStatuses = in.createIntArray();
            status.outletMethods = in.createIntArray();
            status.ledStatuses = in.createIntArray();
            status.safeVoltageStatus = in.readInt();
            status.voltage = in.readDouble();
            status.current = in.readDouble();
            status.power = in.readDouble();
            return status;
        }

        @Override
        public WattboxStatus[] newArray(int size) {
            return new WattboxStatus[size];
        }
    };

    public WattboxStatus() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hostname);
        dest.writeString(hardwareVersion);
        dest.writeString(serial);
        dest.writeStringArray(siteIps);
        dest.writeLongArray(connectStatuses);
        dest.writeIntArray(siteLosses);
        dest.writeInt(autoRebootStatus);
        dest.writeStringArray(outletNames);
        dest.writeIntArray(outletStatuses);
        dest.writeIntArray(outletMethods);
        dest.writeIntArray(ledStatuses);
        dest.writeInt(safeVoltageStatus);
        dest.writeDouble(voltage);
        dest.writeDouble(current);
        dest.writeDouble(power);
    }
}
