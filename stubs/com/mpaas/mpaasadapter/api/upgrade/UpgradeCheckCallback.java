/*
 * Stand-in for the mPaaS upgrade API (not served here): the answer of MPUpgrade.checkNewVersion,
 * on the main thread.
 */
package com.mpaas.mpaasadapter.api.upgrade;

import com.alipay.mobileappcommon.biz.rpc.client.upgrade.model.ClientUpgradeRes;

public interface UpgradeCheckCallback {
    void onUpgradeAvailable(ClientUpgradeRes res);

    void onNoUpgrade();

    void onCheckFailed(Exception e);
}
