/*
 * Gallery grid cell for one media entry, identified by an integer id and drawn into a
 * PhotoViewHolder. bindViewHolder mirrors the adapter's selection state, loads the file at path
 * through Glide at the cell size, and shows the count badge, overlay and select button only when
 * count is positive. The holder sizes each cell as a square a third of the screen width less two
 * page margins, and caches that size in static fields shared by every holder. The item also
 * carries a section header and a time string for the sectioned list.
 */
package com.zenvilin.album.camera.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.gallery.GalleryEntry;
import com.zenvilin.album.camera.gallery.HeaderItem;
import com.zenvilin.album.camera.ui.RotateImageView;
import com.zenvilin.album.camera.util.GlideApp;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.list.ItemAdapter;
import com.zenvilin.base.ui.list.items.SectionedItem;
import com.zenvilin.base.ui.list.items.ListItem;
import com.zenvilin.base.ui.list.holders.ItemViewHolder;

import java.util.List;

public class PhotoItem<VH extends ItemViewHolder> extends ListItem<PhotoItem.PhotoViewHolder> implements
        SectionedItem<PhotoItem.PhotoViewHolder, HeaderItem>, GalleryEntry {
    public int id = 0;
    /**
     * Number shown on the badge; zero or less hides the badge, overlay and select button.
     */
    public int count = 0;
    public String path;

    /**
     * Backs setPosition and getPosition.
     */
    private int rotation;
    /**
     * Parsed with Long.parseLong when bound, so it must hold a numeric string or binding throws
     * NumberFormatException.
     */
    public String dateModified;
    public HeaderItem selectionListener;
    private String time;
    /**
     * Attached to the select button only when count is positive.
     */
    private View.OnClickListener clickListener;
    /**
     * Holds the select button of the holder this item was last bound to.
     */
    private ImageView selectIcon;

    public PhotoItem(int id) {
        this.id = id;
    }

    /**
     * Same as the id constructor, plus the header returned by getHeader.
     */
    public PhotoItem(int id, HeaderItem l) {
        this(id);
        this.selectionListener = l;
    }

    /**
     * Compares id alone, so two items with the same id are equal whatever their path or count.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof PhotoItem) {
            PhotoItem item = (PhotoItem) o;
            if (id == item.id) {
                return true;
            }
        }
        return false;
    }

    public String getPath() {
        return path;
    }

    @Override
    public void setPosition(int position) {
        this.rotation = position;
    }


    @Override
    public String getTime() {
        return time;
    }

    /**
     * Stores the given string as the value getTime returns.
     */
    public void setTime(String cacheKey) {
        this.time = cacheKey;
    }

    @Override
    public void setHeader(HeaderItem l) {
        this.selectionListener = l;
    }

    @Override
    public int getPosition() {
        return rotation;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.layout_item_photo2;
    }

    @Override
    public void bindViewHolder(ItemAdapter adapter, PhotoViewHolder holder, int position, List payload) {
        // Both outcomes call updateItemSelection, so a recycled view that was selected for an
        // earlier position is reset.
        if (adapter.isSelected(position)) {
            adapter.updateItemSelection(holder.itemView, position, true);
        } else {
            adapter.updateItemSelection(holder.itemView, position, false);
        }

        // The MediaStoreSignature built from dateModified becomes part of the cache key, so a
        // changed modification value reloads the file instead of reusing the cached image. The
        // load is resized to the cell size and center-cropped, with a color placeholder while it
        // runs.
        GlideApp.with(holder.context)
                .load("file://" + getPath())
                .apply(new RequestOptions()
                        .signature(
                                new MediaStoreSignature(null,
                                        Long.parseLong(dateModified),
                                        0))
                        .placeholder(R.color.view_holder_color_primary)
                        .override(PhotoViewHolder.itemWidth, PhotoViewHolder.itemHeight)
                        .centerCrop()

                )
                .transition(new DrawableTransitionOptions().transition(R.anim.photo_gallery_item_alpha_in))

                .into(holder.image);

        selectIcon = holder.selectButton;
        // INVISIBLE keeps the badge and button space in the layout, so the cell does not shift
        // when count changes.
        if (count > 0) {
            holder.badgeIcon.setVisibility(View.VISIBLE);
            holder.countText.setText(""+count);
            holder.overlay.setVisibility(View.VISIBLE);
            holder.selectButton.setVisibility(View.VISIBLE);
            holder.selectButton.setOnClickListener(clickListener);

        } else {
            holder.badgeIcon.setVisibility(View.INVISIBLE);
            holder.overlay.setVisibility(View.INVISIBLE);
            holder.selectButton.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public PhotoViewHolder createViewHolder(ItemAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new PhotoViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public HeaderItem getHeader() {
        return selectionListener;
    }

    /**
     * Holds the views of one grid cell and sizes them once when created.
     */
    static final class PhotoViewHolder extends ItemViewHolder {

        /**
         * Computed by the first holder and shared by all; a zero value means not yet computed.
         */
        public static int itemWidth;
        public static int itemHeight;

        public RotateImageView image;
        public RotateImageView secondaryImage;
        public ImageView playIcon;
        public ImageView selectButton;
        public ImageView badgeIcon;
        public TextView countText;

        private RelativeLayout overlay;

        public Context context;

        public PhotoViewHolder(View view, ItemAdapter adapter) {
            super(view, adapter);
            initViews(view);
        }

        private void initViews(View itemView) {
            context = itemView.getContext();
            // Three square cells per row, minus the page margins on both sides
            if (itemWidth == 0) {
                // With a 1080 px width and a 48 px page margin: (1080 − 96) / 3 = 328 px per cell.
                itemWidth = (HtmlHelper.cachedPoint.x - context.getResources().getDimensionPixelSize(R.dimen.page_margin_m) * 2) / 3;
            }
            if (itemHeight == 0) {
                itemHeight = PhotoViewHolder.itemWidth;
            }

            itemView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
            image = itemView.findViewById(R.id.item_photo_image);

            ViewGroup.LayoutParams imageParams = image.getLayoutParams();
            imageParams.width = itemWidth;
            // The image is one page margin shorter than the cell, e.g. 328 − 48 = 280 px, while
            // its max height stays the full cell.
            imageParams.height = itemHeight - context.getResources().getDimensionPixelSize(R.dimen.page_margin_m);

            image.setMaxHeight(itemHeight);
            image.setMaxWidth(itemWidth);

            overlay = itemView.findViewById(R.id.item_photo_overlay);
            selectButton = itemView.findViewById(R.id.select_button);


            countText = itemView.findViewById(R.id.select_count);

            playIcon = itemView.findViewById(R.id.video_icon);
            badgeIcon = itemView.findViewById(R.id.item_photo_badge);
            secondaryImage = itemView.findViewById(R.id.item_photo_secondary_image);
            // The secondary image is always hidden when the holder is created.
            secondaryImage.setVisibility(View.GONE);
        }

        /**
         * Only delegates to the base holder.
         */
        @Override
        public void onClick(View view) {
            super.onClick(view);
        }

        /**
         * Only delegates to the base holder and returns its result.
         */
        @Override
        public boolean onLongClick(View view) {
            return super.onLongClick(view);
        }
    }
}
