package app.util;

import android.text.TextUtils;

import com.mivotra.dejavu.util.LogUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The log upload service for analytics records. It is off unless the setting "logUploadUrl" names
 * the upload endpoint; LogManager then hands its records here (sendLog) instead of sending each
 * one as a tracking request.
 */
public class LogUploader {
    private static final String TAG = "LogUploader";
    private static final LogUploader INSTANCE = new LogUploader();

    public static LogUploader getInstance() {
        return INSTANCE;
    }

    private String uploadUrl() {
        return NetworkConfig.setting("logUploadUrl", "");
    }

    public boolean isEnabled() {
        return !TextUtils.isEmpty(uploadUrl());
    }

    /**
     * Posts one record as a JSON object of its fields, in the background. Nothing is sent while
     * upload is off; a failed upload is only logged.
     */
    public void sendLog(Map<String, String> record) {
        String url = uploadUrl();
        if (TextUtils.isEmpty(url) || record == null) {
            return;
        }
        JSONObject json = new JSONObject(record);
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(json.toString(), NetworkConfig.jsonMediaType))
                .build();
        NetworkConfig.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.logTagged(TAG, "upload failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
