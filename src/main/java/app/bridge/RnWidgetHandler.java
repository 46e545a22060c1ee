/*
 * Sends URLs on the RN widget path to a native feature named by the "module" query parameter.
 * Options come from a JSON "data" parameter holding callback, properties and directToWechat.
 * "BarcodeScanner" checks camera permission and, when it is granted, starts the scanner activity
 * with the parsed scan item and callback. "SocialShare" parses share items and hands them to the
 * hosting activity after a half-second delay on the main thread. Unknown or empty modules return
 * false, so the URL is not claimed.
 */
package app.bridge;

import app.fragment.WebviewFragment;
import app.util.AnalyticsEvents;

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
import com.mivotra.dejavu.model.ScanItem;
import com.mivotra.dejavu.model.share.ShareItems;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.widget.BaseWidget;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class RnWidgetHandler extends BaseWidget {

    @Override
    public boolean handleUrl(WebView view, String url) {
        if(!matchesPath(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String module = uri.getQueryParameter("module");
        String data = uri.getQueryParameter("data");

        String properties = "";
        String callback = "";
        boolean directToWechat = false;

        try {
            // A null data parameter becomes an empty string, which JSONObject rejects with
            // JSONException, so all three options keep their defaults. The opt methods give "" or
            // false for keys that are absent.
            JSONObject dataJson = new JSONObject(data == null ? "" : data);
            callback = dataJson.optString("callback");
            properties = dataJson.optString("properties");
            directToWechat = dataJson.optBoolean("directToWechat");
        } catch (JSONException e) {
            // malformed data: keep the empty defaults
        }

        if(!TextUtils.isEmpty(module)) {
            WebviewFragment fragment = getFragment();
            switch (module) {
                case "BarcodeScanner":
                    // Scanning goes ahead only when the fragment is ready and its activity is
                    // still alive. Otherwise the break leads to returning true with no scan.
                    if(isFragmentReady(fragment) && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                        LogManager.getInstance().logEvent(AnalyticsEvents.appScanQrcode, "begin", "");
                        // Without camera permission, permission is requested and the scan is
                        // dropped for this URL. Nothing in this method starts it again once access
                        // is granted.
                        if (ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            if (fragment.getActivity() instanceof WebviewActivity) {
                                ((WebviewActivity) fragment.getActivity()).showPermissionTip(Manifest.permission.CAMERA);

                            }
                            LogManager.getInstance().logEvent(AnalyticsEvents.appScanQrcode, "camera_not_granted", "");
                            ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{Manifest.permission.CAMERA}, 107);

                            break;
                        }

                        Intent intent = new Intent(fragment.getActivity(), ScannerActivity.class);
                        // properties is a JSON string turned into a ScanItem; an empty string
                        // gives a null extra.
                        intent.putExtra("scan_item",
                                new Gson().fromJson(properties, ScanItem.class));
                        intent.putExtra("callback", callback);
                        fragment.getActivity().startActivity(intent);
                    }
                    break;
                case "SocialShare":
                    // Empty properties make Gson return null, and the URL is still reported as
                    // handled.
                    ShareItems shareItems = new Gson().fromJson(properties, ShareItems.class);
                    if (shareItems == null) {
                        return true;
                    }
                    shareItems.callback = callback;
                    shareItems.directToWechat = directToWechat;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment is fetched again because it can change or stop being
                            // ready during the 500 ms delay.
                            WebviewFragment fragment = getFragment();
                            if(shareItems != null && isFragmentReady(fragment)) {
                                if(fragment.getActivity() != null) {
                                    ((WebviewActivity) fragment.getActivity()).share(shareItems);
                                }
                            }
                        }
                    }, 500);
                    break;
                default:
                    // An unrecognised module name leaves the URL unhandled.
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
