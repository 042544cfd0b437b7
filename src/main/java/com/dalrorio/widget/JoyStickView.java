/*
 * An on-screen joystick drawn on a transparent SurfaceView kept on top: a background disc bitmap
 * plus a handle bitmap, redrawn every 50 ms by a Handler loop that runs from surfaceCreated to
 * surfaceDestroyed. Touches move the handle centre inside the disc, and points beyond the rim are
 * clamped onto it through getRad and getXY. Release returns the handle to its rest point unless
 * the keep flags say otherwise. surfaceChanged sets up the geometry through resetPosition and then
 * setSize, which derives the radii from the view width and rebuilds the handle bitmap. In movable
 * mode the disc recentres on each touch down and returns to the view centre on release;
 * getXY(PointF) reports the handle offset as a fraction of the radius.
 */
package com.dalrorio.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalrorio.R;

@SuppressLint("MissingPermission")
public class JoyStickView extends SurfaceView implements SurfaceHolder.Callback {
    private static String TAG = JoyStickView.class.getSimpleName();

    /**
     * Posts mDrawRunnable; created in init on the constructing thread.
     */
    private Handler mDrawHandler;
    // 摇杆区域的中心坐标
    private int RockerCircleX = 100;
    private int RockerCircleY = 100;
    // 摇杆活动区域的半径
    private int RockerCircleR = 100 / 2;

    /**
     * Top-left corner of the background disc's square, always centre minus radius; recomputed
     * wherever the centre or radius changes.
     */
    int left;
    int top;

    // 摇杆Bitmap的中心坐标
    private float SmallRockerCircleX = 100;
    private float SmallRockerCircleY = 100;

    // 摇杆Bitmap的半径
    private float SmallRockerCircleR = 20;
    /**
     * The handle radius is this fraction of the disc radius.
     */
    private static final float SmallRockerCircleRFactor = 0.3f;

    /**
     * Disc diameter as a fraction of the view width.
     */
    private float mStickSizeFactor = 0.8f;

    private SurfaceHolder sfh;
    private Paint paint;
    /**
     * Cleared in surfaceDestroyed; draw checks it before locking the canvas.
     */
    private volatile boolean flag; // 绘制标志位

    private int mWidth;
    private int mHeight;

    private Vibrator mVibrator;

    public JoyStickListener mJoyStickListener;
    public static final int INIT_POS_CENTER = 0;
    public static final int INIT_POS_BOTTOM = 1;


    private int mInitType = INIT_POS_CENTER;

    /**
     * Rest point of the handle, set by setSize from the disc centre and mInitType.
     */
    private int mInitialPosX;
    private int mInitialPosY;
    /**
     * When set, release leaves the handle where it was on that axis.
     */
    private boolean mKeepPosX = false;
    private boolean mKeepPosY = false;

    /**
     * When set, the other axis is pinned to the rest point, so the handle slides along one line
     * only.
     */
    private boolean mOnlyActiveX = false;
    private boolean mOnlyActiveY = false;

    private boolean mIsMovable = false;

    private boolean mDetectGesture = false;
    /**
     * True when an unmovable-mode press lands outside the disc; moves are then ignored until
     * release.
     */
    private boolean mIsTouchOutside = false;

    private boolean mIsTouchDown = false;

    private Drawable mHandler;
    /**
     * mHandler pre-rendered at the handle's size by setSize, so draw only blits a bitmap.
     */
    private Bitmap mHandlerBitmap;
    private Canvas mHandlerCanvas;

    private Bitmap mBgBitmap;

    /**
     * Vibrator pattern in ms, starting with a delay: wait 100, buzz 10, wait 100, buzz 80; played
     * once, since the repeat index is -1.
     */
    private long[] vibrator_keypad = new long[]{100, 10, 100, 80};

    /**
     * 构造函数
     */
    public JoyStickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JoyStickView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Registers this view for surface callbacks and loads default artwork; geometry waits for
     * surfaceChanged.
     */
    private void init(Context context) {
        setKeepScreenOn(true);
        sfh = this.getHolder();
        sfh.addCallback(this);
        paint = new Paint();
        paint.setAntiAlias(true);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        if (!isInEditMode()) {
            this.setZOrderOnTop(true);
        }
        // A transparent surface lets the cleared areas show what lies beneath.
        sfh.setFormat(PixelFormat.TRANSPARENT);
        mHandler = getResources().getDrawable(R.drawable.stick_handler);
        mBgBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.stick_bg);
        mDrawHandler = new Handler();
        if (!isInEditMode()) {
            // mVibrator stays null in edit mode; every vibrate call is guarded by the same check.
            mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        mGestureDetector = new GestureDetector(context, mDoubleTapListener);
    }

