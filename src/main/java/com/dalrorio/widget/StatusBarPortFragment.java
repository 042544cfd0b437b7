/*
 * Portrait status bar: inflates the portrait layout and fills all nine indicator fields that the
 * base fragment checks, using the same view ids as the landscape variant.
 */
package com.dalrorio.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.dalrorio.airselfie2.R;

public class StatusBarPortFragment extends StatusBarFragment {

    @Override protected View onInflateViews(LayoutInflater inflater,
                                            @Nullable ViewGroup container) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_statusbar_port, container, false);
        mSignalGroup = view.findViewById(R.id.group_signal);
        mSignalLevel = view.findViewById(R.id.level_rc);
        mSignalImg = view.findViewById(R.id.level_rc_img);
        mBatteryGroup = view.findViewById(R.id.group_bat);
        mBatteryLevel = view.findViewById(R.id.level_bat);
        mBatteryImg = view.findViewById(R.id.level_bat_img);

        mSDCardSpaceGroup = view.findViewById(R.id.group_sd_space);
        mSDCardSpaceLevel = view.findViewById(R.id.level_sd_space);
        mSDCardSpaceImg = view.findViewById(R.id.level_sd_space_img);
        return view;
    }
}
