package com.zenvilin.album.camera.folder

import com.zenvilin.album.camera.save.MediaLoader.MediaFilter

/**
 * One photo or video of the fold-posture album pane. The duration is in seconds (-1 unknown), the
 * date in seconds, and parseTime its year-month label.
 */
class FoldAlbum(
    val id: Int,
    val path: String?,
    val title: String,
    val type: MediaFilter,
    val videoDuration: Long,
    val date: Long,
    val parseTime: String
)
