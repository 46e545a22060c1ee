/*
 * Handles started intents for push messages from the Alibaba cloud push SDK. The intent's action
 * picks the branch: a "clicked" action opens WebviewActivity, passes the message to it through a
 * sticky EventBus event and reports the click to the push service. A "deleted" action only reports
 * the dismissal.
 */
package com.mivotra.dejavu.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.WebviewActivity;
import app.util.NamedBundle;
import com.mivotra.dejavu.util.LogUtils;
import app.util.ResourceUtils;

import org.greenrobot.eventbus.EventBus;

public class DejavuMessageNotificationService extends Service {
    public final static String logTag = DejavuMessageNotificationService.class.getSimpleName();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; nothing to handle then
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Matching uses contains, so the action only has to include the resource string; the
        // clicked check runs first.
        if (action.contains(ResourceUtils.getString(R.string.custom_message_notification_clicked))) {
            CPushMessage cPushMessage = intent.getParcelableExtra("message");
            Bundle bundle = new Bundle();
            bundle.putParcelable("message", cPushMessage);
            LogUtils.log(logTag, "message:" + cPushMessage);
            Intent i = new Intent(getApplicationContext(), WebviewActivity.class);
            // Started from a service, so the activity needs a task of its own (or the app's).
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(i);
            // A sticky post stays cached, so a subscriber that registers after this call still
            // receives the bundled message.
            EventBus.getDefault().postSticky(new NamedBundle("emas_message_notification_clicked", bundle));
            PushServiceFactory.getCloudPushService().clickMessage(cPushMessage);
        } else if (action.contains(ResourceUtils.getString(R.string.custom_message_notification_deleted))) {
            CPushMessage cPushMessage = intent.getParcelableExtra("message");
            // The dismissal is reported with whatever parcelable the intent carried under
            // "message".
            PushServiceFactory.getCloudPushService().dismissMessage(cPushMessage);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
