/*
 * Wraps the Weibo SDK as a process-wide singleton. init creates and registers the IWBAPI, share
 * picks a text-only or a text-plus-image share, and shareMessage builds the WeiboMultiMessage and
 * sends it. Image shares go through Glide, ShareImageTarget and ShareImageTask, which call
 * compressBitmap when the PNG exceeds the limit and then return to shareMessage. init must run
 * before any share, because api is set nowhere else.
 */
package com.mivotra.dejavu.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import app.util.AppContext;
import app.util.ScreenUtils;

import com.bumptech.glide.Glide;
import com.mivotra.dejavu.model.share.ShareItem;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class WeiboManager {
    public static final String TAG = WeiboManager.class.getSimpleName();

    /**
     * Null until init runs; shareMessage dereferences it.
     */
    private IWBAPI api;

    /**
     * volatile so the double-checked lock in getInstance sees a fully constructed instance.
     */
    private static volatile WeiboManager instance;

    public static WeiboManager getInstance() {
        if(instance == null) {
            synchronized (WeiboManager.class) {
                if(instance == null) {
                    instance = new WeiboManager();
                }
            }
        }
        return instance;
    }

    public IWBAPI getApi() {
        return api;
    }

    public void init(Context context, String appId) {
        AuthInfo authInfo = new AuthInfo(context, appId, "", "");
        IWBAPI iwbApi = WBAPIFactory.createWBAPI(context);
        this.api = iwbApi;
        // api is assigned before registration, so it is non-null whatever outcome is logged here.
        iwbApi.registerApp(context, authInfo, new SdkListener() {
            @Override
            public void onInitSuccess() {
                LogUtils.logTagged(TAG, "weibo onInitSuccess");
            }

            @Override
            public void onInitFailure(Exception e) {
                LogUtils.logTagged(TAG, "weibo onInitFailure");
            }
        });
    }

    /**
     * Shrinks the encoded image toward limit bytes and decodes the result. Input no larger than
     * limit is decoded unchanged, and empty input gives null.
     */
    final Bitmap compressBitmap(byte[] response, int limit, int maxWidth, int maxHeight) {
        byte[] body = response;

        int needCompressSize = limit;
        if (body.length > needCompressSize) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);

            int widthRatio = 1;
            int heightRatio = 1;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Height is only checked when the width already fits, and integer division floors: a
            // width of 4000 with maxWidth 864 gives a ratio of 4.
            if (width > maxWidth) {
                widthRatio = width / maxWidth;
            } else if (height > maxHeight) {
                heightRatio = height / maxHeight;
            }

            // A ratio of 1 means no downsampling, so the first full decode is kept.
            int ratio = Math.max(widthRatio, heightRatio);
            if (ratio != 1) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = ratio;
                // Decodes again from the original bytes with inSampleSize, keeping roughly one
                // pixel in ratio along each side.
                bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(body), null, options);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int quality = 100;
            // PNG ignores quality, so this first pass only measures whether the downsampled image
            // already fits.
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);

            int perCompressRatio = 10;
            // Each pass re-encodes as JPEG at quality 100, 90 and so on. It stops once the bytes
            // fit, or after the pass at 20 because quality then reaches 10. The last output is
            // used even if it is still over limit.
            while (baos.toByteArray().length > needCompressSize && quality != perCompressRatio) {
                baos.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                quality -= perCompressRatio;
            }
            body = baos.toByteArray();
        }


        if (body.length != 0) {
            return BitmapFactory.decodeByteArray(body, 0, body.length);
        }
        return null;
    }

    /**
     * The screen width is read here so the Glide target can pass it on as the downscale bound.
     */
    public void share(Activity activity, ShareItem item) {
        int screenWidth =ScreenUtils.getScreenWidth(AppContext.getInstance());
        if(!TextUtils.isEmpty(item.imgUrl)) {
            Glide.with(AppContext.getInstance())
                    .asBitmap()
                    .load(item.imgUrl)
                    .into(new ShareImageTarget(this, activity, item, screenWidth));
        } else {
            // An empty imgUrl shares the text alone.
            shareMessage(activity, item.text, null);
        }
    }

    /**
     * Either part may be missing: empty text adds no TextObject, and a null bitmap adds no
     * ImageObject.
     */
    public void shareMessage(Activity activity, String text, Bitmap bitmap) {
        WeiboMultiMessage weiboMultiMessage = new WeiboMultiMessage();

        if(!TextUtils.isEmpty(text)) {
            TextObject textObject = new TextObject();
            textObject.text = text;
            weiboMultiMessage.textObject = textObject;
        }

        if(bitmap != null) {
            ImageObject imageObject = new ImageObject();
            imageObject.setImageData(bitmap);
            weiboMultiMessage.imageObject = imageObject;
        }
        // Sends through api, so init must have run first.
        api.shareMessage(activity, weiboMultiMessage, false);
    }
}
