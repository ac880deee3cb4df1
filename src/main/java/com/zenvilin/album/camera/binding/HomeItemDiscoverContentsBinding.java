/*
 * Binds layout home_item_discover_contents to five typed fields. The slot table numbers
 * root_layout, iv_image, iv_vip_badge, tv_title and tv_title_sub 1 to 5 in that order, views()
 * maps a six-entry array, and the private constructor casts each index to its view type. Callers
 * get it from inflate() and read the fields; there is nothing to rebind.
 */
package com.zenvilin.album.camera.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import com.zenvilin.album.camera.R;

/**
 * Binding of layout home_item_discover_contents.
 */
public class HomeItemDiscoverContentsBinding extends StaticBinding {
    /**
     * The order here fixes the indexes read in the constructor: tv_title, for example, is slot 4,
     * so moving an id means moving its cast too.
     */
    private static final SparseIntArray SLOTS = slots(R.id.root_layout, R.id.iv_image, R.id.iv_vip_badge, R.id.tv_title, R.id.tv_title_sub);

    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final ImageView ivImage;

    @NonNull
    public final ImageView ivVipBadge;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final TextView tvTitleSub;

    public HomeItemDiscoverContentsBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, views(bindingComponent, root, SLOTS));
    }

    private HomeItemDiscoverContentsBinding(DataBindingComponent bindingComponent, View root, Object[] views) {
        super(bindingComponent, root);
        // Index 0 of the six-entry array is not read, because slots start at 1.
        rootLayout = (ConstraintLayout) views[1];
        ivImage = (ImageView) views[2];
        ivVipBadge = (ImageView) views[3];
        tvTitle = (TextView) views[4];
        tvTitleSub = (TextView) views[5];
    }

    @NonNull
    public static HomeItemDiscoverContentsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.home_item_discover_contents, parent, attachToParent);
    }
}
