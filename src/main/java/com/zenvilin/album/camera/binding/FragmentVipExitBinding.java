/*
 * Declares six typed view fields for the fragment_vip_exit layout and static helpers that inflate
 * it into a binding. No data variable or setter is declared, so the binding only exposes the
 * views.
 */
package com.zenvilin.album.camera.binding;

import com.zenvilin.album.camera.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zenvilin.base.ui.ScaleTextView;

public abstract class FragmentVipExitBinding extends ViewDataBinding {
  @NonNull
  public final ScaleTextView mTitle;

  @NonNull
  public final Guideline mGuideline;

  @NonNull
  public final ConstraintLayout mContent;

  @NonNull
  public final ConstraintLayout mFooter;

  @NonNull
  public final TextView mLabel;

  @NonNull
  public final View mDivider;


  /**
   * Each view field is final and set once here in parameter order; _localFieldCount is the number
   * of observed fields.
   */
  protected FragmentVipExitBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ScaleTextView mTitle, Guideline mGuideline, ConstraintLayout mContent,
      ConstraintLayout mFooter, TextView mLabel, View mDivider) {
    super(_bindingComponent, _root, _localFieldCount);
    this.mTitle = mTitle;
    this.mGuideline = mGuideline;
    this.mContent = mContent;
    this.mFooter = mFooter;
    this.mLabel = mLabel;
    this.mDivider = mDivider;
  }

  @NonNull
  public static FragmentVipExitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component, which is null unless one has been set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentVipExitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.fragment_vip_exit under root, attaching only when attachToRoot is true,
    // and returns its binding.
    return ViewDataBinding.<FragmentVipExitBinding>inflateInternal(inflater, R.layout.fragment_vip_exit, root, attachToRoot, component);
  }
}
