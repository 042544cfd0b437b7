/*
 * Installs firmware packages bundled in the app's assets onto a camera device. checkNewVersion
 * reads the device's version string and picks an asset package under the "update" folder whose
 * number is higher. startUpgrade then works on a background thread: it copies the package into the
 * cache dir, decrypting it while FILE_ENCRYPTED is set, uploads it over FTP to
 * IPCameraManager.DRONE_HOST and asks the current device's camera commander to apply it. The
 * worker thread and onResponse post progress and results to mHandler, which sets mUpgrading,
 * deletes the cached copy when the run ends and calls the registered UpgradeListener.
 */
package com.dalrorio.IPCameraManager.mr100;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrorio.IPCameraManager.CameraCommandMessage;
import com.dalrorio.IPCameraManager.IPCameraManager;
import com.dalrorio.config.DeviceConfig;
import com.dalrorio.update.AESUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

public class UpgradeManager implements CameraCommandMessage.Callback {

    /**
     * Results of compareVersion; VERSION_MISMATCH also covers missing dashes and parts that cannot
     * be parsed.
     */
    public static final int VERSION_NEW = 1;
    public static final int VERSION_OLD = 2;
    public static final int VERSION_SAME = 0;
    public static final int VERSION_MISMATCH = -1;

    private static final String TAG = "UpgradeManager";

    private static final String UPGRADE_DIRECTION = "update";
    private static final String UPGRADE_FILE_SUFFIX = ".zip";
    private static final String UPGRADE_DEFAULT_PREFIX = "update-";
    /**
     * When true, asset packages pass through AESUtils.decryptFile while being copied; when false,
     * they are copied byte for byte.
     */
    private static boolean FILE_ENCRYPTED = true;

    /**
     * Codes posted to mHandler; for MSG_UPLOADING_FILE and MSG_UPGRADING, arg1 carries the
     * percent.
     */
    private static final int MSG_UPLOADING_FILE = 1;
    private static final int MSG_UPLOAD_FAILED = 2;
    private static final int MSG_UPGRADING = 3;
    private static final int MSG_UPGRADE_SUCCESS = 4;
    private static final int MSG_UPGRADE_FAILED = 5;

    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static UpgradeManager sInstance;
    private UpgradeListener listener;
    /**
     * Cache-dir copy of the package being uploaded; deleteCacheFile removes it after an upload
     * failure, an upgrade success or an upgrade failure.
     */
    private File mCacheFile = null;
    /**
     * Set true by the worker thread when it starts, and set by the handler as messages arrive.
     */
    private boolean mUpgrading = false;

    private UpgradeManager() {
    }

    public static UpgradeManager getInstance() {
        if (null == sInstance) {
            sInstance = new UpgradeManager();
        }
        return sInstance;
    }

