/*
 * Draws a focus indicator at a touch point and animates it. setFocusState records the state and
 * calls decodeBit, which frees the old bitmap and decodes a new one only for FOCUS_ING. It then
 * centres the bitmap on the touch point and calls focusAnimation. The animation first shrinks the
 * bitmap and then fades the whole view out. In FOCUS_FAILED and FOCUS_SUCCESS, onDraw schedules a
 * delayed message that returns the view to FOCUS_NON, which draws nothing.
 */
package com.zenvilin.album.camera.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.zenvilin.album.camera.R;
import com.zenvilin.base.text.ColoredText;
import com.zenvilin.base.util.WeakHandler;

public class FocusCirclularView extends View {
    private Paint mDrawingPaint;
    private Bitmap mFocusBitmap;
    private Matrix mMatrix;
    public final static int FOCUS_NON = 300;
    public final static int FOCUS_ING = 301;
    public final static int FOCUS_FAILED = 302;
    public final static int FOCUS_SUCCESS = 303;
    private int mBottomPadding;
    private Context mContext;
    private int mX, mY;
    private int mFocusState; // one of the FOCUS_* states
    private WeakHandler mHandler = new WeakHandler() {
        @Override
        public void handleMessage(Message msg) {
            // Resetting the state and invalidating makes onDraw skip all drawing; the bitmap is
            // not freed here but on the next decodeBit.
            if (msg.what == FOCUS_NON) {
                mFocusState = FOCUS_NON;
                invalidate();
            }
        }
    };

    private boolean mIsAnim;
    private ValueAnimator mAnimator;
    private ColoredText mColorManager;

    public FocusCirclularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsAnim = false;
        mContext = context;
        mMatrix = new Matrix();
        mDrawingPaint = new Paint();
        mDrawingPaint.setColor(Color.WHITE);
        mDrawingPaint.setStyle(Paint.Style.STROKE);
        mDrawingPaint.setStrokeWidth(2f);
        mFocusState = FOCUS_NON;
    }

    private void focusAnimation() {
        // A running animator is cancelled so that two update listeners never write mMatrix and
        // alpha at the same time when focus is retriggered quickly.
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }

        if (mMatrix != null) {
            // A previous run ends with alpha near 0 from its fade phase, so alpha is restored
            // before the new run or the indicator would stay invisible.
            setAlpha(1f);

            final Matrix animMatrix = new Matrix(mMatrix);
            // Values at or above 1 form the shrink phase (1.3 down to 1.0 around the bitmap
            // centre). Values below 1 form the fade phase, where the value is used directly as
            // view alpha, from 1 down to 0.
            mAnimator = ValueAnimator.ofFloat(1.3f, 1.0f, 0f);
            // Attach an update listener to scale the bitmap later.
            mAnimator.setDuration(400);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float scale = (Float) animator.getAnimatedValue();

                    if (scale >= 1f) {
                        mMatrix = new Matrix(animMatrix);
                        // setTranslate replaces the copied matrix, so each frame starts from a
                        // pure translation to the bitmap's top-left. mBottomPadding is already
                        // half the value given to setBottomPadding. preScale then scales about the
                        // bitmap centre in bitmap coordinates.
                        mMatrix.setTranslate(mX, mY - mBottomPadding);
                        if (mFocusBitmap != null && !mFocusBitmap.isRecycled()) {
                            mMatrix.preScale(scale, scale, (mFocusBitmap.getWidth() / 2), mFocusBitmap.getHeight() / 2);
                        }
                        invalidate();
                    } else {
                        setAlpha(scale);
                    }
                }
            });
            mAnimator.start();
        }
    }

    public void decodeBit() {
        // The previous bitmap is recycled on every state change. onDraw checks isRecycled, so a
        // stale reference is never drawn.
        if (mFocusBitmap != null) {
            mFocusBitmap.recycle();
            mFocusBitmap = null;
        }
        switch (mFocusState) {
            case FOCUS_ING:
                mDrawingPaint.setColorFilter(null);
                mFocusBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.focus_ing);
                break;
            case FOCUS_FAILED:
                mDrawingPaint.setColorFilter(null);
                break;
            case FOCUS_SUCCESS:
                if (mColorManager != null) {
                    mColorManager.fallbackText();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // drawBitmap is skipped when decodeBit left no bitmap, as in any state other than
        // FOCUS_ING.
        if (mFocusState != FOCUS_NON) {
            if (mFocusBitmap != null && !mFocusBitmap.isRecycled()) {
                canvas.drawBitmap(mFocusBitmap, mMatrix, mDrawingPaint);
            }

            // 일정 시간 지난 후 비활성화
            if (mFocusState == FOCUS_FAILED || mFocusState == FOCUS_SUCCESS) {
                // Each redraw in these states restarts the 300 ms timer. Because the shrink phase
                // invalidates on every frame, the reset fires 300 ms after the last redraw.
                if (mHandler.hasMessages(FOCUS_NON)) {
                    mHandler.removeMessages(FOCUS_NON);
                }
                mHandler.sendEmptyMessageDelayed(FOCUS_NON, 300);
            }
        }
    }

    public void setBottomPadding(int bottomPadding) {
        mBottomPadding = bottomPadding / 2;
    }

    public void setColorManager(ColoredText colorManager) {
        mColorManager = colorManager;
    }

    public void setFocusState(int state, int x, int y) {
        mFocusState = state;
        decodeBit();
        // The coordinates become the bitmap's top-left so it centres on the touch. For example, a
        // 100x80 bitmap at tap (500,400) gives mX=450, mY=360. With no bitmap, the tap point
        // itself is used.
        mX = x - (mFocusBitmap != null ? mFocusBitmap.getWidth() / 2 : 0);
        mY = y - (mFocusBitmap != null ? mFocusBitmap.getHeight() / 2 : 0);

        focusAnimation();
    }

    /**
     * This overload keeps the previous mX and mY, so the animation replays at the last touch
     * position.
     */
    public void setFocusState(int state) {
        mFocusState = state;
        decodeBit();
        focusAnimation();
    }
}
