/*
 * Stand-in for the Qiyu customer-service SDK (not served here): the chat screen, as a plain
 * fragment. It shows what the chat was opened for, says that no agent is connected, and lets the
 * user write messages, which are kept by Unicorn (the newest one is the chat's last message).
 */
package com.qiyukf.unicorn.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;

public class ServiceMessageFragment extends Fragment {
    private String title;
    private ConsultSource source;
    private LinearLayout messageList;

    /**
     * title heads the chat; source says where it was opened from. productAttachView (a host view
     * for the product card) is not used by this plain chat.
     */
    public void setArguments(String title, ConsultSource source, ViewGroup productAttachView) {
        this.title = title;
        this.source = source;
    }

    /** Returns whether the chat used the back press itself; this plain chat never does. */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = (int) (12 * inflater.getContext().getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        String heading = source != null && !TextUtils.isEmpty(source.title) ? source.title : title;
        if (!TextUtils.isEmpty(heading)) {
            root.addView(text(inflater, heading));
        }
        if (source != null && source.productDetail != null && !TextUtils.isEmpty(source.productDetail.title)) {
            root.addView(text(inflater, source.productDetail.title));
        }
        root.addView(text(inflater, Unicorn.getUserInfo() == null ? "请先登录后再联系客服" : "客服暂未接通，请稍后再试"));

        ScrollView scrollView = new ScrollView(inflater.getContext());
        messageList = new LinearLayout(inflater.getContext());
        messageList.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(messageList);
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout inputRow = new LinearLayout(inflater.getContext());
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        final EditText input = new EditText(inflater.getContext());
        inputRow.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button send = new Button(inflater.getContext());
        send.setText("发送");
        send.setEnabled(Unicorn.getUserInfo() != null);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = input.getText().toString().trim();
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                Unicorn.sendTextMessage(message);
                TextView line = text(inflater, message);
                line.setGravity(Gravity.END);
                messageList.addView(line);
                input.setText("");
            }
        });
        inputRow.addView(send);
        root.addView(inputRow);
        return root;
    }

    private static TextView text(LayoutInflater inflater, String value) {
        TextView view = new TextView(inflater.getContext());
        view.setText(value);
        return view;
    }
}
