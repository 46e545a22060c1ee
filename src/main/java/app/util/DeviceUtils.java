package app.util;

import android.text.TextUtils;

import com.mivotra.dejavu.util.storage.StorageManager;

import java.util.UUID;

/**
 * The app's own id for this installation. It is no hardware id: a random UUID made on first use and
 * kept in StorageManager, so it lasts until the app's data is cleared.
 */
public class DeviceUtils {

    private static final String KEY_DEVICE_ID = "DEVICE_ID";

    private static volatile String deviceId;

    public static String getDeviceId() {
        if (deviceId == null) {
            synchronized (DeviceUtils.class) {
                if (deviceId == null) {
                    String stored = StorageManager.getInstance().getString(KEY_DEVICE_ID, "");
                    if (TextUtils.isEmpty(stored)) {
                        stored = UUID.randomUUID().toString();
                        StorageManager.getInstance().putString(KEY_DEVICE_ID, stored);
                    }
                    deviceId = stored;
                }
            }
        }
        return deviceId;
    }
}
