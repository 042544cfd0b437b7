/*
 * Drives a networked camera over a TCP JSON command channel and a separate telemetry link, and
 * turns their asynchronous replies into per-request callbacks. Most requests record a pending
 * entry keyed by request type and post a delayed message carrying an error result. When a matching
 * reply is parsed on the TCP receive thread, or arrives through onTelemetryReceived, that delayed
 * message is cancelled and the real result is posted instead. The handler then pops the pending
 * entry and calls it back. Queries answered from the cached parameter snapshot are queued until a
 * parameter sync completes, and start must run before any command can reach the camera.
 */
package com.dalrorio.IPCameraManager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.dalrorio.IPCameraManager.mr100.CameraInfo;
import com.dalrorio.IPCameraManager.mr100.Config;
import com.dalrorio.IPCameraManager.mr100.JsonUtil;
import com.dalrorio.network.Elink;
import com.dalrorio.network.FTP;
import com.dalrorio.network.TCPClient;
import com.dalrorio.network.Telemetry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared instance reached through getInstance; getIPCameraSettings returns this same object, so
 * image settings and camera commands share one connection.
 */
public class MR100Command implements CameraCommandFactory.CameraCommand, Telemetry.TelemetryReceiveCallback,
        IIPCameraSettings {
    private static final String TAG = "MR100Command";

    /**
     * Default wait in milliseconds before the delayed error message posted by addTimeoutCmd fires
     * and answers the caller.
     */
    private static final long REQUEST_TIMEOUT = 3 * 1000;

    private static final String FTP_USER_NAME = "ftpuser";
    private static final String FTP_PASSWORD = "FTP_PASSWORD_PLACEHOLDER";
    private static final String SERVER_ADDRESS = IPCameraManager.DRONE_HOST;
    /**
     * FTP prefix holding user, password and drone host; the photo and video path constants below
     * append their folders to it.
     */
    private static final String FTP_ADDRESS_URL = "ftp://" + FTP_USER_NAME + ":" + FTP_PASSWORD
            + "@" + SERVER_ADDRESS + "/";
    private static final String SERVER_PHOTO_PATH_URL = FTP_ADDRESS_URL + "photo/";
    private static final String SERVER_PHOTO_THUMB_PATH_URL = FTP_ADDRESS_URL + "photo/thumb/";
    private static final String SERVER_VIDEO_PATH_URL = FTP_ADDRESS_URL + "video/";
    private static final String SERVER_VIDEO_THUMB_PATH_URL = FTP_ADDRESS_URL + "video/thumb/";

    /**
     * RTSP stream on port 7070; live_videoPath and live_photoPath both return it.
     */
    private static final String SERVER_VIDEO_STREAM_URL = "rtsp://" + SERVER_ADDRESS + ":7070/H264VideoSMS";

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static MR100Command mInstance = null;
    /**
     * Set by start when its configPath is "rssi"; while true, each parameter reply triggers an
     * RSSI start request, and stop sends the matching stop request.
     */
    private boolean mRssiEnabled;
    private Elink mElink = Elink.getInstance();

    private TCPClient mClient;
    private HandlerThread mTCPThread;
    private Handler mTCPHandler;
    /**
     * Volatile because start and stop write it on the caller's thread while the receive loop on
     * TCPThread reads it on every pass.
     */
    private volatile boolean mRunning = false;

    private Telemetry mTelemetry = Telemetry.createInstance();
    private Context mContext;

    /**
     * Holds "read" or "write" for the latest serial-number request, because both requests get the
     * same telemetry response; onTelemetryReceived uses it to pick REQUEST_GET_SN or
     * REQUEST_SET_SN and then resets it to empty.
     */
    private String lastSNRequest = "";

    int mIPCameraMode = IPCameraManager.PHOTO_MODE;

    /**
     * Before start assigns mClient the command is dropped without any error or callback.
     */
    private void sendCmd(String cmd) {
        if (mClient != null)
            mClient.send(cmd);
    }

    public static MR100Command getInstance() {
        if (mInstance == null) {
            mInstance = new MR100Command();
        }
        return mInstance;
    }

    /**
     * A pending request: the callback to answer, the request type, and the result and extra, which
     * notifySender overwrites with what the reply carried.
     */
    private class CommandMessage {
        CameraCommandMessage.Callback callback;
        int cmd;
        int result;
        Object extra;

        CommandMessage(CameraCommandMessage.Callback callback, int cmd, int result,
                Object extra) {
            this.callback = callback;
            this.cmd = cmd;
            this.result = result;
            this.extra = extra;
        }

        /**
         * Equality looks only at cmd and callback, so addReplyMessage treats a second request of
         * the same type from the same callback as already pending, whatever its result or extra.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof CommandMessage) {
                CommandMessage other = (CommandMessage) o;
                return this.cmd == other.cmd
                        && (this.callback == null ? other.callback == null
                        : this.callback.equals(other.callback));
            }
            return false;
        }

        @Override
        public String toString() {
            return "{cmd: " + cmd + ", result: " + result + ", extra: " + (extra != null ? extra : "null") +
                    ", callback: " + (callback != null ? callback : "null") + "}";
        }
    }

    /**
     * Pending requests in the order they were made; guarded by locking the list itself, since
     * requests add from caller threads while the handler thread polls.
     */
    private ArrayList<CommandMessage> mReplyMessageList = new ArrayList<>();

    /**
     * A duplicate is dropped, so if one callback makes the same request twice it is answered once:
     * the first message for that type takes the entry, and later ones find nothing.
     */
    private void addReplyMessage(CommandMessage msg) {
        if (msg == null)
            return;
        synchronized (mReplyMessageList) {
            for (CommandMessage message : mReplyMessageList) {
                if (message != null && message.equals(msg))
                    return;
            }
            mReplyMessageList.add(msg);
        }
    }

    /**
     * Returns and removes the oldest pending entry for cmd, whatever its callback; with two
     * different callbacks waiting on one type, each arriving message serves them oldest first.
     */
    private CommandMessage pollReplyMessage(int cmd) {
        CommandMessage msg;
        synchronized (mReplyMessageList) {
            msg = null;
            for (CommandMessage message : mReplyMessageList) {
                if (message != null && message.cmd == cmd) {
                    msg = message;
                    break;
                }
            }
            if (msg != null)
                mReplyMessageList.remove(msg);
        }
        return msg;
    }

    private void clearReplyMessage() {
        synchronized (mReplyMessageList) {
            mReplyMessageList.clear();
        }
    }

    /**
     * A message that finds no pending entry, for example a reply that arrives after stop has
     * cleared the list, is dropped without calling anyone.
     */
    private void notifySender(int cmd, int result, Object extra) {
        CommandMessage message = pollReplyMessage(cmd);
        if (message != null) {
            message.result = result;
            message.extra = extra;
            message.callback.onResponse(message.cmd, message.result, message.extra);
        }
    }

    /**
     * Messages arrive with what set to the request type, arg1 to the result code and obj to the
     * extra; every message is reported as handled.
     */
    private Handler.Callback mUIThreadCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (!handleSpecialMessage(msg))
                notifySender(msg.what, msg.arg1, msg.obj);
            return true;
        }
    };

    /**
     * Built without an explicit looper, so it runs on the looper of the thread that created this
     * instance; both timeout messages and real results go through it, so callbacks run there in
     * posting order.
     */
    private Handler mUIThreadHandler = new Handler(mUIThreadCallback);

    /**
     * A failed start or stop of recording, including a timeout, starts a fresh parameter sync so
     * the cached snapshot is re-read. It always returns false, so the caller still gets its result
     * through notifySender.
     */
    private boolean handleSpecialMessage(Message msg) {
        switch (msg.what) {
            case IPCameraManager.REQUEST_TYPE_START_RECORD:
            case IPCameraManager.REQUEST_TYPE_STOP_RECORD:
                if (msg.arg1 == IPCameraManager.HTTP_RESULT_ERR) {
                    syncSystemParameter();
                }
                break;
        }
        return false;
    }

    /**
     * Used for requests this camera does not carry out: the entry and an immediate message are
     * posted together, so the callback runs on the next handler turn; for example getBatteryLevel
     * is answered with an error at once.
     */
    void replyCmd(CameraCommandMessage.Callback callback, int cmd, int result, Object extra) {
        addReplyMessage(new CommandMessage(callback, cmd, result, extra));

        Message message = mUIThreadHandler.obtainMessage(cmd, result, 0, extra);
        mUIThreadHandler.sendMessage(message);
    }

    private void addTimeoutCmd(CameraCommandMessage.Callback callback, int cmd, int result, Object extra) {
        addTimeoutCmd(callback, cmd, result, extra, REQUEST_TIMEOUT);
    }

    /**
     * Every caller passes an error result, so the delayed message is the default answer. A real
     * reply cancels it through removeTimeoutCmd before posting its own result, and if the timeout
     * fires first the later reply finds no pending entry.
     */
    private void addTimeoutCmd(CameraCommandMessage.Callback callback, int cmd, int result,
            Object extra, long timeout) {
        addReplyMessage(new CommandMessage(callback, cmd, result, extra));

        Message message = mUIThreadHandler.obtainMessage(cmd, result, 0, extra);
        mUIThreadHandler.sendMessageDelayed(message, timeout);
    }

    /**
     * removeMessages clears every queued message with this what, so overlapping requests of one
     * type lose all their timeouts at the first reply.
     */
    private void removeTimeoutCmd(int cmd) {
        if (mUIThreadHandler.hasMessages(cmd))
            mUIThreadHandler.removeMessages(cmd);
    }

    /**
     * Returns -1 when the field cannot be read as an int; parseResult then treats -1 as an
     * out-of-range command or report, or as a non-zero result.
     */
    private int JsonGetInt(JSONObject jsonObj, String name) {
        int value;
        try {
            value = jsonObj.getInt(name);
        } catch (JSONException e) {
            value = -1;
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Maps one JSON reply to a request type and result. CMD and REPORT are enum ordinals, RESULT 0
     * means success and any other value means an error. Replies that end with what still 0 update
     * shared state or wake a blocked waiter instead of posting a message.
     */
    private void parseResult(String result) {
        try {
            JSONObject jsonObj = new JSONObject(result);
            int cmdValue = -1;
            int msgValue = -1;
            int resultValue = -1;
            if (jsonObj.has("CMD"))
                cmdValue = JsonGetInt(jsonObj, "CMD");
            if (jsonObj.has("REPORT"))
                msgValue = JsonGetInt(jsonObj, "REPORT");
            if (jsonObj.has("RESULT"))
                resultValue = JsonGetInt(jsonObj, "RESULT");

            // Out-of-range or missing values stay on the MAX sentinel and fall to the default
            // branch; for example a reply without CMD gives cmdValue -1 and matches no command
            // case.
            Config.SEQ_CMD cmd = Config.SEQ_CMD.CMD_REQ_MAX;
            if (cmdValue >= 0 && cmdValue < Config.SEQ_CMD.values().length)
                cmd = Config.SEQ_CMD.values()[cmdValue];
            Config.REPORT msg = Config.REPORT.MSG_MAX;
            if (msgValue >= 0 && msgValue < Config.REPORT.values().length)
                msg =Config.REPORT.values()[msgValue];
            Message cmdMsg = Message.obtain();
            // A reply without RESULT keeps resultValue at -1, so it counts as an error.
            cmdMsg.arg1 = (resultValue == 0) ? IPCameraManager.HTTP_RESULT_OK : IPCameraManager.HTTP_RESULT_ERR;
            cmdMsg.what = 0;

            switch (cmd) {
                case CMD_REQ_VID_ENC_CAPTURE:
                    cmdMsg.what = IPCameraManager.REQUEST_TYPE_SNAPSHOT;
                    break;

                case CMD_REQ_VID_ENC_START: // start record
                    cmdMsg.what = IPCameraManager.REQUEST_TYPE_START_RECORD;
                    break;

                case CMD_REQ_VID_ENC_STOP:
                    cmdMsg.what = IPCameraManager.REQUEST_TYPE_STOP_RECORD;
                    break;

                // No message is posted for this reply. It replaces the snapshot, sets mSynced and
                // wakes syncSystemParameter's retry loop, then restarts RSSI reporting and drains
                // the queued operations.
                case CMD_REQ_SYS_PARAM_GET: {
                    mCameraInfo = CameraInfo.parseSystemParameter(jsonObj);

                    synchronized (mSyncSystemLock) {
                        mSynced = true;
                        mSyncSystemLock.notifyAll();
                    }

                    if (mRssiEnabled)
                        sendRSSIStartRequest();

                    // Queued operations run here, on the TCP receive thread, in the order they
                    // were queued.
                    // Each is taken off as it runs, so one queued meanwhile runs too.
                    FutureOperation operation;
                    while ((operation = mFutureOperations.poll()) != null) {
                        Log.i(TAG, "future run :" + operation);
                        operation.run(this, mCameraInfo);
                    }
                    break;
                }

                case CMD_REQ_DATE_TIME_SET:
                    cmdMsg.what = IPCameraManager.REQUEST_TYPE_SYNC_DATE;
                    break;

                // Pages are appended only when pagenum equals the expected next page, so repeated
                // or out-of-order pages are skipped; the expected page then advances. An empty
                // page (pagesize 0) resets it to 1. Waiters are woken in both cases.
                case CMD_REQ_DISK_THUMBNAIL_LIST_GET: {
                    String paramStr = jsonObj.getString("PARAM");
                    JSONObject paramJson = new JSONObject(paramStr);
                    int filetype = paramJson.getInt("filetype");
                    String folder = paramJson.getString("folder");
                    int pagenum = paramJson.getInt("pagenum");
                    int pagesize = paramJson.getInt("pagesize");
                    String filelist = paramJson.getString("filelist");
                    Log.i(TAG, "## THUMBNAIL_LIST, fileType=" + filetype
                            + ", folder="+ folder
                            + ", pageNum=" + pagenum
                            + ", pageSize=" + pagesize);

                    if (pagesize > 0) {
                        if (mGetMediaFilePageNum == pagenum) {
                            JSONArray fileArray = new JSONArray(filelist);
                            for (int m = 0; m < fileArray.length(); m++) {
                                JSONObject jsonObject = fileArray.getJSONObject(m);
                                String fileName = jsonObject.getString("name");
                                jsonObject.getString("size");
                                // Video entries listed under filetype 2 carry thumbnail names; for
                                // example "clip.jpg" is stored as "clip.mp4", the reverse of
                                // thumbnail_videoPath.
                                if (filetype == 2 && "video".equals(folder)
                                        && fileName != null && fileName.endsWith(".jpg")) {
                                    fileName = fileName.replace(".jpg", ".mp4");
                                }
                                mGetMediaFileList.add(fileName);
                            }
                            mGetMediaFilePageNum++;
                        }
                    } else { // 文件没有
                        mGetMediaFilePageNum = 1;
                        mGetMediaFile = false;
                    }

                    synchronized (mGetMediaFileLock) {
                        mGetMediaFileLock.notifyAll();
                    }
                    break;
                }

                // The result is written before the notify, so deleteOneFileBlock reads it once its
                // wait ends, even if the wait ran to its full timeout.
                case CMD_REQ_DISK_FILE_DEL: {
                    mDeleteFileResult = (resultValue == 0);

                    synchronized (mDeleteFileLock) {
                        mDeleteFileLock.notifyAll();
                    }
                    break;
                }

                case CMD_REQ_FIRMWARE_UPDATE:
                    cmdMsg.what = IPCameraManager.REQUEST_UPDATE_CAM_FW;
                    break;

                case CMD_REQ_FORMAT:
                    cmdMsg.what = IPCameraManager.REQUEST_DELETE_ALL_FILES;
                    break;

                default:
                    break;
            }

            switch (msg) {
                // Existing comment: a report that arrives before the first parameter reply is
                // dropped.
                case MSG_SDCARE: {
                    // A report before the first parameter reply is dropped; that reply brings the
                    // card's state.
                    if (mCameraInfo == null)
                        break;
                    JSONObject childParam = jsonObj.getJSONObject("PARAM");
                    // online is compared with the ordinal of STS_SD_PLUG_IN; any other state marks
                    // free, used and total space as -1.
                    int online = childParam.getInt("online");

                    mCameraInfo.setStatus(online);
                    if (online == CameraInfo.STS_SD.STS_SD_PLUG_IN.ordinal()) {
                        Log.i(TAG, "## online set sdcard space");
                        mCameraInfo.setSdcardFreeSpace(childParam.getInt("freeSpace"));
                        mCameraInfo.setSdcardUsedSpace(childParam.getInt("usedSpace"));
                        mCameraInfo.setSdcardTotalSpace(childParam.getInt("totalSpace"));

                    } else {
                        mCameraInfo.setSdcardFreeSpace(-1);
                        mCameraInfo.setSdcardUsedSpace(-1);
                        mCameraInfo.setSdcardTotalSpace(-1);
                    }
                    break;
                }

                case MSG_RSSI: {
                    JSONObject childParam = jsonObj.getJSONObject("PARAM");
                    int rssi = childParam.getInt("rssi");
                    // RSSI reports are passed on to telemetry and answer no pending request.
                    mTelemetry.notifyRSSIExternal(rssi);
                    break;
                }

                default:
                    break;
            }

            // Only replies that map to a request type are forwarded: the delayed default is
            // cancelled first, so a caller gets either this result or the timeout error, never
            // both.
            if (cmdMsg.what != 0) {
                removeTimeoutCmd(cmdMsg.what);
                mUIThreadHandler.sendMessage(cmdMsg);
            }
        } catch (JSONException e) {
            Log.e(TAG, "TCP ERROR RESULT: " + result + " exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs on TCPThread for the client's whole lifetime. The loop checks mRunning only between
     * receive calls, so after stop it exits only once the current receive returns; it then shuts
     * the client down and quits the thread's looper.
     */
    private Runnable mTCPReceiver = new Runnable() {

        @Override
        public void run() {
            mClient.init(mContext);
            while (mRunning) {
                String result = mClient.receive();
                if (result != null && result.length() > 0) {
                    parseResult(result);
                }
            }
            mClient.deinit();
            Log.i(TAG, "TCP client stop!");
            if (mTCPThread != null)
                mTCPThread.quit();
            mTCPHandler = null;
        }
    };

    /**
     * Runs on its own thread so the caller never blocks. It sends up to 9 parameter requests, each
     * waiting up to 1000 ms for parseResult to set mSynced, so it waits at most about 9 s in all.
     */
    private void syncSystemParameter() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // While this stays false, snapshot queries are queued in mFutureOperations instead
                // of running at once.
                mSynced = false;

                for (int i = 0; i < 9; i++) {
                    String cmd;
                    cmd = JsonUtil.creatJson(Config.SEQ_CMD.CMD_REQ_SYS_PARAM_GET.ordinal());

                    sendCmd(cmd);
                    synchronized (mSyncSystemLock) {
                        try {
                            // 等TCP接收线程去走notify
                            mSyncSystemLock.wait(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (mSynced) {
                        Log.i(TAG, "Sync system parameter OK");
                        break;
                    }
                }

                // Set even when no reply came, so later queries run at once against whatever
                // mCameraInfo holds; operations already queued stay queued until a later parameter
                // reply drains them.
                mSynced = true;
            }
        }).start();
    }

    @Override
    public String thumbnail_imagePath(String filename) {
        return SERVER_PHOTO_THUMB_PATH_URL + filename;
    }

    /**
     * Video thumbnails are stored as .jpg, so "clip.mp4" maps to the video/thumb/clip.jpg URL; any
     * other name is appended unchanged.
     */
    @Override
    public String thumbnail_videoPath(String filename) {
        String path = filename;
        if (filename != null && filename.endsWith(".mp4")) {
            path = filename.replace(".mp4", ".jpg");
        }
        return SERVER_VIDEO_THUMB_PATH_URL + path;
    }

    @Override
    public String saved_photoPath(String filename) {
        /* final path for play back */
        return SERVER_PHOTO_PATH_URL + filename;
    }

    @Override
    public String saved_videoPath(String filename) {
        /* final path for play back */
        return SERVER_VIDEO_PATH_URL + filename;
    }

    /**
     * Relative folder/name form, matching the two-part split that deleteOneFileBlock expects.
     */
    @Override
    public String delete_imagePath(String filename) {
        return "photo/" + filename;
    }

    @Override
    public String delete_videoPath(String filename) {
        return "video/" + filename;
    }

    @Override
    public String serverPath() {
        return null;
    }

    @Override
    public String live_videoPath() {
        return SERVER_VIDEO_STREAM_URL;
    }

    @Override
    public String live_photoPath() {
        return SERVER_VIDEO_STREAM_URL;
    }

    /**
     * Registers the same request type as handShake, so either one is answered by the
     * MSG_ENTER_FACTORY telemetry message; only the Elink call differs.
     */
    public void handShake2(CameraCommandMessage.Callback callback) {
        addTimeoutCmd(callback, IPCameraManager.REQUEST_TYPE_HAND_SHAKE, IPCameraManager.HTTP_RESULT_ERR, null);
        mElink.factoryModeOnly(true);
    }

    @Override
    public void start(Context context) {
        start(context, null);
    }

    /**
     * The first call, or a call after stop, creates the client, TCPThread and receive loop and
     * hooks up telemetry. A call while already running only updates the context, the queued
     * operations, the sync and the RSSI flag.
     */
    @Override
    public void start(Context context, String configPath) {
        mContext = context;
        if (!mRunning) {
            mRunning = true;
            mClient = TCPClient.getsInstance();
            mTCPThread = new HandlerThread("TCPThread");
            mTCPThread.start();
            mTCPHandler = new Handler(mTCPThread.getLooper());
            mTCPHandler.post(mTCPReceiver);
            mTelemetry.start();
            mTelemetry.addTelemetryCallback(this);
        }

        // Operations queued before this restart are discarded, and their callbacks never receive a
        // response.
        mFutureOperations.clear();
        syncSystemParameter();

        mRssiEnabled = "rssi".equals(configPath);
    }

    /**
     * The RSSI stop is sent while the client is still open. The join waits up to 1000 ms for
     * TCPThread to end. Clearing the pending list means callers still waiting get no callback when
     * their delayed messages fire later.
     */
    @Override
    public void stop() {
        if (mRssiEnabled)
            sendRSSIStopRequest();
        mRssiEnabled = false;
        mRunning = false;
        if (mTCPThread != null)
            try {
                mTCPThread.join(1000);
            } catch (InterruptedException e) {
                Log.w(TAG, "wait tcp disconnect timeout");
            }
        mTCPThread = null;
        clearReplyMessage();
        mTelemetry.removeTelemetryCallback(this);
        mTelemetry.destroy();

        mFutureOperations.clear();
    }

    /**
     * Latest parameter snapshot: null until the first parameter reply, replaced on each one and
     * updated in place by SD card reports.
     */
    private CameraInfo mCameraInfo;

    /**
     * A count of zero or less is treated as 1. The timeout grows 700 ms per picture; for example 5
     * pictures gives 3000 + 3500 = 6500 ms.
     */
    @Override
    public void snapshot(CameraCommandMessage.Callback callback, int picNum) {
        if (picNum <= 0)
            picNum = 1;
        long timeout = REQUEST_TIMEOUT + (700 * picNum);
        addTimeoutCmd(callback, IPCameraManager.REQUEST_TYPE_SNAPSHOT, IPCameraManager.HTTP_RESULT_ERR, null,
                timeout);

        String cmd;
        cmd = JsonUtil.creatTakePicJson(Config.SEQ_CMD.CMD_REQ_VID_ENC_CAPTURE.ordinal(), picNum, 0);

        sendCmd(cmd);
    }

    @Override
    public void snapPhotoModeShot(CameraCommandMessage.Callback callback, int picNum) {
        snapshot(callback, picNum);
    }

    @Override
    public void startRecord(CameraCommandMessage.Callback callback) {
        addTimeoutCmd(callback, IPCameraManager.REQUEST_TYPE_START_RECORD, IPCameraManager.HTTP_RESULT_ERR, null);

        String cmd;
        cmd = JsonUtil.creatJson(Config.SEQ_CMD.CMD_REQ_VID_ENC_START.ordinal());
        sendCmd(cmd);
    }

    @Override
    public void stopRecord(CameraCommandMessage.Callback callback) {
        addTimeoutCmd(callback, IPCameraManager.REQUEST_TYPE_STOP_RECORD, IPCameraManager.HTTP_RESULT_ERR, null);

        String cmd;
        cmd = JsonUtil.creatJson(Config.SEQ_CMD.CMD_REQ_VID_ENC_STOP.ordinal());
        sendCmd(cmd);
    }

    /**
     * Answered by the CMD_REQ_DATE_TIME_SET reply in parseResult.
     */
    @Override
    public void syncDate(CameraCommandMessage.Callback callback) {
        addTimeoutCmd(callback, IPCameraManager.REQUEST_TYPE_SYNC_DATE, IPCameraManager.HTTP_RESULT_ERR, null);

        String cmd;
        cmd = JsonUtil.creatTimeJson(Config.SEQ_CMD.CMD_REQ_DATE_TIME_SET.ordinal());
        sendCmd(cmd);
    }

    /**
     * Reported as success at once without contacting the camera.
     */
    @Override
    public void syncTime(CameraCommandMessage.Callback callback) {
        replyCmd(callback, IPCameraManager.REQUEST_TYPE_SYNC_TIME, IPCameraManager.HTTP_RESULT_OK, null);
    }

    /**
     * Answered from the snapshot. While a sync is running the operation is queued, and it later
     * runs on the TCP receive thread inside parseResult rather than on the caller's thread.
     */
    @Override
    public void isRecording(CameraCommandMessage.Callback callback) {
        FutureOperation.isRecordingOperation op = new FutureOperation.isRecordingOperation(callback);

        if (mSynced) {
            op.run(this, mCameraInfo);
        } else {
            mFutureOperations.add(op);
        }
    }

    @Override
    public void recordingSnapshot(CameraCommandMessage.Callback callback) {
        replyCmd(callback, IPCameraManager.REQUEST_TYPE_RECORDING_SNAPSHOT, IPCameraManager.HTTP_RESULT_ERR, null);
    }

    /**
     * Same queue-or-run pattern as isRecording: runs now if synced, otherwise after the next
     * parameter reply.
     */
    @Override
    public void switchMode(CameraCommandMessage.Callback callback, int mode) {
        FutureOperation.SwitchModeOperation op = new FutureOperation.SwitchModeOperation(callback,
                mode);

        if (mSynced) {
            op.run(this, mCameraInfo);
        } else {
            mFutureOperations.add(op);
        }
    }

    /**
     * Answered from the SD card state in the snapshot, which SD reports keep up to date.
     */
    @Override
    public void getSDStatus(CameraCommandMessage.Callback callback) {
        FutureOperation.SDStatusOperation op = new FutureOperation.SDStatusOperation(callback);
        if (mSynced) {
            op.run(this, mCameraInfo);
        } else {
            mFutureOperations.add(op);
        }
    }

    /**
     * 获取SD卡空间 Get SD card free space
     */
    @Override
    public void getSDFreeSpace(CameraCommandMessage.Callback callback) {
        // Runs against the snapshot at once when synced; otherwise it is queued until the next
        // parameter reply.
        FutureOperation.SDFreeSpaceOperation op = new FutureOperation.SDFreeSpaceOperation(
                callback);
        if (mSynced) {
            op.run(this, mCameraInfo);
        } else {
            mFutureOperations.add(op);
        }
    }

    @Override
    public void getBatteryLevel(CameraCommandMessage.Callback callback) {
        replyCmd(callback, IPCameraManager.REQUEST_GET_BATTERY_LEVEL, IPCameraManager.HTTP_RESULT_ERR, null);
    }

    @Override
    public void updateCam(CameraCommandMessage.Callback callback) {
        replyCmd(callback, IPCameraManager.REQUEST_UPDATE_CAM_FW, IPCameraManager.HTTP_RESULT_ERR, null);
    }

    @Override
    public void updateFCandOP(CameraCommandMessage.Callback callback) {
        replyCmd(callback, IPCameraManager.REQUEST_UPDATE_FC_AND_OP_FW, IPCameraManager.HTTP_RESULT_ERR, null);
    }

    /**
     * The timeout is 3 * 30 * 1000 = 90000 ms, allowing for the update; the reply
     * CMD_REQ_FIRMWARE_UPDATE maps back to REQUEST_UPDATE_CAM_FW.
     */
    @Override
    public void updateFirmware(CameraCommandMessage.Callback callback, String file) {
        addTimeoutCmd(callback, IPCameraManager.REQUEST_UPDATE_CAM_FW, IPCameraManager.HTTP_RESULT_ERR, null,
                3 * 30 * 1000L);

        String cmd;
        cmd = JsonUtil.creatJson(Config.SEQ_CMD.CMD_REQ_FIRMWARE_UPDATE.ordinal(), file);
        sendCmd(cmd);
    }

    /**
     * Sent over Elink and answered by the MSG_VERSION_RSP telemetry message.
     */
    @Override
    public void getVersion(CameraCommandMessage.Callback callback) {
        addTimeoutCmd(callback, IPCameraManager.REQUEST_GET_VERSION, IPCameraManager.HTTP_RESULT_ERR, null);
        mElink.verionRequest();
    }

    @Override
    public void getFlightStatus(CameraCommandMessage.Callback callback) {
        replyCmd(callback, IPCameraManager.REQUEST_GET_FLIGHT_STATUS, IPCameraManager.HTTP_RESULT_ERR, null);
    }

    /**
     * The flag is set after the pending entry is added. If a read and a write overlap, the later
     * flag decides which request type the single response goes to.
     */
    @Override
    public void getSN(CameraCommandMessage.Callback callback) {
        addTimeoutCmd(callback, IPCameraManager.REQUEST_GET_SN, IPCameraManager.HTTP_RESULT_ERR, null);
        lastSNRequest = "read";
        mElink.snRequest();
    }

    @Override
    public void setSN(String sn, CameraCommandMessage.Callback callback) {
        addTimeoutCmd(callback, IPCameraManager.REQUEST_SET_SN, IPCameraManager.HTTP_RESULT_ERR, null);
        lastSNRequest = "write";
        mElink.snWrite(sn);
    }

    @Override
    public void getTrim(CameraCommandMessage.Callback callback) {
        replyCmd(callback, IPCameraManager.REQUEST_GET_TRIM, IPCameraManager.HTTP_RESULT_ERR, null);
    }

    @Override
    public void setTrim(CameraCommandMessage.Callback callback, String trim) {
        replyCmd(callback, IPCameraManager.REQUEST_SET_TRIM, IPCameraManager.HTTP_RESULT_ERR, null);
    }

    @Override
    public void calibration(CameraCommandMessage.Callback callback, int type) {
        replyCmd(callback, IPCameraManager.REQUEST_CALIBRATION, IPCameraManager.HTTP_RESULT_ERR,
                null);
    }

    @Override
    public void recoverFile(CameraCommandMessage.Callback callback, String filename) {
        replyCmd(callback, IPCameraManager.REQUEST_TYPE_RECOVER_FILE, IPCameraManager.HTTP_RESULT_ERR, null);
    }

    @Override
    public void deleteOneFile(CameraCommandMessage.Callback callback, String filename) {
        replyCmd(callback, IPCameraManager.REQUEST_DELETE_ONE_FILE, IPCameraManager.HTTP_RESULT_ERR, null);
    }

    /**
     * Allows 30000 ms; the CMD_REQ_FORMAT reply is mapped to REQUEST_DELETE_ALL_FILES in
     * parseResult.
     */
    @Override
    public void deleteAllFiles(CameraCommandMessage.Callback callback) {
        addTimeoutCmd(callback, IPCameraManager.REQUEST_DELETE_ALL_FILES, IPCameraManager.HTTP_RESULT_ERR, null,
                30000L);
        sendCmd(JsonUtil.createFormatSDJson());
    }

    @Override
    public void handShake(CameraCommandMessage.Callback callback) {
        addTimeoutCmd(callback, IPCameraManager.REQUEST_TYPE_HAND_SHAKE, IPCameraManager.HTTP_RESULT_ERR, null);
        mElink.factoryMode(true);
    }

    @Override
    public void goodbye(CameraCommandMessage.Callback callback) {
        addTimeoutCmd(callback, IPCameraManager.REQUEST_GOODBYE, IPCameraManager.HTTP_RESULT_ERR, null);
        mElink.factoryMode(false);
    }

    /**
     * Written on the TCP receive thread and read by the blocked caller of deleteOneFileBlock after
     * its wait.
     */
    private boolean mDeleteFileResult = false;
    private final Object mDeleteFileLock = new Object();

    /**
     * Blocks the caller for up to 3000 ms, so it must not run on the TCP receive thread, whose
     * notify it waits for. It stays false unless a reply with RESULT 0 arrives in time.
     */
    @Override
    public boolean deleteOneFileBlock(String file) {
        // sync method
        mDeleteFileResult = false;
        String folder = null;
        String filename = null;
        if (file != null && file.length() > 0) {
            String[] strlist = file.split("/");
            // Needs exactly "folder/name"; "photo/a.jpg" gives folder photo and name a.jpg, while
            // "a.jpg" or "photo/sub/a.jpg" return false without sending anything.
            if (strlist.length == 2) {
                folder = strlist[0];
                filename = strlist[1];
            }
        }

        if (folder != null && filename != null) {
            String cmd;
            String[] files = new String[] { filename };
            cmd = JsonUtil.createDeleteFilesJson(Config.SEQ_CMD.CMD_REQ_DISK_FILE_DEL.ordinal(), folder, files);
            sendCmd(cmd);
            synchronized (mDeleteFileLock) {
                int timeout = 3000;
                try {
                    mDeleteFileLock.wait(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.i(TAG, "Delete file: " + file + ", result: " + mDeleteFileResult);
            return mDeleteFileResult;
        }
        return false;
    }

    /**
     * State for paged thumbnail listing: the next expected page (starting at 1), the names
     * collected so far, the lock waiters sleep on, and a flag that an empty page clears.
     */
    private int mGetMediaFilePageNum = 1;
    private ArrayList<String> mGetMediaFileList = new ArrayList<String>();
    private final Object mGetMediaFileLock = new Object();
    private boolean mGetMediaFile = false;

    @Override
    public void getMediaFile(IPCameraManager.GetMediaFileCallback callback) {
        new GetMediaFileTask(callback).execute();

    }

    @Override
    public void getMediaFile(int type, IPCameraManager.GetMediaFileCallback callback) {
        new GetMediaFileTask(type, callback).execute();
    }

    /**
     * Lists media over FTP on a background thread and hands the combined names to the callback on
     * the main thread.
     */
    private class GetMediaFileTask extends
            AsyncTask<Void, Void, String[]> {
        private IPCameraManager.GetMediaFileCallback callback;
        private int mediaType = IPCameraManager.MEDIA_TYPE_ALL;
        final int PAGE_SIZE = 10;
        final int MAX_RETRY_COUNT = 3;
        int savedPageNum = 0;
        int retryCount = 0;

        public GetMediaFileTask(IPCameraManager.GetMediaFileCallback callback) {
            this.callback = callback;
        }

        public GetMediaFileTask(int mediaType, IPCameraManager.GetMediaFileCallback callback) {
            this.callback = callback;
            this.mediaType = mediaType;
        }

        /**
         * result is never null because doInBackground returns an empty array when nothing is
         * found.
         */
        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            if (callback != null) {
                Log.i(TAG, "## MediaFileGot: " + result.length);
                callback.MediaFileGot(result);
            }
        }

        /**
         * Photos come before videos; MEDIA_TYPE_ALL lists both folders, while any other type lists
         * only its own folder.
         */
        @Override
        protected String[] doInBackground(Void... voids) {
            // get files by type from server
            ArrayList<String> results = new ArrayList<>();
            if (mediaType == IPCameraManager.MEDIA_TYPE_PHOTO ||
                    mediaType == IPCameraManager.MEDIA_TYPE_ALL) {
                String[] res = FTP.getInstance().listFiles("/photo/");
                if (res != null && res.length > 0) {
                    Collections.addAll(results, res);
                }
            }

            if (mediaType == IPCameraManager.MEDIA_TYPE_VIDEO ||
                    mediaType == IPCameraManager.MEDIA_TYPE_ALL) {
                String[] res = FTP.getInstance().listFiles("/video/");
                if (res != null && res.length > 0) {
                    Collections.addAll(results, res);
                }
            }

            if (results.size() > 0) {
                return results.toArray(new String[results.size()]);
            }
            return new String[0];
        }
    }

    @Override
    public void getOpticTuneResult(CameraCommandMessage.Callback callback) {
        replyCmd(callback, IPCameraManager.REQUEST_GET_OPTIC_TUNE_RESULT, IPCameraManager.HTTP_RESULT_ERR,
                null);
    }

    @Override
    public void requestOpticTune(CameraCommandMessage.Callback callback) {
        replyCmd(callback, IPCameraManager.REQUEST_OPTIC_TUNE, IPCameraManager.HTTP_RESULT_ERR, null);
    }

    @Override
    public void toggleRecording(CameraCommandMessage.Callback callback) {
        replyCmd(callback, IPCameraManager.REQUEST_TOGGLE_RECORD, IPCameraManager.HTTP_RESULT_ERR, null);
    }

    /**
     * type must be "x,y"; for example "3,-2" gives x 3 and y -2. Valid input gets a pending entry
     * but no timeout, so only MSG_CALIBRATION answers it; malformed or null input is answered with
     * an error at once.
     */
    @Override
    public void requestAttCalibration(String type, CameraCommandMessage.Callback callback) {
        if (type != null) {
            String[] xy = type.split(",");
            if (xy.length == 2) {
                try {
                    int x = Integer.parseInt(xy[0]);
                    int y = Integer.parseInt(xy[1]);
                    addReplyMessage(new CommandMessage(callback, IPCameraManager.REQUEST_ATT_CALIBRATION,
                            IPCameraManager.HTTP_RESULT_ERR, null));
                    mElink.calibationRequest(2, x, y);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "att calibration code error :" + e.getMessage());
                    replyCmd(callback, IPCameraManager.REQUEST_ATT_CALIBRATION, IPCameraManager.HTTP_RESULT_ERR,
                            null);
                }
            } else {
                replyCmd(callback, IPCameraManager.REQUEST_ATT_CALIBRATION, IPCameraManager.HTTP_RESULT_ERR,
                        null);
            }
        } else {
            replyCmd(callback, IPCameraManager.REQUEST_ATT_CALIBRATION, IPCameraManager.HTTP_RESULT_ERR, null);
        }
    }

    @Override
    public void poweroff(CameraCommandMessage.Callback callback) {
        replyCmd(callback, IPCameraManager.REQUEST_POWEROFF, IPCameraManager.HTTP_RESULT_ERR, null);
    }

    /**
     * 用于获取IPC当前模式。
     */
    @Override
    public void getCurrentMode(CameraCommandMessage.Callback callback) {
        // Answered from the snapshot, or queued until the next parameter reply while a sync is
        // running.
        FutureOperation.getCurrentModeOperation op = new FutureOperation.getCurrentModeOperation(callback);
        if (mSynced) {
            op.run(this, mCameraInfo);
        } else {
            mFutureOperations.add(op);
        }
    }

    @Override
    public void setFreq(CameraCommandMessage.Callback callback, int freq) {
        replyCmd(callback, IPCameraManager.REQUEST_SET_FREQ, IPCameraManager.HTTP_RESULT_ERR, null);
    }

    @Override
    public void getFCType(CameraCommandMessage.Callback callback) {
        replyCmd(callback, IPCameraManager.REQUEST_GET_FCTYPE, IPCameraManager.HTTP_RESULT_ERR, null);
    }

    @Override
    public void getFCLoaderVersion(CameraCommandMessage.Callback callback) {
        replyCmd(callback, IPCameraManager.REQUEST_GET_FCLD_VERSION, IPCameraManager.HTTP_RESULT_ERR, null);
    }

    @Override
    public void getStatistics(CameraCommandMessage.Callback callback) {
        addTimeoutCmd(callback, IPCameraManager.REQUEST_GET_STATISTICS, IPCameraManager.HTTP_RESULT_ERR, null);
        mElink.statisticsRequest();
    }

    @Override
    public void resetStatistics(CameraCommandMessage.Callback callback) {
        replyCmd(callback, IPCameraManager.REQUEST_RESET_STATISTICS, IPCameraManager.HTTP_RESULT_ERR, null);
    }

    @Override
    public void sendEncrypt(CameraCommandMessage.Callback callback) {
        addTimeoutCmd(callback, IPCameraManager.REQUEST_SEND_ENCRYPT, IPCameraManager.HTTP_RESULT_ERR, null);
        mTelemetry.resetEncryptResult();
        mElink.sendEncrypt();
    }

    @Override
    public void startDebug(CameraCommandMessage.Callback callback) {
        addTimeoutCmd(callback, IPCameraManager.REQUEST_START_DEBUG, IPCameraManager.HTTP_RESULT_ERR, null);
        mElink.startDebug();
    }

    /**
     * Builds the same kind of result message as parseResult, keyed by request type. It runs on
     * whichever thread telemetry calls back on, and messages whose what stays 0 are not posted.
     */
    @Override
    public void onTelemetryReceived(int what) {
        Message msg = Message.obtain();
        msg.what = 0;
        switch (what) {
            case Telemetry.MSG_START_DEBUG:
                msg.arg1 = mTelemetry.getStartDebugResult() == 0 ?
                        IPCameraManager.HTTP_RESULT_OK : IPCameraManager.HTTP_RESULT_ERR;
                msg.what = IPCameraManager.REQUEST_START_DEBUG;
                msg.obj = mTelemetry.getStartDebugResult();
                break;

            case Telemetry.MSG_SN_RSP:
                msg.arg1 = IPCameraManager.HTTP_RESULT_OK;
                // With no read or write recorded, what stays 0, so this response is dropped even
                // though arg1 is set to an error.
                if ("read".equals(lastSNRequest))
                    msg.what = IPCameraManager.REQUEST_GET_SN;
                else if ("write".equals(lastSNRequest))
                    msg.what = IPCameraManager.REQUEST_SET_SN;
                else {
                    msg.arg1 = IPCameraManager.HTTP_RESULT_ERR;
                    Log.w(TAG, "err flag :" + lastSNRequest);
                }
                lastSNRequest = "";
                msg.obj = mTelemetry.getSN();
                break;

            case Telemetry.MSG_VERSION_RSP:
                String version = mTelemetry.getVersion();
                msg.what = IPCameraManager.REQUEST_GET_VERSION;
                msg.arg1 = IPCameraManager.HTTP_RESULT_ERR;
                msg.obj = null;
                // Only a three-part comma string counts; its first two parts are swapped, so
                // "A,B,C" becomes ElanVersion("B", "A", "C"). Any other shape gives an error with
                // a null extra.
                if (version != null) {
                    String vers[] = version.split(",");
                    if (vers.length == 3) {
                        msg.obj = new IPCameraManager.ElanVersion(vers[1], vers[0], vers[2]);
                        msg.arg1 = IPCameraManager.HTTP_RESULT_OK;
                    }
                }
                break;

            case Telemetry.MSG_CALIBRATION:
                msg.what = IPCameraManager.REQUEST_ATT_CALIBRATION;
                msg.arg1 = IPCameraManager.HTTP_RESULT_OK;
                // Calibration is always reported as successful, with a result built from (0, 0).
                IPCameraManager.AutoTuneResult result = new IPCameraManager.AutoTuneResult(0, 0);
                result.success = true;
                msg.obj = result;
                break;

            case Telemetry.MSG_STATISTICS:
                msg.arg1 = IPCameraManager.HTTP_RESULT_OK;
                msg.what = IPCameraManager.REQUEST_GET_STATISTICS;
                msg.obj = mTelemetry.getStatisticsBundle();
                break;

            case Telemetry.MSG_SEND_ENCRYPT:
                msg.arg1 = mTelemetry.getEncryptResult() == 0 ?
                        IPCameraManager.HTTP_RESULT_OK : IPCameraManager.HTTP_RESULT_ERR;
                msg.what = IPCameraManager.REQUEST_SEND_ENCRYPT;
                break;

            case Telemetry.MSG_ENTER_FACTORY:
                msg.arg1 = IPCameraManager.HTTP_RESULT_OK;
                msg.what = IPCameraManager.REQUEST_TYPE_HAND_SHAKE;
                break;

            case Telemetry.MSG_EXIT_FACTORY:
                msg.arg1 = IPCameraManager.HTTP_RESULT_OK;
                msg.what = IPCameraManager.REQUEST_GOODBYE;
                break;

            default:
                break;
        }
        if (msg.what != 0) {
            removeTimeoutCmd(msg.what);
            mUIThreadHandler.sendMessage(msg);
        }
    }

    /**
     * Image settings are sent without a pending entry or timeout; no case in parseResult handles
     * their replies, so nothing is reported back.
     */
    @Override
    public void setWhiteBalance(int value) {
        String cmd;
        cmd = JsonUtil.creatJson(Config.SEQ_CMD.CMD_REQ_AUTO_AWB_SET.ordinal(), value);
        sendCmd(cmd);
    }

    @Override
    public void setExposure(int value) {
        String cmd;
        cmd = JsonUtil.creatJson(Config.SEQ_CMD.CMD_REQ_AE_SET.ordinal(), value);
        sendCmd(cmd);
    }

    @Override
    public void setContrast(int value) {
        String cmd;
        cmd = JsonUtil.creatJson(Config.SEQ_CMD.CMD_REQ_CONTRAST_SET.ordinal(), value);
        sendCmd(cmd);
    }

    @Override
    public void setBrightness(int value) {
        String cmd;
        cmd = JsonUtil.creatJson(Config.SEQ_CMD.CMD_REQ_BRIGHTNESS_SET.ordinal(), value);
        sendCmd(cmd);
    }

    @Override
    public void setResolution(int value) {
        String cmd;
        cmd = JsonUtil.creatJson(Config.SEQ_CMD.CMD_REQ_RESOLUTION_SET.ordinal(), value);
        sendCmd(cmd);
    }

    @Override
    public void setGain(int value) {
        String cmd;
        cmd = JsonUtil.creatJson(Config.SEQ_CMD.CMD_REQ_AG_SET.ordinal(), value);
        sendCmd(cmd);
    }

    @Override
    public void setHue(int value) {
        String cmd;
        cmd = JsonUtil.creatJson(Config.SEQ_CMD.CMD_REQ_HUE_SET.ordinal(), value);
        sendCmd(cmd);
    }

    @Override
    public void setSaturation(int value) {
        String cmd;
        cmd = JsonUtil.creatJson(Config.SEQ_CMD.CMD_REQ_SATURATION_SET.ordinal(), value);
        sendCmd(cmd);
    }

    @Override
    public void setSharpness(int value) {
        String cmd;
        cmd = JsonUtil.creatJson(Config.SEQ_CMD.CMD_REQ_SHARPNESS_SET.ordinal(), value);
        sendCmd(cmd);
    }

    @Override
    public void setISO(int value) {
        String cmd;
        cmd = JsonUtil.creatJson(Config.SEQ_CMD.CMD_REQ_ISO_SET.ordinal(), value);
        sendCmd(cmd);
    }

    @Override
    public void setAutoFocus(int value) {
        String cmd;
        cmd = JsonUtil.creatJson(Config.SEQ_CMD.CMD_REQ_AUTO_FOCUS_SET.ordinal(), value);
        sendCmd(cmd);
    }

    @Override
    public void setFrameRate(int value) {
        String cmd;
        cmd = JsonUtil.creatJson(Config.SEQ_CMD.CMD_REQ_FRM_RATE_SET.ordinal(), value);
        sendCmd(cmd);
    }

    @Override
    public void switchCamera(int value) {
        String cmd;
        cmd = JsonUtil.creatJson(Config.SEQ_CMD.CMD_REQ_SWITCH_CAMERA.ordinal(), value);
        sendCmd(cmd);
    }

    /**
     * Sent after each parameter reply while RSSI is enabled; the resulting reports arrive as
     * MSG_RSSI.
     */
    private void sendRSSIStartRequest() {
        String cmd = JsonUtil.creatJson(Config.SEQ_CMD.CMD_REQ_WIFI_RSSI_START.ordinal());
        sendCmd(cmd);
    }

    private void sendRSSIStopRequest() {
        String cmd = JsonUtil.creatJson(Config.SEQ_CMD.CMD_REQ_WIFI_RSSI_STOP.ordinal());
        sendCmd(cmd);
    }

    /**
     * Monitor used by syncSystemParameter to wait and by the parameter reply to wake it.
     */
    private final Object mSyncSystemLock = new Object();

    /**
     * False while a sync is in progress, which makes snapshot queries queue; the parameter reply
     * or the end of the retry loop sets it true.
     */
    private boolean mSynced = false;

    /**
     * A concurrent queue, because caller threads add operations while the TCP receive thread polls
     * them.
     */
    private LinkedBlockingQueue<FutureOperation> mFutureOperations = new LinkedBlockingQueue<FutureOperation>();

    @Override
    public IIPCameraSettings getIPCameraSettings() {
        return this;
    }
}
