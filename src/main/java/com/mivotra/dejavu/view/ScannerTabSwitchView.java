/*
 * Draws two text tabs side by side, the photo label at index 0 and the scan label at index 1, with
 * a rounded bar under the selected one, and switches tabs on tap. onMeasure asks for the two label
 * widths plus a fixed gap and padding, and a height of text, gap and bar. onDraw recomputes the
 * tab centres through layoutTabs on every pass, centring the pair in the space it gets.
 * onTouchEvent then uses those centres to pick a tab. updateSelectedIndex checks and stores the
 * index, redraws, and calls the listener only for touches, never for setSelectedIndex.
 */
package com.mivotra.dejavu.view;

import app.util.ResourceUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.mivotra.dejavu.R;

public class ScannerTabSwitchView extends View {
    /**
     * Looked up once when the class is initialised and used as the starting label for every
     * instance.
     */
    private static final String imageTabLabel = ResourceUtils.getString(R.string.scanner_tab_image);
    private static final String scanTabLabel = ResourceUtils.getString(R.string.scanner_tab_scan);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String photoText = imageTabLabel;
    private String scanText = scanTabLabel;
    // 0: photo tab, 1: scan tab
    private int selectedIndex = 0;
    /**
     * Both colours start as white, so until a setter changes one, only the bar shows which tab is
     * selected.
     */
    private int selectedTextColor = Color.WHITE;
    private int normalTextColor = Color.WHITE;
    /**
     * These field initialisers run after the View constructor, so getResources already works here.
     */
    private final float tabGap = dpToPx(42f);
    private final float indicatorGap = dpToPx(4f);
    private final float indicatorHeight = dpToPx(2f);
    /**
     * Half the bar height gives fully rounded ends.
     */
    private final float indicatorRadius = indicatorHeight / 2f;
    private float photoTextWidth;
    private float scanTextWidth;
    private float contentStartX;
    /**
     * Zero until the first layoutTabs call; a tap before the first draw sees a boundary of 0, so
     * any x of 0 or more picks the scan tab.
     */
    private float photoTabCenterX;
    private float scanTabCenterX;
    private float textBaselineY;
    private TabChangeListener tabChangeListener;

