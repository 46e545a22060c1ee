/*
 * Stand-in for the Aliyun EMAS push SDK (not served here): the activity a tapped system
 * notification opens (vendor push channels). It reads the notification from its launch intent:
 * "title", "summary", and every other string extra as the notification's extras.
 */
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {

    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extras);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        onSysNoticeOpened(intent.getStringExtra("title"), intent.getStringExtra("summary"), stringExtras(intent));
    }

    /** The intent's string extras other than "title" and "summary"; never null. */
    static Map<String, String> stringExtras(Intent intent) {
        Map<String, String> extras = new HashMap<>();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !"title".equals(key) && !"summary".equals(key)) {
                    extras.put(key, (String) value);
                }
            }
        }
        return extras;
    }
}
