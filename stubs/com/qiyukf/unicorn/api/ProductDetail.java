/*
 * Stand-in for the Qiyu customer-service SDK (not served here): the product card a chat opens
 * with, built field by field.
 */
package com.qiyukf.unicorn.api;

import java.util.List;

public class ProductDetail {
    public String title;
    public String desc;
    public String picture;
    public String url;
    public String note;
    public boolean alwaysSend;
    public boolean sendByUser;
    public String actionText;
    public int actionTextColor;
    public boolean openTemplate;
    public int show;
    public List<Tag> tags;
    public String intent;
    public String goodsCId;
    public String goodsCName;
    public int cardType;
    public String goodsId;
    public String orderId;

    public static class Tag {
        public final String label;
        public final String url;
        public final String focusIframe;
        public final String data;

        public Tag(String label, String url, String focusIframe, String data) {
            this.label = label;
            this.url = url;
            this.focusIframe = focusIframe;
            this.data = data;
        }
    }

    public static class Builder {
        private final ProductDetail detail = new ProductDetail();

        public Builder setTitle(String title) { detail.title = title; return this; }
        public Builder setDesc(String desc) { detail.desc = desc; return this; }
        public Builder setPicture(String picture) { detail.picture = picture; return this; }
        public Builder setUrl(String url) { detail.url = url; return this; }
        public Builder setNote(String note) { detail.note = note; return this; }
        public Builder setAlwaysSend(boolean alwaysSend) { detail.alwaysSend = alwaysSend; return this; }
        public Builder setSendByUser(boolean sendByUser) { detail.sendByUser = sendByUser; return this; }
        public Builder setActionText(String actionText) { detail.actionText = actionText; return this; }
        public Builder setActionTextColor(int color) { detail.actionTextColor = color; return this; }
        public Builder setOpenTemplate(boolean openTemplate) { detail.openTemplate = openTemplate; return this; }
        public Builder setShow(int show) { detail.show = show; return this; }
        public Builder setTags(List<Tag> tags) { detail.tags = tags; return this; }
        public Builder setIntent(String intent) { detail.intent = intent; return this; }
        public Builder setGoodsCId(String goodsCId) { detail.goodsCId = goodsCId; return this; }
        public Builder setGoodsCName(String goodsCName) { detail.goodsCName = goodsCName; return this; }
        public Builder setCardType(int cardType) { detail.cardType = cardType; return this; }
        public Builder setGoodsId(String goodsId) { detail.goodsId = goodsId; return this; }
        public Builder setOrderId(String orderId) { detail.orderId = orderId; return this; }

        public ProductDetail build() {
            return detail;
        }
    }
}
