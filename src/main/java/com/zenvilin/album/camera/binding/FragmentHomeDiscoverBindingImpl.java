/*
 * Binds a discover layout made of a cover image, a nested toolbar binding and an item list, plus
 * one view-model variable. The constructor maps five slots and passes the included binding to the
 * base class as local field 0. It also builds one click listener for the cover image.
 * invalidateAll and hasPendingBindings also reach into the nested binding. Each executeBindings
 * pass clears the dirty bits, attaches the listener only on a full invalidation, then runs the
 * nested binding's pass.
 */
package com.zenvilin.album.camera.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.click.PositionClickListener;

/**
 * Binding implementation for {@link FragmentHomeDiscoverBinding}; a click on the cover image asks the view model to refresh.
 */
public class FragmentHomeDiscoverBindingImpl extends FragmentHomeDiscoverBinding implements PositionClickListener.ItemClickCallback {

  @Nullable
  private static final IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // the toolbar layout is included into the view at binding index 1 and bound at index 3
    sIncludes = new IncludedLayouts(5);
    sIncludes.setIncludes(1
      , new String[] {"home_item_discover_top"}
      , new int[] {3}
      , new int[] {R.layout.home_item_discover_top});
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.item_list, 4);
  }
  @NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
  @NonNull
  private final androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorLayout;
  @Nullable
  private final android.view.View.OnClickListener clickListener;

  public FragmentHomeDiscoverBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Five slots: the root, the coordinator layout hosting the include, the cover image, the
    // included binding and the item list.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }

  private FragmentHomeDiscoverBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 1
      , (com.zenvilin.base.ui.ScaleImageView) bindings[2]
      , (HomeItemDiscoverTopBinding) bindings[3]
      , (androidx.recyclerview.widget.RecyclerView) bindings[4]
      );
    this.coverImage.setTag(null);
    this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.coordinatorLayout = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[1];
    this.coordinatorLayout.setTag(null);
    setRootTag(root);
    // Built once and kept, with this binding given as its ItemClickCallback together with the
    // value 1.
    clickListener = new PositionClickListener(this, 1);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x4L;
    }
    // The nested binding is invalidated too, so a full refresh also redraws the toolbar.
    this.discoverTop.invalidateAll();
    requestRebind();
  }
  
  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    // Pending work in the included toolbar counts as pending here as well.
    if (this.discoverTop.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
      boolean variableSet = true;
        if (1 == variableId) {
            setViewModel((com.zenvilin.album.camera.home.DiscoverViewModel) variable);
        }
        else {
            variableSet = false;
        }
    return variableSet;
  }

  @Override
  public void setViewModel(@Nullable com.zenvilin.album.camera.home.DiscoverViewModel viewModel) {
    this.viewModel = viewModel;
    synchronized(this) {
        mDirtyFlags |= 0x2L;
    }
    // Id 1 is the same id that setVariable routes here, so observers of that property are told it
    // changed.
    notifyPropertyChanged(1);
    super.requestRebind();
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    this.discoverTop.setLifecycleOwner(lifecycleOwner);
  }

  private boolean onDiscoverTopChanged(HomeItemDiscoverTopBinding DiscoverTop, int fieldId) {
    switch (fieldId) {
      case 0: {
        synchronized(this) {
            // Only field 0 of the nested binding is handled; returning true lets the base class
            // schedule a rebind.
            mDirtyFlags |= 0x1L;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onDiscoverTopChanged((HomeItemDiscoverTopBinding) object, fieldId);
    }
    return false;
  }

  @Override
  public final void onItemClick(int position, View view) {
    boolean viewModelJavaLangObjectNull = false;
    com.zenvilin.album.camera.home.DiscoverViewModel viewModel = this.viewModel;

    // The view model is read at click time, so a later setViewModel needs no new listener; with no
    // view model the click is ignored, and position and view are never used.
    viewModelJavaLangObjectNull = (viewModel) != (null);
    if (viewModelJavaLangObjectNull) {
      viewModel.requestRefresh();
    }
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
        dirtyFlags = mDirtyFlags;
        mDirtyFlags = 0;
    }
    // Only a full invalidation (0x4) attaches the listener. After setViewModel alone the flags are
    // 0x2, so this step is skipped and only the nested binding is rebound.
    if ((dirtyFlags & 0x4L) != 0) {
        this.coverImage.setOnClickListener(clickListener);
    }
    executeBindingsOn(discoverTop);
  }

  // dirty flag
  private  long mDirtyFlags = -1L;
  /* flag mapping
      flag 0 (0x1L): discoverTop
      flag 1 (0x2L): viewModel
      flag 2 (0x4L): null
  */
}
