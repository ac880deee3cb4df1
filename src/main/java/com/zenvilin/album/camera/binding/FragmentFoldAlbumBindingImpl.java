/*
 * Binds a layout whose root holds one recycler view and accepts a single variable, a
 * foldable-album view model, under id 1. setVariable routes that id to setFoldableCamera, which
 * stores nothing. So executeBindings has no expressions and only clears the dirty flag that
 * invalidateAll sets to 0x2.
 */
package com.zenvilin.album.camera.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zenvilin.album.camera.R;

/**
 * Binding implementation for {@link FragmentFoldAlbumBinding}.
 */
public class FragmentFoldAlbumBindingImpl extends FragmentFoldAlbumBinding {

  @Nullable
  private static final IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    // The recycler view takes slot 1 and slot 0 is the root, hence two slots in mapBindings below.
    sViewsWithIds.put(R.id.recycler_view, 1);
  }
  @NonNull
  private final ConstraintLayout rootLayout;

  public FragmentFoldAlbumBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }

  private FragmentFoldAlbumBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
      , (androidx.recyclerview.widget.RecyclerView) bindings[1]
      );
    this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    // Clears the tag that mapBindings used to locate the root layout.
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // A non-zero value makes hasPendingBindings report true until the scheduled
        // executeBindings clears it.
        mDirtyFlags = 0x2L;
    }
    requestRebind();
  }
  
  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
      boolean variableSet = true;
        if (1 == variableId) {
            setFoldableCamera((com.zenvilin.album.camera.camera.foldable.FoldableAlbumViewModel) variable);
        }
        else {
            // Any other id is refused so the caller learns this binding has no such variable; a
            // value passed with id 1 must be a FoldableAlbumViewModel, or the cast throws
            // ClassCastException.
            variableSet = false;
        }
    return variableSet;
  }

  // The variable is declared but not used by any binding expression.
  @Override
  public void setFoldableCamera(@Nullable com.zenvilin.album.camera.camera.foldable.FoldableAlbumViewModel FoldableCamera) {
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        mDirtyFlags = 0;
    }
  }

  // dirty flag
  private  long mDirtyFlags = -1L;
}
