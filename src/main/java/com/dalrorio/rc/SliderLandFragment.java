/*
 * The landscape variant of the slider: it inflates slider_layout_land, assigns its SlideView, and
 * shows the same glyph with no text in both states, colored white when enabled and gray when
 * disabled.
 */
package com.dalrorio.rc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.dalrorio.airselfie2.R;
import com.dalrorio.settings.Constant;
import com.dalrorio.widget.SlideView;

public class SliderLandFragment extends SliderFragment{

    @Override
    protected void setSlideViewDisplay(SlideView slideView, boolean enabled) {
        if (enabled) {
            // Only the color array differs between the two states.
            slideView.setDisplay(null, R.drawable.rc_slide_land_on, Constant.COLORS_WHITE);
        } else {
            slideView.setDisplay(null, R.drawable.rc_slide_land_on, Constant.COLORS_GRAY);
        }
    }

    @Override
    protected View onInflateViews(LayoutInflater inflater, @Nullable ViewGroup container) {
        View rootView = inflater.inflate(R.layout.slider_layout_land, container, false);
        // The base class throws from onCreateView unless this assignment happens.
        mSlideView = rootView.findViewById(R.id.switch_slider);
        return rootView;
    }
}
