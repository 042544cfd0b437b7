/*
 * A full-screen dialog that steps through four groups of its layout: gallery, settings,
 * find-my-drone and Wi-Fi hint. Only the gallery group is made visible when the view is created.
 * Each button press hides the first visible group in that order and shows the next one. A press on
 * the last group closes the dialog. The sequence is kept by the groups' visibility alone, not by a
 * page counter.
 */
package com.dalrorio.widget;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dalrorio.airselfie2.R;

public class MainFirstInPromptFragment extends DialogFragment implements View.OnClickListener
{
	private ViewGroup	mGalleryGroup;
	private ViewGroup	mWifiHintGroup;
	private ViewGroup	mSettingsGroup;
	private ViewGroup	mFindMyDroneGroup;
	private Button		mButton;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullscreenPromptStyle);
		// Back presses do not close the dialog, so the button is the only way out.
		setCancelable(false);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.main_first_in_prompt, container, false);
		mGalleryGroup = view.findViewById(R.id.first_in_prompt_gallery_group);
		mSettingsGroup = view.findViewById(R.id.first_in_prompt_settings_group);
		mFindMyDroneGroup = view.findViewById(R.id.first_in_prompt_find_my_drone_group);
		mWifiHintGroup = view.findViewById(R.id.first_in_prompt_wifi_group);

		// Below Android 6.0 (API 23), the Wi-Fi hint text is set from the string resource parsed
		// as HTML.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			TextView textView = view.findViewById(R.id.first_in_prompt_wifi_hint);
			String wifiHint = getResources().getString(R.string.hint_android_wifi_switch);
			textView.setText(Html.fromHtml(wifiHint));
		}

		// onClick checks the groups in this order, so with the gallery visible the first press
		// moves to the settings group.
		mGalleryGroup.setVisibility(View.VISIBLE);

		mButton = view.findViewById(R.id.first_in_prompt_button);
		mButton.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View view)
	{
		if (view.equals(mButton))
		{
			if (mGalleryGroup.getVisibility() == View.VISIBLE)
			{
				// INVISIBLE rather than GONE keeps the hidden group's layout space.
				mGalleryGroup.setVisibility(View.INVISIBLE);
				mSettingsGroup.setVisibility(View.VISIBLE);
			}
			else if (mSettingsGroup.getVisibility() == View.VISIBLE)
			{
				mSettingsGroup.setVisibility(View.INVISIBLE);
				mFindMyDroneGroup.setVisibility(View.VISIBLE);
			}
			else if (mFindMyDroneGroup.getVisibility() == View.VISIBLE)
			{
				mFindMyDroneGroup.setVisibility(View.INVISIBLE);
				mWifiHintGroup.setVisibility(View.VISIBLE);
			}
			else if (mWifiHintGroup.getVisibility() == View.VISIBLE)
			{
				mWifiHintGroup.setVisibility(View.INVISIBLE);
				dismiss();
			}
			else
			{
				// If no group is visible, the dialog is closed at once.
				dismiss();
			}
		}
	}
}
