/*
 * show pops the bar up in a PopupWindow at the bottom of the anchor, restarts a progress tick that
 * repeats once a second on the main-thread Handler, and schedules a fade-out. hide removes both
 * callbacks and dismisses the window. mShowing, mDragging and the adapter are shared by the
 * button, the seek listener and the tick, so setMediaPlayer must be called before show or any
 * touch.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalrorio.utils.CommonUtil;

/**
 * Play/pause button, position, seek bar and duration in a bar along the bottom of the anchor view.
 * It drives the player only through MediaControllerAdapter and hides itself after a timeout.
 */
public class MediaController extends LinearLayout {
    private static final int DEFAULT_TIMEOUT = 3000;

    public interface MediaPlayerControl {
        void start();

        void pause();

        long getDuration();

        long getCurrentPosition();

        void seekTo(long pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();
    }

    /**
     * Bound to the main looper, so the tick and the fade-out run on the UI thread, where the views
     * are changed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PopupWindow mWindow;
    private final ImageButton mPauseButton;
    private final TextView mCurrentTime;
    private final TextView mEndTime;
    private final SeekBar mProgress;
    private MediaControllerAdapter mPlayer;
    private View mAnchor;
    private boolean mShowing;
    private boolean mDragging;

    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // The tick stops reposting once the bar is hidden, a drag is in progress or playback
            // stops; show, including the one at a drag's end, starts it again.
            if (mShowing && !mDragging && mPlayer.isPlaying()) {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    public MediaController(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xCC000000);
        mPauseButton = new ImageButton(context);
        mPauseButton.setBackgroundColor(Color.TRANSPARENT);
        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                } else {
                    mPlayer.start();
                }
                show(DEFAULT_TIMEOUT);
            }
        });
        mCurrentTime = timeView(context);
        mEndTime = timeView(context);
        mProgress = new SeekBar(context);
        mProgress.setMax(1000);
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // show(0) keeps the bar up with no fade-out for as long as the finger is on the
                // seek bar.
                show(0);
                // While this is set, updateProgress leaves the thumb where the finger puts it and
                // the tick does not repost.
                mDragging = true;
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Casting to long before multiplying avoids int overflow on long media: step
                    // 500 of a 7,200,000 ms clip gives 3,600,000 ms, but 7,200,000 × 500 would
                    // exceed the int range.
                    mPlayer.seekTo((long) mPlayer.getDuration() * progress / 1000);
                    updateProgress();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                mDragging = false;
                show(DEFAULT_TIMEOUT);
            }
        });
        addView(mPauseButton);
        addView(mCurrentTime);
        addView(mProgress, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(mEndTime);
        mWindow = new PopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static TextView timeView(Context context) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setPadding(8, 0, 8, 0);
        return view;
    }

    public void setAnchorView(View view) {
        mAnchor = view;
    }

    public void setMediaPlayer(android.widget.MediaController.MediaPlayerControl player) {
        mPlayer = new MediaControllerAdapter(player);
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Stays up for timeout ms, or until hide() when timeout is 0.
     */
    public void show(int timeout) {
        // The window pops up only when it is not already showing and the anchor is attached to a
        // window; other calls just refresh the controls and the timers.
        if (!mShowing && mAnchor != null && mAnchor.getWindowToken() != null) {
            mWindow.showAtLocation(mAnchor, Gravity.BOTTOM, 0, 0);
            mShowing = true;
        }
        mPauseButton.setEnabled(mPlayer.canPause());
        mProgress.setEnabled(mPlayer.canSeekBackward() || mPlayer.canSeekForward());
        // Removing before posting keeps a single tick pending however often show is called.
        mHandler.removeCallbacks(mShowProgress);
        mHandler.post(mShowProgress);
        mHandler.removeCallbacks(mFadeOut);
        if (timeout != 0) {
            mHandler.postDelayed(mFadeOut, timeout);
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void hide() {
        // Callbacks are removed first so that a pending tick or fade-out cannot run after the bar
        // is gone.
        mHandler.removeCallbacks(mShowProgress);
        mHandler.removeCallbacks(mFadeOut);
        if (mShowing) {
            mWindow.dismiss();
            mShowing = false;
        }
    }

    private void updateProgress() {
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        if (!mDragging && duration > 0) {
            // Position is scaled to the 0–1000 range: 30,000 ms of 120,000 ms gives 250. A
            // duration of 0 or less leaves the thumb alone, which also avoids dividing by zero.
            mProgress.setProgress((int) (1000L * position / duration));
        }
        // A buffer percentage of 0–100 times 10 fits the same 1000-step range.
        mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
        // Times are passed to secondsToTime in whole seconds, truncated from milliseconds.
        mCurrentTime.setText(CommonUtil.secondsToTime(position / 1000));
        mEndTime.setText(CommonUtil.secondsToTime(duration / 1000));
        mPauseButton.setImageResource(mPlayer.isPlaying()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
