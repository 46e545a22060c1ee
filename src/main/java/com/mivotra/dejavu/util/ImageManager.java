/*
 * Runs image picking for a WebView page: camera and storage permission checks, a camera or gallery
 * picker, and delivery of the chosen image. requestPermissionAndPick stores imageParam and, while
 * a permission is pending, pendingHandler; onRequestPermissionsResult reads both to resume with
 * pickImage or to reply with a denial. A picked image either goes to a CompletionHandler as Base64
 * JSON from sendResult, after compressBitmap shrinks it, or, with only a callback name, goes
 * through uploadImage, whose outcome notifyOldResult passes to WebviewActivity.handleOldResult on
 * the main thread. pickImage opens the picker from the activity given to setActivity, and
 * sendResult clears the pending state after each reply.
 */
package com.mivotra.dejavu.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talderex.rexxar.dsbridge.CompletionHandler;
import com.talderex.rexxar.utils.io.FileUtils;
import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.model.ImageParam;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.style.PictureWindowAnimationStyle;

import io.sentry.Sentry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance fields hold a single pending request, so a second request started before the first
 * finishes replaces its imageParam and pendingHandler.
 */
public class ImageManager {

    /**
     * These are the values of the result key sent to the page. IMAGE_CANCEL is used only on the
     * callback-name path; a handler instead gets IMAGE_FAILURE with REQUEST_CANCELLED when the
     * picker is cancelled.
     */
    private static final String IMAGE_SUCCESS = "IMAGE_SUCCESS";
    private static final String IMAGE_FAILURE = "IMAGE_FAILURE";
    private static final String IMAGE_CANCEL = "IMAGE_CANCEL";
    /**
     * The permission requests pass these request codes, and onRequestPermissionsResult switches on
     * the same values; any other code clears the pending state.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 100;
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 102;

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * object.
     */
    private static volatile ImageManager instance;
    /**
     * pickImage stores this only when the name is non-empty, and sendResult does not clear it.
     */
    private String callbackName;
    /**
     * pickImage opens the picker from this activity, and the permission and old-result paths cast
     * it to WebviewActivity; it is set through setActivity.
     */
    private Activity activity;
    /**
     * Holds the handler while a permission dialog is open, so the reply can still be sent once
     * onRequestPermissionsResult runs; sendResult clears it.
     */
    private CompletionHandler<String> pendingHandler;
    /**
     * sendResult reads the size limits from this. It is set in requestPermissionAndPick and
     * cleared after each reply, and hasImageParam reports whether it is set.
     */
    private ImageParam imageParam;

    /**
     * Decodes the bytes, decodes them again with a sample size when a side is over its limit, then
     * re-encodes until the output fits maxBytes. The first pass is PNG; each loop pass uses JPEG
     * at quality 100, 90 and so on down to 20, stopping once the output fits or quality reaches
     * 10. That allows up to nine JPEG tries, and the last result is returned even if it is still
     * too big.
     */
    private byte[] compressBitmap(byte[] bytes, int maxBytes, int maxWidth, int maxHeight) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int scaledBitmapHeight = bitmap.getWidth();
        int scaledBitmapWidth = bitmap.getHeight();
        int scale = 1;
        int tempScale = 1;
        // The sample factor is integer division plus one: a value of 3000 against a maxWidth of
        // 1080 gives 3000/1080+1 = 3. With a limit of Integer.MAX_VALUE this check never passes
        // and the factor stays 1.
        if (scaledBitmapHeight > maxWidth) {
            tempScale = scaledBitmapHeight / maxWidth + 1;
        }
        scale = tempScale > scale ? tempScale : scale;
        tempScale = 1;
        if (scaledBitmapWidth > maxHeight) {
            tempScale = scaledBitmapWidth / maxHeight + 1;
        }

