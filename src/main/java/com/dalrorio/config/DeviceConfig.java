/*
 * Base class for per-device settings, which picks a profile from the Wi-Fi SSID. The text before
 * the first underscore, after quotes are stripped, is looked up in a static table of DeviceInfo
 * entries. Each entry's generator creates one config on first use and then keeps returning it, so
 * lookups that reach the same generator share one object. That object's mSSID is overwritten by
 * each lookup. Subclasses set the protected flags in their constructors and implement the abstract
 * thresholds; the base also supplies overridable camera, RC sender and face-tracking defaults.
 */
package com.dalrorio.config;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dalrorio.IPCameraManager.CameraCommandFactory;
import com.dalrorio.IPCameraManager.IPCameraManager;
import com.dalrorio.rc.R;
import com.dalrorio.rc.SendControlData;
import com.dalrorio.rc.SendControlDataFactory;

import java.util.HashMap;

public abstract class DeviceConfig {
	
	/**
	 * Values for device_type; the fallback profile uses TYPE_DUMMY.
	 */
	public static final int TYPE_DUMMY = 0;
	public static final int TYPE_DRONE = 1;
	public static final int TYPE_REMOTE_CONTROLLER = 2;
	
	/**
	 * Warning states returned by isLowBattery, from least to most severe.
	 */
	public static final int BATTERY_NORMAL = 0;
	public static final int BATTERY_LOW = 1;
	public static final int BATTERY_CRITICAL = 2;
	
	public static final int PRIMARY_MODE_PHOTO = 0;
	public static final int PRIMARY_MODE_MOVIE = 1;
	
	/**
	 * Values for operation_type; 3 covers both cases and is the default.
	 */
	public static final int SUPPORT_DUAL_HANDS_OPERATION_ONLY = 1;
	public static final int SUPPORT_SINGLE_HAND_OPERATION_ONLY = 2;
	public static final int SUPPORT_BOTH_OPERATION = 3;
	
	
	/**
	 * One table entry, pairing a display id, name and image resource with the generator that makes
	 * its config. The generator field is package-private, so only this package can create configs
	 * through it.
	 */
	public static class DeviceInfo {
		public int id;
		GenerateDevice device_generator;
		public String name;
		public int demonstrate_image_id;
		
		public DeviceInfo(int id, String name, int demonstrate_id, GenerateDevice generator) {
			this.name = name;
			demonstrate_image_id = demonstrate_id;
			device_generator = generator;
			this.id = id;
		}
	}
	
	interface GenerateDevice {
		DeviceConfig newDevice();
	}
	

	/**
	 * Creates the config on the first call and returns that same object afterwards.
	 */
	private static GenerateDevice AirSelfieGenerator = new GenerateDevice() {
		private DeviceConfig this_instance = null;
		
		@Override
		public DeviceConfig newDevice() {
			if( this_instance == null )
				this_instance = new AirSelfieConfig();
			
			return this_instance;
		}
	};

	private static GenerateDevice E05Generator = new GenerateDevice() {
		private DeviceConfig this_instance = null;
		
		@Override
		public DeviceConfig newDevice() {
			if( this_instance == null )
				this_instance = new E05Config();
			
			return this_instance;
		}
	};
	
	private static GenerateDevice CicadaKGenerator = new GenerateDevice() {
		private DeviceConfig this_instance = null;
		
		@Override
		public DeviceConfig newDevice() {
			if( this_instance == null )
				this_instance = new CicadaKConfig();
			
			return this_instance;
		}
	};
	
	private static GenerateDevice MR100Generator = new GenerateDevice() {
		private DeviceConfig this_instance = null;
		
		@Override
		public DeviceConfig newDevice() {
			if( this_instance == null )
				this_instance = new MR100Config();
			
			return this_instance;
		}
	};
	
	private static GenerateDevice S02Generator = new GenerateDevice() {
		private DeviceConfig this_instance = null;
		
		@Override
		public DeviceConfig newDevice() {
			if( this_instance == null )
				this_instance = new S02Config();
			
			return this_instance;
		}
	};
		
	/**
	 * Shared fallback for prefixes missing from the table, created the first time one is seen.
	 */
	private static DeviceConfig NULL_DEVICE;
	/**
	 * Keyed by the SSID prefix before the first underscore. For example, "ES-Fun_A1" is looked up
	 * as "ES-Fun".
	 */
	private static final HashMap<String, DeviceInfo> deviceMapping;
	
