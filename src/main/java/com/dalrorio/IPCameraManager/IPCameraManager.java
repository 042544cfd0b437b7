/*
 * Defines the camera-control API the app codes against. getIPCameraManager maps a camera id to a
 * concrete subclass and calls its init before handing it back. The request methods return nothing
 * and report through an Android Messenger, or through a callback for the media-file list. Static
 * URL and path fields are built from DRONE_HOST when the class loads, and a subclass's init may
 * overwrite them, so every reader sees whatever was written last. Request ids, transport
 * selectors, status strings, mode ids and small value classes give callers and subclasses a shared
 * vocabulary.
 */
package com.dalrorio.IPCameraManager;

import android.content.Context;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public abstract class IPCameraManager {
	private static final String TAG = "IPCameraManager";

	/**
	 * The camera's address: the "drone.host" system property, 192.168.1.254 when it is unset.
	 */
	public static final String DRONE_HOST = System.getProperty("drone.host", "192.168.1.254");

	/**
	 * Per instance rather than static, and it ends with a slash so a subclass can append a command
	 * path directly. The shown subclass replaces it in init.
	 */
	protected String SERVER_URL = "http://" + DRONE_HOST + "/";
	/**
	 * 15 * 1000 = 15000, i.e. fifteen seconds if read as milliseconds. HTTP_SOCKET_TIMEOUT below
	 * uses the same value.
	 */
	protected int HTTP_CONNECTION_TIMEOUT = 15 * 1000;
	protected int HTTP_SOCKET_TIMEOUT = 15 * 1000;	

	// camera ids
	public static final int CAMERA_NOVATEK = 100;
	public static final int CAMERA_NUVOTON = 101;
	/**
	 * getIPCameraManager has no case for CAMERA_DUMMY or CAMERA_MR100, so passing either one logs
	 * an error and returns null.
	 */
	public static final int CAMERA_DUMMY = 102;
	public static final int CAMERA_MR100 = 103;
	
	/**
	 * Selectors that the subclass passes as the last argument of postRequest:
	 * APACHE_SET_NORESPONSE for snapshot and record commands, APACHE_GET for the recording query
	 * and JDK_GET for the storage query.
	 */
	public static final int APACHE_GET = 301;
	public static final int APACHE_SET_NORESPONSE = 302;
	public static final int JDK_GET = 303;
	public static final int JDK_SET_NORESPONSE = 304;	
	
	// request type ids
	public static final int REQUEST_TYPE_UNSPECIFIC = 0;
	/**
	 * The ids are not in source order (SNAPSHOT is 1, SET_PHOTO_SIZE is 2). Each value must stay
	 * unique because subclasses switch on it through Message.arg1.
	 */
	public static final int REQUEST_SET_PHOTO_SIZE = 2;
	public static final int REQUEST_TYPE_SNAPSHOT = 1;
	public static final int REQUEST_TYPE_START_RECORD = 3;
	public static final int REQUEST_TYPE_STOP_RECORD = 4;
	public static final int REQUEST_TYPE_IS_RECORDING = 5;
	public static final int REQUEST_TYPE_SWITCH_MODE = 6;
	public static final int REQUEST_TYPE_SYNC = 7;
	
	public static final int REQUEST_GET_VERSION = 8;
	public static final int REQUEST_GET_SDCARD_FREE_SPACE = 9;
	public static final int REQUEST_GET_BATTERY_LEVEL = 10;
	public static final int REQUEST_GET_MEDIA_FILE = 11;
	
	public static final int REQUEST_DELETE_ONE_FILE = 12;
	public static final int REQUEST_DELETE_ALL_FILES = 13;
	public static final int REQUEST_GET_FLIGHT_STATUS = 14;
	public static final int REQUEST_TYPE_RECOVER_FILE = 15;
	public static final int REQUEST_TYPE_HAND_SHAKE = 16;
	public static final int REQUEST_GET_SN = 17;

	public static final int REQUEST_CALIBRATION = 18;
	public static final int REQUEST_GET_SDCARD_STATUS = 19;	
	public static final int REQUEST_GET_TRIM = 20;
	public static final int REQUEST_SET_TRIM = 21;	
	
	public static final int REQUEST_TYPE_SYNC_DATE = 22;
	public static final int REQUEST_TYPE_SYNC_TIME = 23;
	public static final int REQUEST_SET_SN = 24;
	public static final int REQUEST_OPTIC_TUNE = 25;
	public static final int REQUEST_GET_OPTIC_TUNE_RESULT = 26;

	public static final int REQUEST_TOGGLE_RECORD = 27;
	public static final int REQUEST_ATT_CALIBRATION = 28;	
	public static final int REQUEST_UPDATE_CAM_FW = 29;
	public static final int REQUEST_UPDATE_FC_AND_OP_FW = 30;
	public static final int REQUEST_POWEROFF = 31;			

	public static final int REQUEST_GOODBYE = 32;
	public static final int REQUEST_TYPE_RECORDING_SNAPSHOT = 33;
	public static final int REQUEST_GET_CURRENT_MODE = 34;
	public static final int REQUEST_CUSTOM_CMD = 35;
	
	public static final int REQUEST_GET_FCTYPE = 36;
	public static final int REQUEST_GET_FCLD_VERSION = 37;
	public static final int REQUEST_GET_STATISTICS = 38;
	public static final int REQUEST_RESET_STATISTICS = 39;
	public static final int REQUEST_SET_FREQ = 40;
	public static final int REQUEST_SEND_ENCRYPT = 41;
	public static final int REQUEST_START_DEBUG = 42;	
	
	/**
	 * These int codes are separate from the string status codes below. Values 100 and 101 cannot
	 * be confused with HTTP_RESPONSE = 1.
	 */
	public static final int HTTP_RESPONSE = 1;
	public static final int HTTP_RESULT_OK = 100;
	public static final int HTTP_RESULT_ERR = 101;
	
	/**
	 * Status strings carried in RequestResult.result. Each one starts with
	 * HTTP_RESPONSE_CODE_HEADER, so a caller can test that prefix to tell a status apart from
	 * other text. The subclass parses a body only when the status equals HTTP_RESPONSE_CODE_OK.
	 */
	public static final String HTTP_RESPONSE_CODE_OK = "HTTPCODE OK";
	public static final String HTTP_RESPONSE_CODE_BAD_REQUEST = "HTTPCODE Bad Request";
	public static final String HTTP_RESPONSE_CODE_INTERNAL_ERROR = "HTTPCODE Internal Error";
	public static final String HTTP_RESPONSE_CODE_CONN_TIMEOUT = "HTTPCODE Connect Timeout";
	public static final String HTTP_RESPONSE_CODE_RSP_TIMEOUT = "HTTPCODE Response Timeout";
	public static final String HTTP_RESPONSE_CODE_IO_EXP = "HTTPCODE IOException";	
	public static final String HTTP_RESPONSE_CODE_USER_CANCELLED = "HTTPCODE User Cancelled";
	
	public static final String HTTP_RESPONSE_CODE_HEADER = "HTTPCODE ";
	public static final String HTTP_RESPONSE_CODE_UNKNOWN = "Unknown";
	
	/**
	 * UNKNOWN_MODE is -1, so it never collides with the valid modes 0 to 2.
	 */
	public static final int PHOTO_MODE = 0;
	public static final int MOVIE_MODE = 1;
	public static final int PLAYBACK_MODE = 2;
	public static final int UNKNOWN_MODE = -1;
	
	public static final int FREQUENCY_50HZ = 0;
	public static final int FREQUENCY_60HZ = 1;

	/**
	 * Markers for RequestResult.result after a special-response handler runs. The shown handler
	 * writes SPECIAL_RESPONSE_HANDLED on every path, including request types it does not parse.
	 */
	public static final String SPECIAL_RESPONSE_HANDLED = "special_response_handled";
	public static final String SPECIAL_RESPONSE_NOT_HANDLED = "special_response_not_handled";
	
	/**
	 * These are public mutable statics. The subclass's init overwrites SERVER_ADDRESS,
	 * VIDEO_LOCATION and the file fields, so values read before init differ from those read after,
	 * and the change is visible process-wide.
	 */
	public static String SERVER_ADDRESS = DRONE_HOST;
	public static String VIDEO_LOCATION = "rtsp://" + DRONE_HOST + "/xxxx.mov";
	public static String VIDEO_PHOTO_LOCATION = "http://" + DRONE_HOST + ":8192";
	
	public static 
	String FILE_PHOTO_PATH = "http://" + DRONE_HOST + "/DCIM/PHOTO/";
	public static String FILE_MOVIE_PATH = "http://" + DRONE_HOST + "/DCIM/MOVIE/";
	/**
	 * Deletion paths use a drive-letter prefix with backslash separators, unlike the HTTP download
	 * paths above. The subclass swaps the folder name in init.
	 */
	public static String FILE_DELETE_PHOTO = "A:\\DCIM\\PHOTO\\";
	public static String FILE_DELETE_MOVIE = "A:\\DCIM\\MOVIE\\";
	
	/**
	 * Extensions include the leading dot and are upper case, so they are appended straight to a
	 * base name.
	 */
	public static String FILE_PHOTO = ".JPG";
	public static String FILE_MP4 = ".MP4";
	public static String FILE_MOVIE = ".MOV";
	
	public static int MEDIA_TYPE_ALL = 0;
	public static int MEDIA_TYPE_PHOTO = 1;
	public static int MEDIA_TYPE_VIDEO = 2;

	
	/**
	 * A mutable holder that a request fills with a status string and a handler may later
	 * overwrite. The field is package-private, so only this package reads it.
	 */
	public static class RequestResult
	{
		String result;
	}
	
    /**
     * getMediaFile uses this callback instead of a Messenger and delivers all file names in one
     * array.
     */
    public interface GetMediaFileCallback {
    	void MediaFileGot(String[] fileNames);
    }
    
	public static class SDSpace	{
		public long total_space;
		public long free_space;
		public SDSpace(long total_space, long free_space) {
			this.total_space = total_space;
			this.free_space = free_space;
		}
	}

	public static class TrimOffset	{
		public int ele_offset;
		public int ali_offset;
		public TrimOffset(int ele_offset, int ali_offset) {
			this.ele_offset = ele_offset;
			this.ali_offset = ali_offset;
		}
	}

	/**
	 * The constructor never sets success, so it starts as false and the caller has to set it after
	 * construction.
	 */
	public static class AutoTuneResult	extends TrimOffset{
		public boolean success;
		public AutoTuneResult(int ele_offset, int ali_offset) {
			super(ele_offset, ali_offset);
		}
	}	

	/**
	 * writeToParcel and createFromParcel handle the three strings in the same order (camera,
	 * firmware, optical). Reordering one side without the other swaps fields. toString joins them
	 * with commas, and a null field prints as "null".
	 */
	public static class ElanVersion implements Parcelable{
		public ElanVersion(String camera_version, String firmware_version, String optical_version)
		{
			this.camera_version = camera_version;
			this.firmware_version = firmware_version;
			this.optical_version = optical_version;
		}
		
		public String toString()
		{
			return camera_version+","+firmware_version+","+optical_version;
		}
		
		public String camera_version;
		public String firmware_version;
		public String optical_version;

		public static final Parcelable.Creator<ElanVersion> CREATOR
				= new Parcelable.Creator<ElanVersion>() {
			
			public ElanVersion createFromParcel(Parcel in) {
				String camera_version = in.readString();
				String firmware_version = in.readString();
				String optical_version = in.readString();				
				return new ElanVersion(camera_version, firmware_version, optical_version);
			}

			public ElanVersion[] newArray(int size) {
				return new ElanVersion[size];
			}
		};
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Locks the instance during the three writes, so a writer that also synchronizes on it
			// cannot change fields halfway through.
			synchronized(this) {
				dest.writeString(camera_version);
				dest.writeString(firmware_version);
				dest.writeString(optical_version);				
			}
		}
	}

	/**
	 * legacy records which constructor built the object. The six-argument form leaves battery at
	 * 0, yet toString still prints it, ending in ",0".
	 */
	public static class FlightStatus	{
		public boolean legacy;
		public long gps;
		public long hacc;
		public long vacc;
		public int flight;
		public int sensor;
		public int wifi;
		public int battery;
		
		public FlightStatus(long gps, long hacc, long vacc, int flight, int sensor, int wifi, int battery) {
			this.gps = gps;
			this.hacc = hacc;
			this.vacc = vacc;
			this.flight = flight;
			this.sensor = sensor;
			this.wifi = wifi;
			this.battery = battery;
			legacy = false;
		}
		
		public FlightStatus(long gps, long hacc, long vacc, int flight, int sensor, int wifi) {
			this.gps = gps;
			this.hacc = hacc;
			this.vacc = vacc;
			this.flight = flight;
			this.sensor = sensor;
			this.wifi = wifi;
			legacy = true;
		}
		
		public String toString() {
			return "Flight status:"+gps+","+hacc+","+vacc+","+flight+","+sensor+","+wifi+","+battery;			
		}
	}	

	/**
	 * Camera id here should be one of CAMERA_XXXX
	 * 
	 * @param context application context
	 * @param camera_id
	 * @return null: if camera is not supported ; instance of IPCamera: if the camera is supported
	 */
	public static IPCameraManager getIPCameraManager(Context context, int camera_id)
	{
		IPCameraManager ipc = null;

		// Each supported case calls init before returning, so the caller gets an instance whose
		// URLs and paths are already set.
		switch (camera_id) {
		case CAMERA_NOVATEK:
			ipc = new Novatek();
			ipc.init();
			break;
			
		case CAMERA_NUVOTON:
			ipc = new Nuvoton();
			ipc.init();
			break;

		default:			
			// Unrecognised ids are only logged, and null is returned, so callers must null-check
			// the result.
			Log.e(TAG, "Unknown Camera: "+camera_id);
			break;
		}
		
		return ipc;
	}
	
	/**
	 * The factory calls init. Nothing shown calls finish, so the owner of the instance is
	 * responsible for it.
	 */
	public abstract void init();

	public abstract void finish();

	// request methods definitions should be put here
	public abstract void snapShot(Messenger reporter, int file_delay); // param can be different for different cameras
	/**
	 * The request methods return void, so any result reaches the caller only as a message sent to
	 * reporter.
	 */
	public abstract void setPhotoSize(Messenger reporter, int type); // param can be different for different cameras
	public abstract void startRecord(Messenger reporter);
	public abstract void stopRecord(Messenger reporter);
	public abstract void isRecording(Messenger reporter);
	public abstract void switchMode(Messenger reporter, int mode); // param can be different for different cameras
	public abstract void getVersion(Messenger reporter);
	public abstract void getSDCardFreeSpace(Messenger reporter);
	public abstract void getBatteryLevel(Messenger reporter);
	public abstract void getMediaFile(GetMediaFileCallback mfc);
	
	public abstract void deleteAllFiles(Messenger reporter);
	public abstract void deleteOneFile(Messenger reporter, String fileName);

	public abstract void getFlightStatus(Messenger reporter);
	public abstract void recoverFile(Messenger reporter, String filePath);

	public abstract void handShake(Messenger reporter);
	public abstract void recordingSnapshot(Messenger reporter);
	
	public abstract void getSN(Messenger reporter);

	public abstract void calibration(Messenger reporter, int rotation);	
	
	public abstract void getSDCardStatus(Messenger reporter);
	
	public abstract void getTrim(Messenger reporter);
	public abstract void setTrim(Messenger reporter, String Trim);

	public abstract void syncDate(Messenger reporter);
	public abstract void syncTime(Messenger reporter);

	public abstract void sync(Messenger reporter);	
	
	public abstract void setSN(Messenger reporter, String sn);

	public abstract void request_optic_tune(Messenger reporter);
	
	/**
	 * The payload comes before reporter here, unlike the other methods, which take reporter first.
	 */
	public abstract void request_att_calibration(String payload, Messenger reporter);

	public abstract void get_optic_tune_result(Messenger reporter);

	public abstract void reset_optic_tune(Messenger reporter);
	
	public abstract void updateCAM(Messenger reporter);
	
	public abstract void updateFCandOP(Messenger reporter);

	public abstract void poweroff(Messenger reporter);

	public abstract void request_goodbye(Messenger reporter);
	
	public abstract void getCurrentMode(Messenger reporter);

	public abstract void sendCustomCommand(String cmd, Messenger reporter, int response_type, int mode);
	
	/**
	 * The blocking variants return the response text directly and report the status through result
	 * instead of a Messenger. The five-argument overloads take the connection and socket timeouts
	 * from the caller.
	 */
	public abstract String rawRequestBlock(final String requestUrl, boolean isPost, RequestResult result);
	public abstract String rawRequestBlock(final String requestUrl, boolean isPost, RequestResult result, int connection_timeout, int socket_timeout);
	
	public abstract String rawRequestBlockJDK(final String requestUrl, boolean isPost, RequestResult result);
	public abstract String rawRequestBlockJDK(final String requestUrl, boolean isPost, RequestResult result, int connection_timeout, int socket_timeout);

	/**
	 * Returns success as a boolean to the calling thread, whereas deleteOneFile reports through a
	 * Messenger.
	 */
	public abstract boolean deleteOneFileBlock(String fileName);	
}
