/*
 * Represents one photo or video cell in a sectioned gallery grid and binds it to a view holder. A
 * duration above -1 marks a video. getLayoutRes and createViewHolder both branch on that test, so
 * the video layout is paired with VideoViewHolder and the image layout with PhotoViewHolder, and
 * bindViewHolder relies on that pairing when it casts. Binding syncs the adapter's selection state
 * and loads a square, centre-cropped thumbnail with Glide unless viewType is -1. It also toggles
 * the check icon from the static FragmentGridAlbum.forSelectMode flag and the checked field, and
 * formats the video duration. Each item links to its HeaderItem section through the header field.
 */
package com.zenvilin.album.camera.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.ui.RotateImageView;
import com.zenvilin.album.camera.ui.circleprogress.CandyCircleProgress;
import com.zenvilin.album.camera.util.GlideApp;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.ui.list.ItemAdapter;
import com.zenvilin.base.ui.list.holders.ItemViewHolder;
import com.zenvilin.base.ui.list.items.ListItem;
import com.zenvilin.base.ui.list.items.SectionedItem;
import com.zenvilin.base.util.FontLoader;

import java.util.List;

public class GalleryItem2 extends ListItem<ItemViewHolder> implements SectionedItem<ItemViewHolder, HeaderItem>, GalleryEntry {
    /**
     * A viewType of -1 makes bind show the progress view and blank the thumbnail instead of
     * loading the file; equals also compares this value.
     */
    public int viewType = 0;
    public int width;
    public int height;
    public boolean selectable = false;
    public int orientation;

    public String path;
    public String subject;
    public String fileName;
    public boolean isNew;
    public HeaderItem header;
    public boolean pinned;
    /**
     * Must be a numeric string, because bind parses it with Long.parseLong for the Glide cache
     * signature, which throws on null or non-digit text.
     */
    public String dateModified;
    /**
     * Read only while FragmentGridAlbum.forSelectMode is on, where it decides whether the select
     * icon is shown.
     */
    public boolean checked = false;
    /**
     * -1 means no duration and selects the image layout and PhotoViewHolder; any value from 0 up
     * selects the video path and is formatted as seconds.
     */
    public long duration = -1;
    private ItemListener listener;
    private String time;
    private int position;

    public GalleryItem2(int viewType) {
        this.viewType = viewType;
    }

    public GalleryItem2(int viewType, HeaderItem header) {
        this(viewType);
        this.header = header;
    }

    @Override
    public int getLayoutRes() {
        // Must agree with createViewHolder, which uses the same test to pick the holder class for
        // the inflated layout.
        if (duration > -1) {
            return R.layout.gridview_gallery_video_item;
        } else {
            return R.layout.gridview_gallery_image_item;
        }

    }

