/*
 * Shows a bottom-anchored share sheet built from a ShareItems parcel passed in through
 * newInstance. The targets shown depend on which items are present. Each target button serialises
 * its item with Gson, hands it to the WeChat manager, the Weibo manager or a jike URI, logs an
 * event and dismisses the sheet. Copy-link and save-photo are never shown together; save-photo
 * first obtains storage permission (request code 102) and reports the outcome to the hosting
 * WebviewActivity, using the callback carried in ShareItems. dismissWithAnimation is the shared
 * exit path: the dismissed flag makes it run once, notifying the host and playing a slide-out
 * before the real dismiss.
 */
package com.mivotra.dejavu.fragment;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.talderex.rexxar.resourceproxy.cache.CacheEntry;
import com.talderex.rexxar.resourceproxy.cache.CacheHelper;
import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.model.share.ShareItem;
import com.mivotra.dejavu.model.share.ShareItems;
import com.mivotra.dejavu.util.AliyunLogConstants;
import com.mivotra.dejavu.util.AppContext;
import com.mivotra.dejavu.util.ImageManager;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.Res;
import com.mivotra.dejavu.util.WechatManager;
import com.mivotra.dejavu.util.WeiboManager;
import com.google.gson.Gson;

import java.util.UUID;

public class ShareFragment extends DialogFragment {
    FrameLayout rootLayout;
    LinearLayoutCompat bottomLayout;
    LinearLayoutCompat timelineButton;
    LinearLayoutCompat friendsButton;
    LinearLayoutCompat weiboButton;
    LinearLayoutCompat jikeButton;
    LinearLayoutCompat copyLinkButton;
    LinearLayoutCompat savePhotoButton;
    FrameLayout cancelLayout;

    ShareItems shareItems;
    /**
     * Set by the first dismissWithAnimation call; later calls, including the one from onDismiss,
     * return at once.
     */
    boolean dismissed = false;

