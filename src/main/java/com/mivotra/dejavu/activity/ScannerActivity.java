/*
 * Hosts a camera barcode and QR scanner: a CaptureHelper drives the SurfaceView preview and the
 * ViewfinderView overlay, and reports decodes through onResultCallback. A decoded result and a tap
 * on the overlay label both end in returnScanResult, which opens WebviewActivity with the callback
 * URL from the launching intent and a success or failure action, then finishes. onCreate reads the
 * intent extras first, because initUI and setupToolbar both read scanItem. The lifecycle and touch
 * overrides forward to captureHelper, which initUI creates. Camera permission is requested with
 * code 100; after a permanent denial the user is sent to system settings, and
 * pendingPermissionCheck makes onResume ask again on return.
 */
package com.mivotra.dejavu.activity;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.mivotra.dejavu.util.LogManager;
import app.util.AnalyticsEvents;
import app.util.ResourceUtils;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mivotra.dejavu.R;
import com.mivotra.dejavu.model.ScanItem;
import com.gyf.immersionbar.ImmersionBar;
import com.king.zxing.CaptureHelper;
import com.king.zxing.OnCaptureCallback;
import com.king.zxing.ViewfinderView;
import com.google.zxing.Result;
import com.umeng.analytics.MobclickAgent;

public class ScannerActivity extends AppCompatActivity implements OnCaptureCallback, ViewfinderView.OnDejavuLabelClickListener {

    /**
     * Set only after openAppSettings has launched the settings page; onResume consumes it to
     * re-run the permission check once when the user comes back.
     */
    boolean pendingPermissionCheck = false;
    /**
     * Forwarded unchanged as the "callback" extra to WebviewActivity on both success and failure;
     * it stays null when the launching intent has no such extra.
     */
    private String callbackUrl;
    private boolean flashOn;
    private CaptureHelper captureHelper;
    private ViewfinderView viewfinderView;
    private SurfaceView surfaceView;
    /**
     * Parsed from the "scan_item" extra and null when absent, so every read checks it for null
     * first.
     */
    private ScanItem scanItem;

    private void initUI() {
        surfaceView = findViewById(R.id.surfaceView);
        viewfinderView = findViewById(R.id.viewfinderView);
        viewfinderView.setDejavuLabelClickListener(this);
        // The label is enabled only when action equals "forSale" exactly; TextUtils.equals also
        // tolerates a null action.
        if (scanItem != null && TextUtils.equals(scanItem.action, "forSale")) {
            viewfinderView.setEnableDejavuLabel(true);
        }

        flashOn = false;
        // The helper is created here, so onResume, onPause, onDestroy and onTouchEvent depend on
        // onCreate having already run initUI.
        captureHelper = new CaptureHelper(this, surfaceView, viewfinderView, null);
        captureHelper.setOnCaptureCallback(this);
        captureHelper.onCreate();

        // flashOn has just been set to false, so continuousScan receives false here.
        captureHelper.vibrate(true)
                .fullScreenScan(false)
                .supportVerticalCode(true)
                .supportLuminanceInvert(true)
                .continuousScan(flashOn);
    }

    @Override
    public boolean onResultCallback(Result result) {
        // The format name (for example QR_CODE) becomes the type and the decoded text becomes the
        // code; when both are non-empty, returnScanResult treats the scan as a success.
        returnScanResult(result.getBarcodeFormat().toString(), result.getText());
        return true;
    }

