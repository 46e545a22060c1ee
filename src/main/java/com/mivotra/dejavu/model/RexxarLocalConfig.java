/*
 * Holds an ip, a port and a status. copy gives a field duplicate, and isEqual compares two
 * configs. The class is both Parcelable and Serializable, and its parcel form writes ip followed
 * by port.
 */
package com.mivotra.dejavu.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

public class RexxarLocalConfig implements Parcelable, Serializable {
    public String ip;
    public String port;
    public RexxarLocalConfigStatus status;

    public RexxarLocalConfig() {

    }

    /**
     * Returns a new instance that shares the same ip, port and status references.
     */
    public RexxarLocalConfig copy() {
        RexxarLocalConfig config = new RexxarLocalConfig();
        config.ip = ip;
        config.port = port;
        config.status = status;
        return config;
    }

    /**
     * Compares ip and port with TextUtils.equals, where two nulls count as equal, and compares
     * status by getCode rather than by reference.
     */
    public boolean isEqual(RexxarLocalConfig config) {
        return TextUtils.equals(ip, config.ip) && TextUtils.equals(config.port, port) && config.status.getCode() == status.getCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes ip then port, matching the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.ip);
        dest.writeString(this.port);
    }

    protected RexxarLocalConfig(Parcel in) {
        this.ip = in.readString();
        this.port = in.readString();
    }

    public static final Creator<RexxarLocalConfig> CREATOR =
            new Creator<RexxarLocalConfig>() {
                @Override
                public RexxarLocalConfig createFromParcel(Parcel source) {
                    return new RexxarLocalConfig(source);
                }

                @Override
                public RexxarLocalConfig[] newArray(int size) {
                    return new RexxarLocalConfig[size];
                }
            };
}
