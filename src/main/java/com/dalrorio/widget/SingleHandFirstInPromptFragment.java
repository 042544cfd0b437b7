/*
 * Walks through a series of hint screens, one at a time, in a fixed order: takeoff, land, flying
 * speed, shot, then face tracking. getNextIndex advances first_in_prompt_index to the next hint
 * that AppSettings says should still be shown, and showNextPrompt makes that hint's group visible.
 * Each button press in onClick hides the visible group, records it in AppSettings and moves on.
 * When the index runs past the last hint, or a press finds no group visible, the dialog is
 * dismissed.
 */
package com.dalrorio.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dalrorio.airselfie2.R;
import com.dalrorio.settings.AppSettings;

public class SingleHandFirstInPromptFragment extends DialogFragment
implements View.OnClickListener{
	/**
	 * Indices 0 to 4 are the hints below; reaching this value means none is left, and
	 * showNextPrompt then dismisses.
	 */
	private static final int MAX_FIRST_IN_PROMPT = 5;	// must corresponding to the index
	private static final int FIRST_IN_PROMPT_TAKEOFF_ID = 0;
	private static final int FIRST_IN_PROMPT_LAND_ID = 1;
	private static final int FIRST_IN_PROMPT_FLYING_SPEED_ID = 2;
	private static final int FIRST_IN_PROMPT_SHOT_ID = 3;
	private static final int FIRST_IN_PROMPT_FACE_TRACKING_ID = 4;
	private AppSettings mAppSettings;
	
	private ViewGroup mTakeoffGroup;
	private ViewGroup mLandGroup;
	private ViewGroup mFlyingSpeedGroup;
	private ViewGroup mShotGroup;
	private Button mButton;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Full screen with no frame, and not cancelable, so back presses and outside taps do not
		// close it; only the dismiss calls in this class end it.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullscreenPromptStyle);

		setCancelable(false);
		
		mAppSettings = AppSettings.getInstance(getActivity());
		// Reset so that getNextIndex starts its scan from 0 each time the fragment is created.
		first_in_prompt_index = -1;
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.single_hand_first_in_prompt, container, false);
		
		mTakeoffGroup = v.findViewById(R.id.first_in_prompt_takeoff_group);
		mLandGroup = v.findViewById(R.id.first_in_prompt_land_group);
		mShotGroup = v.findViewById(R.id.first_in_prompt_shot_group);
		mFlyingSpeedGroup = v.findViewById(R.id.first_in_prompt_flying_speed_group);
		mButton = v.findViewById(R.id.first_in_prompt_button);
		mButton.setOnClickListener(this);
		
		// Shows the first pending hint straight away; if none is pending, this dismisses the
		// dialog at once.
		showNextPrompt();
		return v;
	}

	@Override
	public void onClick(View v) {
		if(v.equals(mButton)) {
			// The first visible group, checked in prompt order, is hidden and recorded in
			// AppSettings; INVISIBLE keeps its layout space.
			if (mTakeoffGroup.getVisibility() == View.VISIBLE) {
				mTakeoffGroup.setVisibility(View.INVISIBLE);
				mAppSettings.setFirstInPrompt(AppSettings.FIRST_IN_PROMPT_TAKEOFF_S, AppSettings.FIRST_IN_PROMPT_TAKEOFF_S_VALUE);
			} else if (mLandGroup.getVisibility() == View.VISIBLE) {
				mLandGroup.setVisibility(View.INVISIBLE);
				mAppSettings.setFirstInPrompt(AppSettings.FIRST_IN_PROMPT_LAND_S, AppSettings.FIRST_IN_PROMPT_LAND_S_VALUE);
			} else if (mFlyingSpeedGroup.getVisibility() == View.VISIBLE) {
				mFlyingSpeedGroup.setVisibility(View.INVISIBLE);
				mAppSettings.setFirstInPrompt(AppSettings.FIRST_IN_PROMPT_FLYING_SPEED_S, AppSettings.FIRST_IN_PROMPT_FLYING_SPEED_S_VALUE);
			} else if (mShotGroup.getVisibility() == View.VISIBLE) {
				mShotGroup.setVisibility(View.INVISIBLE);
				mAppSettings.setFirstInPrompt(AppSettings.FIRST_IN_PROMPT_SHOT_S, AppSettings.FIRST_IN_PROMPT_SHOT_S_VALUE);
			} else {
				// With no group visible there is nothing to advance from, so the press closes the
				// dialog.
				dismiss();
				return;
			}
			// The index only grows, so hints already passed are not shown again while this dialog
			// lives.
			showNextPrompt();
		}		
	}

	private int first_in_prompt_index = -1;
	/**
	 * Advances to the next pending hint and shows its group; an index outside 0..4 dismisses.
	 */
	private void showNextPrompt() {
		getNextIndex();
		
		switch (first_in_prompt_index) {
		case FIRST_IN_PROMPT_TAKEOFF_ID:
			mTakeoffGroup.setVisibility(View.VISIBLE);
			break;
		case FIRST_IN_PROMPT_LAND_ID:
			mLandGroup.setVisibility(View.VISIBLE);
			break;
		case FIRST_IN_PROMPT_FLYING_SPEED_ID:
			mFlyingSpeedGroup.setVisibility(View.VISIBLE);
			break;
		case FIRST_IN_PROMPT_SHOT_ID:
			mShotGroup.setVisibility(View.VISIBLE);
			break;
		case FIRST_IN_PROMPT_FACE_TRACKING_ID:
			break;
		default:
			dismiss();
			break;
		}
	}
	
	private void getNextIndex() {
		boolean found = false;
		// Starts one past the current index and steps until AppSettings wants a hint shown or the
		// end is reached. Example: with takeoff and land not wanted and flying speed pending, the
		// index goes from -1 to 0, then 1, and stops at 2; with nothing pending it reaches 5 and
		// stops.
		while (first_in_prompt_index < MAX_FIRST_IN_PROMPT &&
				!found) {
			++first_in_prompt_index;
			switch (first_in_prompt_index) {
			case FIRST_IN_PROMPT_TAKEOFF_ID:
				if (mAppSettings.
						isShowFirstInPrompt(AppSettings.FIRST_IN_PROMPT_TAKEOFF_S, AppSettings.FIRST_IN_PROMPT_TAKEOFF_S_VALUE)) {
					found = true;
				}
				break;
			case FIRST_IN_PROMPT_LAND_ID:
				if (mAppSettings.
						isShowFirstInPrompt(AppSettings.FIRST_IN_PROMPT_LAND_S, AppSettings.FIRST_IN_PROMPT_LAND_S_VALUE)) {
					found = true;
				}
				break;
			case FIRST_IN_PROMPT_FLYING_SPEED_ID:
				if (mAppSettings.
						isShowFirstInPrompt(AppSettings.FIRST_IN_PROMPT_FLYING_SPEED_S, AppSettings.FIRST_IN_PROMPT_FLYING_SPEED_S_VALUE)) {
					found = true;
				}
				break;
			case FIRST_IN_PROMPT_SHOT_ID:
				if (mAppSettings.
						isShowFirstInPrompt(AppSettings.FIRST_IN_PROMPT_SHOT_S, AppSettings.FIRST_IN_PROMPT_SHOT_S_VALUE)) {
					found = true;
				}
				break;
			case FIRST_IN_PROMPT_FACE_TRACKING_ID:
				if (mAppSettings.
						isShowFirstInPrompt(AppSettings.FIRST_IN_PROMPT_FACE_TRACKING_S, AppSettings.FIRST_IN_PROMPT_FACE_TRACKING_S_VALUE)) {
					found = true;
				}
				break;
			default:
				// Pins the index to the end so the loop stops and showNextPrompt dismisses.
				first_in_prompt_index = MAX_FIRST_IN_PROMPT;
			}
		}
	}
}
