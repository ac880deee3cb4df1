package com.zenvilin.base.ui.list.holders;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * The view of one row of an {@link com.zenvilin.base.ui.list.ItemAdapter}.
 */
public class ItemViewHolder extends FlexibleViewHolder {

    /**
     * This is the same as passing stickyHeader false: the row is not wrapped.
     */
    public ItemViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter);
    }

    /** A sticky header's row is wrapped, so that it can stay on top of the list. */
    public ItemViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view, adapter, stickyHeader);
    }
}
