/*
 * Bundles a title with optional source, product and config parts so the set can travel between
 * Android components as one Parcelable. writeToParcel writes the title and then each part, and the
 * Parcel constructor reads them back in that same order, so the two must change together. Each
 * part goes through writeParcelable, which records its class, so a null part reads back as null.
 */
package com.mivotra.dejavu.model.qiyu;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class QiyuPayload implements Serializable, Parcelable {
    public String title;
    public QiyuPayloadSource source;
    public QiyuPayloadProduct product;
    public QiyuPayloadConfig config;

    public QiyuPayload() {
    }

    @Override
    public String toString() {
        return "QiyuPayload{" +
                "source=" + (source != null ? source.toString() : "") +
                ", product=" + (product != null ? product.toString() : "")                +
                ", config='" + (config != null ? config.toString() : "") + '\'' +
                '}';
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeParcelable(this.source, flags);
        dest.writeParcelable(this.product, flags);
        dest.writeParcelable(this.config, flags);
    }

    /**
     * Reads in write order; each nested read passes that class's loader so its CREATOR can be
     * found when the object is rebuilt.
     */
    protected QiyuPayload(Parcel in) {
        this.title = in.readString();
        this.source = in.readParcelable(QiyuPayloadSource.class.getClassLoader());
        this.product = in.readParcelable(QiyuPayloadProduct.class.getClassLoader());
        this.config = in.readParcelable(QiyuPayloadConfig.class.getClassLoader());
    }

    public static final Parcelable.Creator<QiyuPayload> CREATOR = new Parcelable.Creator<QiyuPayload>() {
        @Override
        public QiyuPayload createFromParcel(Parcel source) {
            return new QiyuPayload(source);
        }

        @Override
        public QiyuPayload[] newArray(int size) {
            return new QiyuPayload[size];
        }
    };
}
