/*
 * Lets the user pick one of three flying speeds with radio buttons. A subclass inflates the layout
 * and assigns mFlyingSpeedGroup. onCreateView then checks the button that matches the stored
 * sensitivity percent. Each new selection writes that button's percent to AppSettings and reports
 * it to the optional listener.
 */
package com.dalrorio.airselfie2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrorio.settings.AppSettings;

public abstract class FlyingSpeedAbstractFragment extends Fragment implements
		RadioGroup.OnCheckedChangeListener {

	public interface OnFlyingSpeedChangedListener {

		void onFlyingSpeedChanged(int percent);
	}

	protected RadioGroup mFlyingSpeedGroup;
	private OnFlyingSpeedChangedListener mListener;
	private AppSettings mSettings;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Settings are loaded here, before onCreateView reads them in setupView.
		mSettings = AppSettings.getInstance(getActivity());
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View flyingSpeedLayoutView = onInflateViews(inflater, container);
		// A subclass must assign mFlyingSpeedGroup inside onInflateViews, or the view is rejected
		// with an exception.
		if (mFlyingSpeedGroup == null) {
			throw new IllegalArgumentException(
					"corresponding view should be assigned");
		}

		setupView();

		return flyingSpeedLayoutView;
	}

	private void setupView() {
		if (mFlyingSpeedGroup != null) {
			// The listener is attached before check(), so check() can fire onCheckedChanged and
			// store the bucket's own percent; a stored value between LOW and MEDIUM, for example,
			// is saved as LOW.
			mFlyingSpeedGroup.setOnCheckedChangeListener(this);
			int speed = mSettings.getSensitivityPercent();
			if (speed >= AppSettings.SENSITIVITY_PERCENT_LOW
					&& speed < AppSettings.SENSITIVITY_PERCENT_MEDIUM) {
				mFlyingSpeedGroup.check(R.id.flying_speed_slow);
			} else if (speed >= AppSettings.SENSITIVITY_PERCENT_MEDIUM
					&& speed < AppSettings.SENSITIVITY_PERCENT_HIGH) {
				mFlyingSpeedGroup.check(R.id.flying_speed_middle);
			} else if (speed >= AppSettings.SENSITIVITY_PERCENT_HIGH) {
				mFlyingSpeedGroup.check(R.id.flying_speed_fast);
			} else {
				// A value below LOW also selects slow.
				mFlyingSpeedGroup.check(R.id.flying_speed_slow);
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group.equals(mFlyingSpeedGroup)) {
			int percent;
			switch (checkedId) {
			case R.id.flying_speed_slow:
				percent = AppSettings.SENSITIVITY_PERCENT_LOW;
				break;
			case R.id.flying_speed_fast:
				percent = AppSettings.SENSITIVITY_PERCENT_HIGH;
				break;
			case R.id.flying_speed_middle:
			// Any other id is treated as medium.
			default:
				percent = AppSettings.SENSITIVITY_PERCENT_MEDIUM;
			}
			mSettings.setSensitivityPercent(percent);

			if (mListener != null) {
				mListener.onFlyingSpeedChanged(percent);
			}
		}
	}

	protected abstract View onInflateViews(LayoutInflater inflater,
			@Nullable ViewGroup container);

	public void setOnFlyingSpeedChangedListener(
			OnFlyingSpeedChangedListener listener) {
		mListener = listener;
	}
}
