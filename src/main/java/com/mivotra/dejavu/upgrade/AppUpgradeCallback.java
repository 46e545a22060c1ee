/*
 * Turns the upgrade check's three outcomes into UI or a log line. An available version opens the
 * upgrade dialog on the bound WebviewActivity unless it is finishing. No upgrade and a failed
 * check are only logged under the AppUpgrade tag.
 */
package com.mivotra.dejavu.upgrade;

import com.alipay.mobileappcommon.biz.rpc.client.upgrade.model.ClientUpgradeRes;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.util.LogUtils;
import com.mpaas.mpaasadapter.api.upgrade.UpgradeCheckCallback;

/**
 * Answer of the mPaaS upgrade check: a new version shows WebviewActivity's upgrade dialog.
 */
public class AppUpgradeCallback implements UpgradeCheckCallback {
    private static final String TAG = "AppUpgrade";
    private final WebviewActivity activity;

    public AppUpgradeCallback(WebviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUpgradeAvailable(ClientUpgradeRes res) {
        // Skipped when the activity is closing, so no dialog is attached to a finishing window.
        if (activity.isFinishing()) {
            return;
        }
        activity.showUpgradeDialog(res);
    }

    @Override
    public void onNoUpgrade() {
        LogUtils.logTagged(TAG, "no upgrade to show");
    }

    @Override
    public void onCheckFailed(Exception e) {
        LogUtils.logTagged(TAG, "upgrade check failed: " + e);
    }
}
