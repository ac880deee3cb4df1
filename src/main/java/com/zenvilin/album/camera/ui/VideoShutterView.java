/*
 * Draws a video shutter button as four stacked drawables (record, pause, resume, stop), each
 * centered in the padded area. It shows one state at a time by cross-fading their alpha values
 * over 500 ms when setMode moves between supported modes. While its own touch handling is on, a
 * touch down is accepted only if the listener allows it, no blocking animation is running, and at
 * least 300 ms have passed since the last accepted down. The matching finger-up then fires the
 * view's click callback. mIsAnimating is shared by both paths: setMode sets it for fades started
 * with isTouch false, and both touch downs and setMode calls are refused while it is set.
 */
package com.zenvilin.album.camera.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenvilin.album.camera.R;
import com.zenvilin.base.util.AppLog.Logger;

public class VideoShutterView extends AppCompatImageView {

    /**
     * Minimum gap in milliseconds between two accepted touch downs. A down that arrives sooner
     * after the last accepted one is dropped.
     */
    private static final long BUTTON_ENABLE_MIN_TIME = 300;

    /**
     * The four state images. Normally only one is opaque; setMode fades the outgoing one toward 0
     * and the incoming one toward 255.
     */
    private Drawable mRecDrawable;
    private Drawable mPauseDrawable;
    private Drawable mResumeDrawable;
    private Drawable mStopDrawable;

    /**
     * When true, onTouchEvent runs the gated click logic below. When false, touches go to the
     * default ImageView handling. The constructor sets it to true.
     */
    private boolean mIsSetTouchAnimation;

    
    /**
     * The mode the button last switched to. setMode compares it with the requested mode to pick
     * which pair of drawables to fade.
     */
    private ModeVideoShutter mModeVideoShutter = ModeVideoShutter.NORMAL;

    /**
     * Set while a fade started with isTouch false is running, and cleared when that fade ends or
     * is cancelled. While set, it blocks both setMode and touch downs.
     */
    private boolean mIsAnimating;

    private OnVideoShutterListener mOnVideoShutterListener;

    /**
     * Wall-clock time of the last accepted touch down. A value of 0 means no down has been
     * accepted yet, which lets the first one through without a gap check.
     */
    private long mCurrentClickTime = 0;

    /**
     * True when the current gesture's touch down was accepted, so its finger-up may fire a click.
     */
    private boolean mIsTouchDownAccepted;
    
    /**
     * SHOW is not handled by any transition in setMode: switching to or from it only records the
     * mode and changes no alpha.
     */
    public enum ModeVideoShutter {
        NORMAL,PAUSE, RESUME, STOP,SHOW
    }

    /**
     * Consulted on every touch down before the other checks. Returning false drops that down, so
     * its finger-up fires no click.
     */
    public interface OnVideoShutterListener {
        // return enable of touch down or not
        boolean onEnableTouchDown();
    }

    /**
     * Loads the four drawables and gives each bounds at its intrinsic size, starting from the
     * origin; onDraw then translates the canvas to center them. Record starts at alpha 255 and the
     * rest at 0, matching the NORMAL start mode.
     */
    public VideoShutterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRecDrawable = context.getResources().getDrawable(R.drawable.video_shutter_btn_rec);
        mRecDrawable.setBounds(0, 0, mRecDrawable.getIntrinsicWidth(), mRecDrawable.getIntrinsicHeight());
        mRecDrawable.setAlpha(255);

        mPauseDrawable = context.getResources().getDrawable(R.drawable.video_shutter_btn_pause);
        mPauseDrawable.setBounds(0, 0, mPauseDrawable.getIntrinsicWidth(), mPauseDrawable.getIntrinsicHeight());
        mPauseDrawable.setAlpha(0);

        mResumeDrawable = context.getResources().getDrawable(R.drawable.video_shutter_btn_resume);
        mResumeDrawable.setBounds(0, 0, mResumeDrawable.getIntrinsicWidth(), mResumeDrawable.getIntrinsicHeight());
        mResumeDrawable.setAlpha(0);

