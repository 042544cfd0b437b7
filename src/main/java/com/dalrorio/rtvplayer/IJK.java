/*
 * Wraps an IjkMediaPlayer as an RTVPlayer: init creates and configures the player and deinit
 * resets and releases it. Most public methods call ensureInteralPlayer first, so the player is
 * recreated on demand after a release. play needs a surface holder from setSurfaceView or a
 * surface callback; a changed location makes play rebuild the player through resetIJK with the new
 * data source before prepareAsync. The class registers itself as surface callback and as error,
 * completion, prepared and frame listener, and forwards these events to mVideoEventCallback.
 * Recording and snapshots are unsupported and return -1 or false.
 */
package com.dalrorio.rtvplayer;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

class IJK extends RTVPlayer
        implements SurfaceHolder.Callback,
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnFrameListener{

    private static final String TAG = "IJK";
    private IjkMediaPlayer ijkMediaPlayer;
    /**
     * Set by setSurfaceView and the surface callbacks, cleared in surfaceDestroyed; play refuses
     * to start while it is null.
     */
    private SurfaceHolder mSurfaceHolder;
    private String mVideoLocation;
    /**
     * True when the last setVideoLocation or play(String) gave a location different from the
     * stored one; play then rebuilds the player and sets the new data source.
     */
    private boolean mVideoLocationChanged = false;
    /**
     * Frame-output flags are kept here and applied in init, because resetIJK and
     * ensureInteralPlayer replace the player instance.
     */
    private boolean enable_nv21 = false;
    private boolean enable_rgba = false;

    @Override
    public int startRecord(String data) {
        return -1;
    }

    @Override
    public int stopRecord() {
        return -1;
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public int snapShot(int what_take, String dir, int w, int h) {
        return -1;
    }

    @Override
    public void init(Context ctx, int player_type, boolean ffmpeg_open) {
        init();
    }

    public void init() {
        // Creates a new instance without releasing an existing one, so resetIJK calls deinit
        // first.
        ijkMediaPlayer = new IjkMediaPlayer();
        // overlay pixel format RV32
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", 842225234L);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 10);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        ijkMediaPlayer.setOnErrorListener(this);
        ijkMediaPlayer.setOnCompletionListener(this);
        ijkMediaPlayer.setOnPreparedListener(this);
        ijkMediaPlayer.setOnFrameListener(this);
        ijkMediaPlayer.enable_nv21_notify(enable_nv21);
        ijkMediaPlayer.draw_by_user(enable_rgba);
    }

    @Override
    public void deinit() {
        if (ijkMediaPlayer != null) {
            // The field is set to null afterwards so that ensureInteralPlayer knows to create a
            // new player.
            ijkMediaPlayer.reset();
            ijkMediaPlayer.release();
            ijkMediaPlayer = null;
        }
    }

    private void ensureInteralPlayer() {
        if (ijkMediaPlayer == null)
            init();
    }

    @Override
    public void setSurfaceView(SurfaceView playerView) {
        ensureInteralPlayer();
        if (playerView == null) {
            Log.e(TAG, "no surface view was assgined");
            return;
        }

        SurfaceHolder surfaceHolder = playerView.getHolder();
        // With this class registered, later surface creation, change or destruction updates
        // mSurfaceHolder and the player.
        surfaceHolder.addCallback(this);
        ijkMediaPlayer.setDisplay(surfaceHolder);
        mSurfaceHolder = surfaceHolder;
    }

    @Override
    public void setVideoLocation(String strLocation) {
        if (strLocation == null) {
            Log.e(TAG, "Video Location can not be null");
            return;
        }

        // A null mVideoLocation never equals a non-null string, so the first location always
        // counts as changed.
        if (!strLocation.equals(mVideoLocation)) {
            mVideoLocation = strLocation;
            mVideoLocationChanged = true;
        } else {
            mVideoLocationChanged = false;
        }
    }

    @Override
    public boolean play() {
        ensureInteralPlayer();
        // An already playing player is not prepared a second time.
        if (ijkMediaPlayer.isPlaying()) {
            Log.e(TAG, "I'm playing already");
            return false;
        }
        if (mSurfaceHolder == null) {
            Log.e(TAG, "set SurfaceView before call play");
            return false;
        }
        // When the location is unchanged, the current player is prepared again with its existing
        // data source.
        if (mVideoLocationChanged) {
            if (!resetIJK())
                return false;
        }

        // The display is set again here because resetIJK may have created a fresh player that has
        // no display.
        ijkMediaPlayer.setDisplay(mSurfaceHolder);
        try {
            // prepareAsync returns at once; onPrepared later forwards onPlayerPlaying to the
            // callback.
            ijkMediaPlayer.prepareAsync();
        } catch (IllegalStateException ex) {
            Log.d(TAG, "player in illegal state, reset and retry");
            if (resetIJK()) {
                ijkMediaPlayer.setDisplay(mSurfaceHolder);
                ijkMediaPlayer.prepareAsync();
            } else {
                return false;
            }
        }

        // true means preparation started, not that playback has begun.
        return true;
    }

    @Override
    public boolean play(String strLocation) {
        ensureInteralPlayer();
        if (strLocation == null) {
            Log.e(TAG, "Video Location can not be null");
            return false;
        }

        if (!strLocation.equals(mVideoLocation)) {
            mVideoLocation = strLocation;
            mVideoLocationChanged = true;
        } else {
            mVideoLocationChanged = false;
        }
        // play() does every other check and decides whether the player is reset.
        return play();
    }

    @Override
    public void stop() {
        ensureInteralPlayer();
        if (ijkMediaPlayer.isPlaying()) {
            ijkMediaPlayer.stop();
            mVideoEventCallback.onPlayerStopped();
        } else {
            Log.i(TAG, "player has been alrady stopped");
        }
    }

    @Override
    public boolean isPlaying() {
        ensureInteralPlayer();
        return ijkMediaPlayer.isPlaying();
    }

    @Override
    public boolean canRecord() {
        return false;
    }

    @Override
    public void enable_nv21_notify(boolean enable) {
        Log.i(TAG, "enable nv21 :" + enable);
        // without a player the flag is applied on the next init()
        if (ijkMediaPlayer != null) {
            ijkMediaPlayer.enable_nv21_notify(enable);
        }
        enable_nv21 = enable;
    }

    @Override
    public void draw_by_user(boolean enable) {
        Log.i(TAG, "enable rgba :" + enable);
        // without a player the flag is applied on the next init()
        if (ijkMediaPlayer != null) {
            ijkMediaPlayer.draw_by_user(enable);
        }
        enable_rgba = enable;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each surface event stores the holder and rebinds it, first creating a player if deinit
        // removed it.
        mSurfaceHolder = holder;
        ensureInteralPlayer();
        ijkMediaPlayer.setDisplay(mSurfaceHolder);
        if (mVideoEventCallback != null) {
            mVideoEventCallback.onPlayerSurfaceCreated(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mSurfaceHolder = holder;
        ensureInteralPlayer();
        ijkMediaPlayer.setDisplay(mSurfaceHolder);
        if (mVideoEventCallback != null) {
            mVideoEventCallback.onPlayerSurfaceChanged(holder, format, width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the whole player; until a new surface arrives, play fails on the null holder.
        mSurfaceHolder = null;
        deinit();
        if (mVideoEventCallback != null) {
            mVideoEventCallback.onPlayerSurfaceDestroyed(holder);
        }
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        mVideoEventCallback.onPlayerEncounteredError();
        return false;
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        mVideoEventCallback.onPlayerEndReached();
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        mVideoEventCallback.onPlayerPlaying();
    }

    /**
     * Replaces the player with a fresh one and sets mVideoLocation as its data source. If that
     * fails, it logs and returns false, and the new player is left without a source.
     */
    private boolean resetIJK() {
        deinit();
        init();
        try {
            ijkMediaPlayer.setDataSource(mVideoLocation);
        } catch (IOException | IllegalArgumentException  | IllegalStateException ex) {
            Log.e(TAG, "fail to open video location:" + ex.getMessage());
            return false;
        }

        return true;
    }

    @Override
    public void onFrame(IMediaPlayer iMediaPlayer, int width, int height, byte[] data) {
        if (mVideoEventCallback != null) {
            mVideoEventCallback.onFrame(width, height, data);
        }
    }
}
