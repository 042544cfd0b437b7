package com.dalrorio.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

/**
 * TextView whose marquee scrolls at a speed set with setMarqueeSpeed, in pixels per second. With a
 * speed set, the view scrolls the text itself instead of the platform's fixed-speed marquee; text
 * that fits is not scrolled.
 */
public class CustomFontTextView extends TextView {
    private static final String TAG = "CustomFontTextView";

    private boolean mMarquee;
    private int mMarqueeSpeed;
    private ObjectAnimator mMarqueeAnimator;

    public CustomFontTextView(Context context) {
        super(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMarqueeSpeed(int pixelsPerSecond) {
        mMarqueeSpeed = pixelsPerSecond;
        if (mMarquee) {
            setEllipsize(TextUtils.TruncateAt.MARQUEE);
        }
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        mMarquee = where == TextUtils.TruncateAt.MARQUEE;
        super.setEllipsize(mMarquee && mMarqueeSpeed > 0 ? null : where);
        restartMarquee();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        restartMarquee();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        restartMarquee();
    }

    /**
     * Scrolls from the start of the text to its end in overflow / speed seconds, repeated as
     * setMarqueeRepeatLimit says (-1 forever).
     */
    private void restartMarquee() {
        if (mMarqueeAnimator != null) {
            mMarqueeAnimator.cancel();
            mMarqueeAnimator = null;
        }
        if (!mMarquee || mMarqueeSpeed <= 0) {
            return;
        }
        setScrollX(0);
        int overflow = (int) getPaint().measureText(getText().toString())
                - (getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight());
        if (getWidth() == 0 || overflow <= 0) {
            return;
        }
        mMarqueeAnimator = ObjectAnimator.ofInt(this, "scrollX", 0, overflow);
        mMarqueeAnimator.setDuration(overflow * 1000L / mMarqueeSpeed);
        int limit = getMarqueeRepeatLimit();
        mMarqueeAnimator.setRepeatCount(limit < 0 ? ValueAnimator.INFINITE : limit);
        mMarqueeAnimator.start();
    }

    public void debug() {
        Log.d(TAG, "text:" + getText() + ", marquee:" + mMarquee + ", speed:" + mMarqueeSpeed);
    }
}
