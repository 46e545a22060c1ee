/*
 * Stand-in for the mPaaS upgrade check's answer (not served here). resultStatus: 202 an upgrade,
 * 203 a forced upgrade, 204 an upgrade of several packages, 206 a forced full upgrade; any other
 * value means no new version. guideMemo is the text shown to the user, downloadURL the APK.
 */
package com.alipay.mobileappcommon.biz.rpc.client.upgrade.model;

import org.json.JSONObject;

public class ClientUpgradeRes {
    public int resultStatus;
    public String guideMemo;
    public String downloadURL;
    public String newestVersion;

    /** Reads the answer of the upgrade URL: {"resultStatus":202,"guideMemo":"…","downloadURL":"…","newestVersion":"…"}. */
    public static ClientUpgradeRes fromJson(String json) throws org.json.JSONException {
        JSONObject object = new JSONObject(json);
        ClientUpgradeRes res = new ClientUpgradeRes();
        res.resultStatus = object.optInt("resultStatus", 0);
        res.guideMemo = object.optString("guideMemo", "");
        res.downloadURL = object.optString("downloadURL", "");
        res.newestVersion = object.optString("newestVersion", "");
        return res;
    }

    public boolean hasNewVersion() {
        return resultStatus == 202 || resultStatus == 203 || resultStatus == 204 || resultStatus == 206;
    }

    public boolean isForce() {
        return resultStatus == 203 || resultStatus == 206;
    }
}
