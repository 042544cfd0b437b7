/*
 * Inflates fragment_flying_speed and hands its radio group to the base class, which selects the
 * stored speed and saves changes.
 */
package com.dalrorio.airselfie2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;

public class FlyingSpeedFragment extends FlyingSpeedAbstractFragment {

	@Override
	protected View onInflateViews(LayoutInflater inflater,
			@Nullable ViewGroup container) {
		View flyingSpeedLayoutView = inflater.inflate(
				R.layout.fragment_flying_speed, container, false);
		mFlyingSpeedGroup = flyingSpeedLayoutView.findViewById(R.id.flying_speed_group);
		return flyingSpeedLayoutView;
	}
}
