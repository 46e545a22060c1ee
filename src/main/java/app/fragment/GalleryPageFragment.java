/*
 * Shows one gallery image in a pager page: a fast bitmap and an exact, zoomable one stacked in a
 * drag layout, with an optional navigator thumbnail above them. onViewCreated sizes the layout and
 * calls loadImages, which starts a background cache lookup for each URL. The callback classes in
 * this package then load the cached file or the URL through Glide and report back through
 * package-private view fields and the exactStarted, exactDone and fastDone flags. Drag callbacks
 * fade the background and dismiss the gallery. Sticky bus events select a page, save its image or
 * report a save failure, and only the page whose position matches acts on them.
 */
package app.fragment;

import app.async.TaskBuilder;
import app.util.AppContext;
import app.util.ImagePickerBridge;
import app.util.NamedBundle;
import app.util.ResourceUtils;
import app.util.ScreenUtils;
import com.mivotra.dejavu.util.LogUtils;
import app.util.VisibilityAnimator;
import routecache.CacheEntry;
import routecache.ImageCache;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.GalleryActivity;
import com.mivotra.dejavu.model.GalleryItem;
import com.mivotra.dejavu.view.DragFrameLayout;
import com.mivotra.dejavu.view.ImageLoaderView;

import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import photo.OnFingerScaleEndListener;
import photo.OnMatrixChangedListener;
import photo.OnPhotoTapListener;
import photo.PhotoView;
import photo.PhotoViewAttacher;

public class GalleryPageFragment extends Fragment implements DragFrameLayout.DragListener, OnPhotoTapListener {
    /**
     * Implemented by the host to receive single taps. onAttach picks it up only when the context
     * implements it.
     */
    public interface GalleryPageListener {
        void onTap();
    }

