/*
 * Holds an expandable row's own state for flexible-adapter: whether the row is expanded, and its
 * list of sub-rows, which starts empty.
 */
package com.zenvilin.base.ui.list.items;

import java.util.ArrayList;
import java.util.List;

import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.ExpandableViewHolder;

/**
 * A row with sub-rows that the adapter shows below it while it is expanded.
 */
public abstract class ExpandableListItem<VH extends ExpandableViewHolder, S extends IFlexible>
        extends ListItem<VH> implements IExpandable<VH, S> {

    /**
     * Starts false, so a new row is collapsed until setExpanded(true) is called.
     */
    private boolean expanded;
    private final List<S> subItems = new ArrayList<>();

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public int getExpansionLevel() {
        // Always 0: the row reports itself at the top level of any nesting.
        return 0;
    }

    @Override
    public List<S> getSubItems() {
        // Returns the live list, not a copy, so callers fill in the sub-rows by adding to it.
        return subItems;
    }
}
