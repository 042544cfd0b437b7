/*
 * Lists, downloads and deletes media stored on a connected IP camera, as a gallery base whose
 * subclasses choose which file names to show. Once a connection is up, it asks the camera for its
 * mode and switches to playback if needed. It then fetches the file names, filters them through
 * the subclass and builds thumbnail paths on a background task before handing them to the grid.
 * From the action bar, delete runs blocking camera deletes in a background task and then reloads.
 * Download builds local destination files first, then uses either the Downloader over HTTP or a
 * worker thread over FTP, chosen by the scheme of the first URL. The delete and download flows all
 * share one progress dialog field, and each needs mCameraCommand, which is only set once the
 * connection is established.
 */
package com.dalrorio.gallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.dalrorio.IPCameraManager.CameraCommandFactory;
import com.dalrorio.IPCameraManager.CameraCommandMessage;
import com.dalrorio.IPCameraManager.IPCameraManager;
import com.dalrorio.airselfie2.R;
import com.dalrorio.config.DeviceConfig;
import com.dalrorio.galleryloader.AsyncBigImageLoader;
import com.dalrorio.galleryloader.GalleryFileManager;
import com.dalrorio.galleryloader.GalleryThumbnailLoader;
import com.dalrorio.galleryloader.RemoteBigImageLoader;
import com.dalrorio.network.FTP;
import com.dalrorio.utils.CommonUtil;
import com.dalrorio.utils.net.Downloader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is base fragment for gallery of IPCamera,
 */

public abstract class RemoteGalleryFragment extends GalleryAbstractFragment implements CameraCommandMessage.Callback{
    /**
     * Remembers whether the last select-all press selected everything, so the same menu item
     * alternates between selecting and clearing.
     */
    private boolean mToggleSelectAll = false;
    private static final String TAG = "RemoteGalleryFragment";

    /**
     * Set in onConnectionEstablished; loading, thumbnail paths, deleting and URL building all go
     * through it, so none of them can run before a connection is up.
     */
    private CameraCommandFactory.CameraCommand mCameraCommand;

    /**
     * Created anew for each HTTP download; the progress dialog's cancel listener calls cancel on
     * whichever instance is current.
     */
    private Downloader mDownloader;
    /**
     * Local files of the most recent download, kept so the media scan after it finishes knows
     * which paths to index.
     */
    private List<File> mDestinations;
    /**
     * Shared by the delete task, the HTTP listener and the FTP download; each flow replaces it
     * with a fresh dialog when it starts.
     */
    private ProgressDialog mProgressDialog;
    private AsyncBigImageLoader mBigImageLoader;
    //whether or not there is no media file.
    private boolean isNoMedia = false;

    /**
     * Written by the dialog's cancel listener on the UI thread and read by the FTP worker thread
     * between files, hence volatile so the worker sees the change.
     */
    private volatile boolean mCancelFTPDownloader = false;
    /**
     * The worker thread of the current FTP download; it is used to refuse a second download while
     * one is still alive.
     */
    private Thread mFTPDownloader;
    private FTP mFTP;

    @Override
    protected int onPrepareActionMenu() {
        return R.menu.remote_gallery_action;
    }

    /**
     * An empty hint is shown when the camera answered with zero files, while the connect hint
     * covers the case where no list could be fetched at all.
     */
    @Override
    protected void onCustomHint(TextView hintTextView) {
        if (isNoMedia){
            hintTextView.setText("");
        } else {
            hintTextView.setText(R.string.hint_connect_drone);
        }
    }

