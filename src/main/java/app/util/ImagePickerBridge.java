/*
 * Lets a web view page pick one image from the camera, a gallery selector or the system photo
 * picker, then compresses it and delivers it in one of two ways. Hybrid requests carry a
 * CompletionCallback and get back a JSON string with the image as Base64. Legacy requests carry a
 * source string: the image is uploaded and the server's answer goes to WebviewActivity.handleImage
 * in a Bundle. One singleton holds the state of a single request (param, callback, pendingSource,
 * pendingPath) across permission prompts and activity results. handlePermissionResult and
 * handleActivityResult resume or end what pickImage and pickImageFromFragment started, and
 * selectImages and the permission handler read the activity stored by setActivity.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talderex.rexxar.dsbridge.CompletionCallback;
import com.talderex.rexxar.utils.FileUtils;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.model.ImageParam;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.LogUtils;
import com.luck.picture.lib.R;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnPermissionsInterceptListener;
import com.luck.picture.lib.interfaces.OnRequestPermissionListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.style.AlbumWindowStyle;
import com.luck.picture.lib.style.BottomNavBarStyle;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.style.PictureWindowAnimationStyle;
import com.luck.picture.lib.style.SelectMainStyle;
import com.luck.picture.lib.style.TitleBarStyle;

import io.sentry.Sentry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

public class ImagePickerBridge {

    /**
     * These values go into the "result" key of both the hybrid JSON and the legacy Bundle.
     * IMAGE_CANCEL only ever reaches the legacy Bundle; a cancelled hybrid request gets
     * IMAGE_FAILURE with the error REQUEST_CANCELLED instead.
     */
    private static final String IMAGE_SUCCESS = "IMAGE_SUCCESS";
    private static final String IMAGE_FAILURE = "IMAGE_FAILURE";
    private static final String IMAGE_CANCEL = "IMAGE_CANCEL";
    /**
     * Error text for hybrid failures that have no more specific cause, such as a missing file, an
     * empty compression result or an exception while building the JSON.
     */
    private static final String UNKNOWN_EXCEPTION = "UNKNOWN_EXCEPTION";
    /**
     * These codes must match the cases in handlePermissionResult. A result with any other code
     * falls into its default branch, which ends the pending request.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 100;
    private static final int IMAGE_PICKER_PERMISSION_REQUEST = 102;

    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully built
     * object to other threads.
     */
    private static volatile ImagePickerBridge instance;
    /**
     * Legacy marker. A non-empty value makes handleActivityResult upload the picked image and
     * makes reportFailure answer through sendLegacyResult. It is set from source and is not
     * cleared when a request ends.
     */
    private String pendingPath;
    /**
     * Used by selectImages to open the selector, by handlePermissionResult for its permission
     * checks and prompts, and by sendLegacyResult to deliver results. It stays null until
     * setActivity is called.
     */
    private Activity activity;
    /**
     * The current request. pickImage and pickImageFromFragment set it, and sendResult reads its
     * maxWidth and maxHeight, so it must still be set when a success result arrives. sendResult,
     * sendLegacyResult, reportFailure and the default permission case null it.
     */
    private ImageParam param;
    /**
     * A non-empty value is what lets handlePermissionResult resume a legacy request with
     * selectImages once the user grants a permission.
     */
    private String pendingSource; // 等待权限结果时保存的来源
    /**
     * When non-null, every result path (selector callbacks, activity result, permission denial)
     * answers through sendResult ahead of any legacy delivery.
     */
    private CompletionCallback callback; // hybrid 回调

    /**
     * Checks once without the lock for speed, then again inside it, so two threads that race here
     * still share a single instance.
     */
    public static ImagePickerBridge getInstance() {
        if (instance == null) {
            synchronized (ImagePickerBridge.class) {
                if (instance == null) {
                    instance = new ImagePickerBridge();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the look of the gallery selector: enter and exit animations, a white title bar with a
     * black back arrow and divider, forest-colored selection text and white status and navigation
     * bars. It is only used by the gallery branch of selectImages; the camera branch keeps the
     * library defaults.
     */
    private PictureSelectorStyle createSelectorStyle() {
        PictureSelectorStyle selectorStyle = new PictureSelectorStyle();
        // 窗口动画
        PictureWindowAnimationStyle windowAnimationStyle = new PictureWindowAnimationStyle();
        windowAnimationStyle.activityEnterAnimation = R.anim.ps_anim_enter;
        windowAnimationStyle.activityExitAnimation = R.anim.ps_anim_modal_out;
        selectorStyle.setWindowAnimationStyle(windowAnimationStyle);
        // title
        TitleBarStyle titleBarStyle = new TitleBarStyle();
        titleBarStyle.setTitleBackgroundColor(ResourceUtils.getColor(R.color.ps_color_white));
        titleBarStyle.setTitleLeftBackResource(R.drawable.ps_ic_black_back);
        titleBarStyle.setTitleTextColor(ResourceUtils.getColor(R.color.ps_color_black));
        titleBarStyle.setTitleDrawableRightResource(com.mivotra.dejavu.R.drawable.ic_ps_custom_arrow_black);
        titleBarStyle.setTitleCancelTextColor(ResourceUtils.getColor(com.mivotra.dejavu.R.color.black));
        // 标题栏分割线
        titleBarStyle.setDisplayTitleBarLine(true);
        selectorStyle.setTitleBarStyle(titleBarStyle);

        SelectMainStyle mainStyle = new SelectMainStyle();
        // 状态栏背景色
        int statusBarColor = ResourceUtils.getColor(com.mivotra.dejavu.R.color.white);
        mainStyle.setStatusBarColor(statusBarColor);
        // 设置是否改变状态栏字体颜色(黑白切换)
        mainStyle.setDarkStatusBarBlack(true);
        mainStyle.setSelectBackground(R.drawable.ps_checkbox_selector);
        mainStyle.setSelectNormalTextColor(
                ResourceUtils.getColor(com.mivotra.dejavu.R.color.forest));
        mainStyle.setSelectTextColor(
                ResourceUtils.getColor(com.mivotra.dejavu.R.color.forest));
        mainStyle.setNavigationBarColor(ResourceUtils.getColor(com.mivotra.dejavu.R.color.white));
        selectorStyle.setSelectMainStyle(mainStyle);

        BottomNavBarStyle bottomNavBarStyle = new BottomNavBarStyle();
        bottomNavBarStyle.setBottomNarBarBackgroundColor(ResourceUtils.getColor(com.mivotra.dejavu.R.color.white));
        // 预览文字颜色
        bottomNavBarStyle.setBottomPreviewNormalTextColor(
                ResourceUtils.getColor(com.mivotra.dejavu.R.color.forest));
        bottomNavBarStyle.setBottomPreviewSelectTextColor(
                ResourceUtils.getColor(com.mivotra.dejavu.R.color.forest));

        // The same setter runs again further down with white, and that later call is the last one
        // before the style is attached.
        bottomNavBarStyle.setBottomSelectNumTextColor(
                ResourceUtils.getColor(com.mivotra.dejavu.R.color.forest));

        bottomNavBarStyle.setBottomOriginalTextColor(
                ResourceUtils.getColor(com.mivotra.dejavu.R.color.forest));

        bottomNavBarStyle.setBottomEditorTextColor(
                ResourceUtils.getColor(com.mivotra.dejavu.R.color.forest));

        // 设置选中数字样式
        bottomNavBarStyle.setBottomSelectNumResources(com.mivotra.dejavu.R.drawable.ps_custom_dejavu_num_selected);
        // 底部字体颜色
        bottomNavBarStyle.setBottomSelectNumTextColor(
                ResourceUtils.getColor(com.mivotra.dejavu.R.color.white));
        // 设置是否显示完成按钮详细数目
        bottomNavBarStyle.setCompleteCountTips(true);
        bottomNavBarStyle.setBottomNarBarBackgroundColor(
                ResourceUtils.getColor(com.mivotra.dejavu.R.color.white));
        selectorStyle.setBottomBarStyle(bottomNavBarStyle);

        // 相册列表标题颜色
        AlbumWindowStyle albumWindowStyle = new AlbumWindowStyle();
        albumWindowStyle.setAlbumAdapterItemTitleColor(
                ResourceUtils.getColor(com.mivotra.dejavu.R.color.black));
        selectorStyle.setAlbumWindowStyle(albumWindowStyle);
        return selectorStyle;
    }

    /**
     * Returns encoded bytes, or null when the input cannot be decoded as a bitmap. The size is
     * reduced first by sampling down, then by re-encoding: PNG if it fits maxSize, otherwise JPEG
     * at falling quality. The result can still be larger than maxSize, because the loop stops once
     * quality 20 has been tried.
     */
    private byte[] compressImage(byte[] imageBytes, int maxSize, int maxWidth, int maxHeight) {
        // 解码原始图片
        Bitmap originalBitmap = BitmapFactory.decodeByteArray(
                imageBytes, 0, imageBytes.length);
        if (originalBitmap == null) {
            return null;
        }
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();
        // 计算缩放比例
        int widthRatio = originalWidth > maxWidth ? originalWidth / maxWidth + 1 : 1;
        int heightRatio = originalHeight > maxHeight ? originalHeight / maxHeight + 1 : 1;
        int scaleRatio = Math.max(widthRatio, heightRatio);

        // 按比例重新采样解码
        if (scaleRatio != 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // BitmapFactory rounds inSampleSize down to a power of two, so a ratio of 3 decodes at
            // half size, not a third.
            options.inSampleSize = scaleRatio;
            originalBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imageBytes), null, options);
        }

        // 先输出 PNG，超出大小时改用 JPEG，质量从100开始每次降低10，直到满足大小要求或降到10
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so it is tried once. JPEG is only used
        // when the PNG is larger than maxSize.
        originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        int quality = 100;
        // With quality starting at 100, the loop encodes JPEG at 100, 90, down to 20, at most nine
        // times, and exits when the output fits or when quality has reached 10. The stream is
        // reset each time so that only the latest encoding is measured.
        while (stream.toByteArray().length > maxSize && quality != 10) {
            stream.reset();
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            quality -= 10;
        }
        return stream.toByteArray();
    }

    /**
     * The byte limit rises with the OS level: 10 MiB (10485760) above Android 10, 5 MiB above
     * Android 8.0 up to Android 10, and 2 MiB otherwise. sendResult passes this limit as maxSize
     * to compressImage.
     */
    private int getMaxFileSize() {
        int maxFileSize = 2 * 1024 * 1024;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            maxFileSize = 10 * 1024 * 1024;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            maxFileSize = 5 * 1024 * 1024;
        }
        return maxFileSize;
    }

    /**
     * The hybrid callback takes precedence. With neither a callback nor a pendingPath, the failure
     * is dropped and the request ends. pendingPath is kept.
     */
    private void reportFailure(String hybridError, String legacyResult) {
        if (callback != null) {
            sendResult(callback, IMAGE_FAILURE, null, hybridError);
        } else if (!TextUtils.isEmpty(pendingPath)) {
            sendLegacyResult(legacyResult, null);
        } else {
            this.param = null;
            this.pendingSource = null;
        }
    }

    /**
     * Used for bundle-release builds in place of the permission checks. It saves source and
     * callback on the singleton because the answer comes back through handleActivityResult, which
     * reads these fields rather than parameters. A null source leaves pendingPath as it was.
     */
    private void launchPicker(ImageParam param, String source, CompletionCallback callback,
                              FragmentActivity activity) {
        if (!TextUtils.isEmpty(source)) {
            setPendingPath(source);
        }
        this.pendingSource = source;
        this.callback = callback;
        Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        // The limit is never below 5: an imageCount of 1 still allows 5 picks and 9 allows 9. Only
        // the first image returned is used by handleActivityResult.
        intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, Math.max(param.imageCount, 5));
        // Request code 109 identifies the system picker's result; it is separate from the
        // permission codes 100 and 102.
        activity.startActivityForResult(intent, 109);
    }

    /**
     * Returns a new bitmap with the size and config of bitmap. The base is drawn at the origin and
     * overlayBitmap at point, and any part of the overlay outside the base is clipped. Neither
     * input is changed.
     */
    public Bitmap overlayBitmap(Bitmap bitmap, Point point, Bitmap overlayBitmap) {
        Bitmap overlayedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                bitmap.getConfig());
        Canvas canvas = new Canvas(overlayedBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawBitmap(overlayBitmap, point.x, point.y, null);
        return overlayedBitmap;
    }

    /**
     * 打开相机或相册选择图片
     */
    public void selectImages(ImageParam param, String source, CompletionCallback callback) {
        // Keeps the legacy source so that later result handling sees a pending legacy request.
        if (!TextUtils.isEmpty(source)) {
            setPendingPath(source);
        }
        // Both branches open the selector on the stored activity field, not on an activity passed
        // in, so setActivity must have been called first.
        if (param.capture) {
            PictureSelector.create(activity)
                    .openCamera(SelectMimeType.ofImage())
                    .setCompressEngine(new CompressFileEngine() {
                        @Override
                        public void onStartCompress(Context context, ArrayList<Uri> source,
                                                    OnKeyValueResultCallbackListener call) {
                            // Luban skips files at or below the ignoreBy threshold (100 KB). The
                            // path is handed back to the selector through call, keyed by the
                            // source URI.
                            Luban.with(context)
                                    .load(source)
                                    .ignoreBy(100)
                                    .setCompressListener(new OnNewCompressListener() {
                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onSuccess(String source, File compressFile) {
                                            if (call != null) {
                                                call.onCallback(source, compressFile.getAbsolutePath());
                                            }
                                        }

                                        @Override
                                        public void onError(String source, Throwable e) {
                                            if (call != null) {
                                                // A null compressed path tells the selector that
                                                // compression failed; onResult then falls back to
                                                // the real path.
                                                call.onCallback(source, null);
                                            }
                                        }
                                    }).launch();
                        }
                    }).forResultActivity(new OnResultCallbackListener<LocalMedia>() {
                        @Override
                        public void onResult(ArrayList<LocalMedia> result) {
                            // Only the first item is used; any further selections are ignored.
                            LocalMedia media = result.get(0);
                            String compressPath = media.getCompressPath();
                            if (TextUtils.isEmpty(compressPath)) {
                                compressPath = media.getRealPath();
                            }
                            // Routing uses the callback and source captured when selectImages was
                            // called, not the fields. Hybrid wins; otherwise a non-empty source
                            // means a legacy upload; with neither, the result is dropped.
                            if (callback != null) {
                                sendResult(callback, IMAGE_SUCCESS, compressPath, null);
                            } else if (!TextUtils.isEmpty(source)) {
                                uploadImage(compressPath);
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (callback != null) {
                                // Hybrid callers learn of a cancel as a failure with
                                // REQUEST_CANCELLED, while legacy callers get IMAGE_CANCEL.
                                sendResult(callback, IMAGE_FAILURE, null, "REQUEST_CANCELLED");
                            } else if (!TextUtils.isEmpty(source)) {
                                sendLegacyResult(IMAGE_CANCEL, null);
                            }
                        }
                    });
        } else {
            // With exactly one image allowed, single-selection mode is used and the selector
            // returns as soon as it is tapped, without a confirm step.
            boolean onlyOne = param.imageCount == 1;
            PictureSelector.create(activity)
                    .openGallery(SelectMimeType.ofImage())
                    .setImageEngine(GlideImageEngine.getInstance())
                    .setSelectorUIStyle(createSelectorStyle())
                    .isGif(false)
                    .isPageStrategy(true)
                    .isPreviewImage(true)
                    .setPermissionsInterceptListener(new OnPermissionsInterceptListener() {
                        @Override
                        public void requestPermission(
                                Fragment fragment,
                                String[] permissionArray,
                                OnRequestPermissionListener call
                        ) {
                            // Permissions are checked by pickImage, pickImageFromFragment and
                            // handlePermissionResult before selectImages runs, so the selector is
                            // told they are granted and does not ask again.
                            call.onCall(null, true);
                        }

                        @Override
                        public boolean hasPermissions(
                                Fragment fragment,
                                String[] permissionArray
                        ) {
                            return true;
                        }
                    })
                    .isMaxSelectEnabledMask(true)
                    .setMaxSelectNum(param.imageCount)
                    .setCompressEngine(new CompressFileEngine() {
                        @Override
                        public void onStartCompress(
                                Context context, ArrayList<Uri> source,
                                OnKeyValueResultCallbackListener call
                        ) {
                            Luban.with(context).load(source)
                                    .ignoreBy(100)
                                    .setCompressListener(new OnNewCompressListener() {
                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onSuccess(String source, File compressFile) {
                                            if (call != null) {
                                                call.onCallback(source, compressFile.getAbsolutePath());
                                            }
                                        }

                                        @Override
                                        public void onError(String source, Throwable e) {
                                            if (call != null) {
                                                call.onCallback(source, null);
                                            }
                                        }
                                    }).launch();
                        }
                    })
                    .isSyncWidthAndHeight(true)
                    .setSelectionMode(onlyOne ? SelectModeConfig.SINGLE : SelectModeConfig.MULTIPLE)
                    .isDirectReturnSingle(onlyOne)
                    .forResult(
                            new OnResultCallbackListener<LocalMedia>() {
                                @Override
                                public void onResult(
                                        ArrayList<LocalMedia> result
                                ) {
                                    // Same handling as the camera result: the compressed path, or
                                    // the real path if compression left none, is routed to the
                                    // hybrid callback or to the upload.
                                    LocalMedia media = result.get(0);
                                    String compressPath = media.getCompressPath();
                                    if (TextUtils.isEmpty(compressPath)) {
                                        compressPath = media.getRealPath();
                                    }
                                    if (callback != null) {
                                        sendResult(callback, IMAGE_SUCCESS, compressPath, null);
                                    } else if (!TextUtils.isEmpty(source)) {
                                        uploadImage(compressPath);
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    if (callback != null) {
                                        sendResult(callback, IMAGE_FAILURE, null, "REQUEST_CANCELLED");
                                    } else if (!TextUtils.isEmpty(source)) {
                                        sendLegacyResult(IMAGE_CANCEL, null);
                                    }
                                }
                            }
                    );
        }
    }

    /**
     * Returns the legacy source saved by setPendingPath, or null if none has been set.
     */
    public String getPendingPath() {
        return pendingPath;
    }

    /**
     * 将图片结果以 JSON 回传给 hybrid 回调
     */
    public void sendResult(CompletionCallback callback, String result, String data, String error) {
        // Each failure case calls this method again with IMAGE_FAILURE, which builds only an error
        // JSON and does not recurse further. Results other than success and failure, such as a
        // cancel string, produce a JSON with only "result".
        JSONObject jsonObject = new JSONObject();
        try {
            if (TextUtils.equals(result, IMAGE_SUCCESS)) {
                // An empty path means the selector produced no file. The failure is sent and
                // logged, and the inner call also clears callback and param.
                if (TextUtils.isEmpty(data)) {
                    sendResult(callback, IMAGE_FAILURE, null, UNKNOWN_EXCEPTION);
                    LogManager.getInstance().logEvent(AnalyticsEvents.appException, "imageHandler", "fileNotExist");
                    return;
                }
                File file = new File(data);
                byte[] originalBytes = FileUtils.readBytes(file);
                int maxFileSize = getMaxFileSize();
                // A limit of 0 or less means no limit on that side: Integer.MAX_VALUE makes the
                // scale ratio in compressImage 1.
                int maxWidth = param.maxWidth > 0 ? param.maxWidth : Integer.MAX_VALUE;
                int maxHeight = param.maxHeight > 0 ? param.maxHeight : Integer.MAX_VALUE;
                byte[] newBytes = compressImage(originalBytes, maxFileSize, maxWidth, maxHeight);
                // The path is passed along, but the failure branch writes only "error" and
                // "result", so the path does not reach the page.
                if (newBytes == null || newBytes.length == 0) {
                    LogManager.getInstance().logEvent(AnalyticsEvents.appException, "imageHandler",
                            "error=" + "newBytesIsEmpty" + "&rawBytesSize=" + originalBytes.length + "&filePath=" + data);
                    sendResult(callback, IMAGE_FAILURE, data, UNKNOWN_EXCEPTION);
                    return;
                }
                // NO_WRAP keeps the Base64 on a single line with no line breaks, so it can sit in
                // one JSON string value.
                String newBase64Str = Base64.encodeToString(newBytes, Base64.NO_WRAP);
                jsonObject.put("data", newBase64Str);
            } else if (TextUtils.equals(result, IMAGE_FAILURE)) {
                jsonObject.put("error", error);
            }
            // A success JSON holds "data" and "result"; a failure JSON holds "error" and "result",
            // for example error UNKNOWN_EXCEPTION with result IMAGE_FAILURE.
            jsonObject.put("result", result);
            callback.onComplete(jsonObject.toString());
        } catch (IOException e) {
            sendResult(callback, IMAGE_FAILURE, null, UNKNOWN_EXCEPTION);
            CrashReporter.getInstance().captureException(e);
        } catch (Exception e) {
            sendResult(callback, IMAGE_FAILURE, null, UNKNOWN_EXCEPTION);
            CrashReporter.getInstance().captureException(e);
        }
        // 重置状态
        this.callback = null;
        // pendingPath and pendingSource are left untouched here; only the hybrid state is cleared.
        this.param = null;
    }

    /**
     * hybrid api 入口
     */
    public void pickImage(ImageParam param, CompletionCallback callback, WebviewActivity activity) {
        // Stored first so that sendResult can read the size limits and handlePermissionResult can
        // check capture after a prompt.
        this.param = param;

        // Bundle-release builds use the system photo picker, which this path opens without any
        // runtime permission check.
        if (BundleChecker.isBundleRelease()) {
            launchPicker(param, null, callback, activity);
            return;
        }

        // Camera permission is required in both modes. A gallery request without it asks for
        // camera first, and handlePermissionResult then asks for media read access before opening
        // the gallery.
        boolean camera = PermissionUtils.hasCameraPermissions(activity);
        if (param.capture) {
            if (camera) {
                selectImages(param, null, callback);
            } else {
                activity.showPermissionTip(Manifest.permission.CAMERA);
                // The callback is saved before the prompt because selectImages is not called yet;
                // handlePermissionResult uses this field to resume the request.
                this.callback = callback;
                ActivityCompat.requestPermissions(activity,
                        PermissionUtils.getCameraPermissions(),
                        CAMERA_PERMISSION_REQUEST);
                LogManager.getInstance().logEvent(AnalyticsEvents.cameraPermissionNotGranted,
                        "", "");
            }
        } else {
            if (camera) {
                if (PermissionUtils.hasMediaReadPermission(activity)) {
                    selectImages(param, null, callback);
                } else {
                    activity.showPermissionTip("read_image_permission");
                    this.callback = callback;
                    ActivityCompat.requestPermissions(activity,
                            new String[]{PermissionUtils.getStoragePermission()},
                            IMAGE_PICKER_PERMISSION_REQUEST);
                    LogManager.getInstance().logEvent(
                            AnalyticsEvents.readStoragePermissionNotGranted,
                            "", "");
                }
            } else {
                // Gallery mode without camera permission: the camera prompt comes first, and the
                // media read prompt follows from handlePermissionResult after a grant.
                activity.showPermissionTip(Manifest.permission.CAMERA);
                this.callback = callback;
                ActivityCompat.requestPermissions(activity,
                        PermissionUtils.getCameraPermissions(),
                        CAMERA_PERMISSION_REQUEST);
                LogManager.getInstance().logEvent(AnalyticsEvents.cameraPermissionNotGranted,
                        "", "");
            }
        }
    }

    /**
     * Legacy counterpart of pickImage. It has the same permission decisions, but there is no
     * callback: source is passed along and, while a prompt is open, kept in pendingSource so
     * handlePermissionResult can resume.
     */
    public void pickImageFromFragment(ImageParam param, String source, FragmentActivity activity) {
        this.param = param;

        if (BundleChecker.isBundleRelease()) {
            launchPicker(param, source, null, activity);
            return;
        }

        boolean camera = PermissionUtils.hasCameraPermissions(activity);
        if (param.capture) {
            if (camera) {
                selectImages(param, source, null);
            } else {
                // The explanatory tip can only be shown by a WebviewActivity; other activities get
                // the system prompt alone.
                if (activity instanceof WebviewActivity) {
                    ((WebviewActivity) activity).showPermissionTip(Manifest.permission.CAMERA);
                }
                // pendingPath is not set on this path until selectImages runs after the grant.
                this.pendingSource = source;
                ActivityCompat.requestPermissions(activity,
                        PermissionUtils.getCameraPermissions(),
                        CAMERA_PERMISSION_REQUEST);
                LogManager.getInstance().logEvent(AnalyticsEvents.cameraPermissionNotGranted,
                        "", "");
            }
        } else {
            if (camera) {
                if (PermissionUtils.hasMediaReadPermission(activity)) {
                    selectImages(param, source, null);
                } else {
                    if (activity instanceof WebviewActivity) {
                        ((WebviewActivity) activity).showPermissionTip("read_image_permission");
                    }
                    this.pendingSource = source;
                    ActivityCompat.requestPermissions(activity,
                            new String[]{PermissionUtils.getStoragePermission()},
                            IMAGE_PICKER_PERMISSION_REQUEST);
                    LogManager.getInstance().logEvent(
                            AnalyticsEvents.readStoragePermissionNotGranted,
                            "", "");
                }
            } else {
                if (activity instanceof WebviewActivity) {
                    ((WebviewActivity) activity).showPermissionTip(Manifest.permission.CAMERA);
                }
                this.pendingSource = source;
                ActivityCompat.requestPermissions(activity,
                        PermissionUtils.getCameraPermissions(),
                        CAMERA_PERMISSION_REQUEST);
                LogManager.getInstance().logEvent(AnalyticsEvents.cameraPermissionNotGranted,
                        "", "");
            }
        }
    }

    /**
     * This posts to the main looper so it can be called from any thread. The bundle reaches the
     * page only if the stored activity is a WebviewActivity; otherwise it is dropped. The answer
     * ends the request, so the next one may start.
     */
    public void sendLegacyResult(String result, String data) {
        // Clears param and pendingSource at once, before the post, so a new request can start even
        // before the page gets the bundle. The callback and pendingPath are not touched.
        this.param = null;
        this.pendingSource = null;
        final Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putString("data", data);
        LogUtils.logTagged("callOnImage", "imageHandlerOld onResult:" + result + " data:" + data);
        // The activity field is read when the runnable runs on the main thread, so a setActivity
        // call made in between decides where the bundle goes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity != null && activity instanceof WebviewActivity) {
                    ((WebviewActivity) activity).handleImage(bundle);
                }
            }
        });
    }

    /**
     * Must be called before selectImages or handlePermissionResult, both of which use this
     * activity.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * True from a pickImage or pickImageFromFragment call until the request ends and param is
     * cleared.
     */
    public boolean hasImageParam() {
        return param != null;
    }

    /**
     * A non-empty value marks a legacy request for handleActivityResult and reportFailure.
     */
    public void setPendingPath(String pendingPath) {
        this.pendingPath = pendingPath;
    }

    public void uploadImage(String path) {
        // An empty path reports IMAGE_FAILURE at once. A read error is sent to the crash
        // reporter and reported as IMAGE_FAILURE.
        if (TextUtils.isEmpty(path)) {
            sendLegacyResult(IMAGE_FAILURE, null);
            return;
        }
        File file = new File(path);
        byte[] rawData;
        try {
            rawData = FileUtils.readBytes(file);
        } catch (IOException e) {
            CrashReporter.getInstance().captureException(e);
            sendLegacyResult(IMAGE_FAILURE, null);
            return;
        }
        // Builds an HTTPS URL on NetworkConfig.apiHost with the path segments api/upload.
        OkHttpClient client = NetworkConfig.getHttpClient();
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(NetworkConfig.apiHost)
                .addPathSegments("api/upload")
                .build();
        // The file's raw bytes are posted as the body, under the media type given here.
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), rawData))
                .build();
        // enqueue returns at once and the callbacks run on an OkHttp worker thread; this is why
        // sendLegacyResult posts to the main looper.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Sentry.captureException(e);
                sendLegacyResult(IMAGE_FAILURE, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any status outside 200–299 is a failure; the response is closed because its body
                // is not read.
                if (!response.isSuccessful()) {
                    response.close();
                    sendLegacyResult(IMAGE_FAILURE, null);
                    return;
                }
                // string() reads the whole body and closes it, and that text is passed to the page
                // as "data".
                String responseBody = response.body().string();
                sendLegacyResult(IMAGE_SUCCESS, responseBody);
            }
        });
    }

    /**
     * 处理系统图片选择器返回的结果
     */
    public void handleActivityResult(WebviewActivity webView, Intent data, int resultCode) {
        // A cancelled system picker goes to reportFailure, which gives a hybrid caller
        // REQUEST_CANCELLED and a legacy caller IMAGE_CANCEL.
        if (resultCode == Activity.RESULT_CANCELED) {
            reportFailure("REQUEST_CANCELLED", IMAGE_CANCEL);
            return;
        }
        // getData is used when present; otherwise the first item with a URI in the ClipData is
        // taken. Only that one image is compressed, however many were picked.
        Uri uri = data.getData();
        ClipData clipData = data.getClipData();
        if (uri == null && clipData != null) {
            int count = clipData.getItemCount();
            for (int i = 0; i < count; i++) {
                ClipData.Item item = clipData.getItemAt(i);
                Uri testUri = item.getUri();
                if (testUri != null) {
                    uri = testUri;
                    break;
                }
            }
        }
        if (uri != null) {
            // Luban compresses the content URI to a file, using the activity as context, and
            // answers through the listener below.
            Luban.with(webView)
                    .load(uri)
                    .ignoreBy(100)
                    .setCompressListener(new OnNewCompressListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(String file, File outputFile) {
                            String path = outputFile.getAbsolutePath();
                            if (!TextUtils.isEmpty(path)) {
                                // Unlike the selector callbacks, this path reads the fields: a
                                // non-null callback gets the file, and otherwise a non-empty
                                // pendingPath uploads it. With neither, nothing is sent and the
                                // state is left as it is.
                                if (callback != null) {
                                    sendResult(callback, IMAGE_SUCCESS, path, null);
                                } else if (!TextUtils.isEmpty(pendingPath)) {
                                    uploadImage(path);
                                }
                            } else {
                                // An empty output path, a compression error and a result with no
                                // URI all end as UNKNOWN_EXCEPTION for hybrid callers and
                                // IMAGE_FAILURE for legacy ones.
                                reportFailure(UNKNOWN_EXCEPTION, IMAGE_FAILURE);
                            }
                        }

                        @Override
                        public void onError(String file, Throwable error) {
                            reportFailure(UNKNOWN_EXCEPTION, IMAGE_FAILURE);
                        }
                    }).launch();
        } else {
            reportFailure(UNKNOWN_EXCEPTION, IMAGE_FAILURE);
        }
    }

    /**
     * 处理相机和相册权限结果
     */
    public void handlePermissionResult(WebviewActivity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Precondition: param was set by pickImage or pickImageFromFragment and the activity field
        // is a WebviewActivity, since both are read here before any null check.
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST:
                // Only the first entry of grantResults is checked; an empty array, as when the
                // prompt is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // After a camera grant in gallery mode, media read access may still be
                    // missing, so the storage prompt is chained and its answer comes back here as
                    // IMAGE_PICKER_PERMISSION_REQUEST.
                    if (!PermissionUtils.hasMediaReadPermission(this.activity) && !this.param.capture) {
                        ((WebviewActivity) this.activity).showPermissionTip("read_image_permission");
                        ActivityCompat.requestPermissions(this.activity,
                                new String[]{PermissionUtils.getStoragePermission()},
                                IMAGE_PICKER_PERMISSION_REQUEST);
                        LogManager.getInstance().logEvent(
                                AnalyticsEvents.readStoragePermissionNotGranted,
                                "", "");
                    } else {
                        // Resumes whichever request is pending: the hybrid callback first,
                        // otherwise the legacy pendingSource. If both are empty, nothing opens.
                        if (callback != null) {
                            selectImages(param, null, callback);
                        } else if (!TextUtils.isEmpty(pendingSource)) {
                            selectImages(param, pendingSource, null);
                        }
                    }
                } else {
                    // The legacy string matches IMAGE_FAILURE. The request ends before the dialog
                    // below is shown.
                    reportFailure("CAMERA_PERMISSION_DENIED", "IMAGE_FAILURE");

                    // shouldShowRequestPermissionRationale returns false after a denial when the
                    // system will not prompt again, so the user is offered the app settings screen
                    // instead.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                        new AlertDialog.Builder(activity)
                                .setMessage(com.mivotra.dejavu.R.string.camera_permission_required)
                                .setPositiveButton(com.mivotra.dejavu.R.string.go_to_settings,
                                        (dialog, which) -> {
                                            if (null != activity) {
                                                activity.openAppSettings();
                                            }
                                        })
                                .setNegativeButton(com.mivotra.dejavu.R.string.cancel, null)
                                .show();
                        LogManager.getInstance().logEvent(AnalyticsEvents.cameraPermissionPermanentlyDenied,
                                "", "");
                    }
                }
                break;

            case IMAGE_PICKER_PERMISSION_REQUEST:
                // From Android 14 on, a user may grant access to selected photos only; that counts
                // as enough to open the gallery even when the first result is a denial.
                boolean imagesPartialAccess = PermissionUtils.hasPartialMediaAccess(this.activity);
                boolean api34OrLater = PermissionUtils.isApi34OrLater();
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ||
                        (api34OrLater && imagesPartialAccess)) {
                    if (callback != null) {
                        selectImages(param, null, callback);
                    } else if (!TextUtils.isEmpty(pendingSource)) {
                        selectImages(param, pendingSource, null);
                    }
                } else {
                    // A denial ends the request with PHOTO_LIBRARY_PERMISSION_DENIED for hybrid
                    // callers or IMAGE_FAILURE for legacy ones.
                    reportFailure("PHOTO_LIBRARY_PERMISSION_DENIED", "IMAGE_FAILURE");

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, PermissionUtils.getStoragePermission())) {
                        new AlertDialog.Builder(activity)
                                .setMessage(com.mivotra.dejavu.R.string.write_external_storage_permission_required)
                                .setPositiveButton(com.mivotra.dejavu.R.string.go_to_settings,
                                        (dialog, which) -> {
                                            if (null != activity) {
                                                activity.openAppSettings();
                                            }
                                        })
                                .setNegativeButton(com.mivotra.dejavu.R.string.cancel, null)
                                .show();
                        LogManager.getInstance().logEvent(AnalyticsEvents.readStoragePermissionPermanentlyDenied,
                                "", "");
                    }
                }
                break;
            default:
                // Any other request code clears callback, param and pendingSource, ending the
                // pending request without sending an answer.
                this.callback = null;
                this.param = null;
                this.pendingSource = null;
                break;
        }
    }


    /**
     * Inserts a PNG row into the shared images collection, using url as title, display name and
     * description, then writes the bitmap into it. Returns the new content URI as a string, or
     * null when the bitmap is null or any step throws; in those cases the inserted row is deleted.
     */
    public String saveBitmapToGallery(ContentResolver resolver, String url, Bitmap bitmap) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.ImageColumns.TITLE, url);
        contentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, url);
        contentValues.put(MediaStore.Images.ImageColumns.DESCRIPTION, url);
        contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        long date = System.currentTimeMillis();
        // DATE_ADDED and DATE_MODIFIED take seconds, so the milliseconds are divided by 1000 (for
        // example 1234567 ms becomes 1234 s); DATE_TAKEN keeps milliseconds.
        contentValues.put(MediaStore.Images.ImageColumns.DATE_ADDED, date / 1000);
        contentValues.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, date / 1000);
        contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, date);

        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

            // With no bitmap the empty row just inserted is removed, so no blank entry stays in
            // the gallery.
            if (null != bitmap) {
                OutputStream outputStream = resolver.openOutputStream(uri);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                } finally {
                    outputStream.close();
                }
            } else {
                resolver.delete(uri, null, null);
                uri = null;
            }

        } catch (Exception io) {
            // An insert that fails leaves uri null, so only a row that was actually created is
            // deleted before null is returned.
            if (null != uri) {
                resolver.delete(uri, null, null);
                uri = null;
            }
            if (null == uri) {
                return null;
            }
        }

        // Only a fully written image gets here with a non-null uri.
        if (uri != null) {
            return uri.toString();
        }
        return null;
    }
}
