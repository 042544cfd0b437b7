/*
 * Requests at runtime each permission declared in the manifest that the app still lacks, except
 * for a fixed list of special ones, and keeps a first-launch flag in shared preferences.
 * checkAndRequestPermissions reads the requested permissions from PackageManager, filters out
 * ignored and granted ones, checks the rationale for the first missing one only to log it, then
 * makes a single request call. Results arrive in the activity's permission-result callback with
 * request code 1.
 */
package com.dalrorio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionsUtil {

    private final static String TAG = "PermissionsUtil";

    private static final int REQUEST_STATUS_CODE = 1;// Permission Result Code
    private static final int REQUEST_PERMISSION_SETTING = 2;// 系统权限管理设置界面的Result Code

    //the permissions which don't need to request dangerous permissions
    private static String[] PERMISSIONS_IGNORE = {
            "android.permission.SYSTEM_ALERT_WINDOW",
            "android.permission.READ_LOGS",
            "android.permission.WRITE_SETTINGS",
            "android.permission.MOUNT_UNMOUNT_FILESYSTEMS"
    };

    public static void checkAndRequestPermissions(Activity activity) {
        // Before Marshmallow, permissions are granted at install time, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        List<String> permissionRequestList = new ArrayList<>();
        String[] permissionRequestArray;
        String[] permissionCheckArray;

        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest declares none; the check below
            // handles that as well as a failed lookup.
            permissionCheckArray = pi.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            permissionCheckArray = null;
            e.printStackTrace();
        }

        if ((permissionCheckArray != null) && (permissionCheckArray.length > 0)) {

            List<String> permissionsIgnoreList = Arrays.asList(PERMISSIONS_IGNORE);

            for (String permission : permissionCheckArray) {
                // Permissions on the ignore list are skipped, so they are never requested here.
                if (permissionsIgnoreList != null && permissionsIgnoreList.contains(permission)) {
                    continue;
                }

                // Permissions already granted are left out, so a second call asks only for what is
                // still missing.
                if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
                    permissionRequestList.add(permission);
                }
            }
        }
        permissionRequestArray = new String[permissionRequestList.size()];
        permissionRequestList.toArray(permissionRequestArray);

        // If nothing is missing, no request is made and no dialog appears.
        if (permissionRequestArray.length > 0) {
            // only the first missing permission is checked for a rationale
            for (String permission : permissionRequestList) {
                // A false result means the system doesn't suggest a rationale for this permission,
                // and the code only logs it.
                if (!showRationaleUI(activity, permission)) {
                    Log.i(TAG, "Denied permission: " + permission);
                }
                break;
            }
            // All missing permissions go in one request that shares REQUEST_STATUS_CODE.
            requestPermissions(activity, permissionRequestArray);
        }
    }

    public static boolean showRationaleUI(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_STATUS_CODE);
    }

    /**
     * Returns true only the first time it is called for this app's data, because every call stores
     * false; clearing app data resets it. commit writes the value at once.
     */
    public static boolean isAppFirstRun(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        boolean isFirstRun = sharedPreferences.getBoolean("first_run", true);
        if (isFirstRun) {
            editor.putBoolean("first_run", false);
            editor.commit();
            return true;
        } else {
            editor.putBoolean("first_run", false);
            editor.commit();
            return false;
        }
    }
}
