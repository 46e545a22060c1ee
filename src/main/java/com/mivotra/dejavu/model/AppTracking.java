package com.mivotra.dejavu.model;

import d2.c_2;

/**
 * The annotation value for channelCode is "channel", which differs from the field name.
 */
public class AppTracking {
    @c_2("channel")
    public String channelCode;

    public String clickTime;

    public String path;

    public String type;

    /**
     * This is one value the type field can hold.
     */
    public static final String TYPE_INSTALL = "install";
}
