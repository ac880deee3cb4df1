/*
 * Draws a spinning arc stroked with a multi-color sweep gradient. A private ProgressAnimator runs
 * two infinite, linear, 1250 ms ValueAnimators in step. One feeds the arc's start angle through
 * updateCurrentProgress, which also invalidates the drawable. The other feeds the arc's length
 * through updateSweepProgress, which is picked up on the next draw. onBoundsChange sets the stroke
 * width, the inset arc rectangle and the shader, so draw needs no other setup. stop() throws the
 * animator away and start() builds a new one.
 */
package com.zenvilin.album.camera.ui.circleprogress;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

public class ProgressDrawable extends Drawable implements Animatable {

    private RectF mRect;
    private Paint mPaint;
    /**
     * The constructor overwrites this, and it then acts as the floor for the stroke width computed
     * from the bounds.
     */
    private float CUSTOM_PROGRESS_STROKE_WIDTH = 7.5f;
    private static final float CUSTOM_PROGRESS_STROKE_WIDTH_RATIO = 0.125f; // 圆环宽度占参考尺寸的比例
    private static final float CUSTOM_PROGRESS_ROTATE_ANGLE = 90f;          //默认初始旋转角度
    private static final int CUSTOM_PROGRESS_DURATION = 1250;               //动画时长

    /**
     * Start angle in degrees, already shifted back by the 90 degree rotation; mSweepValue is the
     * arc length in degrees.
     */
    private float mCurrentValue;
    private float mSweepValue;

    // 渐变色填充
    private int[] mGradientColorListType = {0xFFB5A6DC, 0xFFC59CE1, 0xFFC59CE1, 0xFFF7A8A8, 0xFFF7A8A8, 0xFF77CDC9, 0xFF77CDC9, 0xFFB5A6DC};
    /**
     * Has one stop for each of the eight colors above, because SweepGradient needs equal-length
     * color and position arrays.
     */
    private float[] mGradientPosList = {0.0f, 0.05f, 0.2f, 0.3f, 0.415f, 0.465f, 0.9f, 1.0f};

