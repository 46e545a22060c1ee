/*
 * Shows a share sheet anchored to the bottom of the screen for a ShareItems bundle and routes each
 * choice to a share channel. newInstance stores the items as a parcelable argument and onCreate
 * reads them back. onCreateView shows only the buttons whose items exist and wires each to WeChat,
 * Weibo, a Jike deep link, the clipboard or saving the timeline image, then slides the panel in.
 * Actions close through dismissAnimated, which its dismissing flag lets run once, and clipboard
 * and photo results go back to the host WebviewActivity through sendCallback. The host window's
 * layout flag is set in onViewCreated and cleared in onDestroyView.
 */
package app.fragment;

import com.mivotra.dejavu.util.LogManager;
import app.util.AnalyticsEvents;
import app.util.AppContext;
import app.util.ImagePickerBridge;
import app.util.ResourceUtils;
import app.util.WechatShareManager;
import com.mivotra.dejavu.util.WeiboManager;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.DialogFragment;

import com.mivotra.dejavu.AppResourceIds;
import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.model.share.ShareItem;
import com.mivotra.dejavu.model.share.ShareItems;
import com.google.gson.Gson;

import java.util.UUID;

import routecache.CacheEntry;
import routecache.ImageCache;

public class ShareDialogFragment extends DialogFragment {

    FrameLayout rootParent;
    LinearLayoutCompat bottomLayout;
    LinearLayoutCompat wechatTimelineBtn;
    LinearLayoutCompat wechatFriendsBtn;
    LinearLayoutCompat weiboBtn;
    LinearLayoutCompat jikeBtn;
    LinearLayoutCompat copyLinkBtn;
    LinearLayoutCompat savePhotoBtn;
    FrameLayout cancelBtn;
    /**
     * Read from the "items" argument in onCreate; onCreateView and the click handlers dereference
     * it directly, so the dialog expects to be built through newInstance.
     */
    ShareItems shareItems;
    /**
     * Set by the first dismissAnimated call and never reset, so later calls return at once,
     * including the one that onDismiss makes after the final super.dismiss().
     */
    boolean dismissing = false;

