package com.mivotra.dejavu.qiyu;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mivotra.dejavu.R;
import com.mivotra.dejavu.model.UserInfo;
import app.util.AnalyticsEvents;
import app.util.AppContext;
import app.util.AuthManager;
import app.util.NamedBundle;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.LogUtils;
import app.util.ResourceUtils;
import app.util.CrashReporter;
import app.util.WebViewPool;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.qiyukf.nimlib.sdk.RequestCallback;
import com.qiyukf.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.unicorn.api.OnMessageItemClickListener;
import com.qiyukf.unicorn.api.UICustomization;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.qiyukf.unicorn.api.customization.action.AlbumAction;
import com.qiyukf.unicorn.api.customization.action.BaseAction;
import com.qiyukf.unicorn.api.customization.action.CameraAction;
import com.qiyukf.unicorn.api.customization.input.ActionListProvider;
import com.qiyukf.unicorn.api.customization.input.ActionPanelOptions;
import com.qiyukf.unicorn.api.customization.input.InputPanelOptions;
import com.qiyukf.unicorn.api.event.EventProcessFactory;
import com.qiyukf.unicorn.api.event.SDKEvents;
import com.qiyukf.unicorn.api.event.UnicornEventBase;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class QiyuHelper {
    public static String chatRoutePath = "/_native/qiyu_chat";
    public static boolean loggedIn = false;
    public static int retryCount = 2;

    public static void sendChatStatus() {
        JSONObject chatStatus = new JSONObject();
        try {
            chatStatus.put("total", getUnreadCount());
            IMMessage message = getLastMessage();
            if (message != null) {
                chatStatus.put("noRecord", false);
                chatStatus.put("type", message.getMsgType().name());
                chatStatus.put("message", getMessageSummary(message));
                chatStatus.put("timestamp", message.getTime());
            } else {
                chatStatus.put("noRecord", true);
            }
        } catch (JSONException e) {
            CrashReporter.getInstance().captureException(e);
        }

        try {
            WebViewPool.getInstance().notifyUnreadMessages(chatStatus.toString());
        } catch (JsonSyntaxException e) {
            CrashReporter.getInstance().captureException(e);
        }
    }

    public static String getMessageSummary(IMMessage msg) {
        if (msg == null) {
            return null;
        }

        if (TextUtils.equals(msg.getMsgType().name(), MsgTypeEnum.text.name())) {
            return msg.getContent();
        }

        if (TextUtils.equals(msg.getMsgType().name(), MsgTypeEnum.image.name()) ||
                TextUtils.equals(msg.getMsgType().name(), MsgTypeEnum.audio.name()) ||
                TextUtils.equals(msg.getMsgType().name(), MsgTypeEnum.video.name()) ||
                TextUtils.equals(msg.getMsgType().name(), MsgTypeEnum.file.name())) {
            return ResourceUtils.getFormattedString(R.string.qiyu_message_abstract_text, msg.getMsgType().getSendMessageTip());
        }
        return null;
    }

    private static String buildUserInfoJson() {
        UserInfo userInfo = AuthManager.getInstance().getUserInfo();
        if (userInfo == null) {
            return "";
        }
        JsonObject nameObject = new JsonObject();
        nameObject.addProperty("key", "real_name");
        nameObject.addProperty("value", userInfo.name);

        JsonObject avatarObject = new JsonObject();
        avatarObject.addProperty("key", "avatar");
        avatarObject.addProperty("value", userInfo.avatar);

        JsonArray array = new JsonArray();
        array.add(nameObject);
        array.add(avatarObject);
        return array.toString();
    }

    public static SDKEvents createSdkEvents() {
        SDKEvents sdkEvents = new SDKEvents();
        sdkEvents.eventProcessFactory = new EventProcessFactory() {
            @Override
            public UnicornEventBase eventOf(int i) {
                // only the permission request event (type 5) is handled here
                switch (i) {
                    case 5:
                        return new RequestPermissionEvent(AppContext.getInstance());
                    default:
                        return null;
                }
            }
        };

        return sdkEvents;
    }

    public static IMMessage getLastMessage() {
        return Unicorn.queryLastMessage();
    }

    public static int getUnreadCount() {
        return Unicorn.getUnreadCount();
    }

    public static void initQiyu() {
        Unicorn.initSdk();
        QiyuHelper.refreshOptions();
    }

    public static void loginQiyuUser(final String userId, final String source) {
        LogUtils.logTagged("DebugPrivacy", "loginQiyuUserInfo begin");
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        LogManager.getInstance().logEvent(AnalyticsEvents.qiyuUserAction, "login", "status=begin&source=" + source);
        String userInfoJson = buildUserInfoJson();

        YSFUserInfo userInfo = new YSFUserInfo();
        userInfo.userId = userId;
        if (!TextUtils.isEmpty(userInfoJson)) {
            userInfo.data = userInfoJson;
        }

        Unicorn.setUserInfo(userInfo, new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
                LogUtils.logTagged("DebugPrivacy", "loginQiyuUserInfo setUserInfo onSuccess " + userId);
                LogManager.getInstance().logEvent(AnalyticsEvents.qiyuUserAction, "login", "status=success&userId=" + userId + "&source=" + source);
                refreshOptions();
                loggedIn = true;
                retryCount = 2;
            }

            @Override
            public void onException(Throwable throwable) {
                LogManager.getInstance().logEvent(AnalyticsEvents.qiyuUserAction, "login", "status=exception&userId=" + userId + "&source=" + source);
            }

            @Override
            public void onFailed(int i) {
                retryCount--;
                LogManager.getInstance().logEvent(AnalyticsEvents.qiyuUserAction, "login", "status=failure&userId=" + userId + "&i=" + i + "&source=" + source);
                if (i == 702) {
                    retryLogin(userId, "702");
                } else if (i == 408 || i == 1000) {
                    if (retryCount > 0) {
                        loginQiyuUser(userId, source);
                    }
                }
                loggedIn = false;
            }
        });
    }

    public static void retryLogin(final String userId, final String source) {
        QiyuHelper.logoutQiyu(source);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                loginQiyuUser(userId, source);
            }
        }, 2000); //延时2秒执行
    }

    public static void logoutQiyu(String source) {
        // debug模式下不登出
        if(!AppContext.getInstance().isDebugMode()){
            Unicorn.logout();
            loggedIn = false;
        }
        LogManager.getInstance().logEvent(AnalyticsEvents.qiyuUserAction, "logout", "source=" + source);
    }

    public static YSFOptions buildOptions(String avatar) {
        YSFOptions options = new YSFOptions();

        OnMessageItemClickListener onMessageItemClickListener = new OnMessageItemClickListener() {
            @Override
            public void onURLClicked(Context context, String url) {
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                EventBus.getDefault().post(new NamedBundle("qiyu_message_url_clicked", bundle));
            }
        };

        options.sdkEvents = QiyuHelper.createSdkEvents();
        options.onMessageItemClickListener = onMessageItemClickListener;

        // inputPanelOptions
        InputPanelOptions inputPanelOptions = new InputPanelOptions();
        options.inputPanelOptions = inputPanelOptions;
        inputPanelOptions.showActionPanel = true;

        options.isPullMessageFromServer = true;
        options.pullMessageCount = 100;

        inputPanelOptions.actionPanelOptions = new ActionPanelOptions();
        inputPanelOptions.voiceIconResId = R.drawable.ic_qiyu_action_audio;
        inputPanelOptions.emojiIconResId = R.drawable.ic_qiyu_action_smile;
        inputPanelOptions.moreIconResId = R.drawable.ic_qiyu_action_more;

        inputPanelOptions.actionPanelOptions.actionListProvider = new ActionListProvider() {
            @Override
            public List<BaseAction> getActionList() {
                List<BaseAction> actionList = new ArrayList<>();
                actionList.add(new AlbumAction(R.drawable.ic_qiyu_action_album, R.string.ic_qiyu_action_album));
                actionList.add(new CameraAction(R.drawable.ic_qiyu_action_camera, R.string.ic_qiyu_action_camara));
                return actionList;
            }
        };


        // UICustomization
        UICustomization customization = new UICustomization();
        customization.msgItemBackgroundRight = R.drawable.bg_qiyu_customer_message;

        customization.buttonBackgroundColorList = R.color.qiyu_button_color_state_list;
        customization.hyperLinkColorLeft = ResourceUtils.getColor(R.color.forest);
        customization.hyperLinkColorRight = ResourceUtils.getColor(R.color.white);
        customization.hideAudio = true;
        customization.hideAudioWithRobot = true;
        if (!TextUtils.isEmpty(avatar)) {
            customization.rightAvatar = avatar;
        }
        customization.hideLeftName = true;
        customization.robotBtnBack = R.drawable.bg_qiyu_robot_back;
        customization.robotBtnTextColor = Color.WHITE;
        customization.inputUpBtnBack = R.drawable.bg_qiyu_quick_entry;
        options.uiCustomization = customization;

        return options;
    }


    public static void refreshOptions() {
        UserInfo userInfo = AuthManager.getInstance().getUserInfo();
        String avatar = null;
        if (userInfo != null && !TextUtils.isEmpty(userInfo.avatar)) {
            avatar = userInfo.avatar;
        }
        Unicorn.updateOptions(buildOptions(avatar));
    }
}
