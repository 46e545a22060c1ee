/*
 * A PhotoView whose drawing step reports any Throwable raised while drawing to CrashReporter
 * instead of letting it propagate.
 */
package com.mivotra.dejavu.view;

import photo.PhotoView;

import app.util.CrashReporter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class DejavuPhotoView extends PhotoView {
    public DejavuPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Catching Throwable also covers Errors, not only exceptions.
        try {
            super.onDraw(canvas);
        } catch (Throwable throwable) {
            CrashReporter.getInstance().captureThrowable(throwable);
        }
    }
}
