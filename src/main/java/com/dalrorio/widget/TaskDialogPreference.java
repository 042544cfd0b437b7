/*
 * A preference that runs a task before it shows its dialog. A click starts an AsyncTask that shows
 * a progress dialog the user cannot cancel and calls TaskCallback.onPerformTask on a background
 * thread. It then stores the result, reports it through onPostTaskResult and opens the preference
 * dialog. When that dialog closes, onTaskResultDialogClosed receives the button outcome and the
 * same stored result. Without a callback set before the click, the task yields -1.
 */
package com.dalrorio.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;

public class TaskDialogPreference extends DialogPreference {

    public interface TaskCallback {
        int onPerformTask(Preference preference);

        void onPostTaskResult(Preference preference, int taskResult);

        void onTaskResultDialogClosed(Preference preference, boolean positiveResult, int taskResult);
    }
    private ProgressDialog mProgressDialog;
    private String mProgressMessage;
    private TaskCallback mCallback;
    private int mTaskResult;

    public TaskDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the default click, which would open the dialog at once, so the dialog appears only
     * after the task finishes.
     */
    @Override protected void onClick() {
        new BackgroundTask().execute();
    }

    @Override protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (mCallback != null) {
            mCallback.onTaskResultDialogClosed(this, positiveResult, mTaskResult);
        }
    }

    public void setProgressMessage(int resId) {
        setProgressMessage(getContext().getResources().getString(resId));
    }

    /**
     * The message also updates a progress dialog that is already showing, and it is used the next
     * time the dialog is shown.
     */
    public void setProgressMessage(String message) {
        mProgressMessage = message;
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(message);
        }
    }

    private void showProgressDialog() {
        if(getContext() == null)
            return;
        // The progress dialog is created once and reused, with the latest message set on each
        // later run.
        if (mProgressDialog == null) {
            mProgressDialog =
                ProgressDialog.show(getContext(), null, mProgressMessage, false, false);
        } else {
            mProgressDialog.setMessage(mProgressMessage);
            mProgressDialog.show();
        }

    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void setTaskCallback(TaskCallback callback) {
        mCallback = callback;
    }

    private class BackgroundTask extends AsyncTask<Void, Integer, Integer> {

        @Override protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            mTaskResult = result;
            if (mCallback != null) {
                mCallback.onPostTaskResult(TaskDialogPreference.this, mTaskResult);
            }
            showDialog(null);
        }

        /**
         * Runs off the UI thread, so the callback's task must not touch views; -1 marks the case
         * where no callback is set.
         */
        @Override protected Integer doInBackground(Void... voids) {
            if (mCallback != null) {
                return mCallback.onPerformTask(TaskDialogPreference.this);
            }
            return -1;
        }
    }

}
