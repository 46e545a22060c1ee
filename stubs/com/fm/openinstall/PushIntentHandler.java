/*
 * Stand-in for the OpenInstall attribution SDK (not served here): the app's two questions to it.
 * No attribution server is reached. A wake-up is read from the launch intent itself: its data URI
 * (a deep link or app link) gives the channel (query parameter "channel") and, as the custom
 * parameters, a JSON object of the link's other query parameters (e.g. "path", "clickTime").
 * The install data is always empty, and a reported registration is only logged.
 */
package com.fm.openinstall;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.callback.ResultCallback;
import app.callback.ResultHandler;

import com.fm.openinstall.model.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class PushIntentHandler {

    /**
     * Answers the wake-up data of the launch intent, or nothing when the intent carries no link
     * (a plain launch is no wake-up).
     */
    public static void handleWakeUp(Intent intent, ResultHandler listener) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !uri.isHierarchical() || listener == null) {
            return;
        }
        String channel = "";
        JSONObject parameters = new JSONObject();
        for (String name : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(name);
            if ("channel".equals(name)) {
                channel = value;
                continue;
            }
            try {
                parameters.put(name, value);
            } catch (JSONException e) {
                // put only throws for a null name or a non-finite number
            }
        }
        String data = parameters.length() == 0 ? "" : parameters.toString();
        listener.onResult(new Result(channel, data), null);
    }

    /** Reports that a user who came through an attributed link has registered. */
    public static void reportRegister() {
        Log.i("OpenInstall", "registration reported");
    }

    /** Answers the install data: empty (no channel, no parameters). */
    public static void getInstallData(ResultCallback callback) {
        if (callback != null) {
            callback.onResult(new Result("", ""), null);
        }
    }
}
