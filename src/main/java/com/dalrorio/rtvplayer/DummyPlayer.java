/*
 * RTVPlayer that plays, records and snapshots nothing: every operation returns at once, every
 * boolean query reports false and every int operation reports 0. It keeps no surface, location or
 * frame flag. Code that needs an RTVPlayer can run with it and show no video.
 */
package com.dalrorio.rtvplayer;

import android.content.Context;
import android.view.SurfaceView;

public class DummyPlayer extends RTVPlayer {

    @Override
    public int startRecord(String data) {
        return 0;
    }

    @Override
    public int stopRecord() {
        return 0;
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public int snapShot(int what_take, String dir, int w, int h) {
        return 0;
    }

    @Override
    public void init(Context ctx, int player_type, boolean ffmpeg_open) {

    }

    @Override
    public void deinit() {

    }

    @Override
    public void setSurfaceView(SurfaceView player_view) {

    }

    @Override
    public void setVideoLocation(String strLocation) {

    }

    /**
     * Both play overloads return false, so callers always see playback as not started.
     */
    @Override
    public boolean play() {
        return false;
    }

    @Override
    public boolean play(String strLocation) {
        return false;
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean canRecord() {
        return false;
    }

    @Override
    public void enable_nv21_notify(boolean enable) {

    }

    @Override
    public void draw_by_user(boolean enable) {

    }
}
