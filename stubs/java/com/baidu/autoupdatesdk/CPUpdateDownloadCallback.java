/*
 * Stand-in for the Baidu app-update SDK's download callback (see BDAutoUpdateSDK).
 */
package com.baidu.autoupdatesdk;

public interface CPUpdateDownloadCallback {
    void onDownloadComplete(String savePath);

    void onStart();

    void onPercent(int percent, long rcvLen, long fileSize);

    void onStop();

    void onFail(Throwable error, String content);
}
