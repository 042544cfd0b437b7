/*
 * Keeps downloaded web content as files named by the MD5 of their URL under a webcache folder of a
 * root path, and answers lookups for them. Config files go through a Volley queue and are written
 * in one piece on response, while other files go through a Downloader whose running instance is
 * kept in mFileCachingList keyed by URL. That map lets a repeated cacheFile call reattach to the
 * running download and makes getCache ignore a file still being written; InternalWebCacheListener
 * clears entries on finish or cancel before passing the event on.
 */
package com.dalrorio.utils.net;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dalrorio.utils.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class WebCache {
  private static final String TAG = "WebCache";

  private RequestQueue mQueue;
  /**
   * Created on the first getInstance call; later calls return it and ignore the context they pass.
   */
  static private WebCache mInstance;
  private static final String WEBCACHE = "webcache";

  private String mRootPath = Environment.getExternalStorageDirectory().getPath() + "/"
      + "dalrorio"
      + "/";
  /**
   * URL to the Downloader still fetching it; entries are added only in cacheFile and removed only
   * by cleanUpCachingList.
   */
  private HashMap<String, Downloader> mFileCachingList = new HashMap<String, Downloader>();

  private WebCache(Context context) {
    mQueue = Volley.newRequestQueue(context);
  }

  static public WebCache getInstance(Context context) {
    if (mInstance == null) {
      mInstance = new WebCache(context);
    }
    return mInstance;
  }

  /**
   * genCacheFileName and getCache append webcache straight after this value, while the directory
   * helpers insert a separator, so both name the same folder only when the path ends with one, as
   * the default does.
   */
  public void setRootPath(String path) {
    mRootPath = path;
  }

  public interface onConfigCacheCompleteListener {
    public void onSuccess(File file);

    public void onFail(String url, String error);
  }

  /**
   * The listener must not be null and gets one callback per request; on success the cache file for
   * url is overwritten in a single write.
   */
  public void cacheConfig(final String url, final onConfigCacheCompleteListener listener) {
    RawDataRequest request = new RawDataRequest(url, new Response.Listener<byte[]>() {
      @Override
      public void onResponse(byte[] data) {
        try {
          String filename = genCacheFileName(url);
          if (filename != null) {
            // Try-with-resources closes the stream before the File is handed out, so onSuccess
            // sees complete content; Volley delivers this callback on the main thread by default,
            // so the write runs there.
            try (FileOutputStream fos = new FileOutputStream(filename)) {
              fos.write(data);
              fos.flush();
            }

            File file = new File(filename);
            listener.onSuccess(file);
          } else {
            listener.onFail(url, "not support filename:" + url);
          }
        } catch (IOException e) {
          listener.onFail(url, e.getMessage());
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // A status code is reported only when the server answered; failures without a
        // networkResponse are reported through the error's text instead.
        if (error == null) {
          listener.onFail(url, "null");
        } else if (error.networkResponse == null) {
          listener.onFail(url, "rsp null :" + error.toString());
        } else {
          listener.onFail(url, String.valueOf(error.networkResponse.statusCode));

        }
      }
    });
    mQueue.add(request);
  }

  public void cacheFile(String url, Downloader.DownloaderListener listener) {
    InternalWebCacheListener internalListener = new InternalWebCacheListener(listener);

    // A download already running for this URL gets the new listener attached and no second
    // download starts.
    if (mFileCachingList.containsKey(url)) {
      Log.d(TAG, "in caching,resuming");
      mFileCachingList.get(url).setDownloadListener(internalListener);
      return;
    }

    Downloader downloader = new Downloader(internalListener);
    String filename = genCacheFileName(url);
    // Returns without any callback to the listener and without adding a map entry.
    if (filename == null) {
      Log.e(TAG, "not supported filename:" + url);
      return;
    }

    // Registered before the download starts so getCache returns null for this URL while the file
    // is partial.
    mFileCachingList.put(url, downloader);

    ArrayList<String> urls = new ArrayList<String>();
    ArrayList<File> files = new ArrayList<File>();
    urls.add(url);
    files.add(new File(filename));
    downloader.download(urls, files, null);
  }

  /**
   * Builds the same path as genCacheFileName but creates no folders; a URL listed as downloading
   * always gives null.
   */
  public File getCache(String url) {
    if (mFileCachingList.containsKey(url))
      return null;

    final String fileName = CommonUtil.getMD5Str(url);
    final String filePath = mRootPath + WEBCACHE + File.separator + fileName;

    if (fileName != null) {
      File file = new File(filePath);
      if (file.exists()) {
        return file;
      }
    }

    return null;
  }

  private String genCacheFileName(String url) {
    ensureCacheDir();
    final String fileName = CommonUtil.getMD5Str(url);

    if (fileName != null) {
      return mRootPath + WEBCACHE + File.separator + fileName;
    }

    return null;
  }

  private void ensureCacheDir() {
    File dir = new File(mRootPath + File.separator + WEBCACHE);
    if (!dir.exists()) {
      // A failure is only logged; the later write then throws an IOException, which cacheConfig
      // reports through onFail.
      if (!dir.mkdirs()) {
        Log.e(TAG, "create cache dir fail");
      }
    }
  }

  /**
   * The folder is returned whether or not mkdirs succeeded, so callers may get one that does not
   * exist.
   */
  public File getVideoCacheDir() {
    ensureCacheDir();

    File dir = new File(mRootPath + File.separator + WEBCACHE + File.separator + "videos");
    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        Log.e(TAG, "create video cache dir failed");
      }
    }

    return dir;
  }

  /**
   * Deletes the whole webcache tree, videos folder included; mFileCachingList is left untouched.
   */
  public void clearCache() {
    File root = new File(mRootPath + File.separator + WEBCACHE);
    CommonUtil.deleteDir(root);
  }

  public long size() {
    File dir = new File(mRootPath + File.separator + WEBCACHE);
    return CommonUtil.calculateFolderSize(dir);
  }

  /**
   * Each callback runs the default behaviour first, then forwards the same event to the caller's
   * listener, which must not be null.
   */
  private class InternalWebCacheListener extends Downloader.DefaultDownloadListener {
    private Downloader.DownloaderListener mExternalListener;

    public InternalWebCacheListener(Downloader.DownloaderListener listener) {
      super();
      mExternalListener = listener;
    }

    @Override
    public void onReadyToStart() {
      super.onReadyToStart();
      mExternalListener.onReadyToStart();
    }

    @Override
    public void onUpdate(Downloader.DownloadProgress progress) {
      super.onUpdate(progress);
      mExternalListener.onUpdate(progress);
    }

    @Override
    public void onFinished(Downloader.DownloadResult result) {
      super.onFinished(result);
      // Cleanup runs before forwarding, so the map is already updated when the caller's listener
      // runs.
      cleanUpCachingList(result);
      mExternalListener.onFinished(result);
    }

    @Override
    public void onCancelled(Downloader.DownloadResult result) {
      super.onCancelled(result);
      cleanUpCachingList(result);
      mExternalListener.onCancelled(result);
    }

    /**
     * Removes any map entry whose key equals one of the result's filenames; names with no entry
     * are skipped.
     */
    private void cleanUpCachingList(Downloader.DownloadResult result) {
      for (int i = 0; i < result.filenames.size(); i++) {
        if (mFileCachingList.containsKey(result.filenames.get(i))) {
          mFileCachingList.remove(result.filenames.get(i));
        }
      }
    }
  }
}
