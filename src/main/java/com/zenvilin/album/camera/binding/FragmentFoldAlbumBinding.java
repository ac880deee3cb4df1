package com.zenvilin.album.camera.binding;

import com.zenvilin.album.camera.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.album.camera.camera.foldable.FoldableAlbumViewModel;

/**
 * Binding base for a layout holding a single recycler view.
 */
public abstract class FragmentFoldAlbumBinding extends ViewDataBinding {

  @NonNull
  public final RecyclerView recyclerView;

  /**
    * Constructor of this ViewDataBinding instance.
    *
    * @param bindingComponent - bindingComponent from the bind function.
    * @param root - The root view for this binding.
    * @param localFieldCount - The number of local fields.
  */
  protected FragmentFoldAlbumBinding(Object bindingComponent, View root, int localFieldCount
      , RecyclerView recyclerView
  ) {
    // Zero local fields: nothing observable is watched by this binding.
    super(bindingComponent, root, localFieldCount);
    // Assigned after super returns, so the base constructor never sees this field set.
    this.recyclerView = recyclerView;

  }

  /**
   * Implemented in the generated subclass; setVariable with id 1 routes here.
   */
  public abstract void setFoldableCamera(@Nullable FoldableAlbumViewModel foldableCamera);

  /**
   * Inflates the layout with the default binding component and creates a binding.
   *
   * @param inflater the inflater to create the View hierarchy.
   * @param parent the parent view group, may be {@code null}.
   * @param attachToParent whether to attach the inflated View hierarchy to the parent.
   * @return A FragmentFoldAlbumBinding instance.
   */
  @NonNull
  public static FragmentFoldAlbumBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Uses the default component, matching the non-deprecated entry point.
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates the layout and creates a binding with the given binding component.
   *
   * @param inflater the inflater to create the View hierarchy.
   * @param parent the parent view group, may be {@code null}.
   * @param attachToParent whether to attach the inflated View hierarchy to the parent.
   * @param bindingComponent The component to install bindings.
   * @return A FragmentFoldAlbumBinding instance.
   * @deprecated Use {@link #inflate(LayoutInflater, ViewGroup, boolean)} instead.
   */
  @Deprecated
  @NonNull
  public static FragmentFoldAlbumBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent, @Nullable Object bindingComponent) {
    // The cast is valid only if that layout is bound to this class.
    return (FragmentFoldAlbumBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_fold_album, parent, attachToParent, bindingComponent);
  }

}
