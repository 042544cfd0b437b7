/*
 * Records a session's logs as timestamped text files in a per-recording folder on external
 * storage, then packs them into one zip archive. startRecording sets up a fresh folder and
 * recorder map and writes a manifest header. record sends each message to a Recorder keyed by file
 * name, creating it on first use. finishRecording writes the end lines and hands the map and
 * folder to a background task, which closes the files, zips them, and deletes the files and the
 * folder. clearOldLog deletes archives whose name-encoded time is more than seven days old.
 */
package com.dalrorio.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class FlightRecord {

    private static final String TAG = "FlightRecord";
    private static String mRootName = "dalrorio";
    public static final String MANIFEST_FILE = "manifest";
    public static final String BATTERY_FILE = "battery";
    public static final String GPS_FILE = "gps";
    public static final String RSSI_FILE = "rssi";
    public static final String RC_DATA_FILE = "rc_data";
    public static final String EVENTS_FILE = "events";
    /**
     * Sets the time pattern in archive names; PackageTask writes names with it and canDeleteOldLog
     * reads them back with it.
     */
    private final static SimpleDateFormat Lognameformat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");

    private HashMap<String, Recorder> mRecorderMap = new HashMap<>();
    private Context mContext;
    /**
     * Volatile, so that a change made by start or finish is seen by record on any thread.
     */
    private volatile boolean mIsRecording;
    private long mFlightRecordTimeStamp = 0;
    private String mRootPath;

    public FlightRecord(Context context) {
        mContext = context;
    }

    /**
     * Changes the root folder name for every instance and for clearOldLog, because the field is
     * static; call it before recording starts.
     */
    public static void init(String rootName) {
        mRootName = rootName;
    }

    private static final int SDCARD_LOG_FILE_SAVE_DAYS = 7;

    public static void clearOldLog() {
        String sdcardPath = Environment.getExternalStorageDirectory().getPath();
        String path = sdcardPath + "/" + mRootName + "/flightRecord";
        File dir = new File(path);
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                if (files.length > 0) {
                    for (File file : files) {
                        String name;
                        if (!file.isDirectory()) {
                            name = file.getName();
                            if (name.lastIndexOf(".") != -1) {
                                // Only the part of the name before the first dot is kept, so an
                                // extension is dropped before the date is parsed.
                                name = name.substring(0, name.indexOf("."));
                            }
                            if (canDeleteOldLog(name)) {
                                if (!file.delete()) {
                                    Log.i(TAG, "delete old log failed :" + file);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static boolean canDeleteOldLog(String name) {
        Calendar calendar = Calendar.getInstance();
        // The cutoff is now minus seven days, and a file whose name time falls before it is
        // deleted.
        calendar.add(Calendar.DATE, -SDCARD_LOG_FILE_SAVE_DAYS);
        Date expirationDate = calendar.getTime();

        try {
            int index = name.indexOf("FlightRecord_");
            String value = name;
            if (index != -1) {
                value = name.substring(index + "FlightRecord_".length());
            }
            // A name that doesn't match the pattern throws ParseException, which is logged, and
            // the file is kept because the method returns false.
            Date fileDate = Lognameformat.parse(value);
            return fileDate.before(expirationDate);

        } catch (ParseException e) {
            Log.e(TAG, " error :" + e.getMessage(), e);
        }

        return false;
    }

    /**
     * mRootPath is set once per recording. Later calls reuse the same folder.
     */
    public void prepareRecording() {
        if (mRootPath == null || mRootPath.length() == 0) {
            long timeStamp = System.currentTimeMillis();
            String sdcardPath = Environment.getExternalStorageDirectory().getPath();
            // Example path: <sdcard>/dalrorio/flightRecord/<current millis>. If the folder can't
            // be created, Recorders fail to open their writers and drop messages.
            mRootPath = sdcardPath + "/" + mRootName + "/flightRecord/" + timeStamp;
            File dir = new File(mRootPath);
            if (!(dir.exists() || dir.mkdirs()))
                Log.e(TAG, "create dir failed:" + dir.getAbsolutePath());
        }
    }

    public void startRecording() {
        if (!mIsRecording) {
            // mIsRecording must be true before recordStart, because record() drops messages while
            // it is false. Each recording gets a new map and folder; a finished one keeps its own
            // for packaging.
            mRecorderMap = new HashMap<>();
            mRootPath = null;
            prepareRecording();
            mIsRecording = true;
            recordStart();
        }
    }

    public void finishRecording() {
        if (mIsRecording) {
            recordEnd();
            mIsRecording = false;
            // The task is given the current map and folder; startRecording later replaces both
            // fields instead of changing them, so the task keeps its own set.
            new PackageTask(mRecorderMap, mRootPath).execute();
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    private void recordStart() {
        record(MANIFEST_FILE, "********** Start **********");
        // The start time is taken here, and recordEnd subtracts it to compute the duration.
        mFlightRecordTimeStamp = System.currentTimeMillis();
        record(MANIFEST_FILE, "Model: " + Build.MODEL + ", Brand: " + Build.BRAND);
        record(MANIFEST_FILE, "System version: " + Build.VERSION.RELEASE);

        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            double lat = location.getLatitude();
            // Example: latitude -33.123456 becomes "33.12346S", with the sign turned into a
            // hemisphere letter.
            String loc = String.format("%.5f%s", Math.abs(lat), lat >= 0 ? "N" : "S");
            double lon = location.getLongitude();
            loc += ", " + String.format("%.5f%s", Math.abs(lon), lon >= 0 ? "E" : "W");
            record(MANIFEST_FILE, "Current location: " + loc);
        } else {
            record(MANIFEST_FILE, "No location");
        }
    }

    private void recordEnd() {
        long startTimeStamp = mFlightRecordTimeStamp;
        mFlightRecordTimeStamp = System.currentTimeMillis();
        // The elapsed time is converted to seconds; for example 3,725,000 ms is 3725 s, which
        // formats as "1:02:05".
        CharSequence duration = DateUtils.formatElapsedTime((mFlightRecordTimeStamp - startTimeStamp) / 1000);
        record(MANIFEST_FILE, "Duration: " + duration);
        record(MANIFEST_FILE, "********** End **********");
    }

    /**
     * Returns true only when the message goes to a Recorder that already existed and has a writer;
     * the first message for a file, and any message while not recording, returns false.
     */
    public boolean record(String logFile, String logmsg) {
        if (mIsRecording && mRecorderMap != null) {
            if (mRecorderMap.containsKey(logFile)) {
                Recorder recorder = mRecorderMap.get(logFile);
                return recorder.record(logmsg);
            } else {
                // Each file name gets one Recorder in the current folder, and its FileWriter
                // truncates any file of that name.
                Recorder recorder = new Recorder(mRootPath, logFile);
                mRecorderMap.put(logFile, recorder);
                recorder.record(logmsg);
            }
        }
        return false;
    }

    /**
     * AsyncTask runs doInBackground on a worker thread, so zipping and deleting stay off the
     * calling thread.
     */
    private class PackageTask extends AsyncTask<Void, Void, Void> {
        private final HashMap<String, Recorder> mRecorders;
        private final String mDir;

        PackageTask(HashMap<String, Recorder> recorders, String dir) {
            mRecorders = recorders;
            mDir = dir;
        }

        @Override
        protected Void doInBackground(Void... params) {
            long timeStamp = System.currentTimeMillis();
            // The archive goes next to the per-recording folders under flightRecord, and its name
            // takes the FlightRecord_ plus time form that clearOldLog parses.
            String fileName = "FlightRecord_" + Lognameformat.format(new Date(timeStamp));
            String sdcardPath = Environment.getExternalStorageDirectory().getPath();
            String path = sdcardPath + "/" + mRootName + "/flightRecord/" + fileName;

            ArrayList<String> paths = new ArrayList<>();
            for (String key : mRecorders.keySet()) {
                Recorder r = mRecorders.get(key);
                // Closing the writer flushes its buffer, so the zip gets the full file contents; a
                // Recorder without a writer only adds its path.
                if (r.getWriter() != null) {
                    r.getWriter().flush();
                    r.getWriter().close();
                }
                paths.add(r.getFile().getAbsolutePath());
            }
            ZipUtils.zipFiles(paths.toArray(new String[paths.size()]), path);
            for (String s : paths) {
                File f = new File(s);
                if (!f.delete()) {
                    Log.i(TAG, "delete file failed :" + s);
                }
            }

            // Deleting a folder works only when it is empty, which is why this comes after the
            // files are removed; a failure is only logged.
            File dir = new File(mDir);
            if (!dir.delete()) {
                Log.i(TAG, "delete dir failed:" + mDir);
            }
            return null;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class Recorder {
        /**
         * Every line gets a month-day and millisecond time prefix.
         */
        private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS: ");
        private File mFile;
        private PrintWriter mWriter;

        public Recorder(String dir, String logFile) {
            mFile = new File(dir, logFile);
            try {
                // If the file can't be opened, mWriter stays null and record drops every message
                // for this file.
                mWriter = new PrintWriter(new BufferedWriter(new FileWriter(mFile)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public File getFile() {
            return mFile;
        }

        public PrintWriter getWriter() {
            return mWriter;
        }

        /**
         * Each message is also echoed to logcat, tagged with the file name it was written to.
         */
        public boolean record(String logmsg) {
            if (mWriter != null) {
                Log.d(TAG, "## <" + mFile.getName() + ">: " + logmsg);
                String timeStamp = sdf.format(new Date());
                mWriter.println(timeStamp + logmsg);
                return true;
            }
            return false;
        }
    }
}
