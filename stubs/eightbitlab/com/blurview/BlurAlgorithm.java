/*
 * Stand-in for BlurView (eightbitlab.com.blurview, not served here): the way a BlurView blurs what
 * is behind it.
 */
package eightbitlab.com.blurview;

import android.graphics.Bitmap;

public interface BlurAlgorithm {
    Bitmap blur(Bitmap bitmap, float blurRadius);
}
