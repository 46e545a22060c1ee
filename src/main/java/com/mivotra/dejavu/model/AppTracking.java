/*
 * Install-tracking record: Gson maps the "channel" key onto channelCode, and TYPE_INSTALL is the
 * type value for installs.
 */
package com.mivotra.dejavu.model;

import com.google.gson.annotations.SerializedName;

public class AppTracking {
    @SerializedName("channel")
    public String channelCode;

    public String clickTime;

    public String path;

    public String type;

    public static final String TYPE_INSTALL = "install";
}
