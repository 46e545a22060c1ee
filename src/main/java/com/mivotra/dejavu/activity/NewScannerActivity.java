/*
 * Runs a full-screen camera screen with two modes, barcode scanning and photo capture, plus a
 * bottom-sheet grid of gallery images. The launching intent's ScanParam picks the mode, the
 * starting tab, the allowed code formats, the allowed QR hosts and the image size limits. Live
 * camera codes arrive through the a(ScanResult) callback. Album images go one of two ways: in scan
 * mode through Decoder, which yields a list that pickBestCode narrows down; in photo mode through
 * a sampled bitmap handed to ScanManager. An accepted code is submitted to ScanManager and the
 * activity finishes. The layout, the permission panels and the album contents are rebuilt from
 * scanMode, the permission state and the fields frameTop and frameHeight.
 */
package com.mivotra.dejavu.activity;

import common.EventCategory;
import common.EventTracker;
import common.PermissionUtils;
import common.DisplayUtils;
import common.ResourceHelper;
import common.ScanManager;

import codes.BarcodeFormat;
import codes.ScanResult;

import image.InputImage;
import scanning.Decoder;
import barcodes.BarcodeResult;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.mivotra.dejavu.R;
import com.mivotra.dejavu.model.AlbumImage;
import com.mivotra.dejavu.model.ScanParam;
import com.mivotra.dejavu.view.ScannerTabSwitchView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.gyf.immersionbar.ImmersionBar;
import com.king.zxing.ViewfinderView;
import com.king.zxing.j_2;
import com.king.zxing.o_2;
import com.king.zxing.q_2;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity itself implements o_2, and initCamera passes it to the camera object, which is how
 * a(ScanResult) gets connected.
 */
public class NewScannerActivity extends AppCompatActivity implements o_2 {

    /**
     * Read from the "scan_param" extra in onCreate and used from then on without a null check, so
     * the activity needs this extra to start.
     */
    private ScanParam scanParam;
    int screenWidth;
    int screenHeight;
    /**
     * Current top and height of the viewfinder frame in pixels, set by showCaptureLayout or
     * showTorchLayout and possibly changed by their layout listeners. showCameraPermissionDenied
     * reads them to centre its panel on the frame.
     */
    int frameTop;
    int frameHeight;
    private boolean torchOn = false;
    /**
     * True for the barcode-scan tab and false for the photo-capture tab. It decides which controls
     * and tip texts are shown, which path an album image takes, and whether live camera codes are
     * accepted.
     */
    boolean scanMode = false;

    // Camera
    private SurfaceView surfaceView;
    private ViewfinderView viewfinderView;
    private j_2 cameraManager;
    private ImageButton captureButton;
    private ScannerTabSwitchView tabSwitchView;
    private ImageView closeButton;
    private TextView photoTipsView;
    private TextView scanTipsView;
    private ImageView torchButton;
    private LinearLayout cameraPermissionLayout;
    private TextView openCameraPermissionView;
    private TextView cameraPermissionTipsView;
    private LinearLayout photoPermissionLayout;
    private TextView photoPermissionTipsView;
    private TextView openPhotoPermissionView;
    private LinearLayout addMorePhotoLayout;
    private boolean cameraStarted;
    private LinearLayout scanLoadingView;
    private TextView errorView;
    /**
     * A single thread, so photo-mode album decodes run one at a time in the order they were
     * picked.
     */
    private final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
    /**
     * Kept as one instance so showError can cancel the pending hide before it posts a new one.
     */
    private final Runnable hideErrorTask = this::hideErrorView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Album
    private ImageView albumArrow;
    private RecyclerView albumView;
    AlbumAdapter albumAdapter;
    /**
     * True when only partial media access is granted. AlbumAdapter reads it to add the extra "add
     * access" cell at position 0 and to shift image positions by one.
     */
    boolean galleryLimited = false;
    /**
     * Tracks the album sheet state. Camera results are used only while this is true, so codes seen
     * while the sheet is expanded are ignored.
     */
    boolean sheetCollapsed = true;

