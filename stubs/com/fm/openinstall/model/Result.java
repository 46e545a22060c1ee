/*
 * Stand-in for the OpenInstall attribution SDK (not served here): the data of an install or a
 * wake-up, a channel code and the custom parameters (a JSON string) the link carried.
 */
package com.fm.openinstall.model;

import android.text.TextUtils;

public class Result {
    private final String channel;
    private final String data;

    public Result(String channel, String data) {
        this.channel = channel;
        this.data = data;
    }

    public String getChannel() {
        return channel;
    }

    public String getData() {
        return data;
    }

    /** A result with neither a channel code nor parameters carries nothing. */
    public boolean isInvalid() {
        return TextUtils.isEmpty(channel) && TextUtils.isEmpty(data);
    }

    @Override
    public String toString() {
        return "Result{channel=" + channel + ", data=" + data + "}";
    }
}
