package com.mivotra.dejavu.model;

import com.google.gson.annotations.SerializedName;

/**
 * A WeChat Pay order as the server signed it, handed to the WeChat SDK's PayReq unchanged. Each
 * field also reads the key of WeChat's own order answer (appid, partnerid, prepayid, package,
 * noncestr, timestamp).
 */
public class WechatPayParam {
    @SerializedName(value = "appId", alternate = {"appid"})
    public String appId;
    @SerializedName(value = "partnerId", alternate = {"partnerid"})
    public String partnerId;
    @SerializedName(value = "prepayId", alternate = {"prepayid"})
    public String prepayId;
    @SerializedName(value = "packageValue", alternate = {"package"})
    public String packageValue;
    @SerializedName(value = "nonceStr", alternate = {"noncestr"})
    public String nonceStr;
    @SerializedName(value = "timeStamp", alternate = {"timestamp"})
    public String timeStamp;
    public String sign;
}
