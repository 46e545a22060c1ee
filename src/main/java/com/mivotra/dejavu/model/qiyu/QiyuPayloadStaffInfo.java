/*
 * Parcelable holder for staff display strings (id, nickname, icon URL, access tip and
 * description), carried inside QiyuPayloadConfig. Its only declared constructor reads from a
 * Parcel. The five strings are written and read in one fixed order.
 */
package com.mivotra.dejavu.model.qiyu;

import android.os.Parcel;
import android.os.Parcelable;

public class QiyuPayloadStaffInfo implements Parcelable {
    public String staffId;
    public String nickName;
    public String iconURL;
    public String accessTip;
    public String infoDesc;

    /**
     * Reads the five strings in the exact order writeToParcel writes them.
     */
    protected QiyuPayloadStaffInfo(Parcel in) {
        staffId = in.readString();
        nickName = in.readString();
        iconURL = in.readString();
        accessTip = in.readString();
        infoDesc = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(staffId);
        dest.writeString(nickName);
        dest.writeString(iconURL);
        dest.writeString(accessTip);
        dest.writeString(infoDesc);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<QiyuPayloadStaffInfo> CREATOR = new Parcelable.Creator<QiyuPayloadStaffInfo>() {
        @Override
        public QiyuPayloadStaffInfo createFromParcel(Parcel source) {
            return new QiyuPayloadStaffInfo(source);
        }

        @Override
        public QiyuPayloadStaffInfo[] newArray(int size) {
            return new QiyuPayloadStaffInfo[size];
        }
    };
}