    /**
     * Starts the draw loop 50 ms later; the loop runs until surfaceDestroyed removes it.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        flag = true;
        mDrawHandler.postDelayed(mDrawRunnable, 50);
    }

    /**
     * Angle from point 1 to point 2 in screen coordinates (y down), matching the cos/sin use in
     * getXY. Example: centre (100,100), touch (100,200): x=0, y=-100, hypotenuse 100, acos(0)=π/2,
     * kept positive since the touch is below; getXY with R=50 then gives (100,150).
     */
    private double getRad(float px1, float py1, float px2, float py2) {
        // 得到两点X的距离
        float x = px2 - px1;
        // 得到两点Y的距离
        float y = py1 - py2;
        // 算出斜边长
        float xie = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        // 得到这个角度的余弦值（通过三角函数中的定理 ：邻边/斜边=角度余弦值）
        float cosAngle = x / xie;
        // 通过反余弦定理获取到其角度的弧度
        float rad = (float) Math.acos(cosAngle);
        // 注意：当触屏的位置Y坐标<摇杆的Y坐标我们要取反值-0~-180
        if (py2 < py1) {
            rad = -rad;
        }
        return rad;
    }

    /**
     * Puts the handle on the touch point, except on a pinned axis.
     */
    public void locateHandlerPosition(MotionEvent event) {
        if (mOnlyActiveX) {
            SmallRockerCircleY = mInitialPosY;
        } else {
            SmallRockerCircleY = (int) event.getY();
        }
        if (mOnlyActiveY) {
            SmallRockerCircleX = mInitialPosX;
        } else {
            SmallRockerCircleX = (int) event.getX();
        }
    }

    /**
     * Fixed disc: a press at or beyond the radius is marked outside and gives no vibration and no
     * handle move. Example: centre (100,100), radius 50, press at (140,140) is about 56.6 away, so
     * it is outside.
     */
    public void onTouchDownEventUnmovableProcess(MotionEvent event) {
        if (Math.sqrt(Math.pow((RockerCircleX - (int) event.getX()), 2) + Math.pow((RockerCircleY - (int) event.getY()), 2))
                >= RockerCircleR) {
            mIsTouchOutside = true;
            return;
        } else {
            if (!isInEditMode()) {
                mVibrator.vibrate(vibrator_keypad, -1);
            }
            mIsTouchOutside = false;
            locateHandlerPosition(event);
        }
    }

    /**
     * Movable disc: the disc centres on the press, so the handle starts with zero offset.
     */
    public void onTouchDownEventMovableProcess(MotionEvent event) {
        mIsTouchOutside = false;
        if (!isInEditMode()) {
            mVibrator.vibrate(vibrator_keypad, -1);
        }
        RockerCircleX = (int) event.getX();
        RockerCircleY = (int) event.getY();
        left = RockerCircleX - RockerCircleR;
        top = RockerCircleY - RockerCircleR;

        locateHandlerPosition(event);
    }

    private GestureDetector mGestureDetector;

