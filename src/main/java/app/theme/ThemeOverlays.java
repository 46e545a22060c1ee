/*
 * Wraps a view's context with the Material theme overlay named in its attributes or default style.
 * wrapWithThemeOverlay resolves the overlay id. When the id is set and the context is not already
 * a ContextThemeWrapper with that id, it builds a wrapper and force-applies any theme set directly
 * in the attributes, so that explicit theme takes precedence over the overlay.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.R;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ThemeOverlays {
    private static final int[] THEME_ATTRS = new int[] {android.R.attr.theme, R.attr.theme};
    private static final int[] OVERLAY_ATTRS = new int[] {R.attr.materialThemeOverlay};

    private static int resolveThemeAttr(Context ctx, AttributeSet attrs) {
        TypedArray taStyle = ctx.obtainStyledAttributes(attrs, THEME_ATTRS);
        int theme1 = taStyle.getResourceId(0, 0);
        int theme2 = taStyle.getResourceId(1, 0);
        taStyle.recycle();
        // The platform android:theme takes precedence, and the Material theme attribute is used
        // only when the platform value is 0.
        return theme1 == 0 ? theme2 : theme1;
    }

    private static int resolveOverlayAttr(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Unlike the theme lookup, this lookup also consults defStyleAttr and defStyleRes.
        TypedArray taStyle = ctx.obtainStyledAttributes(attrs, OVERLAY_ATTRS, defStyleAttr, defStyleRes);
        int theme = taStyle.getResourceId(0, 0);
        taStyle.recycle();
        return theme;
    }

    public static Context wrapWithThemeOverlay(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int themeOverlay = resolveOverlayAttr(ctx, attrs, defStyleAttr, defStyleRes);
        // The context already carries this overlay, so it is not wrapped again.
        boolean alreadyHasOverlay = ctx instanceof ContextThemeWrapper && ((ContextThemeWrapper) ctx).getThemeResId() == themeOverlay;
        if (themeOverlay != 0 && !alreadyHasOverlay) {
            Context contextWrapper = new ContextThemeWrapper(ctx, themeOverlay);
            int theme = resolveThemeAttr(ctx, attrs);
            if (theme != 0) {
                contextWrapper.getTheme().applyStyle(theme, true);
            }
            return contextWrapper;
        } else {
            return ctx;
        }
    }
}
