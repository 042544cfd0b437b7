/*
 * Supplies the lite camera-tone layout, which must hold radio groups with the same two ids as the
 * full layout because the base class throws if either is missing.
 */
package com.dalrorio.airselfie2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;

public class CameraTone2LiteFragment extends CameraTone2AbstractFragment {

  @Override protected View onInflateViews(LayoutInflater inflater, @Nullable ViewGroup container) {
    View rootView = inflater.inflate(R.layout.fragment_camera_tone2_lite, container, false);
    mCameraContinuousShotGroup = rootView.findViewById(R.id.camera_continuous_shot_group);
    mCameraTimeLapseGroup = rootView.findViewById(R.id.camera_time_lapse_group);
    return rootView;
  }

}
