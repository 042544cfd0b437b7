/*
 * Draws a slide-to-confirm control: a bitmap handle the user drags right over a text label. The
 * label's paint carries a moving gradient shine and, when the text is wider than the view, scrolls
 * back and forth as a marquee. onTouchEvent tracks the drag and its velocity, then startAnimator
 * runs a ValueAnimator either to the full slidable length, which calls SlideListener.onDone, or
 * back to zero. A Handler posts MSG_REDRAW every 50 ms to shift the gradient and MSG_MARQUE to
 * step the marquee, and onDraw reads the offsets that these loops and the touch code write. The
 * shine loop starts in the constructor, stops on touch-down and restarts when the handle snaps
 * back, on reset() or on attach.
 */
package com.dalrorio.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.Nullable;

import com.dalrorio.R;

import java.util.Arrays;

/**
 * Description:
 * Use LinearGradient to display shining process
 * Use onTouchEvent to handle the moving of slider
 * Use ValueAnimator to control the slider animation
 * Use Handler Message queue to handle the shining process
 */
public class SlideView extends View {

    private static final int LINEARLEN = 80;

    /**
     * Stop positions for the three gradient colours: the first two colours span 0 to 0.6 and the
     * third is reached at 1.0. setDisplay must therefore pass exactly three colours, since
     * LinearGradient rejects colour and position arrays of different lengths.
     */
    private static final float[] LINEARPOS = {0, 0.6f, 1.0f};

    /**
     * Handler message that advances the shine by one step and then reposts itself.
     */
    private static final int MSG_REDRAW = 1;

    /**
     * Handler message that lets the next draw move the marquee by 10 px; it reposts itself while
     * the text overflows.
     */
    private static final int MSG_MARQUE = 2;

    /**
     * Shine step in dp per tick; at density 2 the gradient moves 10 px every DRAW_INTERVAL.
     */
    private static final int STEP_LENGTH = 5;

    /**
     * Delay in milliseconds between ticks of both handler loops, about 20 ticks per second.
     */
    private static final int DRAW_INTERVAL = 50;

    private float mDensity;

    /**
     * Touch-down point; the events after it are handled only while this point lies inside
     * mSliderRect.
     */
    private float mStartX;

    private float mStartY;

    /**
     * Current horizontal offset of the handle in pixels, kept between 0 and mSlidableLength by
     * both the drag code and the animator.
     */
    private float mMoveX;

    /**
     * Latest drag x, clamped so that mLastX - mStartX stays within 0..mSlidableLength; on release
     * that difference is the animation start.
     */
    private float mLastX;

    private int[] mGradientColors;

    private LinearGradient mGradient;

    /**
     * Gradient translation in pixels, wrapped back to 0 once it passes mSlidableLength.
     */
    private int mGradientIndex;

    private Matrix mMatrix;

    /**
     * Drawable resource id for the handle; -1 means the attribute was not set, and the default
     * drawable is used instead.
     */
    private int mSlider = -1;
    private Bitmap mSliderBitmap;

    /**
     * Full drag distance in pixels; the gradient spans half of it with MIRROR tiling, so one shine
     * period is about this length.
     */
    private int mSlidableLength;

    /**
     * Drag distance in pixels beyond which a release completes the slide.
     */
    private int mEffectiveLength;

    /**
     * Release velocity in px/s beyond which the slide completes; it is also the lowest speed used
     * to time any animation.
     */
    private float mEffectiveVelocity;

    private Paint mPaint;

    private VelocityTracker mVelocityTracker;

    private int mMaxVelocity;

    private Interpolator mInterpolator;

    private ValueAnimator mValueAnimator;

    private SlideListener mSlideListener;

    private String mText;
    private int mTextLeft;
    private int mTextTop;
    /**
     * Gap in pixels between the handle's left edge and the start of the text.
     */
    private int mTextMarginHandler;

    private Rect mTextRect = new Rect();

    /**
     * Touch region tested against the down point; onMeasure replaces it with a larger area.
     */
    private Rect mSliderRect;
    private int mSliderLeft;
    private int mSliderTop;

    private Paint mDebugPaint;

