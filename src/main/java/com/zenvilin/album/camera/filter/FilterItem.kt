/*
 * Wraps a FilterDefinition with per-item state: strength, visibility, usability, favorite rank and
 * colour. Group id and lock state come from the definition. build() copies the item through
 * FilterItemBuilder and flags the copy with isBuild. FilterViewModel uses that flag to tell
 * favorite copies in its list apart from the pinned originals. toJson writes the state saved for
 * favorites.
 */
package com.zenvilin.album.camera.filter

import com.zenvilin.android.filter.model.FilterDefinition
import com.zenvilin.android.filter.model.FilterEntry
import org.json.JSONObject

class FilterItem : FilterEntry {
    override val filter: FilterDefinition
    var strength: Int = 0
    var fullName: String = ""
        private set
    var isVisible = true
    var isUsable = true
    /**
     * -1 means not a favorite; values of 0 or more are the favorite rank, lower ranks sorting
     * first.
     */
    var favor: Int = 0
    var color = "#c7c7c7"
        private set
    val groupId: Int
        get() = filter.groupId
    var listIndex: Int = 0

    val isLocked: Boolean
        get() = filter.isLocked

    // set on the copies made by build()
    var isBuild = false
        private set

    /**
     * A plain item starts at full strength 100 and favor -1, so it is not a favorite.
     */
    constructor(filter: FilterDefinition) {
        this.filter = filter
        this.strength = 100
        this.favor = -1
    }

    /**
     * Runs the primary constructor, then overwrites its defaults with the builder's values.
     */
    constructor(filter: FilterDefinition, builder: FilterItemBuilder) : this(filter) {
        this.strength = builder.strength
        this.fullName = builder.fullName
        this.isVisible = builder.isVisible
        this.isUsable = builder.isUsable
        this.favor = builder.favor
        this.color = builder.color
    }

    /**
     * Returns a new item over the same definition; changing the copy's strength or favor later
     * leaves this item unchanged.
     */
    fun build(): FilterItem {
        val itemBuilder = FilterItemBuilder(filter)
        itemBuilder.setStrength(this.strength)
        itemBuilder.setFullName(this.fullName)
        itemBuilder.setVisible(isVisible)
        itemBuilder.setLocked(this.isLocked)
        itemBuilder.setUsable(this.isUsable)
        itemBuilder.setColor(this.color)
        itemBuilder.setFavor(favor)
        val filterItem = itemBuilder.build()
        // FilterViewModel counts and skips items with this flag when placing the cursor and
        // picking random filters.
        filterItem.isBuild = true
        return filterItem
    }

    /**
     * fullName, colour and group id are not written; only these fields go into the favorites JSON.
     */
    fun toJson(): JSONObject {

        return JSONObject()
            .put("id", id)
            .put("strength", strength)
            .put("isVisible", isVisible)
            .put("isLock", this.isLocked)
            .put("isUsable", isUsable)
            .put("favor", favor)
    }

    /**
     * Each setter returns the builder so calls chain; build() passes the builder itself to
     * FilterItem's secondary constructor.
     */
    class FilterItemBuilder {
        private val filter: FilterDefinition // 滤镜
        var strength: Int = 100 // 默认强度
            private set
        var fullName = ""
            private set
        var isVisible = true
            private set
        var isUsable = true
            private set
        /**
         * Matches a new FilterItem's default, meaning not a favorite.
         */
        var favor: Int = -1
            private set

        var color = "#c7c7c7"
            private set

        constructor(filter: FilterDefinition) {
            this.filter = filter
        }

        fun setStrength(strength: Int): FilterItemBuilder {
            this.strength = strength
            return this
        }

        fun setFullName(fullName: String): FilterItemBuilder {
            this.fullName = fullName
            return this
        }

        fun setVisible(visible: Boolean): FilterItemBuilder {
            isVisible = visible
            return this
        }

        fun setLocked(locked: Boolean): FilterItemBuilder {
            return this
        }

        fun setUsable(usable: Boolean): FilterItemBuilder {
            this.isUsable = usable
            return this
        }

        fun setFavor(favor: Int): FilterItemBuilder {
            this.favor = favor
            return this
        }

        fun setColor(color: String): FilterItemBuilder {
            this.color = color
            return this
        }

        fun build(): FilterItem {
            return FilterItem(filter, this)
        }
    }
}
