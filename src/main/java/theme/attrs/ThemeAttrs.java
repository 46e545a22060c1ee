/*
 * Resolves theme attributes from a Context or a View, either with a fallback or by throwing when
 * the attribute is missing, and blends colors. resolveBlendedColor resolves two color attributes,
 * scales one color's alpha by a factor, and composites it over the other.
 */
package theme.attrs;

import com.google.android.material.resources.MaterialAttributes;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

/**
 * Static helpers that resolve theme attributes and colors through MaterialAttributes and ColorUtils.
 */
public abstract class ThemeAttrs {
    public static int resolveThemeInt(Context context, int attr, int fallback) {
        TypedValue value = MaterialAttributes.resolve(context, attr);
        // Returns the raw data word of the resolved value; the fallback is used only when the
        // attribute cannot be resolved at all.
        return value == null ? fallback : value.data;
    }

    public static int resolveColorByName(Context context, int attr, String fallback) {
        return MaterialAttributes.resolveOrThrow(context, attr, fallback);
    }

    public static int resolveViewColor(View view, int attr) {
        return MaterialAttributes.resolveOrThrow(view, attr);
    }

    public static int resolveViewAttr(View view, int attr, int fallback) {
        return resolveThemeInt(view.getContext(), attr, fallback);
    }

    public static int combineAlpha(int color, int alphaSource) {
        // compositeColors takes the foreground first, so alphaSource is drawn over color here.
        return ColorUtils.compositeColors(alphaSource, color);
    }

    public static int withAlphaFactor(int alphaSource, int color, float factor) {
        // Example: alpha 200 and factor 0.5 give Math.round(100.0) = 100; the result must stay
        // within 0 to 255 for setAlphaComponent.
        int scaledAlpha = Math.round(Color.alpha(color) * factor);
        int color1 = ColorUtils.setAlphaComponent(color, scaledAlpha);
        // The argument order means ColorUtils.compositeColors receives the rescaled color first and alphaSource second.
        return combineAlpha(alphaSource, color1);
    }

    public static int resolveBlendedColor(View view, int alphaAttr, int colorAttr, float factor) {
        int alphaBase = resolveViewColor(view, alphaAttr);
        int color = resolveViewColor(view, colorAttr);
        // The second attribute's color is rescaled and then composited over the first attribute's
        // color.
        return withAlphaFactor(alphaBase, color, factor);
    }
}