    /**
     * The items travel in the arguments under "items", so they survive fragment re-creation;
     * onCreate reads them back.
     */
    public static ShareFragment newInstance(ShareItems items) {
        ShareFragment fragment = new ShareFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("items", items);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Only the timeline item's imgUrl is used. A missing item or empty URL returns silently and
     * leaves the sheet open.
     */
    public void savePhoto() {
        String imgUrl = shareItems.timeline != null ? shareItems.timeline.imgUrl : "";

        if (TextUtils.isEmpty(imgUrl)) return;

        CacheEntry entry = CacheHelper.j().g(imgUrl);

        // The bitmap is decoded from the entry's stream only when the entry is non-null, its c()
        // check passes and the fragment is attached; otherwise nothing happens.
        if (entry != null && entry.c() && getActivity() != null) {
            // A random UUID string serves as the image name. An empty returned path counts as
            // failure, and both outcomes dismiss the sheet and post a message to the web view.
            String photoSavedPath = ImageManager.getInstance().saveImage(getActivity().getContentResolver(), UUID.randomUUID().toString(), BitmapFactory.decodeStream(entry.a));

            if (TextUtils.isEmpty(photoSavedPath)) {
                dismissWithAnimation();
                sendToWebview(Res.getString(R.string.share_save_photo_failure));
            } else {
                dismissWithAnimation();
                sendToWebview(Res.getString(R.string.share_save_photo_success));
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            shareItems = getArguments().getParcelable("items");
        }
        // No title bar; the custom style controls the dialog's look.
        setStyle(STYLE_NO_TITLE, R.style.shareDiaDogFragment);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share, container, false);
        rootLayout = (FrameLayout) view.findViewById(R.id.root_parent);
        bottomLayout = (LinearLayoutCompat) view.findViewById(R.id.bottom);
        timelineButton = (LinearLayoutCompat) view.findViewById(R.id.wetchat_timeline);
        friendsButton = (LinearLayoutCompat) view.findViewById(R.id.wetchat_friends);
        weiboButton = (LinearLayoutCompat) view.findViewById(R.id.weibo);
        jikeButton = (LinearLayoutCompat) view.findViewById(R.id.jike);
        copyLinkButton = (LinearLayoutCompat) view.findViewById(R.id.wetchat_copylink);
        savePhotoButton = (LinearLayoutCompat) view.findViewById(R.id.wetchat_save_photo);
        cancelLayout = (FrameLayout) view.findViewById(R.id.cancel);

        // Tapping outside the sheet dismisses it. The empty listener on the bottom panel consumes
        // its taps so they do not reach the root.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithAnimation();
            }
        });
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // shareItems must be non-null here. Each optional target is shown only when its item
        // exists.
        if (shareItems.jike != null) {
            jikeButton.setVisibility(View.VISIBLE);
        } else {
            jikeButton.setVisibility(View.GONE);
        }

        if (shareItems.weibo != null) {
            weiboButton.setVisibility(View.VISIBLE);
        } else {
            weiboButton.setVisibility(View.GONE);
        }

        // Copy-link appears only for a clipboard item with a non-empty link; otherwise save-photo
        // takes its place.
        if (shareItems.clipboard != null && !TextUtils.isEmpty(shareItems.clipboard.link)) {
            copyLinkButton.setVisibility(View.VISIBLE);
            savePhotoButton.setVisibility(View.GONE);
        } else {
            copyLinkButton.setVisibility(View.GONE);
            savePhotoButton.setVisibility(View.VISIBLE);
        }

        // A null timeline item serialises to "null" with Gson, and that string is passed on as is.
        timelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String shareItemsObjStr = new Gson().toJson(shareItems.timeline);
                WechatManager.getInstance().share(shareItemsObjStr, "timeline");
                dismissWithAnimation();

                LogManager.getInstance().logEvent(AliyunLogConstants.SHARE, "timeline", shareItemsObjStr);
            }
        });

        friendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String shareItemsObjStr = new Gson().toJson(shareItems.appMessage);
                WechatManager.getInstance().share(shareItemsObjStr, "appMessage");
                dismissWithAnimation();

                LogManager.getInstance().logEvent(AliyunLogConstants.SHARE, "friends", shareItemsObjStr);
            }
        });

        copyLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards the click even though the button is hidden without a clipboard item.
                if (shareItems.clipboard == null) return;
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Label", shareItems.clipboard.link);
                clipboard.setPrimaryClip(clip);
                dismissWithAnimation();
                sendToWebview(Res.getString(R.string.share_copylink_copy_success));

                LogManager.getInstance().logEvent(AliyunLogConstants.SHARE, "copylink", shareItems.clipboard.link);
            }
        });

        weiboButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareItem shareItem = shareItems.weibo;
                WeiboManager.getInstance().share(getActivity(), shareItem);
                String shareItemsObjStr = new Gson().toJson(shareItem);
                LogManager.getInstance().logEvent(AliyunLogConstants.SHARE, "weibo", shareItemsObjStr);
                dismissWithAnimation();
            }
        });

        jikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareItem shareItem = shareItems.jike;
                String shareItemsObjStr = new Gson().toJson(shareItem);
                LogManager.getInstance().logEvent(AliyunLogConstants.SHARE, "jike", shareItemsObjStr);

                // The event is logged before launching, so it is recorded even when the jike app
                // is missing.
                shareToJike(shareItem.text, shareItem.link);
                dismissWithAnimation();
            }
        });

        // With permission granted, the photo is saved immediately. Otherwise the host
        // WebviewActivity is told which permission is pending, and the request is made with code
        // 102, the code onRequestPermissionsResult checks.
        savePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断是否有读内存卡的权限
                if (ContextCompat.checkSelfPermission(
                        ShareFragment.this.getContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {

                    savePhoto();

                } else {

                    if (getActivity() instanceof WebviewActivity) {
                        ((WebviewActivity) getActivity()).setRequestingPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }

                    ActivityCompat.requestPermissions(ShareFragment.this.getActivity(),
                            new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                            },
                            102);
                }
            };
        });

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithAnimation();
            }
        });

        {
            // The bottom panel slides in each time the view is built.
            Animation animationBtm = AnimationUtils.loadAnimation(getContext(), R.anim.share_slide_in_bottom);
            bottomLayout.startAnimation(animationBtm);
        }

        return view;
    }

    /**
     * Clears the no-limits flag set in onViewCreated, so the activity window lays out normally
     * once the sheet is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        requireActivity().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );
    }

    /**
     * Dismissals from outside, such as the back key, also notify the host. When
     * dismissWithAnimation itself triggered the dismiss, the flag makes this call a no-op.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        dismissWithAnimation();
        super.onDismiss(dialog);
    }

    /**
     * Only code 102 is handled. On grant the photo is saved. On denial where no rationale should
     * be shown, a dialog offers the app settings. A denial that still allows a rationale does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 102: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    savePhoto();

                } else if ((grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    // permission denied, do not ask again.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.write_external_storage_permission_required)
                            .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                                // The cast requires the host to be a WebviewActivity.
                                public void onClick(DialogInterface dialog, int which) {
                                    if (getActivity() != null) {
                                        ((WebviewActivity) getActivity()).openAppSettings();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();

                }
            }
            default:
                break;
        }
    }

    /**
     * The dialog window is pinned to the bottom at full width in onStart, when getDialog has a
     * window.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Lets the activity's content extend under the system bars while the sheet exists;
        // onDestroyView clears the flag.
        requireActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );

        view.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void shareToJike(String text, String link) {
        Uri uri = new Uri.Builder()
                .scheme("jike")
                .authority("page.jk")
                .appendPath("post")
                .appendQueryParameter("text", TextUtils.isEmpty(text) ? "" : text)
                .appendQueryParameter("link", TextUtils.isEmpty(link) ? "" : link)
                .build();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ex) {
            LogManager.getInstance().logEvent(AliyunLogConstants.SHARE_ERROR, "jike", "uninstall");
            Toast.makeText(AppContext.getContext(), R.string.jike_app_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the message together with ShareItems' callback. The cast requires the host to be a
     * WebviewActivity.
     */
    private void sendToWebview(String msg) {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("message", msg);
            bundle.putString("callback", shareItems.callback);
            ((WebviewActivity)getActivity()).postMessageToWebview(bundle);
        }
    }

    /**
     * The flag check comes first, so repeated taps or the onDismiss callback cannot notify the
     * host or start the animations twice.
     */
    public void dismissWithAnimation() {
        if (dismissed) {
            return;
        } else {
            dismissed = true;
        }

        if (getActivity() != null && getActivity() instanceof WebviewActivity) {
            ((WebviewActivity)getActivity()).onShareDismissed();
        }

        Animation animationBtm = AnimationUtils.loadAnimation(getContext(), R.anim.share_slide_out_bottom);
        Animation animationTop = AnimationUtils.loadAnimation(getContext(), R.anim.share_fade_out);

        // With no dialog window, the sheet is dismissed at once without animation.
        if (getDialog() == null || getDialog().getWindow() == null) {
            super.dismiss();
        } else {

            if (bottomLayout != null) {
                bottomLayout.startAnimation(animationBtm);
            }

            if (rootLayout != null) {
                rootLayout.startAnimation(animationTop);
            }

            // The real dismiss waits for the slide-out to end. The root fade runs alongside it but
            // does not gate dismissal.
            animationBtm.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {

                }
                @Override public void onAnimationEnd(Animation animation) {
                    ShareFragment.super.dismiss();
                }
                @Override public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }
}
