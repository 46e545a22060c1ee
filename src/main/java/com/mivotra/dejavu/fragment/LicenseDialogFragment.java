/*
 * Shows a consent dialog for the user agreement and privacy policy that cannot be cancelled. Its
 * message links two policy pages and bolds one introductory sentence. Agree records consent and
 * notifies the hosting SplashActivity. Disagree gives the dialog a bordered background and opens a
 * second AlertDialog that offers agree again or refuse. Both outcomes dismiss this fragment first,
 * then call onLicenseDialogClosed on the SplashActivity, but only if it is still alive.
 */
package com.mivotra.dejavu.fragment;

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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alipay.mobile.framework.quinoxless.QuinoxlessPrivacyUtil;
import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.SplashActivity;
import com.mivotra.dejavu.util.AppContext;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.util.PermissionAndLicenseHelper;
import com.mivotra.dejavu.util.Res;
import com.mivotra.dejavu.view.CustomClickSpan;

public class LicenseDialogFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps cannot close the dialog, so it only goes away through
        // onAgreeLicense or onRefuseLicense.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_permission_license, container, false);
        TextView textView = (TextView) view.findViewById(R.id.message);
        String front = Res.getString(R.string.message_permission_license);
        SpannableStringBuilder ssb = new SpannableStringBuilder(front);

        // The link span starts one character before the matched title and ends one after it, so
        // the marks around the title become part of the link. For example, a title found at index
        // 10 with length 7 spans 9 to 18.
        int start = front.indexOf("多抓鱼用户协议");
        String userProtocolUrl = "https://www.bookstore.example/support/user-protocol";
        ssb.setSpan(new CustomClickSpan(userProtocolUrl, Res.getColor(R.color.license_message_link), 14, true), start - 1, start + "多抓鱼用户协议".length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        start = front.indexOf("多抓鱼隐私政策");
        String userPrivacyUrl = "https://www.bookstore.example/support/user-privacy";
        ssb.setSpan(new CustomClickSpan(userPrivacyUrl, Res.getColor(R.color.license_message_link), 14, true), start - 1, start + "多抓鱼隐私政策".length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // bold the sentence introducing the privacy summary
        start = front.indexOf("我们将通过《多抓鱼隐私政策》对以下内容进行说明");
        // The span is a fixed 24 characters long. The searched sentence is 23 characters, so the
        // character right after it is bold as well.
        ssb.setSpan(new StyleSpan(Typeface.BOLD), start, start + 24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // set skeleton text
        textView.setText(ssb);
        // Text selection is turned off and LinkMovementMethod is set. Without the movement method,
        // the click spans would draw in link colour but taps would not reach them.
        textView.setTextIsSelectable(false);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView agree = view.findViewById(R.id.agree);
        TextView disagree = view.findViewById(R.id.disagree);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAgreeLicense();
            }
        });

        disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog dialog = getDialog();
                if (dialog != null && getActivity() != null) {
                    // This first dialog is not dismissed here. It only gets the bordered
                    // background while the confirmation dialog opens on top of it.
                    dialog.getWindow().setBackgroundDrawable(Res.getDrawable(R.drawable.bg_layout_permission_license_border));
                }
                showLicenseDialog();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && getActivity() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The width is 90% of the screen width, cut to an int, so a 1080-pixel screen gives
            // 972. The height wraps the content.
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.9), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            // A colour of 0 is fully transparent, so only the inflated layout's own background
            // shows around the content.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
    }


    /**
     * Builds the second-step confirmation, with the same two policy links as the first message.
     */
    private void showLicenseDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_permission_license_confirm, null);
        TextView textView = view.findViewById(R.id.message);
        String front = Res.getString(R.string.permission_license_confirm_message);
        SpannableStringBuilder ssb = new SpannableStringBuilder(front);

        // bold the opening sentence
        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int start = front.indexOf("多抓鱼用户协议");
        String userProtocolUrl = "https://www.bookstore.example/support/user-protocol";
        ssb.setSpan(new CustomClickSpan(userProtocolUrl, Res.getColor(R.color.license_message_link), 14, true), start - 1, start + "多抓鱼用户协议".length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        start = front.indexOf("多抓鱼隐私政策");
        String userPrivacyUrl = "https://www.bookstore.example/support/user-privacy";
        ssb.setSpan(new CustomClickSpan(userPrivacyUrl, Res.getColor(R.color.license_message_link), 14, true), start - 1, start + "多抓鱼隐私政策".length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // set skeleton text
        textView.setText(ssb);
        textView.setTextIsSelectable(false);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // The two button listeners lead to onAgreeLicense and onRefuseLicense. The dialog is shown
        // straight away and nothing here keeps a reference to it.
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DejavuAlertDialogTheme)
                .d(false)
                .r(view)
                .m(R.string.permission_license_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onAgreeLicense();
                    }
                })
                .i(R.string.permission_license_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onRefuseLicense();
                    }
                }).a();
        dialog.show();
    }


    /**
     * Stops if the activity is gone or finishing. Consent is saved before the activity is notified
     * and the privacy-agreed broadcast is sent.
     */
    private void onAgreeLicense() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        PermissionAndLicenseHelper.saveLicenseAgreed(getActivity());
        if (getActivity() != null && getActivity() instanceof SplashActivity) {
            SplashActivity activity = (SplashActivity) getActivity();
            activity.onLicenseAgreed();
            QuinoxlessPrivacyUtil.sendPrivacyAgreedBroadcast(getActivity());
        }
        dismissAllowingStateLoss();
        // The activity is checked again after dismissing, because the earlier callback may have
        // started finishing it. onLicenseDialogClosed then runs only on a live SplashActivity.
        if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof SplashActivity) {
            SplashActivity activity = (SplashActivity) getActivity();
            activity.onLicenseDialogClosed();
        }
    }


    /**
     * Mirrors onAgreeLicense, but marks the refusal on the shared AppContext instance instead of
     * saving consent.
     */
    private void onRefuseLicense() {
        LogUtils.debug("DebugPrivacy", "dismissCurDialogButNotAllowed");
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        AppContext.getInstance().setLicenseRefused(true);
        if (getActivity() != null && getActivity() instanceof SplashActivity) {
            SplashActivity activity = (SplashActivity) getActivity();
            activity.onLicenseRefused();
        }
        dismissAllowingStateLoss();
        if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof SplashActivity) {
            SplashActivity activity = (SplashActivity) getActivity();
            activity.onLicenseDialogClosed();
        }
    }
}
