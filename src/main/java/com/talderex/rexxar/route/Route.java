package com.talderex.rexxar.route;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * One entry of routes.json: the page URIs it serves (a regex) and the file that renders them.
 */
public class Route {
    @SerializedName("uri")
    public String uriRegex;
    @SerializedName("remote_file")
    public String remoteFile;
    @SerializedName("deploy_time")
    public String deployTime;

    /** Set at run time when the route came from the fast (cold start) table. */
    public transient boolean isFastRoute;
    /** Set at run time: the fast table differs from the table in use. */
    public transient boolean changed;

    private transient Pattern pattern;

    /**
     * True when the whole url matches uriRegex. A missing or broken regex matches nothing.
     */
    public boolean match(String url) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(uriRegex)) {
            return false;
        }
        Pattern p = pattern;
        if (p == null) {
            try {
                p = Pattern.compile(uriRegex);
            } catch (PatternSyntaxException e) {
                return false;
            }
            pattern = p;
        }
        return p.matcher(url).matches();
    }
}
