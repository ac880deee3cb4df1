/*
 * Holds typed references to the views of the dialog_vip_ad layout, plus the bindable
 * CameraItemPresenter that drives its clicks. Callers get an instance through inflate, which
 * resolves the concrete binding for the layout via ViewDataBinding.inflateInternal. The subclass
 * fills the final view fields once through the protected constructor and reacts to setViewModel.
 * The view fields are never reassigned after construction, so they stay valid for the life of the
 * binding.
 */
package com.zenvilin.album.camera.binding;

import com.zenvilin.album.camera.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zenvilin.album.camera.event.CameraItemPresenter;
import com.zenvilin.album.camera.ui.circleprogress.CandyCircleProgress;
import com.zenvilin.base.ui.ScaleTextView;

public abstract class DialogVipAdBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatImageView backImage;

  @NonNull
  public final FrameLayout flContainer;

  @NonNull
  public final CandyCircleProgress flowerProgressView;

  @NonNull
  public final ConstraintLayout layoutBottom;

  @NonNull
  public final ConstraintLayout layoutTop;

  @NonNull
  public final ConstraintLayout mainContainer;

  /**
   * Presenter that the concrete binding reads at click time. It stays null until setViewModel is
   * called, and clicks are ignored while it is null.
   */
  @Bindable
  protected CameraItemPresenter mViewModel;

  @NonNull
  public final AppCompatTextView tvOne;

  @NonNull
  public final AppCompatTextView tvThree;

  @NonNull
  public final AppCompatTextView tvTwo;

  @NonNull
  public final ScaleTextView webText2Image;

  /**
   * Receives views already located in the inflated hierarchy and stores each in its final field.
   * The int argument is passed unchanged to ViewDataBinding.
   */
  protected DialogVipAdBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout mainContainer, AppCompatImageView backImage, ScaleTextView webText2Image,
      FrameLayout flContainer, ConstraintLayout layoutTop, ConstraintLayout layoutBottom,
      CandyCircleProgress flowerProgressView, AppCompatTextView tvOne,
      AppCompatTextView tvTwo, AppCompatTextView tvThree) {
    super(_bindingComponent, _root, _localFieldCount);
    this.mainContainer = mainContainer;
    this.backImage = backImage;
    this.webText2Image = webText2Image;
    this.flContainer = flContainer;
    this.layoutTop = layoutTop;
    this.layoutBottom = layoutBottom;
    this.flowerProgressView = flowerProgressView;
    this.tvOne = tvOne;
    this.tvTwo = tvTwo;
    this.tvThree = tvThree;
  }

  public abstract void setViewModel(@Nullable CameraItemPresenter viewModel);

  @NonNull
  public static DialogVipAdBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies the default DataBindingComponent, so callers without a custom component use this
    // overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogVipAdBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.dialog_vip_ad and returns its binding. As with LayoutInflater.inflate, the
    // view is attached to root only when attachToRoot is true.
    return ViewDataBinding.<DialogVipAdBinding>inflateInternal(inflater, R.layout.dialog_vip_ad, root, attachToRoot, component);
  }
}
