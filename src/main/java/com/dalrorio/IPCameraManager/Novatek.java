/*
 * Drives a networked camera over HTTP by building query strings of the form ?custom=1&cmd=N with
 * optional par= or str= arguments and sending them to the host set up in init. Most request
 * methods go through postRequest, which hands the URL to a single Looper-backed worker thread and
 * blocks first until that thread's Handler exists. The worker runs each request one at a time
 * through rawRequestBlock or rawRequestBlockJDK. It then turns the reply body into a typed result
 * in handleSpecialResponse and sends it back to the caller's Messenger as an HTTP_RESPONSE message
 * carrying the request type in arg1 and a success flag in arg2. The media file list and
 * deleteOneFileBlock skip the worker: the list is fetched on an AsyncTask, and deleteOneFileBlock
 * runs on the caller's thread.
 */
package com.dalrorio.IPCameraManager;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.Time;
import android.util.Log;

import com.dalrorio.IPCameraManager.utils.PullMyFilesParser;
import com.dalrorio.IPCameraManager.utils.PullValueParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera back end for the manager base class; init must run before any request, because the
 * blocking request methods resolve relative URLs against SERVER_URL.
 */
class Novatek extends IPCameraManager {
    private static final String        TAG                   = "Novatek";

    protected static final String      Authorization_Header = "Authorization";
    protected static final String      Authorization_Values = "Basic PLACEHOLDER_CREDENTIALS";

    protected static final String REQUEST_CUSTOM = "custom=";
    protected static final String REQUEST_CMD = "cmd=";
    protected static final String REQUEST_STR = "str=";
    protected static final String REQUEST_PAR = "par=";
    protected static final String REQUEST_START_FLAG = "?";
    
    /**
     * Built when the object is created, from DRONE_HOST, and not rebuilt by init; it is an
     * absolute URL, so rawRequestBlock leaves it as is when it already starts with SERVER_URL.
     */
    private String                     FILE_PATH             = "http://" + DRONE_HOST + "/?custom=1&cmd=3015";
    /**
     * Monitor shared by postRequest and WorkerThread.run: callers wait on it until the worker has
     * created its Handler, and the worker notifies it once that Handler is assigned.
     */
    private Object                     mSyncLock             = new Object();
    /**
     * One worker per instance, started in the constructor, so all queued requests run in the order
     * they were posted.
     */
    private WorkerThread               myWorker              = new WorkerThread();

    /**
     * Starting the thread here means its Handler may still be null when the first request arrives;
     * postRequest covers that window by waiting on mSyncLock.
     */
    protected Novatek() {
        myWorker.start();
    }
    
    /**
     * Answers at once with a failure reply (HTTP_RESPONSE, arg1 as given, obj =
     * HTTP_RESPONSE_CODE_BAD_REQUEST) without any network traffic; with a null messenger nothing
     * is sent.
     */
    protected void postNullRequest(Messenger msger, int arg1){
    
        if (msger == null) {
            return;
        }
        String response = HTTP_RESPONSE_CODE_BAD_REQUEST;
        Message replay = Message.obtain();
        replay.what = HTTP_RESPONSE;
        replay.arg1 = arg1;
        replay.obj = response;
        
        try {
            msger.send(replay);
        } catch (RemoteException e) 
        {
            e.printStackTrace();
        }
    
    }
    
    /**
     * Convenience form that passes 0 as arg2; arg2 is overwritten later with the success flag in
     * handleSpecialResponse in any case.
     */
    protected void postRequest(String url, Messenger msger, int arg1, int type) {
        postRequest(url,msger,arg1,0,type);
    }

    /**
     * Queues a request on the worker: obj carries the URL, arg1 the request kind that
     * handleSpecialResponse switches on, what picks the transfer mode, and replyTo receives the
     * answer.
     */
    private void postRequest(String url, Messenger msger, int arg1, int arg2, int type) {
        // Checked once without the lock, then again under it, so a caller does not wait if run has
        // already published the Handler between the two checks.
        if (myWorker.mHandler == null) {
            Log.i(TAG, "Worker Thread Handler is null!!");
            synchronized (mSyncLock) {
                if (myWorker.mHandler == null) {
                    try {
                        mSyncLock.wait();
                    } catch (InterruptedException e) {
                        // Do nothing.
                    }
                }
            }
        }
        // By this point run has assigned mHandler before it called notifyAll, so a caller woken
        // from the wait finds a Handler here.
        Handler handler = myWorker.mHandler;
        Message message = handler.obtainMessage();
        message.obj = url;
        message.arg1 = arg1;
        message.arg2 = arg2;
        // With no messenger, replyTo stays unset and notifySender drops the result after the
        // request has run.
        if (msger != null) {
            message.replyTo = msger;
        }
        // Must be APACHE_GET, APACHE_SET_NORESPONSE or JDK_GET for the worker to act; any other
        // value is only logged.
        message.what = type;
        handler.sendMessage(message);
    }

    /**
     * Sets every address the other methods rely on, all from DRONE_HOST: the HTTP base for
     * commands, the RTSP stream URL, the photo and movie download folders, and the camera-side
     * paths used for deletes.
     */
    @Override
    public void init() {
        SERVER_URL = "http://" + DRONE_HOST + "/";
        VIDEO_LOCATION = "rtsp://" + DRONE_HOST + "/xxxx.mov";
        SERVER_ADDRESS = DRONE_HOST;

        FILE_PHOTO_PATH = SERVER_URL + "DCIM/PHOTO/";
        FILE_MOVIE_PATH = SERVER_URL + "DCIM/MOVIE/";
        FILE_DELETE_PHOTO = "A:\\DCIM\\PHOTO\\";
        FILE_DELETE_MOVIE = "A:\\DCIM\\MOVIE\\";

        FILE_MOVIE = ".MOV";
        FILE_PHOTO = ".JPG";
    }

    /**
     * Quits the worker's Looper; requests already queued but not yet handled are not run once it
     * has quit.
     */
    @Override
    public void finish() {
        myWorker.stopThread();
    }
    @Override
    public String rawRequestBlock(String requestCmd,
            boolean needResponse, RequestResult retCode) {
        return rawRequestBlock(requestCmd, needResponse, retCode,
                HTTP_CONNECTION_TIMEOUT, HTTP_SOCKET_TIMEOUT);
    }


