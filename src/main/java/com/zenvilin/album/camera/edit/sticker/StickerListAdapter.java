/*
 * Builds the horizontal tab strip above the sticker grid: a fixed "recent" tab at adapter position
 * 0 followed by one tab per StickerItem in the list. The class of each item picks its view type,
 * which is also the layout id to inflate, and each type has a holder that loads its icon and
 * reports taps to the listener. Positions come in two forms: list indexes are adapter positions
 * minus getHeaderCount, and selectedPosition plus the values passed to the listener are adapter
 * positions that include the header. setSelectedPosition rebinds the old and new tabs so the
 * highlighted icon moves; setRotation rebinds all tabs so they turn to the new angle.
 */
package com.zenvilin.album.camera.edit.sticker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.ui.circleprogress.CandyCircleProgress;
import com.zenvilin.album.camera.util.GlideApp;
import com.zenvilin.album.camera.util.StickerPackCheckerUtil;
import com.zenvilin.android.sticker.model.DefaultSticker;
import com.zenvilin.android.sticker.model.StickerItem;
import com.zenvilin.android.sticker.model.ExternalStickerItem;
import com.zenvilin.android.sticker.model.StickerTitle;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.AppLog.Logger;

import java.util.ArrayList;

import org.koin.java.KoinJavaComponent;
import kotlin.Lazy;

