/*
 * Orders filter items by ascending favor, so favorite copies appear in rank order.
 */
package com.zenvilin.album.camera.filter

import java.util.Comparator

class FavorComparator : Comparator<FilterItem> {
    override fun compare(first: FilterItem, second: FilterItem): Int {
        return compareValues(first.favor, second.favor)
    }
}
