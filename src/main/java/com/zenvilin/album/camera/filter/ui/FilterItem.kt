package com.zenvilin.album.camera.filter.ui

import com.zenvilin.album.camera.filter.FilterItem as Filter

/**
 * A row of the filter strip: the gap before a pack, or one filter with its index in the view
 * model's list.
 */
sealed class FilterItem {

    class SpacerItem : FilterItem()

    /**
     * position indexes the view model's list, not the strip, which also counts the gaps.
     */
    class ItemFilter(val filter: Filter, val position: Int) : FilterItem()
}