    public void setUpgradeListener(UpgradeListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the asset package name, without ".zip", to install, or null. The prefix and the
     * numeric part come from clientVersion. "ABC-12-3" has three or more parts, so the prefix is
     * "ABC" and the part is "12". For two parts, "V10-beta" has digits in its first part, so the
     * prefix is "" and the part is "V10". "ABC-12" has none, so the prefix is "ABC" and the part
     * is "12". A version with no dash has an empty prefix and is used whole.
     */
    public String checkNewVersion(Context context, String clientVersion, boolean checkCustom) {
        if (context == null || clientVersion == null || clientVersion.length() < 1) {
            return null;
        }

        String prefix = null;
        String clientVersionSuffix = null;

        if (clientVersion.contains("-")) {
            String[] arrays = clientVersion.split("-");
            if (arrays.length >= 3) {
                prefix = arrays[0];
                clientVersionSuffix = arrays[1];
            } else if (arrays.length == 2) {
                String number = getNumberStr(arrays[0]);
                if (null != number && number.length() > 0) {
                    prefix = "";
                    clientVersionSuffix = arrays[0];
                } else {
                    prefix = arrays[0];
                    clientVersionSuffix = arrays[1];
                }
            }
        } else {
            prefix = "";
            clientVersionSuffix = clientVersion;
        }

        // Only the digits of the second dash part are compared. With device "ABC-12-3" and asset
        // "ABC-15.zip", 15 > 12, so "ABC-15" is returned. An equal or lower number, or a part with
        // no digits (parseInt("") throws), falls through to the custom check.
        String localVersion = getLocalVersion(context, prefix);
        if (null != localVersion && localVersion.length() > 0 && localVersion.contains("-")) {
            String[] arrays = localVersion.split("-");
            String localVersionSuffix = arrays[1];
            Log.d(TAG, "device version:" + clientVersion + ", local version: " + localVersion);
            try {
                int clientVersionNumber = Integer.parseInt(getNumberStr(clientVersionSuffix));
                int localVersionSuffixNumber = Integer.parseInt(getNumberStr(localVersionSuffix));
                if (localVersionSuffixNumber > clientVersionNumber) {
                    return localVersion;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A custom package is returned without any version comparison, so a caller that passes
        // true gets it even when it is not newer.
        if(checkCustom) {
            String customLocalVersion = getCustomLocalVersion(context, prefix);
            if (null != customLocalVersion && customLocalVersion.length() > 0) {
                Log.d(TAG, "custom: device version:" + clientVersion + ", local version: " + customLocalVersion);
                return customLocalVersion;
            }
        }

        return null;
    }

    /**
     * Compare two versions. Version prefix (the part before the first "-") must be the same.
     *
     * @return VERSION_NEW if srcVer is newer than dstVer, VERSION_OLD if srcVer is older or equal in the first
     * differing part, VERSION_SAME if versions are same, or VERSION_MISMATCH if prefixes are different or a part
     * can't be parsed.
     */
    public static int compareVersion(String srcVer, String dstVer) {
        if (srcVer == null || dstVer == null) return VERSION_MISMATCH;
        // A dash is required in both versions; otherwise the result is VERSION_MISMATCH.
        if (srcVer.contains("-") && dstVer.contains("-")) {
            String[] srcVerArray = srcVer.split("-");
            String[] dstVerArray = dstVer.split("-");
            if (!srcVerArray[0].equals(dstVerArray[0])) {
                return VERSION_MISMATCH;
            }
            try {
                // Only the parts both versions have are compared, starting after the prefix.
                // "A-1-2" against "A-1" gives VERSION_SAME. "A-3-1" against "A-2-9" stops at 3 vs
                // 2 and gives VERSION_NEW.
                int len = srcVerArray.length <= dstVerArray.length ? srcVerArray.length : dstVerArray.length;
                for (int i = 1; i < len; i++) {
                    int srcVerNumber = Integer.parseInt(getNumberStr(srcVerArray[i]));
                    int dstVerNumber = Integer.parseInt(getNumberStr(dstVerArray[i]));
                    if (srcVerNumber != dstVerNumber) {
                        return srcVerNumber <= dstVerNumber ? VERSION_OLD : VERSION_NEW;
                    }
                }
                return VERSION_SAME;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return VERSION_MISMATCH;
    }


    /**
     * Removes every non-digit, so "v1.2b" becomes "12" and "beta" becomes "", which
     * Integer.parseInt rejects.
     */
    private static String getNumberStr(String src) {
        if (src == null) return null;
        String result = null;
        Matcher m = Pattern.compile("[^0-9]").matcher(src);
        result = m.replaceAll("").trim();
        return result;
    }


    public boolean isUpgrading() {
        return mUpgrading;
    }

    /**
     * Null arguments report an upload failure through the handler and start no thread.
     */
    public void startUpgrade(final Context context, final String updateVersion) {
        if (context == null || updateVersion == null) {
            Message msg = mHandler.obtainMessage(MSG_UPLOAD_FAILED);
            mHandler.sendMessage(msg);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Start upgrade " + updateVersion);
                mUpgrading = true;
                try {
                    Message msg = mHandler.obtainMessage(MSG_UPLOADING_FILE, 0, 0);
                    mHandler.sendMessage(msg);
                    // "ABC-15" becomes "ABC-15.zip"; a dashless "15" becomes "update-15.zip". This
                    // matches the asset names getLocalVersion reads.
                    String fileName = updateVersion + UPGRADE_FILE_SUFFIX;
                    if (!updateVersion.contains("-")) {
                        fileName = UPGRADE_DEFAULT_PREFIX + updateVersion + UPGRADE_FILE_SUFFIX;
                    }
                    String path = copyFileFromAssetsToCacheDir(context, fileName);
                    File file = new File(path);
                    Log.d(TAG, "Upload file:" + file.getAbsolutePath() + ", size: " + file.length());

                    if (file.exists()) {
                        mCacheFile = file;
                        // The upload goes to the FTP root on port 21. Once it succeeds, the
                        // firmware command is sent and MSG_UPGRADING is posted with 0. The final
                        // result arrives later through onResponse.
                        if (ftpUpload(IPCameraManager.DRONE_HOST, 21, "FTP_USER", "FTP_PASSWORD",
                                "/", file.getAbsolutePath(), file.getName(), file.length())) {
                            sendUpgradeCmd(context, updateVersion);
                            Message msg1 = mHandler.obtainMessage(MSG_UPGRADING, 0, 0);
                            mHandler.sendMessage(msg1);
                        } else {
                            Message msg2 = mHandler.obtainMessage(MSG_UPLOAD_FAILED);
                            mHandler.sendMessage(msg2);
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Upload failed: " + e.getMessage());
                    Message msg = mHandler.obtainMessage(MSG_UPLOAD_FAILED);
                    mHandler.sendMessage(msg);
                }
            }
        }).start();
    }


    /**
     * Returns true only when login succeeds with a positive-completion reply and storeFile reports
     * success. A refused login or any IOException returns false, and the finally block disconnects
     * in every case.
     */
    private boolean ftpUpload(String ftpHost, int port, String userName, String password,
                              String path, String filePath, final String fileName, final long fileSize) {
        FTPClient ftpClient = new FTPClient();
        try {
            ftpClient.connect(ftpHost, port);
            boolean loginResult = ftpClient.login(userName, password);
            int returnCode = ftpClient.getReplyCode();
            Log.d(TAG, "loginResult: " + loginResult + ", returnCode: " + returnCode);

            if (loginResult && FTPReply.isPositiveCompletion(returnCode)) {
                // The directory is created before changing into it; for "/" the create call's
                // result is ignored.
                ftpClient.makeDirectory(path);
                ftpClient.changeWorkingDirectory(path);
                ftpClient.setBufferSize(1024);
                ftpClient.enterLocalPassiveMode();
                // Binary mode keeps the zip bytes unchanged; ASCII mode could rewrite line
                // endings.
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                ftpClient.setCopyStreamListener(new CopyStreamListener() {
                    public void bytesTransferred(CopyStreamEvent copyStreamEvent) {
                    }

                    // Called on the upload thread, so progress is posted to the handler instead of
                    // calling the listener here.
                    public void bytesTransferred(long totalBytesTransferred, int bytesTransferred,
                                                 long streamSize) {
                        // Fall back to the known file size when the stream size is unknown
                        long size = streamSize < 0 ? fileSize : streamSize;
                        // Example: 512 of 2048 bytes gives 512 * 100 / 2048 = 25 percent.
                        int percent = (int) (totalBytesTransferred * 100 / size);
                        Message msg = mHandler.obtainMessage(MSG_UPLOADING_FILE, percent, 0);
                        mHandler.sendMessage(msg);
                    }
                });
                try (InputStream in = new FileInputStream(filePath)) {
                    return ftpClient.storeFile(fileName, in);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        } finally {
            try {
                ftpClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        }
        return false;
    }

    /**
     * Passes this object as the callback, so the device's reply is delivered to onResponse.
     */
    private void sendUpgradeCmd(Context context, String updateVersion) {
        DeviceConfig.getCurrentDevices(context).getCameraCommander().updateFirmware(this, updateVersion);
    }

    /**
     * Reads assets/update/<fileName> into the cache dir, replacing any earlier copy, and returns
     * the copy's absolute path. open throws IOException when the asset does not exist.
     */
    private String copyFileFromAssetsToCacheDir(Context context, String fileName) throws IOException {
        String folderPath = UPGRADE_DIRECTION + "/" + fileName;
        Log.d(TAG, "copyFileFromAssetsToCacheDir: " + folderPath);
        InputStream in = null;
        FileOutputStream fos = null;

        in = context.getAssets().open(folderPath);
        File file = new File(context.getCacheDir() + File.separator + fileName);
        if (file.exists()) {
            file.delete();
        }
        fos = new FileOutputStream(file);

        if (!FILE_ENCRYPTED) {
            byte[] buffer = new byte[1024];
            int read = 0;

            while ((read = in.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
            fos.flush();
            fos.close();
            in.close();
        } else {
            Log.i(TAG, "Decrypt file...");
            AESUtils.decryptFile(in, fos, "YOUR_AES_KEY_16B");
        }

        return file.getAbsolutePath();
    }

    /**
     * Returns the first entry, in list order, in the assets "update" folder that starts with
     * versionPrefix and ends with ".zip", with the suffix removed. An empty prefix matches any
     * zip. Returns null when nothing matches or listing fails.
     */
    private String getLocalVersion(Context context, String versionPrefix) {
        String version = null;

        try {
            String[] fileList = context.getAssets().list(UPGRADE_DIRECTION);
            for (String fileName : fileList) {
                if (fileName.startsWith(versionPrefix)
                        && fileName.endsWith(UPGRADE_FILE_SUFFIX)) {
                    version = fileName.substring(0,
                            fileName.length() - UPGRADE_FILE_SUFFIX.length());
                    return version;
                }

            }
        } catch (IOException e1) {
            e1.printStackTrace();

        }
        return version;
    }

    /**
     * Only the ESFD and ESMD prefixes have custom counterparts; every other prefix yields null.
     */
    private String getCustomLocalVersion(Context context, String versionPrefix) {
        String customPrefix = null;
        if ("ESFD".equals(versionPrefix)) {
            customPrefix = "ESFDJ";
        } else if ("ESMD".equals(versionPrefix)) {
            customPrefix = "ESMDA";
        } else {
            return null;
        }

        return getLocalVersion(context, customPrefix);
    }

    /**
     * The field is cleared so a later terminal message does not try to delete the file again.
     */
    private void deleteCacheFile() {
        if (null != mCacheFile) {
            if (mCacheFile.exists()) {
                mCacheFile.delete();
            }
            mCacheFile = null;
        }
    }

    /**
     * Built with the no-argument Handler constructor when the instance is created. It therefore
     * runs on the looper of the thread that first called getInstance, and every listener callback
     * happens on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int flag = msg.what;
            switch (flag) {
                // Upload progress and upgrading keep mUpgrading true. The three terminal cases set
                // it false and delete the cached package.
                case MSG_UPLOADING_FILE:
                    mUpgrading = true;
                    if (listener != null) {
                        int percent = msg.arg1;
                        listener.onUploadingFile(percent);
                    }
                    break;
                case MSG_UPLOAD_FAILED:
                    mUpgrading = false;
                    deleteCacheFile();
                    if (listener != null) {
                        listener.onUploadFailed();
                    }
                    break;
                case MSG_UPGRADING:
                    mUpgrading = true;
                    if (listener != null) {
                        int percent = msg.arg1;
                        listener.onUpgrading(percent);
                    }
                    break;
                case MSG_UPGRADE_SUCCESS:
                    mUpgrading = false;
                    deleteCacheFile();
                    if (listener != null) {
                        listener.onUpgradeSuccess();
                    }
                    break;
                case MSG_UPGRADE_FAILED:
                    mUpgrading = false;
                    deleteCacheFile();
                    if (listener != null) {
                        listener.onUpgradeFailed();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onResponse(int cmd, int result, Object params) {
        // 29: firmware update command
        if (cmd == IPCameraManager.REQUEST_UPDATE_CAM_FW) {
            // Any result other than HTTP_RESULT_OK is reported as an upgrade failure.
            if (result == IPCameraManager.HTTP_RESULT_OK) {
                Log.i(TAG, "Upgrade successful");
                Message msg = mHandler.obtainMessage(MSG_UPGRADE_SUCCESS);
                mHandler.sendMessage(msg);
            } else {
                Log.w(TAG, "Upgrade failed");
                Message msg = mHandler.obtainMessage(MSG_UPGRADE_FAILED);
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Callbacks run on mHandler's thread. Uploading reports real percentages, while onUpgrading is
     * only ever called with 0 here.
     */
    public interface UpgradeListener {
        /**
         * @param percent percent of uploading
         */
        void onUploadingFile(int percent);

        /**
         * @param percent percent of upgrading
         */
        void onUpgrading(int percent);

        void onUploadFailed();

        void onUpgradeSuccess();

        void onUpgradeFailed();
    }

}
