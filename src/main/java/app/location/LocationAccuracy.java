/*
 * Names the two accuracy modes by the lowercase text callers pass in; contains reports whether a
 * string equals one of those texts exactly, case included.
 */
package app.location;

import android.text.TextUtils;

public enum LocationAccuracy {
    FINE("fine"), COARSE("coarse");

    private final String text;

    private LocationAccuracy(final String text) {
        this.text = text;
    }

    public static boolean contains(String test) {
        for (LocationAccuracy c : LocationAccuracy.values()) {
            if (TextUtils.equals(c.toString(), test)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return text;
    }
}
