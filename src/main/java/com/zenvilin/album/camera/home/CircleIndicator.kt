package com.zenvilin.album.camera.home

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * 指针配置
 *
 * @property context Context
 * @property dotPadding Float
 * @property dots MutableList<ImageView>
 * @property selectedRes Int
 * @property unselectedRes Int
 */
class CircleIndicator(context: Context, attrs: AttributeSet) :
        LinearLayout(context, attrs) {

    private var selectedRes = 0
    private var unselectedRes = 0
    /**
     * 2dp in pixels for the current density, e.g. 4f on a density-2 screen; it is computed once,
     * at construction.
     */
    private val dotPadding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            2f,
            resources.displayMetrics
    )
    private var dots: MutableList<ImageView> = mutableListOf()

    private var context = context

    /**
     * 创建指针
     *
     * @param count Int
     * @param unselected Int
     * @param selected Int
     * @param first Int
     */
    fun createDots(
            count: Int, unselected: Int, selected: Int, first: Int
    ) {
        removeAllViews()
        unselectedRes = unselected
        selectedRes = selected

        repeat(count) {
            val dot = ImageView(context).also {
                // 2dp of padding on the left and right spaces the dots apart.
                it.setPadding(dotPadding.toInt(), 0, dotPadding.toInt(), 0)
            }

            dots.add(dot)
            addView(dots[it])
        }

        // first picks the initially selected dot and applies the resources stored above.
        updateSelection(first)
    }

    /**
     * 更新选中指针
     *
     * @param position Int
     */
    fun updateSelection(position: Int) {
        // Exactly one dot shows selectedRes when position is in range; an out-of-range position
        // leaves every dot unselected.
        dots.forEachIndexed { index, imageView ->
            if (index == position) {
                imageView.setImageResource(selectedRes)
            } else {
                imageView.setImageResource(unselectedRes)
            }
        }
    }

}
