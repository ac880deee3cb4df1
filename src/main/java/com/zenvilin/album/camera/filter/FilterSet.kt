/*
 * Holds one named filter collection: its pack slots, the parsed filter items, pinned and favorite
 * sublists, and the favorite counters that the loader fills in.
 */
package com.zenvilin.album.camera.filter

class FilterSet(val name: String) {
    private val slots: ArrayList<FilterPack> = ArrayList()
    val filters: ArrayList<FilterItem> = ArrayList<FilterItem>()
    val pinned: ArrayList<FilterItem> = ArrayList<FilterItem>()
    val favorites: ArrayList<FilterItem> = ArrayList<FilterItem>()
    var favorCount: Int = 0
    var maxFavor: Int = -1

    fun getSlots(): ArrayList<FilterPack> = slots

    /**
     * Shifts every slot's position up by one but leaves slots with packId 99 in place; retreatAll
     * mirrors this downward.
     */
    fun advanceAll() {
        for (slot in slots) {
            if (slot.packId == 99) {
                continue
            }
            slot.position++
        }
    }

    fun retreatAll() {
        for (slot in slots) {
            if (slot.packId == 99) {
                continue
            }
            slot.position--
        }
    }

    fun clear() {
        slots.clear()
        filters.clear()
        pinned.clear()
        favorites.clear()
    }
}
