/*
 * Picks the storage, media and camera permission names that match the running API level and checks
 * whether they are granted: API 33 and up use READ_MEDIA_IMAGES, 29 to 32 READ_EXTERNAL_STORAGE,
 * and 28 and below WRITE_EXTERNAL_STORAGE. On API 34 and later, hasMediaReadPermission combines
 * the full and user-selected grants with a MediaStore query from hasRecentImages to tell full from
 * partial photo access.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.mivotra.dejavu.util.LogUtils;

/**
 * Chooses permission names by API level. Every check goes through ContextCompat and compares
 * the result with PERMISSION_GRANTED.
 */
public abstract class PermissionUtils {

    public static String getStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_IMAGES;
        }

        // Reached only below API 33, so this covers 29 to 32.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        return Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    /**
     * Keeps the same API split as hasCameraPermissions, so a request built from this array matches
     * what that check tests.
     */
    public static String[] getCameraPermissions() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return new String[]{Manifest.permission.CAMERA};
        }
        return new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public static boolean hasCameraPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isApi34OrLater() {
        return Build.VERSION.SDK_INT >= 34;
    }

    /**
     * 检测图片读取权限，Android 14+ 支持 "选择个别照片" 模式
     */
    public static boolean hasMediaReadPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 34) {
            boolean hasReadPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED;
            boolean hasUserSelectedPermission = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                    == PackageManager.PERMISSION_GRANTED;
            // Queried on every call, even when the grants alone decide; a query failure yields
            // false and so does not block full access.
            boolean partialAccess = hasRecentImages(
                    activity.getBaseContext());

            LogUtils.log("PermissionUtils", "hasReadPermission:" + hasReadPermission +
                    " hasUserSelectedPermission:" + hasUserSelectedPermission +
                    " partialAccess:" + partialAccess);

            // 情况1: 没有完整权限,但有部分权限 -> 部分访问
            if (!hasReadPermission && hasUserSelectedPermission) {
                return false;
            }

            // Full and user-selected grants together still count as partial when the visible
            // images look like a small recent selection, e.g. 12 images with the newest added 5
            // days ago.
            if (hasUserSelectedPermission && partialAccess) {
                return false;
            }

            // 情况2: 有完整权限 -> 完整访问
            return hasReadPermission;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * 检测是否处于 "选择个别照片" 模式 (Android 14+)
     */
    public static boolean hasPartialMediaAccess(Activity activity) {
        if (Build.VERSION.SDK_INT >= 34) {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    /**
     * Returns true when the image collection looks like a small recent selection, false when it is
     * large or old and also when the query throws.
     */
    public static boolean hasRecentImages(Context context) {
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED};
        String sortOrder = MediaStore.Images.Media.DATE_ADDED + "" + " DESC";

        int recentCount = 0;
        Long latestTimestamp = null;
        // DATE_ADDED is stored in seconds, so the cutoff is now in seconds minus 2,592,000.
        long thirtyDaysAgo = System.currentTimeMillis() / 1000 - (30 * 24 * 60 * 60); // 30 days in seconds

        try (Cursor cursor = context.getContentResolver().query(
                collection, projection, null, null, sortOrder
        )) {
            if (cursor != null) {
                // Rows come newest first, so the first readable DATE_ADDED is the latest; the loop
                // stops once the count passes 30, so recentCount never exceeds 31.
                while (cursor.moveToNext()) {
                    recentCount++;
                    if (latestTimestamp == null) {
                        int dateColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                        if (dateColumnIndex != -1) {
                            latestTimestamp = cursor.getLong(dateColumnIndex);
                        }
                    }

                    if (recentCount > 30) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }

        // 没有图片或者一直没有获取到时间，边界处理
        if (recentCount == 0 || latestTimestamp == null) {
            // Treated as a recent selection: with the user-selected grant, hasMediaReadPermission
            // then returns false.
            return true;
        }

        // Example: 30 or 31 rows give false whatever their dates; 8 rows with the newest added 40
        // days ago also give false.
        return latestTimestamp >= thirtyDaysAgo && recentCount < 30;
    }
}
