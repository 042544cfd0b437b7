/*
 * Presents the delay-shooting and continuous-shooting choices as preferences loaded from
 * pref_camera_tone and mirrors them into AppSettings. onCreate loads the XML and wires the change
 * listener, and onCreateView hands each preference the container id. onViewCreated styles the list
 * divider, and onResume pushes the stored values back into the preferences. The
 * continuous-shooting preference is taken off the screen but keeps its listener and is still
 * synced.
 */
package com.dalrorio.airselfie2;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.dalrorio.settings.AppSettings;
import com.dalrorio.utils.DisplayUtil;
import com.dalrorio.widget.FullScreenListPreference;

public class CameraToneFragment extends PreferenceFragment
    implements Preference.OnPreferenceChangeListener {

  private FullScreenListPreference mPrefCameraDelayShooting;
  private FullScreenListPreference mPrefCameraContinuousShooting;
  private AppSettings mSettings;

  private static final String PREF_CAMERA_CONTINUOUS_SHOOTING_KEY = "pref_camera_continuous_shooting_key";
  private static final String PREF_CAMERA_DELAY_SHOOTING_KEY = "pref_camera_delay_shooting_key";

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mSettings = AppSettings.getInstance(getActivity());

    addPreferencesFromResource(R.xml.pref_camera_tone);

    mPrefCameraContinuousShooting = (FullScreenListPreference) findPreference(PREF_CAMERA_CONTINUOUS_SHOOTING_KEY);
    mPrefCameraContinuousShooting.setOnPreferenceChangeListener(this);
    // Removed from the screen only; the field still holds it, so onCreateView and onResume keep
    // using it.
    getPreferenceScreen().removePreference(mPrefCameraContinuousShooting);

    mPrefCameraDelayShooting = (FullScreenListPreference) findPreference(PREF_CAMERA_DELAY_SHOOTING_KEY);
    mPrefCameraDelayShooting.setOnPreferenceChangeListener(this);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // container must be non-null here; its id is passed to both preferences through
    // setParentFragment.
    int parentId = container.getId();
    View rootView = inflater.inflate(R.layout.fragment_camera_tone, container, false);

    mPrefCameraContinuousShooting.setParentFragment(this, parentId);
    mPrefCameraDelayShooting.setParentFragment(this, parentId);
    return rootView;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ListView listView = view.findViewById(android.R.id.list);
    listView.setDivider(getResources().getDrawable(R.drawable.pref_camera_tone_list_divider));
    // Divider height is one density-independent pixel converted to pixels for this display.
    listView.setDividerHeight(DisplayUtil.dip2px(getActivity(), 1.0F));
  }

  @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
    if (preference.equals(mPrefCameraContinuousShooting)) {
      // newValue is expected to be a numeric string; a non-numeric value makes parseInt throw
      // NumberFormatException.
      mSettings.setCameraContinuousShots(Integer.parseInt((String)newValue));
    } else if (preference.equals(mPrefCameraDelayShooting)) {
      mSettings.setCameraDelayShooting(Integer.parseInt((String)newValue));
    }

    // Returning true lets the preference accept the new value.
    return true;
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Re-reads AppSettings on every resume so that values written elsewhere, such as by the
    // radio-group fragments, show here; each summary is set after its value so it reflects the new
    // entry.
    mPrefCameraDelayShooting.setValue(Integer.toString(mSettings.getCameraDelayShooting()));
    mPrefCameraContinuousShooting.setValue(Integer.toString(mSettings.getCameraContinuousShots()));
    mPrefCameraContinuousShooting.setSummary(mPrefCameraContinuousShooting.getEntry());
    mPrefCameraDelayShooting.setSummary(mPrefCameraDelayShooting.getEntry());
  }
}
