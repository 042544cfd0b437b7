package com.dalrorio.update;

/**
 * What a WifiUpdateProcess tells the screen that runs it.
 */
public interface UpdateCallback {
    void onPrepared(String message);

    void onProgress();

    void onProgressMessageChanged(String message);

    void onFinished(String message);
}