    /**
     * Tag for the background cache tasks and for log lines.
     */
    private static final String TAG = "g";
    /**
     * Filled from the arguments set by newInstance. When there are no arguments, galleryItem stays
     * null and onViewCreated skips all setup.
     */
    GalleryItem galleryItem;
    boolean hasTab;
    int position;
    int screenWidth;
    DragFrameLayout dragLayout;
    FrameLayout navigatorLayout;
    ImageView navigatorView;
    /**
     * Two stacked views. The fast one is never zoomable and shows a quick bitmap; the exact one
     * replaces it and handles zoom and tap gestures.
     */
    PhotoView exactImageView;
    PhotoView fastImageView;
    LinearLayout loadFailureLayout;
    TextView reloadButton;
    ImageLoaderView footerView;
    private GalleryPageListener activityListener;
    /**
     * Extra top padding in px. It is set when the navigator is enlarged to its minimum size, so
     * the images move down by the same amount.
     */
    private int topPaddingOffset = 0;
    /**
     * Height and top of the exact image when first fitted to the screen width. The matrix listener
     * captures them once and uses them to tell a zoomed image from one at rest.
     */
    int baseHeight = 0;
    int baseTop = 0;
    public boolean footerDisabled = false;
    /**
     * The package callbacks read and write these three flags. exactStarted stops fast bitmaps from
     * being shown over the exact one, and each done flag tells the other side's failure handler
     * whether this load has ended.
     */
    private boolean exactStarted = false;
    private boolean exactDone = false;
    private boolean fastDone = false;
    /**
     * Last background alpha from onDragProgress, in the range up to 255. The dismiss fade starts
     * from this value.
     */
    int backgroundAlpha;
    /**
     * True during a drag. The matrix listener ignores changes while it is set, so it does not
     * toggle the navigator.
     */
    boolean dragging = false;
    boolean hasNavigator;
    LinearLayout saveHintLayout;
    TextView saveHintText;
    ImageView saveHintIcon;
    /**
     * A quarter of the screen width. It is static, so it holds the value set by whichever page
     * last ran onViewCreated.
     */
    private static int minNavigatorSize;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof GalleryPageListener) {
            activityListener = (GalleryPageListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (null != bundle) {
            galleryItem = bundle.getParcelable("image");
            hasTab = bundle.getBoolean("hasTab");
            position = bundle.getInt("position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When a view was built before, the same drag layout is returned instead of inflating
        // again, so the view fields keep pointing to the views already set up.
        if (dragLayout != null) {
            return dragLayout;
        }
        View view = inflater.inflate(R.layout.item_page_image_view, container, false);
        dragLayout = view.findViewById(R.id.drag_layout);
        navigatorLayout = view.findViewById(R.id.navigator_layout);
        navigatorView = view.findViewById(R.id.navigator);
        exactImageView = view.findViewById(R.id.exact_image_view);
        fastImageView = view.findViewById(R.id.fast_image_view);
        loadFailureLayout = view.findViewById(R.id.load_failure_layout);
        reloadButton = view.findViewById(R.id.reload_image);
        footerView = view.findViewById(R.id.footer_view);
        saveHintLayout = view.findViewById(R.id.save_hint_layout);
        saveHintText = view.findViewById(R.id.save_hint_text);
        saveHintIcon = view.findViewById(R.id.save_hint_icon);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activityListener = null;
    }

    /**
     * Sticky events reach this page even when posted before it registered in onStart. Each case
     * removes the event so that pages registering later do not receive it again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NamedBundle event) {
        switch (event.name) {
            case "gallery_image_item_selected":
                EventBus.getDefault().removeStickyEvent(event);
                int previousItem = event.extras.getInt("previous");
                // The page named as previous resets its zoom and shows its navigator, so it is at
                // rest when swiped back to.
                if (previousItem == position) {
                    onImageSelected();
                }
                break;
            case "save_gallery_image_item":
                EventBus.getDefault().removeStickyEvent(event);
                int currentItem = event.extras.getInt("position");
                if (currentItem == position) {
                    saveWatermarkedImage();
                }
                break;
            case "save_gallery_image_item_no_permission":
                EventBus.getDefault().removeStickyEvent(event);
                int currentPosition = event.extras.getInt("position");
                if (currentPosition == position) {
                    saveHintText.setText(ResourceUtils.getString(R.string.save_gallery_image_failure));
                    saveHintLayout.setVisibility(View.VISIBLE);
                    saveHintIcon.setVisibility(View.VISIBLE);
                    // The failure hint stays for 1000 ms before a 150 ms hide animation.
                    saveHintLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            VisibilityAnimator.animateVisibility(saveHintLayout, VisibilityAnimator.VisibilityState.STATE_HIDDEN, 150L);
                        }
                    }, 1000);
                }
        }
    }

    @Override
    public void onPhotoTap(ImageView view, float x, float y) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so a stopped page receives no events; sticky
        // ones arrive on its next start.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cleared first, so dragging has no child until an exact bitmap is shown.
        dragLayout.setDragChild(null);
        if (galleryItem == null) return;
        dragLayout.setDragListener(this);
        dragLayout.setSlideType(1);
        int screenHeight = ScreenUtils.getScreenHeight(getActivity());
        // On API 34 and above, the status bar and navigation bar heights are subtracted from the
        // reported screen height.
        if (android.os.Build.VERSION.SDK_INT >= 34) {
            int statusBarHeight = ScreenUtils.getStatusBarHeight(getActivity());
            int navigationBarHeight = ScreenUtils.getNavigationBarHeight(getActivity());
            screenHeight = screenHeight - statusBarHeight - navigationBarHeight;
        }
        screenWidth = ScreenUtils.getScreenWidth(AppContext.getInstance());
        minNavigatorSize = (int) (screenWidth * 0.25);
        // 122 dp at the bottom is taken out of the height the navigator is sized against.
        int lastHeight = (int) ScreenUtils.dpToPx(AppContext.getInstance(), 122.0f);
        int availableHeight = screenHeight - lastHeight;
        if (hasTab && galleryItem.navigator != null && !TextUtils.isEmpty(galleryItem.navigator.url)) {
            hasNavigator = true;
            navigatorLayout.setVisibility(View.VISIBLE);
            // The navigator fills half the remaining height, less half the screen width and 30 dp,
            // and is raised to at least minNavigatorSize. Example: with 2000 px of height, 122 dp
            // = 366 px, a width of 1080 and 30 dp = 90 px, the result is 817 − 540 − 90 = 187.
            // That is below 270, so the height becomes 270 and topPaddingOffset becomes 83.
            int navigatorHeight = availableHeight / 2 - screenWidth / 2 - (int) ScreenUtils.dpToPx(AppContext.getInstance(), 30);
            if (navigatorHeight < minNavigatorSize) {
                topPaddingOffset = minNavigatorSize - navigatorHeight;
                navigatorHeight = minNavigatorSize;
            }

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = (int) ScreenUtils.dpToPx(AppContext.getInstance(), 103.0f);
            navigatorLayout.setLayoutParams(layoutParams);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(navigatorHeight, navigatorHeight);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            navigatorView.setLayoutParams(params);
            // The thumbnail is requested at the square size, center-cropped, with 6 dp rounded
            // corners.
            Glide.with(getActivity())
                    .load(galleryItem.navigator.url)
                    .override(navigatorHeight, navigatorHeight)
                    .transform(new CenterCrop(), new RoundedCorners((int) ScreenUtils.dpToPx(getActivity(), 6.0f)))
                    .into(navigatorView);
        } else {
            hasNavigator = false;
            navigatorLayout.setVisibility(View.GONE);
        }
        if (hasTab) {
            // Both image views get the same top padding so the fast and exact bitmaps line up when
            // one replaces the other. topPaddingOffset, already in px, is added to 27 dp converted
            // to px.
            int paddingTop = topPaddingOffset + (int) ScreenUtils.dpToPx(AppContext.getInstance(), 27);
            fastImageView.setPadding(0, paddingTop, 0, 0);
            exactImageView.setPadding(0, paddingTop, 0, 0);
        }
        // Starts the cache lookups. The views get their images later through the package
        // callbacks.
        loadImages();
    }

    @Override
    public void onDragStart() {
        // The indicator, navigator and header are hidden only when the host is GalleryActivity.
        // Setting dragging then stops the matrix listener from showing the navigator mid-drag.
        if (getActivity() instanceof GalleryActivity) {
            ((GalleryActivity) getActivity()).hideIndicator();
            hideNavigator(true);
            dragging = true;
        }
    }

    /**
     * The navigator is hidden only when this page has one and it is visible. The header is hidden
     * through the activity whenever one is attached.
     */
    private void hideNavigator(boolean animatable) {
        if (hasNavigator) {
            if (navigatorLayout.getVisibility() == View.VISIBLE) {
                if (animatable) {
                    VisibilityAnimator.animateVisibility(navigatorLayout, VisibilityAnimator.VisibilityState.STATE_HIDDEN, 150L);
                } else {
                    navigatorLayout.setVisibility(View.GONE);
                }
            }
        }
        if (getActivity() != null) {
            ((GalleryActivity) getActivity()).hideHeader(animatable);
        }
    }

    @Override
    public void onDragProgress(float progress) {
        // Progress maps linearly to alpha and is capped at 255. Example: progress 0.4 gives (int)
        // 102.0 = 102, and progress 1.3 gives 255.
        backgroundAlpha = Math.min((int) (progress * 255), 255);
        dragLayout.setBackgroundColor(Color.argb(backgroundAlpha, 0, 0, 0));
        if (getActivity() instanceof GalleryActivity) {
            ((GalleryActivity) getActivity()).updateBackground(progress);
        }
    }

    @Override
    public void onDismiss() {
        int dragTop = dragLayout.getDragTop();
        View dragChild = dragLayout.getDragChild();
        int viewHeight = dragLayout.getHeight();
        // The child slides off the edge it was dragged toward, and the duration scales with the
        // distance, up to 300 ms for a full view height. Example: dragTop 200, height 2000 and
        // child top 100 give 1900 − 200 = 1700 px and 255 ms. Dragged up, with dragTop −150 and
        // child bottom 1800, they give −1650 px and 247 ms.
        int distance = dragTop > 0 ? dragLayout.getHeight() - dragChild.getTop() : -dragChild.getBottom();
        distance -= dragTop;
        int duration = (int) (Math.abs(distance) / (float) viewHeight * 300);
        ObjectAnimator translationAnim = ObjectAnimator.ofFloat(dragChild, View.TRANSLATION_Y, 0, distance);
        // Fades from the alpha the drag reached down to fully transparent.
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(dragLayout, View.ALPHA, backgroundAlpha / 255f, 0);
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(translationAnim, alphaAnim);
        animSet.setDuration(duration);
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The activity closes only when the animation ends; a cancel does nothing.
                if (getActivity() != null) {
                    ((GalleryActivity) getActivity()).closeAndReport();
                    dragging = false;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animSet.start();
    }

    @Override
    public void onRestored() {
        // Undoes onDragStart when the drag is released without dismissing.
        if (getActivity() instanceof GalleryActivity) {
            ((GalleryActivity) getActivity()).showIndicator();
            showNavigator(true);
            dragging = false;
        }
    }

    /**
     * Configures both views before any bitmap arrives. It runs again on every reload through
     * loadImages.
     */
    private void setupImageViews() {
        fastImageView.setZoomable(false);
        exactImageView.setZoomable(true);
        exactImageView.setOnPhotoTapListener(this);
        exactImageView.setMaximumScale(8.0f);
        exactImageView.setFixedMaximumScale(6.0f);
        exactImageView.setMediumScale(2.5f);
        exactImageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (null != activityListener) {
                    activityListener.onTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                try {
                    PhotoViewAttacher photoViewAttacher = exactImageView.getAttacher();
                    if (photoViewAttacher == null) {
                        return true;
                    }
                    // Below medium scale (2.5), a double tap zooms to medium about the tap point;
                    // at or above it, the image returns to minimum scale. Example: scale 1.0 goes
                    // to 2.5, and scale 3.0 goes back to minimum.
                    float scale = photoViewAttacher.getScale();
                    float x = e.getX();
                    float y = e.getY();
                    if (scale < photoViewAttacher.getMediumScale()) {
                        photoViewAttacher.setScale(photoViewAttacher.getMediumScale(), x, y, true);
                    } else if (scale >= photoViewAttacher.getMediumScale() && scale < photoViewAttacher.getMaximumScale()) {
                        photoViewAttacher.setScale(photoViewAttacher.getMinimumScale(), x, y, true);
                    } else {
                        photoViewAttacher.setScale(photoViewAttacher.getMinimumScale(), x, y, true);
                    }
                    // Flag 1 marks a double-tap zoom and flag 2 a pinch end. The activity records
                    // them against the exact URL.
                    addZoomFlag(1);
                } catch (ArrayIndexOutOfBoundsException e1) {
                    // ignored
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
        exactImageView.setOnClickListener(this::onImageClick);
        exactImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getActivity() instanceof GalleryActivity) {
                    ((GalleryActivity) getActivity()).showActionBar();
                }
                return true;
            }
        });
        exactImageView.setOnMatrixChangeListener(new OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF rect) {
                int imageWidth = (int) (rect.right - rect.left);
                int imageHeight = (int) (rect.bottom - rect.top);
                int imageTop = (int) (rect.top);
                // The first matrix where the image exactly fills the screen width defines the
                // resting size.
                if (baseHeight == 0 && imageWidth == screenWidth && imageHeight > 0) {
                    baseHeight = imageHeight;
                    baseTop = imageTop;
                }
                if (dragging) {
                    return;
                }
                // The navigator hides once both dimensions exceed the resting size by more than 10
                // px, and shows again when the top returns within 10 px of the resting top.
                // Example: with a width of 1080 and a base height of 810, a 2700 × 2025 rect hides
                // it.
                if (imageWidth > screenWidth + 10 && imageHeight > baseHeight + 10) {
                    hideNavigator(true);
                } else if (Math.abs(baseTop - imageTop) < 10) {
                    showNavigator(true);
                }
            }
        });
        exactImageView.setOnFingerScaleEndListener(new OnFingerScaleEndListener() {
            @Override
            public void onFingerScaleEnd(float scale, float focusX, float focusY) {
                addZoomFlag(2);
            }
        });
    }

    public void showNavigator(boolean animatable) {
        if (hasNavigator) {
            if (navigatorLayout.getVisibility() == View.GONE) {
                if (animatable) {
                    VisibilityAnimator.animateVisibility(navigatorLayout, VisibilityAnimator.VisibilityState.STATE_SHOW, 150L);
                } else {
                    navigatorLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        if (getActivity() != null) {
            ((GalleryActivity) getActivity()).showHeader(animatable);
        }
    }

    public void onImageSelected() {
        // The navigator is shown without animation, and the zoom goes back to 1.0 only after the
        // views and attacher exist.
        if (hasNavigator && navigatorLayout.getVisibility() == View.GONE) {
            navigatorLayout.setVisibility(View.VISIBLE);
        }
        if (exactImageView == null) {
            return;
        }
        PhotoViewAttacher photoViewAttacher = exactImageView.getAttacher();
        if (photoViewAttacher == null) {
            return;
        }
        if (exactImageView.getScale() != 1.0f) {
            exactImageView.setScale(1.0f);
        }
    }

    private void loadImages() {
        setupImageViews();
        // With no fast URL, the fast side counts as finished at once, so an exact failure can show
        // the reload layout on its own.
        if (galleryItem.fast == null || TextUtils.isEmpty(galleryItem.fast.url)) {
            fastDone = true;
        }
        // The exact lookup starts before the fast one, but both run in the background and may
        // complete in either order.
        if (galleryItem.exact != null && !TextUtils.isEmpty(galleryItem.exact.url)) {
            loadCachedBitmap(galleryItem.exact.url, false);
        }
        if (galleryItem.fast != null && !TextUtils.isEmpty(galleryItem.fast.url)) {
            loadCachedBitmap(galleryItem.fast.url, true);
        }
    }

    void reloadImages() {
        loadImages();
    }

    private void showFooter() {
        // Once shown, the footer is not restarted by later calls until it is hidden again.
        if (footerDisabled) return;
        if (footerView.getVisibility() != View.VISIBLE) {
            footerView.setVisibility(View.VISIBLE);
            footerView.restartProgress();
        }
    }

    /**
     * Runs the cache lookup off the main thread through TaskBuilder and hands the file path, or
     * null when there is no entry, to CacheLoadCallback. The returned Bitmap is always null.
     */
    private Bitmap loadCachedBitmap(final String url, final boolean isFast) {
        TaskBuilder.create(
                new Callable<String>() {
                    @Override
                    public String call() {
                        CacheEntry cacheEntry = ImageCache.getInstance().get(url);
                        return cacheEntry != null ? cacheEntry.filePath : null;
                    }
                },
                new CacheLoadCallback(GalleryPageFragment.this, url, isFast),
                TAG).start();
        return null;
    }

    void fallbackToExact(String url) {
        loadExactOnLayout(url);
    }

    void fallbackToFast(String url) {
        loadFastOnLayout(url);
    }

    private void loadExactOnLayout(String url) {
        // The footer is shown only for the exact network load. INVISIBLE rather than GONE keeps
        // the view in layout while the listener waits.
        showFooter();
        exactImageView.setVisibility(View.INVISIBLE);
        exactImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ExactLayoutListener(this, url));
    }

    private void loadFastOnLayout(String url) {
        // INVISIBLE rather than GONE keeps the fast view in layout while the listener waits.
        fastImageView.setVisibility(View.INVISIBLE);
        fastImageView.getViewTreeObserver().addOnGlobalLayoutListener(new FastLayoutListener(this, url));
    }

    boolean isExactStarted() {
        return exactStarted;
    }

    void setExactStarted(boolean exactStarted) {
        this.exactStarted = exactStarted;
    }

    boolean isExactDone() {
        return exactDone;
    }

    void setExactDone(boolean exactDone) {
        this.exactDone = exactDone;
    }

    boolean isFastDone() {
        return fastDone;
    }

    void setFastDone(boolean fastDone) {
        this.fastDone = fastDone;
    }

    void reportRexxarEvent(String url, String event) {
        logRexxarEvent(url, event);
    }

    /**
     * Logs the URL path, the x-oss-process parameter and the event. Example: path /a/b.jpg with
     * parameter value v logs "/a/b.jpg?v" followed by the event; with no parameter it logs
     * "/a/b.jpg?" followed by the event.
     */
    private void logRexxarEvent(String url, String event) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        String query = uri.getQueryParameter("x-oss-process");
        LogUtils.logTagged(TAG, path + "?" + (TextUtils.isEmpty(query) ? "" : query) + " " + event);
    }

    /**
     * Stores the item, tab flag and page position as arguments, which onCreate reads back under
     * the same keys.
     */
    public static GalleryPageFragment newInstance(GalleryItem galleryItem, boolean hasTabs, int position) {
        GalleryPageFragment gpf = new GalleryPageFragment();
        Bundle args = new Bundle();
        args.putParcelable("image", galleryItem);
        args.putBoolean("hasTab", hasTabs);
        args.putInt("position", position);
        gpf.setArguments(args);
        return gpf;
    }

    private void onImageClick(View view) {
        if (null != activityListener) {
            activityListener.onTap();
        }
    }

    /**
     * Reports the zoom kind to the host against the exact URL.
     */
    private void addZoomFlag(int flag) {
        if (getActivity() != null) {
            ((GalleryActivity) getActivity()).addFlag(galleryItem.exact.url, flag);
        }
    }

    private void saveWatermarkedImage() {
        if (galleryItem.exact != null && !TextUtils.isEmpty(galleryItem.exact.url)) {
            // Loads the exact bitmap with the application context, so the request follows the
            // application's lifecycle rather than this page's.
            Glide.with(AppContext.getInstance()).asBitmap().load(galleryItem.exact.url).into(new CustomTarget() {
                public void onBitmapReady(Bitmap bitmap, Transition dataSource) {
                    if (null != bitmap) {
                        // The overlay and the save run on a new thread, and every view change is
                        // posted back to the main looper.
                        new Thread() {
                            @Override
                            public void run() {
                                final Context context = getActivity();
                                if (context != null) {
                                    Bitmap watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_watermark_mivotra);
                                    int bitmapWidth = bitmap.getWidth();
                                    int bitmapHeight = bitmap.getHeight();
                                    String name = galleryItem.title + System.currentTimeMillis();
                                    String path;
                                    if (watermark != null) {
                                        // The watermark is placed bottom-right, 39 px from the
                                        // right and 42 px from the bottom. Example: a 1000 × 800
                                        // bitmap with a 200 × 60 watermark puts it at (761, 698).
                                        int offsetPx = 39;
                                        int bottomOffset = 42;
                                        Bitmap watermarkedBitmap = ImagePickerBridge.getInstance().overlayBitmap(bitmap, new Point(bitmapWidth - watermark.getWidth() - offsetPx, bitmapHeight - watermark.getHeight() - bottomOffset), watermark);
                                        path = ImagePickerBridge.getInstance().saveBitmapToGallery(context.getContentResolver(), name, watermarkedBitmap);
                                    } else {
                                        path = ImagePickerBridge.getInstance().saveBitmapToGallery(context.getContentResolver(), name, bitmap);
                                    }
                                    // An empty path from the save counts as failure. The failure
                                    // hint shows its icon and the success hint hides it.
                                    if (!TextUtils.isEmpty(path)) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                saveHintText.setText(ResourceUtils.getString(R.string.save_gallery_image_success));
                                                saveHintLayout.setVisibility(View.VISIBLE);
                                                saveHintIcon.setVisibility(View.GONE);
                                            }
                                        });
                                    } else {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                saveHintText.setText(ResourceUtils.getString(R.string.save_gallery_image_failure));
                                                saveHintLayout.setVisibility(View.VISIBLE);
                                                saveHintIcon.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                    // Both posts go to the same main looper, so the hint appears
                                    // first and starts fading after 1000 ms.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            VisibilityAnimator.animateVisibility(saveHintLayout, VisibilityAnimator.VisibilityState.STATE_HIDDEN, 150L);
                                        }
                                    }, 1000);
                                }
                            }
                        }.start();
                    }
                }

                @Override
                public void onResourceReady(Object resource, Transition dataSource) {
                    // The raw CustomTarget passes an Object, which is cast and forwarded to
                    // onBitmapReady.
                    onBitmapReady((Bitmap) resource, dataSource);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }
            });
        }
    }

    void refreshFooter() {
        updateFooter();
    }

    /**
     * A hidden footer stays hidden. A visible one restarts its loop while the page is resumed, and
     * is stopped and hidden otherwise.
     */
    private void updateFooter() {
        boolean isResumed = isResumed();
        if (footerView.getVisibility() == View.GONE) return;
        if (isResumed) {
            footerView.restartLoop();
        } else {
            footerView.stopAnimations();
            footerView.setVisibility(View.GONE);
        }
    }
}
