/*
 * Runs a camera barcode scan and hands the outcome to WebviewActivity. onCreate reads the
 * "callback" and "scan_item" extras, builds the scanner and toolbar from them, then asks for the
 * camera permission if it is missing. The resume, pause, destroy and touch callbacks all go to the
 * same scanner object. A decoded result from a(ScanResult), or the empty n() path, ends in
 * returnResult, which opens WebviewActivity with a success or failure action and closes this
 * screen. If the permission is refused and the system will no longer ask, a dialog offers app
 * settings, and returnFromSettings makes onResume ask again on return.
 */
package com.mivotra.dejavu.activity;

import decode.ScanResult;

import util.EventNames;
import util.EventTracker;
import util.ResourceHelper;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivotra.dejavu.AppResources;
import com.mivotra.dejavu.model.ScanItem;
import com.gyf.immersionbar.ImmersionBar;
import com.king.zxing.ViewfinderView;
import com.king.zxing.j_2;
import com.king.zxing.o_2;
import com.umeng.analytics.MobclickAgent;

public class OldScannerActivity extends AppCompatActivity implements o_2, ViewfinderView.b_2 {

    /**
     * Built in initUI during onCreate; onResume, onPause, onDestroy and onTouchEvent all call it,
     * so it must exist before any of them run.
     */
    private j_2 cameraScan;
    private SurfaceView surfaceView;
    private ViewfinderView viewfinderView;
    /**
     * Set to false in initUI and passed to the last chained call there; nothing else in this class
     * changes it.
     */
    private boolean torchOn;
    /**
     * Taken from the "callback" extra and passed on unchanged to WebviewActivity; null when the
     * intent has no such extra.
     */
    private String callbackUrl;
    /**
     * Taken from the "scan_item" extra and may be null; its action decides the viewfinder label
     * and its title decides the toolbar title.
     */
    private ScanItem scanItem;
    /**
     * Set only after the settings screen has been started, and cleared by onResume once it has
     * asked for the permission again.
     */
    boolean returnFromSettings = false;


    private void initUI() {
        surfaceView = findViewById(AppResources.id.surfaceView);
        viewfinderView = findViewById(AppResources.id.viewfinderView);
        viewfinderView.setDejavuLabelClickListener(this);
        // Only the "forSale" action turns the label on; a null scanItem or any other action leaves
        // the viewfinder's default.
        if (scanItem != null && TextUtils.equals(scanItem.action, "forSale")) {
            viewfinderView.setEnableDejavuLabel(true);
        }
        torchOn = false;
        cameraScan = new j_2(this, surfaceView, viewfinderView, null);
        cameraScan.I(this);
        cameraScan.y();
        cameraScan.M(true)
                .m(false)
                .K(true)
                .J(true)
                .h(torchOn);

    }

