/*
 * Models one cookie as public fields and works out whether it has expired by parsing its expires
 * text and comparing it with the current time.
 */
package com.mivotra.dejavu.model;

import com.mivotra.dejavu.util.LogUtils;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppEnvCookie {
    public String name;
    public String value;
    public String path;
    public String domain;
    public String expires;
    public boolean secure;

    public AppEnvCookie(String name, String value, String domain, String path, String expires,
        boolean secure) {
        this.name = name;
        this.value = value;
        this.path = path;
        this.domain = domain;
        this.expires = expires;
        this.secure = secure;
    }

    /**
     * Null or empty expires, or text that fails to parse, gives false, so such a cookie counts as
     * still valid.
     */
    public boolean isExpired() {
        if (TextUtils.isEmpty(expires)) {
            return false;
        }

        // Parses English day and month names in the "EEE, dd MMM yyyy HH:mm:ss zzz" layout, with
        // GMT set as the formatter's default zone.
        DateFormat simpleDateFormat =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date expireDate = simpleDateFormat.parse(expires);
            Date tmpDate = new Date();
            boolean exp = expireDate != null && expireDate.before(tmpDate);
            LogUtils.logTagged("StagingUtils", "hasExpired " + exp);
            return exp;
        } catch (ParseException pe) {
            pe.printStackTrace();
            return false;
        }
    }
}