    public ScannerTabSwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScannerTabSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The text size is set before measureTexts because the cached widths depend on it.
        textPaint.setTextSize(spToPx(18f));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(false);
        indicatorPaint.setColor(Color.WHITE);
        indicatorPaint.setStyle(Paint.Style.FILL);
        setClickable(true);
        setFocusable(true);
        measureTexts();
    }

    public void setOnTabChangedListener(TabChangeListener listener) {
        tabChangeListener = listener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Does not call the listener; any index other than 0 or 1 throws.
     */
    public void setSelectedIndex(int index) {
        updateSelectedIndex(index, false);
    }

    public void setPhotoText(String text) {
        // Null or unchanged text is ignored; a new label changes the measured width, so both
        // layout and redraw are requested.
        if (text == null || text.equals(photoText)) {
            return;
        }
        photoText = text;
        measureTexts();
        requestLayout();
        invalidate();
    }

    public void setScanText(String text) {
        if (text == null || text.equals(scanText)) {
            return;
        }
        scanText = text;
        measureTexts();
        requestLayout();
        invalidate();
    }

    /**
     * The text size changes both the label widths and the text height, so layout is requested as
     * well as a redraw.
     */
    public void setTextSizeSp(float textSizeSp) {
        textPaint.setTextSize(spToPx(textSizeSp));
        measureTexts();
        requestLayout();
        invalidate();
    }

    /**
     * A colour only affects drawing, so a redraw is enough.
     */
    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        invalidate();
    }

    public void setNormalTextColor(int color) {
        normalTextColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureTexts();

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // The ascent is negative, so an ascent of -20 and a descent of 5 give a text height of 25
        // px.
        float textHeight = fontMetrics.descent - fontMetrics.ascent;
        // With no padding, two 40 px labels and a 42 dp gap at density 3 (126 px), this asks for
        // 206 px.
        float desiredWidth = getPaddingLeft()
                + photoTextWidth
                + tabGap
                + scanTextWidth
                + getPaddingRight();
        float desiredHeight = getPaddingTop()
                + textHeight
                + indicatorGap
                + indicatorHeight
                + getPaddingBottom();

        // resolveSize keeps the desired size unless the parent's spec is exact or sets a smaller
        // limit.
        setMeasuredDimension(
                resolveSize(Math.round(desiredWidth), widthMeasureSpec),
                resolveSize(Math.round(desiredHeight), heightMeasureSpec)
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Positions are recomputed on every draw, so they follow the current width and padding.
        layoutTabs();
        drawTabText(canvas, photoText, photoTabCenterX, selectedIndex == 0);
        drawTabText(canvas, scanText, scanTabCenterX, selectedIndex == 1);
        drawIndicator(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for the other actions keeps the rest of the gesture coming; only
        // ACTION_UP selects a tab, and a cancelled gesture selects nothing.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }

        // The boundary is the midpoint between the two centres: with centres at 67 and 233 it is
        // 150, so x 149 picks photo and x 150 picks scan.
        float tabHitBoundary = (photoTabCenterX + scanTabCenterX) / 2f;
        int touchedIndex = event.getX() < tabHitBoundary ? 0 : 1;

        updateSelectedIndex(touchedIndex, true);
        // Runs on every release, even when the tab did not change, so any click listener and
        // accessibility click event fire each time.
        performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    private void measureTexts() {
        photoTextWidth = textPaint.measureText(photoText);
        scanTextWidth = textPaint.measureText(scanText);
    }

    private void layoutTabs() {
        float textGroupWidth = photoTextWidth + tabGap + scanTextWidth;
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Labels wider than the space give a negative difference, clamped to 0, so the pair starts
        // at the left padding and runs past the right edge.
        float extraSpace = Math.max(0f, availableWidth - textGroupWidth);

        // A 300 px width with no padding and a 206 px group leaves 94 px, so the group starts at
        // 47 px, the photo centre lands at 67 px and the scan centre at 233 px.
        contentStartX = getPaddingLeft() + extraSpace / 2f;
        photoTabCenterX = contentStartX + photoTextWidth / 2f;
        scanTabCenterX = contentStartX + photoTextWidth + tabGap + scanTextWidth / 2f;

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Subtracting the negative ascent puts the tops of the glyphs at the top padding.
        textBaselineY = getPaddingTop() - fontMetrics.ascent;
    }

    private void drawTabText(Canvas canvas, String text, float centerX, boolean selected) {
        // The paint is shared by both labels, so its colour is set again on every call.
        textPaint.setColor(selected ? selectedTextColor : normalTextColor);
        canvas.drawText(text, centerX, textBaselineY, textPaint);
    }

    private void drawIndicator(Canvas canvas) {
        String selectedText = selectedIndex == 0 ? photoText : scanText;
        float selectedCenterX = selectedIndex == 0 ? photoTabCenterX : scanTabCenterX;
        // The bar is as wide as the selected label and centred under it.
        float selectedTextWidth = textPaint.measureText(selectedText);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // The bar starts below the descent plus the gap, matching the height that onMeasure
        // reserves.
        float indicatorTop = textBaselineY + fontMetrics.descent + indicatorGap;
        RectF indicatorRect = new RectF(
                selectedCenterX - selectedTextWidth / 2f,
                indicatorTop,
                selectedCenterX + selectedTextWidth / 2f,
                indicatorTop + indicatorHeight
        );

        canvas.drawRoundRect(indicatorRect, indicatorRadius, indicatorRadius, indicatorPaint);
    }

    private void updateSelectedIndex(int index, boolean notify) {
        // Only 0 or 1 is accepted; any other value throws IllegalArgumentException.
        if (index != 0 && index != 1) {
            throw new IllegalArgumentException("index must be TAB_PHOTO or TAB_SCAN");
        }
        // Selecting the current tab again changes nothing: no redraw and no listener call.
        if (selectedIndex == index) {
            return;
        }

        selectedIndex = index;
        invalidate();

        // notify is true only on the touch path, so setSelectedIndex never reaches the listener.
        if (notify && tabChangeListener != null) {
            tabChangeListener.onTabChanged(selectedIndex);
        }
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    /**
     * Receives the newly selected index, always 0 or 1.
     */
    public interface TabChangeListener {
        void onTabChanged(int index);
    }
}