    /**
     * Always returns true so that the rest of the gesture keeps coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDetectGesture) {
            mGestureDetector.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mIsTouchDown = true;
            if (mIsMovable) {
                // control mode 2nd
                onTouchDownEventMovableProcess(event);
            } else {
                //control mode 1st
                onTouchDownEventUnmovableProcess(event);
            }
            if (mJoyStickListener != null) {
                mJoyStickListener.onJoyStickTouchDown(JoyStickView.this);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (mIsTouchOutside) {
                return true;
            }
            // Beyond the radius, the handle is placed on the rim along the touch direction.
            if (Math.sqrt(Math.pow((RockerCircleX - (int) event.getX()), 2)
                    + Math.pow((RockerCircleY - (int) event.getY()), 2)) >= RockerCircleR) {//触屏位置超出可活动范围
                double rad = getRad(RockerCircleX, RockerCircleY, event.getX(), event
                        .getY());
                //按触屏点的弧度把拖动球限制在可活动区域的圆周上
                getXY(RockerCircleX, RockerCircleY, RockerCircleR, rad);
            } else {//如果小球中心点小于摇杆的可活动区域则随着用户触屏点移动即可
                if (mOnlyActiveX) {
                    SmallRockerCircleY = mInitialPosY;
                } else {
                    SmallRockerCircleY = (int) event.getY();
                }
                if (mOnlyActiveY) {
                    SmallRockerCircleX = mInitialPosX;
                } else {
                    SmallRockerCircleX = (int) event.getX();
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {//当释放按键时摇杆要恢复摇杆的位置为初始位置
            mIsTouchDown = false;
            mIsTouchOutside = false;
            if (!mKeepPosX) {
                SmallRockerCircleX = mInitialPosX;
            }
            if (!mKeepPosY) {
                SmallRockerCircleY = mInitialPosY;
            }
            if (mIsMovable) {
                // Before the surface size is known, the release returns here without notifying the
                // listener.
                if (mWidth <= 0 || mHeight <= 0) {
                    return true;
                }
                // The disc goes back to the view centre; the rest point set by setSize is left as
                // it was.
                RockerCircleX = mWidth >> 1;
                RockerCircleY = mHeight >> 1;
                left = RockerCircleX - RockerCircleR;
                top = RockerCircleY - RockerCircleR;
            }
            if (mJoyStickListener != null) {
                mJoyStickListener.onJoyStickTouchUp(JoyStickView.this);
            }
        }
        return true;
    }

    /**
     * 获得摇杆小球的X Y轴
     */
    private void getXY(float R_x, float R_y, float R, double rad) {//摇杆中心点X Y轴 摇杆活动区域的半径 触屏点的弧度
        //获取圆周运动的Y轴
        if (mOnlyActiveX) {
            SmallRockerCircleY = mInitialPosY;
        } else {
            SmallRockerCircleY = (float) (R * Math.sin(rad)) + R_y;
        }
        //获取圆周运动的X轴
        if (mOnlyActiveY) {
            SmallRockerCircleX = mInitialPosX;
        } else {
            SmallRockerCircleX = (float) (R * Math.cos(rad)) + R_x;
        }
    }

