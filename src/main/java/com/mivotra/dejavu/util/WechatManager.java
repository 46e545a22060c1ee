/*
 * Wraps the WeChat open SDK for login, account binding, payment, mini program launch and sharing
 * on one shared instance. init must run first, since most methods use the IWXAPI it creates
 * without a null check. Shares start at shareFromJson, which takes the image from CacheHelper when
 * possible or else loads it with Glide into a MessageTarget or ShareItemTarget, whose thread calls
 * back into sendMessageToWechat or sendShareMessage. The instance also keeps the last share scene,
 * login progress, a pending bind callback and a pending tag.
 */
package com.mivotra.dejavu.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.talderex.rexxar.resourceproxy.cache.CacheEntry;
import com.talderex.rexxar.resourceproxy.cache.CacheHelper;
import com.talderex.rexxar.utils.io.IOUtils;
import com.mivotra.dejavu.R;
import com.mivotra.dejavu.model.WechatPayParam;
import com.mivotra.dejavu.model.share.ShareItemType;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatManager {
    public static final String TAG = "WechatManager";
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile WechatManager instance;
    private IWXAPI api;
    private boolean loginInProgress = false;
    /**
     * -1 means no bind is pending; startBind sets it and onBindToken resets it after answering the
     * callback.
     */
    private int bindRequestId = -1;
    private String bindCallbackName;
    /**
     * Set by setPendingTag or pay and read through getPendingTag; nothing here clears it.
     */
    private String pendingTag;
    /**
     * The SendMessageToWX scene of the most recent share, or -1 before any share and after
     * resetLastScene.
     */
    private Integer lastScene = -1;

    public static WechatManager getInstance() {
        if (instance == null) {
            synchronized (WechatManager.class) {
                if (instance == null) {
                    instance = new WechatManager();
                }
            }
        }
        return instance;
    }

    /**
     * Writes the bitmap as a full-quality JPEG, named by the current millisecond count, into a
     * shareData folder under the app's external files directory. On Android 7.0 and later, when
     * isApiSupported passes, it returns a FileProvider content uri with read access granted to the
     * WeChat package; otherwise it returns the absolute path. Returns null if writing fails.
     */
    final String saveShareImage(Context context, Bitmap compressedBitmap) {
        String path = context.getExternalFilesDir(null) + File.separator + "shareData";
        File rootDir = new File(path);
        if (!rootDir.exists()) {
            rootDir.mkdir(); // file folder do not exists, create a directory
        }
        String filename = System.currentTimeMillis() + ".jpg";
        File file = new File(rootDir, filename);
        try {
            FileOutputStream out = new FileOutputStream(file);
            compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "saveShareImage failed", e);
            // Removes the partly written file so no broken image stays in shareData.
            file.delete();
            return null;
        }
        String uri;
        if (isAndroidNougatOrLater() && isApiSupported(AppContext.getInstance())) {
            Uri contentUri = FileProvider.getUriForFile(AppContext.getInstance(),
                    "com.mivotra.dejavu.fileprovider",
                    file);
            // A content uri from a FileProvider cannot be opened by another app without this
            // grant.
            context.grantUriPermission("com.tencent.mm", contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = contentUri.toString();
        } else {
            uri = file.getAbsolutePath();
        }
        return uri;
    }

    /**
     * Returns null unless CacheHelper.j().a() is true; callers still test the result with c()
     * before reading it.
     */
    private CacheEntry getCacheEntry(String url) {
        CacheEntry result = null;
        if (CacheHelper.j().a()) {
            result = CacheHelper.j().g(url);
        }
        return result;
    }

    /**
     * Shows a toast and sends nothing when the app is missing; the state value ("wechat_login" or
     * "wechat_bind") travels with the request so the reply can be matched to its purpose.
     */
    private void sendAuthRequest(String state) {
        if (!api.isWXAppInstalled()) {
            Toast.makeText(AppContext.getInstance(), R.string.wechat_app_not_installed, Toast.LENGTH_SHORT).show();
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = state;
        api.sendReq(req);
    }


    /**
     * The transaction id is the type followed by the current millisecond count, or the count alone
     * when type is null.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type +
                System.currentTimeMillis();
    }


    /**
     * compress the image to small than the size
     *
     * @return byte[] image binary data
     */
    final byte[] compressImage(byte[] image, int maxSize, int maxWidth, int maxHeight) {
        // Images already within maxSize come back unchanged in their original encoding. Larger
        // ones are decoded, downsampled if too wide or else too tall, then re-encoded until they
        // fit or the quality floor is reached.
        if (image.length > maxSize) {
            Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
            int s = 1;
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            if (w > maxWidth) {
                // Height is only checked when width is within its limit. Example: 1080 px wide
                // with maxWidth 270 gives s = 4; 1000 px gives s = 3, which the decoder rounds
                // down to the power of two 2 when used as inSampleSize.
                s = w / maxWidth;
            } else if (h > maxHeight) {
                s = h / maxHeight;
            }
            if (s != 1) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = s;
                InputStream input = new ByteArrayInputStream(image);
                bmp = BitmapFactory.decodeStream(input, null, options);
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // A lossless PNG encode is tried first; if it already fits, those PNG bytes are
            // returned.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
            int size = output.toByteArray().length;
            int quality = 100;
            // Otherwise JPEG is tried at quality 100, 90, ... down to 20, at most nine passes,
            // stopping at the first that fits; the last attempt is returned whether or not it
            // fits.
            while ((size > maxSize) && (quality != 10)) {
                output.reset();
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
                size = output.toByteArray().length;
                quality = quality - 10;
            }
            return output.toByteArray();
        }
        return image;
    }

    /**
     * Typed-item share. A usable cache entry is shaped by type with the same limits
     * ShareItemThread applies and sent at once; with no entry, or when reading it throws, the
     * image is loaded by Glide into a ShareItemTarget and the work continues on that target's
     * thread.
     */
    private void shareCachedItem(String type, String scene, final String path, final String userName,
                                 final String title, final String description, final String link, String imgUrl) {
        int screenWidth = UiUtils.getScreenWidth(AppContext.getInstance());
        CacheEntry entry = getCacheEntry(imgUrl);
        // A non-null entry and a true entry.c() are both required before entry.a is read.
        if (entry != null && entry.c()) {
            try {
                InputStream inputStream = entry.a;
                byte[] image = IOUtils.k(inputStream);
                if (TextUtils.equals(type, ShareItemType.image.name())) {
                    if (image.length > 512 * 1024) {
                        // Large cached images are decoded only so saveShareImage can write them to
                        // a file.
                        Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
                        String uri = saveShareImage(AppContext.getInstance(), bmp);
                        sendShareMessage(type, scene, path, userName, title, description, link, uri, null);
                    } else {
                        sendShareMessage(type, scene, path, userName, title, description, link, null, image);
                    }
                } else if (TextUtils.equals(type, ShareItemType.webpage.name())) {
                    image = compressImage(image, 32 * 1024, screenWidth / 4, screenWidth / 4);
                    sendShareMessage(type, scene, path, userName, title, description, link, null, image);
                } else if (TextUtils.equals(type, ShareItemType.miniProgram.name())) {
                    int imgSize = (int) (screenWidth * 0.8);
                    image = compressImage(image, 128 * 1024, imgSize, imgSize);
                    sendShareMessage(type, scene, path, userName, title, description, link, null, image);
                }
            } catch (IOException ignored) {
                ShareItemTarget target = new ShareItemTarget(this, type, scene, path, userName, title, description, link, screenWidth);
                Glide.with(AppContext.getInstance()).asBitmap().load(imgUrl).into(target);
            }
        } else {
            ShareItemTarget target = new ShareItemTarget(this, type, scene, path, userName, title, description, link, screenWidth);
            Glide.with(AppContext.getInstance()).asBitmap().load(imgUrl).into(target);
        }
    }

    /**
     * Plain-message counterpart of shareCachedItem: an empty webpageUrl means an image share,
     * otherwise a webpage share with a small thumbnail. Cached bytes are used directly; a missing
     * or unusable entry leads to a Glide load into a MessageTarget. An IOException while reading
     * the cache is caught and nothing is sent.
     */
    private void shareCachedMessage(String scene, final String title, final String description, final String webpageUrl, String imgUrl) {
        int screenWidth = UiUtils.getScreenWidth(AppContext.getInstance());
        CacheEntry entry = getCacheEntry(imgUrl);
        if (entry != null && entry.c()) {
            try {
                InputStream inputStream = entry.a;
                byte[] image = IOUtils.k(inputStream);
                if (TextUtils.isEmpty(webpageUrl)) {
                    if (image.length > 512 * 1024) {
                        Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
                        String uri = saveShareImage(AppContext.getInstance(), bmp);
                        sendMessageToWechat(scene, title, description, webpageUrl, uri, null);
                    } else {
                        sendMessageToWechat(scene, title, description, webpageUrl, null, image);
                    }
                } else {
                    image = compressImage(image, 32 * 1024, screenWidth / 4, screenWidth / 4);
                    sendMessageToWechat(scene, title, description, webpageUrl, null, image);
                }
            } catch (IOException ignored) {

            }
        } else {
            MessageTarget target = new MessageTarget(this, webpageUrl, scene, title, description, screenWidth);
            Glide.with(AppContext.getInstance()).asBitmap().load(imgUrl).into(target);
        }
    }

    /**
     * Builds and sends one SendMessageToWX request. Without a webpageUrl the message is an image
     * carrying the inline thumb bytes, the uri path, or both; with one it is a link card and thumb
     * becomes its thumbnail. Null or empty thumb and uri values are left unset.
     */
    final void sendMessageToWechat(String scene, final String title, final String description, final String webpageUrl, String uri, byte[] thumb) {
        final WXMediaMessage msg = new WXMediaMessage();
        msg.title = title;
        msg.description = description;
        String transaction;
        if (TextUtils.isEmpty(webpageUrl)) {
            transaction = buildTransaction("image");
            WXImageObject imageObject = new WXImageObject();
            if (thumb != null && thumb.length > 0) {
                imageObject.imageData = thumb;
            }
            if (!TextUtils.isEmpty(uri)) {
                imageObject.imagePath = uri;
            }
            msg.mediaObject = imageObject;
        } else {
            transaction = buildTransaction("webpage");
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = webpageUrl;
            msg.mediaObject = webpage;
            if (thumb != null && thumb.length > 0) {
                msg.thumbData = thumb;
            }
        }

        // Only "timeline" selects WXSceneTimeline; "appMessage", null and any other value send to
        // WXSceneSession.
        Integer wxScene = SendMessageToWX.Req.WXSceneSession;
        if (TextUtils.equals(scene, "timeline")) {
            wxScene = SendMessageToWX.Req.WXSceneTimeline;
        } else if (TextUtils.equals(scene, "appMessage")) {
            wxScene = SendMessageToWX.Req.WXSceneSession;
        }
        // Kept for getLastScene until the next share or resetLastScene.
        lastScene = wxScene;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = transaction;
        req.message = msg;
        req.scene = wxScene;
        api.sendReq(req);
    }

    /**
     * Typed counterpart of sendMessageToWechat, keyed on ShareItemType names: image and webpage
     * build the same objects (webpage uses link as its url), and miniProgram builds a
     * WXMiniProgramObject from link, userName and path. For any other type no media object is set
     * and the transaction stays empty, but the request is still sent.
     */
    final void sendShareMessage(String type, String scene, final String path, final String userName,
                                final String title, final String description, final String link, String uri, byte[] thumb) {
        final WXMediaMessage msg = new WXMediaMessage();
        msg.title = title;
        msg.description = description;
        String transaction = "";
        if (TextUtils.equals(type, ShareItemType.image.name())) {
            transaction = buildTransaction("image");
            WXImageObject imageObject = new WXImageObject();
            if (thumb != null && thumb.length > 0) {
                imageObject.imageData = thumb;
            }
            if (!TextUtils.isEmpty(uri)) {
                imageObject.imagePath = uri;
            }
            msg.mediaObject = imageObject;
        } else if (TextUtils.equals(type, ShareItemType.webpage.name())) {
            transaction = buildTransaction("webpage");
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = link;
            msg.mediaObject = webpage;
            if (thumb != null && thumb.length > 0) {
                msg.thumbData = thumb;
            }
        } else if (TextUtils.equals(type, ShareItemType.miniProgram.name())) {
            // Mini program requests use this fixed transaction id instead of buildTransaction.
            transaction = "miniProgram";
            WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
            miniProgramObj.webpageUrl = link;
            miniProgramObj.miniprogramType = 0;
            miniProgramObj.userName = userName;     // 小程序原始ID
            miniProgramObj.path = path;            //小程序页面路径;
            miniProgramObj.withShareTicket = true;
            msg.mediaObject = miniProgramObj;
            if (thumb != null && thumb.length > 0) {
                msg.thumbData = thumb;
            }
        }

        Integer wxScene = SendMessageToWX.Req.WXSceneSession;
        if (TextUtils.equals(scene, "timeline")) {
            wxScene = SendMessageToWX.Req.WXSceneTimeline;
        } else if (TextUtils.equals(scene, "appMessage")) {
            wxScene = SendMessageToWX.Req.WXSceneSession;
        }
        lastScene = wxScene;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = transaction;
        req.message = msg;
        req.scene = wxScene;
        api.sendReq(req);
    }

    /**
     * Shares from a JSON string with keys type, path, userName, imgUrl, title, link and desc.
     * optString yields "" for missing keys, and a parse failure leaves every field "", which
     * routes to shareCachedMessage. An empty type means a plain message share; any other value
     * goes to shareCachedItem. Stops with a toast when the app is not installed.
     */
    public void shareFromJson(String data, String scene) {
        if (!api.isWXAppInstalled()) {
            Toast.makeText(AppContext.getInstance(), R.string.wechat_app_not_installed, Toast.LENGTH_SHORT).show();
            return;
        }
        String type = "";
        String path = "";
        String userName = "";
        String title = "";
        String description = "";
        String imgUrl = "";
        String link = "";

        try {
            JSONObject obj = new JSONObject(data);
            type = obj.optString("type");
            path = obj.optString("path");
            userName = obj.optString("userName");
            imgUrl = obj.optString("imgUrl");
            title = obj.optString("title");
            link = obj.optString("link");
            description = obj.optString("desc");
        } catch (JSONException e) {
            Log.i("wechat manager", e.getMessage());
        }

        if (TextUtils.isEmpty(type)) {
            shareCachedMessage(scene, title, description, link, imgUrl);
        } else {
            shareCachedItem(type, scene, path, userName, title, description, link, imgUrl);
        }
    }

    public void resetLastScene() {
        this.lastScene = -1;
    }

    public void endLogin() {
        loginInProgress = false;
    }

    public void setPendingTag(String tag) {
        this.pendingTag = tag;
    }

    /**
     * Records where the bind result must go, then starts an auth request marked "wechat_bind";
     * onBindToken later answers that callback.
     */
    public void startBind(int requestId, String bindCallbackName) {
        bindRequestId = requestId;
        this.bindCallbackName = bindCallbackName;
        sendAuthRequest("wechat_bind");
    }

    public boolean isAndroidNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * True when the installed app's getWXAppSupportAPI value reaches the fixed threshold;
     * saveShareImage uses it to choose a content uri over a file path.
     */
    public boolean isApiSupported(Context context) {
        int supportedApi = getApi().getWXAppSupportAPI();
        return supportedApi >= 0x27000D00;
    }

    public IWXAPI getApi() {
        return api;
    }

    public int getLastScene() {
        return lastScene;
    }

    public String getPendingTag() {
        return pendingTag;
    }

    /**
     * Answers a pending bind with {"code":0,"token":...} through WebviewManager.evaluateCallback,
     * then clears the request id and callback name so later tokens are ignored until the next
     * startBind. With no bind pending, the token is only logged.
     */
    public void onBindToken(String accessToken) {
        LogUtils.logTagged(TAG, "handleTokenOnBindToken");
        if (bindRequestId != -1 && !TextUtils.isEmpty(bindCallbackName)) {
            JSONObject resultObject = new JSONObject();
            try {
                resultObject.put("code", 0);
                resultObject.put("token", accessToken);
            } catch (JSONException e) {
                SentryManager.getInstance().captureException(e);
            }
            WebviewManager.getInstance().evaluateCallback(bindCallbackName, bindRequestId, resultObject.toString());
            bindRequestId = -1;
            bindCallbackName = null;
        }
    }

    /**
     * Must run before any method that uses api; creates the SDK handle for appId and registers the
     * app with it.
     */
    public void init(Context context, String appId) {
        api = WXAPIFactory.createWXAPI(context, appId, false);
        api.registerApp(appId);
    }

    public boolean isLoginInProgress() {
        return loginInProgress;
    }

    /**
     * The only check here that works even if init has not run.
     */
    public boolean isWechatInstalled() {
        return api != null && api.isWXAppInstalled();
    }

    /**
     * The flag is set only when the app is installed, matching sendAuthRequest, which sends
     * nothing otherwise.
     */
    public void login() {
        sendAuthRequest("wechat_login");
        if (api.isWXAppInstalled()) {
            loginInProgress = true;
        }
    }

    public void launchMiniProgram(String username, String path, Integer miniProgramType) {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = username; // 填小程序原始id
        req.path = path;
        req.miniprogramType = miniProgramType;// 可选打开 开发版，体验版和正式版
        api.sendReq(req);
    }

    /**
     * Stores pendingTag for later reading through getPendingTag, then copies each WechatPayParam
     * field into a PayReq and sends it.
     */
    public void pay(WechatPayParam param, String pendingTag) {
        this.pendingTag = pendingTag;
        PayReq request = new PayReq();
        request.appId = param.appId;
        request.partnerId = param.partnerId;
        request.prepayId = param.prepayId;
        request.packageValue = param.packageValue;
        request.nonceStr = param.nonceStr;
        request.timeStamp = param.timeStamp;
        request.sign = param.sign;
        api.sendReq(request);
    }
}
