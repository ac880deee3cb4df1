/*
 * Turns a MotionEvent stream into drag steps for an OnMoveGestureListener. Each event's focus is
 * the mean of the pointers still down. The stored focus is reset whenever a finger goes down or
 * up, so a change in finger count does not show as a jump. Each ACTION_MOVE sets focusDelta to the
 * distance from the stored focus. onMoveBegin on the first finger decides whether the gesture runs
 * at all. The return value of onMove decides whether the stored focus advances, so returning false
 * lets the delta add up over later moves.
 */
package com.zenvilin.album.camera.util;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Reports one-finger drags: the focus (the mean of the pointers) moves by getFocusDelta() between
 * two onMove calls; onMoveEnd comes when the last finger lifts.
 */
public class MoveGestureDetector {

    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);

        boolean onMoveBegin(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    /**
     * Its defaults start every gesture but return false from onMove, so without an override the
     * delta grows from the start point.
     */
    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }

        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }

        public void onMoveEnd(MoveGestureDetector detector) {
        }
    }

    private final OnMoveGestureListener listener;
    private final PointF focus = new PointF();
    private final PointF focusDelta = new PointF();
    private boolean inProgress;

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // On ACTION_POINTER_UP the lifting finger is still in the event, so its index is skipped.
        // For example, fingers at x=100 and x=300 with the second lifting give a focus of 100, not
        // 200.
        PointF now = focusOf(event, action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                focus.set(now);
                inProgress = listener.onMoveBegin(this);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                focus.set(now);
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    focusDelta.set(now.x - focus.x, now.y - focus.y);
                    if (listener.onMove(this)) {
                        focus.set(now);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    listener.onMoveEnd(this);
                }
                inProgress = false;
                // Zeroed so a caller reading getFocusDelta after the gesture sees no movement.
                focusDelta.set(0, 0);
                break;
            default:
                break;
        }
        return true;
    }

    public PointF getFocusDelta() {
        return focusDelta;
    }

    private static PointF focusOf(MotionEvent event, int skipIndex) {
        float x = 0;
        float y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
        }
        // count is 0 only if the sole pointer was skipped. The first pointer's own position is
        // then used instead of dividing by zero.
        return count == 0 ? new PointF(event.getX(), event.getY()) : new PointF(x / count, y / count);
    }
}
