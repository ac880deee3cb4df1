/*
 * Declares the typed view fields and a CameraItemPresenter variable for the fragment_reward_vip
 * layout, plus static inflate helpers that build a binding from it. The class is abstract: a
 * subclass fills every view field once through the protected constructor and implements
 * setPresenter. Callers inflate through these helpers, then set a presenter on the returned
 * binding.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zenvilin.album.camera.event.CameraItemPresenter;
import com.zenvilin.album.camera.ui.circleprogress.CandyCircleProgress;
import com.zenvilin.base.ui.ScaleTextView;
import com.smarteist.autoimageslider.SliderView;

public abstract class FragmentRewardVipBinding extends ViewDataBinding {
  @NonNull
  public final View mOverlay;

  @NonNull
  public final ScaleTextView mSkipButton;

  @NonNull
  public final ScaleTextView mConfirmButton;

  @NonNull
  public final CardView mPreviewCard;

  @NonNull
  public final FrameLayout mContainer;

  @NonNull
  public final SliderView mSlider;

  @NonNull
  public final AppCompatImageView mImage;

  @NonNull
  public final ConstraintLayout mLayout;

  @NonNull
  public final CardView mCameraCard;

  @NonNull
  public final CandyCircleProgress mProgress;

  @NonNull
  public final AppCompatTextView mTitle;

  @NonNull
  public final AppCompatTextView mSubtitle;

  @NonNull
  public final AppCompatTextView mDescription;

  @NonNull
  public final AppCompatTextView mAction;

  @NonNull
  public final TextView mLabel;


  /**
   * Every view field is final and set only here, in the order the subclass passes them;
   * _localFieldCount is the number of observed fields, which the subclass passes as 0.
   */
  protected FragmentRewardVipBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View mOverlay, ScaleTextView mSkipButton, ScaleTextView mConfirmButton,
      CardView mPreviewCard, FrameLayout mContainer, SliderView mSlider,
      AppCompatImageView mImage, ConstraintLayout mLayout, CardView mCameraCard,
      CandyCircleProgress mProgress, AppCompatTextView mTitle, AppCompatTextView mSubtitle,
      AppCompatTextView mDescription, AppCompatTextView mAction, TextView mLabel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.mOverlay = mOverlay;
    this.mSkipButton = mSkipButton;
    this.mConfirmButton = mConfirmButton;
    this.mPreviewCard = mPreviewCard;
    this.mContainer = mContainer;
    this.mSlider = mSlider;
    this.mImage = mImage;
    this.mLayout = mLayout;
    this.mCameraCard = mCameraCard;
    this.mProgress = mProgress;
    this.mTitle = mTitle;
    this.mSubtitle = mSubtitle;
    this.mDescription = mDescription;
    this.mAction = mAction;
    this.mLabel = mLabel;
  }

  public abstract void setPresenter(@Nullable CameraItemPresenter presenter);

  /**
   * Null until a presenter is set; the subclass reads it when a click arrives, so a missing
   * presenter makes taps do nothing.
   */
  @Bindable
  @Nullable
  protected CameraItemPresenter mPresenter;

  /**
   * Delegates with DataBindingUtil.getDefaultComponent(), which is null unless a default component
   * has been set.
   */
  @NonNull
  public static FragmentRewardVipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentRewardVipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.fragment_reward_vip under root, attaching it only when
    // attachToRoot is true, and returns the binding created for that layout.
    return ViewDataBinding.<FragmentRewardVipBinding>inflateInternal(inflater, R.layout.fragment_reward_vip, root, attachToRoot, component);
  }
}
