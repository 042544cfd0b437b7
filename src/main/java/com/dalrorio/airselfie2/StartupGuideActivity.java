/*
 * Plays a bundled tutorial video and then opens either the main screen or a policy screen. On the
 * first entry the first-entry flag is cleared at once and a skip view is shown, and both finishing
 * the video and tapping skip move on. On later entries the video plays with a media controller and
 * the activity stays open. Playback begins one second after creation through a handler. onPause
 * records the position and whether the video was playing so onResume can seek back and resume, and
 * onDestroy cancels the pending load and stops playback.
 */
package com.dalrorio.airselfie2;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalrorio.settings.AppSettings;
import com.dalrorio.utils.CommonUtil;

public class StartupGuideActivity extends Activity
{
    private VideoView mVideoView;
    private TextView mSkipView;
    private MediaController mMediaController;
    private AppSettings mSettings;
    private Handler mHandler = new Handler();
    /**
     * True only during a first-entry run that has not yet moved on; the completion listener uses
     * it to choose between leaving and showing the controller.
     */
    private boolean mFirstStart = false;
    /**
     * Set by onPause only when it interrupted running playback, so onResume restarts a video only
     * if the user had not paused it.
     */
    private boolean mVideoAutoPause = false;
    /**
     * Playback offset in milliseconds, saved by onPause and restored by onResume.
     */
    private int mCurrentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_guide);
        mVideoView = findViewById(R.id.video_view);

        mSkipView = findViewById(R.id.video_skip);
        mSettings = AppSettings.getInstance(this);

        if(mSettings.isFirstEntry())
        {
            Log.i("TutorialVideoActivity", "First entry!");
            // The flag is cleared before the video plays, so the next launch counts as a repeat
            // visit even if this one is left early.
            mSettings.setFirstEntry(false);
            mFirstStart = true;

            // The skip button is only offered at the very first entry
            mSkipView.setVisibility(View.VISIBLE);
        }
        else
        {
            mSkipView.setVisibility(View.INVISIBLE);
            // Attach a MediaController anchored to the video view
            // The media controller will pop up
            // when the corresponding touch event occurs
            mMediaController = new MediaController(this);
            mMediaController.setAnchorView(mVideoView);
            mVideoView.setMediaController(mMediaController);
        }

        // The load runs 1000 ms after creation, so the first onResume finds nothing playing and
        // seeks the still-empty view to position 0.
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                loadView();
            }
        }, 1000);

        mSkipView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing the flag first stops a later completion callback from routing a second
                // time.
                mFirstStart = false;
                gotoNextActivity();
                finish();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Only a stopped or paused video is repositioned; a video that is still playing is left
        // alone.
        if(!mVideoView.isPlaying())
        {
            mVideoView.seekTo(mCurrentPosition);
            // Playback resumes only if onPause had paused it while running; for example, a video
            // paused at 42000 ms seeks back to 42000 and starts again.
            if(mVideoAutoPause)
            {
                mVideoAutoPause = false;
                mVideoView.start();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if(mVideoView.isPlaying())
        {
            mVideoView.pause();
            mVideoAutoPause = true;
        }
        else
        {
            mVideoAutoPause = false;
        }

        // The position is read after pausing, so the saved offset matches the point where playback
        // stopped.
        mCurrentPosition = mVideoView.getCurrentPosition();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The delayed load must not start playback on a finished screen.
        mHandler.removeCallbacksAndMessages(null);
        mVideoView.stopPlayback();
        mVideoAutoPause = false;
        mCurrentPosition = 0;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Backing out during the first entry clears the flag, so a later completion callback does
        // not route anywhere.
        if(mFirstStart)
        {
            mFirstStart = false;
        }

    }

    /**
     * Load the video view.
     */
    public void loadView()
    {

        // Prevents restarting a video that is already playing.
        if(mVideoView.isPlaying()) return;

        // Builds an android.resource URI from this package name and the raw resource id of the
        // tutorial.
        String videoPath = "android.resource://" +
                getPackageName() + "/" + R.raw.tutorial_video;
        mVideoView.setVideoURI(Uri.parse(videoPath));

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
                                         @Override
                                         public void onPrepared(MediaPlayer mediaPlayer)
                                         {
                                         }
                                     });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // In a first-entry run, completion opens the next screen and closes this one;
                // otherwise the controller is shown for 5000 ms.
                if(mFirstStart)
                {
                    mFirstStart = false;
                    gotoNextActivity();
                    finish();
                }
                else
                {
                    mMediaController.show(5000);
                }
            }
        });

        mVideoView.requestFocus();
        mVideoView.start();
        mVideoAutoPause = false;
    }

    private void gotoNextActivity()
    {
        // The policy screen opens only in the China build when the show_policy resource is true
        // and the policy has not been read; in every other case MainActivity opens.
        if (CommonUtil.isChinaVersion(this))
        {
            boolean showPolicy = getResources().getBoolean(R.bool.show_policy);

            if (AppSettings.getInstance(this).isPolicyRead() || !showPolicy)
            {
                Intent intent = new Intent(StartupGuideActivity.this,
                        MainActivity.class);

                startActivity(intent);
            }
            else
            {
                Intent intent = new Intent(StartupGuideActivity.this,
                        PolicyActivity.class);

                startActivity(intent);
            }
        }
        else
        {
            Intent intent = new Intent(StartupGuideActivity.this,
                    MainActivity.class);

            startActivity(intent);
        }
    }
}
