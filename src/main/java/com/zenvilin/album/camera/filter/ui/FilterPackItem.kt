/*
 * Wraps a FilterPack, exposing its id and a title resource name such as filter_pack_film_title.
 */
package com.zenvilin.album.camera.filter.ui

import com.zenvilin.album.camera.filter.FilterPack

class FilterPackItem(private val filterPack: FilterPack) {
    val id
        get() = filterPack.packId

    val titleResName
        get() = "filter_pack_${filterPack.packName.lowercase()}_title"
}
