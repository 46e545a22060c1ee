package com.mivotra.dejavu.widget;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.mivotra.dejavu.model.ImageParam;
import app.util.ImagePickerBridge;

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
        // An absent or non-integer imageCount leaves the URL unclaimed, before the callback check.
        int imageCount;
        try {
            imageCount = Integer.parseInt(uri.getQueryParameter("imageCount"));
        } catch (NumberFormatException e) {
            return false;
        }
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
        // The bridge checks camera and storage permission, requests the missing one and keeps the
        // request, which the permission result resumes.
        ImagePickerBridge.getInstance().pickImageFromFragment(imageParam, callback, mFragment.getActivity());

        return true;
    }
}
