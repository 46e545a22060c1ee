/*
 * Wraps the WeChat OpenSDK IWXAPI behind one process-wide instance for login, account binding,
 * payment, merchant transfer, customer-service chat, mini-program launch and content sharing.
 * register must run before most calls, since most methods use api without a null check. Bridge
 * requests from web views (bindWechat, requestMerchantTransfer) park a webviewId/callbackId pair
 * in one shared slot. The matching result method (onOAuthResult, onMerchantTransferResult) answers
 * through WebViewPool and then clears that slot. Sharing starts at shareFromJson and takes the
 * picture from ImageCache, from a remote URL via Glide, or from a bundled icon. The picture is
 * shrunk or written to a file, wrapped in a SendMessageToWX request, and its scene is recorded for
 * getScene.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.mivotra.dejavu.R;
import com.mivotra.dejavu.model.WechatPayParam;
import com.mivotra.dejavu.model.share.ShareItemType;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import com.mivotra.dejavu.util.LogManager;
import com.talderex.rexxar.utils.FileUtils;
import io.sentry.instrumentation.file.SentryFileOutputStream;
import routecache.CacheEntry;
import routecache.ImageCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatShareManager {

    /**
     * volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly constructed object.
     */
    private static volatile WechatShareManager instance;
    /**
     * Assigned only by register and null until then; each register call replaces it, so a value
     * obtained earlier from getApi keeps pointing at the old instance.
     */
    private IWXAPI api;

    //是否等待登陆
    private boolean loginPending = false;
    //通用属性
    private int webviewId = -1;
    /**
     * Together with webviewId this is the single pending-reply slot: -1 and null mean nothing is
     * waiting. bindWechat and requestMerchantTransfer fill it, and every reply path clears it.
     */
    private String callbackId;
    //发送微信消息回调:-1 无请求; 0 分享; 1 朋友圈
    private Integer scene = -1;
    //支付的tag
    private String payTag;

    /**
     * The unsynchronized null test skips the lock once the instance exists. The second test inside
     * the lock stops two threads that both saw null from each building one.
     */
    public static WechatShareManager getInstance() {
        if (instance == null) {
            synchronized (WechatShareManager.class) {
                if (instance == null) {
                    instance = new WechatShareManager();
                }
            }
        }
        return instance;
    }

    //注册到微信
    public void register(Context context, String wechatAppId) {
        api = WXAPIFactory.createWXAPI(context, wechatAppId, false);
        api.registerApp(wechatAppId);
    }

    //微信是否安装
    public boolean isInstalled() {
        // Unlike most methods here, this tolerates register not having run.
        return api != null && api.isWXAppInstalled();
    }

    //登录
    public void loginWithWechat() {
        // sendAuthRequest already shows a toast and returns when WeChat is missing, so the
        // repeated check here sets loginPending only when a request really went out. State
        // "wechat_login" never triggers onOAuthResult from this class.
        sendAuthRequest("wechat_login");
        if (api.isWXAppInstalled()) {
            loginPending = true;
        }
    }

    //绑定微信
    public void bindWechat(int webviewId, String callbackId) {
        // Stored before the request so onOAuthResult can answer this web view. If WeChat is
        // missing, sendAuthRequest answers at once with code -1001, which clears the slot again.
        this.webviewId = webviewId;
        this.callbackId = callbackId;
        sendAuthRequest("wechat_bind");
    }

    //始终可用
    public boolean isAvailable() {
        return true;
    }

    //是否支持文件分享
    public boolean supportsFileShare(Context context) {
        // Compares the installed WeChat's supported API level against a fixed minimum.
        // saveBitmapToFile uses the result to choose between a content URI and a plain path.
        return api.getWXAppSupportAPI() >= 654314752;
    }

    //获取WXAPI
    public IWXAPI getApi() {
        return api;
    }

    //获取分享场景
    public int getScene() {
        // Unboxes scene. scene is only ever assigned non-null values, so this returns -1 until a
        // share is sent, and again after resetScene.
        return scene;
    }

    public void resetScene() {
        this.scene = -1;
    }

    //重置登录等待状态
    public void resetLoginPending() {
        this.loginPending = false;
    }

    //是否等待微信登录结果
    public boolean isLoginPending() {
        // Set only by loginWithWechat and cleared only by resetLoginPending, so whoever handles
        // the login response must reset it.
        return loginPending;
    }

    //支付相关
    public void setPayTag(String tag) {
        // requestPayment also writes this field, so it holds the tag of the most recent payment
        // only.
        payTag = tag;
    }

    public String getPayTag() {
        return payTag;
    }

    /**
     * Delivers the SDK's merchant-transfer result to the waiting web view. It does nothing when
     * the slot is empty, for example after requestMerchantTransfer has already replied with a
     * failure.
     */
    public void onMerchantTransferResult(int errCode, String businessType, String errStr, String extMsg) {
        if (webviewId != -1 && !TextUtils.isEmpty(callbackId)) {
            // Kept when extMsg is not JSON or has no "result" string: getString throws before the
            // assignment, and the reply becomes "FAILURE".
            String resultStr = "fail";
            try {
                JSONObject obj = new JSONObject(extMsg);
                resultStr = obj.getString("result");

            } catch (JSONException e) {
                CrashReporter.getInstance().captureException(e);
            }
            JSONObject callbackObj = new JSONObject();
            try {
                // Any other result string leaves "result" out, so the reply carries only "code".
                if (!TextUtils.isEmpty(resultStr)) {
                    if (TextUtils.equals(resultStr, "success")) {
                        callbackObj.put("result", "SUCCESS");
                    } else if (TextUtils.equals(resultStr, "fail")) {
                        callbackObj.put("result", "FAILURE");
                    } else if (TextUtils.equals(resultStr, "cancel")) {
                        callbackObj.put("result", "CANCEL");
                    }
                }
                callbackObj.put("code", errCode);
            } catch (JSONException e) {
                CrashReporter.getInstance().captureException(e);
            }
            LogManager.getInstance().logEvent("app_bridge_call", "requestWeixinMerchantTransfer", java.lang.String.format("code=%s&businessType=%s&errStr=%s&extMsg=%s", errCode, businessType, errStr, extMsg));
            WebViewPool.getInstance().evaluateCallback(callbackId, webviewId, callbackObj.toString());
            // Clearing right after the reply means a second result for the same request finds no
            // slot and is ignored.
            webviewId = -1;
            callbackId = null;
        }
    }

    /**
     * state travels with the auth request, so the response handler can tell login from binding.
     */
    private void sendAuthRequest(String state) {
        if (!api.isWXAppInstalled()) {
            Toast.makeText(AppContext.getInstance(), R.string.wechat_app_not_installed, Toast.LENGTH_SHORT).show();
            // Only binding has a web view waiting. Login has no callback to answer, so it only
            // gets the toast.
            if (TextUtils.equals(state, "wechat_bind")) {
                // -1001 is this class's code for WeChat not being installed, the same code
                // requestMerchantTransfer sends.
                onOAuthResult(null, -1001);
            }
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = state;
        api.sendReq(req);
    }

    // 请求打开 customer service
    public void openCustomerService(String customChatId, String customurl) {
        // Quietly does nothing when register has not run or the installed WeChat is below the
        // required API level. No callback or toast reports that case.
        if (api != null && api.getWXAppSupportAPI() >= 671090490) {
            WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = customChatId;
            req.url = customurl;
            api.sendReq(req);
        }
    }

    // 请求打开微信支付
    public void requestPayment(WechatPayParam payParam, String tag) {
        // Overwrites any earlier tag before the request is sent, so a result handler reading
        // getPayTag sees this payment's tag.
        payTag = tag;
        PayReq req = new PayReq();
        req.appId = payParam.appId;
        req.partnerId = payParam.partnerId;
        req.prepayId = payParam.prepayId;
        req.packageValue = payParam.packageValue;
        req.nonceStr = payParam.nonceStr;
        req.timeStamp = payParam.timeStamp;
        req.sign = payParam.sign;
        api.sendReq(req);
    }

    // 请求微信商家打款
    public void requestMerchantTransfer(int webviewId, String callbackId, String transaction) {
        this.webviewId = webviewId;
        this.callbackId = callbackId;
        // The slot is filled first so the failure replies below can use it. Both failure branches
        // reply at once with their own code and clear the slot, so a later
        // onMerchantTransferResult finds nothing.
        if (!WechatShareManager.getInstance().isInstalled()) {
            JSONObject callbackObj = new JSONObject();
            try {
                callbackObj.put("result", "FAILURE");
                callbackObj.put("code", -1001);
            } catch (JSONException e) {
                CrashReporter.getInstance().captureException(e);
            }
            LogManager.getInstance().logEvent("app_bridge_call", "requestWeixinMerchantTransfer", "wx_is_not_installed");
            WebViewPool.getInstance().evaluateCallback(this.callbackId, this.webviewId, callbackObj.toString());
            this.webviewId = -1;
            this.callbackId = null;
            return;
        }
        // Below this API level the reply carries -1002, logged as wx_version_too_low.
        if (api.getWXAppSupportAPI() >= 671100211) {
            WXOpenBusinessView.Req req = new WXOpenBusinessView.Req();
            req.businessType = "requestMerchantTransfer";
            // The transaction string is passed through unchanged as the business query.
            req.query = transaction;
            api.sendReq(req);
        } else {
            JSONObject callbackObj = new JSONObject();
            try {
                callbackObj.put("result", "FAILURE");
                callbackObj.put("code", -1002);
            } catch (JSONException e) {
                CrashReporter.getInstance().captureException(e);
            }
            LogManager.getInstance().logEvent("app_bridge_call", "requestWeixinMerchantTransfer", "wx_version_too_low");
            WebViewPool.getInstance().evaluateCallback(this.callbackId, this.webviewId, callbackObj.toString());
            this.webviewId = -1;
            this.callbackId = null;
        }
    }

    //分享
    private void shareBitmapAsync(Bitmap bitmap, String shareDest, String title, String desc, String webpageUrl, int screenWidth) {
        if (bitmap == null) {
            return;
        }
        // Encoding and compression run on a new thread, off the main thread where Glide delivers
        // the bitmap.
        new Thread() {
            @Override
            public void run() {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // PNG is lossless and ignores the quality argument, so data is the bitmap's full
                // encoding, and its length drives the choice below.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                byte[] data = outputStream.toByteArray();
                // An empty webpageUrl means an image share: above 512 KB (524288 bytes) the bitmap
                // is written to a file and sent by path, otherwise it is sent as inline bytes.
                // With a URL the share is a web page, and the bytes become a thumbnail of at most
                // 32 KB, bounded by a quarter of the screen width, for example 270 px on a 1080 px
                // screen.
                if (TextUtils.isEmpty(webpageUrl)) {
                    if (data.length > 512 * 1024) {
                        String path = saveBitmapToFile(AppContext.getInstance(), bitmap);
                        sendShareMessage(shareDest, title, desc, webpageUrl, path, null);
                    } else {
                        sendShareMessage(shareDest, title, desc, webpageUrl, null, data);
                    }
                } else {
                    sendShareMessage(shareDest, title, desc, webpageUrl, null, compressImageBytes(data, 32 * 1024, screenWidth / 4, screenWidth / 4));
                }
            }
        }.start();
    }

    private void shareWithTypeAsync(Bitmap bitmap, String shareDest, String type, String path, String userName, String title, String desc, String webpageUrl, int screenWidth) {
        if (bitmap == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                byte[] data = outputStream.toByteArray();
                // Same split as shareBitmapAsync, but chosen by type. image switches to a file
                // past 512 KB; webpage gets a 32 KB thumbnail bounded by a quarter of the screen
                // width; miniProgram gets a 128 KB thumbnail bounded by 0.8 of the width, for
                // example 864 px on 1080. Any other type sends nothing.
                if (TextUtils.equals(type, ShareItemType.image.name())) {
                    if (data.length > 512 * 1024) {
                        String imagePath = saveBitmapToFile(AppContext.getInstance(), bitmap);
                        sendShareMessageExt(shareDest, type, path, userName, title, desc, webpageUrl, imagePath, null);
                    } else {
                        sendShareMessageExt(shareDest, type, path, userName, title, desc, webpageUrl, null, data);
                    }
                } else if (TextUtils.equals(type, ShareItemType.webpage.name())) {
                    byte[] imageData = compressImageBytes(data, 32 * 1024, screenWidth / 4, screenWidth / 4);
                    sendShareMessageExt(shareDest, type, path, userName, title, desc, webpageUrl, null, imageData);
                } else if (TextUtils.equals(type, ShareItemType.miniProgram.name())) {
                    byte[] imageData = compressImageBytes(data, 128 * 1024, (int) (screenWidth * 0.8), (int) (screenWidth * 0.8));
                    sendShareMessageExt(shareDest, type, path, userName, title, desc, webpageUrl, null, imageData);
                }
            }
        }.start();
    }

    private void shareWithUrlAsync(String shareDest, String title, String desc, String webpageUrl, String imgUrl) {
        // Read up front so the Glide callbacks, which run later, capture a fixed width.
        int screenWidth = ScreenUtils.getScreenWidth(AppContext.getInstance());
        // lookupCache returns null while the cache is disabled, so that case falls through to the
        // Glide branches just like a miss.
        CacheEntry entry = lookupCache(imgUrl);
        if (entry != null && entry.isValid()) {
            try {
                // A cache hit reads the file on the calling thread. Decoding and saving a large
                // image also happen here, whereas the Glide branches hand the work to a worker
                // thread.
                byte[] data = FileUtils.readBytes(entry.file);
                if (TextUtils.isEmpty(webpageUrl)) {
                    if (data.length > 512 * 1024) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        String path = saveBitmapToFile(AppContext.getInstance(), bitmap);
                        sendShareMessage(shareDest, title, desc, webpageUrl, path, null);
                    } else {
                        sendShareMessage(shareDest, title, desc, webpageUrl, null, data);
                    }
                } else {
                    sendShareMessage(shareDest, title, desc, webpageUrl, null, compressImageBytes(data, 32 * 1024, screenWidth / 4, screenWidth / 4));
                }
            } catch (IOException e) {
            }
        } else if (!TextUtils.isEmpty(imgUrl)) {
            // Glide decodes the remote image to a Bitmap and delivers it to onResourceReady, which
            // goes through onBitmapReady to shareBitmapAsync.
            Glide.with(AppContext.getInstance())
                    .asBitmap()
                    .load(imgUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> dataSource) {
                            onBitmapReady((Bitmap) resource, dataSource);
                        }

                        public void onBitmapReady(Bitmap result, Transition<? super Bitmap> dataSource) {
                            shareBitmapAsync(result, shareDest, title, desc, webpageUrl, screenWidth);
                        }

                        @Override
                        public void onLoadCleared(Drawable errorDrawable) {

                        }
                    });
        } else {
            // With no imgUrl, the bundled share icon is used so the message still carries a
            // picture.
            Glide.with(AppContext.getInstance())
                    .asBitmap()
                    .load(R.drawable.ic_wechat_share_icon)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> dataSource) {
                            onBitmapReady((Bitmap) resource, dataSource);
                        }

                        public void onBitmapReady(Bitmap result, Transition<? super Bitmap> dataSource) {
                            shareBitmapAsync(result, shareDest, title, desc, webpageUrl, screenWidth);
                        }

                        @Override
                        public void onLoadCleared(Drawable errorDrawable) {

                        }
                    });
        }
    }

    /**
     * Typed counterpart of shareWithUrlAsync, with the same three picture sources. Size limits
     * follow type here instead of whether webpageUrl is empty.
     */
    private void shareTypedWithUrl(String shareDest, String type, String path, String userName, String title, String desc, String webpageUrl, String imgUrl) {
        int screenWidth = ScreenUtils.getScreenWidth(AppContext.getInstance());
        CacheEntry entry = lookupCache(imgUrl);
        if (entry != null && entry.isValid()) {
            try {
                byte[] data = FileUtils.readBytes(entry.file);
                if (TextUtils.equals(type, ShareItemType.image.name())) {
                    if (data.length > 512 * 1024) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        String imagePath = saveBitmapToFile(AppContext.getInstance(), bitmap);
                        sendShareMessageExt(shareDest, type, path, userName, title, desc, webpageUrl, imagePath, null);
                    } else {
                        sendShareMessageExt(shareDest, type, path, userName, title, desc, webpageUrl, null, data);
                    }
                } else if (TextUtils.equals(type, ShareItemType.webpage.name())) {
                    byte[] imageData = compressImageBytes(data, 32 * 1024, screenWidth / 4, screenWidth / 4);
                    sendShareMessageExt(shareDest, type, path, userName, title, desc, webpageUrl, null, imageData);
                } else if (TextUtils.equals(type, ShareItemType.miniProgram.name())) {
                    byte[] imageData = compressImageBytes(data, 128 * 1024, (int) (screenWidth * 0.8), (int) (screenWidth * 0.8));
                    sendShareMessageExt(shareDest, type, path, userName, title, desc, webpageUrl, null, imageData);
                }
            } catch (IOException e) {
            }
        } else if (!TextUtils.isEmpty(imgUrl)) {
            Glide.with(AppContext.getInstance())
                    .asBitmap()
                    .load(imgUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> dataSource) {
                            onBitmapReady((Bitmap) resource, dataSource);
                        }

                        public void onBitmapReady(Bitmap result, Transition<? super Bitmap> dataSource) {
                            shareWithTypeAsync(result, shareDest, type, path, userName, title, desc, webpageUrl, screenWidth);
                        }

                        @Override
                        public void onLoadCleared(Drawable errorDrawable) {

                        }
                    });
        } else {
            Glide.with(AppContext.getInstance())
                    .asBitmap()
                    .load(R.drawable.ic_wechat_share_icon)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> dataSource) {
                            onBitmapReady((Bitmap) resource, dataSource);
                        }

                        public void onBitmapReady(Bitmap result, Transition<? super Bitmap> dataSource) {
                            shareWithTypeAsync(result, shareDest, type, path, userName, title, desc, webpageUrl, screenWidth);
                        }

                        @Override
                        public void onLoadCleared(Drawable errorDrawable) {

                        }
                    });
        }
    }

    /**
     * Expects the keys type, path, userName, imgUrl, title, link (the web page URL) and desc.
     * optString yields "" for any missing key.
     */
    public void shareFromJson(String json, String shareDest) {
        if (!api.isWXAppInstalled()) {
            Toast.makeText(AppContext.getInstance(), R.string.wechat_app_not_installed, Toast.LENGTH_SHORT).show();
            return;
        }
        // These defaults matter: if the JSON fails to parse, every field stays "". The call then
        // goes to shareWithUrlAsync with an empty link, which always produces an image share.
        String imgUrl = "";
        String webpageUrl = "";
        String title = "";
        String desc = "";
        String type = "";
        String path = "";
        String userName = "";

        try {
            JSONObject item = new JSONObject(json);
            type = item.optString("type");
            path = item.optString("path");
            userName = item.optString("userName");
            imgUrl = item.optString("imgUrl");
            title = item.optString("title");
            webpageUrl = item.optString("link");
            desc = item.optString("desc");
        } catch (JSONException e) {
            Log.i("wechat manager", e.getMessage());
        }
        // With no type, the untyped path decides by link alone: empty means an image share,
        // anything else a web page.
        if (TextUtils.isEmpty(type)) {
            shareWithUrlAsync(shareDest, title, desc, webpageUrl, imgUrl);
        } else {
            shareTypedWithUrl(shareDest, type, path, userName, title, desc, webpageUrl, imgUrl);
        }
    }

    /**
     * Resolves the bridge callback stored by bindWechat, then clears the slot, so each stored
     * request is answered at most once. webviewId and callbackId are one shared slot with
     * onMerchantTransferResult and requestMerchantTransfer. A new request overwrites any one still
     * pending.
     */
    public void onOAuthResult(String token, int errCode) {
        if (webviewId != -1 && !TextUtils.isEmpty(callbackId)) {
            JSONObject callbackObj = new JSONObject();
            try {
                if (!TextUtils.isEmpty(token)) {
                    callbackObj.put("token", token);
                }
                callbackObj.put("code", errCode);
            } catch (JSONException e) {
                CrashReporter.getInstance().captureException(e);
            }
            // Only a pending callback with exactly this id is logged; other bind callbacks are
            // answered without a log entry.
            if (TextUtils.equals(callbackId, "requestWechatOAuthToken")) {
                String result = errCode == 0 ? "success" : "failure";
                // 不把授权 token 本身写入埋点
                String maskedToken = TextUtils.isEmpty(token) ? token : "***";
                LogManager.getInstance().logEvent("app_bridge_call", "requestWechatOAuthToken", java.lang.String.format("status=%s&code=%s&token=%s", result, errCode, maskedToken));
            }
            WebViewPool.getInstance().evaluateCallback(callbackId, webviewId, callbackObj.toString());
            webviewId = -1;
            callbackId = null;
        }
    }

    // 打开小程序
    public void launchMiniProgram(String userName, String path, Integer miniProgramType) {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        req.miniprogramType = miniProgramType;
        api.sendReq(req);
    }

    /**
     * Shared tail of the untyped paths. It builds the media object, picks the scene, records it
     * and sends the request.
     */
    private void sendShareMessage(String shareDest, String title, String desc, String webpageUrl, String imgPath, byte[] thumbImage) {
        WXMediaMessage message = new WXMediaMessage();
        message.title = title;
        message.description = desc;

        String transaction;
        if (TextUtils.isEmpty(webpageUrl)) {
            transaction = appendTimestamp("image");
            WXImageObject imageObject = new WXImageObject();
            // Both fields are set when supplied; the image callers pass either a path or bytes,
            // never both.
            if (thumbImage != null && thumbImage.length > 0) {
                imageObject.imageData = thumbImage;
            }
            if (!TextUtils.isEmpty(imgPath)) {
                imageObject.imagePath = imgPath;
            }
            message.mediaObject = imageObject;
        } else {
            transaction = appendTimestamp("webpage");
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = webpageUrl;
            message.mediaObject = webpageObject;
            if (thumbImage != null && thumbImage.length > 0) {
                message.thumbData = thumbImage;
            }
        }

        Integer scene;
        // "timeline" maps to WXSceneTimeline. "appMessage" and any other value, null included, map
        // to WXSceneSession.
        if (TextUtils.equals(shareDest, "timeline")) {
            scene = SendMessageToWX.Req.WXSceneTimeline;
        } else if (TextUtils.equals(shareDest, "appMessage")) {
            scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            scene = SendMessageToWX.Req.WXSceneSession;
        }
        // Recorded before sendReq so a response handler reading getScene sees this share's scene.
        this.scene = scene;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A timestamp suffix makes each transaction distinct, for example "image12345" for millis
        // 12345.
        req.transaction = transaction;
        req.message = message;
        req.scene = scene;
        api.sendReq(req);
    }

    private void sendShareMessageExt(String shareDest, String type, String path, String userName, String title, String desc, String webpageUrl, String imgPath, byte[] imageBytes) {
        WXMediaMessage message = new WXMediaMessage();
        message.title = title;
        message.description = desc;
        // Stays "" for an unrecognised type, and in that case message gets no media object.
        String transaction = "";
        if (TextUtils.equals(type, ShareItemType.image.name())) {
            transaction = appendTimestamp("image");
            WXImageObject imageObject = new WXImageObject();
            if (imageBytes != null && imageBytes.length > 0) {
                imageObject.imageData = imageBytes;
            }
            if (!TextUtils.isEmpty(imgPath)) {
                imageObject.imagePath = imgPath;
            }
            message.mediaObject = imageObject;
        } else if (TextUtils.equals(type, ShareItemType.webpage.name())) {
            transaction = appendTimestamp("webpage");
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = webpageUrl;
            message.mediaObject = webpageObject;
            if (imageBytes != null && imageBytes.length > 0) {
                message.thumbData = imageBytes;
            }
        } else if (TextUtils.equals(type, ShareItemType.miniProgram.name())) {
            // A fixed string with no timestamp, unlike the image and webpage transactions.
            transaction = "miniProgram";
            WXMiniProgramObject miniProgramObject = new WXMiniProgramObject();
            miniProgramObject.webpageUrl = webpageUrl;
            // Always 0 here, whatever value launchMiniProgram might be given elsewhere.
            miniProgramObject.miniprogramType = 0;
            miniProgramObject.userName = userName;
            miniProgramObject.path = path;
            miniProgramObject.withShareTicket = true;
            message.mediaObject = miniProgramObject; // 将分享 miniProgramObj 添加到 message 中
            if (imageBytes != null && imageBytes.length > 0) {
                message.thumbData = imageBytes;
            }
        }
        Integer scene;
        if (TextUtils.equals(shareDest, "timeline")) {
            scene = SendMessageToWX.Req.WXSceneTimeline;
        } else if (TextUtils.equals(shareDest, "appMessage")) {
            scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            scene = SendMessageToWX.Req.WXSceneSession;
        }
        this.scene = scene;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = transaction;
        req.message = message;
        req.scene = scene;
        api.sendReq(req);
    }

    /**
     * Writes the bitmap as JPEG under the app's external files dir in "shareData", named by the
     * current millis. When WeChat supports file sharing, returns a FileProvider content URI and
     * grants com.tencent.mm read access. Otherwise returns the plain absolute path. Returns null
     * when the file cannot be written.
     */
    private String saveBitmapToFile(Context context, Bitmap bitmap) {
        // mkdir creates only the last level; its parent is the app's external files directory.
        String dirName = context.getExternalFilesDir(null) + File.separator + "shareData";
        File dir = new File(dirName);
        if (!dir.exists()) {
            dir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(dir, fileName);
        try {
            // Sentry's factory wraps the stream to instrument the write; the code uses it as an
            // ordinary FileOutputStream.
            FileOutputStream outputStream = SentryFileOutputStream.Factory.create(new FileOutputStream(file), file);
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
            // A failed compress deletes the partial file and returns null, the same outcome as an
            // IOException.
            if (!written) {
                file.delete();
                return null;
            }
        } catch (IOException e) {
            CrashReporter.getInstance().captureException(e);
            file.delete();
            return null;
        }
        // isAvailable always returns true, so only the supported API level decides which form is
        // returned.
        if (isAvailable() && supportsFileShare(AppContext.getInstance())) {
            Uri localPath = FileProvider.getUriForFile(AppContext.getInstance(), "com.mivotra.dejavu.fileprovider", file);
            // Read access for the WeChat package lets it open the content URI handed to it in
            // imagePath.
            context.grantUriPermission("com.tencent.mm", localPath, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return localPath.toString();
        }
        return file.getAbsolutePath();
    }

    /**
     * For null input the result is just the current millis; otherwise the millis are appended, as
     * in "webpage12345".
     */
    private String appendTimestamp(String originString) {
        if (originString == null) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            return originString + System.currentTimeMillis();
        }
    }

    /**
     * Returns data unchanged when it is already within size bytes. Otherwise it decodes the image,
     * downsamples it by an integer factor and re-encodes it until it fits or quality runs out.
     */
    private byte[] compressImageBytes(byte[] data, int size, int maxWidth, int maxHeight) {
        if (data.length > size) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            int oldWidth = bitmap.getWidth();
            int oldHeight = bitmap.getHeight();
            // Width is tested first, and height only when the width fits. For example, width 1080
            // with maxWidth 270 gives scale 4, so decoding yields a quarter of each dimension.
            // Integer division means width 500 with bound 270 gives 1, so no downsampling happens
            // below twice the bound.
            int scale = 1;
            if (oldWidth > maxWidth) {
                scale = oldWidth / maxWidth;
            } else if (oldHeight > maxHeight) {
                scale = oldHeight / maxHeight;
            }
            if (scale != 1) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;
                bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The first attempt is lossless PNG; if that already fits, it is returned as PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            byte[] resultData = outputStream.toByteArray();
            int quality = 100;
            // 逐步降低 JPEG 质量直到不超过 size, 最低到 20
            while (resultData.length > size) {
                if (quality == 10) {
                    break;
                }
                outputStream.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                resultData = outputStream.toByteArray();
                quality -= 10;
            }
            // outputStream still holds the last encoding, the same bytes as resultData.
            return outputStream.toByteArray();
        } else {
            return data;
        }
    }

    /**
     * Returns null while the cache is disabled. Otherwise it returns ImageCache's entry for key,
     * which callers still check with isValid.
     */
    private CacheEntry lookupCache(String key) {
        if (ImageCache.getInstance().isEnabled()) {
            return ImageCache.getInstance().get(key);
        }
        return null;
    }
}
