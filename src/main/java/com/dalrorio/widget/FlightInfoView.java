/*
 * Each setter stores one angle and invalidates, and onDraw repaints from the three fields. It
 * draws the ring, then the horizon line under a saved and restored rotation, then the heading
 * text, which is drawn after the restore and so never tilts.
 */
package com.dalrorio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Attitude indicator: a horizon line tilted by the roll and shifted by the pitch inside a ring,
 * with the heading below it. All angles are in degrees; a pitch of 90 moves the line to the rim.
 */
public class FlightInfoView extends View {
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHorizonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mPitch;
    private float mRoll;
    private float mHeading;

    public FlightInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(2 * density);
        mRingPaint.setColor(Color.WHITE);
        mHorizonPaint.setStrokeWidth(2 * density);
        mHorizonPaint.setColor(Color.GREEN);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(12 * density);
    }

    public void setPitch(float pitch) {
        mPitch = pitch;
        invalidate();
    }

    public void setRoll(float roll) {
        mRoll = roll;
        invalidate();
    }

    public void setHeading(float heading) {
        mHeading = heading;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Subtracting the stroke width keeps the ring inside the view's shorter side.
        float r = Math.min(cx, cy) - mRingPaint.getStrokeWidth();
        canvas.drawCircle(cx, cy, r, mRingPaint);

        canvas.save();
        // The rotation is about the centre, by the negated roll.
        canvas.rotate(-mRoll, cx, cy);
        float y = cy + Math.max(-r, Math.min(r, mPitch / 90f * r));
        canvas.drawLine(cx - r, y, cx + r, y, mHorizonPaint);
        canvas.restore();

        // The heading is rounded to whole degrees and drawn unrotated, half a radius below the
        // centre.
        canvas.drawText(Math.round(mHeading) + "\u00b0", cx, cy + r / 2, mTextPaint);
    }
}
