/*
 * Stand-in for the Qiyu customer-service SDK (not served here): told when a link in a chat
 * message is tapped.
 */
package com.qiyukf.unicorn.api;

import android.content.Context;

public interface OnMessageItemClickListener {
    void onURLClicked(Context context, String url);
}
