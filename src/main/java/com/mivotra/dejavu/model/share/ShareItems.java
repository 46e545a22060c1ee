/*
 * Groups the share entries for five destinations with a callback string, an opacity value and a
 * flag, and moves the bundle through an Android Parcel. Each ShareItem field is written with
 * writeParcelable and read back with ShareItem's class loader so that its CREATOR can be found.
 */
package com.mivotra.dejavu.model.share;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareItems implements Parcelable {
    public ShareItem appMessage;
    public ShareItem clipboard;
    public ShareItem timeline;
    public ShareItem weibo;
    public ShareItem jike;
    public String callback;
    public float opacity;
    public boolean directToWechat;

    /**
     * Reads the five items, callback, opacity and directToWechat in the same order writeToParcel
     * writes them. Any field added to one side must be added to the other at the same position.
     */
    protected ShareItems(Parcel in) {
        appMessage = in.readParcelable(ShareItem.class.getClassLoader());
        clipboard = in.readParcelable(ShareItem.class.getClassLoader());
        timeline = in.readParcelable(ShareItem.class.getClassLoader());
        weibo = in.readParcelable(ShareItem.class.getClassLoader());
        jike = in.readParcelable(ShareItem.class.getClassLoader());
        callback = in.readString();
        opacity = in.readFloat();
        // The boolean travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        directToWechat = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable also accepts a null item and readParcelable then returns null, so
        // destinations left unset come back as null.
        dest.writeParcelable(appMessage, flags);
        dest.writeParcelable(clipboard, flags);
        dest.writeParcelable(timeline, flags);
        dest.writeParcelable(weibo, flags);
        dest.writeParcelable(jike, flags);
        dest.writeString(callback);
        dest.writeFloat(opacity);
        dest.writeByte((byte) (directToWechat ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShareItems> CREATOR = new Creator<ShareItems>() {
        @Override
        public ShareItems createFromParcel(Parcel in) {
            return new ShareItems(in);
        }

        @Override
        public ShareItems[] newArray(int size) {
            return new ShareItems[size];
        }
    };
}
