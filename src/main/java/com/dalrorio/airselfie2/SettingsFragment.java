/*
 * Builds the main settings screen from a preference XML resource and removes entries that the
 * current device configuration or resource flags leave out. It then routes clicks and value
 * changes to sub-screens, stored app settings, cache tasks or update checks. The base-class
 * connection callbacks keep mConnected current, and the calibration, SD-card format and
 * firmware-check entries read it before acting. onResume creates a camera command object and
 * onPause releases it. The firmware check sends a version request through that object on a worker
 * thread and blocks on mGetVersionLock until onResponse stores the reply or the wait times out.
 */
package com.dalrorio.airselfie2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.baidu.autoupdatesdk.AppUpdateInfo;
import com.baidu.autoupdatesdk.AppUpdateInfoForInstall;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.CPCheckUpdateCallback;
import com.baidu.autoupdatesdk.CPUpdateDownloadCallback;
import com.dalrorio.IPCameraManager.CameraCommandFactory;
import com.dalrorio.IPCameraManager.CameraCommandMessage;
import com.dalrorio.IPCameraManager.IPCameraManager;
import com.dalrorio.IPCameraManager.mr100.UpgradeManager;
import com.dalrorio.config.DeviceConfig;
import com.dalrorio.galleryloader.GalleryFileManager;
import com.dalrorio.settings.AppSettings;
import com.dalrorio.utils.CommonUtil;
import com.dalrorio.utils.DisplayUtil;
import com.dalrorio.utils.net.WebCache;
import com.dalrorio.widget.ModeSelectPreference;
import com.dalrorio.widget.SeekBarPreferenceCompat;

/**
 * Registered as the click and change listener on individual preferences in initPreference, and
 * passed to getVersion as the response callback, so the switches below dispatch on preference key
 * or response type.
 */
