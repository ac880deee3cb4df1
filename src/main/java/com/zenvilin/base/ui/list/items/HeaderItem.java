package com.zenvilin.base.ui.list.items;

import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * A row that heads a section of {@link SectionedItem}s.
 */
public interface HeaderItem<VH extends FlexibleViewHolder> extends IHeader<VH> {
}
