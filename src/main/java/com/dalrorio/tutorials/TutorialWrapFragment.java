/*
 * Supplies this fragment's view by inflating one fixed layout. It keeps no state and has no other
 * logic.
 */
package com.dalrorio.tutorials;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrorio.airselfie2.R;

/**
 * Tutorial tab of the main screen: its layout holds the TutorialFragment.
 */
public class TutorialWrapFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself. The container only supplies layout parameters.
        return inflater.inflate(R.layout.shell_fragment_tutorial_wrap, container, false);
    }
}
