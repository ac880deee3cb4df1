/*
 * A horizontal linear layout manager for the filter and pack strips. It adds a smooth scroll that
 * centres the target item, with fixed pacing, and discards exceptions thrown during child layout.
 * Each instance owns one reusable PositionScroller; scrollSmoothlyTo sets its mode and target,
 * then starts it.
 */
package com.zenvilin.album.camera.filter.ui

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class FilterLinearLayoutManager : LinearLayoutManager {
    /**
     * Null when built without a context, in which case scrollSmoothlyTo does nothing.
     */
    private var smoothScroller: PositionScroller? = null

    constructor(
        context: Context?,
        orientation: Int,
        reverseLayout: Boolean,
    ) : super(context, orientation, reverseLayout) {
        context?.let { smoothScroller = PositionScroller(it) }
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int,
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        context?.let { smoothScroller = PositionScroller(it) }
    }

    fun scrollSmoothlyTo(position: Int) {
        smoothScroller?.let { scroller ->
            scroller.setTargetIndex(0)
            scroller.targetPosition = position
            startSmoothScroll(scroller)
        }
    }

    /**
     * Any exception from the layout pass is discarded, leaving the children as that pass left
     * them.
     */
    override fun onLayoutChildren(
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State,
    ) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: Exception) {
        }
    }

    private inner class PositionScroller(context: Context) : LinearSmoothScroller(context) {
        /**
         * Starts at NO_POSITION, which snaps to the start; once setTargetIndex has run, the value
         * persists for later scrolls.
         */
        private var snapMode = RecyclerView.NO_POSITION

        fun setTargetIndex(index: Int) {
            snapMode = index
        }

        override fun calculateDtToFit(
            viewStart: Int,
            viewEnd: Int,
            boxStart: Int,
            boxEnd: Int,
            snapPreference: Int,
        ): Int {
            // Centring example: box 0..1000 and view 100..200 give 500 - 150 = 350, so the view
            // moves 350 px and its centre lands at 500.
            return when (snapMode) {
                RecyclerView.NO_POSITION ->
                    super.calculateDtToFit(
                        viewStart,
                        viewEnd,
                        boxStart,
                        boxEnd,
                        SNAP_TO_START,
                    )
                SNAP_TO_END ->
                    super.calculateDtToFit(
                        viewStart,
                        viewEnd,
                        boxStart,
                        boxEnd,
                        SNAP_TO_END,
                    )
                // Center the view inside the box
                else -> boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
            }
        }

        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {
            // 150 ms spread over an inch's worth of pixels; at 480 dpi that is 0.3125 ms per
            // pixel.
            return if (displayMetrics != null) 150f / displayMetrics.densityDpi else super.calculateSpeedPerPixel(
                displayMetrics,
            )
        }

        override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
            // Delegates to the layout manager so the direction can be found even when the target
            // is not yet laid out.
            return this@FilterLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
        }

        override fun calculateTimeForScrolling(dx: Int): Int {
            // Every scroll step is given 100 ms, whatever dx is.
            return 100
        }
    }
}
