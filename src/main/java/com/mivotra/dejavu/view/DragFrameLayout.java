/*
 * Lets one chosen child be dragged vertically with a ViewDragHelper and reports the drag to a
 * DragListener, which is told to dismiss or restore on release. Before handling a touch, canDrag
 * checks whether the child sits at an edge in an allowed direction: a PhotoView must be at its
 * initial zoom and offset, and any other view must be unable to scroll further.
 * onInterceptTouchEvent and onTouchEvent feed events to the helper and a VelocityTracker, while
 * DragCallback clamps movement, tracks the offset and settles the child back to the position
 * recorded in onLayout. setDragChild must be called before any drag can start.
 */
package com.mivotra.dejavu.view;

import androidx.customview.widget.ViewDragHelper;

import photo.PhotoView;

import app.util.ScreenUtils;
import com.mivotra.dejavu.util.LogUtils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class DragFrameLayout extends FrameLayout {
    private final int defaultThreshold = 200;

    private ViewDragHelper dragHelper;
    private View dragChild;
    private int dragTop;
    private VelocityTracker velocityTracker;
    private int maxSpeed;
    private DragListener dragListener;
    /**
     * Holds the helper's last intercept answer; while true the slop check is skipped, and
     * onTouchEvent clears it on up or cancel.
     */
    private boolean dragging = false;
    private DragCallback dragCallback;
    private int touchSlop;
    private float downY;
    /**
     * Both flags are recomputed by each canDrag call and read by clampViewPositionVertical.
     */
    private boolean reachTop;
    private boolean reachBottom;
    /**
     * Bit 0x1 enables reachTop, which permits moving the child down; bit 0x2 enables reachBottom,
     * which permits moving it up; 0x3 allows both.
     */
    private int slideType = 0x3;
    // Resting position of the drag child, restored when a drag is released
    private int childLeft;
    private int childTop;
    private int bitmapHeight;
    private Matrix imageMatrix;
    /**
     * Matrix snapshot taken in setDragChild; canDrag compares the live matrix to it to detect zoom
     * or pan.
     */
    private float[] initialMatrixValues = new float[9];
    private float[] currentMatrixValues = new float[9];

    public DragFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        // The release threshold starts at 100dp, so a release farther than that from rest
        // dismisses.
        dragCallback = new DragCallback((int)ScreenUtils.dpToPx(context, 100f));
        dragHelper = ViewDragHelper.create(this, dragCallback);
        // Default fling speed that dismisses even below the threshold, compared against a velocity
        // in pixels per second.
        maxSpeed = (int)ScreenUtils.dpToPx(context, 200f);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void computeScroll() {
        // Advances the settle animation started in onViewReleased, invalidating until it finishes.
        if(canDrag() && dragHelper.continueSettling(true)) {
            invalidate();
        }
    }
    public View getDragChild() {
        return dragChild;
    }
    public int getDragTop() {
        return dragTop;
    }

    /**
     * The PhotoView matrix is copied at this moment and becomes the reference for canDrag, so any
     * zoom or pan applied before the call counts as the resting state.
     */
    public void setDragChild(View view) {
        dragChild = view;
        dragTop = 0;
        bitmapHeight = 0;
        if(dragChild == null) {
            imageMatrix = null;
            return;
        }

        if (dragChild instanceof PhotoView) {
            imageMatrix = new Matrix(((PhotoView) dragChild).getImageMatrix());
            imageMatrix.getValues(initialMatrixValues);
            Drawable drawable = ((PhotoView) dragChild).getDrawable();
            if(drawable instanceof BitmapDrawable) {
                // Example: a 1000-pixel bitmap at scale 0.5 gives 500.
                bitmapHeight = (int) (((BitmapDrawable) drawable).getBitmap().getHeight() * initialMatrixValues[Matrix.MSCALE_Y]);
            }
            LogUtils.logTagged("DragFrameLayout", "mBitmapHeight:" + bitmapHeight);
        }
    }
    private boolean canDrag() {
        LogUtils.logTagged("DragFrameLayout", "canDrag " + (dragChild == null));
        if(dragChild == null) return false;
        if(dragChild instanceof PhotoView) {
            ((PhotoView) dragChild).getImageMatrix().getValues(currentMatrixValues);
            // At the top only when scale and translation all match the snapshot within 0.01,
            // meaning no zoom or pan.
            reachTop = isSlidableUp() && Math.abs(initialMatrixValues[Matrix.MSCALE_X] - currentMatrixValues[Matrix.MSCALE_X]) < 0.01f && Math.abs(initialMatrixValues[Matrix.MSCALE_Y] - currentMatrixValues[Matrix.MSCALE_Y]) < 0.01f && Math.abs(initialMatrixValues[Matrix.MTRANS_X] - currentMatrixValues[Matrix.MTRANS_X]) < 0.01f
                    && Math.abs(initialMatrixValues[Matrix.MTRANS_Y] - currentMatrixValues[Matrix.MTRANS_Y]) < 0.01f ;
            // The bottom check allows a changed vertical offset if the view height minus that
            // offset still fits the scaled bitmap: height 1600, offset 300 and bitmapHeight 1000
            // give 1300 >= 1000.
            reachBottom = isSlidableDown() && Math.abs(initialMatrixValues[Matrix.MSCALE_X] - currentMatrixValues[Matrix.MSCALE_X]) < 0.01f && Math.abs(initialMatrixValues[Matrix.MSCALE_Y] - currentMatrixValues[Matrix.MSCALE_Y]) < 0.01f && Math.abs(initialMatrixValues[Matrix.MTRANS_X] - currentMatrixValues[Matrix.MTRANS_X]) < 0.01f
                    && dragChild.getHeight() - currentMatrixValues[Matrix.MTRANS_Y] >= bitmapHeight;
        } else {
            reachTop = isSlidableUp() && !dragChild.canScrollVertically(-1);
            reachBottom = isSlidableDown() && !dragChild.canScrollVertically(1);
        }
        LogUtils.logTagged("DragFrameLayout", "mReachTop:" + reachTop + " mReachBottom:" + reachBottom);
        return  reachTop || reachBottom;
    }

    private boolean isSlidableDown() {
        return (slideType & 0x2) == 0x2;
    }
    private boolean isSlidableUp() {
        return (slideType & 0x1) == 0x1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(ev.getPointerCount() != 1 || !canDrag()) return super.onInterceptTouchEvent(ev);
        if(velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);

        if(!dragging) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float ty = ev.getY();
                    // Example: with touchSlop 16, a move 10 pixels from downY is not intercepted,
                    // while at 20 pixels the event goes on to the helper.
                    boolean consider = Math.abs(ty - downY) >= touchSlop;
                    if(!consider) return super.onInterceptTouchEvent(ev);
                    break;
                default:
                    break;
            }
        }
        // The DOWN also reaches the helper here, so it knows the pointer when a later MOVE starts
        // the drag.
        dragging = dragHelper.shouldInterceptTouchEvent(ev);
        return dragging;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for(int i = 0; i < getChildCount(); i++) {
            if(getChildAt(i) == dragChild) {
                childLeft = getChildAt(i).getLeft();
                childTop = getChildAt(i).getTop();
                LogUtils.logTagged("DragFrameLayout", "drag final left="+ childLeft + ", top=" + childTop);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!canDrag()) return super.onTouchEvent(event);
        if(velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);

        boolean shouldDismiss = false;
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();
                // A downward fling at maxSpeed or faster dismisses below the threshold, for
                // example 800 px/s against 600; returning early keeps this UP from the helper, so
                // onViewReleased does not also run.
                if(velocity >= maxSpeed && !dragCallback.pastThreshold && dragListener != null) {
                    dragListener.onDismiss();
                    shouldDismiss = true;
                }
                if(velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                if(shouldDismiss) return true;
                break;
            default:
                break;
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    public void setDragListener(DragListener lis) {
        this.dragListener = lis;
    }

    /**
     * Rebinds the helper to another parent, reusing the same DragCallback and its threshold.
     */
    public void setDragParent(ViewGroup parent) {
        dragHelper = ViewDragHelper.create(parent, dragCallback);
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setReleaseThreold(int threshold) {
        this.dragCallback.setThreshold(threshold);
    }

    public void setSlideType(int slideType) {
        this.slideType = slideType;
    }

    private class DragCallback extends ViewDragHelper.Callback {
        private int threshold;
        private boolean pastThreshold;

        public DragCallback(int threshold) {
            this.threshold = threshold;
        }
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the child set through setDragChild is captured, and only while it is visible.
            return child == dragChild && child.getVisibility() == View.VISIBLE;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Negative top is allowed only with reachBottom and positive top only with reachTop;
            // otherwise 0 is returned. With only reachTop, -40 becomes 0 and 40 stays 40.
            return (top < 0 && reachBottom || top > 0 && reachTop) ? top : 0;
        }
        @Override
        public int getViewVerticalDragRange(View child) {
            // A nonzero vertical range lets the helper start vertical drags, and a horizontal
            // range of 0 rules out sideways ones.
            return getHeight();
        }
        @Override
        public int getViewHorizontalDragRange(View child) {
            return 0;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // state 1: dragging
            if(state == 1 && dragListener != null) {
                dragListener.onDragStart();
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            LogUtils.logTagged("DragFrameLayout", "changedView h=" + changedView.getHeight() + ", top="+top);
            dragTop = top;
            pastThreshold = Math.abs(top) > threshold;
            float ty = Math.abs(top) * 1.0f;
            // Progress runs from 1 at rest toward 0 one layout height away: height 2000 and top
            // 500 give 0.75.
            float ratio = 1.0f - ty / getHeight();
            if(dragListener != null) dragListener.onDragProgress(ratio);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Decided by the threshold flag from the last move; release velocity is ignored here.
            if(pastThreshold) {
                if(dragListener != null) dragListener.onDismiss();
            } else {
                // computeScroll drives this settle frame by frame.
                dragHelper.settleCapturedViewAt(childLeft, childTop);
                if(dragListener != null) dragListener.onRestored();
                invalidate();
            }
        }

        public void setThreshold(int threshold) {
            this.threshold = threshold;
        }
    }

    public interface DragListener {
        void onDragStart();
        void onDragProgress(float progress);
        void onDismiss();
        void onRestored();

    }
}
