/*
 * One gallery entry: two titles, three GallerySizeItem variants, a loading flag, an index and a
 * list of integers named frame. It is parcelled so it can travel inside GalleryData's item list.
 * writeToParcel and the Parcel constructor must agree on field order. The no-argument constructor
 * creates exact, fast and frame in advance, so they are non-null before they are filled.
 */
package com.mivotra.dejavu.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class GalleryItem implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order is title, tabTitle, navigator, exact, fast, the flag as one byte, then frame. Each
     * nested size item is written with its class name, so readParcelable can rebuild it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.tabTitle);
        dest.writeParcelable(this.navigator, flags);
        dest.writeParcelable(this.exact, flags);
        dest.writeParcelable(this.fast, flags);
        dest.writeByte(this.fastToExactLoading ? (byte) 1 : (byte) 0);
        dest.writeList(this.frame);
    }

    protected GalleryItem(Parcel in) {
        this.title = in.readString();
        this.tabTitle = in.readString();
        this.navigator =
            in.readParcelable(GallerySizeItem.class.getClassLoader());
        this.exact = in.readParcelable(GallerySizeItem.class.getClassLoader());
        this.fast = in.readParcelable(GallerySizeItem.class.getClassLoader());
        this.fastToExactLoading = in.readByte() != 0;
        // readList appends into an existing list, so a fresh one is created first.
        this.frame = new ArrayList<>();
        in.readList(this.frame, Integer.class.getClassLoader());
    }

    public static final Creator<GalleryItem> CREATOR =
        new Creator<GalleryItem>() {
            @Override
            public GalleryItem createFromParcel(Parcel source) {
                return new GalleryItem(source);
            }

            @Override
            public GalleryItem[] newArray(int size) {
                return new GalleryItem[size];
            }
        };

    public String title;

    public String tabTitle;

    public GallerySizeItem navigator;

    public GallerySizeItem exact;

    public GallerySizeItem fast;

    public boolean fastToExactLoading;

    public int index;

    public List<Integer> frame;

    /**
     * navigator is left null here.
     */
    public GalleryItem() {
        exact = new GallerySizeItem();
        fast = new GallerySizeItem();
        frame = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "GalleryItem{" + "title='" + title + '\'' + "tabTitle='" + tabTitle + '\'' + ", navigator=" + navigator
            + ", exact=" + exact + ", fast=" + fast + ", fastToExactLoading="
            + fastToExactLoading + ", index=" + index + '}';
    }
}
