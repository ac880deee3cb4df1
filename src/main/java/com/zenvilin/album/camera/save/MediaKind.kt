/*
 * Selects which media types MediaSource.createLoader queries: images, videos or both.
 */
package com.zenvilin.album.camera.save

enum class MediaKind {
    IMAGE, VIDEO, ALL
}