	static {
		// Ids run from 0 to 5. ES-More and AirSelfie2 share the MR100 generator, and ES-Fun, UAV
		// and ES-Fun2 share the S02 generator. So each group gets one shared config object.
		deviceMapping = new HashMap<>();
		
		//"ES-More" MR100 configuration
		deviceMapping.put("ES-More", new DeviceInfo(0, "Elan Selfie More", R.drawable.img_esmore, MR100Generator));
		
		//"ES-Ultra" E05 configuration
		deviceMapping.put("ES-Ultra", new DeviceInfo(1, "Elan Selfie Ultra", R.drawable.img_esultra, E05Generator));
		
		//"ES-Fun" S02 configuration
		deviceMapping.put("ES-Fun", new DeviceInfo(2, "Elan Selfie Fun", R.drawable.img_esfun, S02Generator));
		
		//"AirSelfie2" MR100 configuration
		deviceMapping.put("AirSelfie2", new DeviceInfo(3, "AirSelfie2", R.drawable.img_airselfie2, MR100Generator));
		
		//"FERRY" configuration	
		deviceMapping.put("UAV", new DeviceInfo(4, "FERRY", R.drawable.img_esfun, S02Generator));
	
		deviceMapping.put("ES-Fun2", new DeviceInfo(5, "Elan Selfie Fun2", R.drawable.img_esfun, S02Generator));
		
	}
	
	/**
	 * Set by getCurrentDevices(String) to the cleaned SSID. Because configs are shared, the most
	 * recent lookup wins.
	 */
	protected String mSSID;
	
	/**
	 * Base defaults that subclass constructors overwrite where their device differs.
	 */
	protected int device_type = TYPE_DRONE;
	protected int operation_type = SUPPORT_BOTH_OPERATION;
	protected int primary_live_mode = PRIMARY_MODE_MOVIE;
	protected boolean same_live_video_path = false;

	protected boolean has_cam_servo = false;
	protected boolean has_gps = false;
	protected boolean show_height = false;
	protected boolean show_speed = false;
	
	protected boolean support_dashboard = false;
	protected boolean support_one_key_takeoff = true;
	protected boolean show_one_key_takeoff_ui = false;
	protected boolean support_one_key_landing = true;
	protected boolean show_one_key_landing_ui = false;
	protected boolean support_go_home = false;
	protected boolean take_off_confirm = false;
	
	protected boolean auto_taking_off = false;
	protected boolean showTossHint = false;
	protected boolean supportFaceTracking = false;
	protected boolean supportCarefree = false;
	protected boolean support_mag_calibration = false;
	protected boolean support_acc_gyro_calibration = true;
	protected boolean support_version_update = true;
	
	/**
	 * With a null context the SSID stays null, which leads to a new NullDeviceConfig.
	 */
	public static DeviceConfig getCurrentDevices(Context context) {
		
		String ssid = null;
		
		if (context != null) {
			Context appContext = context.getApplicationContext();
			WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			ssid = wifiInfo.getSSID();
		}

		return getCurrentDevices(ssid);
	}
	
	/**
	 * Uses the same prefix rule as getCurrentDevices(String) but returns the table entry itself.
	 * It returns null when the context is null, the SSID has no usable prefix, or the prefix is
	 * unknown.
	 */
	public static DeviceInfo getCurrentDeviceInfo(Context context) {
		String ssid = null;
		
		if (context != null) {
			Context appContext = context.getApplicationContext();
			WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			ssid = wifiInfo.getSSID();
		}

		int endIndex = 0;
		
		if( ssid != null ) {

			// Android's getSSID can wrap the network name in double quotes, so quotes are removed
			// before searching for the underscore.
			ssid = ssid.replaceAll("\"", "").trim();
			endIndex = ssid.indexOf('_');
		}
		
		// This one check covers a null SSID (0), no underscore (-1) and a leading underscore (0).
		if( endIndex <= 0 )
			return null;
		
		String id = ssid.substring(0, endIndex);
		return deviceMapping.get(id);
	}
	
