/*
 * Makes itself the default handler for uncaught exceptions, so that a crash on any thread ends up
 * here. On a crash it fires the callback on a new looper thread, appends the exception and its
 * causes to crash.log under external storage, stops logcat capture, then passes the exception to
 * the handler that was installed before. init must run before any crash, since it both installs
 * this handler and saves the earlier one. setFolderPath changes the folder under external storage
 * that the log goes to.
 */
package com.dalrorio.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;
    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private String mFolderPath = "dalrorio";

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static CrashHandler getInstance() {
        if (instance == null)
            instance = new CrashHandler();
        return instance;
    }

    public void init(Context context, CrashCallback callback) {
        this.mContext = context;
        // The earlier handler is saved before it is replaced, so that the crash can still be
        // passed on to it at the end of uncaughtException.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        mCallback = callback;
    }

    public void setFolderPath(String folderPath) {
        this.mFolderPath = folderPath;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The callback runs on a separate thread of its own, so the crashing thread can go on to
        // write the log without waiting for it.
        showCrashTipToast();
        saveCrashLog(ex);

        ex.printStackTrace();

        // stop logcat
        LogcatHelper.getInstance(mContext).stop();

        // Passing the exception on keeps whatever the earlier handler does with a crash; without
        // this step the crash would stop at this class.
        mDefaultHandler.uncaughtException(thread, ex);
    }

    private CrashCallback mCallback;

    private void showCrashTipToast() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A looper is prepared so that the callback can post UI work such as a toast on
                // this thread, and loop() keeps the thread alive to process it.
                Looper.prepare();
                // toast error
                if (mCallback != null)
                    mCallback.onCrash();
                Looper.loop();
            }
        }).start();
    }

    private void saveCrashLog(Throwable ex) {
        File logFileDirectory;
        String saveToPath;
        // create log dir
        if (Environment.getExternalStorageDirectory() != null) {
            // With the default folder name, the log ends up at <external
            // storage>/dalrorio/crash/crash.log.
            logFileDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + mFolderPath
                    + File.separator + "crash");
            // If both mkdirs attempts fail, nothing is checked here; opening the FileWriter then
            // throws an IOException, which the catch below logs.
            if (!logFileDirectory.isDirectory() && !logFileDirectory.mkdirs())
                logFileDirectory.mkdirs();
        } else {
            return;
        }

        // create file
        saveToPath = logFileDirectory.getAbsolutePath() + File.separator + "crash.log";
        // The file is opened in append mode, so each crash is added after the earlier ones rather
        // than overwriting them.
        try (FileWriter writer = new FileWriter(saveToPath, true)) {
            writer.write(new Date() + "\n");

            printStackTrace(writer, ex);

            // Walks the whole cause chain, and each cause gets its own "Caused by:" block under
            // the top exception.
            Throwable cause = ex.getCause();
            while (cause != null) {
                printStackTrace(writer, cause);
                cause = cause.getCause();
            }

            writer.write("\n");
        } catch (IOException e) {
            Log.e("crash handler", "load file failed...", e);
        }
    }

    private void printStackTrace(FileWriter writer, Throwable ex) throws IOException {
        StackTraceElement[] stackArray = ex.getStackTrace();
        // The top exception also gets the "Caused by:" header, and a null message is written as
        // the text "null".
        writer.write("Caused by:" + ex.getMessage() + "\n");
        for (StackTraceElement stack : stackArray) {
            writer.write("        at file:" + stack.getFileName() + " class:"
                    + stack.getClassName() + " method:"
                    + stack.getMethodName() + " line:"
                    + stack.getLineNumber() + "\n");
        }
    }

    public interface CrashCallback {
        void onCrash();
    }
}
