package com.zenvilin.album.camera.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout home_item_discover_top, the discover page's header included in
 * fragment_home_discover.
 */
public class HomeItemDiscoverTopBinding extends StaticBinding {

    /**
     * No ids are mapped; the base only tags the root.
     */
    public HomeItemDiscoverTopBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