    /**
     * Performs one GET and reports the outcome twice, as the return value and in retCode.result.
     * The return is the body text, HTTP_RESPONSE_CODE_OK when the body is not wanted, the status
     * message for a non-200 code, or a timeout, IO or bad-request code.
     */
    @Override
    public String rawRequestBlock(String requestCmd,
            boolean needResponse, RequestResult retCode, int connectTimeout,
            int socketTimeout) {
        // Lets callers pass only the query; for example "?custom=1&cmd=3012" becomes SERVER_URL +
        // "?custom=1&cmd=3012".
        if (!requestCmd.startsWith(SERVER_URL)) {
            requestCmd = SERVER_URL + requestCmd;
        }

        URL url = null;
        InputStream is = null;
        InputStreamReader isReader = null;
        BufferedReader buffReader = null;
        StringBuffer contentBuffer = null;
        String line = null;
        String response = null;

        HttpURLConnection con = null;
        try {
            url = new URL(requestCmd);
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException :" + e.getMessage());
            if (retCode != null) {
                retCode.result = HTTP_RESPONSE_CODE_BAD_REQUEST;
            }
            return HTTP_RESPONSE_CODE_BAD_REQUEST;
        }

        try {
            con = (HttpURLConnection) url.openConnection();// 打开连接
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(socketTimeout);

            // Asking for the response code is what actually sends the request, so the timeouts set
            // above apply to it.
            int responseCode = con.getResponseCode();// 得到返回的结果

            if (responseCode == 200) {
                if (needResponse) {
                    is = con.getInputStream();
                    isReader = new InputStreamReader(is);
                    buffReader = new BufferedReader(isReader);
                    contentBuffer = new StringBuffer();

                    // Lines are joined with no separator, so a multi-line XML body arrives as one
                    // string; this is what the pull parsers read from later.
                    while ((line = buffReader.readLine()) != null) {
                            contentBuffer.append(line);
                    }
                    buffReader.close();
                    is.close();

                    response = contentBuffer.toString();
                    if (retCode != null) {
                        retCode.result = HTTP_RESPONSE_CODE_OK;
                    }
                } else {
                    response = HTTP_RESPONSE_CODE_OK;
                    if (retCode != null) {
                        retCode.result = HTTP_RESPONSE_CODE_OK;
                    }
                }

            } else {
                // For a non-200 status the reason phrase is stored as the result, so callers that
                // compare against HTTP_RESPONSE_CODE_OK treat it as a failure.
                response = con.getResponseMessage();
                if (retCode != null) {
                    retCode.result = response;
                }
            }
        } catch (SocketTimeoutException e) {
            // Listed before the IOException catch because SocketTimeoutException is a subclass of
            // it; this lets timeouts get their own result code.
            Log.e(TAG, "SocketTimeoutException :" + e.getMessage());
            response = HTTP_RESPONSE_CODE_RSP_TIMEOUT;
            if (retCode != null) {
                retCode.result = HTTP_RESPONSE_CODE_RSP_TIMEOUT;
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException :" + e.getMessage());
            response = HTTP_RESPONSE_CODE_IO_EXP;
            if (retCode != null) {
                retCode.result = HTTP_RESPONSE_CODE_IO_EXP;
            }
        } finally {
            // Disconnecting in finally runs on every path, including after a caught exception.
            if (con != null) {
                con.disconnect();
            }
        }

        return response;
    }

    @Override
    public String rawRequestBlockJDK(String requestCmd,
            boolean needResponse, RequestResult retCode) {
        return rawRequestBlockJDK(requestCmd, needResponse, retCode,
                HTTP_CONNECTION_TIMEOUT, HTTP_SOCKET_TIMEOUT);

    }

    /**
     * Variant that reads the stream without checking the status code first; HttpURLConnection
     * throws IOException from getInputStream for error statuses, so those end up as
     * HTTP_RESPONSE_CODE_IO_EXP here. URL parsing errors are caught in the same try rather than
     * returned early.
     */
    @Override
    public String rawRequestBlockJDK(String requestCmd,
            boolean needResponse, RequestResult retCode, int connectTimeout,
            int socketTimeout) {

        if (!requestCmd.startsWith(SERVER_URL)) {
            requestCmd = SERVER_URL + requestCmd;
        }

        URL url = null;
        InputStream is = null;
        InputStreamReader isReader = null;
        BufferedReader buffReader = null;
        StringBuffer contentBuffer = null;
        String line = null;
        String response = null;

        HttpURLConnection con = null;
        try {

            url = new URL(requestCmd);
            con = (HttpURLConnection) url.openConnection();// 打开连接
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(socketTimeout);

            // Only the body-reading branch touches the connection's stream here; the other branch
            // sets the OK result without reading anything back.
            if (needResponse) {
                is = con.getInputStream();
                isReader = new InputStreamReader(is);
                buffReader = new BufferedReader(isReader);
                contentBuffer = new StringBuffer();

                while ((line = buffReader.readLine()) != null) {
                        contentBuffer.append(line);
                }
                buffReader.close();
                isReader.close();
                is.close();

                response = contentBuffer.toString();
                if (retCode != null) {
                    retCode.result = HTTP_RESPONSE_CODE_OK;
                }
            } else {
                response = HTTP_RESPONSE_CODE_OK;
                if (retCode != null) {
                    retCode.result = HTTP_RESPONSE_CODE_OK;
                }
            }

        } catch (MalformedURLException e) {
            // Gives the same bad-request result as the early return in rawRequestBlock, but still
            // passes through the finally block.
            Log.e(TAG, "MalformedURLException :" + e.getMessage());
            response = HTTP_RESPONSE_CODE_BAD_REQUEST;
            if (retCode != null) {
                retCode.result = HTTP_RESPONSE_CODE_BAD_REQUEST;
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException :" + e.getMessage());
            response = HTTP_RESPONSE_CODE_IO_EXP;
            if (retCode != null) {
                retCode.result = HTTP_RESPONSE_CODE_IO_EXP;
            }
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return response;
    }

    /**
     * The four-argument postRequest takes its last parameter as the message type, so reqId lands
     * in message.what and must be one of the worker's transfer modes; callbackMessageType is what
     * comes back in the reply's arg1.
     */
    @Override
    public void sendCustomCommand(String cmd, Messenger messager,
            int callbackMessageType,int reqId) {
        postRequest(cmd, messager, callbackMessageType,reqId);
        
    }

    /**
     * Sends cmd 1001 with updateFSpace as par; the reply is parsed by status, and a status other
     * than "0" sets the error flag.
     */
    @Override
    public void snapShot(Messenger msger, int updateFSpace) {
        Log.d(TAG,"entrance snap shot!");
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "1001" + "&"
                + REQUEST_PAR + updateFSpace;
        postRequest(url, msger, REQUEST_TYPE_SNAPSHOT, APACHE_GET);
        
    }

    /**
     * Sent as APACHE_SET_NORESPONSE, so no body is read. Because this request kind has no case in
     * handleSpecialResponse, the caller simply gets HTTP_RESPONSE_CODE_OK back on a 200.
     */
    @Override
    public void setPhotoSize(Messenger msger, int size) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "1002"
                + "&" + REQUEST_PAR + String.valueOf(size);
        postRequest(url, msger, REQUEST_SET_PHOTO_SIZE, APACHE_SET_NORESPONSE);
    }

    /**
     * startRecord and stopRecord differ only in par, 1 here and 0 in stopRecord, both on cmd 2001;
     * the Time value is not used in the URL.
     */
    @Override
    public void startRecord(Messenger msger) {
        Time time = new Time();
        time.setToNow();
        String url = REQUEST_START_FLAG + REQUEST_CUSTOM
                + "1" + "&"
                + REQUEST_CMD + "2001"
                + "&" + REQUEST_PAR + "1";

        postRequest(url, msger, REQUEST_TYPE_START_RECORD, APACHE_GET);
        
    }

    @Override
    public void stopRecord(Messenger msger) {
        Time time = new Time();
        time.setToNow();
        String url = REQUEST_START_FLAG + REQUEST_CUSTOM
                + "1" + "&"
                + REQUEST_CMD + "2001"
                + "&" + REQUEST_PAR + "0";

        postRequest(url, msger, REQUEST_TYPE_STOP_RECORD, APACHE_GET);
        
    }

    /**
     * The reply value is run through Integer.parseInt and back in the worker, so the caller
     * receives a plain decimal string.
     */
    @Override
    public void isRecording(Messenger msger) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "2016";

        postRequest(url, msger, REQUEST_TYPE_IS_RECORDING, APACHE_GET);
        
    }

    @Override
    public void recordingSnapshot(Messenger msger) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "2017";
        postRequest(url, msger, REQUEST_TYPE_RECORDING_SNAPSHOT, APACHE_GET);
    }