        // The larger of the two factors wins, so both sides share one inSampleSize and keep their
        // ratio.
        scale = tempScale > scale ? tempScale : scale;
        if (scale != 1) {
            // 宽高超过上限时，按采样率重新解码
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;
            // The original bytes are decoded again and replace the full-size bitmap, because
            // inSampleSize only takes effect during decoding.
            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, options);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        // The PNG pass ignores quality. If its output already fits maxBytes, the loop is skipped
        // and a PNG is returned; otherwise the result becomes JPEG.
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);
        // 循环判断如果压缩后图片是否大于maxBytes, 大于继续压缩
        while (baos.toByteArray().length > maxBytes && quality != 10) {
            baos.reset();// 重置baos即清空baos
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);// 这里压缩quality%
            quality -= 10;// 每次都减少10
        }
        return baos.toByteArray();
    }

    /**
     * Sets the byte ceiling for the returned image by API level: above 29 it is 10 MiB (10485760),
     * 27 to 29 give 5 MiB (5242880), and 26 or lower gives 2 MiB (2097152).
     */
    private int getMaxFileSize() {
        int maxFileSize = 2 * 1024 * 1024;
        if (Build.VERSION.SDK_INT > 29) {
            maxFileSize = 10 * 1024 * 1024;
        } else if (Build.VERSION.SDK_INT > 26) {
            maxFileSize = 5 * 1024 * 1024;
        }
        return maxFileSize;
    }

    /**
     * The unsynchronized first check skips the lock once the instance exists, and the second check
     * stops two threads from both constructing one.
     */
    public static ImageManager getInstance() {
        if (instance == null) {
            synchronized (ImageManager.class) {
                if (instance == null) {
                    instance = new ImageManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns a new bitmap with the size and config of the bottom one, with the foreground drawn
     * on top at point. Any part of the foreground outside the bottom bitmap's bounds is cut off,
     * and neither input bitmap is drawn into.
     */
    public Bitmap mergeBitmap(Bitmap mBottomBitmap, Point point, Bitmap mForegroundBitmap) {
        Bitmap newbmp =
                Bitmap.createBitmap(
                        mBottomBitmap.getWidth(), mBottomBitmap.getHeight(), mBottomBitmap.getConfig());
        Canvas cv = new Canvas(newbmp);
        cv.drawBitmap(mBottomBitmap, 0, 0, null);
        cv.drawBitmap(mForegroundBitmap, point.x, point.y, null);

        return newbmp;
    }

    /**
     * Opens the camera when imageParam.capture is set, and the gallery otherwise. The listener
     * picks the delivery path from the arguments it captured: a non-null resultHandler gets
     * sendResult; otherwise a non-empty callbackName leads to uploadImage or an IMAGE_CANCEL
     * notice. With neither, the outcome is dropped.
     */
    public void pickImage(
            ImageParam imageParam, String callbackName, CompletionHandler<String> resultHandler) {
        // An empty name leaves any callbackName stored earlier in place.
        if (!TextUtils.isEmpty(callbackName)) {
            setCallbackName(callbackName);
        }
        PictureSelectionModel pictureSelector;
        if (imageParam.capture) {
            pictureSelector = PictureSelector.create(activity).openCamera(PictureMimeType.ofImage());
        } else {
            pictureSelector =
                    PictureSelector.create(activity)
                            .openGallery(PictureMimeType.ofImage());
        }
        PictureWindowAnimationStyle windowAnimationStyle = new PictureWindowAnimationStyle();
        windowAnimationStyle.ofAllAnimation(R.anim.picture_anim_up_in, R.anim.picture_anim_down_out);
        pictureSelector
                .imageEngine(GlideEngine.getInstance())
                .isWeChatStyle(false)
                .isCompress(true)
                .theme(R.style.DejavuPictureTheme)
                .setPictureWindowAnimationStyle(windowAnimationStyle)
                .maxSelectNum(imageParam.imageCount)
                .isPreviewImage(true)
                .setRecyclerAnimationMode(1)
                .synOrAsy(true)
                .isGif(false)
                .isPageStrategy(true)
                .minimumCompressSize(100)
                .isMaxSelectEnabledMask(true)
                .forResult(
                        new OnResultCallbackListener<LocalMedia>() {
                            @Override
                            public void onResult(List<LocalMedia> result) {
                                // 结果回调
                                LocalMedia media = result.get(0);
                                // Only the first selected item is used, even when imageCount
                                // allows more, and both delivery paths read its compressed path.
                                LogUtils.logTagged("callOnImage", "onResult:" + media.getCompressPath());
                                // When both a handler and a callback name are present, the handler
                                // path wins.
                                if (resultHandler != null) {
                                    sendResult(resultHandler, IMAGE_SUCCESS, media.getCompressPath(), null);
                                } else if (!TextUtils.isEmpty(callbackName)) {
                                    uploadImage(media.getCompressPath());
                                }
                            }

                            @Override
                            public void onCancel() {
                                if (resultHandler != null) {
                                    sendResult(resultHandler, IMAGE_FAILURE, null, "REQUEST_CANCELLED");
                                } else if (!TextUtils.isEmpty(callbackName)) {
                                    notifyOldResult(IMAGE_CANCEL, null);
                                }
                            }
                        });
    }

    public String getCallbackName() {
        return callbackName;
    }

    /**
     * Builds the JSON reply. On IMAGE_SUCCESS it reads the file at path, shrinks it and puts the
     * Base64 text under data; on IMAGE_FAILURE it puts errorValue under error; result carries the
     * outcome string. A camera denial, for example, yields error CAMERA_PERMISSION_DENIED with
     * result IMAGE_FAILURE. The success branch reads imageParam, so imageParam must be set
     * beforehand.
     */
    public void sendResult(
            CompletionHandler<String> resultHandler, String result, String path, String errorValue) {
        JSONObject resultData = new JSONObject();
        try {
            LogUtils.logTagged("callOnImage", "new File:" + path);
            if (TextUtils.equals(result, IMAGE_SUCCESS)) {
                byte[] bytes = FileUtils.c(new File(path));
                LogUtils.logTagged("callOnImage", "bytes length:" + bytes.length + " maxWidth:" + imageParam.maxWidth + " maxHeight:" + imageParam.maxHeight);
                int maxFileSize = getMaxFileSize();
                // A limit of zero or less means no limit: Integer.MAX_VALUE keeps compressBitmap
                // from sampling that side.
                int maxWidth = imageParam.maxWidth > 0 ? imageParam.maxWidth : Integer.MAX_VALUE;
                int maxHeight = imageParam.maxHeight > 0 ? imageParam.maxHeight : Integer.MAX_VALUE;
                bytes = compressBitmap(bytes, maxFileSize, maxWidth, maxHeight);
                // NO_WRAP keeps the Base64 text on a single line so it fits in a JSON string
                // without line breaks.
                String str = Base64.encodeToString(bytes, Base64.NO_WRAP);
                resultData.put("data", str);
            } else if (TextUtils.equals(result, IMAGE_FAILURE)) {
                resultData.put("error", errorValue);
            }
            resultData.put("result", result);
            resultHandler.a(resultData.toString());
        } catch (IOException e) {
            // On a read or JSON error the method calls itself with IMAGE_FAILURE and
            // UNKNOWN_EXCEPTION, so the page still gets a reply; that call takes the failure
            // branch, which reads no file.
            sendResult(resultHandler, IMAGE_FAILURE, null, "UNKNOWN_EXCEPTION");
            SentryManager.getInstance().captureException(e);
        } catch (JSONException e) {
            sendResult(resultHandler, IMAGE_FAILURE, null, "UNKNOWN_EXCEPTION");
            SentryManager.getInstance().captureException(e);
        }
        // The request state is cleared after every reply, including the recursive failure reply,
        // so hasImageParam reports false until the next request.
        pendingHandler = null;
        imageParam = null;
    }

    /**
     * Checks camera permission first, then storage, and picks at once when both are granted. When
     * one is missing, it shows the rationale, keeps the handler in pendingHandler and requests
     * only that permission; onRequestPermissionsResult then carries the flow on. imageParam is
     * stored first because that later path and sendResult both read it.
     */
    public void requestPermissionAndPick(
            ImageParam imageParam, CompletionHandler<String> handler, WebviewActivity webviewActivity) {
        this.imageParam = imageParam;
        int checkCameraPermission =
                ContextCompat.a(webviewActivity, Manifest.permission.CAMERA);
        if (checkCameraPermission == PackageManager.PERMISSION_GRANTED) {
            int checkStoragePermission =
                    ContextCompat.a(
                            webviewActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (checkStoragePermission == PackageManager.PERMISSION_GRANTED) {
                pickImage(imageParam, null, handler);
            } else {
                // 提示用户
                webviewActivity.showPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                pendingHandler = handler;
                ActivityCompat.n(
                        webviewActivity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                LogManager.getInstance().logEvent(AliyunLogConstants.READ_EXTERNAL_STORAGE_PERMISSION_NOT_GRANTED, "", "");
            }
        } else {
            // 提示用户
            webviewActivity.showPermissionRationale(Manifest.permission.CAMERA);
            pendingHandler = handler;
            // 请求相机权限
            ActivityCompat.n(
                    webviewActivity, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
            LogManager.getInstance().logEvent(AliyunLogConstants.CAMERA_PERMISSION_NOT_GRANTED, "", "");
        }
    }

    /**
     * Packs result and data into a Bundle and posts the delivery to the main looper, so it can be
     * called from any thread, including the upload callbacks. If activity is null or not a
     * WebviewActivity when the post runs, nothing is delivered.
     */
    public void notifyOldResult(String result, String data) {
        final Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putString("data", data);
        LogUtils.logTagged("callOnImage", "imageHandlerOld onResult:" + result + " data:" + data);
        new Handler(Looper.getMainLooper())
                .post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (activity != null && activity instanceof WebviewActivity) {
                                    ((WebviewActivity) activity).handleOldResult(bundle);
                                }
                            }
                        });
    }


    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * True while a request is in progress, from requestPermissionAndPick until sendResult replies
     * or an unknown request code arrives.
     */
    public boolean hasImageParam() {
        return imageParam != null;
    }

    /**
     * Continues a request left by requestPermissionAndPick, and an empty grantResults, as from a
     * cancelled dialog, counts as a denial. After camera is granted, storage is checked and
     * requested in turn while pendingHandler is kept. A denial sends IMAGE_FAILURE with
     * CAMERA_PERMISSION_DENIED or PHOTO_LIBRARY_PERMISSION_DENIED. This path works from the
     * activity field and casts it to WebviewActivity.
     */
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA:
                // 如果请求被取消了，那么结果数组是空的。
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 相机权限已获取
                    // 判断 READ_EXTERNAL_STORAGE 权限是否获取
                    int checkStoragePermission =
                            ContextCompat.a(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (checkStoragePermission == PackageManager.PERMISSION_GRANTED) {
                        pickImage(imageParam, null, pendingHandler);
                    } else {
                        ((WebviewActivity) activity)
                                .showPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                        ActivityCompat.n(
                                activity,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                        LogManager.getInstance()
                                .logEvent(AliyunLogConstants.READ_EXTERNAL_STORAGE_PERMISSION_NOT_GRANTED, "", "");
                    }
                } else {
                    // 相机权限没有取得
                    sendResult(pendingHandler, IMAGE_FAILURE, null, "CAMERA_PERMISSION_DENIED");
                }
                break;
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                // 如果请求被取消了，那么结果数组是空的。
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 存储权限已获取
                    pickImage(imageParam, null, pendingHandler);
                } else {
                    // 存储权限没有取得
                    sendResult(pendingHandler, IMAGE_FAILURE, null, "PHOTO_LIBRARY_PERMISSION_DENIED");
                }
                break;
            // A code this class did not issue drops the pending request without sending a reply.
            default:
                pendingHandler = null;
                imageParam = null;
                break;
        }
    }

    /**
     * Adds a row to the external images table, then writes the bitmap into it as PNG at quality
     * 100. Returns the new row's URI as text, or null when bitmap is null or any step throws; in
     * both of those cases a row already inserted is deleted, so no empty entry is left.
     */
    public String insertImage(ContentResolver cr, String name, Bitmap bitmap) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.DESCRIPTION, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Add the date meta data
        long current = System.currentTimeMillis();
        // DATE_ADDED and DATE_MODIFIED take seconds while DATE_TAKEN takes milliseconds, so a time
        // of 5500 ms gives 5 for the first two and 5500 for the last.
        values.put(MediaStore.Images.Media.DATE_ADDED, current / 1000);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, current / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, current);

        Uri url = null;
        String stringUrl = null; /* value to be returned */

        try {
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (bitmap != null) {
                OutputStream imageOut = cr.openOutputStream(url);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageOut);
                } finally {
                    // Closing in finally releases the stream even when compress throws; the outer
                    // catch then deletes the row.
                    imageOut.close();
                }
            } else {
                cr.delete(url, null, null);
                url = null;
            }
        } catch (Exception e) {
            if (url != null) {
                cr.delete(url, null, null);
                url = null;
            }
        }

        if (url != null) {
            stringUrl = url.toString();
        }

        return stringUrl;
    }

    public void setCallbackName(String callbackName) {
        this.callbackName = callbackName;
    }

    /**
     * Reads the image file and builds a request carrying its bytes for api/upload on
     * ApiHelper.HOST, and every outcome ends in notifyOldResult. A read failure, onFailure, or a
     * response whose x() is false sends IMAGE_FAILURE with null data. Otherwise the string from
     * response.e().k() goes out as data with IMAGE_SUCCESS.
     */
    public void uploadImage(String path) {
        File file = new File(path);
        byte[] bytes;
        try {
            bytes = FileUtils.c(file);
        } catch (IOException e) {
            SentryManager.getInstance().captureException(e);
            // If the file cannot be read, the page gets IMAGE_FAILURE with null data.
            notifyOldResult(IMAGE_FAILURE, null);
            return;
        }
        OkHttpClient client = ApiHelper.getClient();
        HttpUrl requestUrl = new HttpUrl.Builder()
                .r("https")
                .h(ApiHelper.HOST)
                .a("api/upload")
                .d();
        MediaType octetStream = MediaType.f("application/json; charset=utf-8");
        RequestBody body = RequestBody.d(octetStream, bytes);
        Request request = new Request.Builder()
                .l(requestUrl)
                .h(body)
                .b();
        client.y(request).c(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                Sentry.h(e);
                notifyOldResult(IMAGE_FAILURE, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.x()) {
                    // The response is closed before returning, since this path never reads its
                    // content.
                    response.close();
                    notifyOldResult(IMAGE_FAILURE, null);
                    return;
                }
                String out = response.e().k();
                notifyOldResult(IMAGE_SUCCESS, out);
            }
        });
    }
}
