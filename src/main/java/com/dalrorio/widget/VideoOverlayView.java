/*
 * Transparent SurfaceView that redraws itself on a timer over whatever lies beneath it. init sets
 * the holder format and prepares four paints. surfaceCreated starts a loop on mDrawHandler that
 * calls draw every 50 ms, surfaceChanged records the surface size and surfaceDestroyed removes the
 * loop.
 */
package com.dalrorio.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoOverlayView extends SurfaceView implements SurfaceHolder.Callback {

    private static String TAG = "VideoOverlayView";

    /**
     * Screen density from the display metrics, used to scale the text size.
     */
    private float density;

    private Handler mDrawHandler = new Handler();
    private Runnable mDrawRunnable = new Runnable() {
        @Override
        public void run() {
            draw();
            // Reposts itself, so the loop keeps running until surfaceDestroyed removes the
            // callback.
            mDrawHandler.postDelayed(mDrawRunnable, 50);
        }
    };

    private SurfaceHolder sfh;
    private volatile boolean flag;

    private int mWidth = 0;
    private int mHeight = 0;

    private Paint paint;
    private Paint targetPaint;
    private Paint textPaint;
    private Paint IndicatorPaint;


    public VideoOverlayView(Context context) {
        super(context);
        init(context);
    }

    public VideoOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;

        sfh = this.getHolder();
        sfh.addCallback(this);
        // Requests a surface with transparent pixels, so undrawn areas don't cover the content
        // underneath.
        sfh.setFormat(PixelFormat.TRANSPARENT);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke widths are raw pixels and are not scaled by density.
        paint.setStrokeWidth(2f);

        targetPaint = new Paint();
        targetPaint.setAntiAlias(true);
        targetPaint.setColor(Color.RED);
        targetPaint.setStyle(Paint.Style.STROKE);
        targetPaint.setStrokeWidth(2f);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.GREEN);
        // 12 scaled by density, for example 36 px on a screen with density 3.
        textPaint.setTextSize(density * 12);

        IndicatorPaint = new Paint();
        IndicatorPaint.setAntiAlias(true);
        IndicatorPaint.setColor(Color.CYAN);
        IndicatorPaint.setStyle(Paint.Style.STROKE);
        IndicatorPaint.setStrokeWidth(2f);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        flag = true;
        mDrawHandler.postDelayed(mDrawRunnable, 50);

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Stored in pixels; both stay zero until the first surfaceChanged call.
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Removing the pending run ends the loop, because a run only reposts itself when it
        // actually executes.
        mDrawHandler.removeCallbacks(mDrawRunnable);
        flag = false;
    }

    private void draw() {
    }

}
