/*
 * Carries one share entry, a ShareItemType plus image, link, title, text, path, user name and
 * description strings, and moves it through an Android Parcel. The protected constructor reads the
 * fields in the order writeToParcel writes them, and CREATOR passes each parcel to that
 * constructor.
 */
package com.mivotra.dejavu.model.share;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareItem implements Parcelable {
    public ShareItemType type;
    public String imgUrl;
    public String link;
    public String title;
    public String text;
    public String path;
    public String userName;
    public String desc;

    protected ShareItem(Parcel in) {
        // Must mirror writeToParcel field for field: the type first, then the seven strings in the
        // same order, since reordering either side shifts every later string into the wrong field.
        type = (ShareItemType) in.readSerializable();
        userName = in.readString();
        path = in.readString();
        desc = in.readString();
        imgUrl = in.readString();
        link = in.readString();
        title = in.readString();
        text = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(type);
        dest.writeString(userName);
        dest.writeString(path);
        dest.writeString(desc);
        dest.writeString(imgUrl);
        dest.writeString(link);
        dest.writeString(title);
        dest.writeString(text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShareItem> CREATOR = new Creator<ShareItem>() {
        @Override
        public ShareItem createFromParcel(Parcel in) {
            return new ShareItem(in);
        }

        @Override
        public ShareItem[] newArray(int size) {
            return new ShareItem[size];
        }
    };
}
