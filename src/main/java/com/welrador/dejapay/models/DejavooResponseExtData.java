/*
 * Holds an application name and a map of string pairs that can move between Android components as
 * a Parcel or through Java serialization. writeToParcel writes the name, then the entry count,
 * then each key followed by its value. The Parcel constructor reads them back in the same order
 * into a new HashMap, so the two must stay in step.
 */
package com.welrador.dejapay.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DejavooResponseExtData implements Parcelable, Serializable {
    private final String app;
    private final Map<String, String> data;

    public DejavooResponseExtData(String app, Map<String, String> data) {
        this.app = app;
        this.data = data;
    }

    public String getApp() {
        return app;
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.app);
        // The size is written first, so a null map throws NullPointerException here.
        dest.writeInt(this.data.size());
        for (Map.Entry<String, String> entry : this.data.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    protected DejavooResponseExtData(Parcel in) {
        this.app = in.readString();
        int dataSize = in.readInt();
        // The restored map is always a HashMap whatever map type was written, so the original
        // iteration order is not kept.
        this.data = new HashMap<>(dataSize);
        for (int i = 0; i < dataSize; i++) {
            String key = in.readString();
            String value = in.readString();
            this.data.put(key, value);
        }
    }

    /**
     * Android looks up this public static CREATOR field to rebuild instances from a Parcel and to
     * allocate typed arrays.
     */
    public static final Creator<DejavooResponseExtData> CREATOR = new Creator<DejavooResponseExtData>() {
        @Override
        public DejavooResponseExtData createFromParcel(Parcel source) {
            return new DejavooResponseExtData(source);
        }

        @Override
        public DejavooResponseExtData[] newArray(int size) {
            return new DejavooResponseExtData[size];
        }
    };
}
