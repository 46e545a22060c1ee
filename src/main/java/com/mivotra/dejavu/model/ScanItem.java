/*
 * Parcelable holder of a title, an action string and a dark mode flag, which are written and read
 * in that order.
 */
package com.mivotra.dejavu.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ScanItem implements Parcelable {
    public String title;
    public String action;
    public boolean darkMode;

    protected ScanItem(Parcel in) {
        title = in.readString();
        action = in.readString();
        darkMode = in.readByte() != 0;
    }

    /**
     * The flag is one byte, 1 for true; the constructor treats any non-zero byte as true.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(action);
        dest.writeByte((byte) (darkMode ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds instances through the protected Parcel constructor, the only constructor declared
     * here.
     */
    public static final Creator<ScanItem> CREATOR = new Creator<ScanItem>() {
        @Override
        public ScanItem createFromParcel(Parcel in) {
            return new ScanItem(in);
        }

        @Override
        public ScanItem[] newArray(int size) {
            return new ScanItem[size];
        }
    };
}
