/*
 * Portrait slider screen: it inflates the portrait slider layout and stores its switch_slider view
 * in the inherited mSlideView field. It shows the same port drawable in white when toggled and
 * gray otherwise.
 */
package com.dalrorio.rc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.dalrorio.airselfie2.R;
import com.dalrorio.settings.Constant;
import com.dalrorio.widget.SlideView;

public class SliderPortFragment extends SliderFragment {

    @Override
    protected void setSlideViewDisplay(SlideView view, boolean toggled) {
        if (toggled) {
            view.setDisplay(null, R.drawable.rc_slide_port_on, Constant.COLORS_WHITE);
        } else {
            view.setDisplay(null, R.drawable.rc_slide_port_on, Constant.COLORS_GRAY);
        }
    }

    @Override
    protected View onInflateViews(LayoutInflater inflater, @Nullable ViewGroup root) {
        // attachToRoot is false, so the returned view is not yet added to root; the caller
        // attaches it.
        View v = inflater.inflate(R.layout.slider_layout_port, root, false);
        mSlideView = v.findViewById(R.id.switch_slider);
        return v;
    }
}
