/*
 * Keeps the app's user settings in one shared instance backed by the private SharedPreferences
 * file named by SETTING. The constructor reads each cached setting once and uses a default when
 * the key is missing. Each setter updates its in-memory field first and then queues the write with
 * apply(), so the getters return cached values without touching storage. The per-page entry flags,
 * the prompt counters and the last Wi-Fi name are not cached, and every call reads them from the
 * preferences. Callers get the object through getInstance, which needs a Context on the first
 * call.
 */
package com.dalrorio.settings;

import android.content.Context;

public class AppSettings {
    
    /**
     * Name of the preferences file that every method in this class reads and writes; the SETTING_*
     * strings below are keys inside it.
     */
    public static final String SETTING = "app_settings";
    public static final String SETTING_OPERATION_MODE = "operation_mode_key";
    public static final String SETTING_JOYSTICK_MODE = "joystick_mode_key";
    public static final String SETTING_SENSITIVITY_PERCENT = "sensitivity_percent_key";
    public static final String SETTING_DEVELOP_MODE = "is_develop_mode_key";
    public static final String SETTING_FIRST_ENTRY = "first_entry_key";
    public static final String SETTING_POLICY_READ = "is_policy_read_key";
    public static final String SETTING_CAMERA_CONTINUOUS_SHOOTING = "camera_continuous_shooting_key";
    public static final String SETTING_CAMERA_DELAY_SHOOTING = "camera_delay_shooting_key";
    public static final String SETTING_DRONE_FACE = "drone_face_key";
    public static final String SETTING_RC_CHECK_DONT_SHOW = "rc_check_dont_show";
    public static final String SETTING_WIFI_HINT_SHOW = "wifi_switch_hint_show";
    public static final String SETTING_SHOW_TIP = "show_tip";

    /**
     * Stored values for SETTING_OPERATION_MODE; the constructor falls back to OPERATION_MODE_STICK
     * when nothing has been saved yet.
     */
    public static final int OPERATION_MODE_KEYPAD = 0; 
    public static final int OPERATION_MODE_STICK = 1;
    public static final int OPERATION_MODE_SENSOR = 2;
    
    /**
     * Stored values for SETTING_JOYSTICK_MODE; JOYSTICK_MODE_AMERICA is the default when no value
     * has been saved.
     */
    public static final int JOYSTICK_MODE_JAPAN = 0;
    public static final int JOYSTICK_MODE_AMERICA = 1;
    
    /**
     * Sensitivity levels in percent; getSensitivityRate divides the stored value by 100, so
     * MEDIUM, the default, yields 0.7f.
     */
    public static final int SENSITIVITY_PERCENT_LOW = 50;
    public static final int SENSITIVITY_PERCENT_MEDIUM = 70;
    public static final int SENSITIVITY_PERCENT_HIGH = 100;
    public static final int DEFAULT_SENSITIVITY_PERCENT = SENSITIVITY_PERCENT_MEDIUM;
    
    /**
     * Unlike the surrounding constants, these are mutable per-instance fields; each direction pair
     * shares one magnitude with opposite signs, e.g. DOWN is -1.2f and UP is 1.2f.
     */
    public float VALUE_NULL = 0f;
    public float INDOOR_VALUE_DOWN = -1.2f;
    public float INDOOR_VALUE_UP = 1.2f;
    public float INDOOR_VALUE_ROTATE_LEFT = -0.8f;
    public float INDOOR_VALUE_ROTATE_RIGHT = 0.8f;
    public float INDOOR_VALUE_REAR = -0.8f;
    public float INDOOR_VALUE_FRONT = 0.8f;
    public float INDOOR_VALUE_LEFT = -0.8f;
    public float INDOOR_VALUE_RIGHT = 0.8f;
    
    /**
     * Each continuous-shooting and delay value equals the number in its name, 0 means off in both
     * groups, and both settings default to off.
     */
    public static final int CAMERA_CONTINUOUS_SHOOTING_OFF = 0;
    public static final int CAMERA_CONTINUOUS_SHOOTING_3PCS = 3;
    public static final int CAMERA_CONTINUOUS_SHOOTING_5PCS = 5;
    public static final int CAMERA_CONTINUOUS_SHOOTING_10PCS = 10;
    
