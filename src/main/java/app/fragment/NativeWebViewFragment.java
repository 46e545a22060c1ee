/*
 * Hosts a web page in a fragment with a toolbar, a progress bar and a title taken from the page.
 * newInstance packs the URL and a Config into the arguments. onCreate reads them, fills in
 * defaults and compiles the route whitelist into patternList, and onCreateView configures the
 * WebView and loads the URL. UrlInterceptClient keeps whitelisted links on the two own-site hosts
 * inside this WebView and hands every other link on those hosts to handleForwardUrl, which pushes
 * or replaces a page on the home fragment. File inputs start in
 * ProgressChromeClient.onShowFileChooser, which stores filePathCallback; the picker or camera then
 * runs, and onActivityResult or cancelFileChooser must answer that callback and clear it.
 */
package app.fragment;

import com.talderex.rexxar.DebugLogger;
import app.util.AnalyticsEvents;
import app.util.CrashReporter;
import com.mivotra.dejavu.util.PageConfigCallback;
import com.mivotra.dejavu.util.LogManager;
import app.util.ResourceUtils;
import com.mivotra.dejavu.util.LogUtils;
import app.util.WebViewPool;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.talderex.rexxar.view.SafeWebView;
import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.model.ForwardPayload;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NativeWebViewFragment extends ImmersiveFragment {
    public static final String TAG = "i";
    private static final String TARGET_URL = "TARGET_URL";
    private static final String CONFIG_OBJ = "CONFIG";
    private ProgressBar progressBar;
    /**
     * Set by the first onPageFinished and not cleared anywhere in this class, so once the first
     * page finishes, progress updates stop moving the bar, including for later navigations.
     */
    private boolean pageFinished;
    private SafeWebView webView;
    private String targetUrl;
    private View toolbar;
    /**
     * Upload callback handed over by onShowFileChooser; it is held until onActivityResult or
     * cancelFileChooser answers it and sets it back to null.
     */
    private ValueCallback filePathCallback;
    /**
     * Created on the first camera launch and then reused, so repeated captures in this fragment
     * write to the same file.
     */
    private File cameraFile;
    private String cameraFilePath;
    private FrameLayout backButtonLayout;
    private FrameLayout titleIconLayout;
    private TextView titleView;
    /**
     * FileProvider URI for cameraFile; onActivityResult falls back to it when the camera returns
     * no data URI.
     */
    private Uri cameraUri;
    /**
     * Whitelist regexes compiled in onCreate; a URL on the own-site hosts stays in this WebView if
     * any of them finds a match anywhere in it.
     */
    private List<Pattern> patternList = new ArrayList<>();
    private Config config;

    /**
     * Returns null when the fragment is detached; otherwise it creates a JPEG temp file in a
     * shareData folder under the app's external files directory and records its path.
     */
    private File createImageFile() throws IOException {
        if (getActivity() == null) {
            return null;
        }
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        String dir = getActivity().getExternalFilesDir(null) + File.separator + "shareData";
        File tmpDir = new File(dir);
        if (!tmpDir.exists()) {
            tmpDir.mkdir();
        }
        // createTempFile adds a random part between the JPEG_yyyyMMdd_HHmmss_ prefix and .jpg, so
        // two captures in the same second still get distinct files.
        File image = File.createTempFile(imageFileName, ".jpg", tmpDir);

        cameraFilePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Percent-encodes only =, space and &, so a URL can sit as a single value in the
     * pageUrl=...&itemUrl=... analytics string; e.g. a?x=1&y=2 becomes a?x%3D1%26y%3D2. Null or
     * empty input gives an empty string.
     */
    private String escapeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        return url.replace("=", "%3D").replace(" ", "%20").replace("&", "%26");
    }

    /**
     * Looks up the fragment tagged HOME through this fragment's manager; a miss is reported to the
     * crash reporter and null is returned, so callers must check for it.
     */
    private HomeFragment getHomeFragment() {
        HomeFragment fragment = (HomeFragment) getFragmentManager().findFragmentByTag("HOME");
        if (fragment == null) {
            CrashReporter.getInstance().captureMessage("HomeFragment not found");
        }
        return fragment;
    }

    /**
     * URL and Config go into the arguments bundle so they survive fragment recreation; Config is
     * Serializable so that putSerializable can store it.
     */
    public static NativeWebViewFragment newInstance(String url, Config config) {
        NativeWebViewFragment fragment = new NativeWebViewFragment();
        Bundle args = new Bundle();
        args.putString(TARGET_URL, url);
        args.putSerializable(CONFIG_OBJ, config);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Aims the capture intent at a FileProvider URI for cameraFile, so the camera app writes the
     * full image there. If the file can't be created, the pending upload is answered empty so the
     * page is not left waiting.
     */
    private void launchCamera(int requestCode) {
        if (cameraFile == null) {
            try {
                cameraFile = createImageFile();
            } catch (IOException e) {
                cancelFileChooser();
                return;
            }
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority is the package name plus .fileprovider; FileProvider only resolves it if a
        // provider with exactly that authority is declared.
        cameraUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", cameraFile);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Offers camera at index 0 and gallery at index 1; cancelling the dialog answers the pending
     * upload with no files.
     */
    private void showChooserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setItems(new CharSequence[]{ResourceUtils.getString(R.string.native_action_camara), ResourceUtils.getString(R.string.native_action_photo)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() == null) return;
                        switch (which) {
                            case 0:
                                // Without the camera permission, a tip is shown when the host is
                                // WebviewActivity, the denial is logged, and the permission is
                                // requested with code 108; the upload callback stays pending on
                                // this path.
                                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                    openFileChooser("camera/*");
                                } else {
                                    if (getActivity() instanceof WebviewActivity) {
                                        ((WebviewActivity) getActivity()).showPermissionTip(Manifest.permission.CAMERA);
                                    }
                                    LogManager.getInstance().logEvent(AnalyticsEvents.cameraPermissionNotGranted, "", "");
                                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 108);
                                }
                                break;
                            case 1:
                                openFileChooser("image/*");

                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelFileChooser();
                    }
                });
        builder.create().show();
    }

    class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (pageFinished) {
                return;
            }
            // Shows the bar when a load starts and hides it at 100; e.g. 30 reveals it at 30%, and
            // 100 fills the bar and then hides it.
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
            // An empty title leaves the previous toolbar text in place.
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            }
        }

        public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            NativeWebViewFragment.this.filePathCallback = filePathCallback;
            if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null) {
                String[] accepts = fileChooserParams.getAcceptTypes();
                String accept = accepts[0];
                if (getActivity() == null) {
                    return true;
                }
                if (accept.equals("image/*")) {
                    showChooserDialog();
                } else {
                    NativeWebViewFragment.this.openFileChooser(accept);
                }
            }
            return true;
        }
    }

    class UrlInterceptClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Marks the first load as done so that ProgressChromeClient stops touching the bar.
            pageFinished = true;
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.logTagged(TAG, "[shouldOverrideUrlLoading] : url = " + url);
            Uri uri = Uri.parse(url);
            if (uri != null) {
                String host = uri.getHost();
                // Own-site links load here only when whitelisted; the rest are forwarded to the home page stack
                if (TextUtils.equals(host, "app.bookshop.example")
                        || TextUtils.equals(host, "www.bookshop.example")) {
                    // find() searches anywhere in the URL, so a regex need not cover the whole
                    // string; with an empty patternList, every own-site link is forwarded.
                    for (Pattern pattern : patternList) {
                        Matcher matcher = pattern.matcher(url);
                        if (matcher.find()) {
                            LogUtils.logTagged(TAG, " url: " + url + " find regex");
                            return super.shouldOverrideUrlLoading(view, url);
                        }
                    }
                    LogUtils.logTagged(TAG, " url: " + url + " not find regex");
                    handleForwardUrl(url);
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Builds a ForwardPayload from the link and lets WebViewPool configure it. In the callback,
     * the click is logged with both URLs escaped; the home fragment then replaces its page when
     * the route path matches a root path and pushes a new page otherwise. Nothing happens when the
     * home fragment is missing.
     */
    public void handleForwardUrl(String url) {
        final HomeFragment homeFragment = getHomeFragment();
        if (homeFragment == null) {
            return;
        }
        ForwardPayload payload = ForwardPayload.build(url);
        WebViewPool instance = WebViewPool.getInstance();
        instance.configPage(payload, new PageConfigCallback() {
            @Override
            public void onForwardPayload(ForwardPayload forward) {
                String params = String.format("pageUrl=%s&itemUrl=%s", escapeUrl(targetUrl), escapeUrl(url));
                LogManager.getInstance().logEvent(AnalyticsEvents.webviewContentItemClicked, "", params);
                if (com.talderex.rexxar.route.RouteManager.getInstance().isRootPathMatch(forward.path)) {
                    homeFragment.replacePage(forward);
                }else {
                    homeFragment.pushPage(forward);
                }
            }
        });
    }

    public void openFileChooser(String acceptType) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);

        if (!TextUtils.isEmpty(acceptType)) {
            i.setType(acceptType);

            if (acceptType.equals("image/*")) {
                i.addCategory(Intent.CATEGORY_OPENABLE);
            } else if (acceptType.equals("camera/*")) {
                launchCamera(105);
                return;
            }
        } else {
            i.setType("*/*");
        }

        startActivityForResult(Intent.createChooser(i, "请选择文件"), 104);
    }

    /**
     * Answers a pending upload with an empty array, which ends the page's file input without a
     * file. Clearing the callback keeps it from being answered twice.
     */
    public void cancelFileChooser() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(new Uri[0]);
            filePathCallback = null;
        }
    }

    /**
     * Consumes back while the WebView has history; returning false lets the host handle back
     * itself.
     */
    @Override
    public boolean onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return new DefaultHorizontalAnimator();
    }

    /**
     * Only codes 104 and 105 are handled. On success, the ClipData items become the result, but a
     * data string, when present, replaces them; e.g. a single gallery pick yields the one URI from
     * getDataString. Any other result code answers empty, and each handled branch clears the
     * callback after answering.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.logTagged(TAG, "[onActivityResult]");
        if (resultCode == android.app.Activity.RESULT_OK) {
            if (requestCode == 104 || requestCode == 105) {
                if (filePathCallback != null) {
                    Uri[] result = null;
                    if (data != null) {
                        String dataString = data.getDataString();
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            result = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                result[i] = item.getUri();
                            }
                        }
                        if (dataString != null) {
                            result = new Uri[]{Uri.parse(dataString)};
                        }
                    }

                    if (result == null && requestCode == 105) {
                        // A camera writing to EXTRA_OUTPUT can return no data, or data without a
                        // URI. In that case the pre-granted cameraUri is the result.
                        result = new Uri[]{cameraUri};
                    }
                    if (result == null) {
                        filePathCallback.onReceiveValue(new Uri[0]);
                    } else {
                        filePathCallback.onReceiveValue(result);
                    }
                    filePathCallback = null;
                }
            }
        }
        else {
            if ((requestCode == 104 || requestCode == 105) && filePathCallback != null) {
                filePathCallback.onReceiveValue(new Uri[0]);
                filePathCallback = null;
            }
        }
    }

    /**
     * Fills in defaults: an empty URL becomes the site's home page, a missing Config is created,
     * and a null appendUserAgent becomes false so onCreateView can unbox it. An invalid whitelist
     * regex makes Pattern.compile throw PatternSyntaxException here.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            targetUrl = getArguments().getString(TARGET_URL);
            config = (Config) getArguments().getSerializable(CONFIG_OBJ);
            if (targetUrl.isEmpty()) {
                targetUrl = "https://www.bookshop.example";
            }
            if (config == null) {
                config = new Config();
            }
            if (config.appendUserAgent == null) {
                config.appendUserAgent = false;
            }
        }
        LogUtils.logTagged(TAG, "onCreate : url = " + targetUrl);
        List urlList = com.talderex.rexxar.route.RouteManager.getInstance().getWebUrlWhitelist();
        if (urlList != null && urlList.size() > 0) {
            for (Iterator iterator = urlList.iterator(); iterator.hasNext(); ) {
                String regex = (String) iterator.next();
                Pattern pattern = Pattern.compile(regex);
                patternList.add(pattern);
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_native_webview, container, false);

        toolbar = rootView.findViewById(R.id.my_toolbar);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        backButtonLayout = rootView.findViewById(R.id.toolbar_back_btn_layout);
        titleView = rootView.findViewById(R.id.toolbar_title);
        titleIconLayout = rootView.findViewById(R.id.toolbar_title_icon_layout);
        // Steps back through WebView history first and pops the fragment only when no history is
        // left.
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    pop();
                }
            }
        });
        titleIconLayout.setVisibility(View.GONE);

        webView = rootView.findViewById(R.id.native_webView);
        WebSettings settings = webView.getSettings();
        // The suffix is appended to the default agent string only when the Config asks for it.
        String ua = settings.getUserAgentString() + " " + DebugLogger.getUserAgentSuffix();
        if (config.appendUserAgent) {
            settings.setUserAgentString(ua);
        }
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        // Both clients are attached before loadUrl, so the very first load already reports
        // progress and has its links intercepted.
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new UrlInterceptClient());
        webView.loadUrl(targetUrl);
        return rootView;
    }



    @Override
    public void initImmersionBar() {
        setupTitleBar(toolbar);
    }

    /**
     * Serializable so it can travel in the fragment arguments; the boxed Boolean allows null,
     * which onCreate turns into false.
     */
    public static class Config implements Serializable {
        public Boolean appendUserAgent;
    }
}
