package com.dalrorio.rtvplayer;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Live video player. Players report their events through the VideoEventCallback set with
 * setVideoEventCallback, which must be set before playback starts.
 */
public abstract class RTVPlayer {

    protected VideoEventCallback mVideoEventCallback;

    /**
     * Type 3 gives the ijkplayer-backed player and any other type a player that never plays. Each
     * call makes a new player.
     */
    public static RTVPlayer getPlayer(int type) {
        if (type == 3) {
            return new IJK();
        }
        return new DummyPlayer();
    }

    public abstract void init(Context ctx, int player_type, boolean ffmpeg_open);

    public abstract void deinit();

    public abstract void setSurfaceView(SurfaceView player_view);

    public abstract void setVideoLocation(String strLocation);

    public abstract boolean play();

    public abstract boolean play(String strLocation);

    public abstract void stop();

    public abstract boolean isPlaying();

    public abstract int startRecord(String data);

    public abstract int stopRecord();

    public abstract boolean isRecording();

    public abstract boolean canRecord();

    public abstract int snapShot(int what_take, String dir, int w, int h);

    public abstract void enable_nv21_notify(boolean enable);

    public abstract void draw_by_user(boolean enable);

    public void setVideoEventCallback(VideoEventCallback callback) {
        mVideoEventCallback = callback;
    }

    public interface VideoEventCallback {
        void onPlayerSurfaceCreated(SurfaceHolder holder);

        void onPlayerSurfaceChanged(SurfaceHolder holder, int format, int width, int height);

        void onPlayerSurfaceDestroyed(SurfaceHolder holder);

        void onPlayerEncounteredError();

        void onPlayerPlaying();

        void onPlayerEndReached();

        void onPlayerStopped();

        void onPlayerSnapshotTaken();

        void onPlayerRecordableChanged();

        void onPlayerPlayerRecordingFinished();

        void onFrame(int width, int height, byte[] buffer);
    }
}
