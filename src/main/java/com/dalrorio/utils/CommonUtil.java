/*
 * Gathers app-wide helpers plus two pieces of shared static state. The first is the Config passed
 * to init, which getVersionName and isDalrorioWifi read. The second is the last toast shown,
 * through which every showToastDontStack overload is routed so that a new toast cancels the old
 * one. Until init runs, version names carry no build suffix and isDalrorioWifi returns false. The
 * remaining helpers turn byte counts and seconds into display text, hash strings, walk directories
 * recursively and write bitmaps as JPEG.
 */
package com.dalrorio.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.dalrorio.widget.MyToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * App-wide helpers: version and Wi-Fi facts, toasts that replace each other, size and time
 * formatting, and file helpers.
 */
public class CommonUtil {
    private static final String TAG = "CommonUtil";

    /**
     * Build facts given once through init. wifiArrayRes is a string-array resource of SSID
     * prefixes, and buildType and buildStamp feed the version name.
     */
    public static class Config {
        int wifiArrayRes;
        String buildType;
        String buildStamp;

        public Config(int wifiArrayRes, String buildType, String buildStamp) {
            this.wifiArrayRes = wifiArrayRes;
            this.buildType = buildType;
            this.buildStamp = buildStamp;
        }
    }

    /**
     * Null until init runs. Readers then behave as for a release build with no Wi-Fi prefixes.
     */
    private static Config sConfig;
    /**
     * The last toast shown, kept so the next one can cancel it. It is only touched inside the
     * synchronized showToast.
     */
    private static Toast sToast;

    public static void init(Config config) {
        sConfig = config;
    }

    /**
     * A build other than release shows its type and stamp after the version name.
     */
    public static String getVersionName(Context context) {
        String name;
        try {
            name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields an empty string rather than an exception.
            return "";
        }
        // For example, versionName 2.1 with buildType debug and stamp b7 gives "2.1 debug b7",
        // while a release build gives just "2.1".
        if (sConfig != null && !"release".equals(sConfig.buildType)) {
            name += " " + sConfig.buildType + " " + sConfig.buildStamp;
        }
        return name;
    }

    public static boolean isChinaVersion(Context context) {
        // Reads the country of the configuration's locale, so the result follows the device
        // language setting rather than the network region.
        return "CN".equals(context.getResources().getConfiguration().locale.getCountry());
    }

    public static WifiInfo getWifiInfo(Context context) {
        // The Wi-Fi service is fetched through the application context, so the manager does not
        // hold on to an activity.
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager.getConnectionInfo();
    }

    /**
     * True when the SSID, without the quotes Android may add, starts with one of the prefixes in
     * the Config's Wi-Fi array.
     */
    public static boolean isDalrorioWifi(Context context) {
        WifiInfo info = getWifiInfo(context);
        // A missing init, missing connection info or a missing SSID all count as no match.
        if (sConfig == null || info == null || info.getSSID() == null) {
            return false;
        }
        // For example, "\"Cam_1234\"" becomes "Cam_1234", which matches a prefix "Cam_". Matching
        // is case-sensitive.
        String ssid = info.getSSID().replace("\"", "");
        for (String prefix : context.getResources().getStringArray(sConfig.wifiArrayRes)) {
            if (ssid.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both read as offline. Connected only
        // means a link is up, not that a remote host answers.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showToastDontStack(Context context, int resId) {
        showToast(context, context.getString(resId), Toast.LENGTH_SHORT, MyToast.LEVEL_INFO);
    }

    public static void showToastDontStack(Context context, int resId, int level) {
        showToast(context, context.getString(resId), Toast.LENGTH_SHORT, level);
    }

    public static void showToastDontStack(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT, MyToast.LEVEL_INFO);
    }

    public static void showToastDontStack(Context context, String text, int duration) {
        showToast(context, text, duration, MyToast.LEVEL_INFO);
    }

    /**
     * Cancels the toast still on screen, so a new one replaces it instead of queueing behind it.
     */
    private static synchronized void showToast(Context context, CharSequence text, int duration, int level) {
        if (sToast != null) {
            sToast.cancel();
        }
        // The level goes straight to MyToast. The overloads without a level pass LEVEL_INFO, and
        // those without a duration pass LENGTH_SHORT.
        sToast = MyToast.makeText(context, text, duration, level);
        sToast.show();
    }

    public static String storageFormatter(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = 0;
        // Divides by 1024 until the value drops below 1024 or the unit reaches TB. For example,
        // 1536 gives "1.50 KB", and 5 * 1024^5 stops at TB as "5120.00 TB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Values below 1 KB, such as 1023, print as whole bytes, "1023 B". Negative counts never
        // enter the loop and print as "-n B".
        return unit == 0 ? bytes + " B" : String.format(Locale.US, "%.2f %s", size, units[unit]);
    }

    public static String storageMBFormatter(long mb) {
        // For example, 1536 MB becomes 1610612736 bytes and prints as "1.50 GB".
        return storageFormatter(mb * 1024 * 1024);
    }

    /**
     * mm:ss below an hour, hh:mm:ss from an hour on.
     */
    public static String secondsToTime(int seconds) {
        // For example, 3725 gives h 1, m 2, s 5, so "01:02:05", and 125 gives "02:05". Minutes are
        // taken mod 60 so they restart each hour.
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    public static String getMD5Str(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask b & 0xff stops negative bytes from sign-extending into extra digits.
                // The result is 32 lowercase hex characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            Log.e(TAG, "md5 failed", e);
            // Callers get null, not an empty string, when hashing fails.
            return null;
        }
    }

    public static boolean deleteDir(File dir) {
        // listFiles is null for a plain file or an unreadable directory, so recursion stops there
        // and the entry is deleted directly. Children go first because only an empty directory can
        // be deleted. The result reports only whether dir itself was removed.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }

    public static long calculateFolderSize(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            // A plain file counts its length. An unreadable directory or a missing path counts as
            // 0.
            return dir.isFile() ? dir.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += calculateFolderSize(child);
        }
        return size;
    }

    public static void ensureDir(String path) {
        File dir = new File(path);
        // Failure is only logged, so callers cannot assume the directory exists afterwards.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "create dir failed:" + path);
        }
    }

    public static void bmpToFile(Bitmap bmp, boolean recycle, File file) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (IOException e) {
            Log.e(TAG, "write bitmap failed:" + file, e);
        }
        // The bitmap is recycled even when writing failed, so it must not be used again when
        // recycle is true.
        if (recycle) {
            bmp.recycle();
        }
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compression to quality-100 JPEG happens before recycling, because a recycled bitmap can
        // no longer be compressed.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        if (needRecycle) {
            bmp.recycle();
        }
        return out.toByteArray();
    }

    public static boolean isPhotoFile(String name) {
        // Locale.US keeps case folding independent of the device language, so ".JPG" matches on
        // every device.
        String lower = name.toLowerCase(Locale.US);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    }

    public static boolean isVideoFile(String name) {
        String lower = name.toLowerCase(Locale.US);
        return lower.endsWith(".mp4") || lower.endsWith(".mov");
    }
}