	public static DeviceConfig getCurrentDevices(String ssid) {
		int endIndex = 0;

		if( ssid != null ) {
			ssid = ssid.replaceAll("\"", "").trim();
			endIndex = ssid.indexOf('_');
		}
		
		// Without a usable prefix this path builds a new NullDeviceConfig each time. Unknown
		// prefixes below reuse NULL_DEVICE instead.
		if( endIndex <= 0 )
			return new NullDeviceConfig();
		
		String id = ssid.substring(0, endIndex);
		DeviceInfo info = deviceMapping.get(id);
		
		// unknown SSID prefix: fall back to a shared dummy device
		if( info == null ) {
			if( NULL_DEVICE == null )
				NULL_DEVICE = new NullDeviceConfig();

			return NULL_DEVICE;
		}
		
		// The generator returns its cached instance, so the SSID written next is seen by everyone
		// holding that config.
		DeviceConfig device = info.device_generator.newDevice();
		device.mSSID = ssid;
		return device;
	}

	
	/**
	 * Copies the table values into a typed array. The order follows HashMap iteration, not the id
	 * field.
	 */
	public static DeviceInfo[] getDevicesList() {
		DeviceInfo infos[] = new DeviceInfo[deviceMapping.size()];

		Object[] temp = deviceMapping.values().toArray();
		int idx = 0;
		for( Object value : temp ) {
			infos[idx++] = (DeviceInfo)value;
		}
		
		return infos;
	}
	
	/**
	 * Subclasses map raw radio quality, voltage or percentage readings to warning states and bar
	 * counts.
	 */
	public abstract boolean isRCWeakSignal(int rx_quality);
	public abstract int isLowBattery(int left, boolean can_charge, int percentage);
	
	public abstract int decideBatteryLevel(int voltage, boolean canCharge, int percentage);
	public abstract int decideGPSLevel(int gps_level);
	public abstract int decideRCSignalLevel(int rx_quality);
	
	public int getDeviceType() {
		return device_type;
	}
	
	public int getOperationType() {
		return operation_type;
	}
	
	public boolean isHasGps() {
		return has_gps;
	}
	
	public boolean isSupportDashboard() {
		return support_dashboard;
	}
	
	public int getPrimaryLiveMode() {
		return primary_live_mode;
	}
	
	public String getSSID() {
		return mSSID;
	}
	
	public boolean isSupport_one_key_takeoff() {
		return support_one_key_takeoff;
	}
	
	public boolean isShow_one_key_takeoff_ui() {
		return show_one_key_takeoff_ui;
	}
	
	public boolean isSupport_one_key_landing() {
		return support_one_key_landing;
	}
	
	public boolean isShow_one_key_landing_ui() {
		return show_one_key_landing_ui;
	}
	
	public boolean isSupport_go_home() {
		return support_go_home;
	}
	
	public boolean NeedTakeOffConfirm() {
		return take_off_confirm;
	}
	
	public boolean supportMagCalibration() {
		return support_mag_calibration;
	}
	
	public boolean supportAccGyroCalibration() {
		return support_acc_gyro_calibration;
	}
	
	public boolean supportVersionUpdate() {
		return support_version_update;
	}
	
	//NOTE: feature relative methods
	public boolean isAutoTakingOff() {
		return auto_taking_off;
	}
	
	public boolean showHeight() {
		return show_height;
	}
	
	public boolean showSpeed() {
		return show_speed;
	}
	
	public boolean hasCamServo() {
		return has_cam_servo;
	}
	
	public boolean sameLiveVideo() {
		return same_live_video_path;
	}
	
	
	public boolean showTossHint() {
		return showTossHint;
	}
	
	public boolean supportFaceTracking() {
		return supportFaceTracking;
	}
	
	public boolean supportCareFree() {
		return supportCarefree;
	}
	
	
	/**
	 * Default camera protocol and RC sender type; MR100Config and NullDeviceConfig override both.
	 */
	public CameraCommandFactory.CameraCommand getCameraCommander() {
		return CameraCommandFactory.getInstance(IPCameraManager.CAMERA_NOVATEK);
	}
	
	public SendControlData getRCSender() {
		return SendControlDataFactory.createInstance(1);
	}
	
	/**
	 * Face-tracking gains default to 0 and the lost timeout to 1000. MR100Config and S02Config
	 * replace these.
	 */
	public float getFaceTrackingYawP() {
		return 0.f;
	}
	
	public float getFaceTrackingThrP() {
		return 0.f;
	}
	
	public long getFaceTrackingLostTimeout() {
		return 1000L;
	}
	
}
