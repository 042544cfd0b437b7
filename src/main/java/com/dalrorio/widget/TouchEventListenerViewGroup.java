/*
 * FrameLayout that hands its decision to intercept touch events to an optional listener,
 * registered through setOnInterceptListener.
 */
package com.dalrorio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TouchEventListenerViewGroup extends FrameLayout {

    private InterceptListener mListener;

    public TouchEventListenerViewGroup(@NonNull Context context) {
        super(context);
    }

    public TouchEventListenerViewGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchEventListenerViewGroup(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setOnInterceptListener(InterceptListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A listener set here fully replaces the default: returning true takes the gesture from
        // the children and sends its remaining events to this view's onTouchEvent. Setting null
        // restores FrameLayout's behaviour.
        if (mListener != null) {
            return mListener.onIntercept(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    public interface InterceptListener {
        boolean onIntercept(MotionEvent ev);
    }
}
