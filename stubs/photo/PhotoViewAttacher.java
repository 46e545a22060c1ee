/*
 * Stand-in for the PhotoView fork the gallery uses (not served here): keeps the matrix of a
 * PhotoView. The picture is fitted to the view (base matrix); the user's zoom and move are a second
 * matrix on top of it, kept inside the view's bounds. Double tap and pinch zoom, a drag moves a
 * zoomed picture. A pinch may go up to the maximum scale and settles back to the fixed maximum
 * when the fingers lift.
 */
package photo;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;

public class PhotoViewAttacher implements View.OnTouchListener {
    private static final int ZOOM_DURATION = 200;

    private final PhotoView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] matrixValues = new float[9];

    private float minScale = 1.0f;
    private float midScale = 1.75f;
    private float maxScale = 3.0f;
    /** 0 means no fixed maximum: a pinch then stays where it ends. */
    private float fixedMaxScale = 0f;
    private boolean zoomEnabled = true;

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;
    private OnPhotoTapListener photoTapListener;
    private OnMatrixChangedListener matrixChangeListener;
    private OnFingerScaleEndListener fingerScaleEndListener;
    private ValueAnimator zoomAnimator;

    public PhotoViewAttacher(PhotoView view) {
        imageView = view;
        imageView.setOnTouchListener(this);
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            // A drag moves the picture only while it is zoomed, and a fast drag ends where the
            // finger lifts. This stub has no fling, unlike PhotoView, which keeps the picture
            // moving after a fast drag.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress() || getScale() <= minScale + 0.01f) {
                    return false;
                }
                suppMatrix.postTranslate(-distanceX, -distanceY);
                checkAndDisplayMatrix();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (onLongClickListener != null) {
                    onLongClickListener.onLongClick(imageView);
                }
            }
        });
        gestureDetector.setOnDoubleTapListener(new DefaultOnDoubleTapListener());
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                float scale = getScale();
                // Never past the maximum, and never below the minimum.
                if (scale * factor > maxScale) {
                    factor = maxScale / scale;
                } else if (scale * factor < minScale) {
                    factor = minScale / scale;
                }
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                checkAndDisplayMatrix();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                float scale = getScale();
                if (fixedMaxScale > 0 && scale > fixedMaxScale) {
                    setScale(fixedMaxScale, detector.getFocusX(), detector.getFocusY(), true);
                }
                if (fingerScaleEndListener != null) {
                    fingerScaleEndListener.onFingerScaleEnd(scale, detector.getFocusX(), detector.getFocusY());
                }
            }
        });
    }

    /** The default double tap: minimum to medium to maximum and back to minimum. */
    private class DefaultOnDoubleTapListener implements GestureDetector.OnDoubleTapListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (onClickListener != null) {
                onClickListener.onClick(imageView);
            }
            RectF rect = getDisplayRect();
            if (photoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                float x = (e.getX() - rect.left) / rect.width();
                float y = (e.getY() - rect.top) / rect.height();
                photoTapListener.onPhotoTap(imageView, x, y);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float scale = getScale();
            if (scale < midScale) {
                setScale(midScale, e.getX(), e.getY(), true);
            } else if (scale < maxScale) {
                setScale(maxScale, e.getX(), e.getY(), true);
            } else {
                setScale(minScale, e.getX(), e.getY(), true);
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (!zoomEnabled || imageView.getDrawable() == null) {
            // Not zoomable: taps and long presses still work.
            return gestureDetector.onTouchEvent(ev);
        }
        ViewParent parent = v.getParent();
        if (parent != null) {
            // A zoomed picture or a pinch keeps the gesture; otherwise the parents (pager, drag
            // layout) may take it.
            if (ev.getPointerCount() > 1 || getScale() > minScale + 0.01f) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        boolean handled = scaleDetector.onTouchEvent(ev);
        handled = gestureDetector.onTouchEvent(ev) || handled;
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getScale() < minScale) {
            setScale(minScale, v.getWidth() / 2f, v.getHeight() / 2f, true);
        }
        return handled;
    }

    void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    void setOnLongClickListener(View.OnLongClickListener listener) {
        onLongClickListener = listener;
    }

    public void setZoomable(boolean zoomable) {
        zoomEnabled = zoomable;
        update();
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        matrixChangeListener = listener;
    }

    public void setOnFingerScaleEndListener(OnFingerScaleEndListener listener) {
        fingerScaleEndListener = listener;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestureDetector.setOnDoubleTapListener(listener);
    }

    public float getMinimumScale() {
        return minScale;
    }

    public float getMediumScale() {
        return midScale;
    }

    public float getMaximumScale() {
        return maxScale;
    }

    /**
     * Here the medium and maximum scales are stored without checking them against each other or
     * against the minimum. PhotoView's attacher checks that its zoom levels are in order and
     * throws an IllegalArgumentException when they are not.
     */
    public void setMediumScale(float mediumScale) {
        midScale = mediumScale;
    }

    public void setMaximumScale(float maximumScale) {
        maxScale = maximumScale;
    }

    public void setFixedMaximumScale(float fixedMaximumScale) {
        fixedMaxScale = fixedMaximumScale;
    }

    /** The user's zoom: 1 when the picture is fitted to the view. */
    public float getScale() {
        suppMatrix.getValues(matrixValues);
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float skewY = matrixValues[Matrix.MSKEW_Y];
        return (float) Math.sqrt(scaleX * scaleX + skewY * skewY);
    }

    /** Zooms to scale (limited to minimum..maximum) around the focal point, in view coordinates. */
    public void setScale(float scale, final float focalX, final float focalY, boolean animate) {
        // A scale outside minimum..maximum is clamped in this stub. For example, 5 with a maximum
        // of 3 zooms to 3. PhotoView's attacher throws an IllegalArgumentException for such a
        // scale instead.
        final float target = Math.max(minScale, Math.min(maxScale, scale));
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
            zoomAnimator = null;
        }
        if (!animate) {
            suppMatrix.setScale(target, target, focalX, focalY);
            checkAndDisplayMatrix();
            return;
        }
        final float start = getScale();
        zoomAnimator = ValueAnimator.ofFloat(start, target);
        zoomAnimator.setDuration(ZOOM_DURATION);
        zoomAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float next = (Float) animation.getAnimatedValue();
                float factor = next / getScale();
                suppMatrix.postScale(factor, factor, focalX, focalY);
                checkAndDisplayMatrix();
            }
        });
        zoomAnimator.start();
    }

    /** The rectangle the picture takes on the view now, or null without a picture. */
    public RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        if (d == null) {
            return null;
        }
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getDrawMatrix().mapRect(displayRect);
        return displayRect;
    }

    /** Recomputes the fitted base matrix (new picture or new size) and drops the user's zoom. */
    public void update() {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
            zoomAnimator = null;
        }
        updateBaseMatrix(imageView.getDrawable());
        suppMatrix.reset();
        checkAndDisplayMatrix();
    }

    private Matrix getDrawMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    private void updateBaseMatrix(Drawable d) {
        baseMatrix.reset();
        if (d == null) {
            return;
        }
        float viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        float viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        int drawableWidth = d.getIntrinsicWidth();
        int drawableHeight = d.getIntrinsicHeight();
        if (viewWidth <= 0 || viewHeight <= 0 || drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }
        RectF src = new RectF(0, 0, drawableWidth, drawableHeight);
        RectF dst = new RectF(imageView.getPaddingLeft(), imageView.getPaddingTop(),
                imageView.getPaddingLeft() + viewWidth, imageView.getPaddingTop() + viewHeight);
        baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
    }

    private void checkAndDisplayMatrix() {
        checkBounds();
        imageView.applyDrawMatrix(getDrawMatrix());
        if (matrixChangeListener != null) {
            RectF rect = getDisplayRect();
            if (rect != null) {
                matrixChangeListener.onMatrixChanged(rect);
            }
        }
    }

    /** Centres a picture smaller than the view; keeps a larger one covering the view's edges. */
    private void checkBounds() {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        float top = imageView.getPaddingTop();
        float left = imageView.getPaddingLeft();
        float dx = 0;
        float dy = 0;
        if (rect.height() <= viewHeight) {
            dy = top + (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > top) {
            dy = top - rect.top;
        } else if (rect.bottom < top + viewHeight) {
            dy = top + viewHeight - rect.bottom;
        }
        if (rect.width() <= viewWidth) {
            dx = left + (viewWidth - rect.width()) / 2 - rect.left;
        } else if (rect.left > left) {
            dx = left - rect.left;
        } else if (rect.right < left + viewWidth) {
            dx = left + viewWidth - rect.right;
        }
        suppMatrix.postTranslate(dx, dy);
    }
}
