package com.dalrorio.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dalrorio.airselfie2.R;

public class StatusBarPortFragment extends StatusBarFragment {

    @Override protected View onInflateViews(LayoutInflater inflater,
                                            @Nullable ViewGroup container) {
        // Inflates the portrait layout and assigns all nine views the base class requires. A
        // missing id leaves a field null and makes onCreateView throw.
        View view = inflater.inflate(R.layout.fragment_statusbar_port, container, false);
        mSignalGroup = (ViewGroup) view.findViewById(R.id.group_signal);
        mSignalLevel = (TextView) view.findViewById(R.id.level_rc);
        mSignalImg = (ImageView) view.findViewById(R.id.level_rc_img);
        mBatteryGroup = (ViewGroup) view.findViewById(R.id.group_bat);
        mBatteryLevel = (TextView) view.findViewById(R.id.level_bat);
        mBatteryImg = (ImageView) view.findViewById(R.id.level_bat_img);

        mSDCardSpaceGroup = (ViewGroup) view.findViewById(R.id.group_sd_space);
        mSDCardSpaceLevel = (TextView) view.findViewById(R.id.level_sd_space);
        mSDCardSpaceImg = (ImageView) view.findViewById(R.id.level_sd_space_img);
        // The view is returned unattached; the fragment manager adds it.
        return view;
    }
}
