/*
 * Shows the stickers of one pack as a grid, one cell per sticker, each loaded by Glide from one of
 * three sources chosen by the pack's type. Asset names are built as prefix + "_" + adapter
 * position, and the same name is passed to the listener when a cell is tapped. A caller first
 * hands in the pack with setStickerData and a listener with setListener. setRotation stores the
 * old and new angles and rebinds every cell, so each cell swings from the old angle to the new
 * one.
 */
package com.zenvilin.album.camera.edit.sticker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.ui.circleprogress.CandyCircleProgress;
import com.zenvilin.album.camera.util.GlideApp;
import com.zenvilin.album.camera.util.StickerPackCheckerUtil;
import com.zenvilin.android.sticker.model.DefaultSticker;
import com.zenvilin.android.sticker.model.StickerItem;
import com.zenvilin.android.sticker.model.ExternalStickerItem;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.util.AppLog.Logger;

import org.koin.java.KoinJavaComponent;
import kotlin.Lazy;

public class StickerGridAdapter extends RecyclerView.Adapter<StickerGridAdapter.StickerGridHolder> {

    /**
     * The single pack being shown; while it is null the grid is empty and binding draws nothing.
     */
    private StickerItem stickerData;
    private StickerGridListener listener;
                    
    /**
     * Looks up a drawable in this app by name and returns its id. It returns -1 when fileName is
     * null or the lookup throws, and getIdentifier itself returns 0 when no drawable has that
     * name.
     */
    private int loadStickerResId(Context context, String fileName) {
        int ret = -1;
        try {
            String packageName = context.getApplicationContext().getPackageName();
            if (fileName != null) {
                ret = context.getResources().getIdentifier(fileName, "drawable", packageName);
            }
        } catch (Exception e) {
            Logger.error("robin sticker e : " + e.toString());
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public int getItemCount() {
        if (stickerData != null) {
            // One cell per sticker, so a pack with getCount 12 gives cells 0 to 11.
            return stickerData.getCount();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(StickerGridHolder holder, int position) {
        if (stickerData != null) {
            // A pack that is neither DefaultSticker nor ExternalStickerItem binds nothing and
            // keeps whatever the recycled view showed.
            if (stickerData instanceof DefaultSticker) {
                // Asset sticker
                holder.progressView.setVisibility(View.GONE);

                // The drawable name is the prefix plus the cell position, e.g. prefix "heart" at
                // position 3 looks up "heart_3" in this app.
                int resId = loadStickerResId(holder.root.getContext(),
                        stickerData.getPrefix() + "_" + position);
                GlideApp
                        .with(holder.stickerImage.getContext())
                        .load(resId)
                        .apply(new RequestOptions().placeholder(R.drawable.placeholder).centerInside())
                        .transition(new DrawableTransitionOptions().transition(R.anim.fade_in))
                        .into(holder.stickerImage);

                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAssetStickerClick(stickerData.getPrefix() + "_" + position);
                        }
                    }
                });

                // Run on every bind, so a recycled cell is reset to the previous angle before it
                // animates to the current one.
                holder.animateRotation(position);
            } else if (stickerData instanceof ExternalStickerItem) {
                try {
                    holder.progressView.setVisibility(View.GONE);
                    // An enabled pack is read from a path given by the pack checker, while a
                    // disabled one is read from the drawables of the installed app named by
                    // getPackageName.
                    if (((ExternalStickerItem) stickerData).isEnabled()) {
                        // Remote sticker
                        holder.progressView.setVisibility(View.GONE);
                        // Reading packChecker here resolves the injected instance the first time
                        // it is needed.
                        String path = packChecker.getValue().getStickerPath(((ExternalStickerItem) stickerData).getGroupId(),
                                stickerData.getPrefix() + "_" + position);
                        GlideApp
                                .with(holder.stickerImage.getContext())
                                .load(Uri.parse(path))
                                .apply(new RequestOptions().placeholder(R.drawable.placeholder).centerInside())
                                .transition(new DrawableTransitionOptions().transition(R.anim.fade_in))
                                .into(holder.stickerImage);
                    } else {
                        // Local sticker
                        Context context = holder.root.getContext();
                        // getResourcesForApplication throws NameNotFoundException when that
                        // package is not installed, which sends control to the catch block below.
                        Resources resources = context.getPackageManager().getResourcesForApplication(((ExternalStickerItem) stickerData).getPackageName());
                        Drawable drawable = resources.getDrawable(resources.getIdentifier(stickerData.getPrefix() + "_" + position,
                                "drawable", ((ExternalStickerItem) stickerData).getPackageName()));
                        GlideApp
                                .with(holder.stickerImage.getContext())
                                .load(drawable)
                                .apply(new RequestOptions().placeholder(R.drawable.placeholder).centerInside())
                                .transition(new DrawableTransitionOptions().transition(R.anim.fade_in))
                                .into(holder.stickerImage);
                    }

                    holder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                // The enabled check is repeated at tap time, so the listener
                                // callback matches the pack's state when the cell is tapped.
                                if (((ExternalStickerItem) stickerData).isEnabled()) {
                                    // Remote sticker
                                    listener.onRemoteStickerClick(((ExternalStickerItem) stickerData).getGroupId(),
                                            ((ExternalStickerItem) stickerData).getPackageName(), stickerData.getPrefix() + "_" + position);
                                } else {
                                    // Local sticker
                                    listener.onLocalStickerClick(((ExternalStickerItem) stickerData).getPackageName(),
                                            stickerData.getPrefix() + "_" + position);
                                }
                            }
                        }
                    });

