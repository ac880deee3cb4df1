/*
 * Binds a RecyclerView of logo choices, where adapter position 0 is a fixed icon item and each
 * later position p shows the date watermark drawable at index p - 1 of the list obtained from
 * LogoManager. The adapter keeps the same list object the manager returns, so when the manager
 * refills its slots the rows pick up the new drawables on their next bind. A tap goes from the
 * holder's click listener to the adapter's internal select listener, which moves selectedIndex,
 * rebinds the old and new rows, and passes the adapter position on to the external
 * OnLogoSelectListener. Binding tints the selected row teal and clears the tint on the others.
 */
package com.zenvilin.album.camera.edit.logo;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.album.camera.R;

import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.ThumbnailOption;
import com.zenvilin.base.util.FontLoader;

import java.util.ArrayList;

public class LogoAdapter extends RecyclerView.Adapter<LogoAdapter.LogoViewHolder> {
    private Context context;
    private LogoManager manager;
    private ArrayList<ThumbnailOption.LogoRenderer> items;
    private OnLogoSelectListener selectListener;
    /**
     * Adapter position of the highlighted row, not an index into items: -1 means nothing chosen
     * yet, 0 is the icon item, and date item i sits at i + 1.
     */
    private int selectedIndex = -1;
    /**
     * When true, row 0 shows the magic icon alone in the image view; when false it shows the arrow
     * icon above a text label.
     */
    private boolean showIcon = false;
    /**
     * Scale applied to the row 0 icon in showIcon mode, less 0.2, so the default 1 gives 0.8.
     */
    private float iconScale = 1f;


    public LogoAdapter(Context context, LogoManager manager) {
        this.context = context;
        this.manager = manager;
        // Holds the manager's own list rather than a copy, so slots the manager fills later are
        // seen here.
        items = manager.getDateItems();
    }

    public LogoAdapter(Context context, LogoManager manager, boolean flag) {
        this.context = context;
        this.manager = manager;
        items = manager.getDateItems();
    }

    public void setAnimationEnabled(boolean enabled) {
    }

    public void setMaxCount(int max) {
    }