    public static final int CAMERA_DELAY_SHOOTING_OFF = 0;
    public static final int CAMERA_DELAY_SHOOTING_3SEC = 3;
    public static final int CAMERA_DELAY_SHOOTING_5SEC = 5;
    public static final int CAMERA_DELAY_SHOOTING_10SEC = 10;
    
    public static final int DRONE_FACE_FRONT = 0;
    public static final int DRONE_FACE_BACK = 1;
    
    /**
     * Single-bit flags combined into show_tip; SHOW_ALL_TIPS is 31, the OR of all five
     * (1|2|4|8|16), and is also the starting mask.
     */
    public static final int SHOW_TIP_EASY_SINGLE_HAND = 1;
    public static final int SHOW_TIP_MEDIUM_SINGLE_HAND = 2;
    public static final int SHOW_TIP_EXPERT_DUAL_HAND = 4;
    public static final int SHOW_TIP_DUAL_HAND_MOTION_MODE = 8;
    public static final int SHOW_TIP_DUAL_HAND_JOYSTICK_MODE = 16;
    public static final int SHOW_ALL_TIPS = 31;
    
    /**
     * Keys for per-prompt display counters used by setFirstInPrompt and isShowFirstInPrompt; each
     * key has a matching *_VALUE limit below.
     */
    public static final String FIRST_IN_PROMPT_LAND_S = "first_in_prompt_land_s";
    public static final String FIRST_IN_PROMPT_FACE_TRACKING_S = "first_in_prompt_face_tracking_s";
    public static final String FIRST_IN_PROMPT_FLYING_SPEED_S = "first_in_prompt_flying_speed_s";
    public static final String FIRST_IN_PROMPT_TAKEOFF_S = "first_in_prompt_takeoff_s";
    public static final String FIRST_IN_PROMPT_SHOT_S = "first_in_prompt_shot_s";
    public static final String SETTING_LAST_CONNECTED_WIFI = "last_connected_wifi";

    /**
     * Limits passed to isShowFirstInPrompt: a prompt still shows while its saved counter is below
     * the limit, so FACE_TRACKING with 2 shows at counts 0 and 1.
     */
    public static final int FIRST_IN_PROMPT_LAND_S_VALUE = 1;
    public static final int FIRST_IN_PROMPT_FACE_TRACKING_S_VALUE = 2;
    public static final int FIRST_IN_PROMPT_FLYING_SPEED_S_VALUE = 1;
    public static final int FIRST_IN_PROMPT_TAKEOFF_S_VALUE = 1;
    public static final int FIRST_IN_PROMPT_SHOT_S_VALUE = 1;
    /**
     * Bit mask of enabled tips, one bit per SHOW_TIP_* flag; the constructor overwrites this
     * initial value with the saved mask, or 31 if none is saved.
     */
    private int show_tip = SHOW_ALL_TIPS;
    
    private int operation_mode;
    private int joystick_mode;
    private int sensitivity_percent;
    private boolean is_develop_mode;
    private boolean first_entry;
    private boolean is_policy_read;
    /**
     * Context from the first getInstance call; it is kept for the lifetime of the single instance
     * and used for every preferences access.
     */
    private Context mContext;
    private int camera_continuous_shooting;
    private int camera_delay_shooting;
    private int drone_face;
    private boolean rc_check_dont_show;
    private boolean wifi_switch_show;
    
    /**
     * Created lazily by getInstance and then returned to every caller.
     */
    private static AppSettings sInstance;
    
