/*
 * Full-screen image gallery opened from a web page. launch passes GalleryData and the calling
 * WebView's id, and onCreate expands the item list into repeated copies with an extra copy at each
 * end so the ViewPager can loop. When the pager lands on an edge copy, onPageSelected and
 * onPageScrollStateChanged jump silently back into the list. Tabs built from the distinct item tab
 * titles stay in step with the current page in both directions. Page changes and save requests go
 * out as sticky EventBus events keyed by pager position, the selected image is reported to the web
 * page through WebViewPool, and viewed image URLs with their flags are logged on the close paths.
 */
package com.mivotra.dejavu.activity;

import app.fragment.GalleryPageFragment;

import app.util.AppContext;
import app.util.AuthManager;
import app.util.CrashReporter;
import app.util.NamedBundle;
import com.mivotra.dejavu.util.LogManager;
import app.util.ResourceUtils;
import com.mivotra.dejavu.util.LogUtils;
import app.util.VisibilityAnimator;
import app.util.WebViewPool;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mivotra.dejavu.R;
import com.mivotra.dejavu.model.GalleryData;
import com.mivotra.dejavu.model.GalleryItem;
import com.mivotra.dejavu.model.GallerySizeItem;
import com.mivotra.dejavu.view.HackViewPager;
import com.google.android.material.tabs.TabLayout;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.analytics.MobclickAgent;

import eightbitlab.com.blurview.BlurView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import androidx.core.content.ContextCompat;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.core.app.ActivityCompat;

import eightbitlab.com.blurview.RenderScriptBlur;

public class GalleryActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, GalleryPageFragment.GalleryPageListener {
    public static final String TAG = GalleryActivity.class.getSimpleName();
    /**
     * Serves pages from the expanded data.items, so every position here is a pager position; each
     * item's index field maps back to the real image index.
     */
    public class GalleryPagerAdapter extends FragmentStatePagerAdapter {
        public GalleryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            LogUtils.logTagged(TAG, "getItem " + position);
            // The second argument tells the page whether any tabs exist.
            return GalleryPageFragment.newInstance(getGalleryItem(position), tabTitles.size() > 0, position);
        }

        @Override
        public int getCount() {
            return data.items.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            LogUtils.logTagged(TAG, "destroyItem "+ position);
            Fragment fragment = (Fragment) object;
            if (fragment != null && fragment instanceof GalleryPageFragment) {
                GalleryPageFragment galleryFragment = (GalleryPageFragment) fragment;
                // Marks the page's footer as disabled before the state adapter removes the page.
                galleryFragment.footerDisabled = true;
            }
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LogUtils.logTagged(TAG, "instantiateItem "+ position);
            return super.instantiateItem(container, position);
        }

        @Override
        public String getPageTitle(int position) {
            return getGalleryItem(position).title;
        }

        public GalleryItem getGalleryItem(int position) {
            return data.items.get(position);
        }

        public String getIndicatorText(int position){
            // position must be a real index, and itemCount is the count before expansion; for
            // example, real index 2 of 5 images formats with 3 and 5.
            return getString(R.string.image_browser_title, position + 1, itemCount);
        }

