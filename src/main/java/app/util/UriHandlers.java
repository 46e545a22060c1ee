package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Whether an installed app can open a URI (e.g. "weixin://" or an https link).
 */
public class UriHandlers {

    /**
     * True when some activity would start for ACTION_VIEW on the URI. On Android 11 and later only the
     * apps the manifest's queries element names are visible here.
     */
    public static boolean isUriAvailable(Context context, String uri) {
        if (context == null || TextUtils.isEmpty(uri)) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            return !context.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    .isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