public class StickerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Tab items after the header; null or unknown entries get no view type of their own.
     */
    private ArrayList<StickerItem> stickerList;
    private StickerListListener listener;
    /**
     * Adapter position of the selected tab, counting the header; -1 means no tab is selected.
     */
    private int selectedPosition = -1;
    /**
     * Chooses which recent-tab drawable bindRecent loads.
     */
    private boolean showRecent = false;

    public StickerListAdapter(ArrayList<StickerItem> stickerList, ArrayList<String> stickerAssetId) {
        this.stickerList = stickerList;
    }

    /**
     * Loads a drawable of this app by name, or returns null. If the name is not found,
     * getIdentifier gives 0 and getDrawable(0) throws; that is caught and logged, so the icon is
     * cleared instead of crashing.
     */
    private Drawable loadDrawable(Context context, String fileName) {
        Drawable ret = null;
        try {
            String packageName = context.getApplicationContext().getPackageName();
            if (fileName != null) {
                int resId = context.getResources().getIdentifier(fileName, "drawable", packageName);
                ret = context.getResources().getDrawable(resId);
            }
        } catch (Exception e) {
            Logger.error("robin sticker e : " + e.toString());
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public int getItemCount() {
        // Always counts the header, so a null list still gives one row, and a list of 5 gives 6.
        return (stickerList != null ? stickerList.size() + getHeaderCount() : getHeaderCount());
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the recent tab, whatever the list holds.
        if (position == 0) {
            return R.layout.item_sticker_recent;
        } else {
            // Each item's class picks its layout: DefaultSticker uses the progress layout,
            // StickerTitle the icon layout, and ExternalStickerItem the pack layout.
            if (stickerList != null && stickerList.size() > position - getHeaderCount()
                    && stickerList.get(position - getHeaderCount()) != null) {
                if (stickerList.get(position - getHeaderCount()) instanceof DefaultSticker) {
                    return R.layout.item_sticker_progress;
                } else if (stickerList.get(position - getHeaderCount()) instanceof StickerTitle) {
                    return R.layout.item_sticker_icon;
                } else if (stickerList.get(position - getHeaderCount()) instanceof ExternalStickerItem) {
                    return R.layout.item_sticker_pack;
                }
            }
        }
        // Also reached when the entry is missing or of another class; onCreateViewHolder has no
        // holder for -1.
        return -1;
    }

    private float rotation = 0.0f;
    public void setRotation(float degree) {
        // Only stores the angle; the rebind makes every visible tab animate to it.
        rotation = degree;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch goes by the holder's view type, so the cast to the matching holder class
        // follows from onCreateViewHolder.
        if (holder.getItemViewType() == R.layout.item_sticker_progress) {
            if (stickerList != null) {
                // Turns the adapter position back into a list index, e.g. position 3 becomes index
                // 2.
                final int p = position - getHeaderCount();
                if (stickerList.size() > p && stickerList.get(p) != null) {
                    if (stickerList.get(p) instanceof DefaultSticker) {
                        ((StickerProgressHolder) holder).bindPack((DefaultSticker) stickerList.get(p), p);
                    }
                }
            }
        } else if (holder.getItemViewType() == R.layout.item_sticker_icon) {
            if (stickerList != null) {
                final int p = position - getHeaderCount();
                if (stickerList.size() > p && stickerList.get(p) != null) {
                    ((StickerIconHolder) holder).bindIcon((StickerTitle) stickerList.get(p), p);
                }
            }
        } else if (holder.getItemViewType() == R.layout.item_sticker_pack) {
            if (stickerList != null) {
                final int p = position - getHeaderCount();
                if (stickerList.size() > p && stickerList.get(p) != null) {
                    ((StickerViewHolder) holder).bindSticker((ExternalStickerItem) stickerList.get(p), p);
                }
            }
        } else if (holder.getItemViewType() == R.layout.item_sticker_recent) {
            ((StickerRecentHolder) holder).bindRecent(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type is a layout id and has exactly one holder class.
        if (viewType == R.layout.item_sticker_recent) {
            return new StickerRecentHolder(View.inflate(parent.getContext(), viewType, null));
        } else if (viewType == R.layout.item_sticker_progress) {
            return new StickerProgressHolder(View.inflate(parent.getContext(), viewType, null));
        } else if (viewType == R.layout.item_sticker_icon) {
            return new StickerIconHolder(View.inflate(parent.getContext(), viewType, null));
        } else if (viewType == R.layout.item_sticker_pack) {
            return new StickerViewHolder(View.inflate(parent.getContext(), viewType, null));
        }
        return null;
    }

    public void setShowRecent(boolean showRecent) {
        this.showRecent = showRecent;
    }

    public void setListener(StickerListListener listener) {
        this.listener = listener;
    }

    /**
     * Both the old and the new position are rebound, so the old tab drops its highlight and the
     * new one gains it; positions include the header.
     */
    public void setSelectedPosition(int position) {
        int previousPosition = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(previousPosition);
        notifyItemChanged(selectedPosition);
    }

    public void setStickerList(ArrayList<StickerItem> stickerList) {
        this.stickerList = stickerList;
    }

    /**
     * The only header is the recent tab, and every index shift in this class uses this value.
     */
    public int getHeaderCount() {
        return 1;
    }

    public interface StickerListListener {
        void onRecentClick(int position);

        void onIconClick(String packKey, int position);

        void onPackClick(StickerItem pack, int position);
    }

    public class StickerRecentHolder extends RecyclerView.ViewHolder {
        private View root;
        private ImageView iconView;

        public StickerRecentHolder(View itemView) {
            super(itemView);
            // Tabs are the screen width divided by 6.7 wide, e.g. 1080 px gives 161 px, and fill
            // the strip's height.
            itemView.setLayoutParams(new ViewGroup.LayoutParams((int) (HtmlHelper.cachedPoint.x / 6.7f), ViewGroup.LayoutParams.MATCH_PARENT));
            root = itemView;
            iconView = root.findViewById(R.id.sticker_icon);
            // Sets the default icon at creation so the tab is not blank before its first bind.
            iconView.setImageDrawable(loadDrawable(root.getContext(), "sticker_btn_recent"));
        }

        public void bindRecent(int position) {
            // The showRecent flag picks the "_b" variant of the recent button.
            Drawable recentDrawable = loadDrawable(root.getContext(), showRecent ? "sticker_btn_recent_b" : "sticker_btn_recent");
            // The selected tab is fully opaque and the others fade to 40 percent.
            iconView.setAlpha(position == selectedPosition ? 1.0f : 0.4f);
            iconView.setImageDrawable(recentDrawable);

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRecentClick(position);
                    }
                }
            });

            // Animates from the tab's current angle to the adapter's, over 250 ms.
            itemView.animate().setDuration(250).rotation(rotation);
        }
    }

    public class StickerIconHolder extends RecyclerView.ViewHolder {
        private View root;
        private ImageView iconView;
        private ImageView badgeView;

        public StickerIconHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new ViewGroup.LayoutParams((int) (HtmlHelper.cachedPoint.x / 6.7f), ViewGroup.LayoutParams.MATCH_PARENT));
            root = itemView;
            iconView = root.findViewById(R.id.sticker_icon);
            badgeView = root.findViewById(R.id.badge_icon);
        }

        public void bindIcon(StickerTitle data, int position) {
            try {
                // Adds the header back so the comparison and the click use adapter positions, e.g.
                // list index 2 becomes 3.
                final int p = position + getHeaderCount();
                // The selected tab uses prefix + "_icon" and the others prefix + "_icon_b", e.g.
                // "cat_icon" or "cat_icon_b".
                String iconName = (p == selectedPosition ? data.getPrefix() + "_icon" : data.getPrefix() + "_icon_b");
                Drawable drawable = loadDrawable(root.getContext(), iconName);
                iconView.setImageDrawable(drawable);

                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // The listener receives the title's name and the adapter position, not
                            // the list index.
                            listener.onIconClick(data.getName(), p);
                        }
                    }
                });

                itemView.animate().setDuration(250).rotation(rotation);
            } catch (Exception e) {
                Logger.error("robin sticker e: " + data.getPrefix() + " / " + e.toString());
            }
        }
    }

    public class StickerProgressHolder extends RecyclerView.ViewHolder {
        private View root;
        private ImageView iconView;

        private CandyCircleProgress progressView;

        public StickerProgressHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new ViewGroup.LayoutParams((int) (HtmlHelper.cachedPoint.x / 6.7f), ViewGroup.LayoutParams.MATCH_PARENT));
            root = itemView;
            iconView = root.findViewById(R.id.sticker_icon);

            progressView = root.findViewById(R.id.progress);
            // The spinner shows from creation until bindPack hides it.
            progressView.setVisibility(View.VISIBLE);

            int x = HtmlHelper.cachedPoint.x;
        }

        public void bindPack(StickerItem data, int position) {
            try {
                final int p = position + getHeaderCount();
                // Same naming rule as the title tabs: "_icon" when selected, otherwise "_icon_b",
                // from this app's drawables.
                Drawable drawable = (p == selectedPosition ? loadDrawable(root.getContext(), data.getPrefix() + "_icon") : loadDrawable(root.getContext(), data.getPrefix() + "_icon_b"));
                iconView.setImageDrawable(drawable);

                // Hidden once binding reaches this step; if loading throws earlier, the spinner
                // stays visible.
                progressView.setVisibility(View.GONE);

                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPackClick(data, p);
                        }
                    }
                });

                itemView.animate().setDuration(250).rotation(rotation);
            } catch (Exception e) {
                Logger.error("robin sticker e: " + data.getPrefix() + " / " + e.toString());
            }
        }
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private ImageView iconView;

        public StickerViewHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new ViewGroup.LayoutParams((int) (HtmlHelper.cachedPoint.x / 6.7f), ViewGroup.LayoutParams.MATCH_PARENT));

            root = itemView;
            iconView = root.findViewById(R.id.sticker_icon);
        }

        public void bindSticker(ExternalStickerItem data, int position) {
            try {
                // Adapter position including the header, matched against selectedPosition and
                // passed to onPackClick.
                final int p = position + getHeaderCount();

                String assetName = null;
                if (p == selectedPosition) {
                    assetName = data.getPrefix() + "_icon";
                } else {
                    assetName = data.getPrefix() + "_icon_b";
                }

                // An enabled pack's icon comes from the path given by the pack checker; otherwise
                // it is read from the drawables of the installed app named by getPackageName.
                if (data.isEnabled()) {
                    String path = packChecker.getValue().getStickerPath(data.getGroupId(), assetName);
                    GlideApp
                            .with(iconView.getContext())
                            .load(Uri.parse(path))
                            .apply(new RequestOptions().placeholder(R.drawable.placeholder).centerInside())
                            .into(iconView);
                } else {
                    Context context = root.getContext();
                    // Throws NameNotFoundException if that app is not installed; the catch below
                    // only logs it.
                    Resources resources = context.getPackageManager().getResourcesForApplication(data.getPackageName());
                    Drawable drawable = resources.getDrawable(resources.getIdentifier(assetName,
                            "drawable", data.getPackageName()));
                    GlideApp
                            .with(iconView.getContext())
                            .load(drawable)
                            .apply(new RequestOptions().placeholder(R.drawable.placeholder).centerInside())
                            .into(iconView);
                }

                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPackClick(data, p);
                        }
                    }
                });

                itemView.animate().setDuration(250).rotation(rotation);
            } catch (Exception e) {
                Logger.error("robin sticker error : " + data.getPrefix() + " / " + e.toString());
            }
        }
    }

    /**
     * Resolved by Koin only on the first enabled-pack bind.
     */
    private Lazy<StickerPackCheckerUtil> packChecker = KoinJavaComponent.inject(StickerPackCheckerUtil.class);
}
