/*
 * One home entry as DiscoverViewModel builds it. There, imageRandomSize holds the raw imageCount
 * attribute, and imageIdx is randomly 1 or 2.
 */
package com.zenvilin.album.camera.home.items

data class HomeUIItem(
    val section: String,
    val id: String,
    val title: String,
    val subTitle: String?,
    val imageName: String?,
    val imageRandomSize: String?,
    val type: String?,
    val color: String?,
    val more: String?,
    val isLock: Boolean?,
    val imageIdx: Int?
)
