/*
 * List item for the gallery grid. It is identified by its index, and it inflates the layout id
 * given as viewType. It also keeps its section header. Binding hides the front view: when
 * CameraConfig.defaultFlag is set, that is all it does. Otherwise it hides the title, shows
 * btnNext, and, if a header container exists, empties it, hides the front view and reports the
 * bound position to the ItemPositionListener.
 */
package com.zenvilin.album.camera.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.base.ui.list.ItemAdapter;
import com.zenvilin.base.ui.list.holders.ItemViewHolder;
import com.zenvilin.base.ui.list.items.ListItem;
import com.zenvilin.base.ui.list.items.SectionedItem;

import java.util.List;

public class GalleryItem extends ListItem<ItemViewHolder> implements SectionedItem<ItemViewHolder, HeaderItem> {


    public HeaderItem holder;

    public int index = 0;
    /**
     * The default -1 is returned by getLayoutRes and inflated by createViewHolder, so any item
     * that gets a view must be built with the two-argument constructor.
     */
    private int viewType = -1;
    private ItemPositionListener callback;


    public GalleryItem(int index) {
        this.index = index;
    }

    public GalleryItem(int index, int viewType) {
        this(index);
        this.viewType = viewType;
    }

    public void onPositionChanged(int identifier) {

    }

    public boolean isSelectable() {
        return true;
    }


    @Override
    public boolean equals(Object inObject) {
        // Items with the same index are equal whatever their view type, so adapter lookups and
        // removals match on index alone.
        return inObject instanceof GalleryItem && this.index == ((GalleryItem) inObject).index;
    }

    @Override
    public int getLayoutRes() {
        return viewType;
    }

    @Override
    public void setHeader(HeaderItem header) {
        holder = header;
    }

    @Override
    public void bindViewHolder(ItemAdapter adapter, ItemViewHolder holder, int position, List payloads) {

        // With the flag set, the front view is hidden and nothing else on the row is touched.
        if(CameraConfig.defaultFlag)
        {
            holder.getFrontView().setVisibility(View.GONE);
            return;
        }
        holder.getFrontView().findViewById(R.id.clTitle).setVisibility(View.GONE);
        holder.getContentView().findViewById(R.id.btnNext).setVisibility(View.VISIBLE);

        View oheader = holder.getFrontView().findViewById(R.id.header);
        if(oheader != null) {
            ((ViewGroup)oheader).removeAllViews();
            holder.getFrontView().setVisibility(View.GONE);

            if(callback != null) {
                // This reports the holder's adapter position at bind time, and only when the front
                // view contains a header container.
                callback.onItemPosition(holder.getAdapterPosition());
            }
        }
    }

    @Override
    public HeaderItem getHeader() {
        return holder;
    }


    public void setLabel(String label) {
    }

    public void setCallback(ItemPositionListener callback) {
        this.callback = callback;
    }

    public interface ItemPositionListener {
        public void onItemPosition(int position);
    }

    static final class GalleryItemViewHolder extends ItemViewHolder {
        public GalleryItemViewHolder(View itemView, ItemAdapter adapter) {
            super(itemView, adapter);
            // A 1 dp bottom padding separates cells vertically.
            itemView.setPadding(0, 0, 0, LayoutHelper.getInstance2(itemView.getContext()).convertDpIntToPx(1));
        }
    }

    @Override
    public GalleryItem.GalleryItemViewHolder createViewHolder(ItemAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            return new GalleryItem.GalleryItemViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
    }

}
