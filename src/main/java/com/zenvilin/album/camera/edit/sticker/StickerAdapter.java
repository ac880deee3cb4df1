/*
 * Shows a grid of square sticker cells whose keys come in three forms (installed external packs,
 * asset-backed packs and local drawables) and sends a tap on each to the matching
 * OnStickerClickListener method. onBindViewHolder picks the form by key prefix, loads the image
 * through Glide or a resource id, and attaches the click handler. setRotationAngle records the old
 * and new angle and rebinds every cell, so animateRotation can turn each one between the two.
 * Nothing is shown until setStickerKeys supplies a list, and the caller must refresh the adapter
 * after it does.
 */
package com.zenvilin.album.camera.edit.sticker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.util.GlideApp;
import com.zenvilin.album.camera.util.StickerPackCheckerUtil;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.AppLog.Logger;

import org.koin.java.KoinJavaComponent;

import java.util.ArrayList;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

    /**
     * Each callback matches one key form: onStickerClick for local drawable names, onPackClick for
     * EXPACK keys and onAssetStickerClick for ASSET_EXPACK keys, with the segments already split
     * out of the key.
     */
    public interface OnStickerClickListener{
        void onStickerClick(String stickerKey);
        void onPackClick(String packPackageName, String stickerKey);
        void onAssetStickerClick(String packId, String packPackageName, String stickerKey);
    }

    private ArrayList<String> stickerKeys;
    private OnStickerClickListener clickListener;
    /**
     * Koin resolves this only on the first getValue call, which happens when an ASSET_EXPACK key
     * is bound.
     */
    private kotlin.Lazy<StickerPackCheckerUtil> stickerPackChecker = KoinJavaComponent.inject(StickerPackCheckerUtil.class);

    /**
     * Looks up a drawable by name in this app's own package. It returns -1 when name is null or
     * the lookup throws; otherwise it returns what getIdentifier gives, which is 0 for a name it
     * cannot find.
     */
    private int getDrawableResId(Context context, String name) {
        int id = -1;
        try {
            String packName = context.getApplicationContext().getPackageName();
            if (name != null) {
                id = context.getResources().getIdentifier(name, "drawable", packName);
            }
        } catch (Exception e) {
            Logger.log("avery sticker e : " + e.toString());
            e.printStackTrace();
        }
        return id;
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder{

        private ImageView imageView;
        private View rootView;
        private View badgeView;


        public StickerViewHolder(View view){
            super(view);
            // Cells are square with a side of cachedPoint.x divided by 5.5, truncated; for x =
            // 1080 that is 196 px.
            int size = (int) (HtmlHelper.cachedPoint.x / 5.5f);
            view.setLayoutParams(new ViewGroup.LayoutParams(size, size));

            rootView = view;
            badgeView = rootView.findViewById(R.id.unlockBadge);
            imageView = rootView.findViewById(R.id.errorRegion);
        }

        /**
         * Snaps the cell to the previous angle and then animates it to the current one over 250
         * ms. After setRotationAngle(90) follows 0, every rebound cell turns from 0 to 90.
         */
        public void animateRotation(int position) {
            rootView.setRotation(previousRotationAngle);
            rootView.animate().setDuration(250).rotation(rotationAngle);
        }
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout resource id from getItemViewType, so it is inflated directly with
        // no parent.
        return new StickerViewHolder(View.inflate(parent.getContext(), viewType, null));
    }

    @Override
    public int getItemCount() {
        return stickerKeys != null ? stickerKeys.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull StickerViewHolder holder, final int position) {
        if(stickerKeys == null){
            return;
        }

        // entries are "EXPACK/<package>/<drawable>", "ASSET_EXPACK/<package>/<sticker>" or a local drawable name
        if(stickerKeys.get(position).startsWith("EXPACK")){
            // For "EXPACK/pkg/star" the split gives three parts. A key with fewer than three
            // segments binds nothing except the rotation.
            String[] splitedPack = stickerKeys.get(position).split("/");

            if(splitedPack != null && splitedPack.length > 2) {
                String packPackageName = splitedPack[1];
                String stickerKey = splitedPack[2];
                try{
                    // Throws when the pack package is not installed; the catch logs it and
                    // shows the error image with no click action.
                    Resources iconResources = holder.rootView.getContext().getPackageManager().getResourcesForApplication(packPackageName);
                    Drawable icon = iconResources.getDrawable(iconResources.getIdentifier(stickerKey,
                            "drawable", packPackageName));
                    GlideApp.with(holder.imageView.getContext())
                            .load(icon)
                            .apply(new RequestOptions().placeholder(R.drawable.common_error_img).centerInside())
                            .transition(new DrawableTransitionOptions().transition(R.anim.alpha_anim))
                            .into(holder.imageView);

                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(clickListener != null){
                                clickListener.onPackClick(packPackageName, stickerKey);
                            }
                        }
                    });
                }catch (Exception e){
                    Logger.log("avery sticker error : " + e.toString());
                    // Clearing cancels any Glide request still attached to this recycled view, so
                    // a late load from an earlier binding cannot replace the error image.
                    GlideApp.with(holder.imageView.getContext()).clear(holder.imageView);
                    holder.imageView.setImageResource(R.drawable.common_error_img);
                    // Without removing the listener, a recycled cell would keep the tap action of
                    // the key it showed before.
                    holder.rootView.setOnClickListener(null);
                }

            }
        }else if(stickerKeys.get(position).startsWith("ASSET_EXPACK")){
            String[] splitedPack = stickerKeys.get(position).split("/");

            if(splitedPack != null && splitedPack.length > 2) {
                String packPackageName = splitedPack[1];
                // The checker maps the package name to a pack id, which the click handler captures
                // along with the path segments.
                String packId = stickerPackChecker.getValue().getTogglePackIdAndPackageName(packPackageName);
                String stickerKey = splitedPack[2];
                try{
                    // The checker supplies a path string that is parsed as a Uri for Glide. If
                    // this throws, the catch only logs, so the cell keeps whatever image and
                    // listener it had before.
                    String path = stickerPackChecker.getValue().getStickerPath(packId, stickerKey);
                    GlideApp.with(holder.imageView.getContext())
                            .load(Uri.parse(path))
                            .apply(new RequestOptions().placeholder(R.drawable.common_error_img).centerInside())
                            .transition(new DrawableTransitionOptions().transition(R.anim.alpha_anim))
                            .into(holder.imageView);

                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(clickListener != null){
                                clickListener.onAssetStickerClick(packId, packPackageName, stickerKey);
                            }
                        }
                    });
                }catch (Exception e){
                    Logger.log("avery sticker error : " + e.toString());
                }

            }
        } else{
            // Any key without either prefix is treated as a drawable name in this app;
            // getDrawableResId explains the -1 and 0 results.
            int drawableResId = getDrawableResId(holder.rootView.getContext(),stickerKeys.get(position));

            holder.imageView.setImageResource(drawableResId);

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(clickListener != null){
                        // The key is read again by position at tap time, so it comes from the list
                        // held then, not necessarily the key that was bound.
                        clickListener.onStickerClick(stickerKeys.get(position));
                    }
                }
            });
        }
        holder.animateRotation(position);
    }

    private float rotationAngle = 0;
    private float previousRotationAngle = 0;
    /**
     * Rebinds all cells, and each rebind animates from the prior angle to this one. After calls
     * with 90 and then 180, the start point is 90.
     */
    public void setRotationAngle(float angle){
        previousRotationAngle = rotationAngle;
        rotationAngle = angle;
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list by reference and sends no change notification, so the caller must
     * notify the adapter. A null list leaves the adapter empty.
     */
    public void setStickerKeys(ArrayList<String> keys){
        this.stickerKeys = keys;
    }
    public void setOnStickerClickListener(OnStickerClickListener listener){ clickListener = listener;}

    @Override
    public int getItemViewType(int position) {
        // Every position uses the same layout, and its resource id doubles as the view type passed
        // to onCreateViewHolder.
        return R.layout.fragment_carousel_sticker_item_view;
    }
}
