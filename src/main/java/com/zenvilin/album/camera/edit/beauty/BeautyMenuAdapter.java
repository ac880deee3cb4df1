/*
 * Turns a list of BodyPartItem entries into menu rows for a RecyclerView, with one extra row at
 * position 0 ahead of the items, so row n shows item n - 1. onBindViewHolder styles each row from
 * selectedIndex and a per-row lock preference. The click handler it installs moves selectedIndex,
 * refreshes the old and new rows, and reports to the OnMenuActionListener. When
 * CameraConfig.premiumFlag or defaultFlag is set, lock icons are hidden and every click goes
 * through the listener's canSelectItem check.
 */
package com.zenvilin.album.camera.edit.beauty;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.util.GlideApp;

import java.util.ArrayList;

public class BeautyMenuAdapter extends RecyclerView.Adapter<BeautyMenuAdapter.MenuViewHolder>{
    private ArrayList<BodyPartItem> items;
    /**
     * Holds an adapter position, not an item index: 0 selects the extra leading row, and item k is
     * selected by the value k + 1.
     */
    private int selectedIndex = 0;
    private Context context;
    /**
     * Prefix of the preference keys read per row; the full key is lockPrefix + "lock" + position.
     */
    private String lockPrefix;
    private OnMenuActionListener listener;

    public interface OnMenuActionListener {
        void onItemChosen(int n);
        void onItemReselected();
        /**
         * Lets the host veto a selection change; returning false leaves selectedIndex and both
         * rows as they were.
         */
        boolean canSelectItem(int n);
    }

    public BeautyMenuAdapter(Context context, ArrayList<BodyPartItem> dataSet, String lockKey, OnMenuActionListener listener){
        this.context = context;
        items = dataSet;
        lockPrefix = lockKey;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (items != null){
            // One more than the item count, for the leading row at position 0; a null list yields
            // no rows at all, not even that leading one.
            return items.size() + 1;
        }else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
        int selectedColor = 0x801ED8C5;
        int unselectedIconColor = 0;
        int unselectedTextColor = 0xFF454545;

        // True only for rows past position 3 whose preference is true or was never written, since
        // the default is true; for example, with prefix "p" at position 5 it reads "plock5" and is
        // true while that key is unset.
        boolean canSelectBeyondNoseArea = position > 3 && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(lockPrefix+"lock"+position, true);

        // The leading row has no item behind it, so it shows the container and tints the highlight
        // image instead of loading an icon.
        if (position == 0) {
            holder.container.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.GONE);
            holder.checkIcon.setVisibility(View.GONE);
            holder.highlightIcon.setColorFilter( selectedIndex == position ? 0xFF1ED8C5 : unselectedIconColor);
            holder.label.setTextColor(selectedIndex == position ? selectedColor : unselectedTextColor);
        }
        else {
            holder.container.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            // Shifts by one because row 0 has no item; row 1 shows items.get(0).
            GlideApp.with(holder.icon)
                    .load(items.get(position - 1).getIconRes())
                    .apply(new RequestOptions().circleCrop())
                    .into(holder.icon);

            if (selectedIndex == position) {
                holder.icon.setColorFilter(selectedColor);
            }
            else {
                holder.icon.setColorFilter(unselectedIconColor);
            }

            holder.checkIcon.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);

        }

        // Either flag hides the lock on every row; otherwise the lock shows exactly where
        // canSelectBeyondNoseArea is true.
        if (CameraConfig.premiumFlag || CameraConfig.defaultFlag) {
            holder.lockIcon.setVisibility(View.GONE);
        }
        else {
            holder.lockIcon.setVisibility(canSelectBeyondNoseArea ? View.VISIBLE : View.GONE);
        }

        // position is the value captured at bind time; with no listener, clicks do nothing.
        holder.itemView.setOnClickListener(view -> {
            if (listener != null){
                if (CameraConfig.premiumFlag || CameraConfig.defaultFlag) {

                    if (selectedIndex != position) {
                        if (listener.canSelectItem(position)) {
                            int lastSelectedIndex = selectedIndex;
                            selectedIndex = position;
                            // Both rows are rebound so the old one loses its tint and check mark
                            // and the new one gains them.
                            notifyItemChanged(lastSelectedIndex);
                            notifyItemChanged(selectedIndex);
                        }

                    }
                    else {
                        // Clicking the already selected leading row is ignored; other rows report
                        // a reselection.
                        if (position != 0) {
                            listener.onItemReselected();
                        }
                    }


                }
                else if (canSelectBeyondNoseArea) {
                    int lastSelectedIndex = selectedIndex;
                    selectedIndex = position;
                    notifyItemChanged(lastSelectedIndex);
                    notifyItemChanged(selectedIndex);
                    listener.onItemChosen(position);
                } else {
                    if (selectedIndex != position) {
                        if (listener.canSelectItem(position)) {
                            int lastSelectedIndex = selectedIndex;
                            selectedIndex = position;
                            notifyItemChanged(lastSelectedIndex);
                            notifyItemChanged(selectedIndex);
                        }

                    }
                    else {
                        if (position != 0) {
                            listener.onItemReselected();
                        }
                    }
                }


            }
        });
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passes false so RecyclerView, not the inflater, attaches the row to the parent.
        return new MenuViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bones_package_part_card,
                parent, false));
    }

    /**
     * Looks up the row's views once, so binding does not repeat findViewById calls.
     */
    public class MenuViewHolder extends RecyclerView.ViewHolder{
        private TextView label;
        private ImageView icon;
        private ImageView lockIcon;
        private ImageView checkIcon;
        private ImageView highlightIcon;
        private ConstraintLayout container;
        public MenuViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.menu_text);
            icon = itemView.findViewById(R.id.bones_package_part_icon);
            highlightIcon = itemView.findViewById(R.id.bones_package_part_icon_highlight);
            container = itemView.findViewById(R.id.bones_package_container);
            checkIcon = itemView.findViewById(R.id.police_check);
            lockIcon = itemView.findViewById(R.id.bones_package_part_icon_lock);
        }
    }
}
