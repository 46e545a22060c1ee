/*
 * Stand-in for the ZXing-lite capture helper fork (com.king.zxing, not served here): told each code
 * the helper decodes. Returning true means the caller has taken the result and scanning stops.
 */
package com.king.zxing;

import com.google.zxing.Result;

public interface OnCaptureCallback {
    boolean onResultCallback(Result result);
}
