/*
 * Parcels a monitored device's name, type and status, together with a nested Parcelable of
 * device-specific values whose class name travels alongside it. On read, that class name picks the
 * class loader used for the nested object. valuesClass must therefore be written before values,
 * and it must name the class of values.
 */
package com.cyroria.kioware.client.mobile.devices;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Status snapshot of one monitored device; values is an instance of the class named by valuesClass.
 */
public class MonitoredDeviceData implements Parcelable {
    public String name;
    public String type;
    public String status;
    public String valuesClass;
    public Parcelable values;

    public static final Parcelable.Creator<MonitoredDeviceData> CREATOR = new Parcelable.Creator<MonitoredDeviceData>() {
        @Override
        public MonitoredDeviceData createFromParcel(Parcel in) {
            MonitoredDeviceData data = new MonitoredDeviceData();
            data.name = in.readString();
            data.type = in.readString();
            data.status = in.readString();
            data.valuesClass = in.readString();
            // Relies on valuesClass having been read just before: readParcelable needs a loader
            // that can see the nested object's class, and loaderFor finds it from that name.
            data.values = in.readParcelable(loaderFor(data.valuesClass));
            return data;
        }

        @Override
        public MonitoredDeviceData[] newArray(int size) {
            return new MonitoredDeviceData[size];
        }
    };

    public MonitoredDeviceData() {
    }

    /**
     * Returns the named class's own loader when the class can be found and has one. A null name,
     * an unknown name, or a class whose loader is null (the bootstrap loader) all fall back to
     * this class's own loader.
     */
    private static ClassLoader loaderFor(String className) {
        if (className != null) {
            try {
                ClassLoader loader = Class.forName(className).getClassLoader();
                if (loader != null) {
                    return loader;
                }
            } catch (ClassNotFoundException e) {
                return MonitoredDeviceData.class.getClassLoader();
            }
        }
        return MonitoredDeviceData.class.getClassLoader();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(status);
        dest.writeString(valuesClass);
        dest.writeParcelable(values, flags);
    }
}
