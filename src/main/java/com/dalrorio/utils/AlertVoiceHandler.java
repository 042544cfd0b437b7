/*
 * Plays short alert sounds from one shared SoundPool, found by a text key mapped to a loaded sound
 * ID. Callers take the shared instance, fill the map through init or load, then call play, which
 * posts messages that handleMessage turns into playback. Each sound opens a 5 second busy window:
 * a different key is rechecked every second until it closes, and the same key is dropped.
 */
package com.dalrorio.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

public class AlertVoiceHandler extends Handler {
	private static AlertVoiceHandler sInstance = null;

	private static final int MSG_CHECK = 1;
	private static final int MSG_PLAY = 2;

	private HashMap<String, Integer> mAlertVoiceMap = null;
	private SoundPool mPlayer = null;

	private Context mContext = null;
	/**
	 * These two fields track the busy window opened by MSG_PLAY, not the real length of the sound.
	 */
	private boolean mPlaying = false;
	private String mPlayingKey = null;

	protected AlertVoiceHandler() {
		mPlaying = false;
		mPlayer = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		mAlertVoiceMap = new HashMap<String, Integer>();
	}

	public static AlertVoiceHandler getInstance() {
		if (sInstance == null) {
			sInstance = new AlertVoiceHandler();
		}
		return sInstance;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		String key = (String) msg.obj;
		if (key == null) {
			return;
		}
		switch (msg.what) {
		case MSG_CHECK:
			if (mAlertVoiceMap.containsKey(key)) {
				if (mPlaying) {
					// A repeat of the sound already in its window is not queued, so repeated
					// alerts do not pile up.
					if (!key.equals(mPlayingKey)) { // If the same, ignore
													// this request.
						sendMessageDelayed(obtainMessage(MSG_CHECK, key), 1000);
					}
				} else {
					sendMessage(obtainMessage(MSG_PLAY, key));
				}
			}
			break;
		case MSG_PLAY:
			if (mAlertVoiceMap.containsKey(key)) {
				Integer soundId = mAlertVoiceMap.get(key);
				// Both channels at volume 1, priority 0, no loop and normal rate 1.0.
				mPlayer.play(soundId, 1, 1, 0, 0, 1.0f);
				mPlaying = true;
				mPlayingKey = key;
				// Example: a play at 0 s keeps the window open until 5 s; a different key sent at
				// 0.5 s is checked at 1.5, 2.5, 3.5 and 4.5 s, then plays at 5.5 s.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						mPlaying = false;
						mPlayingKey = null;
					}
				}, 5000);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Run this before load, which loads through the stored context; a repeated text overwrites the
	 * earlier sound ID.
	 */
	public void init(Context context, TTS[] list) {
		if (context == null) {
			throw new NullPointerException("Context must be set");
		}
		mContext = context;
		if (list != null) {
			for (TTS tts : list) {
				mAlertVoiceMap.put(tts.text, mPlayer.load(context, tts.speech, 1));
			}
		}
		mPlaying = false;
		mPlayingKey = null;
	}

	public void play(final String key) {
		if (mAlertVoiceMap.containsKey(key)) {
			if (mPlaying) {
				if (!key.equals(mPlayingKey)) { // If the same, ignore this
												// request.
					sendMessageDelayed(obtainMessage(MSG_CHECK, key), 1000);
				}
			} else {
				sendMessage(obtainMessage(MSG_PLAY, key));
			}
		}
	}

	public void load(String key, int tts) {
		// An existing key keeps its sound, so a load under a used key changes nothing.
		if (!mAlertVoiceMap.containsKey(key)) {
			mAlertVoiceMap.put(key, mPlayer.load(mContext, tts, 1));
		}
	}

	public void remove(String key) {
		if (mAlertVoiceMap.containsKey(key)) {
			mAlertVoiceMap.remove(key);
		}
	}

	public void clear() {
		if (!mAlertVoiceMap.isEmpty()) {
			mAlertVoiceMap.clear();
		}
	}

	/** TTS structure */
	public static class TTS {
		public String text = null;
		public int speech = 0;

		public TTS(String n, int s) {
			text = n;
			speech = s;
		}
	}
}
