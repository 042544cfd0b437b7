/*
 * setProgress clamps the value and invalidates. onDraw then recomputes the ring's bounds inside
 * the padding and draws the full ring; only for progress above zero does it add an arc and a
 * percent label.
 */
package com.dalrorio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A clickable circle that fills clockwise with its progress (0 to 100) and shows the number in
 * its middle while the progress is above 0.
 */
public class NumberCircleProgressBar extends View {
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by every onDraw instead of allocating a rectangle per frame.
     */
    private final RectF mBounds = new RectF();
    private int mProgress;

    public NumberCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(4 * density);
        mRingPaint.setColor(0x66FFFFFF);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(4 * density);
        mArcPaint.setColor(0xFF3F9FE0);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(14 * density);
        setClickable(true);
    }

    public void setProgress(int progress) {
        // Out-of-range input is clamped: 150 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the stroke, which is drawn centred on the oval's
        // edge, inside the padded area.
        float inset = mRingPaint.getStrokeWidth() / 2;
        mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(mBounds, mRingPaint);
        if (mProgress > 0) {
            // The arc starts at -90, the top, and sweeps clockwise: progress 25 gives 90 degrees.
            canvas.drawArc(mBounds, -90, mProgress * 360 / 100f, false, mArcPaint);
            // Ascent is negative, so subtracting half of descent plus ascent centres the glyphs
            // vertically on the oval.
            float y = mBounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            canvas.drawText(mProgress + "%", mBounds.centerX(), y, mTextPaint);
        }
    }
}
