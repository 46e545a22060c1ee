/*
 * Holds a gallery to show: the starting index, the item list, a callback and a logging payload. It
 * moves between Android components as a Parcelable. The parcel carries index, the indicator flag,
 * items, logPayloadString and callback in a fixed order, and the Parcel constructor reads them
 * back in that order. logPayloadToHashMap turns the logging string into a map.
 */
package com.mivotra.dejavu.model;

import app.util.CrashReporter;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryData implements Parcelable {
    public int index;
    public boolean hidePageIndicator = false;
    public ArrayList<GalleryItem> items = new ArrayList<>();
    public String callback;
    public String logPayloadString;
    public JsonObject logPayload;

    public GalleryData() {}

    /**
     * Returns null for an empty string, or when Gson rejects the JSON, reporting that case to the
     * crash reporter first. Otherwise Gson fills a raw HashMap from the string.
     */
    public HashMap<String, String> logPayloadToHashMap() {
        if (TextUtils.isEmpty(logPayloadString)) {
            return null;
        }
        try {
            Gson gson = new Gson();
            return gson.fromJson(logPayloadString, HashMap.class);
        } catch (JsonSyntaxException e) {
            CrashReporter.getInstance().captureException(e);
            return null;
        }
    }

    @Override
    public String toString() {
        return "GalleryData{" + "index=" + index + "hidePageIndicator=" + hidePageIndicator + ", items=" + items + ", callback='" + callback
            + '\'' + ", logPayloadString='" + logPayloadString + '\'' + ", logPayload="
            + logPayload + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor exactly; the flag goes as one byte, 1 for
     * true.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.index);
        dest.writeByte(this.hidePageIndicator ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.items);
        dest.writeString(this.logPayloadString);
        dest.writeString(this.callback);
    }

    /**
     * Reads the fields in the write order, and any non-zero byte counts as true.
     */
    protected GalleryData(Parcel in) {
        this.index = in.readInt();
        this.hidePageIndicator = in.readByte() != 0;
        this.items =
            in.createTypedArrayList(GalleryItem.CREATOR);
        this.logPayloadString = in.readString();
        this.callback = in.readString();
    }

    public static final Creator<GalleryData> CREATOR =
        new Creator<GalleryData>() {
            @Override
            public GalleryData createFromParcel(Parcel source) {
                return new GalleryData(source);
            }

            @Override
            public GalleryData[] newArray(int size) {
                return new GalleryData[size];
            }
        };
}
