/*
 * No-op RTVPlayer.VideoEventCallback in which every method has an empty body. An instance can be
 * passed wherever events must be accepted but none need handling. A subclass can override only the
 * events it cares about.
 */
package com.dalrorio.rtvplayer;

import android.view.SurfaceHolder;

public class DefaultVideoEventCallback implements RTVPlayer.VideoEventCallback {

    @Override
    public void onPlayerSurfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void onPlayerSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void onPlayerSurfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void onPlayerEncounteredError() {

    }

    @Override
    public void onPlayerPlaying() {

    }

    @Override
    public void onPlayerEndReached() {

    }

    @Override
    public void onPlayerStopped() {

    }

    @Override
    public void onPlayerSnapshotTaken() {

    }

    @Override
    public void onPlayerRecordableChanged() {

    }

    @Override
    public void onPlayerPlayerRecordingFinished() {

    }

    /**
     * Frame size and data arriving here are dropped.
     */
    @Override
    public void onFrame(int width, int height, byte[] buffer) {

    }
}
