/*
 * Turns scroll callbacks into page-snapped events by asking the PagerSnapHelper which view it
 * would snap to and reporting that view's adapter position. Horizontal lists check on every scroll
 * step. Vertical lists check when scrolling goes idle and, until a first position is recorded, on
 * each scroll step as well. dispatchPosition drops repeated positions and reports the first one
 * only if notifyInitial is set.
 */
package com.zenvilin.album.camera.snap

import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * 选中位置通知类
 *
 * 目前可自定义：
 *
 * * 通知初始位置
 * * 通知位置
 *
 * @property snapHelper PagerSnapHelper
 * @property orientation Int
 * @property notifyInitial Boolean
 * @property listener OnPageSelectedListener
 * @property currentPosition Int
 */
class SnapPageListener(
    private val snapHelper: PagerSnapHelper,
    @RecyclerView.Orientation private val orientation: Int,
    private val notifyInitial: Boolean,
    private val listener: OnPageSelectedListener,

) : RecyclerView.OnScrollListener() {

    /**
     * Stays NO_POSITION until a position is first recorded; hasSnapped tests this.
     */
    private var currentPosition = RecyclerView.NO_POSITION

    private fun findSnapPosition(recyclerView: RecyclerView): Int {
        val layoutManager = recyclerView.layoutManager ?: return RecyclerView.NO_POSITION
        val snapView = snapHelper.findSnapView(layoutManager)
                ?: return RecyclerView.NO_POSITION
        return layoutManager.getPosition(snapView)
    }

    private fun hasSnapped(): Boolean {
        return currentPosition != RecyclerView.NO_POSITION
    }

    private fun dispatchPosition(position: Int) {
        if (currentPosition == position) return
        // With notifyInitial false, the first position is recorded silently; for example, starting
        // on page 0 reports nothing until the user reaches page 1.
        if (notifyInitial && !hasSnapped()) {
            listener.onPageSnapped(position)
        } else if (hasSnapped()) {
            listener.onPageSnapped(position)
        }
        currentPosition = position
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (orientation == RecyclerView.VERTICAL && newState == RecyclerView.SCROLL_STATE_IDLE) {
            dispatchPosition(findSnapPosition(recyclerView))
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (orientation == RecyclerView.HORIZONTAL || !hasSnapped()) {
            dispatchPosition(findSnapPosition(recyclerView))
        }
    }

    interface OnPageSelectedListener {
        fun onPageSnapped(position: Int)
    }

}
