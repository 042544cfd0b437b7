/*
 * Shows one PDF given as the intent's data URI. An android.resource URI opens the raw resource
 * whose id is its last path segment, and any other URI opens WebCache's cached file. When neither
 * can be loaded, the file is downloaded with a progress circle and loaded when the download
 * finishes. Offline, a dialog explains and the screen closes.
 */
package com.dalrorio.tutorials;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dalrorio.airselfie2.R;
import com.dalrorio.utils.CommonUtil;
import com.dalrorio.utils.net.Downloader;
import com.dalrorio.utils.net.WebCache;
import com.dalrorio.widget.NumberCircleProgressBar;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;

public class TutorialPdfActivity extends Activity  {
    private static final String TAG = "TutorialPdfActivity";
    private PDFView mPdfView;
    private NumberCircleProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_pdf);
        // Without a URI there is nothing to show, so the activity ends before any views are looked
        // up.
        Uri uri = getIntent().getData();
        if (uri == null) {
            Log.e(TAG, "no pdf specify");
            finish();
            return;
        }
        mProgressBar = findViewById(R.id.circle_progressbar);
        mPdfView= findViewById(R.id.pdfView);
        // Any false result, whether from a missing cache file or an unusable resource id, takes
        // the download or offline path below.
        if(!loadPDF(uri.toString())){
            if (CommonUtil.isInternetAvailable(this)) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(0);
                WebCache.getInstance(this).cacheFile(uri.toString(), mDownloadListener);
            } else {
                // Both OK and cancel close the activity, since nothing can be shown without a
                // connection.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
                builder.setMessage(R.string.hint_no_internet)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .create().show();
            }
        }
    }

    private boolean loadPDF(String path){
        if (isInternalUri(path)) {
            Uri uri = Uri.parse(path);
            int resid = -1;
            try {
                resid = Integer.parseInt(uri.getLastPathSegment());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (resid > 0) {
                mPdfView.fromStream(getResources().openRawResource(resid))
                        .enableAnnotationRendering(true)
                        .scrollHandle(new DefaultScrollHandle(this))
                        .load();
                return true;
            } else {
                return false;
            }
        } else {
            File cache = WebCache.getInstance(this).getCache(path);
            if (cache != null) {
                mPdfView.fromFile(cache)
                        .enableAnnotationRendering(true)
                        .scrollHandle(new DefaultScrollHandle(this))
                        .load();
                return true;
            }
        }
        return false;
    }

    /**
     * A null value or any other scheme counts as not internal.
     */
    private boolean isInternalUri(String uri) {
        if (uri != null) {
            String reg = ContentResolver.SCHEME_ANDROID_RESOURCE + "://";
            if (uri.startsWith(reg)) {
                return true;
            }
        }
        return false;
    }

    private Downloader.DefaultDownloadListener mDownloadListener = new Downloader.DefaultDownloadListener() {
        @Override
        public void onUpdate(Downloader.DownloadProgress progress) {
            // The percent value is truncated to an int for the progress circle.
            mProgressBar.setProgress((int) progress.percent);
        }

        @Override
        public void onFinished(Downloader.DownloadResult result) {
            mProgressBar.setVisibility(View.INVISIBLE);
            Uri uri = getIntent().getData();
            // A failed download leaves no cached copy; the user is told and the screen closes.
            if (!loadPDF(uri.toString())) {
                CommonUtil.showToastDontStack(TutorialPdfActivity.this, R.string.str_operation_failure);
                finish();
            }
        }
    };
}
