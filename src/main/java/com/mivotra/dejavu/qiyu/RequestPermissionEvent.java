package com.mivotra.dejavu.qiyu;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.mivotra.dejavu.R;
import app.util.ResourceUtils;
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
        permissionMessages.put(Manifest.permission.RECORD_AUDIO, ResourceUtils.getString(R.string.qiyu_audio_permission));
        permissionMessages.put(Manifest.permission.CAMERA, ResourceUtils.getString(R.string.qiyu_camara_permission));
        permissionMessages.put(Manifest.permission.READ_EXTERNAL_STORAGE, ResourceUtils.getString(R.string.qiyu_storage_permission));
        permissionMessages.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, ResourceUtils.getString(R.string.qiyu_storage_permission));
        permissionMessages.put(Manifest.permission.READ_MEDIA_AUDIO, ResourceUtils.getString(R.string.qiyu_video_permission));
        permissionMessages.put(Manifest.permission.READ_MEDIA_IMAGES, ResourceUtils.getString(R.string.qiyu_video_permission));
        permissionMessages.put(Manifest.permission.READ_MEDIA_VIDEO, ResourceUtils.getString(R.string.qiyu_video_permission));
        permissionMessages.put(Manifest.permission.POST_NOTIFICATIONS, ResourceUtils.getString(R.string.qiyu_notification_permission));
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
                .setMessage(ResourceUtils.getFormattedString(R.string.qiyu_permission_config_title, TextUtils.isEmpty(permissionNames) ? "相关" : permissionNames))
                .setPositiveButton(ResourceUtils.getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (permissionNames.contains(ResourceUtils.getString(R.string.qiyu_audio_permission))) {
                            Toast.makeText(context, ResourceUtils.getString(R.string.qiyu_audio_permission_not_allowed), Toast.LENGTH_SHORT).show();
                        } else if (permissionNames.contains(ResourceUtils.getString(R.string.qiyu_camara_permission))) {
                            Toast.makeText(context, ResourceUtils.getString(R.string.qiyu_camera_permission_not_allowed), Toast.LENGTH_SHORT).show();
                        } else if (permissionNames.contains(ResourceUtils.getString(R.string.qiyu_storage_permission))) {
                            Toast.makeText(context, ResourceUtils.getString(R.string.qiyu_storage_permission_not_allowed), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(ResourceUtils.getString(R.string.cancel), new DialogInterface.OnClickListener() {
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
            Toast.makeText(this.context, ResourceUtils.getString(R.string.qiyu_permission_notification_need_allowed), Toast.LENGTH_SHORT).show();
            return;
        }

        String permissionNames = describePermissions(entry.getPermissionList());
        new AlertDialog.Builder(context)
                .setMessage(ResourceUtils.getFormattedString(R.string.qiyu_permission_request_title, TextUtils.isEmpty(permissionNames) ? "相关" : permissionNames))
                .setPositiveButton(ResourceUtils.getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        eventCallback.onProcessEventSuccess(entry);
                    }
                })
                .setNegativeButton(ResourceUtils.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        eventCallback.onInterceptEvent();
                    }
                })
                .create()
                .show();
    }
}
