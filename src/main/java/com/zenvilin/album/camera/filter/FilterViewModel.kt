/*
 * Keeps the camera's filter list and a FilterCursor over it, and reports selection changes through
 * FilterListener. Construction parses each filter set's JSON, uses the set at index 0, and pins
 * its usable, visible filters. It then builds filterList and puts the cursor on the requested,
 * saved or default filter. filterList holds favorite copies sorted by favor, then the Original
 * item, then the pinned filters, while the set's slots get a FilterPack for each section. A
 * FilterSelection event saves the last filter and re-enables random selection. Favorites and the
 * last filter id are committed to SharedPreferences on an RxJava io thread.
 */
package com.zenvilin.album.camera.filter

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import com.zenvilin.album.camera.camera.FilterSelection
import com.zenvilin.android.filter.FilterCursor
import com.zenvilin.android.filter.model.FilterDefinition
import com.zenvilin.android.filter.pack.PackRegistry
import com.zenvilin.base.config.HtmlHelper
import com.zenvilin.base.util.EventBus
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import java.util.Random

class FilterViewModel(
    c: Context,
    filterSetJson: HashMap<String, String>,
    initialFilterId: Int,
    callback: FilterListener,
) : ViewModel() {
    interface FilterListener {
        fun onFilterSelected(item: FilterItem, position: Int)
        fun onFilterAutoSelected(item: FilterItem, position: Int)
        fun onFavorChanged(id: Int, favor: Boolean)
    }

    private val filterListener: FilterListener = callback
    /**
     * Stores the favorites JSON and the last filter id, with keys suffixed by the set name.
     */
    private val prefs: SharedPreferences =
        c.getSharedPreferences(HtmlHelper.sourceTitle, Context.MODE_PRIVATE)
    private val filterSets: ArrayList<FilterSet> = ArrayList()
    /**
     * -1 means no filter was requested, so init falls back to the saved or default filter.
     */
    private var startFilterId: Int = initialFilterId
    private var filterSet: FilterSet
    private val disposables = CompositeDisposable()
    /**
     * Rebuilt in place by rebuildList; the cursor's indices point into this list.
     */
    private val filterList: ArrayList<FilterItem> = ArrayList()
    private lateinit var originalFilter: FilterItem
    /**
     * Created over filterList in init and recreated by reloadFilters.
     */
    private var cursor: FilterCursor
    /**
     * Number of pinned filters whose group's pack name is "trend"; recounted on every rebuild.
     */
    private var trendCount: Int = 0
    /**
     * True while an auto-selection waits for the next FilterSelection event.
     */
    private var isThinking: Boolean = false
    /**
     * Counts selectNextRandom calls that ran; it decides when a trend filter is picked.
     */
    private var processedCount: Int = 0
    /**
     * The previous random pick; the next non-trend pick puts the cursor back there before drawing.
     */
    private var lastPosition: Int = 0
    // 每5次滚动一次vip滤镜
    private val vipModeInterval = 5

    /**
     * Does nothing when the cursor is past the end of the list.
     */
    private fun saveLastFilter() {
        if (cursor.currentIndex() < filterList.size) {
            val editor = prefs.edit()
            editor.putInt(
                "pref_saved_last_filter_" + filterSet.name,
                filterList[cursor.currentIndex()].id
            )
            // The commit runs on an io thread, not on the caller's thread.
            Single.create(LastFilterSaver(editor)).subscribeOn(Schedulers.io()).subscribe()
        }
    }

    /**
     * Runs only when favorites is non-empty, so an empty list leaves the earlier saved JSON in
     * place.
     */
    fun saveSelectedFilters() {
        if (filterSet.favorites.isNotEmpty()) {
        val editor = prefs.edit()
        filterSet.favorites.run {
            if (size > 1) sortWith(FavorSortComparator())
        }

        var index = 0
        val jsonArray = JSONArray()
        filterSet.favorites.forEach {
            // Renumbers ranks in sorted order and keeps -1 entries as they are; for example,
            // favors -1, 3, 7 become -1, 0, 1.
            if (it.favor != -1) it.favor = index++
            jsonArray.put(it.toJson())
        }
        editor.putString(
            "pref_saved_filter_" + filterSet.name,
            jsonArray.toString()
        )
        Single.create(FilterListSaver(editor)).subscribeOn(Schedulers.io()).subscribe()
    }
}

    fun selectIndex(index: Int) {
        if (index < filterList.size) {
            cursor.setIndex(index)
            filterListener.onFilterSelected(filterList[index], cursor.currentIndex())
        }
    }

    fun notifySelected() {
        if (cursor.currentIndex() < filterList.size) {
            filterListener.onFilterSelected(filterList[cursor.currentIndex()], cursor.currentIndex())
        }
    }

    fun notifyFilterApplied(filter: FilterItem) {
        filterListener.onFilterSelected(filter, -1)
    }

    /**
     * Returns null when the id is not pinned, true when the item became a favorite and false when
     * it stopped being one.
     */
    fun toggleFavorite(id: Int): Boolean? {
        val item =
            filterSet.pinned.firstOrNull { it.id == id }
                    ?: return null
        var result: Boolean
        // Remembered so the code can tell, after the rebuild, whether the cursor now sits on a
        // different filter.
        val selectedId = if (cursor.currentIndex() < filterList.size) {
            filterList[cursor.currentIndex()].id
        } else -1
        if (item.favor < 0) {
            // maxFavor only grows, so the new favorite ranks after all earlier ones; for example,
            // max 2 gives the new one favor 3.
            filterSet.maxFavor++
            filterSet.favorCount++
            item.favor = filterSet.maxFavor
            result = true
            // A favorite copy is added after the existing favorite copies, so the cursor shifts by
            // one when it is past them, and set indices shift by one to stay on the same filter.
            if (cursor.currentIndex() >= filterList.count { it.isBuild }) cursor.advance()
            filterSet.advanceAll()
        } else {
            item.favor = -1
            if (filterSet.favorCount >= 0) filterSet.favorCount--
            result = false
            // Removing a favorite copy moves the cursor back one position, and retreatAll moves
            // the set's indices back one.
            cursor.retreat()
            filterSet.retreatAll()
        }
        rebuildList()
        // If the shift left the cursor on another filter, the listener gets a new selection;
        // otherwise only the favorite change is reported.
        if (cursor.currentIndex() < filterList.size && filterList[cursor.currentIndex()].id != selectedId) {
            filterListener.onFilterSelected(filterList[cursor.currentIndex()], cursor.currentIndex())
        } else {
            filterListener.onFavorChanged(item.id, item.favor >= 0)
        }
        // Records the item so saveSelectedFilters writes its new favor.
        updateSelected(item)
        return result
    }

    fun setFilterVisible(filter: FilterItem, visible: Boolean) {
        filter.isVisible = visible
        updateSelected(filter)
    }

    fun setStrength(value: Int) {
        if (cursor.currentIndex() < filterList.size) {
            filterList[cursor.currentIndex()].strength = value
        }
    }

    fun updateCurrentSelected() {
        if (filterList.size > cursor.currentIndex()) {
            updateSelected(filterList[cursor.currentIndex()])
        }
    }

    /**
     * Falls back to 0, the first list entry, when the id is absent.
     */
    private fun indexOfFilterId(id: Int): Int {
        for (i in 0 until filterList.size) if (filterList[i].id == id) return i
        return 0
    }

    private fun buildFilterList(): ArrayList<FilterItem> {
        var favorites: ArrayList<FilterItem> =
            filterSet.pinned.filter { it.favor >= 0 }.map {
                it.build()
            } as ArrayList<FilterItem>
        if (favorites.isNotEmpty()) {
            favorites = ArrayList(favorites.sortedWith(FavorComparator()))
        }
        return favorites
    }

    /**
     * Built once with id 999 and the name "Original"; every rebuild reuses the same object.
     */
    private fun getOriginalFilter(): FilterItem {
        if (!::originalFilter.isInitialized) {
            val definitionBuilder = FilterDefinition.Builder()
            definitionBuilder.setId(999)
            definitionBuilder.setName("Original")
            val filterDefinition = definitionBuilder.build()
            val builder: FilterItem.FilterItemBuilder = FilterItem.FilterItemBuilder(filterDefinition)
            builder.setStrength(100)
            builder.setUsable(true)
            originalFilter = builder.build()
        }
        return originalFilter
    }

    /**
     * listIndex is the number of section slots added before an item, plus one after Original when
     * favorites exist; getCurrentListPosition adds it to the filter index.
     */
    private fun rebuildList() {
        filterList.clear()
        filterSet.getSlots().clear()
        // The slots were just cleared, so this favorites pack gets position 0 + 0 + 2 = 2.
        filterSet.getSlots().add(FilterPack(99, "favorite", filterList.size + filterSet.getSlots().size + 2))
        var lastGroupId = 0
        var hasFavorites = false
        buildFilterList().forEach {
            it.listIndex = filterSet.getSlots().size
            filterList.add(it)
            hasFavorites = true
        }
        getOriginalFilter().run {
            listIndex = filterSet.getSlots().size
            // With favorites, one slot exists, so Original's listIndex is 2; without favorites it
            // is 1.
            if (hasFavorites) listIndex++
            filterList.add(this)
        }
        var packName = ""
        trendCount = 0
        filterSet.pinned.forEach {
            // A pack is added whenever the group changes from the previous item, so a group split
            // into two runs gets two packs.
            if (it.groupId != lastGroupId) {
                lastGroupId = it.groupId
                packName = PackRegistry.getPackName(lastGroupId)
                // Position example: with two favorite copies plus Original (list size 3) and one
                // slot, the pack gets 3 + 1 + 3 = 7.
                this.filterSet.getSlots().add(
                    FilterPack(
                        lastGroupId,
                        PackRegistry.getPackName(lastGroupId),
                        filterList.size + filterSet.getSlots().size + 3
                    )
                )
            }
            it.listIndex = filterSet.getSlots().size
            if (hasFavorites) it.listIndex++
            if (packName == "trend") trendCount++
            filterList.add(it)
        }
    }

    /**
     * Replaces any entry with the same id, so favorites keeps one entry per id, with the latest
     * change at the end.
     */
    private fun updateSelected(item: FilterItem) {
        val existing = filterSet.favorites.firstOrNull { it.id == item.id }
        if (existing != null) filterSet.favorites.remove(existing)
        filterSet.favorites.add(item)
    }

    fun getCurrentFilterId(): Int {
        return if (cursor.currentIndex() < filterList.size) filterList[cursor.currentIndex()].id else -1
    }

    fun getCurrentFilterName(): String {
        return if (cursor.currentIndex() < filterList.size) filterList[cursor.currentIndex()].key else ""
    }

    fun getCurrentGroupId(): Int {
        return if (cursor.currentIndex() < filterList.size) filterList[cursor.currentIndex()].groupId else -1
    }

    fun getFavorCount(): Int = filterSet.favorCount

    fun moveNext() {
        filterListener.onFilterSelected(filterList[cursor.nextIndex()], cursor.currentIndex())
    }

    fun movePrevious() {
        filterListener.onFilterSelected(filterList[cursor.prevIndex()], cursor.currentIndex())
    }

    /**
     * Ignored until a FilterSelection event clears isThinking, so only one auto-selection is
     * pending at a time. Every fifth call, after the first, picks a trend filter from the
     * trendCount positions after the favorite copies and Original when there are trend filters. Other calls repeat random picks until they land on neither a favorite copy
     * nor Original.
     */
    fun selectNextRandom() {
        if (isThinking) return
        isThinking = true
        var position: Int
        if (processedCount == 0) {
            do {
                position = cursor.randomIndex()
                // Draws at or below trendCount are moved up by trendCount; with trendCount 4, a
                // draw of 3 becomes 7.
                if (position <= trendCount) position += trendCount
                lastPosition = position
                cursor.setIndex(position)
            } while (lastPosition != -1 && (filterList[cursor.currentIndex()].isBuild || filterList[cursor.currentIndex()].id == 999))
            filterListener.onFilterAutoSelected(filterList[cursor.currentIndex()], cursor.currentIndex())
        } else if (processedCount % vipModeInterval != 0 || trendCount == 0) {
            do {
                // Each retry starts with the cursor back on the previous pick before drawing
                // again.
                cursor.setIndex(lastPosition)
                position = cursor.randomIndex()
                if (position <= trendCount) position += trendCount
                lastPosition = position
                cursor.setIndex(position)
            } while (lastPosition != -1 && (filterList[cursor.currentIndex()].isBuild || filterList[cursor.currentIndex()].id == 999))
            filterListener.onFilterAutoSelected(filterList[cursor.currentIndex()], cursor.currentIndex())
        } else {
            // With two favorite copies and trendCount 3, positions 3 to 5 are drawn, just past
            // Original at 2.
            position = Random().nextInt(trendCount) + filterList.count { it.isBuild } + 1
            cursor.setIndex(position)
            filterListener.onFilterAutoSelected(filterList[position], position)
        }
        // The trend branch runs when this count is 5, 10 and so on, which is the sixth, eleventh
        // and later calls.
        processedCount++
    }

    /**
     * Returns the live list, which rebuilds refill, so callers see later changes.
     */
    fun getFilterListItems(): ArrayList<FilterItem> {
        return filterList
    }

    /**
     * Turns a filter index into a list position that counts section headers; cursor 3 with
     * listIndex 2 gives 5.
     */
    fun getCurrentListPosition(): Int {
        return cursor.currentIndex() + filterList[cursor.currentIndex()].listIndex
    }

    /**
     * Falls back to 0, the favorites pack, when no pack has the id.
     */
    fun indexOfPack(packId: Int): Int {
        for (i in 0 until filterSet.getSlots().size) if (filterSet.getSlots()[i].packId == packId) return i
        return 0
    }

    fun getPacks(): ArrayList<FilterPack> {
        return filterSet.getSlots()
    }

    /**
     * Includes hidden filters, as long as they are usable, and returns them in a new list.
     */
    fun getUsableFilters(): ArrayList<FilterItem> {
        return ArrayList(filterSet.filters.filter { it.isUsable })
    }

    /**
     * Ids 11088 to 11096 inclusive, plus the Original item's 999.
     */
    fun isVipFilter(id: Int): Boolean {
        return id in 11088..11096 || id == 999
    }

    /**
     * Ends the EventBus subscription, then clears every set and the list.
     */
    fun release() {
        disposables.dispose()
        filterSets.forEach { it.clear() }
        filterSets.clear()
        filterList.clear()
    }

    /**
     * Re-pins usable, visible filters and rebuilds; the new cursor keeps the old index when it is
     * still in range, otherwise 0.
     */
    fun reloadFilters() {
        filterSet.pinned.clear()
        filterSet.pinned.addAll(filterSet.filters.filter { it.isUsable && it.isVisible })
        rebuildList()
        val currentPosition = if (cursor.currentIndex() < filterList.size) cursor.currentIndex() else 0
        cursor = FilterCursor(filterList, currentPosition)
    }

    fun persistAndReload() {
        // Saved state is restored into the set before the filters are pinned again.
        FilterSetLoader.restoreSavedState(filterSet, prefs)
        reloadFilters()
    }

    init {
        // Saves the last filter, then lets selectNextRandom pick again.
        disposables.add(EventBus.getDefault().subscribe(FilterSelection::class.java) {
            saveLastFilter()
            isThinking = false
        })
        for ((key, value) in filterSetJson) {
            filterSets.add(FilterSetLoader.parseFilterSet(prefs, key, value))
        }
        // filterSetJson needs at least one entry; an empty map makes this lookup throw.
        filterSet = filterSets[0]
        filterSet.pinned.addAll(filterSet.filters.filter { it.isUsable && it.isVisible })
        rebuildList()
        val startPosition = if (startFilterId == -1) {
            val savedId = FilterSetLoader.getLastFilterId(filterSet.name, prefs)
            // Uses filter 10003 when nothing was saved; indexOfFilterId gives 0 if that id is
            // missing.
            if (savedId == -1) indexOfFilterId(10003) else indexOfFilterId(savedId)
        } else {
            indexOfFilterId(startFilterId)
        }
        cursor = FilterCursor(filterList, startPosition)
    }
}
