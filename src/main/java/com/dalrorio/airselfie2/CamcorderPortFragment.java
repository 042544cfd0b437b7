/*
 * Portrait version of the camcorder controls; it inflates the portrait layout and hands its three
 * views to the base class.
 */
package com.dalrorio.airselfie2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;

import com.dalrorio.widget.NumberCircleProgressBar;

public class CamcorderPortFragment extends CamcorderFragment {

    @Override
    protected View onInflateViews(LayoutInflater inflater, @Nullable ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_camcorder_port, container, false);

        // The base class's onCreateView checks all three fields after this returns.
        mSnapButton = view.findViewById(R.id.snapshot);
        mRecordButton = view.findViewById(R.id.record_btn);
        mRecTime = view.findViewById(R.id.rec_time);
        return view;
    }
}
