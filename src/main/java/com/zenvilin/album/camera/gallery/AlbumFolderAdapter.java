/*
 * RecyclerView adapter for the album folder list. Each MediaInfo row shows a Glide-loaded
 * thumbnail, the title and the media count, and the row whose title equals selectedName is tinted
 * with selectedColor. Taps on the row's RippleImageView reach the FolderItemListener: a long click
 * means delete and a plain click means open the folder. Every created row view is tracked by weak
 * reference, so clearImageCache can recycle those views and empty Glide's memory cache.
 * updateItems swaps both the list and the selection, then redraws all rows.
 */
package com.zenvilin.album.camera.gallery;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.folder.MediaInfo;
import com.zenvilin.album.camera.util.GlideApp;
import com.zenvilin.base.ui.RippleClickListener;
import com.zenvilin.base.ui.RippleImageView;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.ViewRecycler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AlbumFolderAdapter extends RecyclerView.Adapter<AlbumFolderAdapter.FolderViewHolder> {
    private ArrayList<MediaInfo> items;
    private Context context;
    private DisplayMetrics metrics;
    public FolderItemListener listener;
    /**
     * Row views registered by each FolderViewHolder, held weakly so this list does not keep
     * dropped views alive.
     */
    private List<WeakReference<View>> itemViews;
    private int normalColor;
    private int selectedColor;
    private String selectedName;

    /**
     * The context must be an Activity, because the constructor casts it to read the display
     * metrics; any other Context throws ClassCastException.
     */
    public AlbumFolderAdapter(Context context,  ArrayList<MediaInfo> items,  String namePath, boolean multiSelect) {
        super();
        this.context = context;
        this.items = items;
        this.selectedName = namePath;
        // Both colours are resolved once here and reused on every bind.
        selectedColor = context.getResources().getColor(R.color.orange_apricot);
        normalColor = context.getResources().getColor(R.color.gray003);
        this.metrics = new DisplayMetrics();
        ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(this.metrics);
        int itemWidth = (this.metrics.widthPixels - context.getResources().getDimensionPixelSize(R.dimen.margin_wide) * 2) / 4;

        itemViews = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        // A null or empty list reports 0 rows, so onBindViewHolder is never reached with a null
        // list.
        if(items == null || items.size() == 0) return 0;
        return items.size();
    }

    public void clearImageCache() {
        ViewRecycler.recycleViewList(this.itemViews);
        GlideApp.get(context).clearMemory();

    }


    private int rotation;

    @Override
    public void onBindViewHolder(AlbumFolderAdapter.FolderViewHolder holder, int position) {

        // Each row is counter-rotated by the rotation field.
        holder.root.setRotation(-rotation);
        // The bind position is stored as the image's tag because the click handler reads it back
        // to index items.
        holder.image.setTag(position);
        if(items != null) {
            MediaInfo item = items.get(position);
            // The item's name is handed to Glide as the load source. The placeholder shows until
            // the image arrives, center-cropped, with a fade-in.
            GlideApp.with(holder.itemView.getContext())
                    .load(item.getName())
                    .apply(new RequestOptions().placeholder(R.drawable.ic_default_album).centerCrop())
                    .transition(new DrawableTransitionOptions().transition(R.anim.fade_in))
                    .into(holder.icon);
            holder.titleText.setText(item.getTitle());
            // The count is turned into a String first; passing a bare int to setText would be
            // taken as a string resource id.
            holder.subtitleText.setText(item.getCount() + "");

            // The match is exact: with selectedName "Camera", only the row titled "Camera" is
            // tinted. The else branch is needed because recycled rows could still carry the
            // selected colour.
            if(selectedName != null && item.getTitle().equals(selectedName)) {
                holder.titleText.setTextColor(selectedColor);
                holder.subtitleText.setTextColor(selectedColor);
            }
            else {
                holder.titleText.setTextColor(normalColor);
                holder.subtitleText.setTextColor(normalColor);
            }
        }
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType already holds a layout resource id (see getItemViewType), so it is inflated
        // directly.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new FolderViewHolder(view);
    }


    public void updateItems(ArrayList<MediaInfo> items, String selectedPath) {
        this.items = items;
        this.selectedName = selectedPath;
        // There is no diffing; every visible row rebinds.
        notifyDataSetChanged();
    }

    public void setListener(FolderItemListener listener) {
        this.listener = listener;
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView titleText;
        public TextView subtitleText;
        public RippleImageView image;
        public ImageView icon;

        public FolderViewHolder(View itemView) {
            super(itemView);

            this.root = itemView;
            // Each row's height is forced to 80 dp and its width to match the parent, overriding
            // the inflated layout's own params.
            this.root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutHelper.getInstance2(context).convertDpIntToPx(80)));
            this.image = itemView.findViewById(R.id.iv_photo);
            this.image.setRippleColor(0xff77CDC9);
            this.image.setOnClickRippleListener(new RippleClickListener() {
                @Override
                public void onClickRipple(View view) {

                    // The tag set in onBindViewHolder selects the item, while the listener also
                    // receives the holder's current adapter position.
                    int position = (int) view.getTag();
                    if(view instanceof RippleImageView) {
                        // A long press on the ripple image is reported as a delete request, and a
                        // plain click as a folder selection.
                        if(((RippleImageView) view).isLongClick()) {
                            if(listener != null) {
                                listener.onDeleteClick(getAdapterPosition(), items.get(position));
                            }
                        }
                        else {
                            if(listener != null) {
                                listener.onFolderClick(getAdapterPosition(), items.get(position));
                            }
                        }
                    }
                }
            });

            this.icon = itemView.findViewById(R.id.image);
            this.titleText = itemView.findViewById(R.id.title);
            this.titleText.setTypeface(FontLoader.getRegular(itemView.getContext()));
            this.subtitleText = itemView.findViewById(R.id.count);
            this.subtitleText.setTypeface(FontLoader.getRegular(itemView.getContext()));

            // The new row is registered so that clearImageCache can recycle it later.
            itemViews.add(new WeakReference<View>(itemView));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, and the layout id doubles as the view type.
        return R.layout.item_album_folders;
    }

    public interface FolderItemListener {
        void onDeleteClick(int position, MediaInfo item);
        void onFolderClick(int position, MediaInfo item);
    }

}