    /**
     * Items are equal when both viewType and path match. hashCode is not overridden to match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GalleryItem2) {
            GalleryItem2 item = (GalleryItem2) obj;
            // Two null paths compare equal; a null path never equals a non-null one.
            return viewType == item.viewType
                    && (path == null ? item.path == null : path.equals(item.path));
        }
        return false;
    }

    @Override
    public void bindViewHolder(ItemAdapter adapter, ItemViewHolder holder, int position, List payloads) {
        // Both branches are needed because holders are recycled, so a view left marked by an
        // earlier item must be explicitly unmarked.
        if (adapter.isSelected(position)) {
            adapter.updateItemSelection(holder.itemView, position, true);
        } else {
            adapter.updateItemSelection(holder.itemView, position, false);
        }
        // The rotation comes from the adapter, so every cell turns together with the rest of the
        // grid.
        holder.itemView.setRotation(adapter.getItemRotation());


        int _thumbSize;
        RotateImageView _thumbnail;
        ImageView _selectIcon;
        // The two holder types share no common fields, so each branch copies the thumbnail size,
        // image view and select icon into locals that the shared code below uses.
        if (holder instanceof VideoViewHolder) {
            _thumbSize = ((VideoViewHolder) holder).thumbSize;
            _thumbnail = ((VideoViewHolder) holder).thumbnail;
            _selectIcon = ((VideoViewHolder) holder).selectIcon;
            if (selectable) {
                ((VideoViewHolder) holder).selectMark.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder) holder).selectMark.setVisibility(View.GONE);
            }
            if (viewType == -1) {
                ((VideoViewHolder) holder).progress.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder) holder).progress.setVisibility(View.GONE);
            }

        } else {
            _thumbSize = ((PhotoViewHolder) holder).thumbSize;
            _thumbnail = ((PhotoViewHolder) holder).thumbnail;
            _selectIcon = ((PhotoViewHolder) holder).selectIcon;
            if (selectable) {
                ((PhotoViewHolder) holder).selectMark.setVisibility(View.VISIBLE);
            } else {
                ((PhotoViewHolder) holder).selectMark.setVisibility(View.GONE);
            }
            if (viewType == -1) {
                ((PhotoViewHolder) holder).progress.setVisibility(View.VISIBLE);
            } else {
                ((PhotoViewHolder) holder).progress.setVisibility(View.GONE);
            }
        }
        if (viewType != -1) {
            // Clearing first cancels any pending load on a recycled view, so an older request
            // cannot finish later and overwrite this item's thumbnail.
            GlideApp.with(holder.itemView.getContext())
                    .clear(_thumbnail);
            GlideApp.with(holder.itemView.getContext())
                    .load("file://" + getPath())
                    .apply(
                            new RequestOptions()
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .signature(new MediaStoreSignature(null, Long.parseLong(dateModified), 0))
                                    .placeholder(R.drawable.z_gradient_placeholder)
                                    .override(_thumbSize, _thumbSize)
                                    .centerCrop())
                    .transition(new DrawableTransitionOptions().transition(R.anim.recycler_appear))
                    .into(_thumbnail);
        } else {
            // Removes any image left over from the holder's previous item.
            _thumbnail.setImageBitmap(null);
        }

        if (_selectIcon != null) {
            // INVISIBLE rather than GONE keeps the icon's layout space, so the cell does not shift
            // when selection mode toggles.
            if (FragmentGridAlbum.forSelectMode) {
                if (checked) {
                    _selectIcon.setVisibility(View.VISIBLE);
                } else {
                    _selectIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                _selectIcon.setVisibility(View.INVISIBLE);
            }
        }


        // Show the video length as mm:ss, or hh:mm:ss when it reaches an hour
        if (duration > -1 && holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).durationBackground.setVisibility(View.VISIBLE);
            // Example: a duration of 3725 gives hr 1, min (3725-3600)/60 = 2 and sec 5, shown as
            // 01:02:05. A duration of 75 gives 0, 1 and 15, shown as 01:15.
            long hr = duration / 3600;
            long min = (duration - hr * 3600) / 60;
            long sec = (duration - hr * 3600 - min * 60);
            if (hr == 0) {
                ((VideoViewHolder) holder).durationLabel.setText(String.format("%02d:%02d", min, sec));
            } else {
                ((VideoViewHolder) holder).durationLabel.setText(String.format("%02d:%02d:%02d", hr, min, sec));
            }
            ((VideoViewHolder) holder).durationLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public ItemViewHolder createViewHolder(ItemAdapter adapter, LayoutInflater layoutInflater, ViewGroup parent) {
        // Uses the same test as getLayoutRes, so the inflated layout always matches the holder
        // class that bindViewHolder will cast to.
        if (duration > -1) {
            return new VideoViewHolder(layoutInflater.inflate(
                    getLayoutRes(), parent, false), adapter);
        } else {
            return new PhotoViewHolder(layoutInflater.inflate(
                    getLayoutRes(), parent, false), adapter);
        }
    }

    @Override
    public HeaderItem getHeader() {
        return header;
    }

    @Override
    public boolean isSelectable() {
        // Returns false whatever the selectable field holds; that field only drives the select
        // mark during binding.
        return false;
    }

    public int getViewType() {
        return viewType;
    }

    public String getPath() {
        return path;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String getTime() {
        return time;
    }

    @Override
    public void setHeader(HeaderItem header) {
        this.header = header;
    }

    @Override
    public int getPosition() {
        return position;
    }

    public interface ItemListener {
    }

    /**
     * Holder for the video layout; besides the views the photo holder has, it holds the duration
     * badge and label.
     */
    static final class VideoViewHolder extends ItemViewHolder {
        public Context context;

