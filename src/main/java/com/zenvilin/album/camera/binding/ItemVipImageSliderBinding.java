package com.zenvilin.album.camera.binding;

import com.zenvilin.album.camera.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

/**
 * Binding base for a layout with an image view and a text view.
 */
public abstract class ItemVipImageSliderBinding extends ViewDataBinding {
  /**
   * Both fields are public and final; the Impl fills icon from slot 1 and label from slot 2.
   */
  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView label;

  /**
    * Constructor of this ViewDataBinding instance.
    *
    * @param bindingComponent - bindingComponent from the bind function.
    * @param root - The root view for this binding.
    * @param localFieldCount - The number of local fields.
  */
  protected ItemVipImageSliderBinding(Object bindingComponent, View root, int localFieldCount
      , ImageView icon
      , TextView label
  ) {
    // No observed fields, so the base keeps an empty listener table.
    super(bindingComponent, root, localFieldCount);
    // Both views are fixed at construction and cannot be swapped later.
    this.icon = icon;
    // Assigned in the constructor's argument order, so a subclass must pass the image view first
    // and the text view second.
    this.label = label;

  }

  /**
   * Inflates the layout with the default binding component and creates a binding.
   *
   * @param inflater the inflater to create the View hierarchy.
   * @param parent the parent view group, may be {@code null}.
   * @param attachToParent whether to attach the inflated View hierarchy to the parent.
   * @return A ItemVipImageSliderBinding instance.
   */
  @NonNull
  public static ItemVipImageSliderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Delegates with the default component so both overloads share one path.
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates the layout and creates a binding with the given binding component.
   *
   * @param inflater the inflater to create the View hierarchy.
   * @param parent the parent view group, may be {@code null}.
   * @param attachToParent whether to attach the inflated View hierarchy to the parent.
   * @param bindingComponent The component to install bindings.
   * @return A ItemVipImageSliderBinding instance.
   * @deprecated Use {@link #inflate(LayoutInflater, ViewGroup, boolean)} instead.
   */
  @Deprecated
  @NonNull
  public static ItemVipImageSliderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent, @Nullable Object bindingComponent) {
    // The cast holds only if item_vip_image_slider is bound to this class; otherwise it fails here
    // with a ClassCastException.
    return (ItemVipImageSliderBinding) ViewDataBinding.inflateInternal(inflater, R.layout.item_vip_image_slider, parent, attachToParent, bindingComponent);
  }

}
