/*
 * Holds typed references to the two images and two texts of the home_item_like_filter layout, with
 * no bindable variables. inflate resolves the concrete binding for the layout, and its constructor
 * assigns each final field once.
 */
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

public abstract class HomeItemLikeFilterBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatImageView iconImage;

  @NonNull
  public final AppCompatImageView ivRightIcon;

  @NonNull
  public final AppCompatTextView titleText;

  @NonNull
  public final AppCompatTextView valueText;

  /**
   * Fields are assigned from arguments by position; the concrete binding decides which inflated
   * view goes to each.
   */
  protected HomeItemLikeFilterBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView iconImage, AppCompatImageView ivRightIcon, AppCompatTextView titleText,
      AppCompatTextView valueText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.iconImage = iconImage;
    this.ivRightIcon = ivRightIcon;
    this.titleText = titleText;
    this.valueText = valueText;
  }

  @NonNull
  public static HomeItemLikeFilterBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default DataBindingComponent.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static HomeItemLikeFilterBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates home_item_like_filter and attaches it to root only if attachToRoot is true.
    return ViewDataBinding.<HomeItemLikeFilterBinding>inflateInternal(inflater, R.layout.home_item_like_filter, root, attachToRoot, component);
  }
}