        public int thumbSize = 0;
        public RotateImageView thumbnail;
        public ImageView durationBackground;
        public TextView durationLabel;
        public ImageView selectMark;
        public RotateImageView selectIcon;
        public CandyCircleProgress progress;

        public VideoViewHolder(View view, ItemAdapter adapter) {
            super(view, adapter);
            bindViews(view);
        }

        private void bindViews(View view) {
            context = view.getContext();
            int offset = context.getResources().getDimensionPixelSize(R.dimen.gallery_spacing) * 2;
            // Fits three equal square cells per row: the x of HtmlHelper.cachedPoint, minus twice
            // gallery_spacing, divided by 3 with integer truncation. For example, 1080 with a
            // spacing of 4 gives (1080-8)/3 = 357.
            thumbSize = (HtmlHelper.cachedPoint.x - offset) / 3;
            // Replaces the root's layout params so the cell is exactly thumbSize on each side.
            view.setLayoutParams(new ViewGroup.LayoutParams(thumbSize, thumbSize));
            DisplayHelper layoutHelper = LayoutHelper.getInstance2(view.getContext());
            // Only the bottom gets padding: 1dp, converted to pixels for the display.
            view.setPadding(
                    0,
                    0,
                    0,
                    layoutHelper.convertDpIntToPx(1)
            );

            thumbnail = (RotateImageView) view.findViewById(R.id.thumbnail);
            // The thumbnail's existing params are edited in place, not replaced, which sizes it to
            // the same square as the cell.
            ViewGroup.LayoutParams layoutParams = thumbnail.getLayoutParams();
            layoutParams.width = thumbSize;
            layoutParams.height = thumbSize;
            thumbnail.setMaxHeight(thumbSize);
            thumbnail.setMaxWidth(thumbSize);
            selectMark = (ImageView) view.findViewById(R.id.select_mark);
            selectIcon = (RotateImageView) view.findViewById(R.id.select_icon);
            durationBackground = (ImageView) view.findViewById(R.id.duration_background);
            progress = (CandyCircleProgress) view.findViewById(R.id.progress);
            durationLabel = (TextView) view.findViewById(R.id.duration_label);
            durationLabel.setTypeface(FontLoader.getRegular(view.getContext()));
            // Hidden until bind sees a duration above -1; INVISIBLE keeps the label's layout
            // space.
            durationLabel.setVisibility(View.INVISIBLE);
            layoutHelper.setTextSizeFromDimen(durationLabel, R.dimen.text_normal);
        }
    }

    static final class PhotoViewHolder extends ItemViewHolder {
        public int thumbSize = 0;
        public RotateImageView thumbnail;
        public ImageView selectMark;
        public RotateImageView selectIcon;
        public CandyCircleProgress progress;

        public PhotoViewHolder(View view, ItemAdapter adapter) {
            super(view, adapter);
            bindViews(view);
        }

        private void bindViews(View view) {
            int offset = view.getContext().getResources().getDimensionPixelSize(R.dimen.gallery_spacing) * 2;
            // Uses the same sizing as VideoViewHolder, so photo and video cells line up in one
            // grid.
            thumbSize = (HtmlHelper.cachedPoint.x - offset) / 3;
            view.setLayoutParams(new ViewGroup.LayoutParams(thumbSize, thumbSize));
            DisplayHelper layoutHelper = LayoutHelper.getInstance2(view.getContext());
            view.setPadding(
                    0,
                    0,
                    0,
                    layoutHelper.convertDpIntToPx(1)
            );

            thumbnail = (RotateImageView) view.findViewById(R.id.thumbnail);
            ViewGroup.LayoutParams layoutParams = thumbnail.getLayoutParams();
            layoutParams.width = thumbSize;
            layoutParams.height = thumbSize;
            thumbnail.setMaxHeight(thumbSize);
            thumbnail.setMaxWidth(thumbSize);
            selectMark = (ImageView) view.findViewById(R.id.select_mark);
            selectIcon = (RotateImageView) view.findViewById(R.id.select_icon);
            progress = (CandyCircleProgress) view.findViewById(R.id.progress);
        }
    }
}
