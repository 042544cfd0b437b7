/*
 * Shows one of five tip dialogs, chosen by the fragment tag passed when it is shown, and keeps
 * each tip's show or hide preference in AppSettings. onCreate fetches the settings before
 * onCreateView reads them. onCreateView inflates the tag's layout and sets the checkbox from the
 * stored preference. onCheckedChanged writes the preference back, and onClick starts the matching
 * remote-control activity and then dismisses. The same tag drives all three switches, so adding a
 * tip needs a constant plus a branch in each of them.
 */
package com.dalrorio.widget;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dalrorio.airselfie2.DualHandsRCActivity;
import com.dalrorio.airselfie2.R;
import com.dalrorio.airselfie2.SingleHandRCActivity;
import com.dalrorio.settings.AppSettings;

/**
 * Listens to its own button and checkbox; each callback checks which view fired before it acts.
 */
public class TipFragment extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "TipFragment";

    /**
     * Tag strings given when the dialog is shown; any other tag, or none, makes onCreateView
     * throw.
     */
    public static final String TIP_EASY_SINGLE_HAND = "tip_easy_single_hand";
    public static final String TIP_MEDIUM_SINGLE_HAND = "tip_medium_single_hand";
    public static final String TIP_EXPERT_DUAL_HAND = "tip_expert_dual_hand";
    public static final String TIP_DUAL_HAND_MOTION_MODE = "tip_dual_hand_motion_mode";
    public static final String TIP_DUAL_HAND_JOYSTICK_MODE = "tip_dual_hand_joystick_mode";

    private CheckBox mHideTipCheck;
    private Button mBtn;

    private AppSettings mSettings;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here so it is ready before onCreateView, which runs later in the fragment
        // lifecycle.
        mSettings = AppSettings.getInstance(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = null;
        // Removes the dialog's title bar; window features must be requested before content is
        // attached to the dialog, and that happens after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only a default, since every branch that doesn't throw replaces it.
        boolean isChecked = true;
        String tag = getTag();
        // Tip ids passed to AppSettings are bit flags: 1, 2, 4, 8, 16
        if (TIP_EASY_SINGLE_HAND.equals(tag)) {
            v = inflater.inflate(R.layout.tip_easy_single_hand, container, false);
            isChecked = mSettings.isShowTip(AppSettings.SHOW_TIP_EASY_SINGLE_HAND);
        } else if (TIP_MEDIUM_SINGLE_HAND.equals(tag)) {
            v = inflater.inflate(R.layout.tip_medium_single_hand, container, false);
            isChecked = mSettings.isShowTip(AppSettings.SHOW_TIP_MEDIUM_SINGLE_HAND);
        } else if (TIP_EXPERT_DUAL_HAND.equals(tag)) {
            v = inflater.inflate(R.layout.tip_expert_dual_hand, container, false);
            isChecked = mSettings.isShowTip(AppSettings.SHOW_TIP_EXPERT_DUAL_HAND);
        }  else if (TIP_DUAL_HAND_MOTION_MODE.equals(tag)) {
            v = inflater.inflate(R.layout.tip_dual_hand_motion_mode, container, false);
            isChecked = mSettings.isShowTip(AppSettings.SHOW_TIP_DUAL_HAND_MOTION_MODE);
        }  else if (TIP_DUAL_HAND_JOYSTICK_MODE.equals(tag)) {
            v = inflater.inflate(R.layout.tip_dual_hand_joystick_mode, container, false);
            isChecked = mSettings.isShowTip(AppSettings.SHOW_TIP_DUAL_HAND_JOYSTICK_MODE);
        } else {
            // An unknown or null tag stops here, so the view lookups below never see a null v.
            throw new IllegalArgumentException("corresponding view should be assigned");
        }

        mHideTipCheck = v.findViewById(R.id.tip_checked);
        // The listener is attached before setChecked, so if the initial state differs from the
        // layout's, onCheckedChanged fires at once and writes the same stored value back.
        mHideTipCheck.setOnCheckedChangeListener(this);
        // A checked box means "hide this tip", the inverse of the stored flag: a stored show value
        // of true leaves the box unchecked.
        mHideTipCheck.setChecked(!isChecked);
        mBtn = v.findViewById(R.id.tip_button);
        mBtn.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(mBtn)) {
            String tag = getTag();
            if (TIP_EASY_SINGLE_HAND.equals(tag)) {
                Intent intent = new Intent(getActivity(), SingleHandRCActivity.class);
                intent.putExtra(SingleHandRCActivity.SINGLE_HAND_MODE, SingleHandRCActivity.SINGLE_HAND_SELFIE_MODE);
                startActivity(intent);
            } else if (TIP_MEDIUM_SINGLE_HAND.equals(tag)) {
                Intent intent = new Intent(getActivity(), SingleHandRCActivity.class);
                intent.putExtra(SingleHandRCActivity.SINGLE_HAND_MODE, SingleHandRCActivity.SINGLE_HAND_MOTION_MODE);
                startActivity(intent);
            } else if (TIP_EXPERT_DUAL_HAND.equals(tag)) {
                startActivity(new Intent(getActivity(), DualHandsRCActivity.class));
            } else if (TIP_DUAL_HAND_MOTION_MODE.equals(tag)) {
            } else if (TIP_DUAL_HAND_JOYSTICK_MODE.equals(tag)) {
            }
            // Runs for every tag, so the two dual-hand mode tips close without starting an
            // activity.
            dismiss();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.equals(mHideTipCheck)) {
            String tag = getTag();
            if (TIP_EASY_SINGLE_HAND.equals(tag)) {
                // Checked means hide, so the stored show flag is the negation; unchecking the box
                // turns the tip on again.
                mSettings.setShowTip(AppSettings.SHOW_TIP_EASY_SINGLE_HAND, !isChecked);
            } else if (TIP_MEDIUM_SINGLE_HAND.equals(tag)) {
                mSettings.setShowTip(AppSettings.SHOW_TIP_MEDIUM_SINGLE_HAND, !isChecked);
            } else if (TIP_EXPERT_DUAL_HAND.equals(tag)) {
                mSettings.setShowTip(AppSettings.SHOW_TIP_EXPERT_DUAL_HAND, !isChecked);
            } else if (TIP_DUAL_HAND_MOTION_MODE.equals(tag)) {
                mSettings.setShowTip(AppSettings.SHOW_TIP_DUAL_HAND_MOTION_MODE, !isChecked);
            } else if (TIP_DUAL_HAND_JOYSTICK_MODE.equals(tag)) {
                mSettings.setShowTip(AppSettings.SHOW_TIP_DUAL_HAND_JOYSTICK_MODE, !isChecked);
            }
        }
    }
}