    private void requestCameraPermission() {
        // Asks only when the camera is not granted; request code 100 must match the case handled
        // in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            //返回 -1，弹授权申请窗口
            EventTracker.getInstance().track(EventNames.CAMERA_PERMISSION_REQUEST, "", "");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_scanner_old);
        // Extras are read before initUI and initToolbar because both of them read scanItem.
        if (getIntent() != null) {
            callbackUrl = getIntent().getStringExtra("callback");
            scanItem = getIntent().getParcelableExtra("scan_item");
        }
        initUI();
        initToolbar();
        requestCameraPermission();
    }


    @Override
    protected void onResume() {
        super.onResume();
        cameraScan.D(); // 恢复相机预览和图像分析
        // The flag makes a return from app settings check the permission again; resetting it keeps
        // ordinary resumes from asking, and the request does nothing if access is already granted.
        if (returnFromSettings) {
            requestCameraPermission();
            returnFromSettings = false;
        }
        MobclickAgent.onResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        cameraScan.A(); // 停止相机预览和图像分析
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraScan.z(); // 释放相机资源
    }


    @Override
    public boolean a(ScanResult result) {
        // Passes the format name and decoded text on; returnResult finishes the activity, and this
        // always returns true.
        returnResult(result.getFormat().toString(), result.getText());
        return true;
    }

    /**
     * Succeeds only when both strings are non-empty: type "A" with binary "123" puts both extras,
     * uses SCAN_BARCODE_SUCCESS and tracks "type=A&code=123". If either string is empty, no type
     * or code extras are put and the action stays SCAN_BARCODE_FAILURE.
     */
    public void returnResult(String type, String binary) {
        Intent intent = new Intent(this, WebviewActivity.class);
        String action = "SCAN_BARCODE_FAILURE";
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(binary)) {
            intent.putExtra("type", type);
            intent.putExtra("code", binary);
            action = "SCAN_BARCODE_SUCCESS";
            String extra = String.format("type=%s&code=%s", type, binary);
            EventTracker.getInstance().track(EventNames.SCAN_BARCODE_RESULT, "success", extra);
        } else {
            EventTracker.getInstance().track(EventNames.SCAN_BARCODE_RESULT, "failure", "");
        }
        // The callback and action go out on both paths, so the web view always learns the outcome.
        intent.putExtra("callback", callbackUrl);
        intent.putExtra("action", action);
        startActivity(intent);
        // Closing here means going back from the web view does not return to the scanner.
        finish();

    }

    @Override
    public void n() {
        // Passing two empty strings sends the failure path through returnResult.
        returnResult("", "");
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        cameraScan.E(event); // 设置点击后，自动对焦
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item closes the screen without sending any result.
        switch (item.getItemId()) {
            //返回键
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100: {
                // Empty grantResults is treated as a denial as well, since the request can end
                // without any answer.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    //拒绝授权
                    boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                    // When the system will not show a rationale after a denial, for instance after
                    // the user chose not to be asked again, settings is the only way back;
                    // otherwise nothing is shown.
                    if (!show) {
                        new AlertDialog.Builder(this)
                                .setMessage(AppResources.string.camera_permission_required)
                                .setPositiveButton(AppResources.string.go_to_settings, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openAppSettings();
                                    }
                                })
                                .setNegativeButton(AppResources.string.cancel, null)
                                .show();
                        EventTracker.getInstance().track(EventNames.CAMERA_PERMISSION_DENIED, "", "");
                    }
                }
                break;
            }
            default:
                break;
        }
    }


    /**
     * Shows scanItem's title in white when there is one and hides the title otherwise, hides the
     * right icon, tints the back icon white and makes it close the screen.
     */
    public void initToolbar() {
        Toolbar myToolbar = findViewById(AppResources.id.my_toolbar);
        TextView toolbarTitle;
        FrameLayout toolbarLeftIconLayout;
        ImageView toolbarLeftIcon;
        FrameLayout toolbarRightIconLayout;
        toolbarLeftIconLayout = findViewById(AppResources.id.toolbar_back_btn_layout);
        toolbarLeftIcon = findViewById(AppResources.id.toolbar_back_btn);
        toolbarRightIconLayout = findViewById(AppResources.id.toolbar_title_icon_layout);
        toolbarTitle = findViewById(AppResources.id.toolbar_title);
        if (scanItem != null && !TextUtils.isEmpty(scanItem.title)) {
            toolbarTitle.setVisibility(View.VISIBLE);
            toolbarTitle.setText(scanItem.title);
            toolbarTitle.setTextColor(ResourceHelper.getColor(AppResources.color.white));
        } else {
            toolbarTitle.setVisibility(View.GONE);
        }
        toolbarRightIconLayout.setVisibility(View.GONE);
        toolbarLeftIcon.setColorFilter(ResourceHelper.getColor(AppResources.color.white));
        toolbarLeftIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Lays the toolbar under a translucent status bar with light icons and a transparent
        // navigation bar.
        ImmersionBar.with(this)
                .titleBar(myToolbar)
                .statusBarColor(AppResources.color.transparent20)
                .transparentNavigationBar()
                .statusBarDarkFont(false)
                .keyboardEnable(false)
                .init();
    }

    public void openAppSettings() {
        // Skips the settings screen once this activity is already closing.
        if (isFinishing()) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
            // The flag is set only after startActivity returns; if it throws, the catch ignores it
            // and the flag stays false.
            returnFromSettings = true;
        } catch (Exception e) {
        }
    }

}