    /**
     * Clears the surface, then draws the disc into its square and the handle with its top-left at
     * centre minus handle radius. Errors are logged, not thrown, and a locked canvas is always
     * unlocked and posted.
     */
    private void draw() {
        Canvas canvas = null;
        try {
            if (!flag || sfh == null || !sfh.getSurface().isValid()) {
                return;
            }
            canvas = sfh.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                canvas.drawBitmap(mBgBitmap, null, new Rect(left, top,
                        left + (RockerCircleR << 1), top + (RockerCircleR << 1)), paint);
                canvas.drawBitmap(mHandlerBitmap, SmallRockerCircleX - SmallRockerCircleR,
                        SmallRockerCircleY - SmallRockerCircleR, paint);
            }
        } catch (Exception e) {
            Log.e(TAG, "draw stick Error! " + e.getMessage());
        } finally {
            if (canvas != null) {
                try {
                    sfh.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                    Log.e(TAG, "unlockCanvasAndPost Error! " + e.getMessage());
                }
            }
        }
    }

    /**
     * Reposts itself every 50 ms even when draw returns early; only surfaceDestroyed stops it.
     */
    private Runnable mDrawRunnable = new Runnable() {
        @Override
        public void run() {
            draw();
            mDrawHandler.postDelayed(this, 50);
        }
    };

    /**
     * resetPosition must precede setSize, which derives left, top and the rest point from the
     * centre.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mWidth = width;
        mHeight = height;
        resetPosition();
        setSize(mStickSizeFactor);
        setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSLUCENT);
    }

    /**
     * Stops the loop before releasing the handle bitmap, which draw uses.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        mDrawHandler.removeCallbacks(mDrawRunnable);
        flag = false;
        mHandlerCanvas = null;
        mHandlerBitmap.recycle();
        mHandlerBitmap = null;
    }

    private void resetPosition() {
        if (mWidth <= 0 || mHeight <= 0) {
            return;
        }
        RockerCircleX = mWidth >> 1;
        RockerCircleY = mHeight >> 1;
    }

    /**
     * Before the size is known, only the factor is stored. Example: width 400, factor 0.8:
     * diameter 320, radius 160, handle radius 48, handle bitmap 96x96. With INIT_POS_BOTTOM the
     * rest point sits 160 px below the centre, on the rim's bottom.
     */
    public void setSize(float factor) {
        mStickSizeFactor = factor;
        if (mWidth <= 0 || mHeight <= 0) {
            return;
        }
        int tmpRockerCircleR = (int) (mWidth * mStickSizeFactor);
        RockerCircleR = tmpRockerCircleR >> 1;
        left = RockerCircleX - RockerCircleR;
        top = RockerCircleY - RockerCircleR;
        //內框按鈕的半徑
        SmallRockerCircleR = RockerCircleR * SmallRockerCircleRFactor;
        mHandler.setBounds(0, 0, (int) SmallRockerCircleR * 2, ((int) SmallRockerCircleR) * 2);
        if (mHandlerCanvas != null) {
            mHandlerCanvas = null;
        }
        if (mHandlerBitmap != null) {
            mHandlerBitmap.recycle();
            mHandlerBitmap = null;
        }
        mHandlerBitmap = Bitmap.createBitmap((int) SmallRockerCircleR * 2,
                (int) SmallRockerCircleR * 2, Bitmap.Config.ARGB_8888);
        mHandlerCanvas = new Canvas(mHandlerBitmap);
        mHandler.draw(mHandlerCanvas);
        if (mInitType == INIT_POS_CENTER) {
            mInitialPosX = RockerCircleX;
            mInitialPosY = RockerCircleY;
            SmallRockerCircleX = mInitialPosX;
            SmallRockerCircleY = mInitialPosY;
        } else if (mInitType == INIT_POS_BOTTOM) {
            mInitialPosX = RockerCircleX;
            mInitialPosY = RockerCircleY + RockerCircleR;
            SmallRockerCircleX = mInitialPosX;
            SmallRockerCircleY = mInitialPosY;
        }
    }

    /**
     * Leaving movable mode puts the disc back at the view centre and rebuilds its geometry.
     */
    public void setMovable(boolean movable) {
        mIsMovable = movable;
        if (!mIsMovable) {
            resetPosition();
            setSize(mStickSizeFactor);
        }
    }

    public void setInitialPosition(int posType) {
        // Takes effect at the next setSize.
        mInitType = posType;
    }

    public void keepPosX(boolean keep) {
        this.mKeepPosX = keep;
    }

    public void keepPosY(boolean keep) {
        this.mKeepPosY = keep;
    }

    public void onlyActiveX(boolean actX) {
        mOnlyActiveX = actX;
    }

    public void onlyActiveY(boolean actY) {
        mOnlyActiveY = actY;
    }

    public void enableGestureDetect(boolean enable) {
        mDetectGesture = enable;
    }

    /**
     * Writes into the given point: x grows to the right and y grows upward, each about -1 to 1
     * because the handle is clamped to the rim. Example: centre (200,200), radius 160, handle at
     * (280,120) gives (0.5, 0.5).
     */
    public void getXY(PointF point) {
        if (point == null) {
            point = new PointF();
        }
        point.x = (SmallRockerCircleX - RockerCircleX) / RockerCircleR;
        point.y = (RockerCircleY - SmallRockerCircleY) / RockerCircleR;
    }

    public void setResource(int bgResId, int handleResId) {
        mBgBitmap = BitmapFactory.decodeResource(getResources(), bgResId);
        mHandler = getResources().getDrawable(handleResId);
        // Re-running setSize renders the new handle drawable into a fresh bitmap.
        setSize(mStickSizeFactor);
    }

    public boolean isActionDown() {
        return mIsTouchDown;
    }

    public void setJoyStickListener(JoyStickListener joyStickListener) {
        mJoyStickListener = joyStickListener;
    }

    /**
     * Listening to the state
     */
    public interface JoyStickListener {
        void onJoyStickTouchDown(JoyStickView joyStickView);

        void onJoyStickTouchUp(JoyStickView joyStickView);

        void onDoubleTap(JoyStickView joyStickView);
    }

    /**
     * Receives events only while enableGestureDetect is on; reports a double tap only if the
     * second tap lifts within 10 px of where it went down.
     */
    private GestureDetector.SimpleOnGestureListener mDoubleTapListener = new GestureDetector.SimpleOnGestureListener() {
        private float downX;
        private float downY;

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_UP) {
                if (mJoyStickListener != null &&
                        (e.getX() - downX) * (e.getX() - downX) + (e.getY() - downY) * (e.getY() - downY)
                                < 10 * 10) {
                    mJoyStickListener.onDoubleTap(JoyStickView.this);
                }
            } else if(e.getAction() == MotionEvent.ACTION_DOWN) {
                downX = e.getX();
                downY = e.getY();
            }
            // Returning false leaves the events unconsumed by the detector; onTouchEvent handles
            // them anyway.
            return false;
        }
    };
}
