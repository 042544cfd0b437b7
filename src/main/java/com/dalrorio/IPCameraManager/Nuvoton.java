/*
 * Adapts the shared camera API to a camera at another fixed address. init repoints the shared
 * static URLs and paths. Several commands go through the inherited postRequest with a request id
 * and a transport selector. onHandleSpecialRequest turns JSON reply bodies into plain strings,
 * choosing by the request id in Message.arg1. Many overrides have empty bodies, so those requests
 * send nothing and never message the reporter.
 */
package com.dalrorio.IPCameraManager;

import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

class Nuvoton extends Novatek {
	private static final String TAG = "Nuvoton";

	/**
	 * A body is parsed only when result.result is HTTP_RESPONSE_CODE_OK. Otherwise the response
	 * passes through unchanged, and unknown request ids also pass through.
	 */
	@Override
	protected Object onHandleSpecialRequest(Message request, Object response, RequestResult result) {
		Log.v(TAG, "Commond : "+ response);
		switch (request.arg1) {
		case IPCameraManager.REQUEST_GET_SDCARD_FREE_SPACE:
		{
			DecimalFormat df = new DecimalFormat("#.00");
			if (HTTP_RESPONSE_CODE_OK.equals(result.result)) {
				try {
					String r = (String) response;
					JSONObject resultObject = new JSONObject(r);
					// Example: an "available" value of 5242880 bytes becomes 5120.0 KB, then 5.0
					// MB, formatted as "5.00". Note that "#.00" drops the leading zero, so 0.5 MB
					// prints as ".50".
					float kbyte = (float) (resultObject.getLong("available") / 1024.0);
					float mbyte = (float) (kbyte / 1024.0);
					response = df.format(mbyte);
				} catch (JSONException e) {
					response = IPCameraManager.HTTP_RESPONSE_CODE_INTERNAL_ERROR;
				}
			}
		}
		break;
		case IPCameraManager.REQUEST_TYPE_IS_RECORDING:
		{
			if (HTTP_RESPONSE_CODE_OK.equals(result.result)) {
				try {
					String r = (String) response;

					JSONObject resultObject = new JSONObject(r);
					// A value of 1 becomes "true" and any other integer becomes "false".
					int isRecording = resultObject.getInt("value");					
					response = String.valueOf(isRecording == 1);
				} catch (JSONException e) {
					response = IPCameraManager.HTTP_RESPONSE_CODE_INTERNAL_ERROR;
				}
			}
		}
		break;
		case IPCameraManager.REQUEST_GET_FLIGHT_STATUS:
		{
			if (HTTP_RESPONSE_CODE_OK.equals(result.result)) {
				try {
					String r = (String) response;

					JSONObject resultObject = new JSONObject(r);
					// The integer is returned unchanged as decimal text, e.g. 3 becomes "3".
					int value = resultObject.getInt("value");					
					response = String.valueOf(value);
				} catch (JSONException e) {
					response = IPCameraManager.HTTP_RESPONSE_CODE_INTERNAL_ERROR;
				}
			}
		}
		break;
		default:
		}
		
		// Runs for every request id, so after this call result.result no longer holds the HTTP
		// status.
		result.result = SPECIAL_RESPONSE_HANDLED;
		return response;
	}
	
	@Override
	public void init() {
		// Apart from SERVER_URL, these assignments change static fields, so every user of the base
		// class sees the new values too.
		SERVER_URL = "http://192.168.100.1/";
		VIDEO_LOCATION = "rtsp://192.168.100.1/cam1/mpeg4";
		SERVER_ADDRESS = "192.168.100.1";
		
		FILE_PHOTO_PATH = SERVER_URL + "image.cgi";
		FILE_MOVIE_PATH = SERVER_URL + "video.cgi";
		
		FILE_DELETE_PHOTO = "A:\\CARDV\\PHOTO\\";
		FILE_DELETE_MOVIE = "A:\\CARDV\\MOVIE\\";

		FILE_MOVIE = ".MOV";		
		FILE_PHOTO = ".JPG";
	}

	@Override
	public void setPhotoSize(Messenger reporter, int type) {
	}

	@Override
	public void snapShot(Messenger reporter, int file_delay) {
		postRequest(SERVER_URL + "server.command?command=snapshot&pipe=0",
				reporter, REQUEST_TYPE_SNAPSHOT, APACHE_SET_NORESPONSE);
	}

	@Override
	public void startRecord(Messenger reporter) {
		// The record commands use a longer path than snapshot and also expect no response body.
		postRequest(SERVER_URL + "SkyEye/server.command?command=start_record_pipe&type=h264&pipe=0",
				reporter, REQUEST_TYPE_START_RECORD, APACHE_SET_NORESPONSE);		
	}

	@Override
	public void stopRecord(Messenger reporter) {
		postRequest(SERVER_URL + "SkyEye/server.command?command=stop_record&type=h264&pipe=0",
				reporter, REQUEST_TYPE_STOP_RECORD, APACHE_SET_NORESPONSE);		
	}

	@Override
	public void isRecording(Messenger reporter) {
		postRequest(SERVER_URL + "SkyEye/server.command?command=is_recording",
				reporter, REQUEST_TYPE_IS_RECORDING, APACHE_GET);		
	}

	@Override
	public void switchMode(Messenger reporter, int mode) {
	}

	@Override
	public void getVersion(Messenger reporter) {
	}

	@Override
	public void getSDCardFreeSpace(Messenger reporter) {
		// The reply is parsed by the free-space branch of onHandleSpecialRequest into megabytes
		// with two decimals.
		postRequest(SERVER_URL + "SkyEye/GetStorageCapacity.ncgi", reporter,
				REQUEST_GET_SDCARD_FREE_SPACE, JDK_GET);		
	}

	@Override
	public void getBatteryLevel(Messenger reporter) {
	}
	
	@Override
	public void deleteAllFiles(Messenger reporter) {
	}

	@Override
	public void deleteOneFile(Messenger reporter, String fileName) {
	}

	@Override
	public void getFlightStatus(Messenger reporter) {
	}
	
	@Override
	public void getMediaFile(GetMediaFileCallback mfc) {
	}

	@Override
	public void recordingSnapshot(Messenger reporter) {
	}

	@Override
	public void syncTime(Messenger reporter) {
	}
}
