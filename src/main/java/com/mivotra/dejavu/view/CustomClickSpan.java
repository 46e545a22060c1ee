/*
 * A clickable text span drawn in a fixed color and size without underline. When enabled, a click
 * opens its URL with an ACTION_VIEW intent.
 */
package com.mivotra.dejavu.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.ColorInt;

public class CustomClickSpan extends ClickableSpan {

    String url;
    private int color;
    private float textSize;
    /**
     * When false, clicks do nothing, but the span keeps its color and size.
     */
    private boolean clickable = false;

    public CustomClickSpan(String url, @ColorInt int color , float textSize, boolean clickable) {
        this.url = url;
        this.color = color;
        this.textSize = textSize;
        this.clickable = clickable;
    }

    @Override
    public void onClick(View widget) {
        if (!TextUtils.isEmpty(url) && clickable) {
            // The intent starts from the root view's context; an empty url or a false clickable
            // skips it.
            Context context = widget.getRootView().getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
        ds.setColor(color);
        // textSize is scaled by screen density, so 14 on a density of 3.0 draws at 42 px.
        ds.setTextSize(textSize * ds.density);
    }
}
