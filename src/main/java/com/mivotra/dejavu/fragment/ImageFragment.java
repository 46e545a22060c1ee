/*
 * Shows one gallery item as a page: a low-resolution fast image and a zoomable exact image stacked
 * in a drag-to-dismiss layout, with an optional navigator thumbnail, a loading footer and save
 * hints. onViewCreated sizes the navigator and the image padding, then loadImages looks up both
 * URLs in the resource cache. CacheBitmapCallback and the layout-listener and target classes
 * beside this one then show the cached file or fetch over the network. They share the
 * package-private views and the exactLoaded, exactFinished and fastFinished flags. Bus events
 * received between onStart and onStop drive save hints, watermarked saves and scale resets, and
 * drag callbacks animate the page out.
 */
package com.mivotra.dejavu.fragment;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.talderex.rexxar.resourceproxy.cache.CacheEntry;
import com.talderex.rexxar.resourceproxy.cache.CacheHelper;
import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.GalleryActivity;
import com.mivotra.dejavu.model.GalleryItem;
import com.mivotra.dejavu.model.GallerySizeItem;
import com.mivotra.dejavu.photoview.OnFingerScaleEndListener;
import com.mivotra.dejavu.photoview.OnMatrixChangedListener;
import com.mivotra.dejavu.photoview.OnPhotoTapListener;
import com.mivotra.dejavu.photoview.PhotoView;
import com.mivotra.dejavu.photoview.PhotoViewAttacher;
import com.mivotra.dejavu.util.AnimationUtils;
import com.mivotra.dejavu.util.AppContext;
import com.mivotra.dejavu.util.BusEvent;
import com.mivotra.dejavu.util.ImageManager;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.util.Res;
import com.mivotra.dejavu.util.UiUtils;
import com.mivotra.dejavu.view.DragFrameLayout;
import com.mivotra.dejavu.view.ImageLoaderView;
import com.mcxiaoke.next.task.TaskBuilder;

