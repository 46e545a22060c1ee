/*
 * Relays the upgrade download's events to WebviewActivity's dialogs in order: start opens the
 * progress dialog, progress updates it, and finish swaps it for the install prompt. Failure only
 * closes the progress dialog, with no install prompt. Each callback first checks isFinishing, so a
 * closing activity is never handed a dialog.
 */
package com.mivotra.dejavu.upgrade;

import com.alipay.mobileappcommon.biz.rpc.client.upgrade.model.ClientUpgradeRes;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.util.LogUtils;
import com.mpaas.mpaasadapter.api.upgrade.UpgradeDownloadCallback;

/**
 * Progress of the APK download that the upgrade dialog starts: WebviewActivity's progress dialog,
 * then its install prompt (not cancellable for a forced upgrade, 203 and 206).
 */
public class AppDownloadCallback implements UpgradeDownloadCallback {
    private static final String TAG = "AppUpgrade";
    private final WebviewActivity activity;

    public AppDownloadCallback(WebviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart() {
        // A finishing activity must not get a new dialog, so the event is dropped.
        if (activity.isFinishing()) {
            return;
        }
        activity.showDownloadDialog();
    }

    @Override
    public void onDownloadProgress(int percent) {
        if (activity.isFinishing()) {
            return;
        }
        activity.setDownloadProgress(percent);
    }

    @Override
    public void onDownloadFinish(ClientUpgradeRes res, String apkPath) {
        if (activity.isFinishing()) {
            return;
        }
        activity.dismissDownloadDialog();
        // For example, resultStatus 203 passes true and makes a prompt that cannot be cancelled,
        // while 201 passes false.
        activity.showInstallDialog(apkPath, res.resultStatus == 203 || res.resultStatus == 206);
    }

    @Override
    public void onDownloadFailed(Exception e) {
        // Logged before the isFinishing check, so the failure is recorded even when there is no
        // dialog left to close.
        LogUtils.logTagged(TAG, "upgrade download failed: " + e);
        if (activity.isFinishing()) {
            return;
        }
        activity.dismissDownloadDialog();
    }
}
