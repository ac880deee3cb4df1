/*
 * Holds typed references to the views of the fragment_exit layout, which declares no bindable
 * variables. Instances come from inflate, which resolves the concrete binding for that layout and
 * fills each final field once through the protected constructor. The fields never change
 * afterwards. The two inflate overloads differ only in which DataBindingComponent is used.
 */
package com.zenvilin.album.camera.binding;

import com.zenvilin.album.camera.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class FragmentExitBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout contentContainer;

  @NonNull
  public final Guideline guideline9;

  @NonNull
  public final ConstraintLayout headerContainer;

  @NonNull
  public final ConstraintLayout messageContainer;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final TextView okText;

  /**
   * Typed as a plain View, so callers can use only View methods on it without a cast.
   */
  @NonNull
  public final View primaryButtonLyricsContainer;

  @NonNull
  public final TextView titleText;

  /**
   * Parameter order differs from field order. The subclass passes views by position, so this order
   * must match its call.
   */
  protected FragmentExitBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView messageText, TextView titleText, FrameLayout contentContainer, Guideline guideline9,
      ConstraintLayout headerContainer, ConstraintLayout messageContainer, TextView okText,
      View primaryButtonLyricsContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.messageText = messageText;
    this.titleText = titleText;
    this.contentContainer = contentContainer;
    this.guideline9 = guideline9;
    this.headerContainer = headerContainer;
    this.messageContainer = messageContainer;
    this.okText = okText;
    this.primaryButtonLyricsContainer = primaryButtonLyricsContainer;
  }

  @NonNull
  public static FragmentExitBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default DataBindingComponent.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentExitBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.fragment_exit and returns its binding; the view is attached to root only
    // when attachToRoot is true.
    return ViewDataBinding.<FragmentExitBinding>inflateInternal(inflater, R.layout.fragment_exit, root, attachToRoot, component);
  }
}
