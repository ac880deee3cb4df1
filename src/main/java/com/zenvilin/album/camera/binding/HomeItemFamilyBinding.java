/*
 * Binds layout home_item_family. The slot table numbers iv_image 1 and tv_title 2, views() maps a
 * three-entry array, and the constructor casts the two slots to an ImageView and a TextView. The
 * layout has no variables, so after construction the fields are all the binding offers.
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
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import com.zenvilin.album.camera.R;

/**
 * Binding of layout home_item_family.
 */
public class HomeItemFamilyBinding extends StaticBinding {
    private static final SparseIntArray SLOTS = slots(R.id.iv_image, R.id.tv_title);

    @NonNull
    public final ImageView ivImage;

    @NonNull
    public final TextView tvTitle;

    public HomeItemFamilyBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, views(bindingComponent, root, SLOTS));
    }

    private HomeItemFamilyBinding(DataBindingComponent bindingComponent, View root, Object[] views) {
        super(bindingComponent, root);
        // Indexes 1 and 2 match the order in SLOTS; swapping the ids there would cast the wrong
        // view.
        ivImage = (ImageView) views[1];
        tvTitle = (TextView) views[2];
    }

    @NonNull
    public static HomeItemFamilyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.home_item_family, parent, attachToParent);
    }
}
