package com.zenvilin.android.filter.model

/**
 * An entry of a filter list that stands for one definition: its id and key are the definition's.
 */
interface FilterEntry {
    val filter: FilterDefinition

    val id: Int
        get() = filter.id

    /**
     * The key is the definition's name, so two filters with the same name share a key.
     */
    val key: String
        get() = filter.name
}
