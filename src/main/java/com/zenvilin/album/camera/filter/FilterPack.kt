/*
 * Describes one section of the filter list: its pack id, name and list position.
 */
package com.zenvilin.album.camera.filter

class FilterPack {
    val packId: Int
    val packName: String
    var position: Int = 0

    constructor(packId: Int, packName: String, position: Int) {
        this.packId = packId
        this.packName = packName
        this.position = position
    }
}
