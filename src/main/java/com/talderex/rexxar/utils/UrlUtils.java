package com.talderex.rexxar.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class UrlUtils {

    /**
     * Static files: pages, scripts, styles, images, fonts and media.
     */
    private static final Set<String> STATIC_EXTENSIONS = new HashSet<>(Arrays.asList(
            "html", "htm", "js", "css", "map", "json", "png", "jpg", "jpeg", "gif", "webp", "svg",
            "ico", "woff", "woff2", "ttf", "otf", "mp3", "mp4"));

    /**
     * The extension of the URL's path, lower case, or "" when it has none. Query and fragment do
     * not count.
     */
    private static String extension(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < slash) {
            return "";
        }
        return path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static boolean isHtml(String url) {
        String extension = extension(url);
        return extension.equals("html") || extension.equals("htm");
    }

    /**
     * True for a static file, which request logging skips (it logs API calls).
     */
    public static boolean isIgnored(String url) {
        return STATIC_EXTENSIONS.contains(extension(url));
    }
}
