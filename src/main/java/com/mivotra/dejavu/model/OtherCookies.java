/*
 * Keeps extra cookies as a name-to-value map and parcels the whole map as one Serializable value.
 */
package com.mivotra.dejavu.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class OtherCookies implements Parcelable {
    public HashMap<String, String> items = new HashMap<>();

    public OtherCookies() {
        this.items = new HashMap<>();
    }

    /**
     * Replaces items with the map read from the parcel and discards the current entries; it reads
     * the single value that writeToParcel writes.
     */
    public void readFromParcel(Parcel in) {
        items = (HashMap<String, String>) in.readSerializable();
    }

    public static final Creator<OtherCookies> CREATOR = new Creator<OtherCookies>() {
        @Override
        public OtherCookies createFromParcel(Parcel source) {
            return new OtherCookies(source);
        }

        @Override
        public OtherCookies[] newArray(int size) {
            return new OtherCookies[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The map goes through Java serialization as one value, and the Parcel constructor casts it
     * back to a HashMap.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(items);
    }

    protected OtherCookies(Parcel in) {
        this.items = (HashMap<String, String>) in.readSerializable();
    }
}
