/*
 * Shows a non-cancelable consent dialog whose text links to two policy pages and bolds one
 * sentence. Agree marks the intro as shown and, when the host is SplashActivity, runs the
 * post-privacy init and sends the privacy-agreed broadcast. Disagree opens a second non-cancelable
 * confirmation, whose buttons either agree or refuse. Refusing switches AppContext to test mode
 * and starts only the app services. Both outcomes dismiss with state loss allowed and then
 * schedule the splash timeout if the activity is still alive.
 */
package app.fragment;

import app.util.AppContext;
import app.util.ResourceUtils;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.util.PermissionAndLicenseHelper;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.alipay.mobile.framework.quinoxless.QuinoxlessPrivacyUtil;
import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.SplashActivity;
import com.mivotra.dejavu.view.LinkSpan;

public class PrivacyPolicyDialog extends androidx.fragment.app.DialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_permission_license, container, false);
        TextView textView = (TextView) rootView.findViewById(R.id.message);
        String str = ResourceUtils.getString(R.string.message_permission_license);
        SpannableStringBuilder spannableString = new SpannableStringBuilder(str);

        // Each link span starts one character before its phrase and ends one after it; e.g. a
        // 7-character phrase at index 10 spans 9 to 18.
        int start = str.indexOf("青柠书用户协议");
        spannableString.setSpan(new LinkSpan(
                "https://www.bookshop.example/support/user-protocol",
                ResourceUtils.getColor(R.color.license_message_link),
                14.0f,
                true
        ), start - 1, start + "青柠书用户协议".length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        start = str.indexOf("青柠书隐私政策");
        spannableString.setSpan(new LinkSpan(
                "https://www.bookshop.example/support/user-privacy",
                ResourceUtils.getColor(R.color.license_message_link),
                14.0f,
                true
        ), start - 1, start + "青柠书隐私政策".length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        start = str.indexOf("我们将通过《青柠书隐私政策》对以下内容进行说明");
        // The bold span also runs one character past the end of the sentence.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, start + "我们将通过《青柠书隐私政策》对以下内容进行说明".length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        textView.setText(spannableString);
        textView.setTextIsSelectable(false);
        // LinkMovementMethod is what makes the LinkSpan taps open their pages; text selection is
        // switched off.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView agreeBtn = rootView.findViewById(R.id.agree);
        TextView disagreeBtn = rootView.findViewById(R.id.disagree);

        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyPolicyDialog.this.agreeAndDismiss();
            }
        });

        disagreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the confirmation opens, the consent window swaps the transparent
                // background set in onStart for the bordered drawable.
                Dialog dialog = getDialog();
                if (null != dialog && null != getActivity()) {
                    dialog.getWindow().setBackgroundDrawable(ResourceUtils.getDrawable(R.drawable.bg_layout_permission_license_border));
                }
                showConfirmDialog();
            }
        });

        return rootView;
    }

    private void showConfirmDialog() {
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.layout_permission_license_confirm, null);
        TextView textView = viewGroup.findViewById(R.id.message);
        String str = ResourceUtils.getString(R.string.permission_license_confirm_message);
        SpannableStringBuilder spannableString = new SpannableStringBuilder(str);
        // Bolds the first 22 characters of the confirmation message.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int start = str.indexOf("青柠书用户协议");
        spannableString.setSpan(new LinkSpan(
                "https://www.bookshop.example/support/user-protocol",
                ResourceUtils.getColor(R.color.license_message_link),
                14.0f,
                true
        ), start - 1, start + "青柠书用户协议".length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        start = str.indexOf("青柠书隐私政策");
        spannableString.setSpan(new LinkSpan(
                "https://www.bookshop.example/support/user-privacy",
                ResourceUtils.getColor(R.color.license_message_link),
                14.0f,
                true
        ), start - 1, start + "青柠书隐私政策".length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannableString);
        textView.setTextIsSelectable(false);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // Not cancelable, so the confirmation closes only through one of its two buttons.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.DejavuAlertDialogTheme)
                .setCancelable(false)
                .setView(viewGroup)
                .setPositiveButton(R.string.permission_license_agree, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PrivacyPolicyDialog.this.agreeAndDismiss();
                    }
                })
                .setNegativeButton(R.string.permission_license_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PrivacyPolicyDialog.this.refuseAndDismiss();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Does nothing when the activity is gone or finishing. The splash timeout is scheduled only
     * after dismissing, and only if the activity is still alive and is a SplashActivity.
     */
    private void agreeAndDismiss() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        PermissionAndLicenseHelper.markPermissionIntroShown(getActivity());
        if (getActivity() != null && getActivity() instanceof SplashActivity) {
            ((SplashActivity) getActivity()).initAppAfterPrivacy();
            QuinoxlessPrivacyUtil.sendPrivacyAgreedBroadcast(getActivity());
        }
        dismissAllowingStateLoss();
        if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof SplashActivity) {
            ((SplashActivity) getActivity()).scheduleTimeout();
        }
    }

    /**
     * Follows the same order as agreeAndDismiss, but sets test mode and calls initAppServices
     * instead of the post-privacy init and broadcast; it does not mark the intro as shown.
     */
    private void refuseAndDismiss() {
        LogUtils.logTagged("DebugPrivacy", "dismissCurDialogButNotAllowed");
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        AppContext.getInstance().setTestMode(true);
        if (getActivity() != null && getActivity() instanceof SplashActivity) {
            ((SplashActivity) getActivity()).initAppServices();
        }
        dismissAllowingStateLoss();
        if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof SplashActivity) {
            ((SplashActivity) getActivity()).scheduleTimeout();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Blocks back and outside taps, so the user must press one of the buttons.
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (null != dialog && null != getActivity()) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = (int) (displayMetrics.widthPixels * 0.9);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        }
    }
}
