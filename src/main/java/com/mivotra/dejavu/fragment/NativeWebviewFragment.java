/*
 * Shows a web page in a SafeWebView with a toolbar title, a back button and a progress bar.
 * onCreate reads the URL and a serializable config from the arguments, fills in defaults, and
 * compiles regexes supplied by RouteManager. PageClient uses these regexes: a link on the two own
 * hosts that matches none of them is taken from the WebView and sent through forwardUrl to
 * HomeFragment. A page file input that accepts images goes through a camera-or-album dialog,
 * permission checks and onActivityResult. filePathCallback is the state those paths share; every
 * answer goes through it and clears it afterwards.
 */
package com.mivotra.dejavu.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.talderex.rexxar.Rexxar;
import com.talderex.rexxar.route.RouteManager;
import com.talderex.rexxar.view.SafeWebView;
import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.model.ForwardPayload;
import com.mivotra.dejavu.util.AliyunLogConstants;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.util.PageConfigCallback;
import com.mivotra.dejavu.util.Res;
import com.mivotra.dejavu.util.SentryManager;
import com.mivotra.dejavu.util.WebviewManager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class NativeWebviewFragment extends BaseImmersionFragment {
    /**
     * Bundle keys used by newInstance and read back in onCreate.
     */
    private static final String TARGET_URL = "TARGET_URL";
    private static final String CONFIG = "CONFIG";
    public static final String TAG = NativeWebviewFragment.class.getSimpleName();

    private String targetUrl;
    private NativeWebviewConfig config;

    private SafeWebView webView;
    private ProgressBar progressBar;
    private TextView titleView;
    private FrameLayout toolbarBackBtnLayout;
    private View toolbarView;
    /**
     * Set in onPageFinished and never reset in this class, so after the first finish the progress
     * bar no longer changes.
     */
    private boolean pageFinished;

    /**
     * The pending file-input callback from the WebView. Each path that answers it sets it back to
     * null, so no later call can answer it a second time.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Created on the first camera use and reused after that. cameraUri is the result given back
     * when the camera returns no data.
     */
    private File cameraFile;
    private Uri cameraUri;

    /**
     * Filled once in onCreate. An empty list means every link on the own hosts is forwarded.
     */
    private List<Pattern> urlPatterns = new ArrayList<>();


    /**
     * Packs the URL and config into arguments so that onCreate can restore them after the fragment
     * is recreated.
     */
    public static NativeWebviewFragment newInstance(String url, NativeWebviewConfig config) {
        NativeWebviewFragment fragment = new NativeWebviewFragment();
        Bundle args = new Bundle();
        args.putString(TARGET_URL, url);
        args.putSerializable(CONFIG, config);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Serializable so it can travel in the arguments Bundle. A null useAppUserAgent is turned into
     * false in onCreate.
     */
    public static class NativeWebviewConfig implements Serializable {
        public Boolean useAppUserAgent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            targetUrl = getArguments().getString(TARGET_URL);
            config = (NativeWebviewConfig) getArguments().getSerializable(CONFIG);
            // An empty URL is replaced by a fixed default site address.
            if (targetUrl.isEmpty()) {
                targetUrl = "https://www.bookstore.example";
            }
            if (config == null) {
                config = new NativeWebviewConfig();
            }
            // Gives the Boolean a value so that the unboxing in onCreateView has one when
            // arguments were present.
            if(config.useAppUserAgent == null) {
                config.useAppUserAgent = false;
            }
        }

        LogUtils.debug(TAG, "onCreate : url = " + targetUrl);
        // Each regex string returned is compiled once here, so link checks only have to run
        // matchers. A null or empty list leaves urlPatterns empty.
        List<String> regexList = RouteManager.v().A();
        if (regexList != null && regexList.size() > 0) {
            for (String regex : regexList) {
                Pattern pattern = Pattern.compile(regex);
                urlPatterns.add(pattern);
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_native_webview, container, false);
        toolbarView = root.findViewById(R.id.my_toolbar);
        progressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
        toolbarBackBtnLayout = (FrameLayout) root.findViewById(R.id.toolbar_back_btn_layout);
        titleView = (TextView) root.findViewById(R.id.toolbar_title);

        toolbarBackBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar back button goes back in WebView history when it can, and otherwise
                // calls y().
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                } else {
                    y();
                }
            }
        });

        webView = (SafeWebView) root.findViewById(R.id.native_webView);
        WebSettings settings = webView.getSettings();
        String defaultUserAgent = settings.getUserAgentString();
        String appUserAgent = Rexxar.p();
        // The app agent string is added to the WebView's default one only when useAppUserAgent is
        // true. Otherwise the default is left unchanged.
        String finalUserAgent = defaultUserAgent + " " + appUserAgent;
        if(config.useAppUserAgent) {
            settings.setUserAgentString(finalUserAgent);
        }
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);

        // Both clients are set before loadUrl, so the first page's progress, title and link
        // handling already go through them.
        webView.setWebChromeClient(new ChromeClient());
        webView.setWebViewClient(new PageClient());
        webView.loadUrl(targetUrl);
        return root;
    }


    @Override
    public void initImmersionBar() {
        setupImmersionBarLight(toolbarView);
    }


    @Override
    public boolean j() {
        // Returns true when going back in WebView history consumed the back press, and false so
        // the caller can handle it otherwise.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.debug(TAG, "[onActivityResult]");
        // Only the two file-input request codes are handled. An OK result with no callback waiting
        // is ignored.
        if (resultCode == Activity.RESULT_OK && (requestCode == FILE_CHOOSER_REQ || requestCode == TAKE_CAMERA_PHOTO_REQ)) {
            if (filePathCallback == null) {
                return;
            }
            if (data != null) {
                // RESULT_OK
                Uri[] results = null;
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                // A multi-select pick arrives as ClipData with one Uri per item. If getDataString
                // is set, it replaces that array with a single Uri.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
                // When the camera returns a data intent that carries no Uri, the photo is the file
                // behind cameraUri.
                if (results == null && requestCode == TAKE_CAMERA_PHOTO_REQ) {
                    // the camera wrote the photo to cameraUri
                    filePathCallback.onReceiveValue(new Uri[]{cameraUri});
                } else if (results == null) {
                    filePathCallback.onReceiveValue(new Uri[0]);
                } else {
                    filePathCallback.onReceiveValue(results);
                }
                filePathCallback = null;
            } else if (requestCode == TAKE_CAMERA_PHOTO_REQ) {
                // the camera wrote the photo to cameraUri
                Uri[] results = new Uri[]{cameraUri};
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(results);
                }
                filePathCallback = null;
            } else {
                // A file-chooser OK with no data answers with an empty array.
                filePathCallback.onReceiveValue(new Uri[0]);
                filePathCallback = null;
            }
        } else if (requestCode == FILE_CHOOSER_REQ || requestCode == TAKE_CAMERA_PHOTO_REQ) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(new Uri[0]);
                filePathCallback = null;
            }
        }
    }

    /**
     * These request codes are distinct from the 100 and 102 used for the permission requests in
     * showImageSourceDialog.
     */
    private static final int FILE_CHOOSER_REQ = 104;
    private static final int TAKE_CAMERA_PHOTO_REQ = 105;

    class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress values below 100 make the bar visible if it is hidden. Reaching 100 hides
            // it again.
            if (pageFinished) {
                return;
            }
            if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Empty titles are skipped, so the toolbar keeps the last non-empty title.
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // The callback is stored before anything else. Returning true tells the WebView that
            // this fragment will answer it, through the dialog, an activity result or
            // cancelFileChooser.
            NativeWebviewFragment.this.filePathCallback = filePathCallback;
            if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null) {
                String acceptType = fileChooserParams.getAcceptTypes()[0];
                if (getActivity() == null) {
                    return true;
                }
                if (acceptType.equals("image/*")) {
                    showImageSourceDialog();
                } else {
                    cancelFileChooser();
                }
            } else {
                cancelFileChooser();
            }
            return true;
        }
    }


    class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageFinished = true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.debug(TAG, "[shouldOverrideUrlLoading] : url = " + url);
            Uri uri = Uri.parse(url);
            if (uri != null) {
                // urls on our own hosts that match no route regex are forwarded to the app's pages
                String host = uri.getHost();
                // Only these two hosts are intercepted. Any other host goes to the default
                // handling below.
                if (TextUtils.equals(host, "app.bookstore.example")
                        || TextUtils.equals(host, "www.bookstore.example")) {
                    boolean find = false;
                    for (Pattern pattern : urlPatterns) {
                        Matcher matcher = pattern.matcher(url);
                        // find() matches anywhere in the URL, so a regex does not have to cover
                        // the whole address.
                        if (matcher.find()) {
                            LogUtils.debug(TAG, " url: " + url + " find regex");
                            find = true;
                            break;
                        }
                    }
                    if (!find) {
                        LogUtils.debug(TAG, " url: " + url + " not find regex");
                        // Returning true stops the WebView from loading the URL itself.
                        forwardUrl(url);
                        return true;
                    }
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Looks up the fragment tagged "HOME" in this fragment's manager. A missing one is reported to
     * the error-capture service and null is returned.
     */
    private HomeFragment findHomeFragment() {
        HomeFragment homeFragment = (HomeFragment) getFragmentManager().findFragmentByTag("HOME");
        if (homeFragment == null) {
            SentryManager.getInstance().captureMessage("HomeFragment not found");
        }
        return homeFragment;
    }

    /**
     * Does nothing without HomeFragment. Otherwise it fetches the page config for the URL, and the
     * asynchronous callback logs the click with both URLs. The result of RouteManager.v().C(path)
     * then picks openRoutePage or openWebPage.
     */
    public void forwardUrl(String url) {
        HomeFragment homeFragment = findHomeFragment();
        if (homeFragment == null) {
            return;
        }
        final ForwardPayload forwardPayload = ForwardPayload.build(url);
        WebviewManager.getInstance().fetchPageConfig(forwardPayload,
            new PageConfigCallback() {
                @Override
                public void onPageConfig(final ForwardPayload callbackForwardPayload) {
                    // For example, if targetUrl is "a b" and url is "x=1", the params become
                    // "pageUrl=a%20b&itemUrl=x%3D1".
                    String eventParams = String.format("pageUrl=%s&itemUrl=%s",
                            encodeUrlParam(targetUrl), encodeUrlParam(url)
                    );
                    LogManager.getInstance().logEvent(AliyunLogConstants.WEBVIEW_CONTENT_ITEM_CLICKED, "", eventParams);

                    if (RouteManager.v().C(callbackForwardPayload.path)) {
                        homeFragment.openRoutePage(callbackForwardPayload);
                    } else {
                        homeFragment.openWebPage(callbackForwardPayload);
                    }
                }
            }
        );
    }

    @Override
    public FragmentAnimator k() {
        return new DefaultHorizontalAnimator();
    }

    /**
     * Only '=', ' ' and '&' are escaped, so "x=1&y=2" becomes "x%3D1%26y%3D2". Null or empty input
     * gives "".
     */
    private String encodeUrlParam(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        } else {
            return url.replace("=", "%3D")
                    .replace(" ", "%20")
                    .replace("&", "%26");
        }
    }

    /**
     * Returns null when the fragment is detached. Otherwise it makes a uniquely named file such as
     * JPEG_<timestamp>_<random>.jpg in a "shareData" folder under the app's external files
     * directory.
     */
    private File createImageFile() throws IOException {
        if (getActivity() == null) {
            return null;
        }
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        String storageDir = getActivity().getExternalFilesDir(null) + File.separator + "shareData";
        File fpath = new File(storageDir);
        // mkdir makes only this last folder level, which is enough because the external files
        // directory is its parent.
        if (!fpath.exists()) {
            fpath.mkdir();
        }

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                fpath      /* directory */
        );
        image.getAbsolutePath();
        return image;
    }

    /**
     * An existing cameraFile is reused, so only the first call creates a file. If creating it
     * fails, the file input is answered empty and the camera is not opened.
     */
    private void openCamera(int cameraReq) {
        if (cameraFile == null) {
            try {
                cameraFile = createImageFile(); // create a file to save the image
            } catch (IOException ex) {
                cameraFile = null;
                cancelFileChooser();
                return;
            }
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // from Android N on, the file is shared through the FileProvider
            cameraUri = FileProvider.getUriForFile(getActivity(),
                    getActivity().getPackageName() + ".fileprovider",
                    cameraFile);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            cameraUri = Uri.fromFile(cameraFile); // create a file to save the image
        }
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri); // set the image file name

        // The result comes back through onActivityResult under TAKE_CAMERA_PHOTO_REQ.
        startActivityForResult(takePictureIntent, cameraReq);
    }

    private void openFileChooser(String type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        if (!TextUtils.isEmpty(type)) {
            intent.setType(type);
            if (type.equals("image/*")) {
                intent.addCategory(Intent.CATEGORY_OPENABLE);
            } else if (type.equals("camera/*")) {
                openCamera(TAKE_CAMERA_PHOTO_REQ);
                return;
            }
        } else {
            intent.setType("*/*");
        }
        startActivityForResult(Intent.createChooser(intent, "请选择文件"),
                FILE_CHOOSER_REQ);
    }

    /**
     * Item 0 is the camera and item 1 is the album. If the permission is granted, the matching
     * picker opens. If not, the WebviewActivity hint is shown, the event is logged, and the
     * permission is requested, while filePathCallback stays pending here.
     */
    private void showImageSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(new CharSequence[]
                        {Res.getString(R.string.native_action_camara), Res.getString(R.string.native_action_photo)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() == null) {
                            return;
                        }
                        String readStorage = "android.permission.READ_EXTERNAL_STORAGE";
                        String camera = "android.permission.CAMERA";
                        switch (which) {
                            case 0:// camera
                                if (ContextCompat.checkSelfPermission(getActivity(), camera) == PackageManager.PERMISSION_GRANTED) {
                                    openFileChooser("camera/*");
                                } else {
                                    if (getActivity() instanceof WebviewActivity) {
                                        ((WebviewActivity) getActivity()).showPermissionHint(camera);
                                    }
                                    LogManager.getInstance().logEvent(AliyunLogConstants.CAMERA_PERMISSION_NOT_GRANTED, "", "");
                                    ActivityCompat.requestPermissions(getActivity(),
                                            new String[]{camera},
                                            100);
                                }
                                break;
                            case 1:// photo album
                                if (ContextCompat.checkSelfPermission(getActivity(), readStorage) == PackageManager.PERMISSION_GRANTED) {
                                    openFileChooser("image/*");
                                } else {
                                    if (getActivity() instanceof WebviewActivity) {
                                        ((WebviewActivity) getActivity()).showPermissionHint(readStorage);
                                    }
                                    ActivityCompat.requestPermissions(getActivity(),
                                            new String[]{readStorage},
                                            102);
                                    LogManager.getInstance().logEvent(AliyunLogConstants.READ_EXTERNAL_STORAGE_PERMISSION_NOT_GRANTED, "", "");
                                }
                                break;
                        }

                    }
                });
        // Cancelling the dialog answers the file input with an empty result so the page is not
        // left waiting.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelFileChooser();
            }
        });
        builder.create().show();
    }

    /**
     * Safe to call more than once: with nothing pending it does nothing, and after answering it
     * clears the callback.
     */
    public void cancelFileChooser() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(new Uri[0]);
            filePathCallback = null;
        }
    }
}