public class SettingsFragment extends ConnectionBasePreferenceFragment
        implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, CameraCommandMessage.Callback {
    private static final String TAG = "SettingsFragment";

    /**
     * Taken from the device configuration in each onResume, then stopped and set to null in
     * onPause; the firmware check calls getVersion on it, so it needs the fragment to be resumed.
     */
    private CameraCommandFactory.CameraCommand mCameraCommand;

    /**
     * These keys must match the ones in R.xml.pref_main: findPreference looks entries up by them,
     * and the change and click switches compare against the same constants.
     */
    private static final String PREF_CATEGORY_DEVICE_KEY = "pref_category_device_key";
    private static final String PREF_CATEGORY_SYSTEM_KEY = "pref_category_system_key";

    private static final String PREF_MAG_CALIBRATION_KEY = "pref_mag_calibration_key";
    private static final String PREF_GYRO_CALIBRATION_KEY = "pref_gyro_calibration_key";
    private static final String PREF_CAMERA_TONE_KEY = "pref_camera_tone_key";
    private static final String PREF_FLYING_SPEED_KEY = "pref_flying_speed_key";
    private static final String PREF_RC_CONFIRM_KEY = "pref_rc_confirm_key";
    private static final String PREF_DRONE_FACE_KEY = "pref_drone_face_key";
    private static final String PREF_JOYSTICK_MODE_KEY = "pref_joystick_mode_key";

    private static final String PREF_CLEAR_CACHE_KEY = "pref_clear_cache_key";
    private static final String PREF_ABOUT_AIRCRAFT_KEY = "pref_about_aircraft_key";
    private static final String PREF_CHECK_FW_UPDATE_KEY = "pref_check_fw_update_key";
    private static final String PREF_CHECK_APP_UPDATE_KEY = "pref_check_app_update_key";

    private static final String PREF_SHOW_TIP_KEY = "pref_show_tip_key";

    private static final String PREF_FORMAT_SDCARD_KEY = "pref_format_sdcard_key";


    /**
     * Kept as a field so initPreference can remove unsupported entries from this category; the
     * system category below is used the same way.
     */
    private PreferenceCategory mPrefCatDevice;
    private Preference mPrefMagCalibration;
    private Preference mPrefGyroCalibration;
    private Preference mPrefCameraTone;
    private Preference mPrefFlyingSpeed;
    private CheckBoxPreference mPrefRCConfirm;
    private ListPreference mPrefDroneFace;
    private ModeSelectPreference mPrefJoystickMode;

    private Preference mPrefFormatSDCard;


    private PreferenceCategory mPrefCatSystem;
    private Preference mPrefClearCache;
    private Preference mPrefAboutAircraft;
    private Preference mPrefCheckFwUpdate;
    private Preference mPrefAppUpdate;

    private CheckBoxPreference mPrefShowTip;
    
    private UpgradeManager mUpgradeManager;
    /**
     * Reset by the firmware-check thread and written by onResponse on whichever thread delivers
     * the reply; it is tested inside mGetVersionLock before waiting and later sent to the firmware
     * update screen.
     */
    private IPCameraManager.ElanVersion mElanVersion = null;
    /**
     * Monitor that the firmware-check thread waits on and onResponse notifies; it only coordinates
     * that handoff and does not guard the other fields.
     */
    private final Object mGetVersionLock = new Object();
    /**
     * Name returned by the upgrade manager for newer firmware; null or empty means none was found,
     * and the UI runnable in checkFwVersion picks the update screen or the 'latest' hint from it.
     */
    private String mGetNewVersionName = null;

    /**
     * Starts false, so entries that need a connection show the connect hint until
     * onConnectionEstablished runs.
     */
    private boolean mConnected = false;

    /**
     * Shared by the firmware check and the app-update flow; dismissProgressDialog closes whichever
     * dialog was last stored here.
     */
    private ProgressDialog mProgressDialog;

    private AppSettings mSettings;

    /**
     * Checked together with the device config to decide whether the firmware-update entry stays,
     * and checked again before starting a check and before opening the update screen.
     */
    private boolean SUPPORT_UPDATE = true;


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // The preference tree has to be inflated first, because initPreference looks up every
        // entry by key in it.
        setPreferencesFromResource(R.xml.pref_main, rootKey);
        initPreference();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The divider height is given in pixels, so 1 dp is converted with DisplayUtil for this
        // display's density.
        setDivider(getResources().getDrawable(R.drawable.pref_list_divider));
        setDividerHeight(DisplayUtil.dip2px(getActivity(), 1));
    }

    /**
     * Looks up each preference by key and either sets this fragment as its listener or removes it
     * from its category. Removed entries stay referenced in their fields, so a non-null field does
     * not mean the entry is on screen. A key absent from the XML would give null and fail at the
     * first call on it.
     */
    private void initPreference() {
        mSettings = AppSettings.getInstance(getActivity());

        mUpgradeManager = UpgradeManager.getInstance();

        // This configuration decides which calibration and firmware entries are kept.
        DeviceConfig deviceConfig = DeviceConfig.getCurrentDevices(getActivity());

        mPrefCatDevice = findPreference(PREF_CATEGORY_DEVICE_KEY);
        mPrefMagCalibration = findPreference(PREF_MAG_CALIBRATION_KEY);
        if (deviceConfig.supportMagCalibration()) {
            mPrefMagCalibration.setOnPreferenceClickListener(this);
        } else {
            mPrefCatDevice.removePreference(mPrefMagCalibration);
        }

        mPrefGyroCalibration = findPreference(PREF_GYRO_CALIBRATION_KEY);
        if (deviceConfig.supportAccGyroCalibration()) {
            mPrefGyroCalibration.setOnPreferenceClickListener(this);
        } else {
            mPrefCatDevice.removePreference(mPrefGyroCalibration);
        }

        mPrefCameraTone = findPreference(PREF_CAMERA_TONE_KEY);
        mPrefCameraTone.setOnPreferenceClickListener(this);

        mPrefFlyingSpeed = findPreference(PREF_FLYING_SPEED_KEY);
        mPrefFlyingSpeed.setOnPreferenceClickListener(this);

        //Remove the RC series setting.
        mPrefRCConfirm = findPreference(PREF_RC_CONFIRM_KEY);
        mPrefCatDevice.removePreference(mPrefRCConfirm);

        mPrefJoystickMode = findPreference(PREF_JOYSTICK_MODE_KEY);

        mPrefCatDevice.removePreference(mPrefJoystickMode);

        mPrefDroneFace = findPreference(PREF_DRONE_FACE_KEY);
        //Show the drone face option only when enabled in resources.
        if (getResources().getBoolean(R.bool.drone_face_switch)) {
            // The list values are the stored integers as strings, so setValue selects the matching
            // entry and getEntry gives its label; for example, a stored 1 selects the entry whose
            // value is "1" and shows that entry's text as the summary.
            mPrefDroneFace.setValue(String.valueOf(mSettings.getDroneFace()));
            mPrefDroneFace.setSummary(mPrefDroneFace.getEntry());
            mPrefDroneFace.setOnPreferenceChangeListener(this);
        } else {
            mPrefCatDevice.removePreference(mPrefDroneFace);
        }



        mPrefCatSystem = findPreference(PREF_CATEGORY_SYSTEM_KEY);

        mPrefClearCache = findPreference(PREF_CLEAR_CACHE_KEY);
        mPrefClearCache.setOnPreferenceClickListener(this);

        mPrefAboutAircraft = findPreference(PREF_ABOUT_AIRCRAFT_KEY);
        mPrefAboutAircraft.setOnPreferenceClickListener(this);

        //app version update
        mPrefAppUpdate = findPreference(PREF_CHECK_APP_UPDATE_KEY);
        // Removed from the system category in every case, so it has no click listener attached
        // here.
        mPrefCatSystem.removePreference(mPrefAppUpdate);

        //firmware version update
        mPrefCheckFwUpdate = findPreference(PREF_CHECK_FW_UPDATE_KEY);
        // Kept only when the device supports version updates and SUPPORT_UPDATE is set; otherwise
        // it is removed and has no click listener.
        if (deviceConfig.supportVersionUpdate() && SUPPORT_UPDATE) {
            mPrefCheckFwUpdate.setOnPreferenceClickListener(this);
        } else {
            mPrefCatSystem.removePreference(mPrefCheckFwUpdate);
        }

        mPrefShowTip = findPreference(PREF_SHOW_TIP_KEY);
        // The checkbox is set from AppSettings' flag for all tips, so the screen shows that stored
        // value rather than the preference's own persisted state.
        mPrefShowTip.setChecked(mSettings.isShowTip(AppSettings.SHOW_ALL_TIPS));
        mPrefShowTip.setOnPreferenceChangeListener(this);

        mPrefFormatSDCard = findPreference(PREF_FORMAT_SDCARD_KEY);
        mPrefFormatSDCard.setOnPreferenceClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh commander is fetched on every resume because onPause stops and clears the
        // previous one.
        DeviceConfig deviceConfig = DeviceConfig.getCurrentDevices(getActivity());
        mCameraCommand = deviceConfig.getCameraCommander();
        mCameraCommand.start(getActivity());

        // update cache size
        new CacheSizeTask().execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the field after stop means no later call can reach a stopped commander, and
        // onResume creates a new one.
        if (mCameraCommand != null) {
            mCameraCommand.stop();
            mCameraCommand = null;
        }
    }

    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
        // Set before the hint is dismissed, so any later click sees the drone as connected.
        mConnected = true;
        // The callback can arrive while the fragment is detached, and getString needs an attached
        // context.
        if (getActivity() != null) {
            dismissHint(getString(R.string.hint_connect_drone));
        }
    }

    @Override
    protected void onConnectionLost() {
        super.onConnectionLost();
        mConnected = false;
    }

    @Override
    protected void onConnectionChanged() {
        super.onConnectionChanged();
        // Any connection change is handled as a new connection: mConnected becomes true and the
        // connect hint is dismissed.
        onConnectionEstablished();
    }

    /**
     * Returns true for every key, so the preference library also keeps the new value; a key with
     * no case here is only logged.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Log.i(TAG, "## key=" + preference.getKey() + ", newValue=" + newValue);

        switch (preference.getKey()) {
            case PREF_JOYSTICK_MODE_KEY:
                // newValue is cast to Integer, so the mode preference must deliver an index;
                // setJoystickMode maps only 0 and 1, and the summary logs an error for an index
                // past the entry list.
                int mode = (Integer)newValue;
                setJoystickMode(mode);
                setJoystickModeSummary(mode);
                break;

            case PREF_RC_CONFIRM_KEY:
                boolean isChecked = (boolean)newValue;
                // Stored inverted: a checked box means the prompt is shown, so the 'don't show'
                // flag gets the negation.
                mSettings.setRCCheckDontShow(!isChecked);
                break;

            case PREF_DRONE_FACE_KEY:
                String droneFace = (String) newValue;
                // The list values are numeric strings; a non-numeric value would throw
                // NumberFormatException here.
                int droneFaceValue = Integer.parseInt(droneFace);
                mSettings.setDroneFace(droneFaceValue);
                // The value is set before the summary so getEntry already returns the new label.
                mPrefDroneFace.setValue(droneFace);
                mPrefDroneFace.setSummary(mPrefDroneFace.getEntry());
                break;

            case PREF_SHOW_TIP_KEY:
                // One flag covers the whole set of tips through SHOW_ALL_TIPS.
                mSettings.setShowTip(AppSettings.SHOW_ALL_TIPS, (Boolean) newValue);
                break;
        }

        return true;
    }

    /**
     * Returns false in every handled case. When detached it returns true early, so no intent,
     * string or dialog is built without a context.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (getActivity() == null) {
            return true;
        }

        switch (preference.getKey()) {
            case PREF_MAG_CALIBRATION_KEY:
                // Calibration needs a live link; without one only the connect hint is shown.
                if (mConnected) {
                    Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
                    intent.putExtra(SubSettingsActivity.KEY_SUB_FRAGMENT, SubSettingsActivity.MAG_CALIBRATION_FRAGMENT);
                    startActivity(intent);
                } else {
                    showHint(getString(R.string.hint_connect_drone));
                }
                break;

            case PREF_GYRO_CALIBRATION_KEY:
                if (mConnected) {
                    Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
                    intent.putExtra(SubSettingsActivity.KEY_SUB_FRAGMENT, SubSettingsActivity.GYRO_CALIBRATION_FRAGMENT);
                    startActivity(intent);
                } else {
                    showHint(getString(R.string.hint_connect_drone));
                }
                break;

            case PREF_CAMERA_TONE_KEY:
                // Camera tone and flying speed open their sub-screens whether or not a drone is
                // connected. The intent variable declared here has switch scope and is reused by
                // the later cases.
                Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
                intent.putExtra(SubSettingsActivity.KEY_SUB_FRAGMENT, SubSettingsActivity.CAMERA_TONE_FRAGMENT);
                startActivity(intent);
                break;

            case PREF_FLYING_SPEED_KEY:
                intent = new Intent(getActivity(), SubSettingsActivity.class);
                intent.putExtra(SubSettingsActivity.KEY_SUB_FRAGMENT, SubSettingsActivity.FLYING_SPEED_FRAGMENT);
                startActivity(intent);
                break;

            case PREF_CLEAR_CACHE_KEY:
                // Clearing runs off the UI thread, and the task refreshes the size summary when it
                // finishes.
                new CacheDeleteTask().execute();
                break;

            case PREF_ABOUT_AIRCRAFT_KEY:
                intent = new Intent(getActivity(), SubSettingsActivity.class);
                intent.putExtra(SubSettingsActivity.KEY_SUB_FRAGMENT, SubSettingsActivity.ABOUT_DRONE_FRAGMENT);
                startActivity(intent);
                break;

            case PREF_CHECK_FW_UPDATE_KEY:
                if (mConnected) {
                    if (SUPPORT_UPDATE) {
                        checkFwVersion();
                    }
                } else {
                    showHint(getString(R.string.hint_connect_drone));
                }
                break;

            case PREF_CHECK_APP_UPDATE_KEY:
                if (CommonUtil.isInternetAvailable(getActivity())) {
                    // Indeterminate, non-cancelable wait dialog; mAppUpdateCallback dismisses it
                    // once the check answers.
                    mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.str_wait), true,
                            false);
                    BDAutoUpdateSDK.cpUpdateCheck(getActivity(), mAppUpdateCallback);
                } else {
                    showHint(getResources().getString(R.string.hint_no_internet));
                }

                break;

            case PREF_FORMAT_SDCARD_KEY:
                // Formatting the SD card also requires a connection; otherwise only the hint
                // appears.
                if (mConnected) {
                    intent = new Intent(getActivity(), SubSettingsActivity.class);
                    intent.putExtra(SubSettingsActivity.KEY_SUB_FRAGMENT, SubSettingsActivity.FORMAT_SDCARD_FRAGMENT);
                    startActivity(intent);
                } else {
                    showHint(getString(R.string.hint_connect_drone));
                }
                break;
        }
        return false;
    }

    /**
     * modeIndex must be below the number of entries in R.array.pref_joystick_mode_entries; a
     * larger index leaves the summary as it was and only logs an error.
     */
    private void setJoystickModeSummary(int modeIndex) {
        String[] entries = getResources().getStringArray(R.array.pref_joystick_mode_entries);
        if (modeIndex < entries.length) {
            mPrefJoystickMode.setSummary(entries[modeIndex]);
        } else {
            Log.e(TAG, "invalid mode:" + modeIndex);
        }
    }

    /**
     * Maps the list index to a stored mode constant: 0 to JOYSTICK_MODE_JAPAN and 1 to
     * JOYSTICK_MODE_AMERICA; any other index leaves the stored mode unchanged.
     */
    private void setJoystickMode(int modeIndex) {
        switch (modeIndex) {
            case 0:
                mSettings.setJoystickMode(AppSettings.JOYSTICK_MODE_JAPAN);
                break;

            case 1:
                mSettings.setJoystickMode(AppSettings.JOYSTICK_MODE_AMERICA);
                break;

            default:
                break;
        }
    }

    /**
     * Shows a cancelable wait dialog. A worker thread sends a version request, waits for
     * onResponse and asks the upgrade manager whether newer firmware exists. It then returns to
     * the UI thread to open the update screen or show the 'latest' hint. Reached only while
     * connected, and mCameraCommand must be non-null.
     */
    private void checkFwVersion() {
        mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.str_wait), true, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared before the request so a reply left from an earlier check is not counted
                // as this check's answer.
                mElanVersion = null;
                // The reply arrives through onResponse, which stores mElanVersion and notifies
                // mGetVersionLock.
                mCameraCommand.getVersion(SettingsFragment.this);

                // wait for the version response
                synchronized (mGetVersionLock) {
                    try {
                        // Waits at most 5000 ms; the notifyAll in onResponse ends the wait early.
                        // A version that came before the wait needs none.
                        if (mElanVersion == null)
                            mGetVersionLock.wait(5000);
                    } catch (InterruptedException e) {
                    }
                }

                // Reset before the lookup so a failed check never reuses the previous check's
                // result.
                mGetNewVersionName = null;
                // With no version (timeout, error or wrong type), the name stays null and the
                // "latest" hint is shown. Read once: a second check may clear the field meanwhile.
                IPCameraManager.ElanVersion version = mElanVersion;
                if (version != null && version.firmware_version != null) {
                    // Compares against the firmware version the device reported; a non-empty
                    // returned name means an upgrade is available.
                    mGetNewVersionName = mUpgradeManager.checkNewVersion(getActivity(), version.firmware_version,
                            true);
                }

                Log.i(TAG, "Check new version: " + mGetNewVersionName);

                // The fragment may have detached during the wait; in that case neither the dialog
                // nor a hint is touched.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dismissed on the UI thread, which owns the dialog.
                            dismissProgressDialog();
                            // Null and empty names both count as already up to date.
                            if (mGetNewVersionName != null && mGetNewVersionName.length() > 0) {
                                if (SUPPORT_UPDATE) {
                                    gotoFirmwareUpdate();
                                }
                            } else {
                                showHint( getString(R.string.upd_version_latest));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Opens the firmware update sub-screen with update flag 1, the current version and the new
     * version name in the sub-extras bundle. It reads the fields the last checkFwVersion filled
     * in, so it must run after that check.
     */
    private void gotoFirmwareUpdate() {
        Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
        intent.putExtra(SubSettingsActivity.KEY_SUB_FRAGMENT, SubSettingsActivity.FIRMWARE_UPDATE_FRAGMENT);

        Bundle bundle = new Bundle();
        bundle.putInt(FirmwareUpdateFragment.KEY_UPDATE_VERSION_FLAG, 1);
        bundle.putParcelable(FirmwareUpdateFragment.KEY_CURRENT_VERSION, mElanVersion);
        bundle.putString(FirmwareUpdateFragment.KEY_UPDATE_NEW_VERSION_NAME, mGetNewVersionName);

        intent.putExtra(SubSettingsActivity.KEY_SUB_EXTRAS, bundle);
        startActivity(intent);
    }

    @Override
    public void onResponse(int mainType, int result, Object param) {
        switch (mainType) {
            // version query response
            case IPCameraManager.REQUEST_GET_VERSION:
                // 100 means success
                if (result == IPCameraManager.HTTP_RESULT_OK) {
                    // A successful reply whose payload has another type clears the version, so the
                    // waiting thread treats it as no answer.
                    if (param instanceof IPCameraManager.ElanVersion) {
                        mElanVersion = (IPCameraManager.ElanVersion) param;
                        Log.i(TAG, "ElanVersion: " + mElanVersion.toString());
                    } else {
                        Log.e(TAG, "Not ElanVersion");
                        mElanVersion = null;
                    }
                } else {
                    // On failure the field keeps the null that checkFwVersion set before sending
                    // the request.
                    Log.e(TAG, "Get ElanVersion failed");
                }
                // Notifies on every version reply, success or failure, so the waiting thread stops
                // at once instead of running to the timeout.
                synchronized (mGetVersionLock) {
                    mGetVersionLock.notifyAll();
                }
                break;
        }
    }

    /**
     * Does nothing when no dialog was created or it is already hidden, so calling it twice is
     * harmless.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Seek-bar preferences get their own dialog fragment, created from the preference key and
        // targeted at this fragment; every other type goes to the default handling.
        if (preference instanceof SeekBarPreferenceCompat) {
            SeekBarPreferenceCompat.SeekBarDialog dialog =
                    SeekBarPreferenceCompat.SeekBarDialog.newInstance(preference.getKey());
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Shows 'calculating' while the web cache and gallery cache sizes are summed in the
     * background, then sets the formatted total as the clear-cache summary.
     */
    private class CacheSizeTask extends AsyncTask<Void, Void, Long> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mPrefClearCache.setSummary(R.string.calculating);
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            String summary = CommonUtil.storageFormatter(result);
            mPrefClearCache.setSummary(summary);
        }

        @Override
        protected Long doInBackground(Void... params) {
            // A detached fragment yields 0, which is still passed through the storage formatter.
            if (getActivity() == null) {
                return 0L;
            }

            long size = 0;
            size += WebCache.getInstance(getActivity()).size();
            size += GalleryFileManager.size();
            return size;
        }
    }


    /**
     * Shows its own non-cancelable wait dialog and clears both caches in the background. It then
     * shows a confirmation and starts a new CacheSizeTask so the summary shows the size after
     * clearing.
     */
    private class CacheDeleteTask extends AsyncTask<Void, Void, Void> {
        /**
         * Shadows the fragment's mProgressDialog, so dismissProgressDialog never touches this
         * dialog.
         */
        private ProgressDialog mProgressDialog;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Null when onPreExecute found no activity and skipped the dialog.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            // Checked after dismissing, so the dialog closes even if the fragment has detached.
            if (getActivity() == null) {
                return;
            }

            showHint(getResources().getString(R.string.clear_cache_ok));

            // update cache size
            new CacheSizeTask().execute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With no activity nothing is cleared, and onPostExecute then returns early as well.
            if (getActivity() == null) {
                return null;
            }

            // clear web cache
            WebCache.getInstance(getActivity()).clearCache();

            GalleryFileManager.clearCache();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() == null) {
                return;
            }
            mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.str_wait), true, false);
        }
    }


    /**
     * Drives the horizontal progress dialog created when the user accepts a download. On
     * completion it dismisses that dialog and passes the saved file path to the SDK installer.
     */
    private CPUpdateDownloadCallback mAppDownloadCallback = new CPUpdateDownloadCallback() {
        @Override
        public void onDownloadComplete(String savePath) {
            dismissProgressDialog();
            BDAutoUpdateSDK.cpUpdateInstall(getActivity(), savePath);
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onPercent(int percent, long rcvLen, long fileSize) {
            // percent goes straight into the bar, whose maximum is set to 100 before the download
            // starts.
            mProgressDialog.setProgress(percent);
        }

        @Override
        public void onStop() {

        }

        @Override
        public void onFail(Throwable error, String content) {
            Log.w(TAG, "download failed,error:" + content + " exception:" + error);
            // The dialog is closed before the activity check so it does not stay open after a
            // failure.
            dismissProgressDialog();

            if (getActivity() == null) {
                return;
            }

            showHint(getResources().getString(R.string.upd_app_version_download_failed));
        }
    };

    /**
     * Receives the result of cpUpdateCheck. Both arguments null means no update, or a no-internet
     * hint when offline. info alone offers a download; otherwise the already downloaded package is
     * offered for install from its path.
     */
    private CPCheckUpdateCallback mAppUpdateCallback = new CPCheckUpdateCallback() {
        @Override
        public void onCheckUpdateCallback(final AppUpdateInfo info, final AppUpdateInfoForInstall infoForInstall) {
            // Closes the wait dialog shown by the click handler before any branch runs.
            dismissProgressDialog();

            if (getActivity() == null) {
                return;
            }

            if (info == null && infoForInstall == null) {
                if (CommonUtil.isInternetAvailable(getActivity())) {
                    showHint(getResources().getString(R.string.upd_app_version_latest));
                } else {
                    showHint(getResources().getString(R.string.hint_no_internet));
                }

            } else if (info != null && infoForInstall == null){
                // Accepting replaces the wait dialog with a 0–100 horizontal progress dialog and
                // starts the download, which reports to mAppDownloadCallback.
                new AlertDialog.Builder(getActivity()).setTitle(R.string.upd_app_version_new_title)
                        .setMessage(R.string.upd_app_version_new_msg_download)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (getActivity() == null) {
                                    return;
                                }
                                dismissProgressDialog();
                                mProgressDialog = new ProgressDialog(getActivity());
                                mProgressDialog.setCanceledOnTouchOutside(false);
                                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                mProgressDialog.setMessage(getString(R.string.str_wait));
                                mProgressDialog.setMax(100);
                                mProgressDialog.show();
                                BDAutoUpdateSDK.cpUpdateDownload(getActivity(), info, mAppDownloadCallback);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            } else {
                // Reached whenever infoForInstall is non-null, whether or not info is also set.
                new AlertDialog.Builder(getActivity()).setTitle(R.string.upd_app_version_new_title)
                        .setMessage(R.string.upd_app_version_new_msg_install)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (getActivity() == null) {
                                    return;
                                }
                                BDAutoUpdateSDK.cpUpdateInstall(getActivity(),
                                        infoForInstall.getInstallPath());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        }
    };

    /**
     * A hint is shown only while the host is MainActivity; with any other host, or when detached,
     * it is dropped.
     */
    private void showHint(String info) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showEvent(info);
        }
    }

    /**
     * Removes a hint by its text, so the string must equal the one passed to showHint.
     */
    private void dismissHint(String info) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).dismissEvent(info);
        }
    }
}