    private void openJike(String text, String link) {
        Uri uri = new Uri.Builder().scheme("jike")
                .authority("page.jk")
                .appendPath("post")
                .appendQueryParameter("text", TextUtils.isEmpty(text) ? "" : text)
                .appendQueryParameter("link", TextUtils.isEmpty(link) ? "" : link)
                .build();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            LogManager.getInstance().logEvent(AnalyticsEvents.appShareFailure, "jike", "uninstall");
            Toast.makeText(AppContext.getInstance(), AppResourceIds.string.jike_app_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passes the result message and the page's callback name from shareItems to the host's
     * showToast under the keys "message" and "callback"; it does nothing once the fragment is
     * detached.
     */
    private void sendCallback(String imageSaveMessage) {
        if (getActivity() != null) {
            Bundle args = new Bundle();
            args.putString("message", imageSaveMessage);
            args.putString("callback", shareItems.callback);
            ((WebviewActivity) getActivity()).showToast(args);
        }
    }

    /**
     * The items travel in the arguments bundle, so they survive fragment recreation and are read
     * back in onCreate.
     */
    public static ShareDialogFragment newInstance(ShareItems shareItems) {
        ShareDialogFragment fragment = new ShareDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("items", shareItems);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Runs the closing sequence once: it hides the host's blur view, slides the bottom panel out,
     * fades the root and dismisses when the slide-out ends. When there is no dialog window there
     * is nothing to animate, so it dismisses at once.
     */
    public void dismissAnimated() {
        if (dismissing) {
            return;
        }
        dismissing = true;

        if (getActivity() != null && getActivity() instanceof WebviewActivity) {
            ((WebviewActivity) getActivity()).hideBlurView();
        }

        Animation bottomLayoutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.share_slide_out_bottom);
        Animation parentLayoutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.share_fade_out);

        if (getDialog() == null || getDialog().getWindow() == null) {
            super.dismiss();
            return;
        }

        if (bottomLayout != null) {
            bottomLayout.startAnimation(bottomLayoutAnimation);
        }

        if (rootParent != null) {
            rootParent.startAnimation(parentLayoutAnimation);
        }

        bottomLayoutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the bottom panel's slide-out ends the dialog; the root's fade is not waited
                // for. super.dismiss() leads to onDismiss, which calls dismissAnimated again and
                // returns early because dismissing is set.
                ShareDialogFragment.super.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Saves the timeline item's image from the image cache rather than downloading it, using a
     * random UUID as the name. It silently does nothing when there is no timeline URL, no valid
     * cache entry or no activity. Otherwise it closes the sheet and reports success or failure,
     * judged by whether the returned URI string is empty.
     */
    public void saveImageToGallery() {
        final String imgUrl = shareItems.timeline != null ? shareItems.timeline.imgUrl : "";
        if (TextUtils.isEmpty(imgUrl)) {
            return;
        }
        CacheEntry cacheEntry = ImageCache.getInstance().get(imgUrl);
        if (cacheEntry != null && cacheEntry.isValid() && getActivity() != null) {
            String imgName = UUID.randomUUID().toString();
            String imgUri = ImagePickerBridge.getInstance().saveBitmapToGallery(getActivity().getContentResolver(),
                    imgName, BitmapFactory.decodeStream(cacheEntry.inputStream));
            if (TextUtils.isEmpty(imgUri)) {
                dismissAnimated();
                sendCallback(ResourceUtils.getString(AppResourceIds.string.share_save_photo_failure));
            } else {
                dismissAnimated();
                sendCallback(ResourceUtils.getString(AppResourceIds.string.share_save_photo_success));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            shareItems = getArguments().getParcelable("items");
        }
        // A dialog without a title bar, using the share dialog style; it is set in onCreate so it
        // applies before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, AppResourceIds.style.shareDiaDogFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResourceIds.layout.fragment_share, container, false);

        rootParent = view.findViewById(AppResourceIds.id.root_parent);

        bottomLayout = view.findViewById(AppResourceIds.id.bottom);

        wechatTimelineBtn = view.findViewById(AppResourceIds.id.wetchat_timeline);
        wechatFriendsBtn = view.findViewById(AppResourceIds.id.wetchat_friends);
        weiboBtn = view.findViewById(AppResourceIds.id.weibo);
        jikeBtn = view.findViewById(AppResourceIds.id.jike);
        copyLinkBtn = view.findViewById(AppResourceIds.id.wetchat_copylink);
        savePhotoBtn = view.findViewById(AppResourceIds.id.wetchat_save_photo);
        cancelBtn = view.findViewById(AppResourceIds.id.cancel);

        // Tapping outside the panel closes the sheet; the panel's own empty click handler consumes
        // taps inside it so they never reach the root.
        rootParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDialogFragment.this.dismissAnimated();
            }
        });

        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // handle click empty area in dialog
            }
        });

        // The Jike and Weibo buttons appear only when their items exist.
        if (shareItems.jike != null) {
            jikeBtn.setVisibility(View.VISIBLE);
        } else {
            jikeBtn.setVisibility(View.GONE);
        }

        if (shareItems.weibo != null) {
            weiboBtn.setVisibility(View.VISIBLE);
        } else {
            weiboBtn.setVisibility(View.GONE);
        }

        // Copy link and save photo share one slot: a non-empty clipboard link shows copy link, and
        // anything else shows save photo.
        if (shareItems.clipboard != null && !TextUtils.isEmpty(shareItems.clipboard.link)) {
            copyLinkBtn.setVisibility(View.VISIBLE);
            savePhotoBtn.setVisibility(View.GONE);
        } else {
            copyLinkBtn.setVisibility(View.GONE);
            savePhotoBtn.setVisibility(View.VISIBLE);
        }

        // Each WeChat target receives its item serialized to JSON plus a scene name, "timeline"
        // here and "appMessage" for friends; the analytics label for friends is "friends".
        wechatTimelineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Gson gson = new Gson();
                String params = gson.toJson(shareItems.timeline);
                WechatShareManager.getInstance().shareFromJson(params, "timeline");
                ShareDialogFragment.this.dismissAnimated();
                LogManager.getInstance().logEvent(AnalyticsEvents.appShareBegin, "timeline", params);
            }
        });

        wechatFriendsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Gson gson = new Gson();
                String params = gson.toJson(shareItems.appMessage);
                WechatShareManager.getInstance().shareFromJson(params, "appMessage");
                ShareDialogFragment.this.dismissAnimated();
                LogManager.getInstance().logEvent(AnalyticsEvents.appShareBegin, "friends", params);
            }
        });

        // Copies the link as plain text, closes the sheet and reports success to the page; the
        // null guard covers taps when there is no clipboard item.
        this.copyLinkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareItems.clipboard == null) {
                    return;
                }
                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Label",shareItems.clipboard.link);
                clipboardManager.setPrimaryClip(clip);
                ShareDialogFragment.this.dismissAnimated();
                sendCallback(ResourceUtils.getString(AppResourceIds.string.share_copylink_copy_success));
                LogManager.getInstance().logEvent(AnalyticsEvents.appShareBegin, "copylink", shareItems.clipboard.link);
            }
        });

        // Hands the Weibo item to WeiboManager with the host activity, then logs its JSON form and
        // closes.
        weiboBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareItem weiboShareItem = shareItems.weibo;
                WeiboManager.getInstance().share(ShareDialogFragment.this.getActivity(), weiboShareItem);
                Gson gson = new Gson();
                String params = gson.toJson(weiboShareItem);
                LogManager.getInstance().logEvent(AnalyticsEvents.appShareBegin, "weibo", params);
                ShareDialogFragment.this.dismissAnimated();
            }
        });

        // Logs before opening the deep link, so the attempt is recorded even when Jike is missing
        // and openJike reports the failure.
        jikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareItem jikeShareItem = shareItems.jike;
                Gson gson = new Gson();
                String params = gson.toJson(jikeShareItem);
                LogManager.getInstance().logEvent(AnalyticsEvents.appShareBegin, "jike", params);
                ShareDialogFragment.this.openJike(jikeShareItem.text, jikeShareItem.link);
                ShareDialogFragment.this.dismissAnimated();
            }
        });

        savePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                // On Android 9 and below, saving needs WRITE_EXTERNAL_STORAGE. If it is granted
                // the image is saved now; otherwise a tip is shown in the host and the permission
                // is requested with code 103, which onRequestPermissionsResult matches. Newer
                // versions save without asking.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        saveImageToGallery();
                    } else {
                        if (getActivity() instanceof WebviewActivity) {
                            ((WebviewActivity) getActivity()).showPermissionTip("write_image_permission");
                        }
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                103);
                    }
                } else {
                    saveImageToGallery();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDialogFragment.this.dismissAnimated();
            }
        });
        // The slide-in starts as the view is created; dismissAnimated plays the matching
        // slide-out.
        Animation bottomLayoutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.share_slide_in_bottom);
        bottomLayout.startAnimation(bottomLayoutAnimation);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Widens the host activity's window, not the dialog's, so layout may extend under the
        // system bars, and asks the view for stable fullscreen layout; onDestroyView clears the
        // window flag again.
        requireActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs dismissAnimated so that a dismissal it did not start still hides the host's blur
        // view and sets dismissing; for a dismissal it started, the call returns at once.
        dismissAnimated();
        super.onDismiss(dialog);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 103 is the one used by the save-photo button. If the permission is granted, the
        // save runs. If it is denied and shouldShowRequestPermissionRationale is false, as after
        // the user chose not to be asked again, a dialog offers to open the app settings through
        // the host. If it is denied and a rationale is still allowed, nothing happens.
        switch (requestCode) {
            case 103:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveImageToGallery();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(AppResourceIds.string.write_external_storage_permission_required)
                            .setPositiveButton(AppResourceIds.string.go_to_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (ShareDialogFragment.this.getActivity() != null) {
                                        ((WebviewActivity) ShareDialogFragment.this.getActivity()).openAppSettings();
                                    }
                                }
                            })
                            .setNegativeButton(AppResourceIds.string.cancel, null)
                            .show();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Get existing layout params for the window
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Assign window properties to fill the parent
        params.gravity = Gravity.BOTTOM;
        // Together with bottom gravity, this pins the sheet to the bottom edge at full width; the
        // changes take effect only once they are written back with setAttributes.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

}