    /**
     * Set once the settings screen has opened. onResume then rechecks camera and media permissions
     * a single time and clears the flag.
     */
    boolean returningFromSettings = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_new);
        if (getIntent() != null) {
            scanParam = getIntent().getParcelableExtra("scan_param");
        }
        screenWidth = DisplayUtils.screenWidth(this);
        screenHeight = DisplayUtils.screenHeight(this);

        // "scan_and_image" starts on the photo tab unless initialTab is "scan", and "scan" forces
        // scan mode. Any other mode keeps scanMode false, and bindViews then leaves the tab view
        // as the layout set it.
        if (TextUtils.equals(scanParam.mode, "scan_and_image")) {
            if (TextUtils.isEmpty(scanParam.initialTab)) {
                scanMode = false;
            } else {
                scanMode = TextUtils.equals(scanParam.initialTab, "scan");
            }
        } else if (TextUtils.equals(scanParam.mode, "scan")){
            scanMode = true;
        }

        // The order matters. The views must be bound before the camera object is built around
        // them, and the camera object must exist before showTorchLayout or showCaptureLayout,
        // because both call updateScanFrame on it.
        bindViews();
        initCamera();
        if (scanMode) {
            showTorchLayout();
        } else {
            showCaptureLayout();
        }
        initAlbumViews();
        checkCameraPermission();
        // Runs after initAlbumViews because it uses albumAdapter and albumView, which that method
        // creates.
        refreshAlbumState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats on every resume, not only the first, so the D call also follows each onPause A
        // call.
        if (cameraManager != null) cameraManager.D();
        // The user may have changed camera or media permissions in system settings, so both are
        // re-evaluated when coming back from there.
        if (returningFromSettings) {
            checkCameraPermission();
            refreshAlbumState();
            returningFromSettings = false;
        }
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraManager != null) cameraManager.A();
        // Goes through setTorch so that torchOn and the button's selected state stay in step with
        // the torch call.
        if (torchOn) setTorch(false);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        if (cameraManager != null) cameraManager.z();
        // Lets a queued decode finish but accepts no new work once the activity is destroyed.
        decodeExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Clears ScanManager state on back, the same way the close button does, so leaving without
        // a result leaves nothing pending.
        ScanManager.getInstance().reset();
        super.onBackPressed();
    }

    private void bindViews() {
        closeButton = findViewById(R.id.close);
        photoTipsView = findViewById(R.id.scannerPhotoTips);
        scanTipsView = findViewById(R.id.scannerScanTips);
        surfaceView = findViewById(R.id.surfaceView);
        viewfinderView = findViewById(R.id.viewfinderView);
        captureButton = findViewById(R.id.captureButton);
        torchButton = findViewById(R.id.scannerScanTorch);
        cameraPermissionLayout = findViewById(R.id.cameraPermissionLayout);
        openCameraPermissionView = findViewById(R.id.openCameraPermission);
        cameraPermissionTipsView = findViewById(R.id.openCameraPermissionTips);
        photoPermissionLayout = findViewById(R.id.photoPermissionLayout);
        photoPermissionTipsView = findViewById(R.id.openPhotoPermissionTips);
        openPhotoPermissionView = findViewById(R.id.openPhotoPermission);
        scanLoadingView = findViewById(R.id.scanLoadingView);
        errorView = findViewById(R.id.errorView);
        addMorePhotoLayout = findViewById(R.id.addMorePhotoLayout);

        viewfinderView.setIsNewFrameUI(true);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets ScanManager before finishing, so closing returns no result.
                ScanManager.getInstance().reset();
                finish();
            }
        });

        tabSwitchView = findViewById(R.id.tabView);

        // Only the combined mode shows tabs. The bottom margin of 146dp places them above the
        // collapsed album sheet.
        if (TextUtils.equals(scanParam.mode, "scan_and_image")) {
            tabSwitchView.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams mlp = (CoordinatorLayout.LayoutParams) tabSwitchView.getLayoutParams();
            mlp.bottomMargin = (int) DisplayUtils.dpToPx(this, 146);
            tabSwitchView.setLayoutParams(mlp);
            // Index 0 is the photo tab and any other index is the scan tab. The layout is rebuilt
            // first, then the camera permission decides whether the controls or the permission
            // panel show.
            tabSwitchView.setOnTabChangedListener(new ScannerTabSwitchView.TabChangeListener() {
                @Override
                public void onTabChanged(int selectedIndex) {
                    tabSwitchView.setSelectedIndex(selectedIndex);
                    if (selectedIndex == 0) {
                        showCaptureLayout();
                        scanMode = false;
                    } else {
                        showTorchLayout();
                        scanMode = true;
                    }
                    // Repeats the checkCameraPermission check without asking for permission again,
                    // so switching tabs only swaps the visible controls or the panel text.
                    if (ContextCompat.checkSelfPermission(NewScannerActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        showCameraPermissionDenied();
                    } else {
                        cameraPermissionLayout.setVisibility(View.GONE);
                        if (scanMode) {
                            scanTipsView.setVisibility(View.VISIBLE);
                            torchButton.setVisibility(View.VISIBLE);
                        } else {
                            captureButton.setVisibility(View.VISIBLE);
                            photoTipsView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Re-run because the text in the media permission panel depends on scanMode.
                    refreshAlbumState();
                }
            });
            // Syncs the tab view with the scanMode worked out in onCreate, so the tab view shows
            // the starting mode.
            if (scanMode) {
                tabSwitchView.setSelectedIndex(1);
            } else {
                tabSwitchView.setSelectedIndex(0);
            }
        } else if (TextUtils.equals(scanParam.mode, "scan")) {
            tabSwitchView.setVisibility(View.GONE);
        }

        ImmersionBar.with(this)
                .statusBarColor(R.color.transparent)
                .navigationBarColor(R.color.transparent20)
                .fullScreen(true)
                .statusBarDarkFont(false)
                .keyboardEnable(false)
                .init();
    }

    /**
     * Sets up photo mode: the torch is turned off, the capture button and tips are shown, and the
     * frame is drawn with a transparent mask and a full outline. A tapped capture hands the
     * camera's bitmap to onBitmapReady, and a capture failure is silently ignored.
     */
    private void showCaptureLayout() {
        if (torchOn) setTorch(false);
        torchButton.setVisibility(View.GONE);
        scanTipsView.setVisibility(View.GONE);
        captureButton.setVisibility(View.VISIBLE);
        photoTipsView.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) captureButton.getLayoutParams();
        lp.bottomMargin = (int) DisplayUtils.dpToPx(this, 197);
        captureButton.setLayoutParams(lp);
        // Each call sets a new listener in place of the old one, so switching tabs many times does
        // not stack captures.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraManager.L(new q_2() {
                    @Override
                    public void a(Bitmap bitmap) {
                        onBitmapReady(bitmap);
                    }

                    @Override
                    public void onFailure(Exception e) {

                    }
                });
            }
        });
        // The frame takes 285/375 of the screen width. With screenWidth 1080 this is 1080*285/375f
        // = 820.8, so width is 820. The height is a fixed multiple of that width.
        int width = (int) (screenWidth * 285 / 375f);
        int top = (int) DisplayUtils.dpToPx(this, 125);
        int height = (int) (width * 1.1929824561403508f);
        // Saved so that showCameraPermissionDenied can later centre its panel on this frame.
        frameTop = top;
        frameHeight = height;
        setFrameStyle(width, height, top, ResourceHelper.getColor(R.color.transparent), false);
        // The frame is sent to both the viewfinder drawing and the camera object, so the two
        // match.
        updateScanFrame(width, height, top);
        FrameLayout.LayoutParams photoTipsLp = (FrameLayout.LayoutParams) photoTipsView.getLayoutParams();
        photoTipsLp.gravity = Gravity.CENTER_HORIZONTAL;
        // The tips go 20dp below the frame's bottom edge.
        photoTipsLp.topMargin = top + height + (int) DisplayUtils.dpToPx(this, 20);
        photoTipsView.setLayoutParams(photoTipsLp);

        // Runs after the next layout pass, when real view positions are known, to keep at least
        // 20dp between the tips and the capture button.
        viewfinderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int minSpacing = (int) DisplayUtils.dpToPx(NewScannerActivity.this, 20);
                int scanViewBottom = photoTipsView.getBottom();
                int buttonTop = captureButton.getTop();
                // A view that has not been laid out yet reports 0, so no adjustment is made until
                // both positions are real.
                if (buttonTop > 0 && scanViewBottom > 0) {
                    int gap = buttonTop - scanViewBottom;
                    if (gap < minSpacing) {
                        int needReduce = minSpacing - gap;
                        // Photo mode shrinks the frame to make room. If minSpacing is 60px and the
                        // gap is 15px, the frame loses 45px of height and the tips move up with
                        // it.
                        int newHeight = height - needReduce;
                        frameHeight = newHeight;
                        setFrameStyle(width, newHeight, top, ResourceHelper.getColor(R.color.transparent), false);
                        updateScanFrame(width, newHeight, top);
                        FrameLayout.LayoutParams ttLp = (FrameLayout.LayoutParams) photoTipsView.getLayoutParams();
                        ttLp.gravity = Gravity.CENTER_HORIZONTAL;
                        ttLp.topMargin = top + newHeight + (int) DisplayUtils.dpToPx(NewScannerActivity.this, 20);
                        photoTipsView.setLayoutParams(ttLp);
                    }
                }
                // The listener removes itself, so the check runs once per call of
                // showCaptureLayout.
                viewfinderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

    }

    /**
     * Sets up scan mode: the torch button and scan tips are shown, and the frame uses a
     * translucent mask with corners only. The same listener pattern as the photo layout keeps 20dp
     * above the torch button, but here it does so by moving the frame up.
     */
    private void showTorchLayout() {
        torchButton.setVisibility(View.VISIBLE);
        scanTipsView.setVisibility(View.VISIBLE);
        captureButton.setVisibility(View.GONE);
        photoTipsView.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) torchButton.getLayoutParams();
        lp.bottomMargin = (int) DisplayUtils.dpToPx(this, 218);
        torchButton.setLayoutParams(lp);
        // Every entry into scan mode starts with the torch off and the button unselected, matching
        // the state that showCaptureLayout and onPause leave.
        torchOn = false;
        torchButton.setSelected(false);
        torchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No torch change is made before the camera object exists.
                if (cameraManager == null) {
                    return;
                }
                setTorch(!torchOn);
            }
        });
        int width = (int) (screenWidth * 285 / 375f);
        int height = (int) (width * 0.9017543859649123f);
        // Scan mode puts the frame lower (184dp) than photo mode (125dp), and its height is a
        // smaller multiple of the same width.
        int top = (int) DisplayUtils.dpToPx(this, 184);
        frameTop = top;
        frameHeight = height;
        // The translucent mask darkens the area outside the frame, and true selects the
        // corners-only outline, which sets the scan look apart from the photo look.
        setFrameStyle(width, height, top, ResourceHelper.getColor(R.color.transparent40), true);
        updateScanFrame(width, height, top);
        FrameLayout.LayoutParams tipsLp = (FrameLayout.LayoutParams) scanTipsView.getLayoutParams();
        tipsLp.gravity = Gravity.CENTER_HORIZONTAL;
        tipsLp.topMargin = top + height + (int) DisplayUtils.dpToPx(this, 20);
        scanTipsView.setLayoutParams(tipsLp);

        viewfinderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int minSpacing = (int) DisplayUtils.dpToPx(NewScannerActivity.this, 20);
                int scanViewBottom = scanTipsView.getBottom();
                int buttonTop = torchButton.getTop();
                if (buttonTop > 0 && scanViewBottom > 0) {
                    int gap = buttonTop - scanViewBottom;
                    if (gap < minSpacing) {
                        int needReduce = minSpacing - gap;
                        // The frame keeps its size and moves up by the shortfall. For a 10px gap
                        // against a 60px minimum, top drops by 50px and frameTop follows, so the
                        // tips stay 20dp below the frame.
                        int newTop = top - needReduce;
                        frameTop = newTop;
                        setFrameStyle(width, height, newTop, ResourceHelper.getColor(R.color.transparent40), true);
                        updateScanFrame(width, height, frameTop);
                        FrameLayout.LayoutParams ttLp = (FrameLayout.LayoutParams) scanTipsView.getLayoutParams();
                        ttLp.gravity = Gravity.CENTER_HORIZONTAL;
                        ttLp.topMargin = frameTop + height + (int) DisplayUtils.dpToPx(NewScannerActivity.this, 20);
                        scanTipsView.setLayoutParams(ttLp);
                    }
                }
                viewfinderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Builds the album bottom sheet and a 4-column image grid. The sheet is sized only after the
     * coordinator has a real height, and the arrow shows or toggles the sheet state.
     */
    private void initAlbumViews() {
        albumArrow = findViewById(R.id.albumArrow);
        albumView = findViewById(R.id.album);

        CoordinatorLayout coordinatorLayout = findViewById(R.id.coordinatorLayout);
        coordinatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The first layout pass can report zero height. The listener stays registered
                // until a real height arrives.
                if (coordinatorLayout.getHeight() <= 0) {
                    return;
                }
                LinearLayout bottomSheet = findViewById(R.id.albumBottomSheet);
                // Removed at once, so the sheet is sized and its callback added only once.
                coordinatorLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                // sheet leaves 104dp above it, peek height 133dp
                int h = coordinatorLayout.getHeight() - (int) DisplayUtils.dpToPx(NewScannerActivity.this, 104);
                ViewGroup.LayoutParams lp = bottomSheet.getLayoutParams();
                lp.height = h;
                bottomSheet.setLayoutParams(lp);

                behavior.i0((int) DisplayUtils.dpToPx(NewScannerActivity.this, 133));
                behavior.h0(false);
                behavior.m0(BottomSheetBehavior.STATE_COLLAPSED);

                behavior.M(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        // Only the fully expanded and collapsed states change anything. Dragging
                        // and settling states leave sheetCollapsed as it was, so results keep
                        // their previous gating while the sheet moves.
                        switch (newState) {
                            case BottomSheetBehavior.STATE_EXPANDED:
                                albumArrow.setRotation(180);
                                if (cameraManager != null) cameraManager.M(false);
                                // Blocks live camera results in a(ScanResult) while the album
                                // covers the screen.
                                sheetCollapsed = false;
                                break;
                            case BottomSheetBehavior.STATE_COLLAPSED:
                                albumArrow.setRotation(0);
                                if (cameraManager != null) cameraManager.M(true);
                                sheetCollapsed = true;
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                        // The arrow follows the drag. An offset of 0.5, halfway open, gives 90
                        // degrees.
                        albumArrow.setRotation(slideOffset * 180);
                    }
                });
            }
        });

        // 4 columns with 2dp spacing. The false flag passed to the decoration is left as the
        // library defines it.
        albumView.setLayoutManager(new GridLayoutManager(this, 4));
        int spacing = (int) DisplayUtils.dpToPx(this, 2);
        GridSpacingItemDecoration spaces = new GridSpacingItemDecoration(4, spacing, false);
        albumView.addItemDecoration(spaces);
        albumAdapter = new AlbumAdapter();
        albumView.setAdapter(albumAdapter);
        // The first load. refreshAlbumState loads the list again right after checkCameraPermission
        // in onCreate.
        albumAdapter.setImages(loadAlbumImages(this));
        albumAdapter.setImageClickListener(new AlbumAdapter.OnImageClickListener() {
            @Override
            public void onImageSelected(AlbumImage image) {
                onAlbumImageSelected(image);
            }
        });
        albumAdapter.setAddClickListener(new AlbumAdapter.OnAddClickListener() {
            @Override
            public void onAddClicked() {
                requestMediaPermission();
            }
        });

        albumArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(findViewById(R.id.albumBottomSheet));
                // Reads the sheet's current state to decide whether the tap opens or closes it,
                // and animates the arrow over 200ms to the matching angle.
                if (behavior.X() == BottomSheetBehavior.STATE_EXPANDED) {
                    behavior.m0(BottomSheetBehavior.STATE_COLLAPSED);
                    albumArrow.animate().rotation(0).setDuration(200).start();
                } else {
                    behavior.m0(BottomSheetBehavior.STATE_EXPANDED);
                    albumArrow.animate().rotation(180).setDuration(200).start();
                }
            }
        });
    }

    /**
     * Reloads the images and shows one of three views: the full grid, the limited grid or the
     * add-more prompt, or the media permission panel. Full access is checked first, so the limited
     * branch only runs without full access.
     */
    private void refreshAlbumState() {
        albumAdapter.setImages(loadAlbumImages(this));
        boolean isFullAccess = PermissionUtils.hasFullMediaAccess(this);
        boolean isLimited = PermissionUtils.hasPartialMediaAccess(this);
        if (isFullAccess) {
            galleryLimited = false;
            // setImages already notified before galleryLimited was updated. Notifying again lets
            // getItemCount add or drop the extra add cell using the new flag.
            albumAdapter.notifyDataSetChanged();
            albumView.setVisibility(View.VISIBLE);
            photoPermissionLayout.setVisibility(View.GONE);
            addMorePhotoLayout.setVisibility(View.GONE);
        } else if (isLimited) {
            galleryLimited = true;
            albumAdapter.notifyDataSetChanged();
            // With limited access the count is images plus one, so 1 means no images are visible.
            // Only the add-more prompt is then shown, in place of a grid holding just the add
            // cell.
            if (albumAdapter.getItemCount() == 1) {
                addMorePhotoLayout.setVisibility(View.VISIBLE);
                albumView.setVisibility(View.GONE);
                photoPermissionLayout.setVisibility(View.GONE);
                addMorePhotoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestMediaPermission();
                    }
                });
            } else {
                addMorePhotoLayout.setVisibility(View.GONE);
                albumView.setVisibility(View.VISIBLE);
                photoPermissionLayout.setVisibility(View.GONE);
            }
            // Logged each time this method runs while access is limited, which includes onCreate,
            // returns from settings and media permission results.
            EventTracker.getInstance().track(EventCategory.SCANNER, "gallery_limited", "");
        } else {
            addMorePhotoLayout.setVisibility(View.GONE);
            albumView.setVisibility(View.GONE);
            photoPermissionLayout.setVisibility(View.VISIBLE);
            if (scanMode) {
                // The panel text matches the current tab. Its button opens app settings, and the
                // return is handled in onResume.
                photoPermissionTipsView.setText(ResourceHelper.getString(R.string.scanner_photo_permission_scan_tips));
            } else {
                photoPermissionTipsView.setText(ResourceHelper.getString(R.string.scanner_photo_permission_photo_tips));
            }
            openPhotoPermissionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAppSettings();
                }
            });
            EventTracker.getInstance().track(EventCategory.SCANNER, "gallery_denied", "");
        }
    }

    /**
     * Scan mode shows the loading view and goes through Decoder, whose callbacks hide it again.
     * Photo mode decodes a bitmap on the executor thread and shows no loading view.
     */
    private void onAlbumImageSelected(AlbumImage image) {
        if (scanMode) {
            scanLoadingView.setVisibility(View.VISIBLE);
            scanAlbumUri(image.uri);
        } else {
            decodeInBackground(image.uri);
        }
    }

    /**
     * Does nothing when type or code is empty. Otherwise the pair goes to ScanManager and the
     * activity closes.
     */
    public void returnScanResult(String type, String code) {
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(code)) {
            return;
        }
        ScanManager.getInstance().submitResult(type, code);
        finish();
    }

    /**
     * Live camera code callback. A code is checked only in scan mode with the album collapsed. If
     * it passes isAllowedCode it ends the screen; otherwise the type and text are logged and an
     * error is shown.
     */
    @Override
    public boolean a(ScanResult result) {
        if (sheetCollapsed && scanMode) {
            String type = result.getFormat().toString();
            String code = result.getText();
            if (isAllowedCode(type, code)) {
                returnScanResult(type, code);
            } else {
                String extra = String.format("type=%s&code=%s", type, code);
                EventTracker.getInstance().track(EventCategory.SCANNER, "invalidCameraCode", extra);
                showError(R.string.scanner_scan_error_no_dejavu_code);
            }
        }
        // Returns true whether the code was accepted, rejected or ignored.
        return true;
    }

    /**
     * When permission is missing this asks for it with request code 100 and shows the panel at
     * once. When it is granted it shows the controls for the current mode, though it does not
     * rebuild the frame layout.
     */
    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            EventTracker.getInstance().track(EventCategory.SCANNER, "camera_denied", "");
            // Code 100 routes the answer to the camera branch of onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
            showCameraPermissionDenied();
        } else {
            cameraPermissionLayout.setVisibility(View.GONE);
            if (scanMode) {
                scanTipsView.setVisibility(View.VISIBLE);
                torchButton.setVisibility(View.VISIBLE);
            } else {
                captureButton.setVisibility(View.VISIBLE);
                photoTipsView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides every camera control and shows the permission panel, worded for the current mode,
     * centred on the frame.
     */
    private void showCameraPermissionDenied() {
        cameraPermissionLayout.setVisibility(View.VISIBLE);
        captureButton.setVisibility(View.GONE);
        torchButton.setVisibility(View.GONE);
        photoTipsView.setVisibility(View.GONE);
        scanTipsView.setVisibility(View.GONE);
        if (scanMode) {
            cameraPermissionTipsView.setText(ResourceHelper.getString(R.string.scanner_camera_permission_scan_tips));
        } else {
            cameraPermissionTipsView.setText(ResourceHelper.getString(R.string.scanner_camera_permission_photo_tips));
        }
        openCameraPermissionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSettings();
            }
        });
        cameraPermissionLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = cameraPermissionLayout.getMeasuredHeight();
                ViewGroup.MarginLayoutParams lp = (CoordinatorLayout.LayoutParams) cameraPermissionLayout.getLayoutParams();
                // Centres the panel on the frame. With frameTop 400, frameHeight 300 and a panel
                // 100 tall, topMargin is 400 + (300 - 100) / 2 = 500.
                lp.topMargin = frameTop + (frameHeight - height) / 2;
                cameraPermissionLayout.setLayoutParams(lp);
                cameraPermissionLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Picks permissions by SDK level: 34 and up also asks for the user-selected media permission,
     * written as a plain string, and 33 asks for READ_MEDIA_IMAGES alone. Code 110 sends the
     * result to refreshAlbumState.
     */
    private void requestMediaPermission() {
        int sdk = Build.VERSION.SDK_INT;
        String[] perms;
        if (sdk >= 34) {
            perms = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
            };
        } else if (sdk >= 33) {
            perms = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        } else {
            perms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        ActivityCompat.requestPermissions(this, perms, 110);
    }

    /**
     * Returns an empty list when there is no full or partial media access, or when the query
     * returns no cursor. Otherwise it returns one AlbumImage per image row, newest first.
     */
    private List loadAlbumImages(Context context) {
        List images = new ArrayList<>();
        boolean isFullAccess = PermissionUtils.hasFullMediaAccess(this);
        boolean isLimited = PermissionUtils.hasPartialMediaAccess(this);
        if (!isFullAccess && !isLimited) {
            return images;
        }
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[]{MediaStore.Images.Media._ID};
        // Newest images come first, so they fill the top rows of the grid.
        String sort = MediaStore.Images.Media.DATE_ADDED + " DESC";
        Cursor cursor = context.getContentResolver().query(collection, projection, null, null, sort);

        if (cursor != null) {
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColumn);

                // Only the ID is queried. Each item's content URI is built from the images
                // collection and that ID.
                Uri contentUri =
                        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                images.add(new AlbumImage(id, contentUri));
            }
            cursor.close();
        }
        return images;
    }

    /**
     * Scan-mode album decode. Success and failure both arrive through callbacks that hide the
     * loading view. A synchronous exception from building the input shows the no-code error
     * instead, and showError also hides the loading view.
     */
    private void scanAlbumUri(Uri uri) {
        try {
            InputImage inputImage = InputImage.fromUri(this, uri);
            Decoder.getInstance().decode(inputImage)
                    .onSuccess(result -> onAlbumCodesDecoded((List) result))
                    .onFailure(exception -> onAlbumDecodeFailed(exception));
        } catch (Exception e) {
            // Reached if building the input or starting the decode throws, so the loading view
            // does not stay on screen.
            showError(R.string.scanner_scan_error_no_code);
        }
    }

    /**
     * Moves the file reads and bitmap decoding off the calling thread onto decodeExecutor.
     */
    private void decodeInBackground(Uri uri) {
        decodeExecutor.execute(() -> decodeAlbumBitmap(uri));
    }

    /**
     * Loads a size-limited bitmap and passes it to ScanManager. A null bitmap or any exception
     * ends the decode silently, with no error view.
     */
    private void decodeAlbumBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = loadSampledBitmap(uri);
            if (bitmap == null) {
                return;
            }
            onBitmapReady(bitmap);
        } catch (Exception e) {
            // ignored
        } finally {
            // The bitmap is recycled as soon as onBitmapReady returns, so ScanManager.decodeBitmap
            // has to finish using it within that call.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Decodes in two passes from two streams. The first reads only the size, the second decodes
     * with a power-of-two sample size picked from the scanParam limits. Returns null when a stream
     * cannot be opened or the size is not positive.
     */
    private Bitmap loadSampledBitmap(Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds the first decode fills outWidth and outHeight without making
        // pixels, so it costs almost no memory.
        bounds.inJustDecodeBounds = true;
        try (InputStream boundsStream = getContentResolver().openInputStream(uri)) {
            if (boundsStream == null) {
                return null;
            }
            BitmapFactory.decodeStream(boundsStream, null, bounds);
        }

        // Data that is not a readable image leaves the bounds at zero or below and ends here.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        int maxImageWidth = scanParam.maxImageWidth;
        int maxImageHeight = scanParam.maxImageHeight;
        // A limit of zero or below means no limit on that side. The sample loop then passes that
        // side at once, and with both unlimited the sample size is 1.
        if (maxImageWidth <= 0) {
            maxImageWidth = Integer.MAX_VALUE;
        }
        if (maxImageHeight <= 0) {
            maxImageHeight = Integer.MAX_VALUE;
        }
        // A new stream is opened below, since the bounds pass has already read through and closed
        // the first one.
        decodeOptions.inSampleSize = calculateInSampleSize(bounds, maxImageWidth, maxImageHeight);
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        try (InputStream decodeStream = getContentResolver().openInputStream(uri)) {
            if (decodeStream == null) {
                return null;
            }
            return BitmapFactory.decodeStream(decodeStream, null, decodeOptions);
        }
    }

    /**
     * Doubles the sample size until both scaled sides fit. For 4000x3000 with limits 1000x1000: 1
     * gives 4000, 2 gives 2000, 4 gives 1000 and 750, which fit, so it returns 4.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        int sampleSize = 1;
        int width = options.outWidth;
        int height = options.outHeight;

        while (width / sampleSize > maxWidth || height / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        // The loop starts at 1 and only doubles, so this keeps the sample size at least 1.
        return Math.max(1, sampleSize);
    }

    /**
     * Used by the capture-button callback and by decodeAlbumBitmap, which calls it on the executor
     * thread. The activity is passed along with the bitmap.
     */
    private void onBitmapReady(Bitmap bitmap) {
        ScanManager.getInstance().decodeBitmap(bitmap, this);
    }

    /**
     * Handles Decoder's list for an album image. An empty list or no pick from pickBestCode shows
     * the no-valid-code error, and a pick ends the screen with its format name and text.
     */
    private void onAlbumCodesDecoded(List<BarcodeResult> barcodeResults) {
        scanLoadingView.setVisibility(View.GONE);
        if (barcodeResults == null || barcodeResults.isEmpty()) {
            EventTracker.getInstance().track(EventCategory.SCANNER, "emptyAlbumCode", "");
            showError(R.string.scanner_scan_error_no_dejavu_code);
            return;
        }
        // May return null when allowed formats or hosts exclude every result, or a pick with empty
        // text. Both cases go to the error branch.
        BarcodeResult bestResult = pickBestCode(barcodeResults);

        if (bestResult == null || TextUtils.isEmpty(bestResult.getText())) {
            // Builds "TYPE=text" pairs joined by "&". Two results give, for example,
            // "QR_CODE=abc&EAN_13=123".
            StringBuilder detail = new StringBuilder();
            for (int i = 0; i < barcodeResults.size(); i++) {
                BarcodeResult barcodeResult = barcodeResults.get(i);
                String type = formatBarcodeName(barcodeResult);
                String text = barcodeResult.getText();
                if (i < barcodeResults.size() - 1) {
                    detail.append(String.format("%s=%s&", type, text));
                } else {
                    detail.append(String.format("%s=%s", type, text));
                }
            }
            EventTracker.getInstance().track(EventCategory.SCANNER, "noBestBarcode", detail.toString());
            showError(R.string.scanner_scan_error_no_dejavu_code);
        } else {
            String type = formatBarcodeName(bestResult);
            String code = bestResult.getText();
            returnScanResult(type, code);
        }
    }

    /**
     * Returns the first result that fits the allowed formats, tried in list order, and QR results
     * must also pass the host list. With no allowed formats, a 13-digit EAN-13 starting 978 or 979
     * wins, otherwise the first result. Returns null when nothing fits.
     */
    private BarcodeResult pickBestCode(List<BarcodeResult> barcodeResults) {
        if (barcodeResults == null || barcodeResults.isEmpty()) {
            return null;
        }
        if (scanParam.allowedCodeFormats != null && !scanParam.allowedCodeFormats.isEmpty()) {
            // The outer loop runs over formats, so the order of allowedCodeFormats sets priority:
            // a later format is tried only after no result matched an earlier one.
            for (String format : scanParam.allowedCodeFormats) {
                for (BarcodeResult barcodeResult : barcodeResults) {
                    String type = formatBarcodeName(barcodeResult);
                    String value = barcodeResult.getText();
                    if (format.equalsIgnoreCase(type)) {
                        if (format.equalsIgnoreCase(BarcodeFormat.QR_CODE.toString())) {
                            // with host limit ?
                            if (scanParam.allowedQrCodeHosts != null && !scanParam.allowedQrCodeHosts.isEmpty()) {
                                Uri uri = Uri.parse(value);
                                String scheme = uri.getScheme();
                                // Only http and https QR codes can pass a host list. Plain-text or
                                // other-scheme QR codes are skipped here, and the loop moves on to
                                // the next result.
                                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                                    String host = uri.getHost();
                                    for (String allowedQrCodeHost : scanParam.allowedQrCodeHosts) {
                                        if (TextUtils.isEmpty(allowedQrCodeHost))
                                            continue;
                                        if (allowedQrCodeHost.equalsIgnoreCase(host)) {
                                            return barcodeResult;
                                        }
                                    }
                                }
                            } else {
                                return barcodeResult;
                            }
                        } else {
                            return barcodeResult;
                        }
                    }
                }
            }
        } else {
            // prefer an ISBN (EAN-13 starting with 978/979)
            for (BarcodeResult barcodeResult : barcodeResults) {
                String barcode = barcodeResult.getText();
                // 32 is the EAN_13 value in formatBarcodeName's table. A 13-digit EAN-13 starting
                // 978 or 979 is preferred over any other result.
                if (barcodeResult.getFormat() == 32
                        && barcode != null
                        && barcode.matches("\\d{13}")
                        && (barcode.startsWith("978") || barcode.startsWith("979"))) {
                    return barcodeResult;
                }
            }
            // With no format rules and no such EAN-13, the decoder's first result is used.
            return barcodeResults.get(0);
        }
        // Reached only when allowed formats were set and no result matched them.
        return null;
    }

    /**
     * Live-camera form of the pickBestCode rules for a single code. With no allowed formats
     * everything passes. Otherwise the type must be listed, and a QR code must be an http or https
     * link whose host equals a listed host, ignoring case.
     */
    private boolean isAllowedCode(String type, String code) {
        if (scanParam.allowedCodeFormats != null && !scanParam.allowedCodeFormats.isEmpty()) {
            // The type is upper-cased but the list is searched case-sensitively, so
            // allowedCodeFormats entries must be upper case to match here.
            if (TextUtils.isEmpty(type) || TextUtils.isEmpty(code) || !scanParam.allowedCodeFormats.contains(type.toUpperCase())) {
                return false;
            } else {
                // The host rule applies only when the type is QR_CODE and the host list is
                // non-empty. Other listed formats pass at once.
                if (type.equalsIgnoreCase(BarcodeFormat.QR_CODE.toString()) && scanParam.allowedQrCodeHosts != null && !scanParam.allowedQrCodeHosts.isEmpty()) {
                    Uri uri = Uri.parse(code);
                    String scheme = uri.getScheme();
                    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                        String host = uri.getHost();
                        for (String allowedQrCodeHost : scanParam.allowedQrCodeHosts) {
                            if (TextUtils.isEmpty(allowedQrCodeHost))
                                continue;
                            if (allowedQrCodeHost.equalsIgnoreCase(host)) {
                                return true;
                            }
                        }
                    }
                    // A QR code fails when the host list is set and its scheme is not http/https
                    // or its host is not on the list. Empty host entries never match.
                    return false;
                }
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Logs the failure, hides the loading view and shows the no-code error. The exception itself
     * is not used.
     */
    private void onAlbumDecodeFailed(Exception exception) {
        EventTracker.getInstance().track(EventCategory.SCANNER, "decodeAlbumImageFailure", "");
        scanLoadingView.setVisibility(View.GONE);
        showError(R.string.scanner_scan_error_no_code);
    }

    /**
     * Opens this app's system settings page. It does nothing while finishing and ignores a failed
     * launch.
     */
    public void openAppSettings() {
        if (isFinishing()) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
            // Set only after startActivity returns, so a failed launch does not trigger the
            // permission recheck in onResume.
            returningFromSettings = true;
        } catch (Exception e) {
            // ignore
        }
    }

    public void resumeCamera() {
        if (cameraManager != null) {
            cameraManager.D();
        }
    }

    /**
     * Shows a message for 2 seconds. A new error cancels the pending hide and starts over, so
     * back-to-back errors each get the full 2 seconds.
     */
    public void showError(int msgId) {
        scanLoadingView.setVisibility(View.GONE);
        errorView.setText(ResourceHelper.getString(msgId));
        errorView.setVisibility(View.VISIBLE);
        mainHandler.removeCallbacks(hideErrorTask);
        mainHandler.postDelayed(hideErrorTask, 2000);
    }

    private void hideErrorView() {
        errorView.setVisibility(View.GONE);
    }

    /**
     * Converts a format name to the enum by exact, case-sensitive name. null, empty or unknown
     * names give null.
     */
    public static BarcodeFormat parseCodeFormat(String format) {
        if (format == null || format.isEmpty()) {
            return null;
        }
        try {
            return BarcodeFormat.valueOf(format);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Maps the decoder's integer format codes to the names used in allowedCodeFormats, in events
     * and in results. Any other value gives "UNKNOWN", and a null result gives "".
     */
    private String formatBarcodeName(BarcodeResult barcodeResult) {
        if (barcodeResult == null) return "";
        int f = barcodeResult.getFormat();
        switch (f) {
            case 1: return "CODE_128";
            case 2: return "CODE_39";
            case 4: return "CODE_93";
            case 8: return "CODABAR";
            case 16: return "DATA_MATRIX";
            case 32: return "EAN_13";
            case 64: return "EAN_8";
            case 128: return "ITF";
            case 256: return "QR_CODE";
            case 512: return "UPC_A";
            case 1024: return "UPC_E";
            case 2048: return "PDF_417";
            case 4096: return "AZTEC";
            default: return "UNKNOWN";
        }
    }

    /**
     * Sends the frame size, mask colour, top and outline style to the viewfinder view, then asks
     * it to re-measure and redraw.
     */
    private void setFrameStyle(int frameWidth, int frameHeight, int frameTop, int maskColor, boolean cornersOnly) {
        viewfinderView.p(frameWidth, frameHeight);
        viewfinderView.setMaskColor(maskColor);
        viewfinderView.setFrameTop(frameTop);
        viewfinderView.o(cornersOnly);
        viewfinderView.requestLayout();
        viewfinderView.invalidate();
    }

    /**
     * Every touch on the activity is passed to the camera object before default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        cameraManager.E(event);
        return super.onTouchEvent(event);
    }

    /**
     * Code 100 is the camera request. When granted, the camera is resumed and the layout for the
     * current mode is rebuilt. Code 110 is the media request, and any answer reloads the album
     * state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // An empty grantResults, which happens when the request is cancelled, counts as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                resumeCamera();
                cameraPermissionLayout.setVisibility(View.GONE);
                if (scanMode) {
                    showTorchLayout();
                } else {
                    showCaptureLayout();
                }
            } else {
                // After a denial, a false rationale flag means the user chose not to be asked
                // again, so only that case is logged.
                boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                if (!shouldShow) {
                    EventTracker.getInstance().track(EventCategory.SCANNER, "image_permanently_denied", "");
                }
            }
        } else if (requestCode == 110) {
            // Runs for any media answer, since full, partial or no access each need a different
            // album view.
            refreshAlbumState();
        }
    }

    /**
     * Builds the camera object around the surface and viewfinder, connects this activity as the
     * result callback and applies the allowed formats, then runs the remaining setup calls in this
     * order.
     */
    private void initCamera() {
        cameraStarted = true;
        cameraManager = new j_2(this, surfaceView, viewfinderView, null);
        cameraManager.I(this);
        // Must run after the camera object is built, since it calls i on it.
        configureCodeFormats();
        cameraManager.y();
        cameraManager.M(true)
                .m(false)
                .K(true)
                .J(true)
                .h(cameraStarted);
        // Keeps the camera surface under the window so the viewfinder, buttons and panels draw
        // over it.
        surfaceView.setZOrderOnTop(false);
        surfaceView.setZOrderMediaOverlay(false);
    }

    /**
     * Only a non-empty format list restricts the camera. Names that parseCodeFormat cannot
     * resolve, lower-case ones included, are dropped, so a list of only unknown names passes an
     * empty set.
     */
    private void configureCodeFormats() {
        if (scanParam.allowedCodeFormats != null && !scanParam.allowedCodeFormats.isEmpty()) {
            Collection<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
            for (String format : scanParam.allowedCodeFormats) {
                BarcodeFormat codeFormat = parseCodeFormat(format);
                // EnumSet rejects null, so unknown format names are skipped
                if (codeFormat != null) {
                    formats.add(codeFormat);
                }
            }
            // Called only when allowedCodeFormats is non-empty. Otherwise the camera keeps
            // whatever format settings it started with.
            cameraManager.i(formats);
        }
    }

    /**
     * Calls the camera object first and then records the new state and the button look, so torchOn
     * follows the last request.
     */
    private void setTorch(boolean enabled) {
        cameraManager.n().s(enabled);
        torchOn = enabled;
        torchButton.setSelected(enabled);
    }

    /**
     * Gives the camera object the frame's width as a share of screen width and its centre's offset
     * from screen centre. For screen 1080x2340 and frame 820x700 at top 400: ratio about 0.759, x
     * offset 130+410-540 = 0, y offset 750-1170 = -420.
     */
    private void updateScanFrame(int frameWidth, int frameHeight, int frameTop) {
        int frameCenterX = (screenWidth - frameWidth) / 2 + frameWidth / 2;
        int frameCenterY = frameTop + frameHeight / 2;
        int screenCenterX = screenWidth / 2;
        int screenCenterY = screenHeight / 2;
        cameraManager
                .k(frameWidth * 1.0f / screenWidth)
                .j(frameCenterX - screenCenterX)
                .l(frameCenterY - screenCenterY);
    }

    /**
     * The grid adapter. With galleryLimited set, position 0 is an "add access" cell and each image
     * sits one position later. Clicks go to the two listeners that initAlbumViews sets.
     */
    public class AlbumAdapter extends RecyclerView.Adapter {
        private static final int TYPE_ADD = 1;
        private static final int TYPE_IMAGE = 2;

        public interface OnImageClickListener {
            void onImageSelected(AlbumImage image);
        }

        public interface OnAddClickListener {
            void onAddClicked();
        }

        /**
         * Holds AlbumImage items. It is replaced as a whole by setImages and never edited in place
         * otherwise.
         */
        private final List images = new ArrayList<>();
        private OnImageClickListener listener;
        private OnAddClickListener addListener;

        public void setImageClickListener(OnImageClickListener listener) {
            this.listener = listener;
        }

        public void setAddClickListener(OnAddClickListener listener) {
            this.addListener = listener;
        }

        /**
         * Copies the new items into the adapter's own list in place of the old ones, and notifies
         * a full refresh.
         */
        public void setImages(List items) {
            images.clear();
            images.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Includes the add cell when the gallery is limited. The count depends on galleryLimited,
         * so changing that flag requires a notify, as refreshAlbumState does.
         */
        @Override
        public int getItemCount() {
            if (NewScannerActivity.this.galleryLimited) {
                return images.size() + 1;
            }
            return images.size();
        }

        /**
         * Only position 0, and only while limited, is the add cell. Every other position is an
         * image.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0 && NewScannerActivity.this.galleryLimited) {
                return TYPE_ADD;
            }
            return TYPE_IMAGE;
        }

        /**
         * Inflates the add-access layout or the image layout depending on the view type from
         * getItemViewType.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_ADD) {
                View view = inflater.inflate(R.layout.scanner_album_item_add_access, parent, false);
                return new AddViewHolder(view);
            }
            View view = inflater.inflate(R.layout.scanner_album_item, parent, false);
            return new ImageViewHolder(view);
        }

        /**
         * Chooses the binder by holder class, so the add cell and image cells stay separate even
         * when views are recycled.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof AddViewHolder) {
                bindAddHolder((AddViewHolder) holder);
            } else if (holder instanceof ImageViewHolder) {
                bindImageHolder((ImageViewHolder) holder);
            }
        }

        /**
         * The add cell shows a fixed layout and only needs its click hooked up.
         */
        private void bindAddHolder(AddViewHolder holder) {
            holder.itemView.setOnClickListener(this::onAddClicked);
        }

        private void onAddClicked(View v) {
            if (addListener != null) {
                addListener.onAddClicked();
            }
        }

        /**
         * Works out the image index from the holder's current adapter position, not from the bind
         * argument, and leaves the holder alone when that index has no image.
         */
        private void bindImageHolder(ImageViewHolder holder) {
            int viewHolderPosition = holder.getBindingAdapterPosition();
            if (viewHolderPosition == RecyclerView.NO_POSITION) {
                return;
            }
            int adapterPosition = viewHolderPosition;
            // the first cell is the "add access" item when the gallery is limited
            if (galleryLimited) {
                // While limited, adapter position 1 shows image 0.
                adapterPosition = viewHolderPosition - 1;
            }
            if (adapterPosition < 0 || adapterPosition >= images.size()) {
                return;
            }
            AlbumImage image = (AlbumImage) images.get(adapterPosition);
            ((RequestBuilder) Glide.with(holder.imageView)
                    .load(image.uri)
                    .c())
                    .into(holder.imageView);
            // The listener works out the position again at click time, so it picks the right image
            // even after the list changed since binding.
            holder.itemView.setOnClickListener(v -> onImageClicked(holder, v));
        }

        /**
         * Applies the same position-to-index mapping and bounds check as binding, and passes the
         * image at that index to the selection listener.
         */
        private void onImageClicked(ImageViewHolder holder, View v) {
            int viewHolderPosition = holder.getBindingAdapterPosition();
            if (viewHolderPosition == RecyclerView.NO_POSITION) {
                return;
            }
            int adapterPosition = viewHolderPosition;
            if (galleryLimited) {
                adapterPosition = viewHolderPosition - 1;
            }
            if (adapterPosition < 0 || adapterPosition >= images.size()) {
                return;
            }
            if (listener != null) {
                listener.onImageSelected((AlbumImage) images.get(adapterPosition));
            }
        }

        /**
         * Holds the thumbnail view that Glide loads each image into.
         */
        static class ImageViewHolder extends RecyclerView.ViewHolder {
            final ImageView imageView;

            ImageViewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image);
            }
        }

        /**
         * Needs no view references, since the add cell only reacts to clicks on its root view.
         */
        static class AddViewHolder extends RecyclerView.ViewHolder {
            AddViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }
    }
}
