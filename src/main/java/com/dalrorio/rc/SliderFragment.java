/*
 * Wraps a SlideView in a fragment. A subclass inflates the layout, assigns mSlideView and decides
 * how the enabled and disabled states look. The slider starts disabled and is switched by a count
 * of outstanding disable requests. A completed slide is reported to the host activity, which must
 * implement OnSliderFragmentOnListener.
 */
package com.dalrorio.rc;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrorio.widget.SlideView;

public abstract class SliderFragment extends Fragment implements SlideView.SlideListener{
    private static final String TAG = "SliderFragment";

    protected SlideView mSlideView;
    private OnSliderFragmentOnListener mListener;

    private int mReferenceCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onInflateViews must assign mSlideView; if it does not, the check below throws.
        View rootView = onInflateViews(inflater, container);
        if (mSlideView == null) {
            throw new IllegalArgumentException("corresponding view should be assigned");
        }
        mSlideView.setSlideListener(this);
        // The slider starts disabled with loading text, then the subclass's disabled look is
        // applied on top.
        mSlideView.setEnabled(false);
        mSlideView.setDisplay("Loading...", 0, null);
        setSlideViewDisplay(mSlideView, false);
        return rootView;
    }

    protected abstract View onInflateViews(LayoutInflater inflater, @Nullable ViewGroup container);

    protected abstract void setSlideViewDisplay(SlideView slideView, boolean enabled);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener interface; otherwise attaching fails
            // with a ClassCastException.
            mListener = (OnSliderFragmentOnListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SliderFragment");
        }
        // The count is reset on both attach and detach, so a re-attached fragment starts with no
        // outstanding disables.
        mReferenceCount = 0;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mReferenceCount = 0;
    }

    @Override
    public void onDone() {
        // The view is reset before the host is told. mListener is null after detach, so this
        // relies on the fragment being attached.
        mSlideView.reset();
        mListener.onSlide();
    }

    public void setDisplay(String text, int glyphResId, int[] colorArray) {
        mSlideView.setDisplay(text, glyphResId, colorArray);
    }

    /**
     * Each false call adds one to the count, and each true call removes one but never goes below
     * 0; the slider is enabled only when the count is 0. Example: false, false gives 2; then true
     * gives 1 and returns false with the slider still off; a second true gives 0, enables it and
     * returns true. A false call always returns false.
     */
    public boolean setEnableReferenced(boolean enabled) {
        Log.d(TAG, "before reference count:" + mReferenceCount + " enable:" + enabled);
        if (enabled) {
            if (mReferenceCount > 0) {
                mReferenceCount--;
            }
        } else {
            mReferenceCount++;
        }
        Log.d(TAG, "after reference count:" + mReferenceCount);
        // Any disable request turns the slider off right away.
        if (!enabled) {
            setSliderEnabled(false);
        }

        if (mReferenceCount == 0) {
            setSliderEnabled(enabled);
            return true;
        }
        return false;
    }

    /**
     * Switches the slider directly, without touching the reference count.
     */
    public void setSliderEnabled(boolean enabled) {
        if (enabled) {
            setSlideViewDisplay(mSlideView, true);
            mSlideView.setEnabled(true);
        } else {
            setSlideViewDisplay(mSlideView, false);
            mSlideView.setEnabled(false);
        }
    }

    public interface OnSliderFragmentOnListener {
        void onSlide();
    }
}
