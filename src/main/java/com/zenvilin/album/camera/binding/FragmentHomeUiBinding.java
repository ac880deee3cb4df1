package com.zenvilin.album.camera.binding;

import com.zenvilin.album.camera.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.album.camera.home.CircleIndicator;
import com.zenvilin.album.camera.home.HomeScrollView;
import com.zenvilin.album.camera.home.HomeViewModel;
import com.zenvilin.base.ui.LoadingImagesView;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.ui.ScaleTextView;

/**
 * Binding base for the home content layout.
 */
public abstract class FragmentHomeUiBinding extends ViewDataBinding {
  /**
   * In the implementation, tapping this view sends source id 8 to onItemClick, which calls
   * onShareClicked when a state is set.
   */
  @NonNull
  public final ScaleImageView logoImage;

  @NonNull
  public final ConstraintLayout bottomBar;

  /**
   * Tapping sends source id 6, which calls onSearchClicked.
   */
  @NonNull
  public final ScaleImageView bannerImage;

  @NonNull
  public final ScaleTextView titleText;

  /**
   * Tapping sends source id 4, which calls onSettingsClicked.
   */
  @NonNull
  public final ScaleImageView shareButton;

  /**
   * Tapping sends source id 2, which calls onDismissClicked.
   */
  @NonNull
  public final ScaleImageView favoriteButton;

  /**
   * Tapping sends source id 1, which calls onRetryClicked.
   */
  @NonNull
  public final ScaleImageView moreButton;

  /**
   * Mapped by id only; no listener or text is attached to it.
   */
  @NonNull
  public final CircleIndicator pageIndicator;

  /**
   * Tapping sends source id 10, which calls onRefreshClicked.
   */
  @NonNull
  public final ScaleImageView closeButton;

  @NonNull
  public final LoadingImagesView loadingView;

  @NonNull
  public final FrameLayout previewContainer;

  @NonNull
  public final ConstraintLayout galleryPanel;

  @NonNull
  public final ConstraintLayout settingsPanel;

  @NonNull
  public final ConstraintLayout cameraPanel;

  @NonNull
  public final ConstraintLayout filterPanel;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final HomeScrollView scrollContainer;

  @NonNull
  public final RecyclerView albumList;

  @NonNull
  public final RecyclerView photoList;

  @NonNull
  public final RecyclerView filterList;

  @NonNull
  public final RecyclerView toolList;

  /**
   * Tapping sends source id 9, which calls onShareClicked.
   */
  @NonNull
  public final AppCompatTextView hintText;

  /**
   * Tapping sends source id 7, which calls onSearchClicked.
   */
  @NonNull
  public final AppCompatTextView captionText;

  /**
   * Shows the current value of the state's title LiveData; it is set from null when there is no
   * state or no title.
   */
  @NonNull
  public final AppCompatTextView timeText;

  /**
   * Shows the current value of the state's subtitle LiveData, with the same null handling as the
   * time text.
   */
  @NonNull
  public final AppCompatTextView dateText;

  @NonNull
  public final AppCompatTextView countText;

  @NonNull
  public final AppCompatTextView nameText;

  @NonNull
  public final AppCompatTextView sizeText;

  @NonNull
  public final AppCompatTextView statusText;

  @NonNull
  public final AppCompatTextView tipText;

  @NonNull
  public final AppCompatTextView errorText;

  @NonNull
  public final AppCompatTextView summaryText;

  @NonNull
  public final AppCompatTextView valueText;

  /**
   * Tapping sends source id 5, which calls onSettingsClicked.
   */
  @NonNull
  public final AppCompatTextView unitText;

  @NonNull
  public final AppCompatTextView actionText;

  @NonNull
  public final AppCompatTextView badgeText;

  /**
   * Tapping sends source id 3, which calls onDismissClicked.
   */
  @NonNull
  public final AppCompatTextView footerText;

  /**
   * Typed as a plain View, so any view type in its slot passes the cast.
   */
  @NonNull
  public final View divider;

  /**
   * Holds the value last given to setHomeState.
   */
  @Bindable
  protected HomeViewModel homeState;

