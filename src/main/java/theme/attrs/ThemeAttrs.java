package theme.attrs;

import V1.b_2;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import q.I_2;

/**
 * Static helpers that resolve theme attributes and colors through b_2 and I_2.
 */
public abstract class ThemeAttrs {
    public static int resolveThemeInt(Context context, int attr, int fallback) {
        TypedValue value = b_2.a(context, attr);
        // Returns the raw data word of the resolved value, or fallback when the attribute does not
        // resolve.
        return value == null ? fallback : value.data;
    }

    public static int resolveColorByName(Context context, int attr, String fallback) {
        return b_2.c(context, attr, fallback);
    }

    public static int resolveViewColor(View view, int attr) {
        return b_2.d(view, attr);
    }

    public static int resolveViewAttr(View view, int attr, int fallback) {
        return resolveThemeInt(view.getContext(), attr, fallback);
    }

    public static int combineAlpha(int color, int alphaSource) {
        return I_2.f(alphaSource, color);
    }

    public static int withAlphaFactor(int alphaSource, int color, float factor) {
        // For example, alpha 200 with factor 0.5 gives 100.
        int scaledAlpha = Math.round(Color.alpha(color) * factor);
        int color1 = I_2.i(color, scaledAlpha);
        // The argument order means I_2.f receives the rescaled color first and alphaSource second.
        return combineAlpha(alphaSource, color1);
    }

    public static int resolveBlendedColor(View view, int alphaAttr, int colorAttr, float factor) {
        int alphaBase = resolveViewColor(view, alphaAttr);
        int color = resolveViewColor(view, colorAttr);
        return withAlphaFactor(alphaBase, color, factor);
    }
}
