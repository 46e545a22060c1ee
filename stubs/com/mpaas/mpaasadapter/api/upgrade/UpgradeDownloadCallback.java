/*
 * Stand-in for the mPaaS upgrade API (not served here): the progress of MPUpgrade.update, on the
 * main thread.
 */
package com.mpaas.mpaasadapter.api.upgrade;

import com.alipay.mobileappcommon.biz.rpc.client.upgrade.model.ClientUpgradeRes;

public interface UpgradeDownloadCallback {
    void onDownloadStart();

    void onDownloadProgress(int percent);

    void onDownloadFinish(ClientUpgradeRes res, String apkPath);

    void onDownloadFailed(Exception e);
}