    /**
     * Returns 3 for the icon row, 1 for the first date row and 2 for the rest; onCreateViewHolder
     * ignores the type and inflates the same layout for all of them.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 3;
        } else if (position == 1) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public void onBindViewHolder(LogoViewHolder holder, int position) {
        // Position 0 is the icon item; the date logos follow, shifted by one.
        if (position == 0) {
            BitmapDrawable icon;
            if (showIcon) {
                icon = (BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_album_tabbar_magic, null);
            } else {
                icon = (BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_circle_arrow, null);
            }

            if (icon != null) {
                if (showIcon) {
                    holder.iconView.setImageDrawable(icon);
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.labelView.setVisibility(View.GONE);
                    holder.iconView.setScaleX(iconScale - 0.2f);
                    holder.iconView.setScaleY(iconScale - 0.2f);
                } else {
                    // In arrow mode the label stays grey either way; only the arrow's grey filter
                    // is dropped when row 0 is selected, and the teal tint further down goes to
                    // the image view, which is hidden here.
                    if (position == selectedIndex) {
                        icon.clearColorFilter();
                        holder.labelView.setTextColor(0xFFC9C9C9);
                    } else {
                        icon.setColorFilter(0xFFC9C9C9, PorterDuff.Mode.SRC_ATOP);
                        holder.labelView.setTextColor(0xFFC9C9C9);
                    }
                    holder.labelView.setVisibility(View.VISIBLE);
                    // Places the arrow above the text at the drawable's own size.
                    holder.labelView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                    if (context != null)
                        holder.labelView.setText(context.getString(R.string.camera_autoanalysis_icon_interior_icon_label));
                    holder.iconView.setVisibility(View.GONE);
                }
            }
        } else {
            // Skips binding when the slot is past the end of the list or still null, as it is for
            // every slot the manager left unrendered; the holder then keeps whatever drawable it
            // showed before.
            if (items != null && items.size() > (position - 1) && items.get(position - 1) != null) {
                final ThumbnailOption.LogoRenderer logo = items.get(position - 1);
                // Sizes the image view to the renderer's text bounds, truncated to whole pixels,
                // before the 1.1 scale enlarges it on screen.
                DisplayHelper.setViewSize((int) logo.getTextWidth(), (int) logo.getTextHeight(), holder.iconView);
                holder.iconView.setImageDrawable(logo);
                holder.iconView.setScaleX(1.1f);
                holder.iconView.setScaleY(1.1f);
            }
        }

        Drawable drawable = holder.iconView.getDrawable();

        // Date renderers carry their tint on the drawable itself and need invalidateSelf to
        // redraw; any other drawable is tinted through the image view.
        if (drawable instanceof ThumbnailOption.LogoRenderer) {
            if (position == selectedIndex) {
                drawable.setColorFilter(0xFF1ED8C5, PorterDuff.Mode.SRC_ATOP);
            } else {
                drawable.clearColorFilter();
            }

            drawable.invalidateSelf();
        } else {
            if (position == selectedIndex) {
                holder.iconView.setColorFilter(0xFF1ED8C5, PorterDuff.Mode.SRC_ATOP);
            } else {
                holder.iconView.clearColorFilter();
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the icon item, so even an empty list yields the single row 0.
        return items.size() + 1;
    }

    @Override
    public LogoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_select_logo, parent, false);
        final LogoViewHolder holder = new LogoViewHolder(v);
        // Every holder reports taps to the adapter's internal listener, not directly to the
        // external one.
        holder.setSelectListener(itemSelectListener);
        holder.setHolderListener(holderListener);
        return holder;
    }

    public void setOnLogoChangeListener(FragmentLogo.EmptyListener changeListener) {
    }

    /**
     * Converts a date index to an adapter position: value 2 becomes 3, and -1 or any other
     * negative value selects the icon row 0. Only the external listener is told; no row is rebound
     * here, so the list must be refreshed elsewhere for the highlight to move.
     */
    public void setSelectedIndex(int value) {
        if (value > -1) {
            selectedIndex = value + 1;
        } else {
            selectedIndex = 0;
        }

        if (selectListener != null) {
            selectListener.onSelected(selectedIndex);
        }
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public void setSelectListener(OnLogoSelectListener listener) {
        this.selectListener = listener;
    }


    private LogoHolderListener holderListener = new LogoHolderListener() {

    };

    /**
     * Handles holder taps: stores the tapped adapter position, rebinds the previous and new rows
     * only when the selection actually changed, then always forwards the position to the external
     * listener.
     */
    private OnLogoSelectListener itemSelectListener = new OnLogoSelectListener() {
        @Override
        public void onSelected(int position) {
            int prevIndex = selectedIndex;
            selectedIndex = position;

            if (selectedIndex != prevIndex) {
                notifyItemChanged(prevIndex);
                notifyItemChanged(selectedIndex);
            }

            if (selectListener != null) {
                selectListener.onSelected(selectedIndex);
            }
        }
    };

    public static interface OnLogoSelectListener {
        void onSelected(int position);
    }

    public void setIconScale(float scale) {
        iconScale = scale;
    }

    /**
     * Row views for one logo choice; the constructor fixes the container height and routes its
     * clicks to the holder's select listener.
     */
    public class LogoViewHolder extends RecyclerView.ViewHolder {
        private View container;
        private ImageView iconView;
        private TextView labelView;
        private OnLogoSelectListener selectListener;
        public LogoViewHolder(final View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            // Row height is derived from screen values: with cachedPoint.y 2000 and pixelDepth 100
            // it is (1000 - 100) / 3.5, about 257.1, truncated to 257.
            int height = (int) ((HtmlHelper.cachedPoint.y / 2 - HtmlHelper.pixelDepth) / 3.5f);
            DisplayHelper.setViewHeight(height, container);
            iconView = (ImageView) container.findViewById(R.id.icon);
            labelView = (TextView) container.findViewById(R.id.label);
            labelView.setGravity(Gravity.CENTER);
            labelView.setTypeface(FontLoader.getRegular(itemView.getContext()));
            container.setOnClickListener(clickListener);
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectListener != null) {
                    // Sends the holder's current adapter position, which RecyclerView gives as
                    // NO_POSITION (-1) while the row is not bound to a position.
                    selectListener.onSelected(getAdapterPosition());
                }
            }
        };

        public void setHolderListener(LogoHolderListener listener) {
            holderListener = listener;
        }

        public void setSelectListener(OnLogoSelectListener listener) {
            selectListener = listener;
        }
    }
}
