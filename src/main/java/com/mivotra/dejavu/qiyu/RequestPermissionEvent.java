package com.mivotra.dejavu.qiyu;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.mivotra.dejavu.R;
import com.mivotra.dejavu.util.Res;
import com.qiyukf.unicorn.api.event.EventCallback;
import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.RequestPermissionEventEntry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class RequestPermissionEvent implements UnicornEventBase<RequestPermissionEventEntry> {
    private Map<String, String> permissionMessages = new HashMap<>();
    private Context context;

    public RequestPermissionEvent(Context context) {
        this.context = context;
        permissionMessages.put(Manifest.permission.RECORD_AUDIO, Res.getString(R.string.qiyu_audio_permission));
        permissionMessages.put(Manifest.permission.CAMERA, Res.getString(R.string.qiyu_camara_permission));
        permissionMessages.put(Manifest.permission.READ_EXTERNAL_STORAGE, Res.getString(R.string.qiyu_storage_permission));
        permissionMessages.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, Res.getString(R.string.qiyu_storage_permission));
        permissionMessages.put(Manifest.permission.READ_MEDIA_AUDIO, Res.getString(R.string.qiyu_video_permission));
        permissionMessages.put(Manifest.permission.READ_MEDIA_IMAGES, Res.getString(R.string.qiyu_video_permission));
        permissionMessages.put(Manifest.permission.READ_MEDIA_VIDEO, Res.getString(R.string.qiyu_video_permission));
        permissionMessages.put(Manifest.permission.POST_NOTIFICATIONS, Res.getString(R.string.qiyu_notification_permission));
    }

    private String describePermissions(List<String> permissionList) {
        if (permissionList == null || permissionList.size() == 0) {
            return "";
        }
        HashSet<String> items = new HashSet<>();
        for (int i = 0; i < permissionList.size(); i++) {
            if (!TextUtils.isEmpty(permissionMessages.get(permissionList.get(i)))) {
                items.add(permissionMessages.get(permissionList.get(i)));
            }
        }

        if (items.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            sb.append(item);
            sb.append("、");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }


    @Override
    public boolean onDenyEvent(final Context context, RequestPermissionEventEntry requestPermissionEventEntry) {

        final String permissionNames = describePermissions(requestPermissionEventEntry.getPermissionList());
        new AlertDialog.Builder(context)
                .setMessage(Res.formatString(R.string.qiyu_permission_config_title, TextUtils.isEmpty(permissionNames) ? "相关" : permissionNames))
                .setPositiveButton(Res.getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (permissionNames.contains(Res.getString(R.string.qiyu_audio_permission))) {
                            Toast.makeText(context, Res.getString(R.string.qiyu_audio_permission_not_allowed), Toast.LENGTH_SHORT).show();
                        } else if (permissionNames.contains(Res.getString(R.string.qiyu_camara_permission))) {
                            Toast.makeText(context, Res.getString(R.string.qiyu_camera_permission_not_allowed), Toast.LENGTH_SHORT).show();
                        } else if (permissionNames.contains(Res.getString(R.string.qiyu_storage_permission))) {
                            Toast.makeText(context, Res.getString(R.string.qiyu_storage_permission_not_allowed), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(Res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
        return true;
    }

    @Override
    public void onEvent(final RequestPermissionEventEntry entry, Context context, final EventCallback<RequestPermissionEventEntry> eventCallback) {
        // scenes type 10: notification permission
        if (entry.getScenesType() == 10) {
            Toast.makeText(this.context, Res.getString(R.string.qiyu_permission_notification_need_allowed), Toast.LENGTH_SHORT).show();
            return;
        }

        String permissionNames = describePermissions(entry.getPermissionList());
        new AlertDialog.Builder(context)
                .setMessage(Res.formatString(R.string.qiyu_permission_request_title, TextUtils.isEmpty(permissionNames) ? "相关" : permissionNames))
                .setPositiveButton(Res.getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        eventCallback.onProcessEventSuccess(entry);
                    }
                })
                .setNegativeButton(Res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        eventCallback.onInterceptEvent();
                    }
                })
                .create()
                .show();
    }
}
