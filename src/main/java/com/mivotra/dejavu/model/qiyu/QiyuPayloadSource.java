/*
 * Holds a title, a URL and a custom string for the payload's source and moves them across a
 * Parcel. Unlike the other payload models, it implements only Parcelable, not Serializable. The
 * three strings are written and read in the order title, url, custom, and null strings round-trip
 * as null.
 */
package com.mivotra.dejavu.model.qiyu;

import android.os.Parcel;
import android.os.Parcelable;

public class QiyuPayloadSource implements Parcelable {
    public String title;
    public String url;
    public String custom;
    public QiyuPayloadSource() {
    }
    @Override
    public String toString() {
        return "QiyuPayloadSource{" +
                "title=" + title +
                ", url=" + url +
                ", custom='" + custom + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.url);
        dest.writeString(this.custom);
    }

    /**
     * Must read the same three strings in write order; a field added to only one side would shift
     * the values that follow it.
     */
    protected QiyuPayloadSource(Parcel in) {
        this.title = in.readString();
        this.url = in.readString();
        this.custom = in.readString();
    }

    public static final Parcelable.Creator<QiyuPayloadSource> CREATOR = new Parcelable.Creator<QiyuPayloadSource>() {
        @Override
        public QiyuPayloadSource createFromParcel(Parcel source) {
            return new QiyuPayloadSource(source);
        }

        @Override
        public QiyuPayloadSource[] newArray(int size) {
            return new QiyuPayloadSource[size];
        }
    };
}
