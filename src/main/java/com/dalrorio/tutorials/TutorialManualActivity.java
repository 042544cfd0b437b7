/*
 * Displays a PDF named by the launching intent's data URI, preferring a copy already held in
 * WebCache and otherwise downloading it into that cache first. onCreate tries showCachedPdf, and
 * on a miss with connectivity it shows the circular progress bar and starts cacheFile with
 * downloadListener. That listener's onUpdate drives the bar, and onFinished retries showCachedPdf.
 * Without connectivity, a dialog explains the problem and closes the activity.
 */
package com.dalrorio.tutorials;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.dalrorio.airselfie2.R;
import com.dalrorio.utils.CommonUtil;
import com.dalrorio.utils.net.Downloader;
import com.dalrorio.utils.net.WebCache;
import com.dalrorio.widget.NumberCircleProgressBar;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;

public class TutorialManualActivity extends Activity {
    /**
     * Both views are assigned in onCreate only after the URI check passes, and the listener
     * callbacks rely on them being set by then.
     */
    private PDFView pdfView;
    private NumberCircleProgressBar circleProgressBar;


    // Shows download progress and opens the PDF once it has been cached.
    private Downloader.DefaultDownloadListener downloadListener = new Downloader.DefaultDownloadListener() {

        @Override
        public void onUpdate(Downloader.DownloadProgress progress) {
            circleProgressBar.setProgress((int) progress.percent);
        }

        @Override
        public void onFinished(Downloader.DownloadResult result) {
            circleProgressBar.setVisibility(View.INVISIBLE);
            // The intent URI is read again here so the cached-file lookup uses the same key string
            // passed to cacheFile.
            Uri uri = getIntent().getData();
            // A failed download leaves no cached copy; the user is told and the screen closes.
            if (!showCachedPdf(uri.toString())) {
                CommonUtil.showToastDontStack(TutorialManualActivity.this, R.string.str_operation_failure);
                finish();
            }
        }
    };

    /**
     * Looks up url in WebCache and, if a file comes back, loads it into pdfView with annotation
     * rendering and a scroll handle, then returns true. A null lookup returns false so the caller
     * decides whether to download or give up.
     */
    private boolean showCachedPdf(String url) {
        File pdf = WebCache.getInstance(this).getCache(url);
        if (pdf != null) {
            pdfView.fromFile(pdf).enableAnnotationRendering(true).scrollHandle(new DefaultScrollHandle(this)).load();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_manual);

        Uri uri = getIntent().getData();
        // With no data URI there is nothing to show, and the early return stops before any view
        // lookup or cache access.
        if (uri == null) {
            Log.e("TutorialManualActivity", "no pdf specify");
            finish();
            return;
        }
        circleProgressBar = findViewById(R.id.circle_progressbar);
        pdfView = findViewById(R.id.pdfView);

        // The same WebCache instance serves the lookup inside showCachedPdf and the cacheFile
        // call, so the downloaded file is found under the same URL key.
        WebCache downloader = WebCache.getInstance(this);
        boolean cached = showCachedPdf(uri.toString());
        if (!cached) {
            if (CommonUtil.isInternetAvailable(this)) {
                // The bar is shown and reset to 0 before the download starts, so no stale value
                // appears, and onFinished hides it again.
                circleProgressBar.setVisibility(View.VISIBLE);
                circleProgressBar.setProgress(0);
                downloader.cacheFile(uri.toString(), downloadListener);
            } else {
                // Both pressing OK and cancelling (for example with back) finish the activity, so
                // the user is never left on an empty viewer.
                AlertDialog alertDialog = new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert).
                        setMessage(R.string.hint_no_internet).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                finish();
                            }
                        }).create();
                alertDialog.show();
            }
        }
    }


}
