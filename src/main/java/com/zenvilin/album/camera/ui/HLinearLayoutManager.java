/*
 * A LinearLayoutManager whose smooth scrolls bring the target item to the centre of the list.
 * smoothScrollToPosition estimates a pixel distance from the first child's width and position and
 * passes it to CenterSmoothScroller. The scroller turns that distance into a total duration and
 * splits the duration over its scroll steps. scrollToPositionWithOffset also notifies an optional
 * listener after each jump.
 */
package com.zenvilin.album.camera.ui;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class HLinearLayoutManager extends LinearLayoutManager {
    private final int mDuration;
    private OnScrollEndListener mOnScrollEndListener;
    private Context mContext;

    public HLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int duration) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mContext = context;
        this.mDuration = duration;
    }

    public HLinearLayoutManager(Context context, int orientation, boolean reverseLayout, int duration) {
        super(context, orientation, reverseLayout);
        this.mContext = context;
        this.mDuration = duration;
    }

    public HLinearLayoutManager(Context context, int duration) {
        super(context);
        this.mContext = context;
        this.mDuration = duration;
    }

    @Override
    public void scrollToPositionWithOffset(int position, int offset) {
        super.scrollToPositionWithOffset(position, offset);
        // The listener runs synchronously once super returns. That call only requests a layout, so
        // the list may not have moved yet.
        if (mOnScrollEndListener != null) {
            mOnScrollEndListener.onScrollEndListener();
        }
    }

    public void setOnScrollEndListener(OnScrollEndListener listener) {
        this.mOnScrollEndListener = listener;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        int dis = 0;
        // With no child laid out, dis stays 0 and the scroller falls back to default timing.
        View view = recyclerView.getChildAt(0);
        if (view != null) {
            int w = view.getWidth();
            int fp = findFirstVisibleItemPosition();
            // The estimate is item count times the first child's width. For example, fp=5,
            // position=10 and w=200 give |5+2-10|*200 = 600 px.
            dis = Math.abs((fp + 2 - position) * w);
            if (dis == 0) {
                dis = (int) Math.abs(view.getY());
            }
        }
        CenterSmoothScroller scroller = new CenterSmoothScroller(recyclerView.getContext(), dis, mDuration);
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    private class CenterSmoothScroller extends LinearSmoothScroller {

        private static final int TARGET_SEEK_SCROLL_DISTANCE_PX = 10000;
        private final float distanceInPixels;
        private final float duration;


        public CenterSmoothScroller(Context context, int dis, int duration) {
            super(context);
            distanceInPixels = dis;
            // calculateSpeedPerPixel gives milliseconds per pixel, so the product is a time in ms.
            // Below 10000 px it is floored at 100 ms; from there on the configured duration is
            // used.
            float millisecondsPerInch = calculateSpeedPerPixel(context.getResources().getDisplayMetrics());
            float mDuration = (int) (Math.abs(dis) * millisecondsPerInch);
            if (dis < TARGET_SEEK_SCROLL_DISTANCE_PX) {
                if (mDuration < 100) {
                    mDuration = 100;
                }
            } else {
                // 스크롤 거리가 먼 경우 스크롤 시간 고정
                mDuration = duration;
            }
            this.duration = mDuration;
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // The result is the shift that aligns the view's centre with the box's centre;
            // snapPreference is ignored. For example, box 0..1080 and view 100..300 give 540-200 =
            // 340.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }


        @Override
        protected int calculateTimeForScrolling(int dx) {
            // Time is split in proportion to how much of the estimated distance each step covers;
            // with no estimated distance the default timing is used.
            if (distanceInPixels == 0) {
                return super.calculateTimeForScrolling(dx);
            }
            // Each step gets time in proportion to its share of the estimate. For example, an
            // estimate of 600 px, a duration of 300 ms and dx=200 give 100 ms.
            final float proportion = (float) dx / distanceInPixels;
            return (int) (duration * proportion);
        }

        @Nullable
        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // This delegates to the outer manager so the direction follows its orientation and
            // reverse-layout setting.
            return HLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

    }

    public interface OnScrollEndListener {
        void onScrollEndListener();
    }
}
