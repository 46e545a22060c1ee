package app.util;

import android.text.TextUtils;

/**
 * The store channel this build is distributed through (setting "channel", e.g. "huawei",
 * "xiaomi", "oppo", "vivo"; "official" when not set).
 */
public class ChannelManager {

    private static volatile ChannelManager instance;

    private final String channel;

    private ChannelManager() {
        channel = NetworkConfig.setting("channel", "official");
    }

    public static ChannelManager getInstance() {
        if (instance == null) {
            synchronized (ChannelManager.class) {
                if (instance == null) {
                    instance = new ChannelManager();
                }
            }
        }
        return instance;
    }

    public String getChannel() {
        return channel;
    }

    public boolean isHuaweiChannel() {
        return TextUtils.equals(channel, "huawei");
    }
}
