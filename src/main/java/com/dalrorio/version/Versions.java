/*
 * Works out which drone the phone's Wi-Fi is joined to from the network SSID, and keeps one shared
 * Versions object for that drone, built as a model subclass where one exists. loadVersions starts
 * a background thread that asks the camera command object for the camera, firmware and optical
 * versions, and optionally the flight-controller type and bootloader version. Each request waits
 * up to five seconds on its own lock until onResponse stores the answer and notifies. The state
 * becomes loaded only if all three versions are present and differ from two fixed strings;
 * otherwise a later call loads again. Target versions and update file names come from the app
 * manifest meta-data.
 */
package com.dalrorio.version;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalrorio.IPCameraManager.CameraCommandFactory;
import com.dalrorio.IPCameraManager.CameraCommandMessage;
import com.dalrorio.IPCameraManager.IPCameraManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the camera command callback so that the answers to getVersion, getFCType and
 * getFCLoaderVersion all arrive in onResponse.
 */
public class Versions implements CameraCommandMessage.Callback {
    private static final String TAG = "Versions";
    /**
     * getInstance has a dedicated class only for IDs 4 to 7; IDs 0 to 3 fall through to a plain
     * Versions instance.
     */
    public static final int NONE_DRONE_ID = 0;
    public static final int CICADA_DRONE_ID = 1;
    public static final int CICADA_S_DRONE_ID = 2;
    public static final int CICADA_K_DRONE_ID = 3;
    public static final int AIRSELFIE_DRONE_ID = 4;
    public static final int ES_MORE_DRONE_ID = 5;
    public static final int ES_ULTRA_DRONE_ID = 6;
    public static final int ES_FUN_DRONE_ID = 7;
    private static final String MATCHES_CHARS = "[A-Za-z0-9]{8}"; // 8 alphanumeric characters

    private static final String MATCHES_CICADA = "cicada_" + MATCHES_CHARS;
    private static final String MATCHES_CICADA_S = "cicada_s_" + MATCHES_CHARS;
    private static final String MATCHES_CICADA_K = "cicada_k_" + MATCHES_CHARS;
    private static final String MATCHES_AIRSELFIE = "airselfie_" + MATCHES_CHARS;
    /**
     * String.matches needs the whole SSID to fit, so "airselfie_ab12cd34" and "airselfie_" plus 16
     * alphanumerics both match, but 9 or 12 trailing characters match neither.
     */
    private static final String MATCHES_AIRSELFIE_ABN = "airselfie_" + MATCHES_CHARS + MATCHES_CHARS; // 16 characters
    private static final String MATCHES_ES_MORE = "es-more_" + MATCHES_CHARS;
    private static final String MATCHES_ES_ULTRA = "es-ultra_" + MATCHES_CHARS;
    private static final String MATCHES_ES_FUN = "es-fun_" + MATCHES_CHARS;

    public static final String FC_GD_TYPE = "3CCF";

    /**
     * Load state machine: NOT_LOAD, then LOADING while the thread runs, then LOADED or back to
     * NOT_LOAD depending on whether the versions pass the check in versionsLoaded.
     */
    private static final int VERSIONS_NOT_LOAD = 0;
    private static final int VERSIONS_LOADING = 1;
    private static final int VERSIONS_LOADED = 2;

    public static final String FEATURE_CALIBRATION = "calibration";
    public static final String FEATURE_SNAP_HINT = "snap_hint";

    /**
     * Static, so each constructor call replaces it, and the loader thread uses whichever context
     * was set last.
     */
    protected static Context mContext;
    protected ApplicationInfo mAppInfo = null;
    protected IPCameraManager.ElanVersion mElanVersion;
    /**
     * Keys looked up in the manifest meta-data bundle; they are fields rather than constants, so
     * an instance can point them elsewhere.
     */
    protected String UPDATE_CAM_VERSION_KEY = "cam_version";
    protected String UPDATE_FC_VERSION_KEY = "fc_version";
    protected String UPDATE_OP_VERSION_KEY = "op_version";

    protected String mFcType;

    protected String mFcBootLoaderVersion;