    private AppSettings(Context context) {
        mContext = context;
        
        operation_mode = mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getInt(SETTING_OPERATION_MODE, OPERATION_MODE_STICK);
        joystick_mode = mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getInt(SETTING_JOYSTICK_MODE, JOYSTICK_MODE_AMERICA);
        sensitivity_percent = mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getInt(SETTING_SENSITIVITY_PERCENT, DEFAULT_SENSITIVITY_PERCENT);
        is_develop_mode = mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getBoolean(SETTING_DEVELOP_MODE, false);
        first_entry = mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getBoolean(SETTING_FIRST_ENTRY, true);
        is_policy_read = mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getBoolean(SETTING_POLICY_READ, false);
        camera_continuous_shooting = mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getInt(SETTING_CAMERA_CONTINUOUS_SHOOTING, CAMERA_CONTINUOUS_SHOOTING_OFF);
        camera_delay_shooting = mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getInt(SETTING_CAMERA_DELAY_SHOOTING, CAMERA_DELAY_SHOOTING_OFF);
        drone_face = mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getInt(SETTING_DRONE_FACE, DRONE_FACE_BACK);
        rc_check_dont_show = mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getBoolean(SETTING_RC_CHECK_DONT_SHOW, true);
        wifi_switch_show = mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getBoolean(SETTING_WIFI_HINT_SHOW, true);
        show_tip = mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getInt(SETTING_SHOW_TIP, SHOW_ALL_TIPS);       
    }
    
    /**
     * Creates the instance on the first call under a class lock, so concurrent first calls build
     * only one; on later calls the context argument is ignored and the existing instance is
     * returned.
     */
    public static AppSettings getInstance(Context context) {
        synchronized (AppSettings.class) {
            if (sInstance == null) {
                sInstance = new AppSettings(context);
            }
        }
        return sInstance;
    }
    
    /**
     * Like the other setters, this assigns the field before apply(), which updates the in-memory
     * preferences at once and writes to disk in the background, so getters see the new value right
     * away; the mode is stored without any range check.
     */
    public void setOperationMode(int mode) {
        operation_mode = mode;
        mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().putInt(SETTING_OPERATION_MODE, operation_mode).apply();
    }
    
    public int getOperationMode() {
        return operation_mode;
    }

    public void setJoystickMode(int mode) {
        joystick_mode = mode;
        mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().putInt(SETTING_JOYSTICK_MODE, joystick_mode).apply();
    }
    
    public int getJoystickMode() {
        return joystick_mode;
    }
    
    public void setSensitivityPercent(int percent) {
        sensitivity_percent = percent;
        mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().putInt(SETTING_SENSITIVITY_PERCENT, sensitivity_percent).apply();
    }

    public int getSensitivityPercent() {
        return sensitivity_percent;
    }
    
    /**
     * Returns the percent as a fraction, e.g. 50 becomes 0.5f and 100 becomes 1.0f.
     */
    public float getSensitivityRate() {
        return sensitivity_percent / 100f;
    }
    
    public void setDevelopMode(boolean isDevelop) {
        is_develop_mode = isDevelop;
        mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().putBoolean(SETTING_DEVELOP_MODE, is_develop_mode).apply();
    }

    public boolean isDevelopMode() {
        return is_develop_mode;
    }
    
    public void setFirstEntry(boolean first) {
        first_entry = first;
        mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().putBoolean(SETTING_FIRST_ENTRY, first_entry).apply();
    }

    public boolean isFirstEntry() {
        return first_entry;
    }
    
    public void setPolicyRead(boolean read) {
        is_policy_read = read;
        mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().putBoolean(SETTING_POLICY_READ, is_policy_read).apply();
    }

    public boolean isPolicyRead() {
        return is_policy_read;
    }
    
    public void setCameraContinuousShots(int cnt) {
        camera_continuous_shooting = cnt;
        mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().putInt(SETTING_CAMERA_CONTINUOUS_SHOOTING, camera_continuous_shooting).apply();
    }
    
    public int getCameraContinuousShots() {
        return camera_continuous_shooting;
    }

    public void setCameraDelayShooting(int seconds) {
        camera_delay_shooting = seconds;
        mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().putInt(SETTING_CAMERA_DELAY_SHOOTING, camera_delay_shooting).apply();
    }
    
