/*
 * Builds filter sets from JSON asset files and restores each set's saved user choices from
 * SharedPreferences. createFilterManager joins the top-level arrays of the chosen asset files into
 * one JSON string and passes it to FilterViewModel under the key "default". parseFilterSet turns
 * such a string into a FilterSet. It looks up each entry's pack in PackRegistry and each filter id
 * in that pack, then calls restoreSavedState. restoreSavedState lays saved strength, visibility,
 * usability and favor values over the built items, so it only has an effect once set.filters is
 * populated.
 */
package com.zenvilin.album.camera.filter

import android.content.Context
import android.content.SharedPreferences
import com.zenvilin.album.camera.filter.FilterItem.FilterItemBuilder
import com.zenvilin.android.filter.pack.PackRegistry
import com.zenvilin.base.util.DeviceUtils
import org.json.JSONArray

object FilterSetLoader {
    private const val extraSetsEnabled: Boolean = false

    /**
     * Appends every element of each file's top-level array in list order, so later files' entries
     * follow earlier ones; text that is not a JSON array makes the JSONArray constructor throw
     * JSONException.
     */
    private fun mergeFilterJson(context: Context, list: java.util.ArrayList<String>): String {
        val jSONArray = JSONArray()
        for (str in list) {
            val jSONArray2 = JSONArray(DeviceUtils.readAssetText(context, str))
            val length = jSONArray2.length()
            var i = 0
            while (i < length) {
                jSONArray.put(jSONArray2[i])
                i++
            }
        }
        return jSONArray.toString()
    }

    /**
     * Returns -1 when nothing was saved for this set, except that "example_set" falls back to
     * 8888; a stored -1 is treated the same as nothing saved.
     */
    fun getLastFilterId(setName: String, pref: SharedPreferences): Int {
        val filterId = pref.getInt("pref_saved_last_filter_" + setName, -1)
        return (if (filterId == -1 && setName == "example_set") 8888 else filterId)
    }

    /**
     * The i argument goes straight to FilterViewModel, and the map always holds a single entry,
     * the merged string under "default".
     */
    fun createFilterManager(context: Context, callback: FilterViewModel.FilterListener, i: Int): FilterViewModel {
        val arrayList = ArrayList<String>()
        if (extraSetsEnabled) {
            arrayList.add("filter_set_bluehawaii.json")
            arrayList.add("filter_set_limitededition.json")
            arrayList.add("filter_set_newyork.json")
        }
        arrayList.add("filter_set_default.json")
        val hashMap = HashMap<String, String>()
        hashMap["default"] = mergeFilterJson(context, arrayList)
        return FilterViewModel(context, hashMap, i, callback)
    }

