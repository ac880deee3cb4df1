package com.zenvilin.base.ui.list;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.base.ui.list.items.ListItem;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

/**
 * The app's list adapter: flexible-adapter's {@link FlexibleAdapter} (headers, sections,
 * expandable rows, selection, endless scroll), with the rotation that the rows take when the
 * device turns, the look of a selected row, and rows that inflate their own views
 * ({@link ListItem#createViewHolder(ItemAdapter, LayoutInflater, ViewGroup)}).
 */
public class ItemAdapter<T extends IFlexible> extends FlexibleAdapter<T> {

    /** Told when the list is scrolled near its end. */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /** The item that last gave each view type, so that its row can be created. */
    private final SparseArray<T> typeItems = new SparseArray<>();
    private float itemRotation;

    public ItemAdapter(@Nullable List<T> items, @Nullable Object listeners) {
        super(items, listeners);
    }

    /** The rotation, in degrees, that rows bound from now on take. */
    public float getItemRotation() {
        return itemRotation;
    }

    public void setItemRotation(float degrees) {
        itemRotation = degrees;
    }

    /** Shows a row as selected or not. */
    public void updateItemSelection(View itemView, int position, boolean selected) {
        itemView.setActivated(selected);
    }

    /**
     * Only onLoadMore is passed on; the last position and the page number are dropped. Returns
     * this, so calls can be chained.
     */
    public ItemAdapter<T> setEndlessScrollListener(final OnLoadMoreListener listener, @Nullable T progressItem) {
        setEndlessScrollListener(new EndlessScrollListener() {
            @Override
            public void noMoreLoad(int newItemsSize) {
            }

            @Override
            public void onLoadMore(int lastPosition, int currentPage) {
                listener.onLoadMore();
            }
        }, progressItem);
        return this;
    }

    /** Removes all rows; each {@link ListItem} is released first. */
    @Override
    public void clear() {
        // Items are released before super.clear, while getCurrentItems still lists them.
        for (T item : getCurrentItems()) {
            if (item instanceof ListItem) {
                ((ListItem) item).release();
            }
        }
        super.clear();
    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView asks for a position's view type before it creates a holder of that type.
        // Recording the item here lets onCreateViewHolder find an item for the type.
        int viewType = super.getItemViewType(position);
        T item = getItem(position);
        // A null item is not recorded, so the item stored earlier for that type stays.
        if (item != null) {
            typeItems.put(viewType, item);
        }
        return viewType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Items that are not ListItems, and types that were never recorded, fall back to
        // flexible-adapter's own creation.
        T item = typeItems.get(viewType);
        if (item instanceof ListItem) {
            return ((ListItem<?>) item).createViewHolder(this, LayoutInflater.from(parent.getContext()), parent);
        }
        return super.onCreateViewHolder(parent, viewType);
    }
}
