// Stand-in for ijkplayer's IjkMediaPlayer (a native video decoder and renderer, not rebuilt): it
// keeps the player's states without decoding anything. prepareAsync needs a data source and
// reports onPrepared on the main looper, after which the player counts as playing when the
// "start-on-prepared" option is set; stop, reset and release end playback. No frames, completion
// or errors are ever reported.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;

import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Long> mPlayerOptions = new HashMap<>();
    private OnPreparedListener mOnPreparedListener;
    private String mDataSource;
    private boolean mPlaying;
    private boolean mReleased;

    private final Runnable mPrepared = new Runnable() {
        @Override
        public void run() {
            Long startOnPrepared = mPlayerOptions.get("start-on-prepared");
            mPlaying = startOnPrepared != null && startOnPrepared != 0;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
            }
        }
    };

    public void setOption(int category, String name, long value) {
        if (category == OPT_CATEGORY_PLAYER) {
            mPlayerOptions.put(name, value);
        }
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
    }

    public void setOnFrameListener(OnFrameListener listener) {
    }

    public void enable_nv21_notify(boolean enable) {
    }

    public void draw_by_user(boolean enable) {
    }

    public void setDisplay(SurfaceHolder holder) {
    }

    public void setDataSource(String path) throws IOException {
        if (mReleased || mDataSource != null) {
            throw new IllegalStateException("data source can be set once, before release");
        }
        mDataSource = path;
    }

    public void prepareAsync() {
        if (mReleased || mDataSource == null) {
            throw new IllegalStateException("no data source");
        }
        mHandler.removeCallbacks(mPrepared);
        mHandler.post(mPrepared);
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void stop() {
        mHandler.removeCallbacks(mPrepared);
        mPlaying = false;
    }

    public void reset() {
        stop();
        mDataSource = null;
    }

    public void release() {
        reset();
        mReleased = true;
    }
}
