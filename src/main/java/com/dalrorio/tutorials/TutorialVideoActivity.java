/*
 * Shows one full-screen VideoView that starts playing the intent's URI at once, with a
 * MediaController anchored to it for pausing and seeking.
 */
package com.dalrorio.tutorials;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video given as the intent's data, with a media controller.
 */
public class TutorialVideoActivity extends Activity {
    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVideoView = new VideoView(this);
        setContentView(mVideoView);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(mVideoView);
        mVideoView.setMediaController(controller);
        mVideoView.setVideoURI(getIntent().getData());
        mVideoView.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback and releases the player once the activity is destroyed.
        mVideoView.stopPlayback();
    }
}
