/*
 * Lets child views receive taps while reporting the whole gesture to one listener, and takes over
 * drags. Down events go to children and to a GestureDetector, and the detector's down and scroll
 * callbacks, plus each up, go to the OnScrollListener. On up, the event reaches the child only
 * when nothing scrolled and it lands on the same child as the down; otherwise the layout
 * intercepts. mIsScrolled and mTouchDownViewIdx are per-gesture state, reset on down and up.
 */
package com.zenvilin.album.camera.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvilin.base.util.AppLog.Logger;

public class TouchRedirectConstraintLayout extends ConstraintLayout {
    private GestureDetector mGestureDetector;
    /**
     * Set by onScroll and cleared on down and up. A set flag marks the gesture as a drag.
     */
    private boolean mIsScrolled;
    private Rect mHitRect = new Rect();
    /**
     * Index of the child under the down point, or -1 when there is none.
     */
    private int mTouchDownViewIdx = -1;
    private OnScrollListener mListener;

    public TouchRedirectConstraintLayout(Context context) {
        super(context);
        init(context);
    }

    public TouchRedirectConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchRedirectConstraintLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context ctx) {
        mGestureDetector = new GestureDetector(ctx, this.mGestureListener);
    }

    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {

            if (mListener != null) {
                mListener.onTouchEvent(e);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Any scroll turns the gesture into a drag, so its up will be intercepted.
            mIsScrolled = true;
            if (mListener != null) {
                mListener.onTouchEvent(e2);
            }
            return true;
        }
    };

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean res = false;
        int masked = ev.getActionMasked();
        switch (masked) {
            case MotionEvent.ACTION_DOWN: {
                mIsScrolled = false;
                mGestureDetector.onTouchEvent(ev);

                // Scans from the highest index down, so the topmost child under the point wins.
                // The first index equals getChildCount(), and getChildAt returns null for it, so
                // the null check skips it.
                int cntOfSubs = getChildCount();
                for (int i = cntOfSubs; i >= 0; i--) {
                    View v = getChildAt(i);
                    if (v != null) {
                        v.getHitRect(mHitRect);
                        if (mHitRect.contains((int) ev.getX(), (int) ev.getY())) {
                            mTouchDownViewIdx = i;
                            break;
                        }
                    }
                }

                // res stays false, so children receive the down.
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mListener != null) {
                    mListener.onTouchEvent(ev);
                }
                // A tap passes through only when it ends on the same child it started on.
                if (!mIsScrolled) {
                    int cntOfSubs = getChildCount();
                    for (int i = cntOfSubs; i >= 0; i--) {
                        View v = getChildAt(i);
                        if (v != null) {
                            v.getHitRect(mHitRect);
                            Logger.log("onup view chidd " + i + " " + mHitRect);
                            if (mHitRect.contains((int) ev.getX(), (int) ev.getY())) {
                                if (mTouchDownViewIdx == i) {
                                    Logger.log("onup view chiddselected " + i);
                                    // Returning false lets the child receive the up and finish its
                                    // click.
                                    res = false;
                                    mIsScrolled = false;
                                    mTouchDownViewIdx = -1;
                                    return res;
                                }
                            }
                        }
                    }
                }

                mIsScrolled = false;
                mTouchDownViewIdx = -1;
                // Intercepting here makes the child receive ACTION_CANCEL instead of the up.
                res = true;
                break;
            }

            default:
                // Feeding moves here lets onScroll fire even while a child is handling the events.
                mGestureDetector.onTouchEvent(ev);

        }

        return res;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int masked = event.getActionMasked();
        // The down event was already fed to the detector and reported in onInterceptTouchEvent.
        if (masked != MotionEvent.ACTION_DOWN) {
            mGestureDetector.onTouchEvent(event);
        }
        // Reached only when this layout handles the gesture itself, because no child took the
        // down.
        if (masked == MotionEvent.ACTION_UP) {
            if (mListener != null) {
                mListener.onTouchEvent(event);
            }
            mIsScrolled = false;
            mTouchDownViewIdx = -1;
        }
        super.onTouchEvent(event);
        // Always true, so the layout keeps receiving the rest of the gesture.
        return true;
    }


    public interface  OnScrollListener{
        void onTouchEvent(MotionEvent ev);
    }

    public void setOnScrollListener(OnScrollListener aListener){
        mListener = aListener;
    }
}
