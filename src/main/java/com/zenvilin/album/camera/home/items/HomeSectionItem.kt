/*
 * Immutable value holding an id, an optional title, subtitle and more text, and a clickable flag.
 */
package com.zenvilin.album.camera.home.items

data class HomeSectionItem(
    val id: String,
    val title: String?,
    val subTitle: String?,
    val more: String?,
    val isClickable: Boolean
)
