/*
 * Feeds a RecyclerView strip of picture-ratio buttons, then a spacer cell, then one cell per
 * CollageLayout in CameraConfig.mediaItems. The fullPicture flag fixes the number of leading
 * cells: three ratio cells plus the spacer when true, two plus the spacer when false. Every
 * position-to-ratio and position-to-collage mapping below is offset by that count. A click first
 * calls setSelectedPosition, which rebinds the old and new cells so their highlight moves, and
 * then calls the RatioListener.
 */
package com.zenvilin.album.camera.camera;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.folder.CollageLayout;
import com.zenvilin.album.camera.ui.CollagueIconView;
import com.zenvilin.base.config.HtmlHelper;

public class RatioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Collage icon edge length, 52dp converted to pixels, passed to every CollagueIconView on
     * bind.
     */
    private int itemSize;
    /**
     * Extra gap of 13dp in pixels, given only to the leading side of the first collage and the
     * trailing side of the last cell.
     */
    private int itemSpacing;

    private RatioListener listener;
    /**
     * When true, the strip starts with a full-frame ratio, giving three ratio cells before the
     * spacer instead of two.
     */
    private boolean fullPicture = true;
    private int previousSelected = -1;

    /**
     * Adapter position currently highlighted, shared by ratio and collage cells; -1 means nothing
     * is selected yet.
     */
    private int selectedPosition = -1;

    private CollageMode collageMode = CollageMode.includeCollage;

    public enum CollageMode {
        excludeCollage, includeCollage
    }

    public RatioAdapter(Context context, boolean fullPicture) {
        itemSize = LayoutHelper.getInstance2(context).convertDpIntToPx(52);
        itemSpacing = LayoutHelper.getInstance2(context).convertDpIntToPx(13);
        this.fullPicture = fullPicture;
    }

    @Override
    public int getItemCount() {
        // Leading cells are the ratio cells plus one spacer, for example 3 + 1 = 4 with
        // fullPicture.
        int originCount = this.fullPicture? 4: 3;
        // With collages included, the count is the leading cells plus the collages, for example 4
        // + 5 = 9. Otherwise the spacer slot is dropped, leaving only the 3 or 2 ratio cells.
        if(CameraConfig.mediaItems != null && collageMode != CollageMode.excludeCollage) {
            originCount += CameraConfig.mediaItems.size();
            return originCount;
        } else {
            return originCount - 1;
        }
    }

    /**
     * The layout resource id itself serves as the view type, so onCreateViewHolder inflates the
     * type directly; every position after the spacer is a collage cell.
     */
    @Override
    public int getItemViewType(int position) {
        if(fullPicture) {
            if(position == 0) {
                return R.layout.item_ratio_viewholder;
            } else if(position == 1) {
                return R.layout.item_ratio_viewholder;
            } else if(position == 2) {
                return R.layout.item_ratio_viewholder;
            } else if(position ==  3) {
                return R.layout.item_spacer_viewholder;
            } else {
                return R.layout.item_collage_viewholder;
            }
        } else {
            if(position == 0) {
                return R.layout.item_ratio_viewholder;
            } else if(position == 1) {
                return R.layout.item_ratio_viewholder;
            } else if(position == 2) {
                return R.layout.item_spacer_viewholder;
            } else {
                return R.layout.item_collage_viewholder;
            }
        }
    }

    public int getSpanCount() {
        return this.fullPicture? 4:3;
    }

    public void setListener(RatioListener listener) {
        this.listener = listener;
    }

    /**
     * Both positions are notified so the old cell loses its highlight and the new one gains it.
     */
    public void setSelectedPosition(int selectedPosition) {
        previousSelected = this.selectedPosition;
        this.selectedPosition = selectedPosition;
        notifyItemChanged(previousSelected);
        notifyItemChanged(selectedPosition);
    }

    /**
     * A full refresh is needed because the mode changes getItemCount, not just one cell.
     */
    public void setCollageMode(CollageMode mode) {
        this.collageMode = mode;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder.getItemViewType() == R.layout.item_ratio_viewholder) {
            // With fullPicture, position 0 is full, 1 is 4:3 and 2 is 1:1. Without it, 0 is 4:3, 1
            // is 1:1 and 2 is the spacer.
            if(position == 0) {
                if(fullPicture) {
                    ((RatioViewHolder) holder).imageView.setImageResource(R.drawable.round_crop_full);
                } else {
                    ((RatioViewHolder) holder).imageView.setImageResource(R.drawable.round_crop_4x3);
                }
                ((RatioViewHolder) holder).imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Selection is updated before the listener runs; the listener's boolean
                        // result is ignored.
                        setSelectedPosition(0);
                        if(listener != null) {
                            if(fullPicture) {
                                listener.onRatioClicked(PictureRatio.PIC_FULL);
                            } else {
                                listener.onRatioClicked(PictureRatio.PIC_4X3);
                            }
                        }
                    }
                });
            } else if(position == 1) {
                if(fullPicture) {
                    ((RatioViewHolder) holder).imageView.setImageResource(R.drawable.round_crop_4x3);
                } else {
                    ((RatioViewHolder) holder).imageView.setImageResource(R.drawable.round_crop_1x1);
                }

                ((RatioViewHolder) holder).imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setSelectedPosition(1);
                        if(listener != null) {
                            if(fullPicture) {
                                listener.onRatioClicked(PictureRatio.PIC_4X3);
                            } else {
                                listener.onRatioClicked(PictureRatio.PIC_1X1);
                            }
                        }
                    }
                });

            } else if(position == 2) {
                // Without fullPicture, position 2 has the spacer type, so this returns before any
                // ratio binding or alpha change.
                if(!fullPicture) {
                    return;
                }
                ((RatioViewHolder) holder).imageView.setImageResource(R.drawable.round_crop_1x1_full);
                ((RatioViewHolder) holder).imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setSelectedPosition(2);
                        if(listener != null) {
                            listener.onRatioClicked(PictureRatio.PIC_1X1);
                        }
                    }
                });
            }
            // The selected ratio cell is drawn at full opacity and the others at 0.4.
            if(selectedPosition == position) {
                ((RatioViewHolder) holder).imageView.setAlpha(1f);
            } else {
                ((RatioViewHolder) holder).imageView.setAlpha(0.4f);
            }
        } else if(holder.getItemViewType() == R.layout.item_collage_viewholder) {
            // The collage index is the position minus the leading cells; for example, position 6
            // with fullPicture gives 6 - 4 = 2.
            int collageIndex = -1;
            if(fullPicture) {
                collageIndex = position - 4;
            } else {
                collageIndex = position - 3;
            }

            // A missing list or an out-of-range index leaves the cell as it was last bound.
            if(CameraConfig.mediaItems == null || collageIndex <0 || collageIndex >= CameraConfig.mediaItems.size()) {
                return;
            }
            CollageLayout collageLayout = CameraConfig.mediaItems.get(collageIndex);
            // Only the ends of the strip get the extra gap. With a single collage, only the first
            // branch applies.
            if(collageIndex == 0) {
                ((CollageViewHolder) holder).iconView.setCollague(collageLayout, itemSize, itemSpacing,0);
            } else if(position == getItemCount() - 1) {
                ((CollageViewHolder) holder).iconView.setCollague(collageLayout, itemSize, 0,itemSpacing);
            } else {
                ((CollageViewHolder) holder).iconView.setCollague(collageLayout, itemSize, 0, 0);
            }
            // The highlight needs both the selected position and columns above -1, so layouts
            // whose columns is -1 never show as selected.
            if(position == selectedPosition && collageLayout.columns > -1) {
                ((CollageViewHolder) holder).iconView.setSelect(true);
            } else {
                ((CollageViewHolder) holder).iconView.setSelect(false);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        if(type == R.layout.item_ratio_viewholder) {
            return new RatioViewHolder(View.inflate(viewGroup.getContext(), type, null));
        } else if(type == R.layout.item_spacer_viewholder){
            return new SpacerViewHolder(View.inflate(viewGroup.getContext(), type, null));
        } else if(type == R.layout.item_collage_viewholder){
            return new CollageViewHolder(View.inflate(viewGroup.getContext(), type, null));
        }
        return null;
    }

    public class SpacerViewHolder extends RecyclerView.ViewHolder{

        public SpacerViewHolder(@NonNull View itemView) {
            super(itemView);
            // The spacer is one ninth of HtmlHelper.cachedPoint.x wide and matches the parent's
            // height (-1).
            int boxSize = HtmlHelper.cachedPoint.x/9;
            itemView.setLayoutParams(new ViewGroup.LayoutParams(boxSize, -1));
        }
    }

    public class CollageViewHolder extends RecyclerView.ViewHolder {
        private CollagueIconView iconView;

        public CollageViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = (CollagueIconView) itemView.findViewById(R.id.iconView);
            iconView.enableShadow(false);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Subtracting the leading count from getAdapterPosition gives the same collage
                    // index that onBindViewHolder uses.
                    getOuter().setSelectedPosition(getAdapterPosition());
                    if(listener != null) {
                        // Collage clicks always report PIC_4X3 together with the collage index.
                        listener.onRatioSelected(PictureRatio.PIC_4X3, getAdapterPosition() - (fullPicture ? 4 : 3));
                    }
                }
            });
        }

        final RatioAdapter getOuter() {
            return RatioAdapter.this;
        }
    }

    public class RatioViewHolder extends RecyclerView.ViewHolder{
        private ImageView imageView;

        public RatioViewHolder(@NonNull View itemView) {
            super(itemView);
            int boxSize = HtmlHelper.cachedPoint.x/7;
            itemView.setLayoutParams(new ViewGroup.LayoutParams(boxSize, -1));
            imageView = (ImageView) itemView.findViewById(R.id.ratioImageView);
        }
    }

    /**
     * Ratio cells report through onRatioClicked; collage cells report through onRatioSelected with
     * their zero-based collage index.
     */
    public interface RatioListener {
        void onRatioSelected(PictureRatio ratio, int index);
        boolean onRatioClicked(PictureRatio ratio);
    }
}