    public int getCameraDelayShooting() {
        return camera_delay_shooting;
    }
    
    public void setDroneFace(int face) {
        drone_face = face;
        mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().putInt(SETTING_DRONE_FACE, drone_face).apply();

    }
    
    public int getDroneFace() {
        return drone_face;
    }
    
    public void setRCCheckDontShow(boolean b) {
        rc_check_dont_show = b;
        mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().putBoolean(SETTING_RC_CHECK_DONT_SHOW, rc_check_dont_show).apply();
    }
    
    /**
     * Inverts the stored "don't show" flag, and that flag defaults to true, so this returns false
     * until setRCCheckDontShow(false) is called.
     */
    public boolean shouldRCCheckShow() {
        return !rc_check_dont_show;
    }
    
    public void setWiFiHintShow(boolean b) {
        wifi_switch_show = b;
        mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().putBoolean(SETTING_WIFI_HINT_SHOW, wifi_switch_show).apply();
    }
    
    public boolean shouldWiFiHintShow() {
        return wifi_switch_show;
    }
    
    /**
     * Sets or clears the bits of show in the mask and saves the mask; a value above SHOW_ALL_TIPS
     * returns early with nothing changed or written. Example: from 31,
     * setShowTip(SHOW_TIP_EXPERT_DUAL_HAND, false) gives 31 & ~4 = 27.
     */
    public void setShowTip(int show, boolean on) {
        
        if (show <= SHOW_ALL_TIPS) {
            if (on) {
                show_tip |= show; 
            } else {
                show_tip &= ~show;
            }
        } else {
            return;
        }
        mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().putInt(SETTING_SHOW_TIP, show_tip).apply();
    }

    /**
     * True when any bit of show is set in the mask, so after the example above isShowTip(4) is
     * false because 27 & 4 is 0; a combined mask such as 3 is true if either tip is on.
     */
    public boolean isShowTip(int show) {
        return (show_tip & show) != 0;
    }
    
    /**
     * 记录页面是否已进入过
     * @param page
     * @param b
     */
    public void setIsEntered(String page, boolean b) {
        // The flag is stored under page + "_entered", e.g. "map" becomes "map_entered"; a null or
        // empty page is ignored and nothing is written.
        if (page != null && page.length() > 0) {
            String key = page + "_entered";
            mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().putBoolean(key, b).apply();
        }
    }
    
    /**
     * Reads the same page + "_entered" key as setIsEntered and returns true until that flag is
     * saved as true; a null or empty page returns false, not true.
     */
    public boolean isFirstEnter(String page) {
        if (page != null && page.length() > 0) {
            String key = page + "_entered";
            return !mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getBoolean(key, false);
        }
        return false;
    }
    
    /**
     * 保存提示已显示的次数
     */
    public void setFirstInPrompt(String page, int times) {
        // The count is stored under the page string itself with no suffix, so it shares one key
        // space with the SETTING_* keys in the same file.
        if (page != null && page.length() > 0) {
            mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().putInt(page, times).apply();
        }
    }
    /**
     * True while the saved count for page, 0 if never saved, is below times; e.g. with
     * FIRST_IN_PROMPT_FACE_TRACKING_S and limit 2, counts 0 and 1 return true and count 2 returns
     * false. A null or empty page returns false.
     */
    public boolean isShowFirstInPrompt(String page, int times) {
        if (page != null && page.length() > 0) {
            int sp_value = mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getInt(page,0);
            if(sp_value < times) {
                return true;
            }else return false;
        }
        return false;
    }
    
    public void setLastConnectedWifi(String ssid) {
    	// Null or empty names are dropped, and any name saved earlier stays in place.
    	if (ssid != null && ssid.length() > 0) {
            mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().putString(SETTING_LAST_CONNECTED_WIFI, ssid).apply();
    	}
    }
    
    public String getLastConnectedWifi() {
    	// Returns null when no name has ever been saved.
    	return mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getString(SETTING_LAST_CONNECTED_WIFI,null);
    }
    
}
