/*
 * Keeps a single instance that passes TCP send and receive calls to native methods, guarded by a
 * running flag that init sets and deinit clears.
 */
package com.dalrorio.network;

import android.content.Context;

public class TCPClient {
    private static TCPClient sInstance = null;

    private Context mContext = null;
    private boolean mRunning;
    private boolean mRegTag;

    private TCPClient() {

    }

    public static TCPClient getsInstance() {
        if (sInstance == null) {
            sInstance = new TCPClient();
        }
        return sInstance;
    }

    public void init(Context context) {
        tcp_init();
        mContext = context;
        mRunning = true;
    }

    public void deinit() {
        tcp_deinit();
        mContext = null;
        mRunning = false;
    }

    /**
     * Returns null unless init has run since the last deinit.
     */
    public String receive() {
        if (mRunning) {
            return tcp_recv();
        } else {
            return null;
        }
    }

    /**
     * Returns -1 unless init has run since the last deinit.
     */
    public int send(String buffer) {
        if (mRunning) {
            return tcp_send(buffer);
        } else {
            return -1;
        }
    }

    private native void tcp_init();
    private native void tcp_deinit();
    private native int tcp_send(String buffer);
    private native String tcp_recv();
}
