/*
 * Stand-in for the Qiyu customer-service SDK (not served here). No chat server is reached: the
 * stand-in keeps the chat user, the options and the messages sent from its chat fragment in
 * memory. Nobody answers, so the unread count stays 0.
 */
package com.qiyukf.unicorn.api;

import android.text.TextUtils;

import com.qiyukf.nimlib.sdk.RequestCallback;
import com.qiyukf.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

public class Unicorn {
    /** setUserInfo before initSdk. */
    public static final int CODE_NOT_INITIALIZED = -1;
    /** setUserInfo without a user id. */
    public static final int CODE_NO_USER_ID = -2;

    private static boolean initialized;
    private static YSFOptions options;
    private static YSFUserInfo userInfo;
    private static final List<IMMessage> messages = new ArrayList<>();

    public static void initSdk() {
        initialized = true;
    }

    public static void updateOptions(YSFOptions newOptions) {
        options = newOptions;
    }

    /**
     * Makes the given user the chat user and answers at once: onSuccess, or onFailed with
     * CODE_NOT_INITIALIZED / CODE_NO_USER_ID.
     */
    public static void setUserInfo(YSFUserInfo info, RequestCallback<Void> callback) {
        if (!initialized) {
            callback.onFailed(CODE_NOT_INITIALIZED);
            return;
        }
        if (info == null || TextUtils.isEmpty(info.userId)) {
            callback.onFailed(CODE_NO_USER_ID);
            return;
        }
        synchronized (messages) {
            if (userInfo == null || !TextUtils.equals(userInfo.userId, info.userId)) {
                messages.clear();
            }
        }
        userInfo = info;
        callback.onSuccess(null);
    }

    /** The chat user, or null when logged out. */
    public static YSFUserInfo getUserInfo() {
        return userInfo;
    }

    /** Forgets the chat user and the user's messages. */
    public static void logout() {
        userInfo = null;
        synchronized (messages) {
            messages.clear();
        }
    }

    public static int getUnreadCount() {
        return 0;
    }

    /** The newest message of the chat, or null when there is none. */
    public static IMMessage queryLastMessage() {
        synchronized (messages) {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    /** Records a text message the user sent from the chat fragment. */
    public static IMMessage sendTextMessage(String text) {
        IMMessage message = new TextMessage(text, System.currentTimeMillis());
        synchronized (messages) {
            messages.add(message);
        }
        return message;
    }

    private static class TextMessage implements IMMessage {
        private final String content;
        private final long time;

        TextMessage(String content, long time) {
            this.content = content;
            this.time = time;
        }

        @Override
        public MsgTypeEnum getMsgType() {
            return MsgTypeEnum.text;
        }

        @Override
        public String getContent() {
            return content;
        }

        @Override
        public long getTime() {
            return time;
        }
    }
}
