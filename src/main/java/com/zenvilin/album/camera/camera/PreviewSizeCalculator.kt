/*
 * Works out the preview's width, height and placement from the picture ratio and layout mode,
 * using the x and y of HtmlHelper.cachedPoint. calculateSize runs from the constructor and may be
 * called again. It sets the size, rounds each side up to an even number, then computeRect centres
 * the preview horizontally and picks a top offset. getRect returns the same Rect instance each
 * time, updated in place.
 */
package com.zenvilin.album.camera.camera

import android.graphics.Rect
import com.zenvilin.album.camera.config.CameraConfig
import com.zenvilin.base.config.HtmlHelper

class PreviewSizeCalculator(ratio: PictureRatio, isGrid: Boolean, isHalfWidth: Boolean) {
    private val previewRect: Rect = Rect()

    var width: Int = 0
        private set

    var height: Int = 0
        private set

    init {
        calculateSize(ratio, isGrid, isHalfWidth)
    }

    fun getRect(): Rect {
        return previewRect
    }

    private fun computeRect(ratio: PictureRatio, isGrid: Boolean, isHalfWidth: Boolean) {
        // Centres horizontally: with an x of 1080 and a width of 658, left is 211.
        val left = (HtmlHelper.cachedPoint.x - this.width) / 2

        var top = 0
        if (isGrid) {
            if (ratio.isSquare()) {
                top = CameraConfig.statusBarHeight
            }
        } else if (isHalfWidth) {
            if (ratio.isSquare() || ratio.isFourByThree()) {
                top = CameraConfig.statusBarHeight + CameraConfig.previewOffsetX.toInt()
            }
        } else {
            if (ratio.isSquare()) {
                top = CameraConfig.statusBarHeight + CameraConfig.previewOffsetX.toInt()
            }
        }

        previewRect.set(left, top, this.width + left, this.height + top)
    }

    fun calculateSize(ratio: PictureRatio, isGrid: Boolean, isHalfWidth: Boolean) {
        if (ratio.isFull()) {
            if (isGrid) {
                height = HtmlHelper.cachedPoint.y / 2
                // 0.5625 is 9/16: a y of 2340 gives a height of 1170 and a width of 658.
                width = (height.toFloat() * 0.5625f).toInt()
            } else if (isHalfWidth) {
                width = HtmlHelper.cachedPoint.x.div(2)
                height = HtmlHelper.cachedPoint.y
            } else {
                height = HtmlHelper.cachedPoint.y
                width = HtmlHelper.cachedPoint.x
            }
        } else if (ratio.isSquare()) {
            if (isGrid) {
                height = (HtmlHelper.cachedPoint.y.div(2) - CameraConfig.previewOffsetX).toInt()
                // Clamped so the square never exceeds x: a y of 2340 with a zero offset gives
                // 1170, which is cut to 1080 when x is 1080.
                if (this.height > HtmlHelper.cachedPoint.x) {
                    this.height = HtmlHelper.cachedPoint.x
                }
                width = height
            } else if (isHalfWidth) {
                height = HtmlHelper.cachedPoint.x / 2
                width = HtmlHelper.cachedPoint.x / 2
            } else {
                height = HtmlHelper.cachedPoint.x
                width = HtmlHelper.cachedPoint.x
            }
        } else {
            if (isGrid) {
                height = HtmlHelper.cachedPoint.y.div(2)
            } else if (isHalfWidth) {
                height = (HtmlHelper.cachedPoint.x / 2 * 1.33333333333333).toInt()
            } else {
                height = (HtmlHelper.cachedPoint.x * 1.33333333333333).toInt()
            }
            // Example: an x of 1080 gives 1080 × 1.3333… = 1439.99…, which truncates to 1439, and
            // a width of 1439 × 0.75 = 1079. The even rounding below then makes these 1440 and
            // 1080.
            width = (height * (3.0 / 4.0)).toInt()
        }

        if (this.width % 2 == 1) this.width += 1
        if (this.height % 2 == 1) height += 1

        computeRect(ratio, isGrid, isHalfWidth)
    }
}
