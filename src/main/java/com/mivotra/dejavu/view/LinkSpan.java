/*
 * A ClickableSpan that draws its text without underline in a fixed color and size, and on tap
 * opens its URL with an ACTION_VIEW intent when the URL is non-empty and the span is clickable.
 */
package com.mivotra.dejavu.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

public class LinkSpan extends ClickableSpan {
    String url;
    private int color;
    private float textSize;
    private boolean clickable;

    int index = 0;

    public LinkSpan(String url, int color, float textSize, boolean clickable) {
        this.url = url;
        this.color = color;
        this.textSize = textSize;
        this.clickable = clickable;
    }

    @Override
    public void onClick(View widget) {
        if (!TextUtils.isEmpty(url) && clickable) {
            // Starts the activity from the root view's context.
            Context context = widget.getRootView().getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app can handle this address; ignore the tap.
            }
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
        ds.setColor(color);
        // textSize is in density-independent units and is multiplied by the paint's density, so 14
        // at density 3 draws 42-pixel text.
        ds.setTextSize(textSize * ds.density);
    }
}
