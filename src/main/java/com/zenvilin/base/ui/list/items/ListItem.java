package com.zenvilin.base.ui.list.items;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.base.ui.list.ItemAdapter;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

/**
 * One row of an {@link ItemAdapter}: it inflates its own view into the list and binds it.
 */
public abstract class ListItem<VH extends RecyclerView.ViewHolder> extends AbstractFlexibleItem<VH> {

    /** Inflates the row's view (usually {@link #getLayoutRes()}) into parent, unattached. */
    public abstract VH createViewHolder(ItemAdapter adapter, LayoutInflater inflater, ViewGroup parent);

    /**
     * Called for every bind through the library's form below. An empty payloads list asks for a
     * full bind.
     */
    public abstract void bindViewHolder(ItemAdapter adapter, VH holder, int position, List payloads);

    /** Drops what the item holds on to once the list lets it go; nothing by default. */
    public void release() {
    }

    /** Not used: {@link ItemAdapter} creates the rows through the form above. */
    @Override
    public VH createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        // A ListItem placed in a plain FlexibleAdapter, rather than an ItemAdapter, fails here
        // when its row is created.
        throw new UnsupportedOperationException("rows are created by ItemAdapter");
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, VH holder, int position, List<Object> payloads) {
        // The cast fails for any adapter that is not an ItemAdapter.
        bindViewHolder((ItemAdapter<?>) adapter, holder, position, payloads);
    }
}
