/*
 * Holds product fields and converts them into a com.qiyukf.unicorn ProductDetail, with a nested
 * Tag type that converts each tag the same way. buildQiyuProductDetail copies only non-empty
 * strings into a ProductDetail.Builder and always copies the boolean and int fields. It parses the
 * colour text with a fallback that reports the error and leaves the colour unset. Both classes are
 * Parcelable, and each Parcel constructor reads fields in the order its writeToParcel writes them.
 */
package com.mivotra.dejavu.model.qiyu;

import app.util.CrashReporter;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.qiyukf.unicorn.api.ProductDetail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QiyuPayloadProduct implements Serializable, Parcelable {

    public String title;
    public String desc;
    public String picture;
    public String url;
    public String note;
    public boolean alwaysSend;
    public int cardType;
    public int show;
    public List<Tag> tags;
    public boolean isPictureLink;
    public boolean sendByUser;
    public String actionText;
    public String actionTextColor;
    public String goodsCId;
    public String goodsCName;
    public String goodsId;
    public String orderId;
    public String intent;

    public QiyuPayloadProduct() {
    }

    /**
     * Builds a fresh ProductDetail on each call. Every field is set on one builder, and build() is
     * called once at the end.
     */
    public ProductDetail buildQiyuProductDetail() {
        // Tags are converted first. The list stays empty when tags is null or empty, and the later
        // size check then skips setTags.
        ArrayList<ProductDetail.Tag> qiyuTags = new ArrayList<>();
        if (tags != null && tags.size() > 0) {
            for (QiyuPayloadProduct.Tag tag : tags) {
                qiyuTags.add(tag.buildQiyuTag());
            }
        }
        ProductDetail.Builder builder = new ProductDetail.Builder();
        // TextUtils.isEmpty is true for both null and "", so either value leaves the builder's own
        // default for that field. The same check guards each string field below.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(desc)) {
            builder.setDesc(desc);
        }
        if (!TextUtils.isEmpty(picture)) {
            builder.setPicture(picture);
        }
        if (!TextUtils.isEmpty(url)) {
            builder.setUrl(url);
        }
        if (!TextUtils.isEmpty(note)) {
            builder.setNote(note);
        }
        // Booleans and ints have no unset state here, so they are always passed; for example,
        // alwaysSend=false explicitly sets false.
        builder.setAlwaysSend(alwaysSend);
        builder.setSendByUser(sendByUser);
        if (!TextUtils.isEmpty(actionText)) {
            builder.setActionText(actionText);
        }
        if (!TextUtils.isEmpty(actionTextColor)) {
            // Accepts hex written with a 0x prefix by turning it into the # form Color.parseColor
            // expects: "0xFF3300" becomes "#FF3300". A name such as "red" also parses, while "xyz"
            // throws IllegalArgumentException.
            try {
                builder.setActionTextColor(Color.parseColor(actionTextColor.replace("0x", "#")));
            } catch (Exception e) {
                // A bad colour is reported but does not stop the build; the detail is built
                // without an action text colour.
                CrashReporter.getInstance().captureException(e);
            }
        }
        // isPictureLink feeds setOpenTemplate, so the names differ between this model and the
        // builder.
        builder.setOpenTemplate(isPictureLink);
        builder.setShow(show);
        if (qiyuTags.size() > 0) {
            builder.setTags(qiyuTags);
        }
        if (!TextUtils.isEmpty(intent)) {
            builder.setIntent(intent);
        }
        if (!TextUtils.isEmpty(goodsCId)) {
            builder.setGoodsCId(goodsCId);
        }
        if (!TextUtils.isEmpty(goodsCName)) {
            builder.setGoodsCName(goodsCName);
        }
        builder.setCardType(cardType);
        if (!TextUtils.isEmpty(goodsId)) {
            builder.setGoodsId(goodsId);
        }
        if (!TextUtils.isEmpty(orderId)) {
            builder.setOrderId(orderId);
        }
        return builder.build();
    }

    @Override
    public String toString() {
        return "QiyuPayloadProduct{" +
                "title=" + title +
                ", desc=" + desc +
                ", picture=" + picture +
                ", url=" + url +
                ", note=" + note +
                ", url=" + url +
                ", alwaysSend=" + alwaysSend +
                ", cardType=" + cardType +
                ", show=" + show +
                ", isPictureLink=" + isPictureLink +
                ", sendByUser=" + sendByUser +
                ", actionText=" + actionText +
                ", actionTextColor=" + actionTextColor +
                ", goodsCId=" + goodsCId +
                ", goodsCName=" + goodsCName +
                ", goodsId=" + goodsId +
                ", orderId=" + orderId +
                ", intent='" + intent + '\'' +
                '}';
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor below. tags sits in the middle as a typed
     * list, which stores length -1 for null so that it reads back null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.desc);
        dest.writeString(this.picture);
        dest.writeString(this.url);
        dest.writeString(this.note);
        dest.writeByte(this.alwaysSend ? (byte) 1 : (byte) 0);
        dest.writeInt(this.cardType);
        dest.writeInt(this.show);
        dest.writeTypedList(this.tags);
        dest.writeByte(this.isPictureLink ? (byte) 1 : (byte) 0);
        dest.writeByte(this.sendByUser ? (byte) 1 : (byte) 0);
        dest.writeString(this.actionText);
        dest.writeString(this.actionTextColor);
        dest.writeString(this.goodsCId);
        dest.writeString(this.goodsCName);
        dest.writeString(this.goodsId);
        dest.writeString(this.orderId);
        dest.writeString(this.intent);
    }

    /**
     * Each read takes the next value in write order, so a new field needs its write and its read
     * at the same position in both methods.
     */
    protected QiyuPayloadProduct(Parcel in) {
        this.title = in.readString();
        this.desc = in.readString();
        this.picture = in.readString();
        this.url = in.readString();
        this.note = in.readString();
        this.alwaysSend = in.readByte() != 0;
        this.cardType = in.readInt();
        this.show = in.readInt();
        this.tags = in.createTypedArrayList(Tag.CREATOR);
        this.isPictureLink = in.readByte() != 0;
        this.sendByUser = in.readByte() != 0;
        this.actionText = in.readString();
        this.actionTextColor = in.readString();
        this.goodsCId = in.readString();
        this.goodsCName = in.readString();
        this.goodsId = in.readString();
        this.orderId = in.readString();
        this.intent = in.readString();
    }

    public static final Parcelable.Creator<QiyuPayloadProduct> CREATOR = new Parcelable.Creator<QiyuPayloadProduct>() {
        @Override
        public QiyuPayloadProduct createFromParcel(Parcel source) {
            return new QiyuPayloadProduct(source);
        }

        @Override
        public QiyuPayloadProduct[] newArray(int size) {
            return new QiyuPayloadProduct[size];
        }
    };

    /**
     * Single tag of a product; buildQiyuTag maps it into the library's ProductDetail.Tag.
     */
    public static class Tag implements Serializable, Parcelable {
        public String label;
        public String url;
        public String data;
        public String focusIframe;

        public Tag() {
        }

        /**
         * The parameter order is label, url, focusIframe, data. It differs from field declaration
         * order but matches buildQiyuTag and the parcel order.
         */
        public Tag(String label, String url, String focusIframe, String data) {
            this.label = label;
            this.url = url;
            this.data = data;
            this.focusIframe = focusIframe;
        }

        /**
         * Passes arguments in the same order as the four-argument constructor above.
         */
        public com.qiyukf.unicorn.api.ProductDetail.Tag buildQiyuTag() {
            return new com.qiyukf.unicorn.api.ProductDetail.Tag(label, url, focusIframe, data);
        }

        @Override
        public String toString() {
            return "QiyuPayloadProduct{" +
                    "label=" + label +
                    "url=" + url +
                    "focusIframe=" + focusIframe +
                    ", data='" + data + '\'' +
                    '}';
        }

        public int describeContents() {
            return 0;
        }

        /**
         * Writes focusIframe before data, and the Parcel constructor reads in this same order.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.label);
            dest.writeString(this.url);
            dest.writeString(this.focusIframe);
            dest.writeString(this.data);
        }

        protected Tag(Parcel in) {
            this.label = in.readString();
            this.url = in.readString();
            this.focusIframe = in.readString();
            this.data = in.readString();
        }

        public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
            @Override
            public Tag createFromParcel(Parcel source) {
                return new Tag(source);
            }

            @Override
            public Tag[] newArray(int size) {
                return new Tag[size];
            }
        };
    }

}
