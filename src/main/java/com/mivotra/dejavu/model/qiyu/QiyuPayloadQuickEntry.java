/*
 * Describes one quick entry (id, name, icon URL) that can be parcelled and turned into a
 * com.qiyukf.unicorn QuickEntry. writeToParcel and the Parcel constructor keep the order id, name,
 * iconUrl. QiyuPayloadConfig uses CREATOR to rebuild its quick-entry list.
 */
package com.mivotra.dejavu.model.qiyu;

import android.os.Parcel;
import android.os.Parcelable;

import com.qiyukf.unicorn.api.QuickEntry;

import java.io.Serializable;

public class QiyuPayloadQuickEntry implements Serializable, Parcelable {
    public long id;

    public String name;

    public String iconUrl;

    public QiyuPayloadQuickEntry() {
    }

    /**
     * Creates a new QuickEntry on each call and passes the fields as they are, null strings
     * included.
     */
    public QuickEntry buildQiyuQuickEntry() {
        return new QuickEntry(id, name, iconUrl);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.iconUrl);
    }

    protected QiyuPayloadQuickEntry(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.iconUrl = in.readString();
    }

    public static final Parcelable.Creator<QiyuPayloadQuickEntry> CREATOR = new Parcelable.Creator<QiyuPayloadQuickEntry>() {
        @Override
        public QiyuPayloadQuickEntry createFromParcel(Parcel source) {
            return new QiyuPayloadQuickEntry(source);
        }

        @Override
        public QiyuPayloadQuickEntry[] newArray(int size) {
            return new QiyuPayloadQuickEntry[size];
        }
    };
}
