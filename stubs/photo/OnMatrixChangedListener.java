/*
 * Stand-in for the PhotoView fork the gallery uses (not served here): called after each change of
 * the picture's matrix with the rectangle the picture now takes on the view.
 */
package photo;

import android.graphics.RectF;

public interface OnMatrixChangedListener {
    void onMatrixChanged(RectF rect);
}