        mStopDrawable = context.getResources().getDrawable(R.drawable.video_shutter_btn_stop);
        mStopDrawable.setBounds(0, 0, mStopDrawable.getIntrinsicWidth(), mStopDrawable.getIntrinsicHeight());
        mStopDrawable.setAlpha(0);

        mIsSetTouchAnimation = true;
    }
    
    public ModeVideoShutter getMode() {
        return mModeVideoShutter;
    }
    
    /**
     * True only during a fade started with isTouch false.
     */
    public boolean isAnimating() {
        return mIsAnimating;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before layout the width is 0, so there is no area to center in and only the base image
        // view drawing happens.
        if (getWidth() == 0) {
            return;
        }

        // draw every state drawable centered in the padded area
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // Content size inside the padding. For example, width 200 with padding 20 on each side
        // gives 160, so the center x is 20 + 80 = 100.
        int viewWidth = getWidth() - paddingLeft - paddingRight;
        int viewHeight = getHeight() - paddingTop - paddingBottom;
        
        // The first translate moves the origin to the padded center. The second pulls it back by
        // half the drawable's intrinsic size, so the drawable's middle lands on that center.
        // Drawables at alpha 0 are drawn too but stay invisible.
        if (mPauseDrawable != null) {
            canvas.save();
            canvas.translate(paddingLeft + viewWidth / 2, paddingTop + viewHeight / 2);
            canvas.translate(-mPauseDrawable.getIntrinsicWidth() / 2, -mPauseDrawable.getIntrinsicHeight() / 2);
            mPauseDrawable.draw(canvas);
            canvas.restore();
        }

        if (mResumeDrawable != null) {
            canvas.save();
            canvas.translate(paddingLeft + viewWidth / 2, paddingTop + viewHeight / 2);
            canvas.translate(-mResumeDrawable.getIntrinsicWidth() / 2, -mResumeDrawable.getIntrinsicHeight() / 2);
            mResumeDrawable.draw(canvas);
            canvas.restore();
        }

        if (mStopDrawable != null) {
            canvas.save();
            canvas.translate(paddingLeft + viewWidth / 2, paddingTop + viewHeight / 2);
            canvas.translate(-mStopDrawable.getIntrinsicWidth() / 2, -mStopDrawable.getIntrinsicHeight() / 2);
            mStopDrawable.draw(canvas);
            canvas.restore();
        }

        // Record is drawn last, so it sits on top of the others where they overlap during a fade.
        if (mRecDrawable != null) {
            canvas.save();
            canvas.translate(paddingLeft + viewWidth / 2, paddingTop + viewHeight / 2);
            canvas.translate(-mRecDrawable.getIntrinsicWidth() / 2, -mRecDrawable.getIntrinsicHeight() / 2);
            mRecDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Pivot at the center, so scaling or rotating the view happens around its middle. For
        // example, a 200 by 200 view gets pivot (100, 100).
        setPivotX(w / 2);
        setPivotY(h / 2);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch handling on, every event is consumed (true is returned) so the view keeps
        // receiving the gesture. The pivot is refreshed to the current center on each event, and
        // the click comes from callOnClick rather than the default ImageView path.
        if (mIsSetTouchAnimation) {
            setPivotX(getWidth() / 2);
            setPivotY(getHeight() / 2);
            switch (event.getAction() & (MotionEvent.ACTION_MASK)) {
                case MotionEvent.ACTION_UP: {
                    // Fires only when the matching down was accepted by the listener, the
                    // animation check and the debounce.
                    if (mIsTouchDownAccepted) {
                        // Cleared before firing, so one accepted down yields at most one click.
                        mIsTouchDownAccepted = false;
                        callOnClick();
                    }
                    Logger.debug("drawablek up");
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    // Reset first, so any early return below leaves this gesture unable to click
                    // on finger-up.
                    mIsTouchDownAccepted = false;
                    // The listener can veto a down; the event is still consumed.
                    if (mOnVideoShutterListener != null && !mOnVideoShutterListener.onEnableTouchDown()) {
                        return true;
                    }
                    
                    // No touch down is accepted while a non-touch mode fade runs.
                    if (mIsAnimating) {
                        return true;
                    }
                    
                    boolean isFirtClick = false;
                    // First down ever: store the time and mark it, so the zero interval computed
                    // below is not treated as too fast.
                    if (mCurrentClickTime == 0) {
                        mCurrentClickTime = System.currentTimeMillis();
                        isFirtClick = true;
                    }
                    // The gap is measured from the last accepted down, not the last attempted one.
                    // With downs at 1000, 1200 and 1350 ms, the one at 1200 (gap 200) is dropped
                    // and leaves the stored time at 1000, so the one at 1350 (gap 350) is
                    // accepted.
                    final long clickInterval = System.currentTimeMillis() - mCurrentClickTime;

                    // ignore touch downs that follow the previous one too quickly
                    if (!isFirtClick && clickInterval < BUTTON_ENABLE_MIN_TIME) {
                        Logger.info("button touchdown ignore ");
                        return true;
                    }
                    Logger.info("button touchdown " + clickInterval );
                    // Only accepted downs move the reference time forward.
                    mCurrentClickTime = System.currentTimeMillis();
                    Logger.debug("drawablek down");
                    mIsTouchDownAccepted = true;
                    break;
                }
            }
            return true;
        } else {
            return super.onTouchEvent(event);
        }

    }
    
    /**
     * Mode change with isTouch false, so the fade sets mIsAnimating and blocks touches and further
     * mode changes until it ends.
     */
    public void setMode(ModeVideoShutter mode) {
        setMode(mode, false);
    }
    
    public void setOnVideoShutterListener (OnVideoShutterListener listener) {
        mOnVideoShutterListener = listener;
    }
    
    /**
     * Switches between the gated click handling in onTouchEvent (true) and the default ImageView
     * touch handling (false).
     */
    public void setTouchAnimation(boolean isTouch) {
        mIsSetTouchAnimation = isTouch;
    }
    /**
     * Picks a cross-fade from the current mode to the requested one. The ValueAnimator runs ratio
     * from 1 down to 0 over 500 ms, and each frame sets the outgoing and incoming alpha, then
     * invalidates. Pairs with no branch, including any involving SHOW or a switch to the same
     * mode, only record the new mode. With isTouch true the fade never sets mIsAnimating, so
     * further calls are not blocked while it runs.
     */
    public void setMode(ModeVideoShutter mode, boolean isTouch) {
        
        Logger.debug("drawablek semod " + mModeVideoShutter + " " + mode);
        // A call made during a blocking fade is ignored entirely, including the mode update at the
        // end, so the stored mode stays as it was.
        if (mIsAnimating) return;
        
        
        if (mModeVideoShutter == ModeVideoShutter.NORMAL) {
            if (mode == ModeVideoShutter.PAUSE) {
                // NORMAL to PAUSE: record fades out as pause fades in.
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0f);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float ratio = (float) animation.getAnimatedValue();

                        // At ratio 0.5, pause gets 255 - 127 = 128 and record gets 127. At ratio
                        // 0, pause is 255 and record is 0.
                        if (mPauseDrawable != null) mPauseDrawable.setAlpha(255 - (int) (ratio * 255));
                        if (mRecDrawable != null) mRecDrawable.setAlpha((int) (ratio * 255));
                        VideoShutterView.this.invalidate();
                    }
                });
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The flag is set only for non-touch changes; touch-driven fades leave
                        // input open.
                        if (!isTouch) {
                            mIsAnimating = true;
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Cleared on both end and cancel, so a finished or cancelled fade no
                        // longer blocks input.
                        mIsAnimating = false;
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                    
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mIsAnimating = false;
                    }
                });
                valueAnimator.setDuration(500L);
                valueAnimator.start();
            } else if (mode == ModeVideoShutter.STOP) {
                // NORMAL to STOP: record fades out as stop fades in, with the same timing as the
                // pause fade.
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0f);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float ratio = (float) animation.getAnimatedValue();

                        if (mStopDrawable != null) mStopDrawable.setAlpha(255 - (int) (ratio * 255));
                        if (mRecDrawable != null) mRecDrawable.setAlpha((int) (ratio * 255));
                        VideoShutterView.this.invalidate();
                    }
                });
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (!isTouch) {
                            mIsAnimating = true;
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mIsAnimating = false;
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                    
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mIsAnimating = false;
                    }
                });
                valueAnimator.setDuration(500L);
                valueAnimator.start();
            }
        } else if (mModeVideoShutter == ModeVideoShutter.RESUME) {
            // RESUME to NORMAL: resume fades out and record fades in.
            if (mode == ModeVideoShutter.NORMAL) {
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0f);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float ratio = (float) animation.getAnimatedValue();

                        // Here the outgoing image takes ratio * 255 and the incoming one takes 255
                        // minus that. At ratio 1, resume is 255 and record is 0; at ratio 0 the
                        // values are reversed.
                        if (mResumeDrawable != null) mResumeDrawable.setAlpha((int) (ratio * 255));
                        if (mRecDrawable != null) mRecDrawable.setAlpha(255 - (int) (ratio * 255));
                        VideoShutterView.this.invalidate();
                    }
                });
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (!isTouch) {
                            mIsAnimating = true;
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mIsAnimating = false;
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                    
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mIsAnimating = false;
                    }
                });
                valueAnimator.setDuration(500L);
                valueAnimator.start();
            } else if (mode == ModeVideoShutter.PAUSE) {
                // RESUME to PAUSE: resume fades out and pause fades in.
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0f);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float ratio = (float) animation.getAnimatedValue();

                        if (mResumeDrawable != null) mResumeDrawable.setAlpha((int) (ratio * 255));
                        if (mPauseDrawable != null) mPauseDrawable.setAlpha(255 - (int) (ratio * 255));
                        VideoShutterView.this.invalidate();
                    }
                });
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (!isTouch) {
                            mIsAnimating = true;
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mIsAnimating = false;
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                    
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mIsAnimating = false;
                    }
                });
                valueAnimator.setDuration(500L);
                valueAnimator.start();
            }
        } else if (mModeVideoShutter == ModeVideoShutter.PAUSE) {
            // PAUSE to NORMAL: pause fades out and record fades back in.
            if (mode == ModeVideoShutter.NORMAL) {
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0f);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float ratio = (float) animation.getAnimatedValue();

                        if (mPauseDrawable != null) mPauseDrawable.setAlpha((int) (ratio * 255));
                        if (mRecDrawable != null) mRecDrawable.setAlpha(255 - (int) (ratio * 255));
                        VideoShutterView.this.invalidate();
                    }
                });
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (!isTouch) {
                            mIsAnimating = true;
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mIsAnimating = false;
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                    
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mIsAnimating = false;
                    }
                });
                valueAnimator.setDuration(500L);
                valueAnimator.start();
            } else if (mode == ModeVideoShutter.RESUME) {
                // PAUSE to RESUME: pause fades out and resume fades in.
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0f);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float ratio = (float) animation.getAnimatedValue();

                        if (mPauseDrawable != null) mPauseDrawable.setAlpha((int) (ratio * 255));
                        if (mResumeDrawable != null) mResumeDrawable.setAlpha(255 - (int) (ratio * 255));
                        VideoShutterView.this.invalidate();
                    }
                });
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (!isTouch) {
                            mIsAnimating = true;
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mIsAnimating = false;
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                    
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mIsAnimating = false;
                    }
                });
                valueAnimator.setDuration(500L);
                valueAnimator.start();
            }
        } else if (mModeVideoShutter == ModeVideoShutter.STOP) {
            // STOP to NORMAL: stop fades out and record fades back in. STOP has no other outgoing
            // fade.
            if (mode == ModeVideoShutter.NORMAL) {
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0f);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float ratio = (float) animation.getAnimatedValue();

                        if (mStopDrawable != null) mStopDrawable.setAlpha((int) (ratio * 255));
                        if (mRecDrawable != null) mRecDrawable.setAlpha(255 - (int) (ratio * 255));
                        VideoShutterView.this.invalidate();
                    }
                });
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (!isTouch) {
                            mIsAnimating = true;
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mIsAnimating = false;
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                    
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mIsAnimating = false;
                    }
                });
                valueAnimator.setDuration(500L);
                valueAnimator.start();
            }
        }
        // Recorded immediately, before the fade finishes, so getMode already reports the target
        // while the alphas are still changing.
        mModeVideoShutter = mode;
    }
}
