/*
 * Turns Lottie Font models into Android Typefaces using two caches. One is keyed by family and
 * holds the raw typeface loaded from "fonts/<family><extension>" in the assets. The other is keyed
 * by a family-and-style pair and holds the styled result. getTypeface is the entry point: it
 * checks the styled cache, otherwise loads the family and applies bold or italic derived from the
 * style string. Assets come from the context of a View callback, so other callbacks leave no asset
 * manager.
 */
package app.lottie.fonts;

import com.airbnb.lottie.model.Font;
import R.ObjectPair;

import com.airbnb.lottie.utils.Logger;

import com.airbnb.lottie.FontAssetDelegate;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public class FontAssetManager {
    private String extension = ".ttf";
    private final Map styledTypefaceCache = new HashMap<>();
    private final Map typefaceCache = new HashMap<>();
    /**
     * A single pair instance is refilled with family and style on every getTypeface call and used
     * for both lookup and insertion.
     */
    private final ObjectPair fontKey = new ObjectPair();
    private final AssetManager assets;

    public FontAssetManager(Drawable.Callback callback, FontAssetDelegate textDelegate) {
        if (callback instanceof android.view.View) {
            assets = ((android.view.View)callback).getContext().getAssets();
        } else {
            Logger.warning("LottieDrawable must be inside of a view for images to work.");
            assets = null;
        }
    }

    /**
     * Checks the family cache first. A typeface carried by the font itself is returned without
     * being cached. Otherwise the path is built from family and extension; for family "Roboto"
     * with ".ttf" it is "fonts/Roboto.ttf".
     */
    private Typeface loadTypeface(Font font) {
        String key = font.getFamily();
        Typeface typeface = (Typeface) typefaceCache.get(key);

        if (typeface != null) {
            return typeface;
        }

        font.getStyle();
        font.getName();
        if (font.getTypeface() != null) {
            return font.getTypeface();
        }
        String fontPath = "fonts/" + key + extension;
        typeface = Typeface.createFromAsset(assets, fontPath);

        typefaceCache.put(key, typeface);
        return typeface;
    }

    /**
     * Matching is by substring and case-sensitive. "Bold Italic" gives BOLD_ITALIC, "SemiBold"
     * gives BOLD because it contains "Bold", and "bold" gives NORMAL. A typeface already in the
     * target style is returned unchanged.
     */
    private Typeface applyStyle(Typeface typeface, String style) {
        int typefaceStyle = Typeface.NORMAL;
        boolean italic = style.contains("Italic");
        boolean bold = style.contains("Bold");
        if (italic && bold) {
            typefaceStyle = Typeface.BOLD_ITALIC;
        } else if (italic) {
            typefaceStyle = Typeface.ITALIC;
        } else if (bold) {
            typefaceStyle = Typeface.BOLD;
        }
        if (typeface.getStyle() == typefaceStyle) {
            return typeface;
        }
        return Typeface.create(typeface, typefaceStyle);
    }

    public Typeface getTypeface(Font font) {
        this.fontKey.set(font.getFamily(), font.getStyle());
        Typeface typeface = (Typeface) this.styledTypefaceCache.get(this.fontKey);
        if (typeface != null) { return typeface; }
        typeface = applyStyle(loadTypeface(font), font.getStyle());
        this.styledTypefaceCache.put(fontKey, typeface);
        return typeface;
    }

    /**
     * Affects only later loads; families already cached keep the file they were loaded from.
     */
    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setTextDelegate(FontAssetDelegate textDelegate) {
    }
}
