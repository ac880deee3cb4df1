/*
 * Models the rows of the filter settings list: pack headers keyed by type and filters keyed by
 * their FilterItem id, where a filter also carries a pending visibility flag that hasChanged
 * compares against the original.
 */
package com.zenvilin.album.camera.filter.ui

import android.content.Context
import com.zenvilin.album.camera.filter.FilterItem

sealed class FilterSettingItem {

    abstract val itemKey: Int

    class FilterSettingHeader(private val type: Int, private val name: String) : FilterSettingItem() {
        override val itemKey: Int
            get() = type

        val titleResName
            get() = "filter_pack_${name.lowercase()}_title"
    }

    class FilterSettingFilter(val candyFilter: FilterItem, index: Int) : FilterSettingItem() {
        override val itemKey
            get() = candyFilter.id

        val name
            get() = candyFilter.key

        val packIndex
            get() = candyFilter.groupId

        /**
         * Starts equal to candyFilter.isVisible; the adapter's toggle flips it.
         */
        var inverted: Boolean = candyFilter.isVisible

        fun getThumbResId(c: Context): Int {
            // 999 is the id of the "original" (no filter) entry
            return if (itemKey == 999) {
                c.resources.getIdentifier("filter_thumb_origin", "drawable", c.packageName)
            } else {
                // E.g. packIndex 2 and key "Mono" give "filter_thumb_2_mono".
                c.resources.getIdentifier("filter_thumb_${packIndex}_${name.lowercase()}", "drawable", c.packageName)
            }
        }

        fun hasChanged() = candyFilter.isVisible != inverted
    }
}
