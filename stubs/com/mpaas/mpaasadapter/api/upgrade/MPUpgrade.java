/*
 * Stand-in for the mPaaS upgrade API (not served here). The answer to "is there a new version" is
 * read from the upgrade URL setting (NetworkConfig.setting("upgradeUrl", "")): an empty URL means no
 * new version; otherwise the URL answers with the JSON ClientUpgradeRes reads. update downloads the
 * APK named by the answer into the app's cache and reports progress.
 */
package com.mpaas.mpaasadapter.api.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.mobile.android.security.upgrade.util.UpdateUtils;
import com.alipay.mobile.android.security.upgrade.util.UpgradeConstants;
import com.alipay.mobileappcommon.biz.rpc.client.upgrade.model.ClientUpgradeRes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.util.NetworkConfig;

/**
 * Unlike mPaaS, whose upgrade check asks its release service through the mPaaS RPC gateway, this
 * stub reads the answer over plain HTTP from the upgradeUrl setting. With no URL set it always
 * reports no new version, and each outcome reaches the caller only through the callbacks.
 */
public class MPUpgrade {
    private static final String PREFS = "mpaas_upgrade";
    private static final String KEY_LAST_PROMPT = "last_prompt_time";
    private static final int TIMEOUT_MS = 15000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UpgradeCheckCallback upgradeCallback;
    private long intervalTime = 0;
    private Context appContext;

    public void setUpgradeCallback(UpgradeCheckCallback callback) {
        upgradeCallback = callback;
    }

    /** Least time between two prompts for the same kind of upgrade; forced upgrades always prompt. */
    public void setIntervalTime(long intervalMillis) {
        intervalTime = intervalMillis;
    }

    /** Synchronous: asks the upgrade URL and answers with an UpgradeConstants value. */
    public int fastCheckHasNewVersion() {
        try {
            ClientUpgradeRes res = fetch();
            if (res == null || !res.hasNewVersion()) {
                return UpgradeConstants.NO_NEW_VERSION;
            }
            return UpgradeConstants.HAS_NEW_VERSION;
        } catch (Exception e) {
            return UpgradeConstants.CHECK_FAILED;
        }
    }

    /** Asks the upgrade URL in the background and tells the upgrade callback on the main thread. */
    public void checkNewVersion(Activity activity) {
        appContext = activity.getApplicationContext();
        UpdateUtils.setContext(appContext);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ClientUpgradeRes res = fetch();
                    final boolean prompt = res != null && res.hasNewVersion() && (res.isForce() || intervalPassed());
                    if (prompt) {
                        prefs().edit().putLong(KEY_LAST_PROMPT, System.currentTimeMillis()).apply();
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (upgradeCallback == null) {
                                return;
                            }
                            if (prompt) {
                                upgradeCallback.onUpgradeAvailable(res);
                            } else {
                                upgradeCallback.onNoUpgrade();
                            }
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (upgradeCallback != null) {
                                upgradeCallback.onCheckFailed(e);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /** Downloads the APK of res into the cache in the background; the callback hears each step. */
    public void update(final ClientUpgradeRes res, final UpgradeDownloadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDownloadStart();
                    }
                });
                try {
                    if (appContext == null || res == null || TextUtils.isEmpty(res.downloadURL)) {
                        throw new IOException("nothing to download");
                    }
                    final File apk = new File(appContext.getCacheDir(), "upgrade.apk");
                    download(res.downloadURL, apk, callback);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDownloadFinish(res, apk.getAbsolutePath());
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDownloadFailed(e);
                        }
                    });
                }
            }
        }).start();
    }

    private boolean intervalPassed() {
        long last = prefs().getLong(KEY_LAST_PROMPT, 0);
        return System.currentTimeMillis() - last >= intervalTime;
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The answer of the upgrade URL, or null when no URL is set. */
    private ClientUpgradeRes fetch() throws Exception {
        String upgradeUrl = NetworkConfig.setting("upgradeUrl", "");
        if (TextUtils.isEmpty(upgradeUrl)) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(upgradeUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("upgrade check answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return ClientUpgradeRes.fromJson(out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    private void download(String url, File target, final UpgradeDownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("download answered " + connection.getResponseCode());
            }
            long total = connection.getContentLength();
            long done = 0;
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onDownloadProgress(percent);
                            }
                        });
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
