/*
 * Stand-in for the ZXing-lite capture helper fork (com.king.zxing, not served here): the scan frame
 * drawn over the camera preview. It dims everything outside a centred square frame, marks the
 * frame's corners and, when enabled, shows a label under the frame that the user can tap (the
 * fork's "dejavu label").
 */
package com.king.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Unlike the library's view, which takes its frame size and colours from layout attributes and
 * animates a laser line across the frame, this stub only passes attrs on to View and draws a
 * static dimmed mask with four white corners.
 */
public class ViewfinderView extends View {

    /** Told when the user taps the label under the frame. */
    public interface OnDejavuLabelClickListener {
        void onDejavuLabelClick();
    }

    private static final String LABEL_TEXT = "No code? Tap here";

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();
    private final Rect labelRect = new Rect();
    private boolean labelEnabled = false;
    private OnDejavuLabelClickListener labelClickListener;

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(0x60000000);
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    public void setDejavuLabelClickListener(OnDejavuLabelClickListener listener) {
        labelClickListener = listener;
    }

    public void setEnableDejavuLabel(boolean enable) {
        labelEnabled = enable;
        invalidate();
    }

    /** The scan frame, in view coordinates: a centred square of 5/8 of the shorter side. */
    public Rect getFrameRect() {
        int size = Math.min(getWidth(), getHeight()) * 5 / 8;
        int left = (getWidth() - size) / 2;
        int top = (getHeight() - size) / 2;
        frame.set(left, top, left + size, top + size);
        return frame;
    }

    private Rect getLabelRect() {
        Rect f = getFrameRect();
        int height = (int) (labelPaint.getTextSize() * 3);
        labelRect.set(f.left, f.bottom, f.right, f.bottom + height);
        return labelRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect f = getFrameRect();
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, f.top, maskPaint);
        canvas.drawRect(0, f.top, f.left, f.bottom, maskPaint);
        canvas.drawRect(f.right, f.top, width, f.bottom, maskPaint);
        canvas.drawRect(0, f.bottom, width, height, maskPaint);
        float length = f.width() / 10f;
        float thickness = Math.max(2f, length / 6f);
        canvas.drawRect(f.left, f.top, f.left + length, f.top + thickness, cornerPaint);
        canvas.drawRect(f.left, f.top, f.left + thickness, f.top + length, cornerPaint);
        canvas.drawRect(f.right - length, f.top, f.right, f.top + thickness, cornerPaint);
        canvas.drawRect(f.right - thickness, f.top, f.right, f.top + length, cornerPaint);
        canvas.drawRect(f.left, f.bottom - thickness, f.left + length, f.bottom, cornerPaint);
        canvas.drawRect(f.left, f.bottom - length, f.left + thickness, f.bottom, cornerPaint);
        canvas.drawRect(f.right - length, f.bottom - thickness, f.right, f.bottom, cornerPaint);
        canvas.drawRect(f.right - thickness, f.bottom - length, f.right, f.bottom, cornerPaint);
        if (labelEnabled) {
            Rect l = getLabelRect();
            canvas.drawText(LABEL_TEXT, l.centerX(), l.centerY() + labelPaint.getTextSize() / 2, labelPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!labelEnabled) {
            return super.onTouchEvent(event);
        }
        boolean inLabel = getLabelRect().contains((int) event.getX(), (int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return inLabel || super.onTouchEvent(event);
            case MotionEvent.ACTION_UP:
                if (inLabel && labelClickListener != null) {
                    labelClickListener.onDejavuLabelClick();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
