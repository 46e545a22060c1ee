/*
 * Static shortcuts to app resources for colors, drawables and plain or formatted strings.
 */
package app.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * 资源工具类
 * 提供便捷的资源访问方法
 */
public abstract class ResourceUtils {

    /**
     * Read once when the class initializes, so AppContext.getInstance() must already be usable
     * before any method here runs.
     */
    private static final Resources resources = AppContext.getInstance().getResources();

    public static int getColor(int id) {
        return resources.getColor(id);
    }

    public static Drawable getDrawable(int id) {
        return resources.getDrawable(id);
    }

    public static String getString(int id) {
        return resources.getString(id);
    }

    public static String getFormattedString(int id, Object... format) {
        return resources.getString(id, format);
    }
}