import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImageFragment extends Fragment implements DragFrameLayout.DragListener, OnPhotoTapListener {
  private static final String TAG = ImageFragment.class.getSimpleName();
  /**
   * A quarter of the screen width, recomputed in onViewCreated; it is the smallest allowed
   * navigator side. Being static, every instance sees the last value written.
   */
  private static int sideOffset = 0;
  /**
   * When true, showFooter does nothing, so loads run without the progress footer.
   */
  public boolean loadDisabled;
  GalleryItem galleryItem;
  boolean hasTab;
  DragFrameLayout dragLayout;
  FrameLayout navigatorLayout;
  ImageView navigatorView;
  PhotoView fastImageView;
  PhotoView exactImageView;
  LinearLayout loadFailureLayout;
  TextView reloadView;
  ImageLoaderView footerView;
  LinearLayout saveHintLayout;
  TextView saveHintText;
  ImageView saveHintIcon;
  boolean navigatorEnabled;
  int imageWidth;
  private ImageViewEventCallBack eventCallBack;
  /**
   * Extra top padding for both images when the navigator had to be enlarged to sideOffset; it
   * stays 0 otherwise.
   */
  private int extraTopOffset = 0;
  /**
   * fitHeight and fitTop record the exact image's displayed height and top the first time it spans
   * the screen width, as the unzoomed reference. A value of 0 means not yet captured.
   */
  int fitHeight = 0;
  int fitTop = 0;
  /**
   * exactLoaded means an exact bitmap is shown or a cached one is on its way, so fast results must
   * not draw. exactFinished and fastFinished mark each network load as ended, with or without
   * success, and together decide when the retry layout appears.
   */
  boolean exactLoaded = false;
  boolean exactFinished = false;
  boolean fastFinished = false;
  /**
   * Background alpha in 0..255 from the last drag progress; onDragDismiss starts its fade from
   * this value.
   */
  int backgroundAlpha;
  /**
   * True from drag start until cancel or the end of the dismiss animation. The matrix listener
   * ignores scale changes meanwhile, so the navigator isn't toggled mid-drag.
   */
  boolean dragClosing = false;
  /**
   * Page index from the arguments, compared against the positions carried by bus events.
   */
  int position;

  public ImageFragment() {
    loadDisabled = false;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Only a host implementing ImageViewEventCallBack receives content taps; otherwise
    // eventCallBack stays null and taps are ignored.
    if (context instanceof ImageViewEventCallBack) {
      eventCallBack = (ImageViewEventCallBack) context;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      galleryItem = args.getParcelable("image");
      hasTab = args.getBoolean("hasTab", false);

      position = args.getInt("position");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Returns the tree built earlier instead of inflating again, so the view fields keep pointing
    // at the views already in use; they are assigned only on the first call.
    if (dragLayout != null) return dragLayout;

    View layout = inflater.inflate(R.layout.item_page_image_view, container, false);

    dragLayout = (DragFrameLayout) layout.findViewById(R.id.drag_layout);

    navigatorLayout = (FrameLayout) layout.findViewById(R.id.navigator_layout);

    navigatorView = (ImageView) layout.findViewById(R.id.navigator);

    exactImageView = (PhotoView) layout.findViewById(R.id.exact_image_view);
    fastImageView = (PhotoView) layout.findViewById(R.id.fast_image_view);

    loadFailureLayout = (LinearLayout) layout.findViewById(R.id.load_failure_layout);
    reloadView = (TextView) layout.findViewById(R.id.reload_image);

    footerView = (ImageLoaderView) layout.findViewById(R.id.footer_view);

    saveHintLayout = (LinearLayout) layout.findViewById(R.id.save_hint_layout);
    saveHintText = (TextView) layout.findViewById(R.id.save_hint_text);
    saveHintIcon = (ImageView) layout.findViewById(R.id.save_hint_icon);
    return layout;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    eventCallBack = null;
  }

  /**
   * Each sticky event is removed once handled, so a later register does not replay it. A case acts
   * only when the event's position matches this page, or for a selection change, the page being
   * left.
   */
  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onMessageEvent(BusEvent.MessageEvent event) {
    switch (event.action) {
      case "save_gallery_image_item_no_permission": {
        EventBus.getDefault().removeStickyEvent(event);
        if (event.extras.getInt("position") == position) {
          saveHintText.setText(Res.getString(R.string.save_gallery_image_failure));
          saveHintLayout.setVisibility(View.VISIBLE);
          saveHintIcon.setVisibility(View.VISIBLE);
          // The permission-failure hint fades out after one second.
          saveHintLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
              AnimationUtils.animate(saveHintLayout, AnimationUtils.AnimationState.STATE_HIDDEN, 150L);
            }
          }, 1000);
        }
        break;
      }
      case "gallery_image_item_selected": {
        EventBus.getDefault().removeStickyEvent(event);

        // The page being left is reset to scale 1, so it is unzoomed when the user comes back.
        if (event.extras.getInt("previous") == position) {
          this.resetScale();
        }
        break;
      }
      case "save_gallery_image_item": {
        EventBus.getDefault().removeStickyEvent(event);

        if (event.extras.getInt("position") == position) {
          this.saveWatermarkedImage();
        }
      }
      default:
        break;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registration follows onStart and onStop; events posted while stopped reach this page only as
    // sticky events on the next start.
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
    dragLayout.enableDragChild(null);
    // Without a gallery item there is nothing to show, so the drag listener and image loading are
    // skipped.
    if (galleryItem == null) {
      return;
    }
    dragLayout.setDragListener(this);
    dragLayout.setSlideType(1);

    final int screenHeight = UiUtils.getScreenHeight(AppContext.getInstance());
    imageWidth = UiUtils.getScreenWidth(AppContext.getInstance());
    sideOffset = (int) (imageWidth * 0.25);
    int topHeight = (int) UiUtils.dpToPx(AppContext.getInstance(), 122);
    int navigatorMaxHeight = screenHeight - topHeight;
    if (hasTab && galleryItem.navigator != null && !TextUtils.isEmpty(galleryItem.navigator.url)) {
      navigatorEnabled = true;
      navigatorLayout.setVisibility(View.VISIBLE);
      // The navigator side is half the space below the top area, minus half the screen width and a
      // 30dp margin. Example: a 1080x2340 px screen at density 3 has a top area of 366 px, so
      // navigatorMaxHeight is 1974 and the width is 987 − 540 − 90 = 357 px. That is above
      // sideOffset 270, so it is kept.
      int navigatorWidth = navigatorMaxHeight / 2 - imageWidth / 2 - (int) UiUtils.dpToPx(AppContext.getInstance(), 30);
      // A thumbnail smaller than sideOffset is raised to sideOffset, and the shortfall becomes
      // extra top padding for the images. Example: a width of 200 with sideOffset 270 gives
      // navigatorWidth 270 and extraTopOffset 70.
      if (navigatorWidth < sideOffset) {
        extraTopOffset = sideOffset - navigatorWidth;
        navigatorWidth = sideOffset;
      }

      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.topMargin = (int) UiUtils.dpToPx(AppContext.getInstance(), 103);
      navigatorLayout.setLayoutParams(layoutParams);

      FrameLayout.LayoutParams imageLayoutParams =
          new FrameLayout.LayoutParams(navigatorWidth, navigatorWidth);
      imageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
      navigatorView.setLayoutParams(imageLayoutParams);

      // Glide decodes at exactly the thumbnail size, then crops to fill the square and rounds the
      // corners by 6dp.
      RequestBuilder<Drawable> requestBuilder = Glide.with(getActivity())
          .load(galleryItem.navigator.url).override(navigatorWidth, navigatorWidth);


      requestBuilder
          .transform(new CenterCrop(), new RoundedCorners((int) UiUtils.dpToPx(getActivity(), 6))).into(navigatorView);
    } else {
      navigatorEnabled = false;
      navigatorLayout.setVisibility(View.GONE);
    }

    if (hasTab) {
      // With tabs shown, both images are padded 27dp plus extraTopOffset at the top, so an
      // enlarged navigator pushes them further down.
      int imageTopOffset = extraTopOffset + (int) UiUtils.dpToPx(AppContext.getInstance(), 16 + 11);
      fastImageView.setPadding(0, imageTopOffset, 0, 0);
      exactImageView.setPadding(0, imageTopOffset, 0, 0);
    }
    loadImages();
  }

  @Override
  public void onDragProgress(float percent) {
    // percent is scaled to 0..255 and clamped at 255. Example: 0.4 gives 102, a translucent black
    // background.
    int alpha = (int) (percent * 0xFF);
    backgroundAlpha = Math.min(alpha, 0xff);
    dragLayout.setBackgroundColor(Color.argb(backgroundAlpha, 0, 0, 0));

    if (getActivity() instanceof GalleryActivity) {
      ((GalleryActivity) getActivity()).onPageDragProgress(percent);
    }
  }

  @Override
  public void onDragDismiss() {
    // Moves the dragged child off-screen in the drag direction. Downward, it travels from its top
    // to the parent's bottom; upward, by its bottom edge. In both cases the distance already
    // dragged is subtracted.
    int dragY = dragLayout.getDragTop();
    final View child = dragLayout.getDragChild();
    final int parentHeight = dragLayout.getHeight();
    int viewHeight;
    if (dragY > 0) {
      viewHeight = dragLayout.getHeight() - child.getTop();
    } else {
      viewHeight = -child.getBottom();
    }
    viewHeight -= dragY;

    // Duration is proportional to the distance, 300 ms for a full parent height. Example: parent
    // 2000, child top 500 and dragY 300 give 1200 px and 180 ms.
    int duration = (int) ((float) Math.abs(viewHeight) / parentHeight * 300f);
    final ObjectAnimator childAnimation = ObjectAnimator.ofFloat(child, View.TRANSLATION_Y, 0, viewHeight);
    // The layout fades out from the alpha the drag reached, so the fade continues from the current
    // shade instead of jumping.
    final ObjectAnimator dragLayoutAnimation = ObjectAnimator.ofFloat(dragLayout, View.ALPHA, backgroundAlpha/255f, 0);

    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(childAnimation, dragLayoutAnimation);
    animatorSet.setDuration(duration);
    animatorSet.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {

      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // If the activity is gone when the animation ends, nothing is closed and dragClosing stays
        // set.
        if (getActivity() != null) {
          ((GalleryActivity) getActivity()).closeGallery();
          dragClosing = false;
        }
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });
    animatorSet.start();
  }

  @Override
  public void onDragStart() {
    if (getActivity() instanceof GalleryActivity) {
      ((GalleryActivity) getActivity()).onPageDragStart();
      hideNavigator(true);
      // dragClosing stops the matrix listener from toggling the navigator for the rest of the
      // drag.
      dragClosing = true;
    }
  }

  @Override
  public void onDragCancel() {
    if (getActivity() instanceof GalleryActivity) {
      ((GalleryActivity) getActivity()).onPageDragCancel();
      showNavigator(true);
      dragClosing = false;
    }
  }

  @Override
  public void onPhotoTap(ImageView view, float x, float y) {
  }

  /**
   * modal is forwarded unchanged: 1 comes from a double tap, 2 from the end of a pinch.
   */
  private void notifyZoom(int modal) {
    if (getActivity() != null) {
      ((GalleryActivity) getActivity()).onImageZoom(galleryItem.exact.url, modal);
    }
  }

  private void hideNavigator(boolean animated) {
    // Acts only on a navigator that is enabled and visible, so repeated matrix changes don't
    // restart the animation. The bars are hidden in any case.
    if (navigatorEnabled && navigatorLayout.getVisibility() == View.VISIBLE) {

      if (animated) {
        AnimationUtils.animate(navigatorLayout, AnimationUtils.AnimationState.STATE_HIDDEN, 150);
      } else {
        navigatorLayout.setVisibility(View.GONE);
      }

    }

    if (getActivity() != null) {
      ((GalleryActivity) getActivity()).hideBars(animated);
    }
  }

  public void showNavigator(boolean animated) {
    // Acts only when the navigator is enabled and GONE. The bars are shown in any case.
    if (navigatorEnabled && navigatorLayout.getVisibility() == View.GONE) {
      if (animated) {
        AnimationUtils.animate(navigatorLayout, AnimationUtils.AnimationState.STATE_SHOW, 150);
      } else {
        navigatorLayout.setVisibility(View.VISIBLE);
      }
    }

    if (getActivity() != null) {
      ((GalleryActivity) getActivity()).showBars(animated);
    }
  }

  private void onImageClick(View view) {
    if (eventCallBack != null) {
      eventCallBack.onContentTap();
    }
  }

  private Bitmap loadCachedBitmap(final String url, final boolean fast) {
    // The callable returns a value from the cache entry for url, or null when no entry exists.
    // CacheBitmapCallback, given the same url and fast flag, handles the outcome.
    TaskBuilder.c(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                      CacheEntry entry = CacheHelper.j().i(url);
                      if (entry != null) {
                        return entry.b;
                      }
                      return null;
                    }
                  },

        new CacheBitmapCallback(this, url, fast),

        TAG).e();
    return null;
  }

  final void loadExactImage(String imageUrl) {
    showFooter();
    // The view is made invisible while it waits for layout; ExactImageTarget makes it visible
    // again once a bitmap arrives.
    exactImageView.setVisibility(View.INVISIBLE);
    exactImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ExactImageLayoutListener(this, imageUrl));
  }

  final void loadFastImage(String imageUrl) {
    fastImageView.setVisibility(View.INVISIBLE);
    // Same deferral as loadExactImage, but the footer is not shown for the fast load.
    fastImageView.getViewTreeObserver().addOnGlobalLayoutListener(new FastImageLayoutListener(this, imageUrl));
  }

  final void logImageUrl(String imageUrl, String tag) {

    // Logs only the URL path and its x-oss-process query value; the host and other parameters are
    // dropped. Example: a path /p/1.jpg with x-oss-process=resize logs "/p/1.jpg?resize" followed
    // by the tag. Without the parameter, it logs "/p/1.jpg?" and the tag.
    Uri uri = Uri.parse(imageUrl);
    String process = uri.getQueryParameter("x-oss-process");
    LogUtils.logTagged(TAG, uri.getPath() + "?" + (TextUtils.isEmpty(process) ? "" : process) + " " + tag);
  }

  /**
   * onCreate reads these arguments back under the same keys; showFullContent arrives there as
   * hasTab.
   */
  public static ImageFragment newInstance(final GalleryItem image, boolean showFullContent, int position) {
    Bundle args = new Bundle();
    args.putParcelable("image", image);
    args.putBoolean("hasTab", showFullContent);
    args.putInt("position", position);
    ImageFragment fragment = new ImageFragment();
    fragment.setArguments(args);
    return fragment;
  }

  private void saveWatermarkedImage() {
    GallerySizeItem exact = galleryItem.exact;
    // Saving needs an exact URL; without one, nothing is loaded and no hint is shown.
    if (exact != null && !TextUtils.isEmpty(exact.url)) {
      RequestBuilder<Bitmap> builder = Glide.with(AppContext.getInstance()).asBitmap().load(galleryItem.exact.url);

      builder.into(new CustomTarget<Bitmap>() {
        @Override
        public void onResourceReady(@NonNull final Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
          if (resource != null) {
            // Merging and inserting run on a new thread, and every UI update is posted back to the
            // main looper.
            new Thread() {
              @Override
              public void run() {
                final Context context = getActivity();
                if (context != null) {
                  Bitmap watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_watermark_mivotra);
                  final int width = resource.getWidth();
                  final int height = resource.getHeight();

                  String fileName = galleryItem.title + System.currentTimeMillis();
                  String result;
                  // If the watermark resource can't be decoded, the plain image is saved instead.
                  if (watermark != null) {
                    Bitmap merged = ImageManager.getInstance().mergeBitmap(
                        resource,
                        new Point(width - watermark.getWidth() - 39,
                            height - watermark.getHeight() - 42),
                        watermark);

                    result = ImageManager.getInstance().insertImage(context.getContentResolver(), fileName, merged);
                  } else {
                    result = ImageManager.getInstance().insertImage(context.getContentResolver(), fileName, resource);
                  }

                  // An empty result from insertImage counts as failure and is shown with the
                  // warning icon.
                  if (!TextUtils.isEmpty(result)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                      @Override
                      public void run() {
                        saveHintText.setText(Res.getString(R.string.save_gallery_image_success));
                        saveHintLayout.setVisibility(View.VISIBLE);
                        saveHintIcon.setVisibility(View.GONE);
                      }
                    });
                  } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                      @Override
                      public void run() {
                        saveHintText.setText(Res.getString(R.string.save_gallery_image_failure));
                        saveHintLayout.setVisibility(View.VISIBLE);
                        saveHintIcon.setVisibility(View.VISIBLE);
                      }
                    });
                  }
                  // The hint fades out one second after being posted, on success and on failure.
                  new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      AnimationUtils.animate(saveHintLayout, AnimationUtils.AnimationState.STATE_HIDDEN, 150);
                    }
                  }, 1000);
                }
              }
            }.start();
          }
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
        }
      });
    }
  }

  private void setupPhotoViews() {
    // Only the exact view zooms; the fast view stays at its fitted scale.
    fastImageView.setZoomable(false);

    exactImageView.setZoomable(true);
    exactImageView.setOnPhotoTapListener(this);
    exactImageView.setMaximumScale(8.0f);
    exactImageView.setFixedMaximumScale(6.0f);
    exactImageView.setMediumScale(2.5f);
    exactImageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
      public boolean onDoubleTap(MotionEvent ev) {
        // An ArrayIndexOutOfBoundsException anywhere in the scale change is swallowed, and the tap
        // is still reported as handled.
        try {
          PhotoViewAttacher attacher = exactImageView.getAttacher();
          if (null == attacher) {
            return true;
          }

          float currentScale = attacher.getScale();

          float x = ev.getX(), y = ev.getY();

          // Below medium scale, a double tap zooms to medium (2.5) at the tap point; at or above
          // it, the view goes back to minimum scale. Example: from 1.0 it goes to 2.5, and a
          // second double tap returns it to minimum.
          if (currentScale < attacher.getMediumScale()) {
            attacher.setScale(attacher.getMediumScale(), x, y, true);
          } else if (currentScale >= attacher.getMediumScale() && currentScale < attacher.getMaximumScale()) {
            attacher.setScale(attacher.getMinimumScale(), x, y, true);
          } else {
            attacher.setScale(attacher.getMinimumScale(), x, y, true);
          }
          notifyZoom(1);
        } catch (ArrayIndexOutOfBoundsException e) {
        }

        return true;
      }

      public boolean onDoubleTapEvent(MotionEvent ev) {
        return false;
      }

      public boolean onSingleTapConfirmed(MotionEvent ev) {
        if (eventCallBack != null) {
          eventCallBack.onContentTap();
        }

        return true;
      }
    });

    exactImageView.setOnClickListener(v -> onImageClick(v));

    exactImageView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // A long press is forwarded only to a GalleryActivity host, and it is consumed either way.
        if (getActivity() instanceof GalleryActivity) {
          ((GalleryActivity) getActivity()).onImageLongClick();
        }

        return true;
      }
    });

    exactImageView.setOnMatrixChangeListener(new OnMatrixChangedListener() {
      public void onMatrixChanged(RectF rect) {
        final int mdWidth = (int) (rect.right - rect.left);
        final int mdHeight = (int) (rect.bottom - rect.top);
        // Captures the unzoomed reference once: the first matrix whose content exactly spans the
        // screen width with a non-zero height. Example: a 1080-wide screen and rect (0, 600, 1080,
        // 1410) store fitHeight 810 and fitTop 600.
        if (fitHeight == 0 && mdWidth == imageWidth && mdHeight > 0) {
          // store the content fit top and height
          fitHeight = mdHeight;
          fitTop = (int) rect.top;
        }

        if (dragClosing) {
          return;
        }

        // Zoomed means more than 10 px past the fitted size in both width and height. The
        // navigator comes back only when the top is within 10 px of fitTop, and in between nothing
        // changes.
        if (mdWidth > (imageWidth + 10) && mdHeight > (fitHeight + 10)) {// check zoomed
          hideNavigator(true);
        } else if (Math.abs(fitTop - (int) rect.top) < 10) {
          showNavigator(true);
        }
      }
    });
    // The end of each pinch reports zoom mode 2.
    exactImageView.setOnFingerScaleEndListener(new OnFingerScaleEndListener() {
      @Override
      public void onFingerScaleEnd(float scaleRatio, float stageScale, float actualScale) {
        notifyZoom(2);
      }


    });

  }

  final void hideFooter() {
    // While resumed, the footer plays its finish sequence; otherwise its animation is cleared and
    // it is hidden at once.
    final boolean isResumed = isResumed();
    if (footerView.getVisibility() != View.GONE) {
      if (isResumed) {
        footerView.finish();
      } else {
        footerView.clearAnim();
        footerView.setVisibility(View.GONE);
      }
    }
  }

  private void showFooter() {
    if (loadDisabled) {
      return;
    }

    // The load animation starts only when the footer is not already visible, so two loads don't
    // restart it.
    if (footerView.getVisibility() != View.VISIBLE) {
      footerView.setVisibility(View.VISIBLE);
      footerView.load();
    }
  }

  final void loadImages() {
    // Runs on every call, including retries from the reload view; each setter replaces the
    // listener set before.
    setupPhotoViews();

    // A missing fast URL counts as an already-finished fast load, so an exact failure alone can
    // bring up the retry layout.
    if (galleryItem.fast == null || TextUtils.isEmpty(galleryItem.fast.url)) {
      fastFinished = true;
    }
    if (galleryItem.exact != null && !TextUtils.isEmpty(galleryItem.exact.url)) {
      loadCachedBitmap(galleryItem.exact.url, false);
    }

    if (galleryItem.fast != null && !TextUtils.isEmpty(galleryItem.fast.url)) {
      loadCachedBitmap(galleryItem.fast.url, true);
    }
  }

  public void resetScale() {
    // A hidden navigator is brought back without animation before the scale check, even if the
    // exact view has no attacher.
    if (navigatorEnabled && navigatorLayout.getVisibility() == View.GONE) {
      navigatorLayout.setVisibility(View.VISIBLE);
    }

    if (exactImageView == null) return;
    if (exactImageView.getAttacher() == null) return;

    if (exactImageView.getScale() != 1.0f) {
      exactImageView.setScale(1.0f);
    }
  }

  /**
   * Implemented by the host activity, which onAttach picks up, to receive single taps on the
   * content.
   */
  public interface ImageViewEventCallBack {
    void onContentTap();
  }

}
