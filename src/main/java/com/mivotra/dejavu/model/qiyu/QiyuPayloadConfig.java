/*
 * Carries ids, flags and a VIP level along with quick entries and staff info, and turns the quick
 * entries into com.qiyukf.unicorn QuickEntry objects. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them. That order differs from declaration order:
 * quickEntryList comes before shuntTemplateId, and staffInfo is last.
 */
package com.mivotra.dejavu.model.qiyu;

import android.os.Parcel;
import android.os.Parcelable;

import com.qiyukf.unicorn.api.QuickEntry;

import java.io.Serializable;
import java.util.ArrayList;

public class QiyuPayloadConfig implements Serializable, Parcelable {
    public String data;

    public int vipLevel;

    public long staffId;

    public long groupId;

    public long robotId;

    public boolean robotFirst;

    public long questionTemplateId;

    public String robotWelcomeTemplateId;

    public boolean isSendProductonRobot;

    public long shuntTemplateId;

    public ArrayList<QiyuPayloadQuickEntry> quickEntryList;

    public QiyuPayloadStaffInfo staffInfo;

    public QiyuPayloadConfig() {
    }

    /**
     * Always returns a new list. It is empty when quickEntryList is null or empty; otherwise it
     * holds one QuickEntry per element, in list order, from buildQiyuQuickEntry.
     */
    public ArrayList<QuickEntry> buildQiyuQuickEntries() {
        ArrayList<QuickEntry> entries = new ArrayList<>();
        if (quickEntryList != null && quickEntryList.size() > 0) {
            for (QiyuPayloadQuickEntry entry: quickEntryList) {
                entries.add(entry.buildQiyuQuickEntry());
            }
        }
        return entries;
    }

    /**
     * Shows only the scalar settings; quickEntryList and staffInfo are not included.
     */
    @Override
    public String toString() {
        return "QiyuPayloadConfig{" +
                "staffId=" + staffId +
                ", vipLevel=" + vipLevel +
                ", data=" + data +
                ", groupId=" + groupId +
                ", robotId=" + robotId +
                ", robotFirst=" + robotFirst +
                ", questionTemplateId=" + questionTemplateId +
                ", robotWelcomeTemplateId=" + robotWelcomeTemplateId +
                ", isSendProductonRobot=" + isSendProductonRobot +
                ", shuntTemplateId='" + shuntTemplateId + '\'' +
                '}';
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Each boolean goes out as one byte, 1 or 0, and reads back as true for any non-zero byte.
     * writeTypedList stores a null quickEntryList as length -1, so it comes back null rather than
     * empty.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.data);
        dest.writeInt(this.vipLevel);
        dest.writeLong(this.staffId);
        dest.writeLong(this.groupId);
        dest.writeLong(this.robotId);
        dest.writeByte(this.robotFirst ? (byte) 1 : (byte) 0);
        dest.writeLong(this.questionTemplateId);
        dest.writeString(this.robotWelcomeTemplateId);
        dest.writeByte(this.isSendProductonRobot ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.quickEntryList);
        dest.writeLong(this.shuntTemplateId);
        dest.writeParcelable(this.staffInfo, flags);
    }

    /**
     * Mirrors writeToParcel step for step. Swapping two reads shifts every later field: reading
     * shuntTemplateId before the list would take the list's length as the id.
     */
    protected QiyuPayloadConfig(Parcel in) {
        this.data = in.readString();
        this.vipLevel = in.readInt();
        this.staffId = in.readLong();
        this.groupId = in.readLong();
        this.robotId = in.readLong();
        this.robotFirst = in.readByte() != 0;
        this.questionTemplateId = in.readLong();
        this.robotWelcomeTemplateId = in.readString();
        this.isSendProductonRobot = in.readByte() != 0;
        this.quickEntryList = in.createTypedArrayList(QiyuPayloadQuickEntry.CREATOR);
        this.shuntTemplateId = in.readLong();
        this.staffInfo = in.readParcelable(QiyuPayloadStaffInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<QiyuPayloadConfig> CREATOR = new Parcelable.Creator<QiyuPayloadConfig>() {
        @Override
        public QiyuPayloadConfig createFromParcel(Parcel source) {
            return new QiyuPayloadConfig(source);
        }

        @Override
        public QiyuPayloadConfig[] newArray(int size) {
            return new QiyuPayloadConfig[size];
        }
    };
}
