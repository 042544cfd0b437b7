/*
 * Compares firmware version strings of the form PREFIX-main-build, such as SLFC-2.2.8-210122
 * 00:29:00, and cuts or joins them for display. validateVersion splits on dashes, requires
 * matching prefixes, compares the dotted main versions numerically through compareMainVersion and,
 * on a tie, the build parts as digit strings; getNumberStr strips everything but digits for both
 * steps.
 */
package com.dalrorio.version;

import android.util.Log;

import com.dalrorio.IPCameraManager.IPCameraManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionUtils {
    private static final String TAG = "VersionUtils";
    /**
     * Results of validateVersion: AVAILABLE means equal to the minimum, NEWER above it, OLDER
     * below it, ILLEGAL a missing or malformed current version, UNKNOWN a missing minimum.
     */
    public static final int VERSION_AVAILABLE = 0;
    public static final int VERSION_NEWER = 1;
    public static final int VERSION_OLDER = 2;
    public static final int VERSION_ILLEGAL = 3;
    public static final int VERSION_UNKNOWN = 4;

    private static String getNumberStr(String str) {
        if (str == null) return null;
        // Every non-digit is removed, so 5b becomes 5 and 170607 13:36:31 becomes 170607133631.
        Pattern p = Pattern.compile("[^0-9]");
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    /**
     * Compares the dot-separated parts as numbers, so "2.0.10" is newer than "2.0.2". A missing
     * or empty part counts as 0.
     */
    private static int compareMainVersion(String currentVer, String supportVer) {
        String[] current = currentVer.split("\\.");
        String[] support = supportVer.split("\\.");
        for (int i = 0; i < Math.max(current.length, support.length); i++) {
            String c = i < current.length ? getNumberStr(current[i]) : "";
            String s = i < support.length ? getNumberStr(support[i]) : "";
            // A digit run beyond the long range makes parseLong throw NumberFormatException.
            int rc = Long.compare(c.isEmpty() ? 0 : Long.parseLong(c), s.isEmpty() ? 0 : Long.parseLong(s));
            if (rc != 0) return rc;
        }
        return 0;
    }

    /**
     * earlier release has earlier version value.
     * version 1-2.3-2.0 will be valid for 1-0.0-0.0
     *
     * @param currentVer version to check
     * @param supportVer minimum supported version
     * @return 0 VERSION_AVAILABLE,1 VERSION_NEWER,2 VERSION_OLDER,3 VERSION_ILLEGAL,4 VERSION_UNKNOWN
     */
    public static int validateVersion(String currentVer, String supportVer) {
        if (currentVer == null || currentVer.equals("")) {
            Log.e(TAG, "version empty");
            return VERSION_ILLEGAL;
        }
        if (supportVer == null || supportVer.equals("")) {
            Log.e(TAG, "support version empty");
            return VERSION_UNKNOWN;
        }
        String[] currentVerItems = currentVer.split("-");
        String[] libVerItems = supportVer.split("-");
        // Only the current version must split into exactly three parts; the prefix check rejects,
        // for example, an SLFD version tested against an SLFC minimum.
        if (currentVerItems.length != 3
                || !currentVerItems[0].equals(libVerItems[0])) {
            return VERSION_ILLEGAL;
        }
        //check main version
        int mainCompare = compareMainVersion(currentVerItems[1], libVerItems[1]);
        if (mainCompare < 0) {
            return VERSION_OLDER;
        } else if (mainCompare > 0) {
            return VERSION_NEWER;
        }
        //check minimize version
        String currentMinVer = getNumberStr(currentVerItems[2]);
        String supportMinVer = getNumberStr(libVerItems[2]);
        if (currentMinVer == null) return VERSION_ILLEGAL;
        if (currentMinVer.compareTo(supportMinVer) < 0) {
            return VERSION_OLDER;
        } else if (currentMinVer.compareTo(supportMinVer) > 0) {
            return VERSION_NEWER;
        }
        return VERSION_AVAILABLE;
    }

    /**
     * Only take the first 10 characters of the version.
     * @param version In the format SLFC-2.2.8-210122 00:29:00
     * @return   SLFC-2.2.8
     */
    public static String shortVersion(String version) {
        // A string of exactly 10 characters, such as SLFC-2.2.8 on its own, also gives null.
        if (version == null || version.length() <= 10) {
            return null;
        }
        return version.substring(0, 10);
    }

    public static String uniteVersion(IPCameraManager.ElanVersion versions) {
        // A null ElanVersion gives null rather than an all-zero string.
        if (versions != null)
            return uniteVersion(versions.camera_version, versions.firmware_version, versions.optical_version);
        else
            return null;
    }

    /**
     * unite integral version
     * take version string which take "-" between camera version , firmware version, optical version
     */
    public static String uniteVersion(String cam_Version, String fw_Version, String op_Version) {
        // Characters 5 to 9 are the main version after a four-letter prefix and dash:
        // SLFC-2.2.8-210122 00:29:00 yields 2.2.8, null or strings of 10 characters or fewer yield
        // 0.0.0, so a missing optical version gives 2.2.8-2.0.5-0.0.0; a longer main version is
        // cut, so 2.0.10 comes out as 2.0.1.
        StringBuilder sb = new StringBuilder();
        if (cam_Version != null && cam_Version.length() > 10) {
            sb.append(cam_Version.substring(5, 10));
        } else {
            sb.append("0.0.0");
        }
        sb.append("-");

        if (fw_Version != null && fw_Version.length() > 10) {
            sb.append(fw_Version.substring(5, 10));
        } else {
            sb.append("0.0.0");
        }
        sb.append("-");

        if (op_Version != null && op_Version.length() > 10) {
            sb.append(op_Version.substring(5, 10));
        } else {
            sb.append("0.0.0");
        }
        return sb.toString();
    }
}