        public String getExactUrl(int position) {
            // Returns an empty string when the item has no exact image, and addFlag ignores that
            // value.
            return getGalleryItem(position).exact!=null? getGalleryItem(position).exact.url : "";
        }
    }

    ConstraintLayout rootLayout;
    HackViewPager viewPager;
    TextView indicator;
    TextView titleView;
    FrameLayout headerView;
    FrameLayout closeView;
    TabLayout tabLayout;
    BlurView blurView;
    FrameLayout actionLayout;
    //底部操作栏的布局
    LinearLayout actionBottomLayout;
    //底部操作栏的保存图片按钮
    FrameLayout saveLayout;
    /** 隐私权限的提示 **/
    LinearLayout privacyTopTips;
    //底部操作栏的取消按钮
    FrameLayout cancelLayout;

    /**
     * Read from the intent; once prepareItems has run, its items list holds the repeated copies
     * rather than only the original images.
     */
    GalleryData data;
    /**
     * The default of -1, used when the extra is missing, turns sendImageCallback into a no-op.
     */
    int webViewId;
    /**
     * Holds the distinct non-empty tab titles in first-appearance order, so entry i matches tab i
     * in tabLayout.
     */
    ArrayList<String> tabTitles = new ArrayList<>();
    /**
     * Title of the tab last selected or reselected; onPageSelected compares against it to avoid
     * selecting the same tab again.
     */
    String currentTabTitle;
    GalleryPagerAdapter adapter;
    /**
     * Number of real images, taken before prepareItems multiplies the list; the indicator text and
     * the tab searches use it as the length of one copy.
     */
    private int itemCount;
    // 每一页图片的标记
    HashMap<String, String> pageFlags = new HashMap<>();
    private int initialPosition = 0;
    /**
     * Number of doubling passes in prepareItems: 5 passes give 32 copies of the images.
     */
    private int repeatCount = 5;
    /**
     * Pager position of the previous selection; while it is -1, no selection event is posted.
     */
    private int lastPosition = -1;
    /**
     * Starts true; the first onTabSelected or onTabReselected clears it, and a reselect that
     * arrives while it is set is dropped.
     */
    boolean ignoreTabSelection = true;

    /**
     * Pager position to jump to without animation once scrolling settles; -1 means no jump is
     * pending.
     */
    private int pendingJumpPosition = -1;

    /**
     * Set once trackGalleryOpened has rewritten pageFlags into the "pos_flags" form.
     */
    private boolean galleryTracked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // The item count is captured here, before prepareItems multiplies the list.
        if (getIntent() != null){
            data = getIntent().getParcelableExtra("data");
            webViewId = getIntent().getIntExtra("webViewId", -1);
            if (data != null) {
                itemCount = data.items.size();
            }
        }
        // With nothing to show, the activity finishes before any view or adapter is set up.
        if (data == null || data.items == null || data.items.size() == 0) {
            finish();
            return;
        }
        // 如果索引不符合要求，直接定位到第一张
        if (data.index <0 || data.index >= data.items.size()) {
            data.index = 0;
        }

        // This must run before initUI, which builds tabs from tabTitles, and before the adapter is
        // created, because getCount reads the expanded list.
        prepareItems();

        initUI();

        adapter = new GalleryPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(initialPosition);
        // Until this line lastPosition is -1, so a selection fired by the setCurrentItem call
        // above posts no change event.
        lastPosition = initialPosition;

        if (data.hidePageIndicator) {
            indicator.setVisibility(View.INVISIBLE);
        } else {
            indicator.setVisibility(View.VISIBLE);
            // data.index is still a real index here, so it goes to the indicator unchanged.
            indicator.setText(adapter.getIndicatorText(data.index));
        }

        //状态栏沉浸，透明状态栏，浅色状态栏文本
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(false).init();
    }

    /**
     * The copies share item objects by reference, so the index set in the first loop is visible on
     * every copy. Example with 4 images and index 2: initialPosition = (6/2)*4 + 1 + 2 = 15, and
     * list entry 15 is block entry 14, which is image 14 mod 4 = 2.
     */
    private void prepareItems() {
        // 1.标记下标，收集tabTitle
        for (int i = 0; i < data.items.size(); i ++) {
            data.items.get(i).index = i;
            String tabTitle = data.items.get(i).tabTitle;
            if (!TextUtils.isEmpty(tabTitle) && !tabTitles.contains(tabTitle)) {
                tabTitles.add(tabTitle);
            }
        }
        // 2.循环加页，每遍翻倍，共repeatCount遍
        for (int i = 0; i < repeatCount; i ++) {
            // Adding the list to itself doubles it: n images become 2n, then 4n, and reach 32n
            // after five passes.
            data.items.addAll(data.items);
        }
        // 3.复制第一页插入到最后，复制原最后一页插入到最前，用于无缝循环滑动
        data.items.add(data.items.get(0));
        // After image 0 is appended the list has 32n+1 entries, so size-2 is the last copy of
        // image n-1; inserting it at 0 gives 32n+2 entries, with position 1 holding image 0.
        data.items.add(0, data.items.get(data.items.size() - 2));
        // 4.得到起始页的Position
        initialPosition = ((repeatCount + 1) / 2) * itemCount + 1 + data.index;
    }

    /**
     * Binds the views and builds the tabs, so it depends on tabTitles already being filled by
     * prepareItems.
     */
    private void initUI() {
        rootLayout = findViewById(R.id.gallery);
        viewPager = findViewById(R.id.viewPager);
        indicator = findViewById(R.id.indicator);
        titleView = findViewById(R.id.title);
        headerView = findViewById(R.id.headerView);
        closeView = findViewById(R.id.close);
        tabLayout = findViewById(R.id.tabLayout);
        actionLayout = findViewById(R.id.action_layout);
        actionBottomLayout = findViewById(R.id.action_bottom_layout);
        blurView = findViewById(R.id.root_blur_view);
        saveLayout = findViewById(R.id.save_layout);
        cancelLayout = findViewById(R.id.cancel_layout);
        privacyTopTips = findViewById(R.id.privacy_top_tips);
        // Hides the header, finishes with the scene transition that launch started, and then logs
        // the viewed images.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHeader(true);
                finishAfterTransition();
                trackGalleryOpened();
            }
        });
        if (tabTitles.size() > 0) {
            tabLayout.setVisibility(View.VISIBLE);
            for (String tabTitle : tabTitles) {
                TabLayout.Tab tab = tabLayout.newTab().setText(tabTitle);
                tabLayout.addTab(tab);
            }
            // tab选择
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    if (tab == null || tab.getText() == null) {
                        return;
                    }
                    String tabTitle = tab.getText().toString();
                    currentTabTitle = tabTitle;
                    // tab切换，如果是程序自动切换，忽略
                    if (ignoreTabSelection) {
                        ignoreTabSelection = false;
                        return;
                    }
                    // 寻找tab内第一个页
                    int position = viewPager.getCurrentItem();
                    GalleryItem item = adapter.getGalleryItem(position);
                    if (item == null || !TextUtils.equals(tabTitle, item.tabTitle)) {
                        return;
                    }
                    // Walks back from the current page toward the start of its copy (position -
                    // item.index, the page holding image 0) while the titles still match, so it
                    // lands on the first page of this tab. Example with tabs A,A,B,B,B in a copy
                    // starting at 15: from 19 it checks 19, 18 and 17, then stops at A on 16,
                    // giving a target of 17.
                    int target = position;
                    for (int i = position; i >= position - item.index; i--) {
                        GalleryItem p = adapter.getGalleryItem(i);
                        if (p == null) {
                            continue;
                        }
                        if (!TextUtils.equals(p.tabTitle, tabTitle)) {
                            break;
                        }
                        target = i;
                    }
                    if (target != position) {
                        viewPager.setCurrentItem(target);
                    }
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (tab == null || tab.getText() == null) {
                        return;
                    }
                    String tabTitle = tab.getText().toString();
                    currentTabTitle = tabTitle;
                    if (ignoreTabSelection) {
                        ignoreTabSelection = false;
                    }
                    // 在本页内left，及right找一个
                    int position = viewPager.getCurrentItem();
                    GalleryItem item = adapter.getGalleryItem(position);
                    // Returning when the current page already belongs to the tab also keeps the
                    // tab.select() call in onPageSelected from moving the pager.
                    if (item == null || TextUtils.equals(item.tabTitle, tabTitle)) {
                        return;
                    }
                    int index = item.index;
                    // before is the pager position of image 0 in the current copy.
                    int before = position - index;
                    for (int i = before; i < position; i++) {
                        item = adapter.getGalleryItem(i);
                        if (item == null) {
                            continue;
                        }
                        if (TextUtils.equals(item.tabTitle, tabTitle)) {
                            viewPager.setCurrentItem(i);
                            return;
                        }
                    }
                    // The bound itemCount - index + position is the first page of the next copy.
                    // Example with 5 images and position 17 holding image 2: the first loop checks
                    // 15 and 16, and this one checks 18 and 19.
                    for (int i = position + 1; i < itemCount - index + position; i++) {
                        item = adapter.getGalleryItem(i);
                        if (item == null) {
                            continue;
                        }
                        if (TextUtils.equals(item.tabTitle, tabTitle)) {
                            viewPager.setCurrentItem(i);
                            return;
                        }
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }
            });
        } else {
            // 如果没有分组，就隐藏Tab
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The indicator stays hidden throughout when data.hidePageIndicator is set.
     */
    public void showIndicator() {
        if (!data.hidePageIndicator) {
            indicator.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(titleView.getText())) {
            titleView.setVisibility(View.VISIBLE);
        }
    }

    public void showHeader(boolean animate) {
        // Acts only from the opposite state, so repeated calls do not restart the 150 ms
        // animation.
        if (headerView.getVisibility() == View.GONE) {
            if (animate) {
                VisibilityAnimator.animateVisibility(headerView, VisibilityAnimator.VisibilityState.STATE_SHOW, 150);
            } else {
                headerView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideIndicator() {
        if (!data.hidePageIndicator) {
            indicator.setVisibility(View.GONE);
        }
        titleView.setVisibility(View.GONE);
    }

    public void hideHeader(boolean animate) {
        if (headerView.getVisibility() == View.VISIBLE) {
            if (animate) {
                VisibilityAnimator.animateVisibility(headerView, VisibilityAnimator.VisibilityState.STATE_HIDDEN, 150);
            } else {
                headerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reverses showActionBar: fades the blur and overlay out and slides the bottom bar down by its
     * own height over 200 ms.
     */
    private void hideActionBar() {
        ObjectAnimator blurAlpha = ObjectAnimator.ofFloat(blurView, "alpha",1f, 0f);
        blurAlpha.setDuration(200);
        blurAlpha.setInterpolator(new AccelerateInterpolator());
        ObjectAnimator actionAlpha = ObjectAnimator.ofFloat(actionLayout, "alpha",1f, 0f);
        actionAlpha.setDuration(200);
        actionAlpha.setInterpolator(new AccelerateInterpolator());
        ObjectAnimator actionTopAlpha = ObjectAnimator.ofFloat(actionBottomLayout, "translationY",0f, actionBottomLayout.getHeight());
        actionTopAlpha.setDuration(200);
        actionTopAlpha.setInterpolator(new AccelerateDecelerateInterpolator());
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(blurAlpha, actionAlpha, actionTopAlpha);
        animatorSet.start();
        // Visibility and the navigation bar colour change only after the 200 ms animation, so the
        // fade-out can still be seen.
        actionLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                actionLayout.setVisibility(View.GONE);
                blurView.setVisibility(View.GONE);
                if (getWindow() != null) {
                    getWindow().setNavigationBarColor(Color.BLACK);
                }
            }
        },200);
    }

    public void showActionBar() {
        // In test mode, a logged-out user never gets the action bar.
        if (!AuthManager.getInstance().isLogin() && AppContext.getInstance().isTestMode()){
            return;
        }
        blurView.setVisibility(View.VISIBLE);
        float radius = 1f;
        blurView.setupWith(rootLayout, new RenderScriptBlur(this))
            .setBlurRadius(radius);
        ObjectAnimator blurAlpha = ObjectAnimator.ofFloat(blurView, "alpha",0f, 1f);
        blurAlpha.setDuration(200);
        blurAlpha.setInterpolator(new AccelerateInterpolator());
        ObjectAnimator actionAlpha = ObjectAnimator.ofFloat(actionLayout, "alpha",0f, 1f);
        actionAlpha.setDuration(200);
        actionAlpha.setInterpolator(new AccelerateInterpolator());
        // Slides the bottom bar up from one bar height below its resting place.
        ObjectAnimator actionTopAlpha = ObjectAnimator.ofFloat(actionBottomLayout, "translationY",actionBottomLayout.getHeight(), 0);
        actionTopAlpha.setDuration(200);
        actionTopAlpha.setInterpolator(new AccelerateDecelerateInterpolator());
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(blurAlpha, actionAlpha, actionTopAlpha);
        animatorSet.start();
        actionLayout.setVisibility(View.VISIBLE);
        //点击灰色区域的回调事件
        actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideActionBar();
            }
        });
        //点击保存按钮的回调事件
        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCurrentImage();
                hideActionBar();
            }
        });
        //点击取消按钮的回调事件
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideActionBar();
            }
        });
        //设置底部的系统导航栏为白色
        if (getWindow() != null) {
            // hideActionBar sets the navigation bar back to black.
            getWindow().setNavigationBarColor(Color.WHITE);
        }
    }

    // showPrivacyTip 提示隐私权限提示框
    public void showPrivacyTip(){

            // This local titleView shadows the field of the same name, which stays untouched here.
            TextView titleView = (TextView) findViewById(R.id.privacy_tip_title);
            TextView descriptionView = (TextView) findViewById(R.id.privacy_tip_description);
            titleView.setText(ResourceUtils.getString(R.string.privacy_storage_tips_title));
            descriptionView.setText(ResourceUtils.getString(R.string.write_external_storage_permission_required));
            VisibilityAnimator.animateVisibility(privacyTopTips, VisibilityAnimator.VisibilityState.STATE_SHOW, 500);

    }

    //hidePrivacyTips 关闭隐私权限提示框
    public void hidePrivacyTips(){
        VisibilityAnimator.animateVisibility(privacyTopTips, VisibilityAnimator.VisibilityState.STATE_HIDDEN, 1000);
    }

    /**
     * Every save event carries the pager position, not the real image index.
     */
    private void saveCurrentImage(){
        // Above Android 9 no WRITE_EXTERNAL_STORAGE check is made; older versions request the
        // permission with code 103, which onRequestPermissionsResult handles.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            Bundle bundle = new Bundle();
            bundle.putInt("position", viewPager.getCurrentItem());
            EventBus.getDefault().postSticky(new NamedBundle("save_gallery_image_item",bundle));
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Bundle bundle = new Bundle();
                bundle.putInt("position", viewPager.getCurrentItem());
                EventBus.getDefault().postSticky(new NamedBundle("save_gallery_image_item", bundle));
            } else {
                showPrivacyTip();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 103);
            }
        }
    }

    // 写文件权限申请结果
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 103: {
                // The tip from showPrivacyTip is hidden whatever the outcome; if the permission
                // was granted, saveCurrentImage runs again and now passes the permission check.
                hidePrivacyTips();
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 已授权，保存图片
                    saveCurrentImage();
                }else{
                    // 拒绝权限且不再显示申请说明，则提示去设置页开启
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        // If the permission is permanently denied, the dialog offers the settings
                        // page, and cancelling it posts the no-permission event.
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.write_external_storage_permission_required)
                                .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openAppSettings();
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("position", viewPager.getCurrentItem());
                                EventBus.getDefault().postSticky(new NamedBundle("save_gallery_image_item_no_permission",bundle));
                            }
                        }).show();
                    }else{
                        // If the permission was denied but can still be requested, the failure is
                        // reported at once with the same no-permission event.
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", viewPager.getCurrentItem());
                        EventBus.getDefault().postSticky(new NamedBundle("save_gallery_image_item_no_permission",bundle));
                    }
                }
                return;
            }
        }
    }

    public void openAppSettings() {
        if (isFinishing()) {
            return;
        }
        // Any exception from building or starting the settings intent is swallowed, and the
        // gallery stays as it was.
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {}
    }

    private void sendImageCallback(int realIndex, String url) {
        // Skipped when the web page gave no callback name or no WebView id was passed.
        if (TextUtils.isEmpty(data.callback) || webViewId == -1) {
            return;
        }
        // The index is sent as a string: real index 2 with url u gives currentIndex "2" and
        // currentUrl u.
        JSONObject jo = new JSONObject();
        try {
            jo.put("currentIndex", String.valueOf(realIndex));
            jo.put("currentUrl", url);
        } catch (JSONException e) {
            CrashReporter.getInstance().captureException(e);
        }
        // If a put fails, the exception is reported and whatever was already added is still sent.
        WebViewPool.getInstance().dispatchEvent(data.callback, jo.toString(), webViewId);
    }

    private void showTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    //launch 启动Gallery页
    public static void launch(Activity caller, GalleryData data, int webViewId) {
        // The scene transition bundle pairs with the finishAfterTransition calls on the close
        // paths.
        Intent intent = new Intent(caller, GalleryActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("webViewId", webViewId);
        Bundle bundle = ActivityOptions.makeSceneTransitionAnimation(caller).toBundle();
        caller.startActivity(intent, bundle);
    }

    /**
     * Flags for the same URL are combined with bitwise OR; calls made after finishing or after
     * trackGalleryOpened are ignored.
     */
    public void addFlag(String url, int flag) {
        if (isFinishing() || galleryTracked) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The stored value must still be a plain number here; after trackGalleryOpened it has the
        // "pos_flags" form, which Integer.valueOf cannot parse. Example: stored "1" with flag 2
        // becomes "3". A flag of 0 only registers the URL.
        int flags = pageFlags.containsKey(url) ? Integer.valueOf(pageFlags.get(url)) : 0;
        flags |= flag;
        pageFlags.put(url, String.valueOf(flags));
    }

    /**
     * Positions 1 to itemCount of the expanded list hold images 0 to n-1 exactly once each, so
     * exactUrls is in real image order.
     */
    private void trackGalleryOpened() {
        galleryTracked = true;
        // 插入位置
        ArrayList<String> exactUrls = new ArrayList<>();
        for (int i = 1; i < itemCount + 1; i++) {
            GalleryItem item = data.items.get(i);
            if (item.exact !=null && !TextUtils.isEmpty(item.exact.url)) {
                exactUrls.add(item.exact.url);
            }
        }
        for (String url:pageFlags.keySet()) {
            int pos = exactUrls.indexOf(url);
            if (pos > -1) {
                // Each known URL is prefixed with its 1-based position, and for duplicate URLs
                // indexOf picks the first; for example, the third image with flags 1 becomes 3_1.
                pageFlags.put(url, (pos + 1) + "_" + pageFlags.get(url));
            }
        }
        ArrayList<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> entry: pageFlags.entrySet()) {
            // "=" and "&" in keys are percent-encoded so they cannot break the key=value&...
            // string, while values are left as they are; for example, a&b with 3_1 becomes
            // a%26b=3_1.
            pairs.add(entry.getKey().replace("=", "%3D").replace("&", "%26") + "="+entry.getValue());
        }
        String quality = TextUtils.join("&", pairs);
        LogManager.getInstance().logEventWithParams("app_open_gallery", null, quality, data.logPayloadToHashMap());
    }

    @Override
    public void onBackPressed() {
        // The header is hidden before the default back handling finishes the activity.
        hideHeader(true);
        super.onBackPressed();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        LogUtils.logTagged(TAG, "onPageScrolled "+ position);
    }

    @Override
    public void onPageSelected(int position) {
        LogUtils.logTagged(TAG, "onPageSelected "+ position);
        // 切换页码显示
        int realPosition = adapter.getGalleryItem(position).index;
        indicator.setText(adapter.getIndicatorText(realPosition));
        GalleryItem galleryItem = adapter.getGalleryItem(position);
        if (galleryItem == null) {
            return;
        }
        // 页面选取时回调
        String url = "";
        // Prefers the exact image URL, falls back to the fast one, and sends an empty string if
        // neither is set.
        if (galleryItem.exact != null && !TextUtils.isEmpty(galleryItem.exact.url)) {
            url = galleryItem.exact.url;

        }else if (galleryItem.fast != null && !TextUtils.isEmpty(galleryItem.fast.url)) {
            url = galleryItem.fast.url;
        }
        sendImageCallback(realPosition, url);

        // 切换页面显示title
        // handle repeated pages
        if (position == 0) {
            // Position 0 is the copy of the last image, so the title and flag come from count-2,
            // the entry it mirrors, and onPageScrollStateChanged jumps there once scrolling is
            // idle.
            pendingJumpPosition = adapter.getCount() - 2;
            showTitle(adapter.getPageTitle(pendingJumpPosition));
            addFlag(adapter.getExactUrl(pendingJumpPosition), 0);
        } else if (position == adapter.getCount() - 1) {
            // The last position is the copy of image 0, which mirrors position 1.
            pendingJumpPosition = 1;
            showTitle(adapter.getPageTitle(1));

            addFlag(adapter.getExactUrl(pendingJumpPosition), 0);
        } else {
            showTitle(adapter.getPageTitle(position));
            addFlag(adapter.getExactUrl(position), 0);
        }
        // 切换到当前页对应的tab
        String tabTitle = galleryItem.tabTitle;
        if (!TextUtils.isEmpty(tabTitle) && !TextUtils.equals(currentTabTitle, tabTitle)) {
            // Selecting the tab triggers onTabSelected, which returns early because the current
            // page already has that title.
            int index = tabTitles.indexOf(tabTitle);
            TabLayout.Tab tab = tabLayout.getTabAt(index);
            if (tab != null) {
                tab.select();
            }
        }

        // 触发页面切换事件
        if (lastPosition != -1 && lastPosition != position) {
            // Only a real change posts the event, carrying both the old and the new pager
            // positions.
            Bundle bundle = new Bundle();
            bundle.putInt("previous", lastPosition);
            bundle.putInt("position", position);
            EventBus.getDefault().postSticky(new NamedBundle("gallery_image_item_selected",bundle));
            // 切换后展示头部
            showHeader(false);
        }
        lastPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Waiting for the idle state lets the swipe onto the edge copy finish first; the
        // non-animated setCurrentItem then swaps to an identical page, which keeps the loop
        // seamless.
        if (pendingJumpPosition >= 0 && state == ViewPager.SCROLL_STATE_IDLE) {
            LogUtils.logTagged(TAG, "jumpPosition "+ pendingJumpPosition);
            viewPager.setCurrentItem(pendingJumpPosition, false);
            pendingJumpPosition = -1;
        }
    }

    public void closeAndReport() {
        // finish() comes first so isFinishing() is already true. addFlag then stops touching
        // pageFlags once trackGalleryOpened rewrites its values.
        finish();
        trackGalleryOpened();
    }

    /**
     * Only a factor of exactly 1 gives an opaque black background; every other value makes it
     * fully transparent.
     */
    public void updateBackground(float factor) {
        if (factor == 1) {
            viewPager.setBackgroundColor(Color.argb(255, 0, 0, 0));
        } else {
            viewPager.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }
    }

    /**
     * Follows the same close path as the close button.
     */
    @Override
    public void onTap() {
        // 关闭头部
        hideHeader(true);
        finishAfterTransition();
        trackGalleryOpened();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are reported to the Umeng analytics agent for session tracking.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