    /**
     * The big image loader caches into the gallery cache folder, and its cache is later queried by
     * the HTTP downloader through mCacheGetter.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBigImageLoader = new RemoteBigImageLoader(getActivity());
        mBigImageLoader.setCachedDir(GalleryFileManager.getCacheFilePath());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the thumbnail memory cache held by the grid's adapter once the fragment goes
        // away.
        clearLoaderMemoryCache();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onWiFiServiceConnected() {
        super.onWiFiServiceConnected();
        // Without a WiFi connection no camera request can run, so only the hint is shown.
        if (!mIsWiFiConnected){
            showHint();
        }
    }

    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
        // The callback can arrive after the fragment has been detached; the device config lookup
        // and the camera start both need an activity.
        if (getActivity() == null){
            return;
        }

        // Starts the commander of the current device and asks for its mode; the answer comes back
        // through onResponse, which drives the rest of the loading.
        mCameraCommand = DeviceConfig.getCurrentDevices(getActivity()).getCameraCommander();
        mCameraCommand.start(getActivity());
        mCameraCommand.getCurrentMode(this);
    }

    private void clearLoaderMemoryCache(){
        // The cast requires the grid's adapter to be a GalleryLoaderAdapter; with no adapter set
        // there is nothing to clear.
        GalleryLoaderAdapter adapter = (GalleryLoaderAdapter) mGridView.getAdapter();
        if (adapter != null){
            adapter.getImageLoader().clearMemoryCache();
        }
    }

    /**
     * Two-step state machine: a mode query answered with playback loads media directly, any other
     * mode triggers a switch, and a successful switch whose requested mode was playback then loads
     * media; failed or non-integer replies are ignored.
     */
    @Override
    public void onResponse(int code, int statusCode, Object result) {
        switch (code) {
            case IPCameraManager.REQUEST_GET_CURRENT_MODE: //polling mode
                if (statusCode == IPCameraManager.HTTP_RESULT_OK && result instanceof Integer){//succeed
                    int mode = (Integer) result;
                    if (mode == IPCameraManager.PLAYBACK_MODE){
                        //step2
                        loadMedia();
                    } else {
                        //step1
                        switchMode(IPCameraManager.PLAYBACK_MODE);
                    }
                }
                break;
            case IPCameraManager.REQUEST_TYPE_SWITCH_MODE: //set mode
                if (statusCode == IPCameraManager.HTTP_RESULT_OK && mSwitchToMode == IPCameraManager.PLAYBACK_MODE){
                    //step2
                    loadMedia();
                }

                break;
        }
    }

    /**
     * Subclasses may override this to ask the camera for a narrower media type; the default
     * requests every type.
     */
    protected int getMediaType(){
        return IPCameraManager.MEDIA_TYPE_ALL;
    }

    private void loadMedia() {
        mCameraCommand.getMediaFile(getMediaType(), new IPCameraManager.GetMediaFileCallback(){

            @Override
            public void MediaFileGot(String[] paths) {
                // A null list is read as a failed fetch, so the connect hint stays, while an empty
                // array means the camera holds no media and an empty hint is shown.
                if (paths == null){
                    isNoMedia = false;
                    showHint();
                } else if (paths.length == 0){
                    isNoMedia = true;
                    showHint();
                } else {
                    // Filtering and building thumbnail paths happen off the UI thread in
                    // PostLoadTask.
                    new PostLoadTask(RemoteGalleryFragment.this).execute(paths);
                }
            }
        });
    }

    /**
     * Records the mode asked for, so the switch-mode response can tell whether playback was the
     * target before loading media.
     */
    private int mSwitchToMode;
    private void switchMode(final int mode) {
        mSwitchToMode = mode;
        mCameraCommand.switchMode(this, mode);
    }

    /**
     * Called on the background thread of PostLoadTask with the camera's names; the result's length
     * is read right away, so it must not be null.
     */
    abstract protected String[] filter(String[] original);
    private static class PostLoadTask extends AsyncTask<String[], Void, PVMediaInfo> {
        /**
         * Held weakly so a slow task does not keep a destroyed fragment alive; each callback drops
         * its work when the fragment is gone.
         */
        private WeakReference<RemoteGalleryFragment> ref;

        PostLoadTask(RemoteGalleryFragment fragment) {
            ref = new WeakReference<>(fragment);
        }

        @Override
        protected void onPostExecute(PVMediaInfo mediaInfo) {
            RemoteGalleryFragment fragment = ref.get();
            if (fragment == null) {
                return;
            }
            // A null result covers both a collected fragment and a filter that left no names, and
            // both show the no-media hint.
            if (mediaInfo == null || mediaInfo.names.length == 0){
                fragment.isNoMedia = true;
                fragment.showHint();
            } else {
                fragment.isNoMedia = false;
                fragment.setGalleryContent(mediaInfo, false);
            }
        }

