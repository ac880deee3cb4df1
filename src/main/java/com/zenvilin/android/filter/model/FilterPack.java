package com.zenvilin.android.filter.model;

import java.util.List;

/**
 * One filter pack: its id (the group id of its filters), name, colour and filters.
 */
public class FilterPack {

    /**
     * The same value as the groupId of each filter that PackRegistry builds for this pack.
     */
    private final int id;
    private final String name;
    private final String color;
    private final List<FilterDefinition> filters;

    public FilterPack(int id, String name, String color, List<FilterDefinition> filters) {
        this.id = id;
        this.name = name;
        this.color = color;
        // Keeps the given list itself, so changes to that list show through getFilters.
        this.filters = filters;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public List<FilterDefinition> getFilters() {
        return filters;
    }
}