    @Override
    public void onDejavuLabelClick() {
        // dejavu label clicked: return without a scan result
        returnScanResult("", "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        if ( getIntent() != null) {
            callbackUrl =  getIntent().getStringExtra("callback");
            scanItem = ( getIntent().getParcelableExtra("scan_item"));
        }
        // Extras are read before this point because both initUI and setupToolbar branch on
        // scanItem.
        initUI();
        setupToolbar();
        // If the camera permission is already granted this does nothing, and the preview set up by
        // initUI proceeds.
        requestCameraPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureHelper.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // back button
            case android.R.id.home:
                finish();
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureHelper.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 100 is the request code used in requestCameraPermission; results for other codes are
        // ignored.
        switch (requestCode) {
            case 100:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granted: the scanner needs no further action here.
                    return;
                }

                // 权限请求拒绝，需要判断弹框
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    // 权限已经永久拒绝,提示打开系统权限
                     new AlertDialog.Builder(this).setMessage(R.string.camera_permission_required).setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openAppSettings();
                                }
                            }).setNegativeButton(R.string.cancel,null).show();
                    // Logged only on this branch, so a denial that can still be re-prompted is not
                    // counted.
                    LogManager.getInstance().logEvent(AnalyticsEvents.cameraPermissionPermanentlyDenied,"","");
                }

                break;
            default:
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        captureHelper.onResume();

        // The flag is cleared right after the request, so each visit to settings triggers at most
        // one re-check.
        if (pendingPermissionCheck) {
            requestCameraPermission();
            pendingPermissionCheck = false;
        }
        MobclickAgent.onResume(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the helper first; the value returned is the default handling's.
        captureHelper.onTouchEvent(event);
        return super.onTouchEvent(event);
    }


    /**
     * Both type and code must be non-empty for success. Example: ("QR_CODE", "abc") puts type and
     * code extras, sets action SCAN_BARCODE_SUCCESS and logs "type=QR_CODE&code=abc"; the label
     * click's ("", "") adds neither extra and sends SCAN_BARCODE_FAILURE.
     */
    public void returnScanResult(String type, String code) {
        String act = "";
        Intent intent = new Intent(this, WebviewActivity.class);
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(code)) {
            // successful scan
            intent.putExtra("type", type);
            intent.putExtra("code", code);
            act = "SCAN_BARCODE_SUCCESS";
            String params = String.format("type=%s&code=%s", type, code);
            LogManager.getInstance().logEvent(AnalyticsEvents.appScanQrcode,"success",params);
        } else {
            // fail scan
            act = "SCAN_BARCODE_FAILURE";
            LogManager.getInstance().logEvent(AnalyticsEvents.appScanQrcode,"failure","");
        }
        intent.putExtra("callback", callbackUrl);
        intent.putExtra("action", act);

        startActivity(intent);

        // Finishing removes the scanner from the back stack, so going back from the web page does
        // not reopen the camera.
        finish();
    }

    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 尚未获得相机权限
            LogManager.getInstance().logEvent(AnalyticsEvents.cameraPermissionNotGranted,"","");
            // The request code must match the case handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    100);
        }
    }

    /**
     * open the app's system settings page
     */
    public void openAppSettings() {
        // Skips launching settings when the activity is already closing.
        if (isFinishing()) {
            return;
        }

        try {

            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Builds a "package:" URI for this app so the settings screen opens on this app's
            // detail page.
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
            // Set only after startActivity returns; if it throws, the flag stays false and
            // onResume does not re-ask.
            pendingPermissionCheck = true;
        } catch(Exception e) {

        }

    }

    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        FrameLayout backButtonLayout = (FrameLayout) findViewById(R.id.toolbar_back_btn_layout);
        ImageView backButton = (ImageView) findViewById(R.id.toolbar_back_btn);
        FrameLayout titleIconLayout = (FrameLayout) findViewById(R.id.toolbar_title_icon_layout);
        TextView tvTitle = (TextView) findViewById(R.id.toolbar_title);
        // A title is shown only when scanItem carries a non-empty one; otherwise the title view is
        // removed from layout.
        if (scanItem != null && !TextUtils.isEmpty(scanItem.title)) {
            // set custom title
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(scanItem.title);
            tvTitle.setTextColor(ResourceUtils.getColor(R.color.white));

        } else {
            tvTitle.setVisibility(View.GONE);
        }
        // hide title icon
        titleIconLayout.setVisibility(View.GONE);
        backButton.setColorFilter(ResourceUtils.getColor(R.color.white));
        // The custom back area closes the screen the same way the home menu item does in
        // onOptionsItemSelected.
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Fits the toolbar beneath a tinted status bar with light icons and a transparent
        // navigation bar.
        ImmersionBar.with(this)
                .titleBar(toolbar)
                .statusBarColor(R.color.transparent20)
                .transparentNavigationBar()
                .statusBarDarkFont(false)
                .keyboardEnable(false)
                .init();
    }
}
