/*
 * Holds one image variant's width, height and URL, and parcels them as two ints followed by a
 * string.
 */
package com.mivotra.dejavu.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GallerySizeItem implements Parcelable {

    public int width;
    public int height;
    public String url;

    /**
     * Leaves width and height at 0 and url null until they are set.
     */
    public GallerySizeItem() {}

    @Override
    public String toString() {
        return "GallerySizeItem{" + "width=" + width + ", height=" + height + ", url='" + url
            + "'}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Written as width, height, then url; the Parcel constructor reads in the same order, so both
     * must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.url);
    }

    protected GallerySizeItem(Parcel in) {
        this.width = in.readInt();
        this.height = in.readInt();
        this.url = in.readString();
    }

    public static final Creator<GallerySizeItem> CREATOR =
        new Creator<GallerySizeItem>() {
            @Override
            public GallerySizeItem createFromParcel(Parcel source) {
                return new GallerySizeItem(source);
            }

            @Override
            public GallerySizeItem[] newArray(int size) {
                return new GallerySizeItem[size];
            }
        };
}
