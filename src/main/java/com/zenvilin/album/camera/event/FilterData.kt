/*
 * Pairs an integer resource with the filter name shown for it.
 */
package com.zenvilin.album.camera.event

data class FilterData(val resource: Int, val filterName: String)