    /**
     * Every lookup here searches set.filters by key or id and silently skips misses, so it must
     * run after the filters are parsed.
     */
    fun restoreSavedState(set: FilterSet, pref: SharedPreferences) {
        // The migration runs once, for the default set only; the flag is written before the old
        // data is read, so a JSON parse failure below still leaves it marked done.
        if (set.name == "default" && !pref.getBoolean("pref_migration_v1", false)) {
            val edit = pref.edit()
            edit.putBoolean("pref_migration_v1", true).apply()
            // Favorites stored as a plain list of filter keys
            val string = pref.getString("pref_migration_v1_favor", "")
            if (string != null && string.length > 0) {
                val jSONArray = JSONArray(string)
                if (jSONArray.length() > 0) {
                    val length = jSONArray.length()
                    for (i2 in 0 until length) {
                        val first: FilterItem? = set.filters.firstOrNull { it.key == jSONArray[i2] }
                        if (first != null) {
                            // Favor rank comes from list position offset by 999, e.g. the third
                            // key (index 2) gets favor 1001.
                            first.favor = i2 + 999
                            set.favorites.add(first)
                            set.favorCount++
                        }
                    }
                }
            }
            // These ids are made usable and appended to favorites without a favor value or a
            // favorCount increment; if saved state below also lists one, that earlier copy is
            // removed and re-added.
            if (pref.getBoolean("isAvailablePinkLady", false) || extraSetsEnabled) {
                val pinkLadyIds = listOf(10049, 10050, 10051, 10052, 10053, 10055, 10056, 10057, 10058, 10059, 10060, 10061, 10062)
                val matched = set.filters.filter { filterItem: FilterItem -> filterItem.id in pinkLadyIds }
                for (filterItem in matched) {
                    filterItem.isUsable = true
                    set.favorites.add(filterItem)
                }
            }
        }
        // Saved state is an array of objects keyed by filter id; each field present overrides the
        // asset value, and absent fields keep the parsed defaults.
        val string2 = pref.getString("pref_saved_filter_" + set.name, "")
        if (string2 != null && string2.length > 0) {
            val jSONArray2 = JSONArray(string2)
            val length2 = jSONArray2.length()
            for (i3 in 0 until length2) {
                val jSONObject = jSONArray2.getJSONObject(i3)
                if (jSONObject.has("id")) {
                    val first2 = set.filters.firstOrNull { it.id == jSONObject.getInt("id")}
                    if (first2 != null) {
                        if (jSONObject.has("strength")) {
                            first2.strength = jSONObject.getInt("strength")
                        }
                        if (jSONObject.has("isVisible")) {
                            first2.isVisible = jSONObject.getBoolean("isVisible")
                        }
                        if (jSONObject.has("isUsable")) {
                            first2.isUsable = jSONObject.getBoolean("isUsable")
                        }
                        if (jSONObject.has("favor")) {
                            first2.favor = jSONObject.getInt("favor")
                            // Only non-negative favors count, e.g. saved favors 3, 7 and -1 add 2
                            // to favorCount and raise maxFavor to 7.
                            if (first2.favor >= 0) {
                                if (set.maxFavor < first2.favor) {
                                    set.maxFavor = first2.favor
                                }
                                set.favorCount++
                            }
                        }
                        // Replace any earlier entry for the same filter
                        val first3 = set.favorites.firstOrNull { first2.id == it.id }
                        if (first3 != null) {
                            set.favorites.remove(first3)
                        }
                        // Every matched saved entry ends up in favorites, whatever its favor, and
                        // moves to the end of the list.
                        set.favorites.add(first2)
                    }
                }
            }
        }
    }

    fun parseFilterSet(pref: SharedPreferences, name: String, dataString: String): FilterSet {
        val set = FilterSet(name)
        val json = JSONArray(dataString)
        if (json.length() > 0) {
            val length = json.length()
            for (i in 0 until length) {
                val jSONObject = json.getJSONObject(i)
                val type = jSONObject.getInt("type")
                // The type is read before the pack lookup, so a missing "type" throws even for
                // entries whose pack is not registered; an unregistered packId skips the entry.
                val loadedPack = (PackRegistry.getPacks()[jSONObject.getInt("packId")] as com.zenvilin.android.filter.model.FilterPack?) ?: continue
                // Only type 0 entries contribute filters; other types are read and then ignored.
                if (FilterMatchMode.DEFAULT.matches(type)) {
                    val jSONArray = jSONObject.getJSONArray("filters")
                    val length2 = jSONArray.length()
                    var i3 = 0
                    while (true) {
                        if (i3 >= length2) {
                            break
                        }
                        val jSONObject2 = jSONArray.getJSONObject(i3)
                        val filterId = jSONObject2.getInt("id")
                        // Ids missing from the pack's definitions, or a pack with null filters,
                        // are skipped without error.
                        val actDef: com.zenvilin.android.filter.model.FilterDefinition? = loadedPack.filters?.find { filterId == it.id }
                        if (actDef != null) {
                            // The name starts as the definition's name, and a JSON fullName
                            // replaces it; every item takes its pack's color.
                            val filterItem = FilterItemBuilder(actDef).setFullName(actDef.name)
                            if (jSONObject2.has("strength")) {
                                filterItem.setStrength(jSONObject2.getInt("strength"))
                            }
                            if (jSONObject2.has("fullName")) {
                                filterItem.setFullName(jSONObject2.getString("fullName"))
                            }
                            if (jSONObject2.has("isVisible")) {
                                filterItem.setVisible(jSONObject2.getBoolean("isVisible"))
                            }
                            if (jSONObject2.has("isUsable")) {
                                filterItem.setUsable(jSONObject2.getBoolean("isUsable"))
                            }
                            if (jSONObject2.has("favor")) {
                                filterItem.setFavor(jSONObject2.getInt("favor"))
                            }
                            val color = loadedPack.color
                            filterItem.setColor(color)
                            set.filters.add(filterItem.build())
                        }
                        i3++
                    }
                }
            }
            // Saved state is applied only for a non-empty array, so an empty array returns a set
            // with no filters and nothing restored.
            restoreSavedState(set, pref)
        }
        return set
    }
}
