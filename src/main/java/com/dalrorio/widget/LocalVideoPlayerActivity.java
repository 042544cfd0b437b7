/*
 * Plays the video whose URI comes as the intent's data in a VideoView, with a media controller
 * anchored to it that each touch shows or hides. onCreate builds the view and controller, then
 * starts playback through loadView. onPause saves the position and whether playback was running,
 * and onResume seeks back to that position and restarts only if onPause had paused it. onDestroy
 * stops playback and resets that saved state.
 */
package com.dalrorio.widget;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.dalrorio.airselfie2.R;

import tv.danmaku.ijk.media.widget.MediaController;

public class LocalVideoPlayerActivity extends Activity
implements View.OnTouchListener
{

	private VideoView	mVideoView;
	private Handler		mHandler			= new Handler();

	/**
	 * True only when onPause paused a running video, so a video the user had paused stays paused
	 * after onResume.
	 */
	private boolean mVideoAutoPause = false;
	private int mCurrentPosition = 0;
	private MediaController mMediaController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_video);
		mVideoView = findViewById(R.id.video_view);
		mVideoView.setOnTouchListener(this);
		mMediaController = new MediaController(this);
		mMediaController.setAnchorView(mVideoView);
		mMediaController.setMediaPlayer(mVideoView);

		loadView();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// For example, after pausing at 12000 ms, onResume seeks to 12000 and then restarts only
		// if mVideoAutoPause is set.
		if (!mVideoView.isPlaying())
		{
			mVideoView.seekTo(mCurrentPosition);
			if (mVideoAutoPause)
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

		if (mVideoView.isPlaying())
		{
			mVideoView.pause();
			mVideoAutoPause = true;
		}
		else
		{
			mVideoAutoPause = false;
		}
		mCurrentPosition = mVideoView.getCurrentPosition();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Stop video when the activity is destroyed.
		mVideoView.stopPlayback();
		mVideoAutoPause = false;
		mCurrentPosition = 0;
		mMediaController.hide();
	}

	/**
	 * Returns without change while a video is already playing or when the intent carries no URI,
	 * so no path is set in the second case.
	 */
	public void loadView()
	{
		if (mVideoView.isPlaying())
		{
			return;
		}

		Uri uri = getIntent().getData();
		if (uri == null)
		{
			return;
		}

		mVideoView.setVideoPath(uri.toString());
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{

			@Override
			public void onPrepared(MediaPlayer mediaPlayer)
			{
				mMediaController.show();
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer player)
			{
				// After playback ends, the controls are shown for 5000 ms.
				mMediaController.show(5000);
			}
		});
		mVideoView.requestFocus();
		mVideoView.start();
		mVideoAutoPause = false;
	}

	private void toggleMediaControlsVisibility()
	{
		if (mMediaController.isShowing())
		{
			mMediaController.hide();
		}
		else
		{
			mMediaController.show();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		toggleMediaControlsVisibility();
		// Returning false leaves the touch unconsumed, so the view's own touch handling still
		// runs.
		return false;
	}

}
