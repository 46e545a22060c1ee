/*
 * Runs native features requested by "/widget/rn" URLs, choosing one by the "module" query
 * parameter and reading a JSON "data" parameter for callback, properties and directToWechat.
 * "SocialShare" turns properties into ShareItems and, for a logged-in user, hands them to
 * WebviewActivity.share after 500 ms on the main thread. "BarcodeScanner" checks the activity and
 * login, then either requests camera permission or starts ScannerActivity with a ScanItem and the
 * callback. A missing or unknown module returns false.
 */
package com.mivotra.dejavu.widget;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivotra.dejavu.activity.ScannerActivity;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.fragment.WebviewFragment;
import com.mivotra.dejavu.model.ScanItem;
import com.mivotra.dejavu.model.share.ShareItems;
import com.mivotra.dejavu.util.AliyunLogConstants;
import com.mivotra.dejavu.util.AuthManager;
import com.mivotra.dejavu.util.LogManager;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class RnWidget extends BaseWidget {

    @Override
    public boolean handleUrl(WebView view, String url) {
        if (!matchesPath(url)) return false;

        Uri uri = Uri.parse(url);
        String module = uri.getQueryParameter("module");
        String data = uri.getQueryParameter("data");
        String callback = "";
        String properties = "";
        boolean directToWechat = false;

        try {
            // A missing data parameter becomes "", which throws JSONException; the catch leaves
            // callback and properties as "" and directToWechat false. Absent keys also give "" and
            // false through optString and optBoolean.
            JSONObject dataJSON = new JSONObject(data == null ? "" : data);
            callback = dataJSON.optString("callback");
            properties = dataJSON.optString("properties");
            directToWechat = dataJSON.optBoolean("directToWechat");
        } catch (JSONException e) {
        }

        if (!TextUtils.isEmpty(module)) {
            WebviewFragment webviewFragment = getFragment();
            switch (module) {
                case "SocialShare":
                    // Gson returns null for empty input, so a share request without properties is
                    // consumed with no action.
                    final ShareItems shareItems = new Gson().fromJson(properties, ShareItems.class);

                    if (null == shareItems) {
                        return true;
                    }

                    // If user is not logged in, jump to login page.
                    if (!AuthManager.getInstance().isLoggedIn()) {
                        if (isFragmentReady(webviewFragment)) {
                            webviewFragment.loadLoginPage();
                        }
                        return true;
                    }

                    shareItems.callback = callback;
                    shareItems.directToWechat = directToWechat;

                    // The fragment is looked up again inside run because the one read 500 ms
                    // earlier may no longer be ready.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WebviewFragment webviewFragment = getFragment();
                            if (null != shareItems
                                    && isFragmentReady(webviewFragment)
                                    && webviewFragment.getActivity() != null) {
                                ((WebviewActivity) webviewFragment.getActivity()).share(shareItems);
                            }
                        }
                    }, 500);
                    // The URL counts as handled at once, before the delayed share runs.
                    return true;
                case "BarcodeScanner":
                    // A missing or finishing activity leaves nothing to launch from, so the
                    // request is dropped but still consumed.
                    if (!isFragmentReady(webviewFragment)
                            || webviewFragment.getActivity() == null
                            || webviewFragment.getActivity().isFinishing()) {
                        return true;
                    }

                    // If user is not logged in, jump to login page.
                    if (!AuthManager.getInstance().isLoggedIn()) {
                        webviewFragment.loadLoginPage();
                        return true;
                    }

                    LogManager.getInstance().logAction(AliyunLogConstants.APP_SCAN_QRCODE, "begin", "");
                    // Without camera permission the scanner is not started on this call; only the
                    // request with code 107 is made, after telling WebviewActivity which
                    // permission is being asked for.
                    if (ContextCompat.checkSelfPermission(webviewFragment.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        if (webviewFragment.getActivity() instanceof WebviewActivity) {
                            ((WebviewActivity) webviewFragment.getActivity()).onPermissionRequested(Manifest.permission.CAMERA);
                        }
                        LogManager.getInstance().logAction(AliyunLogConstants.APP_SCAN_QRCODE, "camera_not_granted", "");
                        ActivityCompat.requestPermissions(webviewFragment.getActivity(), new String[]{Manifest.permission.CAMERA}, 107);
                    } else {
                        Intent intent = new Intent(webviewFragment.getActivity(), ScannerActivity.class);
                        // properties is parsed the same way as for sharing, so empty properties
                        // put a null scan_item extra.
                        intent.putExtra("scan_item", new Gson().fromJson(properties, ScanItem.class));
                        intent.putExtra("callback", callback);
                        webviewFragment.getActivity().startActivity(intent);
                    }
                    break;
                // An unknown module returns false even though the path matched.
                default:
                    return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public String getPath() {
        return "/widget/rn";
    }
}