  /**
    * Constructor of this ViewDataBinding instance.
    *
    * @param bindingComponent - bindingComponent from the bind function.
    * @param root - The root view for this binding.
    * @param localFieldCount - The number of local fields.
  */
  protected FragmentHomeUiBinding(Object bindingComponent, View root, int localFieldCount
      , ScaleImageView logoImage
      , ScaleImageView bannerImage
      , ScaleTextView titleText
      , ScaleImageView shareButton
      , ScaleImageView favoriteButton
      , ScaleImageView moreButton
      , CircleIndicator pageIndicator
      , ScaleImageView closeButton
      , LoadingImagesView loadingView
      , ConstraintLayout topBar
      , ConstraintLayout cameraPanel
      , ConstraintLayout bottomBar
      , ConstraintLayout filterPanel
      , ConstraintLayout galleryPanel
      , FrameLayout previewContainer
      , ConstraintLayout settingsPanel
      , HomeScrollView scrollContainer
      , RecyclerView albumList
      , RecyclerView photoList
      , RecyclerView filterList
      , RecyclerView toolList
      , AppCompatTextView hintText
      , AppCompatTextView captionText
      , AppCompatTextView timeText
      , AppCompatTextView dateText
      , AppCompatTextView countText
      , AppCompatTextView nameText
      , AppCompatTextView sizeText
      , AppCompatTextView statusText
      , AppCompatTextView tipText
      , AppCompatTextView errorText
      , AppCompatTextView summaryText
      , AppCompatTextView valueText
      , AppCompatTextView unitText
      , AppCompatTextView actionText
      , AppCompatTextView badgeText
      , AppCompatTextView footerText
      , View divider
  ) {
    // The field count from the subclass sizes the table of observed fields.
    super(bindingComponent, root, localFieldCount);
    // Fields are assigned in the parameter order, which differs from declaration order; a subclass
    // must pass views in this order.
    this.logoImage = logoImage;
    this.bannerImage = bannerImage;
    this.titleText = titleText;
    this.shareButton = shareButton;
    this.favoriteButton = favoriteButton;
    this.moreButton = moreButton;
    this.pageIndicator = pageIndicator;
    this.closeButton = closeButton;
    this.loadingView = loadingView;
    this.topBar = topBar;
    this.cameraPanel = cameraPanel;
    this.bottomBar = bottomBar;
    this.filterPanel = filterPanel;
    this.galleryPanel = galleryPanel;
    this.previewContainer = previewContainer;
    this.settingsPanel = settingsPanel;
    this.scrollContainer = scrollContainer;
    this.albumList = albumList;
    this.photoList = photoList;
    this.filterList = filterList;
    this.toolList = toolList;
    this.hintText = hintText;
    this.captionText = captionText;
    this.timeText = timeText;
    this.dateText = dateText;
    this.countText = countText;
    this.nameText = nameText;
    this.sizeText = sizeText;
    this.statusText = statusText;
    this.tipText = tipText;
    this.errorText = errorText;
    this.summaryText = summaryText;
    this.valueText = valueText;
    this.unitText = unitText;
    this.actionText = actionText;
    this.badgeText = badgeText;
    this.footerText = footerText;
    this.divider = divider;

  }

  /**
   * Implemented in the generated subclass; it stores the state used by the layout's expressions.
   */
  public abstract void setHomeState(@Nullable HomeViewModel homeState);

  /**
   * Inflates the layout with the default binding component and creates a binding.
   *
   * @param inflater the inflater to create the View hierarchy.
   * @param parent the parent view group, may be {@code null}.
   * @param attachToParent whether to attach the inflated View hierarchy to the parent.
   * @return A FragmentHomeUiBinding instance.
   */
  @NonNull
  public static FragmentHomeUiBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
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
   * @return A FragmentHomeUiBinding instance.
   * @deprecated Use {@link #inflate(LayoutInflater, ViewGroup, boolean)} instead.
   */
  @Deprecated
  @NonNull
  public static FragmentHomeUiBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent, @Nullable Object bindingComponent) {
    // The cast holds only if that layout is bound to this class.
    return (FragmentHomeUiBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_home_ui, parent, attachToParent, bindingComponent);
  }

}
