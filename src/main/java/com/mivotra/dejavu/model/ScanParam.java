/*
 * Carries scan screen settings (a mode, a starting tab, maximum image width and height, and two
 * string lists of allowed code formats and QR hosts) as a Parcelable. writeToParcel writes the
 * fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order. The public no-argument constructor leaves the strings and lists null and the
 * sizes at zero.
 */
package com.mivotra.dejavu.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ScanParam implements Parcelable {
    public static final String SELECTED_TAB_SCAN = "scan";
    public static final String SELECTED_TAB_IMAGE = "image";
    public static final String MODE_SCAN = "scan";
    public static final String MODE_SCAN_AND_IMAGE = "scan_and_image";
    public String mode;
    public String initialTab;
    public int maxImageWidth;
    public int maxImageHeight;
    public List<String> allowedCodeFormats;
    public List<String> allowedQrCodeHosts;

    public ScanParam() {
    }

    @Override
    public String toString() {
        return "ScanParam{" +
                "uiMode=" + mode +
                "selectedTab=" + initialTab +
                ", maxWidth=" + maxImageWidth +
                ", maxHeight='" + maxImageHeight + '\'' +
                ", decodeFormatsWhitelist='" + allowedCodeFormats + '\'' +
                ", qrCodeHostWhitelist=" + allowedQrCodeHosts +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in ScanParam(Parcel); swapping two lines
        // would put values into the wrong fields.
        dest.writeString(this.mode);
        dest.writeString(this.initialTab);
        dest.writeInt(this.maxImageWidth);
        dest.writeInt(this.maxImageHeight);
        // A null list is written as a length of -1, and createStringArrayList turns that back into
        // null, so null survives the round trip.
        dest.writeStringList(this.allowedCodeFormats);
        dest.writeStringList(this.allowedQrCodeHosts);
    }

    protected ScanParam(Parcel in) {
        this.mode = in.readString();
        this.initialTab = in.readString();
        this.maxImageWidth = in.readInt();
        this.maxImageHeight = in.readInt();
        // Whatever List type was written, the rebuilt value is always an ArrayList.
        this.allowedCodeFormats = in.createStringArrayList();
        this.allowedQrCodeHosts = in.createStringArrayList();
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to allocate arrays of them.
     */
    public static final Parcelable.Creator<ScanParam> CREATOR = new Parcelable.Creator<ScanParam>() {
        @Override
        public ScanParam createFromParcel(Parcel source) {
            return new ScanParam(source);
        }

        @Override
        public ScanParam[] newArray(int size) {
            return new ScanParam[size];
        }
    };
}
