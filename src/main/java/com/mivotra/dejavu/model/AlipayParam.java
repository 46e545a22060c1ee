/*
 * Holds an order info string that Gson reads from the "order_info" key.
 */
package com.mivotra.dejavu.model;

import com.google.gson.annotations.SerializedName;

public class AlipayParam {
    @SerializedName("order_info")
    public String orderInfo;
}
