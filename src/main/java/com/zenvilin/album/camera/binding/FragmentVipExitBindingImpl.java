/*
 * Turns the inflated fragment_vip_exit view tree into typed fields. The slot table puts six view
 * ids in slots 1 to 6, and mapBindings fills a seven-entry array. The private constructor casts
 * each slot and hands the views to FragmentVipExitBinding. The layout has no variables, so the
 * overrides below accept nothing and have nothing to rebind.
 */
package com.zenvilin.album.camera.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;

import com.zenvilin.album.camera.R;
import com.zenvilin.base.ui.ScaleTextView;

/**
 * Binding of layout fragment_vip_exit, the screen shown after a reward.
 */
public class FragmentVipExitBindingImpl extends FragmentVipExitBinding {
    private static final SparseIntArray SLOTS = StaticBinding.slots(R.id.tv_title, R.id.guideline,
            R.id.layout_content, R.id.layout_footer, R.id.tv_label, R.id.v_divider);

    public FragmentVipExitBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Seven entries: the six slotted ids plus index 0, which this class never reads.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, SLOTS));
    }

    private FragmentVipExitBindingImpl(DataBindingComponent bindingComponent, View root, Object[] views) {
        // The casts follow the slot order of SLOTS, so layout_content, for example, is slot 3;
        // reordering the ids there without the casts here breaks them.
        super(bindingComponent, root, 0, (ScaleTextView) views[1], (Guideline) views[2],
                (ConstraintLayout) views[3], (ConstraintLayout) views[4], (TextView) views[5], (View) views[6]);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
