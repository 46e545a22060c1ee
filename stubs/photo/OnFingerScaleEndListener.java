/*
 * Stand-in for the PhotoView fork the gallery uses (not served here): called when a pinch with two
 * fingers ends, with the scale reached and the focus point of the pinch.
 */
package photo;

public interface OnFingerScaleEndListener {
    void onFingerScaleEnd(float scale, float focusX, float focusY);
}
