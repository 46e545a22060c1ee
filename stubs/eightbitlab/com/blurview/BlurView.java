/*
 * Stand-in for BlurView (eightbitlab.com.blurview, not served here): a plain FrameLayout over the
 * content. setupWith names the view whose content lies behind it and the algorithm; when drawn, it
 * draws a blurred copy of that content (scaled down by 4) under its own children.
 */
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout implements BlurViewFacade {
    private static final float SCALE = 4f;

    private ViewGroup rootView;
    private BlurAlgorithm algorithm;
    private float blurRadius = 16f;
    private boolean drawingRoot = false;

    public BlurView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public BlurViewFacade setupWith(ViewGroup rootView, BlurAlgorithm algorithm) {
        this.rootView = rootView;
        this.algorithm = algorithm;
        invalidate();
        return this;
    }

    @Override
    public BlurViewFacade setBlurRadius(float radius) {
        blurRadius = radius;
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rootView == null || algorithm == null || drawingRoot || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(getWidth() / SCALE), (int) Math.ceil(getHeight() / SCALE), Bitmap.Config.ARGB_8888);
        Canvas internal = new Canvas(bitmap);
        int[] rootLocation = new int[2];
        int[] ownLocation = new int[2];
        rootView.getLocationInWindow(rootLocation);
        getLocationInWindow(ownLocation);
        internal.scale(1 / SCALE, 1 / SCALE);
        internal.translate(rootLocation[0] - ownLocation[0], rootLocation[1] - ownLocation[1]);
        // The root may hold this view: it must not draw itself into its own background.
        drawingRoot = true;
        try {
            rootView.draw(internal);
        } finally {
            drawingRoot = false;
        }
        Bitmap blurred = algorithm.blur(bitmap, blurRadius / SCALE);
        canvas.save();
        canvas.scale(SCALE, SCALE);
        canvas.drawBitmap(blurred, 0, 0, null);
        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas) {
        // Skipped while the root draws itself into the blur bitmap.
        if (drawingRoot) {
            return;
        }
        super.draw(canvas);
    }
}