    protected String UPDATE_FILE_PATH = "update/";
    protected String UPDATE_CAM_FILE_KEY = "cam_file";
    protected String UPDATE_FC_FILE_KEY = "fc_file";
    protected String UPDATE_OP_FILE_KEY = "op_file";

    private CameraCommandFactory.CameraCommand mCameraCommand;

    /**
     * Both static fields describe the current singleton; release resets both so the next
     * getInstance builds a fresh object.
     */
    private static Versions sInstance = null;
    private static int mDroneId = NONE_DRONE_ID;

    /**
     * One monitor per request, so each response wakes only the wait for its own request.
     */
    private final Object mElanVersionLock = new Object();
    private final Object mFcTypeLock = new Object();
    private final Object mFcBootLoaderVersionLock = new Object();

    private int mVersionsLoad = VERSIONS_NOT_LOAD;
    private VersionsCallback mCallback = null;

    private HashMap<String, FeatureSupport> mFeatureSupportMap = new HashMap<>();

    /**
     * Reads the SSID on every call and rebuilds the instance when the drone changes. For example,
     * a phone on an es-fun_ network gets an ESFunVersions; after it moves to a cicada_ network,
     * the ID becomes 1 and a plain Versions is created, with "Unknown drone ID" logged.
     */
    public static Versions getInstance(Context context) {
        int droneId = getDroneId(context);
        Log.i(TAG, "## drone id: " + droneId + ", mDroneId=" + mDroneId);
        if (mDroneId != droneId || sInstance == null) {
            mDroneId = droneId;

            switch (mDroneId) {
                case AIRSELFIE_DRONE_ID:
                    sInstance = new AirSelfieVersions(context);
                    break;
                case ES_MORE_DRONE_ID:
                    sInstance = new ESMoreVersions(context);
                    break;
                case ES_ULTRA_DRONE_ID:
                    sInstance = new ESUltraVersions(context);
                    break;
                case ES_FUN_DRONE_ID:
                    sInstance = new ESFunVersions(context);
                    break;
                default:
                    Log.w(TAG, "Unknown drone ID: " + droneId);
                    sInstance = new Versions(context);
                    break;
            }
        }
        return sInstance;
    }

    /**
     * Returns NONE_DRONE_ID (0) when the SSID is null or empty or fits no pattern. Lowercasing
     * first lets "ES-MORE_AB12CD34" match. "cicada_s_..." cannot match the plain cicada pattern,
     * because "_" is not alphanumeric.
     */
    private static int getDroneId(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifi.getConnectionInfo();
        final String ssid = wifiInfo.getSSID();
        int droneId = NONE_DRONE_ID;
        if (ssid != null && ssid.length() > 0) {
            // The SSID may be reported wrapped in double quotes
            String ssid_lower = ssid.startsWith("\"") && ssid.endsWith("\"") ?
                    ssid.substring(1, ssid.length() - 1).toLowerCase() : ssid.toLowerCase();
            if (ssid_lower.matches(MATCHES_CICADA)) {
                droneId = CICADA_DRONE_ID;
            } else if (ssid_lower.matches(MATCHES_CICADA_S)) {
                droneId = CICADA_S_DRONE_ID;
            } else if (ssid_lower.matches(MATCHES_CICADA_K)) {
                droneId = CICADA_K_DRONE_ID;
            } else if (ssid_lower.matches(MATCHES_AIRSELFIE) || ssid_lower.matches(MATCHES_AIRSELFIE_ABN)) {
                droneId = AIRSELFIE_DRONE_ID;
            } else if (ssid_lower.matches(MATCHES_ES_MORE)) {
                droneId = ES_MORE_DRONE_ID;
            } else if (ssid_lower.matches(MATCHES_ES_ULTRA)) {
                droneId = ES_ULTRA_DRONE_ID;
            } else if (ssid_lower.matches(MATCHES_ES_FUN)) {
                droneId = ES_FUN_DRONE_ID;
            }
        }
        return droneId;
    }

