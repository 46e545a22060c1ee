/*
 * Stand-in for the ZXing-lite capture helper fork (com.king.zxing, not served here). The camera is a
 * device, so this helper opens none: the frames to scan come from whoever has them, through
 * decodeFrame (a camera preview frame, NV21/luminance bytes) or decodeBitmap (a picture). The frame
 * handed over is the scan area. Decoding is done by ZXing core. A decoded code goes to the
 * OnCaptureCallback; if that does not take it and scanning is not continuous, the helper returns
 * the text to the activity's caller (RESULT_OK, extra "SCAN_RESULT") and finishes the activity.
 * Frames are only decoded while the helper is resumed and has not finished scanning.
 */
package com.king.zxing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class CaptureHelper {
    public static final String SCAN_RESULT = "SCAN_RESULT";

    private final Activity activity;
    private final SurfaceView surfaceView;
    private final ViewfinderView viewfinderView;
    private final View ivTorch;
    private OnCaptureCallback onCaptureCallback;
    private boolean vibrate = false;
    private boolean fullScreenScan = false;
    private boolean supportVerticalCode = false;
    private boolean supportLuminanceInvert = false;
    private boolean continuousScan = false;
    private boolean resumed = false;
    private boolean finished = false;

    public CaptureHelper(Activity activity, SurfaceView surfaceView, ViewfinderView viewfinderView, View ivTorch) {
        this.activity = activity;
        this.surfaceView = surfaceView;
        this.viewfinderView = viewfinderView;
        this.ivTorch = ivTorch;
    }

    public void setOnCaptureCallback(OnCaptureCallback callback) {
        onCaptureCallback = callback;
    }

    public void onCreate() {
        finished = false;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        resumed = false;
        finished = true;
    }

    /** The real helper zooms the camera with a pinch; without a camera there is nothing to zoom. */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public CaptureHelper vibrate(boolean vibrate) {
        this.vibrate = vibrate;
        return this;
    }

    /** Whether the whole preview is scanned, not only the frame; here the frame handed over is scanned. */
    public CaptureHelper fullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
        return this;
    }

    /** Also tries the frame turned by 90 degrees, for bar codes held upright. */
    public CaptureHelper supportVerticalCode(boolean supportVerticalCode) {
        this.supportVerticalCode = supportVerticalCode;
        return this;
    }

    /** Also reads codes printed light on dark. */
    public CaptureHelper supportLuminanceInvert(boolean supportLuminanceInvert) {
        this.supportLuminanceInvert = supportLuminanceInvert;
        return this;
    }

    /** Keeps scanning after a code is found. */
    public CaptureHelper continuousScan(boolean continuousScan) {
        this.continuousScan = continuousScan;
        return this;
    }

    /** A camera preview frame: the first width*height bytes are its luminance (as in NV21). */
    public Result decodeFrame(byte[] data, int width, int height) {
        if (data == null || !isScanning()) {
            return null;
        }
        return deliver(decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)));
    }

    /** A picture, e.g. a photo taken or picked. */
    public Result decodeBitmap(Bitmap bitmap) {
        if (bitmap == null || !isScanning()) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return deliver(decode(new RGBLuminanceSource(width, height, pixels)));
    }

    private boolean isScanning() {
        return resumed && !finished;
    }

    private Result decode(LuminanceSource source) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        Result result = tryDecode(reader, source);
        if (result == null && supportLuminanceInvert) {
            result = tryDecode(reader, source.invert());
        }
        if (result == null && supportVerticalCode) {
            LuminanceSource rotated = rotate(source);
            result = tryDecode(reader, rotated);
            if (result == null && supportLuminanceInvert) {
                result = tryDecode(reader, rotated.invert());
            }
        }
        return result;
    }

    private static Result tryDecode(MultiFormatReader reader, LuminanceSource source) {
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /** The luminance turned by 90 degrees clockwise. */
    private static LuminanceSource rotate(LuminanceSource source) {
        int width = source.getWidth();
        int height = source.getHeight();
        byte[] matrix = source.getMatrix();
        byte[] rotated = new byte[matrix.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + (height - 1 - y)] = matrix[y * width + x];
            }
        }
        return new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false);
    }

    private Result deliver(Result result) {
        if (result == null) {
            return null;
        }
        if (vibrate) {
            vibrateOnce();
        }
        boolean taken = onCaptureCallback != null && onCaptureCallback.onResultCallback(result);
        if (!continuousScan) {
            finished = true;
            if (!taken) {
                Intent intent = new Intent();
                intent.putExtra(SCAN_RESULT, result.getText());
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        }
        return result;
    }

    private void vibrateOnce() {
        try {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(200);
            }
        } catch (Exception e) {
            // no permission or no vibrator: scanning goes on without it
        }
    }
}
