/*
 * Stand-in for the PhotoView fork the gallery uses (not served here): called when a single tap lands
 * on the shown picture. x and y are the tap's place inside the picture, from 0 to 1.
 */
package photo;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
