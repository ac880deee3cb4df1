package com.zenvilin.base.ui.list.items;

import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * A header row. Like flexible-adapter's headers it starts hidden and not selectable, and shows
 * once the adapter shows its headers.
 */
public abstract class HeaderListItem<VH extends FlexibleViewHolder> extends ListItem<VH> implements HeaderItem<VH> {

    protected HeaderListItem() {
        // The row stays hidden until the adapter shows headers. It is not selectable, so selection
        // passes over it.
        setHidden(true);
        setSelectable(false);
    }
}
