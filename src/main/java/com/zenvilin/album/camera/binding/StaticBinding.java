package com.zenvilin.album.camera.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Base of the bindings whose layouts have no variables: the views by id, nothing to rebind.
 */
abstract class StaticBinding extends ViewDataBinding {

    StaticBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Tags the root with this binding so the binding can be looked up from the view.
        setRootTag(root);
    }

    /**
     * Slot table for mapBindings: the given ids take slots 1, 2, ... in order.
     */
    static SparseIntArray slots(int... ids) {
        // Example: slots(a, b) maps a to 1 and b to 2, leaving slot 0 for the root. A repeated id
        // keeps only its last slot.
        SparseIntArray slots = new SparseIntArray(ids.length);
        for (int i = 0; i < ids.length; i++) {
            slots.put(ids[i], i + 1);
        }
        return slots;
    }

    static Object[] views(DataBindingComponent bindingComponent, View root, SparseIntArray slots) {
        // One more than the id count, for the root at index 0; two ids give a three-element array.
        return mapBindings(bindingComponent, root, slots.size() + 1, null, slots);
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
