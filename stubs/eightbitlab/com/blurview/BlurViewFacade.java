/*
 * Stand-in for BlurView (eightbitlab.com.blurview, not served here): what setupWith returns, to set
 * the blur up further.
 */
package eightbitlab.com.blurview;

public interface BlurViewFacade {
    BlurViewFacade setBlurRadius(float radius);
}