    /**
     * The mode integer is sent as given; getCurrentMode maps the camera's reply to MOVIE_MODE,
     * PLAYBACK_MODE or PHOTO_MODE.
     */
    @Override
    public void switchMode(Messenger msger, int mode) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "3001"
                + "&" + REQUEST_PAR + String.valueOf(mode);
        postRequest(url, msger, REQUEST_TYPE_SWITCH_MODE, APACHE_GET);
        
    }

    @Override
    public void getCurrentMode(Messenger msger) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "3037";

        postRequest(url, msger, REQUEST_GET_CURRENT_MODE, APACHE_GET);
        
    }

    /**
     * Posts two requests on the same worker queue, the date (cmd 3005) first and then the time
     * (cmd 3006), so they run in that order. Only the second carries the messenger, so the caller
     * gets a single reply, and REQUEST_TYPE_SYNC passes through the parser untouched.
     */
    @Override
    public void sync(Messenger msger) {
        Time time = new Time();
        time.setToNow();
        // time.format("%Y-%m-%d") gives, for example, "2000-01-31", which is appended after str=
        // without URL encoding.
        String url = REQUEST_START_FLAG + REQUEST_CUSTOM
                + "1" + "&"
                + REQUEST_CMD + "3005" + "&"
                + REQUEST_STR + time.format("%Y-%m-%d");
        // 同步日期返回不影响
        postRequest(url, null, REQUEST_TYPE_SYNC, APACHE_SET_NORESPONSE);

        url = REQUEST_START_FLAG + REQUEST_CUSTOM
                + "1" + "&"
                + REQUEST_CMD + "3006" + "&"
                + REQUEST_STR + time.format("%H:%M:%S");
        postRequest(url, msger, REQUEST_TYPE_SYNC, APACHE_SET_NORESPONSE);
        
    }

    /**
     * Sends the same date command as the first half of sync, but reads the body and replies under
     * REQUEST_TYPE_SYNC_DATE, so the status is parsed.
     */
    @Override
    public void syncDate(Messenger msger) {
        Time time = new Time();
        time.setToNow();
        String url = REQUEST_START_FLAG + REQUEST_CUSTOM
                + "1" + "&"
                + REQUEST_CMD + "3005" + "&"
                + REQUEST_STR + time.format("%Y-%m-%d");
        postRequest(url, msger, REQUEST_TYPE_SYNC_DATE, APACHE_GET);
        
    }

    @Override
    public void syncTime(Messenger msger) {
        Time time = new Time();
        time.setToNow();
        String url = REQUEST_START_FLAG + REQUEST_CUSTOM
                + "1" + "&"
                + REQUEST_CMD + "3006" + "&"
                + REQUEST_STR + time.format("%H:%M:%S");

        postRequest(url, msger, REQUEST_TYPE_SYNC_TIME, APACHE_GET);
        
    }

    /**
     * The reply is turned into an ElanVersion in the worker, or null when the string has fewer
     * than two comma-separated fields.
     */
    @Override
    public void getVersion(Messenger msger) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "3012";

        postRequest(url, msger, REQUEST_GET_VERSION, APACHE_GET);
        
    }

    @Override
    public void updateCAM(Messenger msger) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "3013";

        postRequest(url, msger, REQUEST_UPDATE_CAM_FW, APACHE_GET);
        
    }

    @Override
    public void updateFCandOP(Messenger msger) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "6017";

        postRequest(url, msger, REQUEST_UPDATE_FC_AND_OP_FW, APACHE_GET);
        
    }

    @Override
    public void poweroff(Messenger msger) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "3007" + "&"
                + REQUEST_PAR + "1";
        postRequest(url, msger, REQUEST_POWEROFF, APACHE_GET);
        
    }

    /**
     * The worker divides the returned value by 1024 twice before wrapping it in an SDSpace.
     */
    @Override
    public void getSDCardFreeSpace(Messenger msger) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "3017";

        postRequest(url, msger, REQUEST_GET_SDCARD_FREE_SPACE, APACHE_GET);
        
    }

    @Override
    public void getBatteryLevel(Messenger msger) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "3030";
        postRequest(url, msger, REQUEST_GET_BATTERY_LEVEL, APACHE_GET);
        
    }

    @Override
    public void getFlightStatus(Messenger msger) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "3029";
        postRequest(url, msger, REQUEST_GET_FLIGHT_STATUS, APACHE_GET);
        
    }

    /**
     * Runs on an AsyncTask instead of the worker thread, so it does not wait behind queued
     * commands; the callback is called on the main thread with the file names, or with null on an
     * HTTP failure.
     */
    @Override
    public void getMediaFile(GetMediaFileCallback callback) {
        new GetMediaFileTask(callback).execute(FILE_PATH);
        
    }

    
    
    /**
     * The file name is passed through Uri.encode so characters such as spaces or backslashes
     * cannot break the query string.
     */
    private String genDeleteOneFileUrl(String fileName){
        String url = REQUEST_START_FLAG + REQUEST_CUSTOM
                + "1" + "&"
                + REQUEST_CMD + "4003" + "&"
                + REQUEST_STR + Uri.encode(fileName);
        
        return url;
    }
    
    @Override
    public void deleteOneFile(Messenger msger, String fileName) {
        String url = genDeleteOneFileUrl(fileName);
        postRequest(url, msger, REQUEST_DELETE_ONE_FILE, APACHE_GET);
        
    }

    /**
     * Blocking counterpart of deleteOneFile, run on the caller's thread. It returns true only when
     * the HTTP result is OK and the parsed status is exactly "0"; a transport failure, another
     * status or a parse exception all give false.
     */
    @Override
    public boolean deleteOneFileBlock(String fileName) {
        RequestResult result = new RequestResult();
        String resp = rawRequestBlock(genDeleteOneFileUrl(fileName), true, result);
        if(HTTP_RESPONSE_CODE_OK.equals(result.result)) {
            PullValueParser parser = new PullValueParser();
            ByteArrayInputStream is = new ByteArrayInputStream(resp.getBytes());
            try {
               PullValueParser.CameraValue value = parser.parse(is);
               if("0".equals(value.getStatus())){
                   return true;
               }
            } catch (Exception e) {
                Log.e(TAG, "parse error :" + e.getMessage());
            }
        } 
        
        return false;
    }

    @Override
    public void deleteAllFiles(Messenger msger) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "4004";

        postRequest(url, msger, REQUEST_DELETE_ALL_FILES, APACHE_GET);
        
    }

    /**
     * Uses cmd 4005 with an encoded name; the worker replies with the raw status string rather
     * than setting the error flag from it.
     */
    @Override
    public void recoverFile(Messenger msger, String fileName) {
        String url = REQUEST_START_FLAG + REQUEST_CUSTOM
                + "1" + "&"
                + REQUEST_CMD + "4005" + "&"
                + REQUEST_STR + Uri.encode(fileName);

        postRequest(url, msger, REQUEST_TYPE_RECOVER_FILE, APACHE_GET);
        
    }

    @Override
    public void handShake(Messenger msger) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "6001";
        postRequest(url, msger, REQUEST_TYPE_HAND_SHAKE, APACHE_GET);
        
    }
    @Override
    public void getSN(Messenger msger) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "6011";
        postRequest(url, msger, REQUEST_GET_SN, APACHE_GET);
        
    }
    /**
     * Unlike the file name requests, sn is not passed through Uri.encode, so it goes into the
     * query as given; setTrim and request_att_calibration do the same with their strings.
     */
    @Override
    public void setSN(Messenger msger, String sn) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "6010" + "&"
                + REQUEST_STR + sn;
        postRequest(url, msger, REQUEST_SET_SN, APACHE_GET);
        
    }
    
    @Override
    public void calibration(Messenger msger, int direction) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "6012" + "&"
                + REQUEST_PAR + String.valueOf(direction);
        postRequest(url, msger, REQUEST_CALIBRATION, APACHE_GET);
    }

    @Override
    public void getSDCardStatus(Messenger msger) {
        String url = REQUEST_START_FLAG + REQUEST_CUSTOM
                + "1" + "&"
                + REQUEST_CMD + "3024";
        postRequest(url, msger, REQUEST_GET_SDCARD_STATUS, APACHE_GET);
        
    }

    @Override
    public void getTrim(Messenger msger) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "6014";
        postRequest(url, msger, REQUEST_GET_TRIM, APACHE_GET);
        
    }

    @Override
    public void setTrim(Messenger msger, String str) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "6013" + "&"
                + REQUEST_STR + str;

        postRequest(url, msger, REQUEST_SET_TRIM, APACHE_GET);
        
    }

    /**
     * request_optic_tune, reset_optic_tune and request_att_calibration all use cmd 6015 and differ
     * only in the str argument: "0,0", "1,1", or the axis string.
     */
    @Override
    public void request_optic_tune(Messenger msger) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "6015" + "&"
                + REQUEST_STR + "0,0";

        postRequest(url, msger, REQUEST_OPTIC_TUNE, APACHE_GET);
        
    }

    @Override
    public void get_optic_tune_result(Messenger msger) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "6016";

        postRequest(url, msger, REQUEST_GET_OPTIC_TUNE_RESULT, APACHE_GET);
        
    }

    @Override
    public void reset_optic_tune(Messenger msger) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "6015" + "&"
                + REQUEST_STR + "1,1";

        postRequest(url, msger, REQUEST_OPTIC_TUNE, APACHE_GET);
        
    }

    @Override
    public void request_att_calibration(String axis, Messenger msger) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "6015" + "&"
                + REQUEST_STR + axis;
        postRequest(url, msger, REQUEST_ATT_CALIBRATION, APACHE_GET);

    }

    @Override
    public void request_goodbye(Messenger msger) {
        String url = REQUEST_START_FLAG
                + REQUEST_CUSTOM + "1" + "&"
                + REQUEST_CMD + "6005";
        postRequest(url, msger, REQUEST_GOODBYE, APACHE_GET);
        
    }

    /**
     * Hook called for every reply before the built-in parsing. If an override sets result.result
     * to SPECIAL_RESPONSE_HANDLED, its return value is sent to the caller as is; this default
     * returns null and leaves the result alone.
     */
    protected Object onHandleSpecialRequest(Message message, Object response, RequestResult result){
        return null;
    }
    
    /**
     * Owns the Looper and Handler that run queued requests one at a time. It also turns each raw
     * reply into the object sent back to the requester.
     */
    private class WorkerThread extends Thread {
        /**
         * Set in run on this thread and read by postRequest on other threads; it is null until the
         * Looper has been prepared.
         */
        private Handler mHandler;
        /**
         * Once set, notifySender drops every further result, even for requests that were already
         * running when the thread was stopped.
         */
        private boolean mIsQuit = false;
        private Looper  myLooper;

        /**
         * Runs on the worker thread, one message at a time. Each case sends the request, converts
         * the reply and notifies the sender, so a slow request delays the ones queued behind it.
         */
        private Handler.Callback mMessageCallback = new Handler.Callback() {

            public boolean handleMessage(Message message) {
                RequestResult retCode = new RequestResult();
                Object result = null;
                // The three cases differ only in transfer: APACHE_GET reads the body,
                // APACHE_SET_NORESPONSE skips it, and JDK_GET uses rawRequestBlockJDK, which reads
                // the body without checking the status code.
                switch (message.what) {
                    case APACHE_GET: {
                        String url = (String) message.obj;
                        result = rawRequestBlock(url, true, retCode);
                        result = handleSpecialResponse(message, result, retCode);
                        notifySender(message, result);
                        break;
                    }
                    case APACHE_SET_NORESPONSE: {
                        // request without reading the response body
                        String url = (String) message.obj;
                        result = rawRequestBlock(url, false, retCode);
                        result = handleSpecialResponse(message, result, retCode);
                        notifySender(message, result);
                        break;
                    }
                    case JDK_GET: {
                        String url = (String) message.obj;
                        result = rawRequestBlockJDK(url, true, retCode);
                        result = handleSpecialResponse(message, result, retCode);
                        notifySender(message, result);
                        break;
                    }
                    default: {
                        Log.i(TAG, "Unknown Message:" + message.what);
                    }
                }
                return true;
            }
        };

        /**
         * Builds the Looper and Handler on this thread, publishes them, then blocks in Looper.loop
         * until stopThread quits it.
         */
        @Override
        public void run() {
            this.setName("HttpRequest");
            Log.d(TAG, "Http worker is about to run");
            // Looper.prepare must come before the Handler is created here, because a Handler
            // without an explicit Looper binds to the current thread's.
            Looper.prepare();
            Log.d(TAG, "Http worker prepared");
            myLooper = Looper.myLooper();
            mHandler = new Handler(mMessageCallback);
            Log.d(TAG, "Http worker syncing with UI thread");
            // notifyAll runs after mHandler is assigned, so a caller released from postRequest's
            // wait finds a usable Handler.
            synchronized (mSyncLock) {
                mSyncLock.notifyAll();
            }
            Log.d(TAG, "Http worker ready,start working");
            Looper.loop();
        }
        
        /**
         * Returns without effect when the Looper was never set, for example if the thread has not
         * reached run yet.
         */
        public void stopThread(){
            
            if(myLooper == null){
                Log.i(TAG, "Looper not running,namely,thread is not running");
                return;
            }
            
            myLooper.quit();
            mIsQuit = true;
        }
        /**
         * Builds a fresh reply rather than reusing the incoming message: what is HTTP_RESPONSE,
         * arg1 echoes the request kind, arg2 carries the success flag, and obj holds the converted
         * result.
         */
        private void notifySender(Message message, Object result) {

            if(mIsQuit){
                Log.i(TAG, "I'm quit,no more notify sender");
                return;
            }
            
            if (message.replyTo == null) {
                Log.i(TAG, "No Messenager was Found,notify abort");
                return;
            }

            // Message.obtain takes a message from the shared pool, which avoids an allocation per
            // reply.
            Message replay = Message.obtain();
            replay.obj = result;

            replay.arg1 = message.arg1;
            replay.arg2 = message.arg2;
            replay.what = HTTP_RESPONSE;
            try {
                // A RemoteException means the receiving side is gone, so the worker stops itself
                // and no later request on this instance is processed.
                message.replyTo.send(replay);
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException messenger was killed");
                stopThread();
            }
        }
        // arg2 is set to 100 on success and 101 on failure
        private Object handleSpecialResponse(Message message, Object response, RequestResult retCode) {
        	// Sets an initial flag from the transport result alone; the cases below can still turn
        	// it to HTTP_RESULT_ERR from the parsed status or a parse failure, but never back to
        	// OK.
        	if(HTTP_RESPONSE_CODE_OK.equals(retCode.result)){
        		message.arg2 = HTTP_RESULT_OK;
        	}
        	else{
        		message.arg2 = HTTP_RESULT_ERR;
        	}
        	
        	// The hook runs before any parsing, so an override sees the raw body and the initial
        	// flag.
        	Object outcome = onHandleSpecialRequest(message,response,retCode);
        	if(SPECIAL_RESPONSE_HANDLED.equals(retCode.result))
        		return outcome;
        	
            PullValueParser parser = new PullValueParser();
            String parseResp = HTTP_RESPONSE_CODE_UNKNOWN;
            // Non-string responses are returned without parsing; the request methods themselves
            // always produce a String.
            if(!(response instanceof String))
            {
            	Log.e(TAG,"not String instance return!");
            	return response;
            }
            
            parseResp = (String) response;
            ByteArrayInputStream is = new ByteArrayInputStream(parseResp.getBytes());
            PullValueParser.CameraValue value;
            int cmdType = message.arg1;
            // Cases that return early hand back a typed object such as ElanVersion, SDSpace or
            // FlightStatus. Cases that break return parseResp, which starts as the raw body, and
            // request kinds with no case get that raw body or status string unchanged.
            switch (cmdType) {
            case REQUEST_TYPE_HAND_SHAKE:
            case REQUEST_TYPE_SYNC_DATE:
            case REQUEST_TYPE_SYNC_TIME:
            case REQUEST_SET_SN:
            case REQUEST_GOODBYE:
            case REQUEST_TYPE_START_RECORD:
            case REQUEST_TYPE_STOP_RECORD:
            case REQUEST_TYPE_SNAPSHOT:
            case REQUEST_TYPE_SWITCH_MODE:
            case REQUEST_DELETE_ALL_FILES:
            case REQUEST_UPDATE_CAM_FW:
            case REQUEST_UPDATE_FC_AND_OP_FW:
            case REQUEST_POWEROFF:
            case REQUEST_DELETE_ONE_FILE:
            case REQUEST_CALIBRATION:
            {
                // For command-style requests, the status field is the reply: "0" keeps the OK
                // flag, and any other status or a parse failure sets HTTP_RESULT_ERR.
                if (HTTP_RESPONSE_CODE_OK.equals(retCode.result)) {
                    parseResp = parseReturnStatus(message, is, parseResp, parser);
                }
                else{
                    message.arg2 = HTTP_RESULT_ERR;
                    parseResp = HTTP_RESPONSE_CODE_UNKNOWN;
                    Log.i(TAG, "HTTP CODE:" + retCode.result);
                }
                break;
            }
            // Always passes the raw result through; for sync that is HTTP_RESPONSE_CODE_OK or a
            // failure code, since no body is read.
            case REQUEST_TYPE_SYNC: {
                break;
            }
            // When the parse fails, the flag is set to error and the raw body is sent, because
            // parseResp was not changed.
            case REQUEST_GET_VERSION: {
                if (HTTP_RESPONSE_CODE_OK.equals(retCode.result)) {
                    try {
                        value = parser.parse(is);
                        String version = value.getStr();
                        if (version != null) {
                            // For example "1.0,2.0" gives ElanVersion("1.0","2.0",null), and
                            // "1.0,2.0,3.0,4.0" keeps only the first three fields; a single field
                            // falls through to return null.
                            String[] temp = version.split(",");
                            if ((temp != null) && (temp.length == 2)) {
                                ElanVersion data = new ElanVersion(
                                        temp[0], temp[1], null);
                                return data;
                            }
                            else if((temp != null) && (temp.length > 2))
                            {
                            	ElanVersion data = new ElanVersion(
                                        temp[0], temp[1], temp[2]);
                                return data;
                            }
                        }
                        return null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        message.arg2 = HTTP_RESULT_ERR;
                    }

                } else {
                    message.arg2 = HTTP_RESULT_ERR;
                    parseResp = HTTP_RESPONSE_CODE_UNKNOWN;
                    Log.i(TAG, "HTTP CODE:" + retCode.result);
                }

                break;
            }
            // The first SDSpace argument is passed as 999, and only the computed free value comes
            // from the reply.
            case REQUEST_GET_SDCARD_FREE_SPACE: {
                if (HTTP_RESPONSE_CODE_OK.equals(retCode.result)) {
                    try {
                        value = parser.parse(is);
                        try {
                            // Integer division twice by 1024; for example a value of 5242880 gives
                            // 5, and anything under 1048576 gives 0.
                            long free = Long.parseLong(value
                                    .getValue()) / 1024 / 1024;
                            return new SDSpace(999, free);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            message.arg2 = HTTP_RESULT_ERR;
                        }

                    } catch (Exception e) {
                        message.arg2 = HTTP_RESULT_ERR;
                        e.printStackTrace();
                    }

                } else {
                    message.arg2 = HTTP_RESULT_ERR;
                    parseResp = HTTP_RESPONSE_CODE_UNKNOWN;
                    Log.i(TAG, "HTTP CODE:" + retCode.result);
                }

                break;
            }
            // A value that does not parse as an int sets the error flag and leaves the raw body as
            // the result.
            case REQUEST_TYPE_IS_RECORDING: {
                if (HTTP_RESPONSE_CODE_OK.equals(retCode.result)) {
                    try {
                        value = parser.parse(is);
                        // Round-tripping through Integer normalises the text, so "01" is returned
                        // as "1".
                        return String.valueOf(Integer.parseInt(value.getValue()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        message.arg2 = HTTP_RESULT_ERR;
                    }
                } else {
                    message.arg2 = HTTP_RESULT_ERR;
                    parseResp = HTTP_RESPONSE_CODE_UNKNOWN;
                    Log.i(TAG, "HTTP CODE:" + retCode.result);
                }

                break;

            }
            // parseReturnValue flags a non-"0" status as an error but still returns the value
            // field, so the mode below is computed either way.
            case REQUEST_GET_CURRENT_MODE: {
                if (HTTP_RESPONSE_CODE_OK.equals(retCode.result)) {
                    String value_string = parseReturnValue(message, is,
                            parseResp, parser);
                    int mode = UNKNOWN_MODE;// 返回值有误
                    // Values "0", "1" and "2" all map to MOVIE_MODE, "3" to PLAYBACK_MODE and "4"
                    // to PHOTO_MODE. Anything else, including a null value or the raw body
                    // returned after a parse failure, stays UNKNOWN_MODE.
                    if ("0".equals(value_string) || "1".equals(value_string)
                            || "2".equals(value_string)) {
                    	mode = MOVIE_MODE;
                    } else if ("3".equals(value_string)) {
                    	mode = PLAYBACK_MODE;
                    } else if ("4".equals(value_string)) {
                    	mode = PHOTO_MODE;
                    }
                    return Integer.valueOf(mode);
                } else {
                    message.arg2 = HTTP_RESULT_ERR;
                    Log.i(TAG, "HTTP CODE:" + retCode.result);
                    parseResp = HTTP_RESPONSE_CODE_UNKNOWN;
                }

                break;
            }
            // Returns the value field as a string with no range check; when the parse fails, the
            // raw body is returned with the error flag set.
            case REQUEST_GET_BATTERY_LEVEL: {
                if (HTTP_RESPONSE_CODE_OK.equals(retCode.result)) {
                    try {
                        value = parser.parse(is);
                        parseResp = value.getValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                        message.arg2 = HTTP_RESULT_ERR;
                    }

                } else {
                    message.arg2 = HTTP_RESULT_ERR;
                    parseResp = HTTP_RESPONSE_CODE_UNKNOWN;
                    Log.i(TAG, "HTTP CODE:" + retCode.result);
                }

                break;
            }
            // The value must hold exactly 6 or 7 comma-separated numbers; the seventh, when
            // present, is passed as an extra constructor argument. For example "1,2,3,4,5,6" gives
            // a FlightStatus built from those six numbers.
            case REQUEST_GET_FLIGHT_STATUS: {
                if (HTTP_RESPONSE_CODE_OK.equals(retCode.result)) {
                    try {
                        value = parser.parse(is);
                        try {

                            String cmdvalue = value.getValue();
                            // A missing value leaves the switch with the raw body as the result,
                            // and the flag is left unchanged.
                            if (cmdvalue == null)
                                break;
                            String values[] = cmdvalue
                                    .split(",");
                            FlightStatus data = null;

                            // Any other field count sets the error flag and replies with
                            // HTTP_RESPONSE_CODE_UNKNOWN.
                            if (values.length == 6) {
                                long status = Long.parseLong(values[0]);
                                long state = Long.parseLong(values[1]);
                                long frequeny = Long.parseLong(values[2]);
                                int rssi = Integer.parseInt(values[3]);
                                int snnr = Integer.parseInt(values[4]);
                                int motor = Integer.parseInt(values[5]);

                                data = new FlightStatus(status, state,
                                        frequeny, rssi, snnr, motor);
                            } else if (values.length == 7) {
                                long status = Long.parseLong(values[0]);
                                long state = Long.parseLong(values[1]);
                                long frequeny = Long.parseLong(values[2]);
                                int rssi = Integer.parseInt(values[3]);
                                int snnr = Integer.parseInt(values[4]);
                                int motor = Integer.parseInt(values[5]);
                                int maxSnnr = Integer.parseInt(values[6]);

                                data = new FlightStatus(status, state,
                                        frequeny, rssi, snnr, motor, maxSnnr);
                            } else {
                                message.arg2 = HTTP_RESULT_ERR;
                                parseResp = HTTP_RESPONSE_CODE_UNKNOWN;

                                Log.e(TAG,
                                        "REQUEST_GET_FLIGHT_STATUS error:"
                                                + parseResp);
                                break;
                            }
                            return data;
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            message.arg2 = HTTP_RESULT_ERR;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        message.arg2 = HTTP_RESULT_ERR;
                    }

                } else {
                    Log.i(TAG, "HTTP CODE:" + retCode.result);
                    parseResp = HTTP_RESPONSE_CODE_UNKNOWN;
                    message.arg2 = HTTP_RESULT_ERR;
                }

                break;
            }

            // Returns the status string itself, so the caller decides what each status means; arg2
            // reflects only the transport and parse outcome.
            case REQUEST_TYPE_RECOVER_FILE: {
                if (HTTP_RESPONSE_CODE_OK.equals(retCode.result)) {
                    try {
                        value = parser.parse(is);
                        parseResp = value.getStatus();
                    } catch (Exception e) {
                        e.printStackTrace();
                        message.arg2 = HTTP_RESULT_ERR;
                    }
                } else {
                    message.arg2 = HTTP_RESULT_ERR;
                    parseResp = HTTP_RESPONSE_CODE_UNKNOWN;
                    Log.i(TAG, "HTTP CODE:" + retCode.result);
                }

                break;
            }
            // Several request kinds share this path and reply with the str field of the parsed
            // body.
            case REQUEST_GET_SN:
            case REQUEST_GET_FCTYPE:
            case REQUEST_GET_FCLD_VERSION:
            case REQUEST_GET_STATISTICS:
            case REQUEST_RESET_STATISTICS: {
                if (HTTP_RESPONSE_CODE_OK.equals(retCode.result)) {
                    try {
                        value = parser.parse(is);
                        parseResp = value.getStr();
                    } catch (Exception e) {
                        e.printStackTrace();
                        message.arg2 = HTTP_RESULT_ERR;
                    }
                } else {
                    message.arg2 = HTTP_RESULT_ERR;
                    parseResp = HTTP_RESPONSE_CODE_UNKNOWN;
                    Log.i(TAG, "HTTP CODE:" + retCode.result);
                }

                break;
            }
            // Returns a Boolean for whether a card is present.
            case REQUEST_GET_SDCARD_STATUS: {
                if (HTTP_RESPONSE_CODE_OK.equals(retCode.result)) {
                    try {
                        value = parser.parse(is);
                        try {
                            // The value 1 maps to false and any other integer maps to true; for
                            // example "0" or "2" gives true, and non-numeric text sets the error
                            // flag.
                            boolean insert = (Integer.parseInt(value
                                    .getValue()) != 1) ? true : false;
                            return Boolean.valueOf(insert);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            message.arg2 = HTTP_RESULT_ERR;
                        }

                    } catch (Exception e) {
                        message.arg2 = HTTP_RESULT_ERR;
                        e.printStackTrace();
                    }

                } else {
                    message.arg2 = HTTP_RESULT_ERR;
                    parseResp = HTTP_RESPONSE_CODE_UNKNOWN;
                    Log.i(TAG, "HTTP CODE:" + retCode.result);
                }

                break;
            }

            // parseTrimOffset yields null when the value is missing or has fewer than two numeric
            // fields; that null is sent to the caller as the result.
            case REQUEST_GET_TRIM: {

                if (HTTP_RESPONSE_CODE_OK.equals(retCode.result)) {
                    try {
                        value = parser.parse(is);
                        return parseTrimOffset(value, message, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        message.arg2 = HTTP_RESULT_ERR;
                    }

                } else {
                    Log.i(TAG, "HTTP CODE:" + retCode.result);
                    message.arg2 = HTTP_RESULT_ERR;
                    parseResp = HTTP_RESPONSE_CODE_UNKNOWN;
                }

                break;
            }

            // Builds an AutoTuneResult from the first two value fields. If parseTrimOffset returns
            // null, setting success throws, and the catch below sets the error flag and the raw
            // body is returned.
            case REQUEST_GET_OPTIC_TUNE_RESULT:
            case REQUEST_ATT_CALIBRATION:
            case REQUEST_OPTIC_TUNE: {
                if (HTTP_RESPONSE_CODE_OK.equals(retCode.result)) {
                    try {
                        value = parser.parse(is);

                        AutoTuneResult data = (AutoTuneResult) parseTrimOffset(
                                value, message, true);
                        // Here a status other than "0" marks success, the reverse of
                        // parseReturnStatus, where a non-"0" status flags an error.
                        if (!"0".equals(value.getStatus())) {
                            data.success = true;// 可以获取返回值
                        } else {
                            data.success = false;
                        }

                        return data;

                    } catch (Exception e) {
                        e.printStackTrace();
                        message.arg2 = HTTP_RESULT_ERR;
                    }
                } else {
                    message.arg2 = HTTP_RESULT_ERR;
                    parseResp = HTTP_RESPONSE_CODE_UNKNOWN;
                    Log.i(TAG, "HTTP CODE:" + retCode.result);
                }

                break;
            }

            // Returns the raw status string from the reply without checking it, so arg2 stays OK
            // for any status that parses.
            case REQUEST_SET_TRIM: {

                if (HTTP_RESPONSE_CODE_OK.equals(retCode.result)) {
                    try {
                        value = parser.parse(is);
                        return value.getStatus();
                    } catch (Exception e) {
                        message.arg2 = HTTP_RESULT_ERR;
                        e.printStackTrace();
                    }

                } else {
                    parseResp = HTTP_RESPONSE_CODE_UNKNOWN;
                    Log.i(TAG, "HTTP CODE:" + retCode.result);
                    message.arg2 = HTTP_RESULT_ERR;
                }

                break;
            }
            default:
                ;
            }

            // Reached by every case that breaks rather than returns: this is the raw body, a
            // status or value string, or HTTP_RESPONSE_CODE_UNKNOWN after an HTTP failure.
            return parseResp;
        }
        
        /**
         * Returns the value field after a successful parse and flags a status other than "0". If
         * the parse throws, it returns the response passed in and sets the error flag.
         */
        private String parseReturnValue(Message message, InputStream is, String response, PullValueParser parser) {
            String parseResp = response;
            try {
                PullValueParser.CameraValue value;
                value = parser.parse(is);
                parseResp = value.getStatus();
                String value_string = value.getValue();

                if (!"0".equals(parseResp)) {
                	message.arg2 = HTTP_RESULT_ERR;
                }

                return value_string;
            } catch (Exception e) {
                e.printStackTrace();
                message.arg2 = HTTP_RESULT_ERR;
            }
            return parseResp;
        }
        
        /**
         * Returns the parsed status string and flags any status other than "0". If the parse
         * throws, it returns the original response text with the error flag set.
         */
        private String parseReturnStatus(Message message, InputStream is, String response, PullValueParser parser) {
            String parseResp = response;
            PullValueParser.CameraValue value;
            try {
                value = parser.parse(is);

                parseResp = value.getStatus();

                if (!"0".equals(parseResp)) {
                	message.arg2 = HTTP_RESULT_ERR;
                }
            } catch (Exception e) {
                e.printStackTrace();
                message.arg2 = HTTP_RESULT_ERR;
            }
            return parseResp;
        }
        
        /**
         * Splits the value on commas and reads the first two fields as integers; for example
         * "3,-2" gives trim x 3 and y -2. Extra fields are ignored, and isAutoTune only picks the
         * subclass that is built.
         */
        private TrimOffset parseTrimOffset(PullValueParser.CameraValue value,Message message, boolean isAutoTune) {
            String cmdvalue = value.getValue();
            if (cmdvalue == null) {
                return null;
            }
            String values[] = cmdvalue.split(",");
            // Fewer than two fields, or a field that is not an integer, ends in a null return;
            // only the integer failure also sets the error flag.
            if (values.length >= 2) {
                try {
                    int trimx = Integer.parseInt(values[0]);
                    int trimy = Integer.parseInt(values[1]);

                    TrimOffset data = null;
                    if (isAutoTune) {
                        data = new AutoTuneResult(trimx, trimy);
                    } else {
                        data = new TrimOffset(trimx, trimy);
                    }

                    return data;

                } catch (NumberFormatException e) {
                    Log.e(TAG, "REQUEST_GET_TRIM error. " + e.getMessage());
                    message.arg2 = HTTP_RESULT_ERR;
                }
            }
            return null;
        }
    }

    /**
     * One-shot task per getMediaFile call: the request runs on a background thread, and the result
     * is delivered on the main thread.
     */
    private class GetMediaFileTask extends AsyncTask<String, Void, String[]> {
        private GetMediaFileCallback callback;

        public GetMediaFileTask(GetMediaFileCallback callback) {
            this.callback = callback;
        }

        /**
         * params[0] is the list URL passed to execute; a null result means the HTTP request
         * failed.
         */
        @Override
        protected String[] doInBackground(String... params) {
            try {
                // sleep about 100 ms before requesting the file list
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Dosen't matter if this get interrupted
            }

            return getStreamAndParse(params[0]);
        }

        @Override
        protected void onPostExecute(String[] result) {
            // callback is called even when result is null, so the callback must handle a missing
            // list.
            super.onPostExecute(result);
            callback.MediaFileGot(result);
        }

        /**
         * Only an OK result is parsed; a timeout, IO error or non-200 status gives null rather
         * than an empty array.
         */
        private String[] getStreamAndParse(String urlStr) {
            RequestResult result = new RequestResult();

            String content = rawRequestBlock(urlStr, true, result);

            String[] ret = null;
            if (HTTP_RESPONSE_CODE_OK.equals(result.result)) {
                ret = parseHttpContent(content);
            }

            return ret;
        }

        /**
         * Returns an array in the order the parser produced the entries; a body that fails to
         * parse gives an empty array.
         */
        private String[] parseHttpContent(String content) {
            ArrayList<String> values = new ArrayList<String>();
            parse(content, values);

            String[] ret = new String[values.size()];
            values.toArray(ret);

            return ret;
        }

        /**
         * Adds only the names from entries parsed before any exception, so a parse failure leaves
         * values empty and is only logged.
         */
        private void parse(String content, ArrayList<String> values) {
            List<PullMyFilesParser.MyFile> files = new ArrayList<PullMyFilesParser.MyFile>();
            if (content != null) {
                PullMyFilesParser parser = new PullMyFilesParser();
                ByteArrayInputStream is = new ByteArrayInputStream(
                        content.getBytes());

                try {
                    files = parser.parse(is);
                    for (int i = 0; i < files.size(); i++) {
                        values.add(files.get(i).getFileName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
