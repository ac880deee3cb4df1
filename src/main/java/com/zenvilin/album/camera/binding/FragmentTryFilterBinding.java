/*
 * Declares the typed view fields and a HomeEventViewModel variable for the fragment_try_filter
 * layout, plus static inflate helpers. A subclass fills the four views through the protected
 * constructor and implements setViewModel, whose value it reads when handling clicks.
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
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zenvilin.album.camera.home.HomeEventViewModel;
import com.zenvilin.base.ui.ScaleTextView;

public abstract class FragmentTryFilterBinding extends ViewDataBinding {
  @NonNull
  public final ScaleTextView mTitle;

  @NonNull
  public final AppCompatImageView mIcon;

  @NonNull
  public final AppCompatTextView mSubtitle;

  @NonNull
  public final AppCompatTextView mAction;


  /**
   * The four views are final and set once here in parameter order; _localFieldCount is the number
   * of observed fields.
   */
  protected FragmentTryFilterBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ScaleTextView mTitle, AppCompatImageView mIcon, AppCompatTextView mSubtitle,
      AppCompatTextView mAction) {
    super(_bindingComponent, _root, _localFieldCount);
    this.mTitle = mTitle;
    this.mIcon = mIcon;
    this.mSubtitle = mSubtitle;
    this.mAction = mAction;
  }

  public abstract void setViewModel(@Nullable HomeEventViewModel vm);

  /**
   * Null until setViewModel is called.
   */
  @Bindable
  @Nullable
  protected HomeEventViewModel mViewModel;

  @NonNull
  public static FragmentTryFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component from DataBindingUtil, which is null unless one has been set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentTryFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.fragment_try_filter under root, attaching only when attachToRoot is true,
    // and returns its binding.
    return ViewDataBinding.<FragmentTryFilterBinding>inflateInternal(inflater, R.layout.fragment_try_filter, root, attachToRoot, component);
  }
}
