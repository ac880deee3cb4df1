package com.zenvilin.album.camera.binding;

import com.zenvilin.album.camera.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.album.camera.home.DiscoverViewModel;
import com.zenvilin.base.ui.ScaleImageView;

/**
 * Binding base for a layout with a cover image, an included toolbar and an item list.
 */
public abstract class FragmentHomeDiscoverBinding extends ViewDataBinding {

  /**
   * In the implementation this view gets the listener whose click calls requestRefresh on the view
   * model.
   */
  @NonNull
  public final ScaleImageView coverImage;

  /**
   * A binding, not a view: the included toolbar layout, tracked as local field 0 and rebound along
   * with this one.
   */
  @NonNull
  public final HomeItemDiscoverTopBinding discoverTop;

  /**
   * Only looked up by id; nothing in the implementation sets data on it.
   */
  @NonNull
  public final RecyclerView itemList;

  /**
   * Holds the last value given to setViewModel; the click handler reads it from here.
   */
  @Bindable
  protected DiscoverViewModel viewModel;

  /**
    * Constructor of this ViewDataBinding instance.
    *
    * @param bindingComponent - bindingComponent from the bind function.
    * @param root - The root view for this binding.
    * @param localFieldCount - The number of local fields.
  */
  protected FragmentHomeDiscoverBinding(Object bindingComponent, View root, int localFieldCount
      , ScaleImageView coverImage
      , HomeItemDiscoverTopBinding discoverTop
      , RecyclerView itemList
  ) {
    // The subclass passes one local field, which is the included toolbar binding.
    super(bindingComponent, root, localFieldCount);
    // Views arrive already cast by the subclass from its mapped bindings array, so each must match
    // its slot.
    this.coverImage = coverImage;
    // Assigned before setContainedBinding, which is passed this field and would otherwise receive
    // null.
    this.discoverTop = discoverTop;
    // Registering the included binding lets its changes and lifecycle owner reach this parent.
    setContainedBinding(this.discoverTop);
    this.itemList = itemList;

  }

  /**
   * Implemented in the generated subclass; setVariable with id 1 routes here.
   */
  public abstract void setViewModel(@Nullable DiscoverViewModel viewModel);

  /**
   * Inflates the layout with the default binding component and creates a binding.
   *
   * @param inflater the inflater to create the View hierarchy.
   * @param parent the parent view group, may be {@code null}.
   * @param attachToParent whether to attach the inflated View hierarchy to the parent.
   * @return A FragmentHomeDiscoverBinding instance.
   */
  @NonNull
  public static FragmentHomeDiscoverBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Delegates with the default component so both overloads inflate alike.
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates the layout and creates a binding with the given binding component.
   *
   * @param inflater the inflater to create the View hierarchy.
   * @param parent the parent view group, may be {@code null}.
   * @param attachToParent whether to attach the inflated View hierarchy to the parent.
   * @param bindingComponent The component to install bindings.
   * @return A FragmentHomeDiscoverBinding instance.
   * @deprecated Use {@link #inflate(LayoutInflater, ViewGroup, boolean)} instead.
   */
  @Deprecated
  @NonNull
  public static FragmentHomeDiscoverBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent, @Nullable Object bindingComponent) {
    // The integer is the layout resource; the cast holds only if that layout is bound to this
    // class.
    return (FragmentHomeDiscoverBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_home_discover, parent, attachToParent, bindingComponent);
  }

}