    public Versions(Context context) {
        Versions.mContext = context;
        // The field starts as null, so the lookup runs here. If the package lookup fails, mAppInfo
        // is left null.
        if (mAppInfo == null) {
            try {
                mAppInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        mVersionsLoad = VERSIONS_NOT_LOAD;
        mCallback = null;

        // Empties the feature map and strategy list, so a new instance starts with nothing
        // registered.
        clearFeatureSupport();
        clearUpdateStrategy();
    }

    public interface VersionsCallback {
        void onVersionsLoaded();
    }

    public boolean loadVersions(VersionsCallback callback) {
        return loadVersions(callback, false);
    }

    /**
     * Returns true when a load has just started or is already running, and false when versions
     * were already loaded or the state is unknown. Each call replaces mCallback, so a load already
     * in progress notifies only the last caller. When loaded, the callback runs at once on the
     * caller's thread. If the stored versions fail the validity check, the state drops to NOT_LOAD
     * first, so the next call fetches again.
     */
    public boolean loadVersions(VersionsCallback callback, boolean forceLoad) {
        mCallback = callback;

        if (forceLoad) {
            mVersionsLoad = VERSIONS_NOT_LOAD;
        }

        switch (mVersionsLoad) {
            case VERSIONS_NOT_LOAD:
                Log.i(TAG, "## start loading");
                mVersionsLoad = VERSIONS_LOADING;
                startLoadVersions();
                return true;
            case VERSIONS_LOADING:
                Log.i(TAG, "## is loading");
                return true;
            case VERSIONS_LOADED:
                Log.i(TAG, "## is loaded");
                if (mCallback != null) {
                    if (mElanVersion != null
                            && !TextUtils.isEmpty(mElanVersion.camera_version)
                            && !TextUtils.isEmpty(mElanVersion.firmware_version)
                            && !"E03D-000000".equals(mElanVersion.firmware_version)
                            && !TextUtils.isEmpty(mElanVersion.optical_version)
                            && !"E03V-0.0.0".equals(mElanVersion.optical_version)) {
                        // do nothing
                    } else {
                        mVersionsLoad = VERSIONS_NOT_LOAD;
                    }

                    mCallback.onVersionsLoaded();
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Runs the queries one after another on a new thread. Each wait ends after five seconds even
     * without a reply, and the thread then goes on with whatever the field holds. With both
     * optional queries enabled, the worst case is about fifteen seconds.
     */
    private void startLoadVersions() {
        mCameraCommand = CameraCommandFactory.getInstance(IPCameraManager.CAMERA_NOVATEK);
        mCameraCommand.start(mContext);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Throwing here ends only the background thread; loadVersions has already returned
                // true.
                if (mCameraCommand == null) {
                    throw new IllegalArgumentException("Can not loadVersions version!");
                }
                synchronized (mElanVersionLock) {
                    // asked under the lock, so that its answer cannot notify before the wait
                    mCameraCommand.getVersion(Versions.this);
                    try {
                        mElanVersionLock.wait(5 * 1000);
                    } catch (InterruptedException e) {
                    }
                }

                // Both checks return false in this class; overriding them in a subclass adds the
                // extra query.
                if (supportFcType()) {
                    synchronized (mFcTypeLock) {
                        mCameraCommand.getFCType(Versions.this);
                        try {
                            mFcTypeLock.wait(5 * 1000);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                if (supportFcBootloaderVersion()) {
                    synchronized (mFcBootLoaderVersionLock) {
                        mCameraCommand.getFCLoaderVersion(Versions.this);
                        try {
                            mFcBootLoaderVersionLock.wait(5 * 1000);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // Sets the final load state before the callback runs, so a callback that calls
                // loadVersions again sees LOADED or NOT_LOAD rather than LOADING.
                versionsLoaded();

                if (mCallback != null) {
                    mCallback.onVersionsLoaded();
                }
            }
        }).start();
    }

    /**
     * Clears the cached values, drops the callback and the static singleton, and resets the drone
     * ID so getInstance recreates the instance.
     */
    public void release() {
        Log.i(TAG, "## release");
        mCallback = null;
        mVersionsLoad = VERSIONS_NOT_LOAD;
        mElanVersion = null;
        mFcType = null;
        mFcBootLoaderVersion = null;
        mDroneId = NONE_DRONE_ID;
        sInstance = null;
    }

    @Override
    public void onResponse(int reqest, int status, Object data) {
        switch (reqest) {
            case IPCameraManager.REQUEST_GET_VERSION:
                Log.i(TAG, "REQUEST_GET_VERSION response");
                if (status == IPCameraManager.HTTP_RESULT_OK) {
                    if (data instanceof IPCameraManager.ElanVersion) {
                        mElanVersion = (IPCameraManager.ElanVersion) data;
                        Log.i(TAG, "## mElanVersion=" + mElanVersion.toString());
                    } else {
                        Log.e(TAG, "Not ElanVersion");
                        mElanVersion = null;
                    }
                } else {
                    Log.e(TAG, "Get ElanVersion failed");
                }

                synchronized (mElanVersionLock) {
                    mElanVersionLock.notifyAll();
                }
                break;
            case IPCameraManager.REQUEST_GET_FCTYPE:
                if (status == IPCameraManager.HTTP_RESULT_OK) {
                    if (data instanceof String) {
                        mFcType = (String) data;
                        Log.i(TAG, "## mFcType=" + mFcType);
                    } else {
                        Log.e(TAG, "Not FC type");
                    }
                } else {
                    Log.e(TAG, "Get FC type failed");
                }

                synchronized (mFcTypeLock) {
                    mFcTypeLock.notifyAll();
                }
                break;
            case IPCameraManager.REQUEST_GET_FCLD_VERSION:
                if (status == IPCameraManager.HTTP_RESULT_OK) {
                    if (data instanceof String) {
                        mFcBootLoaderVersion = (String) data;
                        Log.i(TAG, "## mFcBootLoaderVersion=" + mFcBootLoaderVersion);
                    } else {
                        Log.e(TAG, "Not FC bootloader version");
                    }
                } else {
                    Log.e(TAG, "Get FC bootloader version");
                }

                synchronized (mFcBootLoaderVersionLock) {
                    mFcBootLoaderVersionLock.notifyAll();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drops the command reference so the next load fetches a new one from the factory. For
     * example, a firmware_version of "E03D-000000" or an empty camera_version leaves the state at
     * NOT_LOAD.
     */
    protected void versionsLoaded() {
        Log.i(TAG, "## Versions loaded!");

        mCameraCommand = null;

        if (mElanVersion != null
                && !TextUtils.isEmpty(mElanVersion.camera_version)
                && !TextUtils.isEmpty(mElanVersion.firmware_version)
                && !"E03D-000000".equals(mElanVersion.firmware_version)
                && !TextUtils.isEmpty(mElanVersion.optical_version)
                && !"E03V-0.0.0".equals(mElanVersion.optical_version)) {
            mVersionsLoad = VERSIONS_LOADED;
        } else {
            mVersionsLoad = VERSIONS_NOT_LOAD;
        }
    }

    public IPCameraManager.ElanVersion getElanVersion() {
        return mElanVersion;
    }

    public String getFcVersion() {
        return (mElanVersion != null ? mElanVersion.firmware_version : null);
    }

    public String getCamVersion() {
        return (mElanVersion != null ? mElanVersion.camera_version : null);
    }

    public String getOpVersion() {
        return (mElanVersion != null ? mElanVersion.optical_version : null);
    }

    public String getFcType() {
        return mFcType;
    }

    public String getFcBootLoaderVersion() {
        return mFcBootLoaderVersion;
    }

    /**
     * Bundle.getString returns null for a key missing from the manifest meta-data.
     */
    public String getUpdateCamVersion() {
        return mAppInfo.metaData.getString(UPDATE_CAM_VERSION_KEY);
    }

    public String getUpdateFcVersion() {
        return mAppInfo.metaData.getString(UPDATE_FC_VERSION_KEY);
    }

    public String getUpdateOpVersion() {
        return mAppInfo.metaData.getString(UPDATE_OP_VERSION_KEY);
    }

    public String getUpdateCamFileName() {
        return mAppInfo.metaData.getString(UPDATE_CAM_FILE_KEY);
    }

    public String getUpdateFcFileName() {
        return mAppInfo.metaData.getString(UPDATE_FC_FILE_KEY);
    }

    public String getUpdateOpFileName() {
        return mAppInfo.metaData.getString(UPDATE_OP_FILE_KEY);
    }

    /**
     * Plain string concatenation, so a missing file key yields "update/null" rather than null.
     */
    public String getUpdateCamFilePath() {
        return UPDATE_FILE_PATH + mAppInfo.metaData.getString(UPDATE_CAM_FILE_KEY);
    }

    public String getUpdateFcFilePath() {
        return UPDATE_FILE_PATH + mAppInfo.metaData.getString(UPDATE_FC_FILE_KEY);
    }

    public String getUpdateOpFilePath() {
        return UPDATE_FILE_PATH + mAppInfo.metaData.getString(UPDATE_OP_FILE_KEY);
    }

    /**
     * A later put with the same feature name replaces the earlier entry.
     */
    protected void addFeatureSupport(String feature, FeatureSupport featureSupport) {
        if (mFeatureSupportMap != null) {
            mFeatureSupportMap.put(feature, featureSupport);
        }
    }

    protected void removeFeatureSupport(String feature) {
        if (mFeatureSupportMap != null && mFeatureSupportMap.containsKey(feature)) {
            mFeatureSupportMap.remove(feature);
        }
    }

    private void clearFeatureSupport() {
        if (mFeatureSupportMap != null) {
            mFeatureSupportMap.clear();
        }
    }

    /**
     * Unregistered features report false; registered ones decide through their own support().
     */
    public boolean support(String feature) {
        if (mFeatureSupportMap != null && mFeatureSupportMap.containsKey(feature)) {
            return mFeatureSupportMap.get(feature).support();

        }
        return false;
    }

    /**
     * Passes the installed version first and the bundled target version second; either may be null
     * when versions are not loaded or the key is missing.
     */
    public int validateCamVersion() {
        return VersionUtils.validateVersion(getCamVersion(), getUpdateCamVersion());
    }

    public int validateFcVersion() {
        return VersionUtils.validateVersion(getFcVersion(), getUpdateFcVersion());
    }

    public int validateOpVersion() {
        return VersionUtils.validateVersion(getOpVersion(), getUpdateOpVersion());
    }

    /**
     * Treats both VERSION_ILLEGAL and VERSION_OLDER as an update being available for the camera;
     * the Fc and Op checks below follow the same rule.
     */
    public boolean hasNewCamVersion() {
        int vc = validateCamVersion();
        return (vc == VersionUtils.VERSION_ILLEGAL || vc == VersionUtils.VERSION_OLDER);
    }

    public boolean hasNewFcVersion() {
        int vf = validateFcVersion();
        return (vf == VersionUtils.VERSION_ILLEGAL || vf == VersionUtils.VERSION_OLDER);
    }

    public boolean hasNewOpVersion() {
        int vo = validateOpVersion();
        return (vo == VersionUtils.VERSION_ILLEGAL || vo == VersionUtils.VERSION_OLDER);
    }

    public boolean supportFcType() {
        return false;
    }

    public boolean supportFcBootloaderVersion() {
        return false;
    }


    // Update Strategy
    private ArrayList<UpdateStrategy> mUpdateStrategyList = new ArrayList<>();

    /**
     * Strategies are checked in the order they were added; returning true claims the update
     * decision.
     */
    interface UpdateStrategy {
        boolean applyUpdateStrategy();
    }

    protected boolean addUpdateStrategy(UpdateStrategy updateStrategy) {
        if (mUpdateStrategyList != null) {
            return mUpdateStrategyList.add(updateStrategy);
        }
        return false;
    }

    /**
     * List.remove drops only the first equal entry, and returns false if none is present.
     */
    protected  boolean removeUpdateStrategy(UpdateStrategy updateStrategy) {
        if (mUpdateStrategyList != null) {
            return mUpdateStrategyList.remove(updateStrategy);
        }
        return false;
    }

    private void clearUpdateStrategy() {
        if (mUpdateStrategyList != null) {
            mUpdateStrategyList.clear();
        }
    }

    /**
     * Stops at the first strategy that returns true, so later ones are not run. An empty list
     * gives false.
     */
    public boolean applyUpdateStrategy() {
        if (mUpdateStrategyList != null && mUpdateStrategyList.size() > 0) {
            for (UpdateStrategy updateStrategy : mUpdateStrategyList) {
                if (updateStrategy.applyUpdateStrategy()) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * One check per feature name, looked up by support(String).
     */
    interface FeatureSupport {
        boolean support();
    }
}