    private ProgressAnimator mAnimateController = null;
    public ProgressDrawable(float cricleProgressWidth) {
        CUSTOM_PROGRESS_STROKE_WIDTH = cricleProgressWidth;
        mRect = new RectF();
        // The animator is only created here; nothing runs until start() is called.
        initAnimator();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(CUSTOM_PROGRESS_STROKE_WIDTH);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void initAnimator() {
        if (mAnimateController == null) {
            mAnimateController = new ProgressAnimator(this);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            // useCenter is false, so only the stroked arc is drawn and no pie wedge; an exception
            // from drawing leaves this frame empty.
            canvas.drawArc(mRect, mCurrentValue, mSweepValue, false, mPaint);
        }catch (Exception e) {

        }
    }

    @Override
    public boolean isRunning() {
        if(mAnimateController != null) {
            return mAnimateController.isRunning();
        }
        return false;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        float min = Math.min(bounds.width(), bounds.height());
        // Worked example with a minimum width of 5: 100x100 bounds give 12.5, then 12.5 -
        // (12.5-5)*0.075*5 = 9.6875, which is kept. 32x32 bounds give 4, then 4.375, which rises
        // to 5.
        float strokeWidth = min * CUSTOM_PROGRESS_STROKE_WIDTH_RATIO;
        strokeWidth = strokeWidth - (strokeWidth - CUSTOM_PROGRESS_STROKE_WIDTH) * 0.075f * CUSTOM_PROGRESS_STROKE_WIDTH;
        if (strokeWidth < CUSTOM_PROGRESS_STROKE_WIDTH) {
            strokeWidth = CUSTOM_PROGRESS_STROKE_WIDTH;
        }
        mPaint.setStrokeWidth(strokeWidth);
        // Each side is inset by the full stroke width, although the stroke reaches only half that
        // past the rectangle edge, so the ring stays inside the bounds.
        mRect.left = bounds.left + strokeWidth;
        mRect.top = bounds.top + strokeWidth;
        mRect.right = bounds.right - strokeWidth;
        mRect.bottom = bounds.bottom - strokeWidth;

        // Clamps the size to at least 1 so the gradient center stays positive when the bounds are
        // empty or thinner than two strokes.
        float width = mRect.width() < 1.0f ? 1.0f : mRect.width();
        float height = mRect.height() < 1.0f ? 1.0f : mRect.height();
        // The gradient center is the inset plus half the rectangle size, measured from the origin.
        SweepGradient sweepGradient = new SweepGradient(strokeWidth + width / 2, strokeWidth + height / 2, mGradientColorListType, mGradientPosList);
        mPaint.setShader(sweepGradient);
    }

    @Override
    public void start() {
        // Recreates the animator if an earlier stop() discarded it.
        initAnimator();
        mAnimateController.start();
    }

    @Override
    public void stop() {
        if(mAnimateController != null) {
            mAnimateController.stop();
        }
        // ProgressAnimator.stop() nulls its own animators, so this one cannot run again and must
        // be replaced.
        mAnimateController = null;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Translucent because only a thin arc is painted and the rest of the bounds stays
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }

    public void updateCurrentProgress(float currentValue) {
        // Android measures angles clockwise from 3 o'clock, so an animated 360 becomes 270 and an
        // animated 0 becomes -90; both put the arc's start at the top.
        mCurrentValue = currentValue - CUSTOM_PROGRESS_ROTATE_ANGLE;
        invalidateSelf();
    }
    /**
     * No invalidate here; the new length shows when the start-angle update in the same frame
     * redraws.
     */
    public void updateSweepProgress(float sweepValue) {
        mSweepValue = sweepValue;
    }

    private class ProgressAnimator {
        private ValueAnimator mProgressAnimator;
        private ValueAnimator mSweepAnimator;
        private ProgressDrawable mDrawable;

        public ProgressAnimator(ProgressDrawable drawable) {
            mDrawable = drawable;
            // There are 13 keyframes over 1250 ms, about 104 ms per step. The start angle falls by
            // 10 degrees per step at the ends and by up to 60 in the middle, so the arc turns
            // counterclockwise, speeding up and then slowing down.
            mProgressAnimator = ValueAnimator.ofFloat(360f, 350f, 340f, 320f, 290f, 230f, 170f, 110f, 40f, 30f, 20f, 10f, 0);
            // With the same duration and interpolator, keyframe i lines up with keyframe i above.
            // The arc stays at 20 degrees, grows to 160 and shrinks back to 20.
            mSweepAnimator = ValueAnimator.ofFloat(20f, 20f, 20f, 20f, 40f, 70f, 90f, 140f, 160f, 60f, 40f, 20f, 20);
            mProgressAnimator.addUpdateListener(mMainAnimator);
            mProgressAnimator.setDuration(CUSTOM_PROGRESS_DURATION);
            mProgressAnimator.setInterpolator(new LinearInterpolator());
            mProgressAnimator.setRepeatCount(ValueAnimator.INFINITE);
            // RESTART jumps from 0 back to 360, which is the same position, so the loop shows no
            // visible jump.
            mProgressAnimator.setRepeatMode(ValueAnimator.RESTART);
            mProgressAnimator.setStartDelay(0L);
            mSweepAnimator.addUpdateListener(mSweepAnimatorUpdate);
            mSweepAnimator.setDuration(CUSTOM_PROGRESS_DURATION);
            mSweepAnimator.setInterpolator(new LinearInterpolator());
            mSweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mSweepAnimator.setRepeatMode(ValueAnimator.RESTART);
            mSweepAnimator.setStartDelay(0L);
        }

        private void startAnimator(ValueAnimator animator) {
            if (animator != null) {
                animator.start();
            }
        }
        private void stopAnimator(ValueAnimator animator) {
            if (animator != null) {
                // end() rather than cancel(), so each animator settles on its final keyframe.
                animator.end();
            }
        }
        public boolean isRunning() {
            // Only the start-angle animator is checked, since both are started and stopped
            // together.
            if(mProgressAnimator != null) {
                return mProgressAnimator.isRunning();
            }
            return false;
        }

        public void start() {
            startAnimator(mProgressAnimator);
            startAnimator(mSweepAnimator);
        }
        public void stop() {
            stopAnimator(mProgressAnimator);
            stopAnimator(mSweepAnimator);
            mProgressAnimator = null;
            mSweepAnimator = null;
            mDrawable = null;
        }

        private ValueAnimator.AnimatorUpdateListener mMainAnimator = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    float mCurrentRotateAngleValue = (float) animation.getAnimatedValue();
                    mDrawable.updateCurrentProgress(mCurrentRotateAngleValue);
                } catch (Exception e) {
                    // If the update fails, only this animator is ended, which stops further calls
                    // from it.
                    stopAnimator(mProgressAnimator);
                }
            }
        };

        private ValueAnimator.AnimatorUpdateListener mSweepAnimatorUpdate = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    float mCurrentSweepAngleValue = (float) animation.getAnimatedValue();
                    mDrawable.updateSweepProgress(mCurrentSweepAngleValue);
                } catch (Exception e) {
                    stopAnimator(mSweepAnimator);
                }
            }
        };
    }
}
