package com.zenvilin.album.camera.binding;

import com.zenvilin.album.camera.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

/**
 * Binding base for a layout with two image views and two text views.
 */
public abstract class ItemFoldAlbumBinding extends ViewDataBinding {
  /**
   * The fields are declared in the constructor's argument order. A subclass must pass the views as
   * left image, right image, title and subtitle.
   */
  @NonNull
  public final AppCompatImageView leftImage;

  @NonNull
  public final AppCompatImageView rightImage;

  @NonNull
  public final AppCompatTextView titleView;

  /**
   * No variable or observer touches these views, so their contents change only through code that
   * holds the binding.
   */
  @NonNull
  public final AppCompatTextView subtitleView;

  /**
    * Constructor of this ViewDataBinding instance.
    *
    * @param bindingComponent - bindingComponent from the bind function.
    * @param root - The root view for this binding.
    * @param localFieldCount - The number of local fields.
  */
  protected ItemFoldAlbumBinding(Object bindingComponent, View root, int localFieldCount
      , AppCompatImageView leftImage
      , AppCompatImageView rightImage
      , AppCompatTextView titleView
      , AppCompatTextView subtitleView
  ) {
    // The field count passed to the base sizes its table of observed fields; zero here means no
    // observable is tracked.
    super(bindingComponent, root, localFieldCount);
    // The four views are assigned once here and stay final, so they keep the references found when
    // the layout was mapped.
    this.leftImage = leftImage;
    this.rightImage = rightImage;
    this.titleView = titleView;
    this.subtitleView = subtitleView;

  }

  /**
   * Inflates the layout with the default binding component and creates a binding.
   *
   * @param inflater the inflater to create the View hierarchy.
   * @param parent the parent view group, may be {@code null}.
   * @param attachToParent whether to attach the inflated View hierarchy to the parent.
   * @return A ItemFoldAlbumBinding instance.
   */
  @NonNull
  public static ItemFoldAlbumBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Delegates with the default component, so both overloads build the binding the same way.
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates the layout and creates a binding with the given binding component.
   *
   * @param inflater the inflater to create the View hierarchy.
   * @param parent the parent view group, may be {@code null}.
   * @param attachToParent whether to attach the inflated View hierarchy to the parent.
   * @param bindingComponent The component to install bindings.
   * @return A ItemFoldAlbumBinding instance.
   * @deprecated Use {@link #inflate(LayoutInflater, ViewGroup, boolean)} instead.
   */
  @Deprecated
  @NonNull
  public static ItemFoldAlbumBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent, @Nullable Object bindingComponent) {
    // The integer is the layout resource inflated; the cast holds only if that layout is bound to
    // this class.
    return (ItemFoldAlbumBinding) ViewDataBinding.inflateInternal(inflater, R.layout.item_fold_album, parent, attachToParent, bindingComponent);
  }

}
