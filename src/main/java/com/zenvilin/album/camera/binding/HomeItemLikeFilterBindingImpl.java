/*
 * Maps the home_item_like_filter hierarchy into five slots and hands the four identified views to
 * HomeItemLikeFilterBinding. No expressions or variables are bound, so each bind pass only clears
 * the dirty state. mDirtyFlags starts with all bits set and is reset to 1 by invalidateAll.
 * hasPendingBindings stays true until executeBindings sets the flags to 0.
 */
package com.zenvilin.album.camera.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zenvilin.album.camera.R;
import com.zenvilin.base.ui.ScaleConstraintLayout;

public class HomeItemLikeFilterBindingImpl extends HomeItemLikeFilterBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    @Nullable
    private static final SparseIntArray sViewsWithIds;

    /**
     * All bits set from construction, so a bind is reported pending before invalidateAll runs.
     */
    private long mDirtyFlags = -1L;

    @NonNull
    private final ScaleConstraintLayout mboundView0;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slot 0 is the root, and ids fill slots 1 to 4. The constructor reads them by number:
        // iv_image goes to iconImage, iv_vip_badge to ivRightIcon, tv_title to titleText and
        // tv_sub_title to valueText.
        sViewsWithIds.put(R.id.iv_image, 1);
        sViewsWithIds.put(R.id.tv_sub_title, 2);
        sViewsWithIds.put(R.id.tv_title, 3);
        sViewsWithIds.put(R.id.iv_vip_badge, 4);
    }

    public HomeItemLikeFilterBindingImpl(@Nullable DataBindingComponent bindings, @NonNull View root) {
        this(
                bindings, root, ViewDataBinding.mapBindings(bindings, root, 5, sIncludes, sViewsWithIds));
    }

    private HomeItemLikeFilterBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
                (AppCompatImageView) bindings[1],
                (AppCompatImageView) bindings[4],
                (AppCompatTextView) bindings[3],
                (AppCompatTextView) bindings[2]);
        // The root is cast to ScaleConstraintLayout, so the layout's root element must be that
        // type or the cast throws.
        this.mboundView0 = ((ScaleConstraintLayout) bindings[0]);
        this.mboundView0.setTag(null);
        setRootTag(root);

        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Nothing to apply; clearing the flags makes hasPendingBindings return false.
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

}