        @Override
        protected PVMediaInfo doInBackground(String[]... paths) {
            RemoteGalleryFragment fragment = ref.get();
            if (fragment == null) {
                return null;
            }
            String[] mediaNames = fragment.filter(paths[0]);

            // An empty filtered list is reported as null, which onPostExecute treats the same as
            // no media.
            if (mediaNames.length == 0){
                return null;
            }

            PVMediaInfo mediaInfo = new PVMediaInfo(mediaNames.length, mediaNames.length);
            int i= 0;
            for (String path:mediaNames) {
                mediaInfo.names[i] = path;
                // Thumbnail paths come from the camera commander by file type; a name that is
                // neither a photo nor a video keeps no thumbnail path in its slot.
                if (CommonUtil.isPhotoFile(path)){
                    mediaInfo.thumbnail_paths[i] = fragment.mCameraCommand.thumbnail_imagePath(path);
                } else 	if (CommonUtil.isVideoFile(path)){
                    mediaInfo.thumbnail_paths[i] = fragment.mCameraCommand.thumbnail_videoPath(path);
                }

                i++;
            }
            return mediaInfo;
        }

    }

    /**
     * Content is not loaded here; it arrives through the camera callbacks started in
     * onConnectionEstablished.
     */
    @Override
    protected void onLoadContent() {
        //do nothing.
    }

    @Override
    protected void onActionBarItemClicked(MenuItem item) {
        if (getActivity() == null){
            return;
        }

        switch (item.getItemId()) {
            case R.id.action_delete:
                //delete.
                ArrayList<String> selected_delete = collectSelection();
                if (selected_delete.size() == 0) {
                    CommonUtil.showToastDontStack(getActivity(), R.string.hint_no_selection);
                    return;
                }

                // The selected names go to DeleteTask as an array, and each one is deleted on the
                // camera in turn.
                String[] fileNames = selected_delete.
                        toArray(new String[selected_delete.size()]);
                new DeleteTask().execute(fileNames);

                break;

            case R.id.action_download:
                //download.
                ArrayList<String> selected = collectSelection();
                if (selected.size() == 0) {
                    CommonUtil.showToastDontStack(getActivity(), R.string.hint_no_selection);
                    return;
                }

                // Destinations are built first because that call removes the names it cannot place
                // from selected, so prepareFullUrl and downloadFromFTP then see only photo and video
                // names that have a destination.
                List<File> files = prepareDestinationFile(selected);
                List<String> urls = prepareFullUrl(selected);
                // Every name may have been dropped, for example when no save folder can be made.
                if (urls.isEmpty()) {
                    CommonUtil.showToastDontStack(getActivity(), R.string.gallery_operation_failure);
                    return;
                }
                mDestinations = files;
                // Only the first URL's scheme is checked, so the whole batch goes to one
                // transport; FTP works from the file names, while HTTP works from the full URLs.
                if (urls.get(0).toLowerCase().startsWith("ftp:")){
                    downloadFromFTP(selected, files);
                } else {
                    downloadFromHTTP(urls, files);
                }
                break;

            case R.id.action_select_all:
                // First press selects all items, the next clears them, and so on.
                if (mToggleSelectAll) {
                    toggleSelectAll(false);
                } else {
                    toggleSelectAll(true);
                }
                mToggleSelectAll = !mToggleSelectAll;
                break;
        }
    }