    private boolean mLastMarqueeState = false;
    private boolean mReverseMarquee = false;

    /**
     * Current marquee scroll in pixels, moved in 10 px steps between 0 and the text overflow.
     */
    private int mCurrentMarqueeMove;

    /**
     * Set by each MSG_MARQUE tick and cleared by onDraw, so the marquee moves at most one step per
     * tick even when the view redraws more often.
     */
    private boolean mMarqueeTime = false;


    /**
     * Delegates to the two-argument constructor; defStyleAttr is not used.
     */
    public SlideView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context,attrs);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final ViewConfiguration configuration = ViewConfiguration.get(context);

        // The vibrator service is skipped in the layout editor, so mVibrator stays null there; its
        // one use also checks isInEditMode.
        if (!isInEditMode())
            mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mMaxVelocity = configuration.getScaledMaximumFlingVelocity();
        mInterpolator = new AccelerateDecelerateInterpolator();
        mDensity = getResources().getDisplayMetrics().density;
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlideView);
        mText = a.getString(R.styleable.SlideView_maskText);
        if(mText == null){
            mText = "Loading...";
        }

        mSlider = a.getResourceId(R.styleable.SlideView_slider, -1);
        int maskTextSize = a.getDimensionPixelSize(R.styleable.SlideView_maskTextSize, getResources().getDimensionPixelSize(R.dimen.mask_text_size));
        mTextMarginHandler = a.getDimensionPixelSize(R.styleable.SlideView_maskTextMarginLeft, getResources().getDimensionPixelSize(R.dimen.mask_text_margin_left));
        
        /** 此处进行判断，若传入的资源ID为-1，代表没有赋值，则采用默认图片*/
        if (mSlider == -1)
            mSlider = R.drawable.slider_green;
        
        mSliderBitmap = BitmapFactory.decodeResource(getResources(), mSlider);

        mSliderLeft = a.getDimensionPixelSize(R.styleable.SlideView_sliderMarginLeft, getResources().getDimensionPixelSize(R.dimen.slider_margin_left));
        mSliderTop = a.getDimensionPixelSize(R.styleable.SlideView_sliderMarginTop, getResources().getDimensionPixelSize(R.dimen.slider_margin_top));
        // Initial touch rect around the handle; calculateSlideRect replaces it once the view is
        // measured.
        mSliderRect = new Rect(mSliderLeft, mSliderTop, mSliderLeft + mSliderBitmap.getWidth(), mSliderTop + mSliderBitmap.getHeight());

        mSlidableLength = a.getDimensionPixelSize(R.styleable.SlideView_slidableLength, getResources().getDimensionPixelSize(R.dimen.slidable_length));
        mEffectiveLength = a.getDimensionPixelSize(R.styleable.SlideView_effectiveLength, getResources().getDimensionPixelSize(R.dimen.effective_length));
        mEffectiveVelocity = a.getDimensionPixelSize(R.styleable.SlideView_effectiveVelocity, getResources().getDimensionPixelSize(R.dimen.effective_velocity));
        a.recycle();

        // mGradientColors is always null at this point, so the default grey-to-green shine is
        // always built during construction.
        if (mGradientColors == null) {
            mGradientColors = new int[]{
                    Color.argb(0xff, 220, 220, 220),
                    Color.argb(0xff, 220, 220, 220),
                    Color.argb(0xff, 0, 207, 151)
            };
            // With MIRROR tiling, a gradient half the slidable length wide repeats every
            // mSlidableLength pixels, which matches the wrap point of mGradientIndex.
            mGradient = new LinearGradient(0, 0, mSlidableLength >> 1, 0, mGradientColors, LINEARPOS, Shader.TileMode.MIRROR);
        }

        mGradientIndex = 0;
        mPaint = new Paint();
        mMatrix = new Matrix();

        mPaint.setAntiAlias(true);
        mPaint.setTextSize(maskTextSize);

        mDebugPaint = new Paint();
        mDebugPaint.setColor(Color.RED);
        mDebugPaint.setStyle(Paint.Style.STROKE);

        // Starts the shine loop; mHandler is already set here because field initialisers run
        // before the constructor body.
        mHandler.sendEmptyMessageDelayed(MSG_REDRAW, DRAW_INTERVAL);
    }

    public void setSlideListener(SlideListener slideListener) {
        mSlideListener = slideListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(!isInEditMode())
            mPaint.setShader(mGradient);

        // The marquee runs when the end of the text passes the view width; for example, mTextLeft
        // 100 and 300 px of text in a 320 px view overflow by 80 px.
        float textLength = mPaint.measureText(mText);

        //marquee text flag
        boolean marqueText = false;
        if(mTextLeft + textLength > getWidth()){
            marqueText = true;
        }

        boolean marqueeStateChanged = false;
        // Only a change of overflow state starts or stops the MSG_MARQUE loop, at the end of this
        // draw.
        if(marqueText != mLastMarqueeState){
            mLastMarqueeState = marqueText;
            marqueeStateChanged = true;
        }

        if(marqueText){
            int filledTextWidth = (int)(mTextLeft + textLength);
            int marqueeTranslation = mCurrentMarqueeMove;

            // In the example above maxTrans is 80, so the scroll steps 0, 10, ... 80 and back
            // again.
            int maxTrans =  filledTextWidth - getWidth();
            int minTrans = 0;

            canvas.save();
            // Clipping in the translated space keeps the visible text between mTextLeft and the
            // right edge on screen, so scrolled text never shows left of mTextLeft.
            canvas.translate(-marqueeTranslation, 0);
            canvas.clipRect(mTextLeft + marqueeTranslation, 0, marqueeTranslation + getWidth(), getHeight());
            // The direction flips at either end before the step is taken.
            if(mMarqueeTime){
                if(marqueeTranslation >= maxTrans){
                    mReverseMarquee = true;
                }else if(marqueeTranslation <= minTrans){
                    mReverseMarquee = false;
                }

                if(mReverseMarquee){
                    mCurrentMarqueeMove = marqueeTranslation - 10;
                }else{
                    mCurrentMarqueeMove = marqueeTranslation + 10;
                }

                mMarqueeTime = false;
            }

        }
        // Text alpha comes from mPaint, which dragging fades; the handle below is drawn with no
        // paint and stays opaque.
        canvas.drawText(mText, mTextLeft, mTextTop, mPaint);
        if(marqueText){
            // Restoring before the handle is drawn keeps it from being shifted or clipped by the
            // marquee transform.
            canvas.restore();
        }

        canvas.drawBitmap(mSliderBitmap, mSliderLeft + mMoveX, mSliderTop, null);

        if(marqueeStateChanged){
            if(marqueText){
                mHandler.sendEmptyMessage(MSG_MARQUE);
            }else{
                // When the text fits again, the loop stops and the scroll resets, so the text
                // returns to its normal place.
                mHandler.removeMessages(MSG_MARQUE);
                mCurrentMarqueeMove = 0;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Centres the handle vertically and rebuilds the touch region for the measured height.
        calculateSlideRect();

        Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();
        // Baseline that centres the text vertically: top is negative, so with height 100, top -30
        // and bottom 8 the baseline is (100 - 8 + 30) / 2 = 61.
        mTextTop = (getMeasuredHeight() - fm.bottom - fm.top)/2;
        mTextLeft = mSliderLeft + mTextMarginHandler;
    }

    /**
     * Called from onMeasure and when setDisplay swaps the bitmap, since both can change the handle
     * size or the view height.
     */
    private void calculateSlideRect(){
        mSliderTop = (getMeasuredHeight() - mSliderBitmap.getHeight())/2;

        // enlarge touch effective region, otherwise users must touch slide image directly
        mSliderRect = new Rect(0,
                0,
                mSliderLeft + mSliderBitmap.getWidth() + 50,
                getMeasuredHeight());
    }

    /**
     * Puts the handle back at the start at once, cancels any running slide animation, restores
     * full text opacity and restarts the shine loop.
     */
    public void reset() {
        if (mValueAnimator != null)
            mValueAnimator.cancel();
        mMoveX = 0;
        mPaint.setAlpha(0xff);
        // Removing the message first keeps a single MSG_REDRAW chain; otherwise two loops could
        // run and double the shine speed.
        mHandler.removeMessages(MSG_REDRAW);
        mHandler.sendEmptyMessage(MSG_REDRAW);
    }

    /**
     * Stops only the shine loop; the marquee loop keeps running.
     */
    public void pause() {
        mHandler.removeMessages(MSG_REDRAW);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return super.onTouchEvent(event);

        // Touch-down is always taken, so a new start point is recorded. Later events are handled
        // only if that start lies in mSliderRect, so drags that begin away from the handle never
        // move it.
        if (event.getAction() == MotionEvent.ACTION_DOWN || mSliderRect.contains((int) mStartX, (int) mStartY)) {
            acquireVelocityTrackerAndAddMovement(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mStartX = event.getX();
                    mStartY = event.getY();
                    mLastX = mStartX;
                    // The shine stops while a drag is in progress.
                    mHandler.removeMessages(MSG_REDRAW);

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Velocity in px/s, capped at the system's maximum fling speed.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
                    float velocity = mVelocityTracker.getXVelocity();
                    // Either enough distance or a fast enough rightward fling completes the slide;
                    // otherwise the handle animates back to 0 and the shine resumes.
                    if ((mLastX - mStartX > mEffectiveLength) || velocity > mEffectiveVelocity)
                            startAnimator(mLastX - mStartX, mSlidableLength, velocity, true);
                    else {
                        startAnimator(mLastX - mStartX, 0, velocity, false);
                        mHandler.sendEmptyMessageDelayed(MSG_REDRAW, DRAW_INTERVAL);
                    }
                    releaseVelocityTracker();
                    break;
                case MotionEvent.ACTION_MOVE:
                    mLastX = event.getX();
                    if (mLastX > mStartX) {
                        // Text fades by 3 alpha units per dp dragged: at density 2, a 40 px drag
                        // gives 255 - 60 = 195, and from about 85 dp the text is fully
                        // transparent.
                        int alpha = (int) (0xff - (mLastX - mStartX) * 3 / mDensity);
                        if(alpha > 1){
                            mPaint.setAlpha(alpha);
                        }else{
                            mPaint.setAlpha(0);
                        }
                        // Clamping to the slidable length stops the handle at the end of its
                        // track.
                        if (mLastX - mStartX > mSlidableLength) {
                            mLastX = mStartX + mSlidableLength;
                            mMoveX = mSlidableLength;
                        } else
                            mMoveX = (int) (mLastX - mStartX);
                    } else {
                        // Dragging left of the start pins the handle at its start position.
                        mLastX = mStartX;
                        mMoveX = 0;
                    }
                    invalidate();
                    break;
            }
        } else {
            if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                mHandler.sendEmptyMessageDelayed(MSG_REDRAW, DRAW_INTERVAL);
            }
        }
        // The view is clickable, so the superclass returns true and the rest of the gesture keeps
        // arriving here.
        return super.onTouchEvent(event);
    }

    private void startAnimator(float start, float end, float velocity, final boolean finish) {
        // Flooring the speed keeps slow or leftward releases from giving huge or negative
        // durations; for example, 200 px at 800 px/s takes 1000 * 200 / 800 = 250 ms.
        if (velocity < mEffectiveVelocity)
            velocity = mEffectiveVelocity;
        //加速减速的动画
        int time = (int) (1000 * Math.abs(end - start) / velocity);
        mValueAnimator = ValueAnimator.ofFloat(start, end);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mMoveX = (Float) animation.getAnimatedValue();
                // Uses the same fade rule as dragging, so the text reappears as the handle returns
                // to 0.
                int alpha = (int) (0xff - mMoveX * 3 / mDensity);
                if(alpha > 1){
                    mPaint.setAlpha(alpha);
                }else{
                    mPaint.setAlpha(0);
                }
                invalidate();
            }
        });
        mValueAnimator.setDuration(time);
        mValueAnimator.setInterpolator(mInterpolator);
        if (finish) {
            mValueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                // Also runs when reset() cancels a finishing animation, because a cancelled
                // Animator reports cancel followed by end; with no listener set it returns before
                // vibrating.
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mSlideListener == null)
                        return;
                    mSlideListener.onDone();
                    if (!isInEditMode())
                        mVibrator.vibrate(vibrator_keypad, -1);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        mValueAnimator.start();
    }

    /**
     * One tracker lasts for a whole gesture: it is obtained on the first event and released on up
     * or cancel.
     */
    private void acquireVelocityTrackerAndAddMovement(MotionEvent event) {
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
    }

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Replaces only the parts that differ: a null text, a zero resource id or a null colour array
     * keeps the current value, and the view redraws only if something changed.
     */
    public void setDisplay(String text, int sliderResId, int[] gradientColor) {
        boolean redraw = false;
        if (text != null && !text.equals(mText)) {
            mText = text;
            redraw = true;
        }
        if (sliderResId != 0 && sliderResId != mSlider) {
            mSlider = sliderResId;
            // A new handle bitmap can have a different size, so the touch region and the vertical
            // centring are recomputed.
            mSliderBitmap = BitmapFactory.decodeResource(getResources(), mSlider);
            calculateSlideRect();
            redraw = true;
        }
        if (gradientColor != null && !Arrays.equals(gradientColor, mGradientColors)) {
            // The caller's array is stored as is, not copied, and later comparisons use its
            // current contents.
            mGradientColors = gradientColor;
            // The new gradient has no shine translation until the next MSG_REDRAW tick sets its
            // local matrix.
            mGradient = new LinearGradient(0, 0, mSlidableLength >> 1, 0, mGradientColors, LINEARPOS, Shader.TileMode.MIRROR);
            redraw = true;
        }
        if (redraw)
            invalidate();
    }

    /**
     * Runs both timer loops on the handler's thread; each case reposts its own message, so a loop
     * runs until its message is removed.
     */
    private Handler.Callback mMsgDrawCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REDRAW :
                    // In the layout editor the loop ends here without reposting.
                    if(isInEditMode())
                        return true;
                    mMatrix.setTranslate(mGradientIndex, 0);
                    mGradient.setLocalMatrix(mMatrix);
                    invalidate();
                    // The compound assignment truncates the float step; for example, density 1.5
                    // gives 7 px per tick.
                    mGradientIndex+=(mDensity*STEP_LENGTH);
                    // The wrap looks seamless because the mirrored gradient repeats at about this
                    // distance.
                    if(mGradientIndex > mSlidableLength)
                        mGradientIndex = 0;
                    mHandler.sendEmptyMessageDelayed(MSG_REDRAW, DRAW_INTERVAL);
                    break;
                case MSG_MARQUE:
                    mMarqueeTime = true;
                    invalidate();
                    mHandler.sendEmptyMessageDelayed(MSG_MARQUE, DRAW_INTERVAL);
                    break;
                default:
                    break;
            }

            return true;
        }
    };

    /**
     * Must stay declared after mMsgDrawCallback: field initialisers run in textual order, and an
     * earlier position would pass a null callback. The handler uses the looper of the thread that
     * constructs the view.
     */
    private Handler mHandler = new Handler(mMsgDrawCallback);

    /**
     * The shine and marquee loops run only while the view is in a window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor has already posted MSG_REDRAW, so removing it first avoids running a
        // second loop.
        mHandler.removeMessages(MSG_REDRAW);
        mHandler.sendEmptyMessageDelayed(MSG_REDRAW, DRAW_INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing every message stops both loops, which would otherwise keep reposting for a
        // detached view.
        mHandler.removeCallbacksAndMessages(null);
        // The next draw starts the marquee again if the text still overflows.
        mLastMarqueeState = false;
    }

    /**
     * Notified when a completing slide animation ends, if a listener is set.
     */
    public interface SlideListener {
        void onDone();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    private Vibrator mVibrator;
    /**
     * Vibration pattern in milliseconds: wait 100, vibrate 10, pause 100, vibrate 80; it plays
     * once because the repeat index is -1.
     */
    private long[] vibrator_keypad = { 100, 10, 100, 80 };

}
