/*
 * Shows two radio groups, one for the continuous-shot count and one for the delayed-shooting time,
 * and keeps them in step with AppSettings. Subclasses inflate a layout and assign both groups in
 * onInflateViews. onCreateView then checks that both were set and calls setupView, which selects
 * the button matching each stored value and attaches this fragment as listener. onCheckedChanged
 * turns the chosen button id back into a number and saves it. onCreate must run first so that
 * mSettings exists before setupView reads it.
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

public abstract class CameraTone2AbstractFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

  protected RadioGroup mCameraTimeLapseGroup;
  protected RadioGroup mCameraContinuousShotGroup;
  private AppSettings mSettings;

  /**
   * Numbers stored through setCameraContinuousShots; each radio button maps to one of them, with 0
   * for off.
   */
  private static final int CAMERA_CONTINUOUS_SHOT_OFF = 0;
  private static final int CAMERA_CONTINUOUS_SHOT_3PIC = 3;
  private static final int CAMERA_CONTINUOUS_SHOT_5PIC = 5;
  private static final int CAMERA_CONTINUOUS_SHOT_10PIC = 10;

  /**
   * Numbers stored through setCameraDelayShooting, mapped to and from the time-lapse buttons in
   * the same way.
   */
  private static final int CAMERA_TIME_LAPSE_OFF = 0;
  private static final int CAMERA_TIME_LAPSE_3SEC = 3;
  private static final int CAMERA_TIME_LAPSE_5SEC = 5;
  private static final int CAMERA_TIME_LAPSE_10SEC = 10;

  /**
   * Must inflate the layout and assign both radio-group fields; if either is left null,
   * onCreateView throws IllegalArgumentException.
   */
  protected abstract View onInflateViews(LayoutInflater inflater, @Nullable ViewGroup container);

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    mSettings = AppSettings.getInstance(getActivity());
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = onInflateViews(inflater, container);

    if (mCameraContinuousShotGroup == null || mCameraTimeLapseGroup == null) {
      throw new IllegalArgumentException("corresponding view should be assigned");
    }

    setupView();
    return rootView;
  }

  private void setupView() {
    if (mCameraContinuousShotGroup != null) {
      mCameraContinuousShotGroup.setOnCheckedChangeListener(this);
      // The listener is attached before check(), so selecting the button can call
      // onCheckedChanged, which writes the mapped value back to settings.
      int setting = mSettings.getCameraContinuousShots();
      switch (setting) {
        case CAMERA_CONTINUOUS_SHOT_OFF: {
          mCameraContinuousShotGroup.check(R.id.camera_continuous_shot_off);
          break;
        }
        case CAMERA_CONTINUOUS_SHOT_3PIC: {
          mCameraContinuousShotGroup.check(R.id.camera_continuous_shot_3pics);
          break;
        }
        case CAMERA_CONTINUOUS_SHOT_5PIC: {
          mCameraContinuousShotGroup.check(R.id.camera_continuous_shot_5pics);
          break;
        }
        // Any unrecognized stored value selects the off button.
        default: {
          mCameraContinuousShotGroup.check(R.id.camera_continuous_shot_off);
        }
      }
    }

    if (mCameraTimeLapseGroup != null) {
      mCameraTimeLapseGroup.setOnCheckedChangeListener(this);
      int setting = mSettings.getCameraDelayShooting();
      switch (setting) {
        case CAMERA_TIME_LAPSE_OFF: {
          mCameraTimeLapseGroup.check(R.id.camera_time_lapse_off);
          break;
        }
        case CAMERA_TIME_LAPSE_3SEC: {
          mCameraTimeLapseGroup.check(R.id.camera_time_lapse_3sec);
          break;
        }
        case CAMERA_TIME_LAPSE_5SEC: {
          mCameraTimeLapseGroup.check(R.id.camera_time_lapse_5sec);
          break;
        }
        case CAMERA_TIME_LAPSE_10SEC: {
          mCameraTimeLapseGroup.check(R.id.camera_time_lapse_10sec);
          break;
        }
        // An unrecognized stored delay, such as 7, selects the off button; through the listener
        // this can save 0 in its place.
        default: {
          mCameraTimeLapseGroup.check(R.id.camera_time_lapse_off);
        }
      }
    }
  }

  @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
    // One listener serves both groups, so the group that fired decides which setting is written.
    if (group.equals(mCameraContinuousShotGroup)) {
      // Starts at off, so the off button or any id not listed below saves 0.
      int shot = CAMERA_CONTINUOUS_SHOT_OFF;
      switch (checkedId) {
        case R.id.camera_continuous_shot_3pics: {
          shot = CAMERA_CONTINUOUS_SHOT_3PIC;
          break;
        }
        case R.id.camera_continuous_shot_5pics: {
          shot = CAMERA_CONTINUOUS_SHOT_5PIC;
          break;
        }
      }

      mSettings.setCameraContinuousShots(shot);
    } else if (group.equals(mCameraTimeLapseGroup)) {
      int shot = CAMERA_TIME_LAPSE_OFF;
      switch (checkedId) {
        case R.id.camera_time_lapse_3sec: {
          shot = CAMERA_TIME_LAPSE_3SEC;
          break;
        }
        case R.id.camera_time_lapse_5sec: {
          shot = CAMERA_TIME_LAPSE_5SEC;
          break;
        }
        case R.id.camera_time_lapse_10sec: {
          shot = CAMERA_TIME_LAPSE_10SEC;
          break;
        }
      }

      mSettings.setCameraDelayShooting(shot);
    }
  }
}