                    holder.animateRotation(position);
                } catch (Exception e) {
                    Logger.error("robin sticker e: " + stickerData.getPrefix() + " / " + e.toString());
                    // On failure the pending Glide load is cancelled, the placeholder is shown and
                    // the tap handler is removed, so a recycled cell shows no stale image and
                    // cannot report a tap.
                    GlideApp.with(holder.stickerImage.getContext()).clear(holder.stickerImage);
                    holder.stickerImage.setImageResource(R.drawable.placeholder);
                    holder.root.setOnClickListener(null);
                }
            }
        }
    }

    @Override
    public StickerGridHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is a layout id (see getItemViewType), so it is inflated directly; the root is
        // not attached, and the holder sets its own size.
        return new StickerGridHolder(View.inflate(parent.getContext(), viewType, null));
    }

    private float rotation = 0.0f;
    private float previousRotation = 0.0f;
    /**
     * Keeps the old angle so each rebind can animate from it; rebinding all cells restarts every
     * cell's animation.
     */
    public void setRotation(float degree) {
        previousRotation = rotation;
        rotation = degree;
        notifyDataSetChanged();
    }

    /**
     * Only stores the pack; the grid shows it only after a refresh such as notifyDataSetChanged.
     */
    public void setStickerData(StickerItem data) {
        stickerData = data;
    }

    public void setListener(StickerGridListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // All cells share one layout, and the id doubles as the view type that onCreateViewHolder
        // inflates.
        return R.layout.item_sticker_grid;
    }

    public interface StickerGridListener {
        void onLocalStickerClick(String packageName, String assetId);

        void onAssetStickerClick(String assetId);

        void onRemoteStickerClick(String groupId, String packageName, String assetId);
    }

    public class StickerGridHolder extends RecyclerView.ViewHolder {

        private View root;

        private View overlay;
        private ImageView stickerImage;
        private ImageView badgeImage;

        private CandyCircleProgress progressView;

        public StickerGridHolder(View itemView) {
            super(itemView);
            root = itemView;

            // Cells are square at the screen width divided by 5.5, e.g. 1080 px gives 196 px, and
            // half that width when the front camera flag is set, about 98 px.
            if (CameraConfig.isFrontCamera) {
                root.setLayoutParams(new ViewGroup.LayoutParams((int) (HtmlHelper.cachedPoint.x / 2 / 5.5f), (int) (HtmlHelper.cachedPoint.x / 2 / 5.5f)));
            } else {
                root.setLayoutParams(new ViewGroup.LayoutParams((int) (HtmlHelper.cachedPoint.x / 5.5f), (int) (HtmlHelper.cachedPoint.x / 5.5f)));
            }

            overlay = root.findViewById(R.id.overlay);
            stickerImage = root.findViewById(R.id.sticker_icon);
            badgeImage = root.findViewById(R.id.badge_icon);
            // The badge margins are set here in code, 9 and 10 dp converted by DisplayHelper,
            // replacing what the layout file gives.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) badgeImage.getLayoutParams();
            params.bottomMargin = DisplayHelper.getInstance(root.getContext()).convertDpToJpPx(9.0f);
            params.rightMargin = DisplayHelper.getInstance(root.getContext()).convertDpToJpPx(10.0f);
            badgeImage.setLayoutParams(params);

            progressView = root.findViewById(R.id.progress);
            // The spinner shows until a bind hides it, so a cell that is never bound keeps it.
            progressView.setVisibility(View.VISIBLE);
        }

        public void animateRotation(int position) {
            root.setRotation(previousRotation);
            // The animation runs 250 ms toward the adapter's current angle.
            root.animate().setDuration(250).rotation(rotation);
        }
    }

    /**
     * Resolved by Koin only on first use, in the enabled-pack branch.
     */
    private Lazy<StickerPackCheckerUtil> packChecker = KoinJavaComponent.inject(StickerPackCheckerUtil.class);
}
