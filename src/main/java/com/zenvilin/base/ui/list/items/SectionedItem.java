package com.zenvilin.base.ui.list.items;

import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;

/**
 * A row that belongs to the section of a header.
 */
public interface SectionedItem<VH extends RecyclerView.ViewHolder, H extends IHeader> extends ISectionable<VH, H> {
}
