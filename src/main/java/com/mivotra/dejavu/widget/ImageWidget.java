package com.mivotra.dejavu.widget;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.model.ImageParam;
import app.util.AnalyticsEvents;
import app.util.ImagePickerBridge;
import app.util.PermissionUtils;
import com.mivotra.dejavu.util.LogManager;

public class ImageWidget extends BaseWidget {

    @Override
    public String getPath() {
        return "/widget/image";
    }

    /**
     * Picking starts only once both camera and storage permission are granted. Otherwise one
     * missing permission is requested and the event is logged.
     */
    @Override
    public boolean handleUrl(WebView view, String url) {
        if (!matchesPath(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) {
            return false;
        }

        // An absent capture parameter parses as false.
        boolean capture = Boolean.parseBoolean(uri.getQueryParameter("capture"));
        // Integer.parseInt throws NumberFormatException when imageCount is absent or not an
        // integer. This happens before the callback check.
        int imageCount = Integer.parseInt(uri.getQueryParameter("imageCount"));
        String callback = uri.getQueryParameter("callback");
        // A missing callback leaves the URL unclaimed.
        if (TextUtils.isEmpty(callback)) {
            return false;
        }

        ImageParam imageParam = new ImageParam();
        imageParam.capture = capture;
        imageParam.imageCount = imageCount;

        Fragment mFragment = getFragment();
        // Without a live activity the URL is claimed, but nothing happens.
        if (mFragment == null || mFragment.getActivity() == null || mFragment.getActivity().isFinishing())
            return true;
        boolean isCameraPermissionGranted = ContextCompat.checkSelfPermission(mFragment.getContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (isCameraPermissionGranted) {
            boolean isStoragePermissionGranted = ContextCompat.checkSelfPermission(mFragment.getContext(),
                    PermissionUtils.getStoragePermission()) == PackageManager.PERMISSION_GRANTED;
            if (isStoragePermissionGranted) {
                ImagePickerBridge.getInstance().selectImages(imageParam, callback, null);
            } else {
                // The activity records which permission is pending before the request is made.
                if (mFragment.getActivity() instanceof WebviewActivity) {
                    ((WebviewActivity) (mFragment.getActivity())).showPermissionTip("read_image_permission");
                }
                // Request code 102 is for storage and 100 is for camera. Result handling must use
                // the same codes.
                ActivityCompat.requestPermissions(mFragment.getActivity(),
                        new String[]{PermissionUtils.getStoragePermission()},
                        102);
                LogManager.getInstance().logEvent(AnalyticsEvents.readStoragePermissionNotGranted, "", "");
            }
        } else {
            if (mFragment.getActivity() instanceof WebviewActivity) {
                ((WebviewActivity) (mFragment.getActivity())).showPermissionTip(Manifest.permission.CAMERA);
            }
            // Camera is requested first. Storage is checked only after camera is granted.
            ActivityCompat.requestPermissions(mFragment.getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    100);
            LogManager.getInstance().logEvent(AnalyticsEvents.cameraPermissionNotGranted, "", "");
        }

        return true;
    }
}