    private Downloader.DownloaderListener mDownloaderListener = new Downloader.DownloaderListener() {
        @Override
        public void onReadyToStart() {
            if (getActivity() == null){
                return;
            }
            // The dialog starts with max 0 because the total length is only known from the first
            // progress update.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog, for example with the back button, stops the current
                    // Downloader, whose onCancelled then reports how many files succeeded.
                    mDownloader.cancel();
                }
            });
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMessage(getResources().
                    getString(R.string.menu_download));
            mProgressDialog.setProgressNumberFormat("%1d/%2d KB");
            mProgressDialog.setMax(0);
            mProgressDialog.show();
        }

        @Override
        public void onUpdate(Downloader.DownloadProgress progress) {
            int number_of_downloaded = progress.current_num_of_file;
            // Removes the external storage root from the shown path, so the message reads as the
            // relative file name followed by files done out of total.
            String downloading_msg = progress.current_file.replace(
                    Environment.getExternalStorageDirectory().getAbsolutePath(), " ").trim();
            String msg = downloading_msg + " " + number_of_downloaded + "/" + progress.total_number;
            mProgressDialog.setMessage(msg);
            // The max is reset on each update, taking whatever total_length the Downloader reports
            // at that point.
            mProgressDialog.setMax(progress.total_length);
            mProgressDialog.setProgress(progress.already_read);

        }

        @Override
        public void onFinished(Downloader.DownloadResult finishedResult) {
            if (getActivity() == null){
                return;
            }

            // Jumps the bar to full before dismissing it, so a finished batch does not briefly
            // show as partial.
            mProgressDialog.setProgress(mProgressDialog.getMax());
            mProgressDialog.dismiss();
            if (finishedResult.failed == 0){
                CommonUtil.showToastDontStack(getActivity(),
                        getResources().getString(R.string.gallery_operate_completed), Toast.LENGTH_SHORT);
            } else {
                CommonUtil.showToastDontStack(getActivity(), getResources().
                        getString(R.string.gallery_download_result, finishedResult.total, finishedResult.failed), Toast.LENGTH_LONG);
            }
            // Registers the downloaded files with the media scanner so other gallery apps can see
            // them; null paths result when no destinations were recorded.
            MediaScannerConnection.scanFile(getActivity(), genDestinationsPath(), null, null);
            exitActionMode();
        }

        @Override
        public void onCancelled(Downloader.DownloadResult result) {
            if (getActivity() == null){
                return;
            }
            mProgressDialog.dismiss();
            CommonUtil.showToastDontStack(getActivity(),
                    getResources().getString(R.string.gallery_operate_cancelled,
                            result.success,
                            getResources().getString(R.string.gallery_downloaded)));

            MediaScannerConnection.scanFile(getActivity(), genDestinationsPath(), null, null);
            exitActionMode();
        }
    };

    private class DeleteTask extends AsyncTask<String, Integer, Integer> {

        /**
         * Both counters are written in doInBackground and read in the UI callbacks that follow it.
         */
        private int mTotalCount;
        private int mDeletedCount;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() == null){
                return;
            }
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog cancels the task; doInBackground notices between
                    // files, and AsyncTask then calls onCancelled instead of onPostExecute.
                    cancel(true);
                }
            });
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setProgressNumberFormat("%1d/%2d");
            mProgressDialog.setMessage(getResources().
                    getString(R.string.gallery_deleting));
            mProgressDialog.setMax(0);
            mProgressDialog.show();
        }


        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (getActivity() == null){
                return;
            }

            mProgressDialog.setProgress(mProgressDialog.getMax());
            mProgressDialog.dismiss();
            // The result is the failure count; for example, 5 files with 2 failed deletes shows
            // the result message with total 5 and failures 2.
            if (result == 0){
                CommonUtil.showToastDontStack(getActivity(),
                    getResources().getString(R.string.gallery_operate_completed), Toast.LENGTH_SHORT);
            } else {
                CommonUtil.showToastDontStack(getActivity(), getResources()
                    .getString(R.string.gallery_delete_result,
                            String.valueOf(mTotalCount), String.valueOf(result)), Toast.LENGTH_LONG);
            }

            exitActionMode();
            //reload gallery
            loadMedia();

            setGalleryContent(new PVMediaInfo(0, 0), false);
            showProgress();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Progress always comes from updateProgress as a pair of done and total, and anything
            // else is ignored.
            if (values.length != 2){
                return;
            }
            mProgressDialog.setMax(values[1]);
            mProgressDialog.setProgress(values[0]);
        }

        @Override
        protected void onCancelled(Integer result) {
            super.onCancelled(result);

            if (getActivity() == null){
                return;
            }
            mProgressDialog.dismiss();
            // Reports how many files were removed before the cancel.
            CommonUtil.showToastDontStack(getActivity(),
                    getResources().getString(R.string.gallery_operate_cancelled, mDeletedCount,
                            getResources().getString(R.string.gallery_deleted)));

            exitActionMode();
        }

        @Override
        protected Integer doInBackground(String... fileNames) {

            mDeletedCount = 0;
            mTotalCount = fileNames.length;
            updateProgress(0, fileNames.length);

            int error = 0;
            for (int i=0; i < fileNames.length; i++) {
                if(isCancelled()) {
                    // On cancel the return value goes to onCancelled, which reports the deleted
                    // count from the field rather than this value.
                    return mDeletedCount;
                }

                // A name that is neither a photo nor a video is never sent to the camera and
                // counts as a failed delete.
                boolean delete_exec =false;
                if (CommonUtil.isPhotoFile(fileNames[i])){
                    delete_exec = mCameraCommand.deleteOneFileBlock(mCameraCommand.delete_imagePath(fileNames[i]));
                } else if (CommonUtil.isVideoFile(fileNames[i])){
                    delete_exec = mCameraCommand.deleteOneFileBlock(mCameraCommand.delete_videoPath(fileNames[i]));
                }
                updateProgress(i + 1, fileNames.length);

                if (!delete_exec){
                    error++;
                } else {
                    mDeletedCount ++;
                }

                // Removes the local cache entry keyed by the file's saved path on the camera, so a
                // later file with the same name does not show a stale cached image.
                GalleryThumbnailLoader imageLoader = getThumbnailLoader();
                //try delete cache connected with this file.
                File fileCache = null;
                if (CommonUtil.isPhotoFile(fileNames[i])){
                    fileCache = imageLoader.getFileCache(mCameraCommand.saved_photoPath(fileNames[i]));
                } else if (CommonUtil.isVideoFile(fileNames[i])){
                    fileCache = imageLoader.getFileCache(mCameraCommand.saved_videoPath(fileNames[i]));
                }
                Log.v(TAG, "-----cache file is :" + fileCache);
                if (fileCache != null && !fileCache.delete()){
                    Log.e(TAG, "delete cache failed " + fileCache.toString());
                }
                try {
                    // A short pause between camera requests; an interrupt simply skips the rest of
                    // the pause.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            return error;
        }

        private void updateProgress(int done, int total) {
            publishProgress(done, total);
        }
    }

    private void downloadFromFTP(final List<String> srcFiles, final List<File> destFiles){
        // Gets the FTP client once and reuses it for later downloads and for cancelling.
        if (mFTP == null){
            mFTP = FTP.getInstance();
        }

        // The flag is cleared before the busy check, so a rejected second request also clears a
        // cancel still pending for the running download.
        mCancelFTPDownloader = false;
        if (mFTPDownloader != null && mFTPDownloader.isAlive()){
            Log.e(TAG, "Download FTP is busy!");
            return;
        }
        mFTPDownloader = new Thread(new Runnable() {
            @Override
            public void run() {
                int successCnt = 0;
                int failedCnt = 0;
                // The index pairs srcFiles with destFiles; both lists come from the same filtered
                // selection, so they have the same length and order.
                for (int i=0; i < srcFiles.size(); i++){
                    if (mCancelFTPDownloader){
                        break;
                    }
                    String fileName = srcFiles.get(i);
                    String remotePath = "";
                    if (CommonUtil.isPhotoFile(fileName)){
                        // The camera's FTP layout keeps photos under /photo and videos under
                        // /video; other names are logged and skipped without counting as failures.
                        remotePath = "/photo/" + fileName;
                    } else if (CommonUtil.isVideoFile(fileName)){
                        remotePath = "/video/" + fileName;
                    } else {
                        Log.e(TAG, "Unknown file: " + fileName);
                        continue;
                    }
                    // The file's one-based position in the batch, captured for the progress
                    // message, for example "a.jpg (2/5)".
                    final int number = i+1;
                    String localDstPath = destFiles.get(i).getAbsolutePath();

                    try {
                        boolean downloaded = mFTP.downloadFile(remotePath, localDstPath,
                            new FTP.DownLoadProgressListener() {
                                @Override
                                public void onDownLoadProgress(final String currentStep, final long totalLength, final long currentLength,
                                                               final String filePath) {
                                    if (getActivity() == null){
                                        return;
                                    }

                                    Log.i(TAG, "## onDownLoad: " + currentStep + ", " + currentLength + "/" + totalLength + ", filePath=" + filePath);
                                    // Progress arrives on the worker thread, so dialog updates are
                                    // posted to the UI thread.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (currentStep.equals("FTP_DOWN_LOADING")){
                                                if (mProgressDialog != null){
                                                    int maxProgress;
                                                    int currentProgress;
                                                    // The ProgressDialog takes int values, so sizes are
                                                    // shown in MB above 10 MB, in KB above 10 KB, else
                                                    // in bytes. For example, 26,214,400 bytes gives max
                                                    // 25 MB and 12,000,000 read gives 11, while 500,000
                                                    // bytes gives 488 KB.
                                                    if (totalLength > 10*1024*1024){//10MB
                                                        String format = "%1d/%2d MB";
                                                        mProgressDialog.setProgressNumberFormat(format);
                                                        maxProgress = (int)(totalLength >> 20);
                                                        currentProgress = (int)(currentLength >> 20);
                                                        // Current is capped at max so the bar never
                                                        // overflows when more bytes are reported than the
                                                        // announced length.
                                                        if (currentProgress > maxProgress){
                                                            currentProgress = maxProgress;
                                                        }
                                                    } else if (totalLength > 10*1024){//10KB
                                                        String format = "%1d/%2d KB";
                                                        mProgressDialog.setProgressNumberFormat(format);
                                                        maxProgress = (int)(totalLength >> 10);
                                                        currentProgress = (int)(currentLength >> 10);
                                                        if (currentProgress > maxProgress){
                                                            currentProgress = maxProgress;
                                                        }
                                                    } else {
                                                        String format = "%1d/%2d B";
                                                        mProgressDialog.setProgressNumberFormat(format);
                                                        maxProgress = (int)totalLength;
                                                        currentProgress = (int)currentLength;
                                                        if (currentProgress > maxProgress){
                                                            currentProgress = maxProgress;
                                                        }
                                                    }
                                                    mProgressDialog.setMax(maxProgress);
                                                    mProgressDialog.setProgress(currentProgress);
                                                    String indicator = filePath + " (" + number + "/" + srcFiles.size() + ")";
                                                    mProgressDialog.setMessage(indicator);
                                                    // The dialog is shown here too in case it was not
                                                    // yet showing when the first progress arrived.
                                                    if (!mProgressDialog.isShowing()){
                                                        mProgressDialog.show();
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            });

                        if (downloaded){
                            successCnt++;
                        } else {
                            failedCnt++;
                        }
                    } catch (Exception e) {
                        // A file whose download throws counts as a failure.
                        e.printStackTrace();
                        failedCnt++;
                    }
                }
                // Copied into final locals so the UI runnable can read the counts.
                final int cnt = successCnt;
                final int failed = failedCnt;
                // If the fragment is detached by the end, no result is shown and the dialog is
                // left as is.
                final Activity activity = getActivity();
                if (activity == null){
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressDialog != null && mProgressDialog.isShowing()){
                            mProgressDialog.setProgress(mProgressDialog.getMax());
                            mProgressDialog.dismiss();
                        }

                        // Cancel is reported as the number of files finished before stopping, and
                        // the flag is cleared so the next download starts clean.
                        if (mCancelFTPDownloader){
                            mCancelFTPDownloader = false;
                            CommonUtil.showToastDontStack(getActivity(),
                                    getResources().getString(R.string.gallery_operate_cancelled, cnt,
                                            getResources().getString(R.string.gallery_downloaded)));
                        } else {
                            if (failed > 0){
                                CommonUtil.showToastDontStack(getActivity(), getResources().
                                                getString(R.string.gallery_download_result, srcFiles.size(), failed),
                                        Toast.LENGTH_LONG);
                            } else {
                                CommonUtil.showToastDontStack(getActivity(),
                                        getResources().getString(R.string.gallery_operate_completed));
                            }
                        }

                        // Scans the files in mDestinations, which onActionBarItemClicked set
                        // before the download began.
                        MediaScannerConnection.scanFile(getActivity(), genDestinationsPath(), null, null);
                        exitActionMode();
                    }
                });
            }
        });
        mFTPDownloader.start();

        // The dialog is built after the thread starts; the progress handler checks for a null
        // dialog and shows it if it is hidden.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Stops the loop before the next file and asks the FTP client to abort the current
                // transfer, then waits up to two seconds on the UI thread for the worker to end.
                mCancelFTPDownloader = true;
                if (mFTP != null){
                    mFTP.cancelDownload();
                }
                try {
                    mFTPDownloader.join(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Dropping the reference lets a new download start even if the worker has not
                // ended within the wait.
                mFTPDownloader = null;
            }
        });
        mProgressDialog.setMessage(getResources().
            getString(R.string.menu_download));
        // Starts at 0 of 1 until the first progress callback sets real units.
        mProgressDialog.setMax(1);
        mProgressDialog.setProgress(0);
        mProgressDialog.show();
    }

    private void downloadFromHTTP(List<String> urls, List<File> files){
        mDownloader = new Downloader(mDownloaderListener);

        // The Downloader reports back through mDownloaderListener and can look up a locally cached
        // copy of a URL through mCacheGetter.
        mDownloader.download(urls, files, mCacheGetter);
    }

    /**
     * Lets the Downloader ask the big image loader, whose cache folder is set in onCreate, for a
     * cached file matching a URL.
     */
    private Downloader.CacheGetter mCacheGetter = new Downloader.CacheGetter(){

        @Override
        public File getCache(String url) {
            return mBigImageLoader.getCache(url);
        }
    };

    private String[]  genDestinationsPath() {
        // Null when no download has run yet.
        if (mDestinations == null){
            return null;
        }

        String[] destinationsPath = new String[mDestinations.size()];
        for(int i=0; i< destinationsPath.length; i++){
            destinationsPath[i] = mDestinations.get(i).getAbsolutePath();
        }

        return destinationsPath;
    }

    /**
     * Maps each remaining name to the camera's saved photo or video path, in the same order as the
     * destination files.
     */
    private List<String> prepareFullUrl(List<String> selected){
        ArrayList<String> urls = new ArrayList<String>();
        for (String filename : selected){
            String url = "";
            if (CommonUtil.isPhotoFile(filename)){
                url = mCameraCommand.saved_photoPath(filename);
            } else if (CommonUtil.isVideoFile(filename)){
                url = mCameraCommand.saved_videoPath(filename);
            } else {
                Log.e(TAG, "should not happen!!!");
                selected.remove(filename);
                continue;
            }

            urls.add(url);
        }
        return urls;
    }

    /**
     * Builds one destination file per name in the photo or video save folder, creating the folder
     * when missing. Names with an unknown extension, a folder that cannot be made, or a path that
     * resolves outside the folder are removed from selected through the iterator, which keeps
     * selected and the returned list the same length and order.
     */
    private List<File> prepareDestinationFile(List<String> selected){
        ArrayList<File> files = new ArrayList<File>();
        Iterator<String> iterator = selected.iterator();
        while (iterator.hasNext()){
            String filename = iterator.next();
            String dir = "";
            if (CommonUtil.isPhotoFile(filename)){
                dir = GalleryFileManager.getSaveImagePath();
            } else if (CommonUtil.isVideoFile(filename)){
                dir = GalleryFileManager.getSaveVideoPath();
            } else {
                Log.e(TAG, "unknown file extension,url:" + filename);
                iterator.remove();
                continue;
            }

            File dest_dir = new File(dir);
            if (!dest_dir.exists()){
                if (!dest_dir.mkdirs()) {
                    Log.e(TAG, "can't create dir" + dest_dir.getAbsolutePath());
                    iterator.remove();
                    continue;
                }
            }

            File file = new File(dest_dir, filename);
            // For example, "../x.jpg" would resolve to the parent of the save folder and is
            // dropped.
            if (!isInsideDir(dest_dir, file)) {
                Log.e(TAG, "invalid file name:" + filename);
                iterator.remove();
                continue;
            }
            files.add(file);
        }

        return files;
    }

    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved before the check;
     * any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            // The trailing separator stops a sibling folder with a matching prefix, such as
            // "photos2" against "photos", from passing the prefix check.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
