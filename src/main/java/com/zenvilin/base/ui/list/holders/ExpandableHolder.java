package com.zenvilin.base.ui.list.holders;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.ExpandableViewHolder;

/**
 * The view of a row that opens and closes its sub-rows when tapped.
 */
public class ExpandableHolder extends ExpandableViewHolder {

    public ExpandableHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter);
    }

    /**
     * The three-argument form is for a sticky header's row, as in ItemViewHolder.
     */
    public ExpandableHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view, adapter, stickyHeader);
    }
}
