package com.zenvilin.album.camera.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.edit.logo.FragmentLogo;
import com.zenvilin.album.camera.edit.logo.LogoManager;
import com.zenvilin.album.camera.filter.FilterBitmapLoader;
import com.zenvilin.album.camera.filter.ui.FilterFragment;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.ui.CustomHorizontalScrollView;
import com.zenvilin.android.engine.filter.BaseFilter;
import com.zenvilin.android.engine.filter.FadeController;
import com.zenvilin.android.engine.filter.MasterFilterGroup;
import com.zenvilin.android.engine.filter.ShaderFilter;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.android.engine.filter.SkinToneFilter;
import com.zenvilin.android.engine.filter.TexelHeightBlurFilter;
import com.zenvilin.android.engine.filter.TexelWidthBlurFilter;
import com.zenvilin.android.engine.view.PreviewView;
import com.zenvilin.base.text.EventTracker;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.ui.RippleConstraintLayout;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.ui.ScaleTextView;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.ui.ThumbnailOption;

import java.io.IOException;
import java.util.ArrayList;

public class FragmentEditImage extends EditFragment implements StartPointSeekBar.OnSeekBarChangeListener, ImageSaver.SaveCallback {

  private ConstraintLayout adjustPanel;

  private f.a.w.a disposables;

  public SceneListener closeListener;

  private Uri currentUri;

  private ConstraintLayout beautyPanel;

  private StartPointSeekBar leftSeekBar;

  private ShaderFilter whiteningFilter;

  private Bitmap cachedBitmap;

  private FadeController leftTouchBar;
  private FadeController outFocusY;

  private Animation fadeInAnim;

  private ConstraintLayout panel3Layout;

  private Animation fadeOutAnim;

  private SkinToneFilter bodyEffect;

  private StartPointSeekBar centerSeekBar;

  private boolean animating;

  private ScaleTextView hintLabel;

  private ProgressBar loadingBar;

  private int[] imageSize;

  private boolean imageLoaded;

  private ImageView logoView;

  private ConstraintLayout editMenuLayout;

  private boolean bodyPending;

  private ConstraintLayout bottomBar;

  private View contentView;

  private ConstraintLayout toolbar;

  private PreviewView glView; // gpu image View

  private ScaleImageView cancelButton;

  private GestureDetector gestureDetector;
  private ScaleGestureDetector scaleDetector;

  private TextView hintText;

  private ConstraintLayout hintLayout;

  private ImageView arrowIcon;

  private ConstraintLayout toolPanel;

  private ConstraintLayout bannerLayout;

  private LogoManager logoManager;

  private CustomHorizontalScrollView beautyScroll;
  private CustomHorizontalScrollView effectScrollView;

  private TextView statusText;

  private CustomHorizontalScrollView toolScroll;

  private View overlayView;

  private boolean isEnabled;

  private FilterBitmapLoader filterManager;

  private FragmentLogo logoFragment = null;
  private int logoIndex = -1;

  private boolean beautyPending = false;

  private int guideX = -1;

  private ArrayList<String> beautyMenuNames = null;

  private ArrayList<String> bodyMenuNames = null;

  private ToggleListener toggleListener = new ToggleListener() {
    @Override
    public void onToggle(boolean visible) {
      animateGuideText(visible);
    }
  };

  private EditSession editSession;
  private EditController editController;

  /**
   * The body and beauty entry points share one pattern: they need a usable thumbnail, return if
   * their fragment is already present, show the hint with its arrow, then add the fragment.
   * Analytics errors are swallowed so tracking cannot block the edit.
   */
  private void showNose() {
    Bitmap bmp = CameraConfig.lastThumbnail;

    if (bmp == null || bmp.isRecycled()) {
      return;
    }
    FragmentNose fragment = getNoseFragment();
    if (fragment != null) {
      return;
    }

    if (this.hintLayout != null) {
      hintText.setText(2131821220);
      arrowIcon.setVisibility(View.VISIBLE);
      hintLayout.setVisibility(View.VISIBLE);
    }
    showFragment("frag_nose", false);

    try {
      EventTracker.getInstance(getContext())
              .trackEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "nose");
    } catch (Exception e) {

    }
  }

  private void showPelvis() {
    Bitmap bmp = CameraConfig.lastThumbnail;

    if (bmp == null || bmp.isRecycled()) {
      return;
    }

    FragmentPelvis fragment = getPelvisFragment();
    if (fragment != null) {
      return;
    }
    try {
      EventTracker.getInstance(getContext())
              .trackEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "pelvis");
    } catch (Exception e) {

    }

    if (this.hintLayout != null) {
      hintText.setText(2131821238);
      arrowIcon.setVisibility(View.VISIBLE);
      hintLayout.setVisibility(View.VISIBLE);
    }
    showFragment("frag_pelvis", false);
  }

  /**
   * Unlike the others, this opens without checking the thumbnail or an existing fragment.
   */
  private void showBreast() {
    try {
      EventTracker.getInstance(getContext())
              .trackEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "sexy");
    } catch (Exception e) {

    }
    if (hintLayout != null) {
      hintText.setText(2131820761);
      arrowIcon.setVisibility(View.VISIBLE);
      hintLayout.setVisibility(View.VISIBLE);
    }
    showFragment("frag_breast", false);
  }

  /**
   * Builds two FadeController passes with the offset on opposite axes (x then y), both enabled.
   */
  private void applyOutfocusFilter() {
    if (glView == null) return;
    leftTouchBar = new FadeController(0.001f, 0.0f, 5.0f);
    leftTouchBar.setEnabled(true);

    outFocusY = new FadeController(0.0f, 0.001f, 5.0f);
    outFocusY.setEnabled(true);

    Shader group = new Shader();
    group.add(leftTouchBar, outFocusY);

    glView.setShader(group);

    AppLog.Logger.debug("setEditOutfocusingFilter group size " + group.size());
  }

  /**
   * Opens the softening panel with its blur chain. It is skipped when there is no usable thumbnail
   * or GL view, or when the panel is already visible, so the filter is not rebuilt while in use.
   */
  private void enterSkinSmooth2() {
    AppLog.Logger.debug("NAVI_BEAUTY_SOFTENING enterSkinSmooth()");
    Bitmap bmp = CameraConfig.lastThumbnail;
    if (bmp == null || bmp.isRecycled()) {
      return;
    }
    if (glView == null) {
      return;
    }
    ViewGroup panel = panel3Layout;
    if (panel == null || panel.getVisibility() == View.VISIBLE) {
      return;
    }
    try {
      EventTracker.getInstance(getContext())
              .trackEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "softening");
    } catch (Exception e) {

    }

    // Other menus are disabled before the panel opens so a second edit cannot start on top of this
    // one.
    setRippleEnabled(false);

    if (hintLayout != null) {
      hintText.setText(2131820805);
      arrowIcon.setVisibility(View.VISIBLE);
      hintLayout.setVisibility(View.VISIBLE);
    }
    showEditPanel(true, panel3Layout);

    applySkinSmoothFilter();

    // The slider starts at 0 each time the panel opens, so the freshly built filter begins without
    // softening.
    if (this.centerSeekBar != null) {
      this.centerSeekBar.setValue(0.0);
    }
  }

  /**
   * The horizontal then vertical blur passes run before the skin tone stage, in the order added to
   * the group; skin detection is off when the group is built.
   */
  private void applySkinSmoothFilter() {
    if (glView == null) return;


    TexelWidthBlurFilter tb = new TexelWidthBlurFilter(0.003f, 0.0f, 2.135f);
    TexelHeightBlurFilter lb = new TexelHeightBlurFilter(0.0f, 0.004f, 2.135f);

    bodyEffect = new SkinToneFilter();
    bodyEffect.setSkinEnabled(false);
    Shader group = new MasterFilterGroup();
    group.add(tb, lb, bodyEffect, new BaseFilter());

    glView.setShader(group);

    AppLog.Logger.debug("setEditSkinSmoothFilter group size " + group.size());
  }

  private void showSkinTone(String tagToShow) {
    try {
      EventTracker.getInstance(getContext())
              .trackEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "skintone");
    } catch (Exception e) {

    }

    if (hintLayout != null) {
      hintText.setText(2131820593);
      arrowIcon.setVisibility(View.VISIBLE);
      hintLayout.setVisibility(View.VISIBLE);
    }
    showFragment(tagToShow, false);
  }

  /**
   * The lookup bitmap is loaded again only when missing or recycled; if it still cannot be loaded,
   * the current shader stays unchanged.
   */
  private void applyWhiteningFilter() {
    if (cachedBitmap == null || cachedBitmap.isRecycled()) {
      cachedBitmap = filterManager.loadBitmap(getResources(), 2131755180);
    }
    if (cachedBitmap == null || glView == null) {
      return;
    }
    whiteningFilter = new ShaderFilter();
    whiteningFilter.addBitmapShader(ShaderFilter.ShaderType.LOOKUP, cachedBitmap);
    whiteningFilter.setLookupIntensity(0.3f);

    Shader group = new Shader(whiteningFilter);

    glView.setShader(group);

    AppLog.Logger.debug("setEditWhitenningFilter group size ");
  }

  private void showSpring() {
    Bitmap bmp = CameraConfig.lastThumbnail;

    if (bmp == null || bmp.isRecycled()) {
      return;
    }
    if (getSpringFragment() != null) {
      return;
    }

    try {
      EventTracker.getInstance(getContext())
              .trackEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "spring");
    } catch (Exception e) {

    }

    if (this.hintLayout != null) {
      hintText.setText(2131821407);
      arrowIcon.setVisibility(View.VISIBLE);
      hintLayout.setVisibility(View.VISIBLE);
    }
    showFragment("frag_spring", false);
  }

  private void showSticker() {
    // Does nothing while the GL view is missing or the overlay is shown, or when the sticker
    // fragment is already active, so repeated taps do not stack panels.
    if (glView == null || (overlayView != null && overlayView.getVisibility() == View.VISIBLE)) {
      return;
    }

    boolean stickerActive = isStickerFragmentActive();
    if (stickerActive) {
      return;
    }
    try {
      EventTracker.getInstance(getActivity())
              .trackEvent("sticker_click", EventTracker.EventType.ACTION, "click_source", "edit");
    } catch (Exception e) {

    }

    if (loadingBar != null && loadingBar.getVisibility() != View.VISIBLE) {
      loadingBar.setVisibility(View.VISIBLE);
    }

    Bitmap bmp = CameraConfig.lastThumbnail;

    // Without a usable thumbnail, the panel opens only once loading succeeds; on failure just the
    // spinner is hidden and no panel is shown.
    if (bmp == null || bmp.isRecycled()) {
      // The edit image is not ready yet: load it first, then open the sticker panel
      loadImage(new LoadCallback() {
        @Override
        public void onLoaded() {
          showBottomPanel(true);
          showFragment("frag_sticker", false);
          if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
            loadingBar.setVisibility(View.GONE);
          }
        }

        @Override
        public void onFailed() {
          if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
            loadingBar.setVisibility(View.GONE);
          }
        }
      });
      return;
    }
    this.showGpuView();
    showBottomPanel(true);
    if (this.hintLayout != null) {
      hintText.setText(2131821413);
      arrowIcon.setVisibility(View.GONE);
      hintLayout.setVisibility(View.VISIBLE);
    }
    showFragment("frag_sticker", false);

    if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
      loadingBar.setVisibility(View.GONE);
    }
  }

  private void showWaist() {
    Bitmap bmp = CameraConfig.lastThumbnail;

    if (bmp == null || bmp.isRecycled()) {
      return;
    }

    FragmentWaist bodyFragment = getWaistFragment();
    if (bodyFragment != null) {
      return;
    }
    try {
      EventTracker.getInstance(getContext())
              .trackEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "waist");
    } catch (Exception e) {

    }

    if (this.hintLayout != null) {
      hintText.setText(2131821473);
      arrowIcon.setVisibility(View.VISIBLE);
      hintLayout.setVisibility(View.VISIBLE);
    }
    showFragment("frag_waist", false);
  }

  /**
   * Called once the image to edit is ready: remembers its uri, shows the bitmap, and records its
   * size.
   */
  private void onImageLoaded(Uri uri) {
    currentUri = uri;
    CameraConfig.gridEnabled = true;
    isEnabled = false;
    applyBitmap(CameraConfig.lastThumbnail);

    // The size is stored only the first time, from the current thumbnail, and is not updated on
    // later loads.
    if (imageSize == null) {
      Bitmap bmp = CameraConfig.lastThumbnail;
      if (bmp != null && !bmp.isRecycled()) {
        imageSize = new int[2];
        imageSize[0] = CameraConfig.lastThumbnail.getWidth();
        imageSize[1] = CameraConfig.lastThumbnail.getHeight();
      }
    }
    if (this.loadingBar != null) {
      this.loadingBar.setVisibility(View.INVISIBLE);
    }
    imageLoaded = true;
    MemoryLogger.logMemory();
  }

  public interface LoadCallback {
    void onLoaded();

    void onFailed();
  }

  /**
   * Opens the whitening panel; it uses the same guards as softening, and the slider starts at 30,
   * which matches the 0.3 lookup intensity set on the filter.
   */
  private void enterWhitening() {

    Bitmap bmp = CameraConfig.lastThumbnail;
    if (bmp == null || bmp.isRecycled()) {
      return;
    }
    if (glView == null) {
      return;
    }
    ViewGroup panel = beautyPanel;
    if (panel == null || panel.getVisibility() == View.VISIBLE) {
      return;
    }
    setRippleEnabled(false);
    if (hintLayout != null) {
      hintText.setText(2131821482);
      arrowIcon.setVisibility(View.VISIBLE);
      hintLayout.setVisibility(View.VISIBLE);
    }

    this.showEditPanel(true, beautyPanel);

    applyWhiteningFilter();


    this.leftSeekBar.setValue(30.0);
    try {
      EventTracker.getInstance(getContext())
              .trackEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "whitening");
    } catch (Exception e) {

    }

  }

  /**
   * Attaches this fragment as the ripple click listener on every RippleConstraintLayout item in
   * the three scroll rows and the edit menu, or detaches it, and enables the cancel button to
   * match. It is disabled while an edit panel is open so other menus cannot start a second edit.
   */
  private void setRippleEnabled(boolean enabled) {
    HorizontalScrollView hrootscollView = effectScrollView;
    if (hrootscollView != null) {
      // Each scroll view holds one container whose children are the menu items; a scroll view with
      // no child is skipped.
      if (hrootscollView.getChildAt(0) != null) {
        for (int i = 0; i < ((ViewGroup) effectScrollView.getChildAt(0)).getChildCount(); i++) {
          View firstMenu = ((ViewGroup) effectScrollView.getChildAt(0)).getChildAt(i);
          if (firstMenu != null) {
            if (enabled) {
              if (firstMenu instanceof RippleConstraintLayout) {
                ((RippleConstraintLayout) firstMenu).setOnClickRippleListener(this);
              }
            } else {
              if (firstMenu instanceof RippleConstraintLayout) {
                ((RippleConstraintLayout) firstMenu).setOnClickRippleListener(null);
              }
            }
          }
        }
      }
    }
    HorizontalScrollView toolHrootscollView = toolScroll;
    if (toolHrootscollView != null) {
      if (toolHrootscollView.getChildAt(0) != null) {
        for (int i = 0; i < ((ViewGroup) toolScroll.getChildAt(0)).getChildCount(); i++) {
          View firstMenu = ((ViewGroup) toolScroll.getChildAt(0)).getChildAt(i);
          if (firstMenu != null) {
            if (enabled) {
              if (firstMenu instanceof RippleConstraintLayout) {
                ((RippleConstraintLayout) firstMenu).setOnClickRippleListener(this);
              }
            } else {
              if (firstMenu instanceof RippleConstraintLayout) {
                ((RippleConstraintLayout) firstMenu).setOnClickRippleListener(null);
              }
            }
          }
        }
      }
    }
    HorizontalScrollView rootscrollView = beautyScroll;
    if (rootscrollView != null) {
      if (rootscrollView.getChildAt(0) != null) {
        for (int i = 0; i < ((ViewGroup) beautyScroll.getChildAt(0)).getChildCount(); i++) {
          View firstMenu = ((ViewGroup) beautyScroll.getChildAt(0)).getChildAt(i);
          if (firstMenu != null) {
            if (enabled) {
              if (firstMenu instanceof RippleConstraintLayout) {
                ((RippleConstraintLayout) firstMenu).setOnClickRippleListener(this);
              }
            } else {
              if (firstMenu instanceof RippleConstraintLayout) {
                ((RippleConstraintLayout) firstMenu).setOnClickRippleListener(null);
              }
            }
          }
        }
      }
    }
    if (editMenuLayout != null) {
      for (int i = 0; i < editMenuLayout.getChildCount(); i++) {
        View firstMenu = editMenuLayout.getChildAt(i);
        if (firstMenu != null) {
          if (enabled) {
            if (firstMenu instanceof RippleConstraintLayout) {
              ((RippleConstraintLayout) firstMenu).setOnClickRippleListener(this);
            }
          } else {
            if (firstMenu instanceof RippleConstraintLayout) {
              ((RippleConstraintLayout) firstMenu).setOnClickRippleListener(null);
            }
          }
        }
      }
    }

    if (cancelButton != null) {
      cancelButton.setEnabled(enabled);
    }
  }

  /**
   * Copies the rendered logo into the save info only when the logo view holds a LogoRenderer. A
   * selected logo (index above -1) marks it tagged; otherwise it is untagged only when the logo
   * fragment exists and is detached.
   */
  private void applyLogoFilter() {
    if (logoManager == null || logoManager.getSaveInfo() == null) {
      return;
    }
    LogoManager.SaveInfo info = logoManager.getSaveInfo();
    if (logoView != null && logoView.getDrawable() instanceof ThumbnailOption.LogoRenderer) {
      info.setDate((ThumbnailOption.LogoRenderer) logoView.getDrawable());
      if (logoIndex > -1) {
        info.setTagged(true);
      } else if (logoFragment != null && !logoFragment.isAttached()) {
        info.setTagged(false);
      }
    }
  }

  /**
   * Fades the adjust panel in or out. The animating flag is shared with the bottom bar slide, so a
   * call made while either animation runs is ignored and the panel keeps its state.
   */
  private void animateBeautyPanel(final boolean show, final boolean showEffect) {
    if (show) {
      // Both scroll rows return to the start, and exactly one is visible: the effect row when
      // showEffect is true, otherwise the tool row.
      if (effectScrollView != null) {
        effectScrollView.setScrollX(0);
        effectScrollView.setVisibility(showEffect ? View.VISIBLE : View.GONE);
      }
      if (toolScroll != null) {
        toolScroll.setScrollX(0);
        toolScroll.setVisibility(showEffect ? View.GONE : View.VISIBLE);
      }
      if (!animating) {
        adjustPanel.setVisibility(View.VISIBLE);

        // The animation is loaded once and reused; it is only loaded when an activity is attached.
        if (fadeInAnim == null) {
          if (getActivity() != null)
            fadeInAnim = AnimationUtils.loadAnimation(getActivity(), 2130772034);
        }
        // The listener is replaced on each call so only the newest request's callbacks run.
        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
            animating = true;
            adjustPanel.setVisibility(View.VISIBLE);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            // Visibility is set again at the end because the panel may have been hidden while the
            // fade ran.
            adjustPanel.setVisibility(View.VISIBLE);
            animating = false;
            AppLog.Logger.debug("SHOW BEAUTY ANI SHOW END");
            try {
              EventTracker tracker = EventTracker.getInstance(getActivity());
              String[] values = new String[2];
              values[0] = "Value1";
              tracker.trackDetail("AdBox_Imp", "AdBox", "Imp", "Gallery_Beauty", values);
            } catch (Exception ex) {
              AppLog.Logger.debug("sendFirebaseAnalytics error");
            }
          }
        });

        // Clearing first stops a running fade from finishing after the new one and overriding its
        // end state.
        adjustPanel.clearAnimation();
        adjustPanel.startAnimation(fadeInAnim);

      }
    } else {
      if (!animating) {
        if (fadeOutAnim == null) {
          if (getActivity() != null)
            fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), 2130772029);
        }
        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
            animating = true;
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            // The panel only becomes GONE once the fade-out finishes, so it stays visible while it
            // fades.
            adjustPanel.setVisibility(View.GONE);
            animating = false;
          }
        });

        adjustPanel.clearAnimation();
        adjustPanel.startAnimation(fadeOutAnim);
      }
    }
  }

  /**
   * A label together with the start and end indexes it covers.
   */
  public static class LabelRange {

    private String label;

    private int startIndex;

    private int endIndex;

    public LabelRange(String label, int startIndex, int endIndex) {
      this.label = label;
      this.startIndex = startIndex;
      this.endIndex = endIndex;
    }

    public String getLabel() {
      return label;
    }

    public int getEndIndex() {
      return endIndex;
    }

    public int getStartIndex() {
      return startIndex;
    }
  }

  /**
   * Any lookup failure is treated as no filter fragment and returns null.
   */
  private FilterFragment findFilterFragment() {
    try {
      return (FilterFragment) getChildFragmentManager().findFragmentByTag("frag_filter");
    } catch (Exception ex) {

    }
    return null;
  }

  /**
   * Maps the EXIF orientation to clockwise degrees; a missing tag and any other value, including
   * the mirrored ones, give 0.
   */
  private int getExifRotation(ExifInterface exif) throws IOException {
    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    switch (orientation) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        return 90;
      case ExifInterface.ORIENTATION_ROTATE_180:
        return 180;
      case ExifInterface.ORIENTATION_ROTATE_270:
        return 270;
    }

    return 0;
  }


  private void showBottomPanel(boolean visible) {
    animateBottomPanel(visible, 2131230891);
  }

  /**
   * Slides the bottom bar vertically between CameraConfig.toolbarHeight (hidden below) and 0 (in
   * place) over 250 ms; menuId is not read here.
   */
  private void animateBottomPanel(final boolean show, int menuId) {
    int toolbarHeight = CameraConfig.toolbarHeight;
    // When showing from rest (translation 0), the bar is first pushed down by the toolbar height
    // so the slide starts off-screen; a bar already offset keeps its offset and still animates
    // from toolbarHeight.
    if (show) {
      if (bottomBar != null && bottomBar.getTranslationY() == 0) {
        bottomBar.setTranslationY(toolbarHeight);
      }
    } else {
      // Hiding is skipped when the bar is already offset, so a hidden or mid-slide bar is not
      // animated down a second time.
      if (bottomBar != null && bottomBar.getTranslationY() != 0) {
        return;
      }
    }
    if (bottomBar != null && bottomBar.getVisibility() != View.VISIBLE) {
      bottomBar.setVisibility(View.VISIBLE);
    }
    // Showing runs toolbarHeight to 0 and hiding runs 0 to toolbarHeight; with a toolbar height of
    // 150, the bar moves from 150 px down to 0 px when shown.
    ValueAnimator animator = show ? ValueAnimator.ofFloat(toolbarHeight, 0f) : ValueAnimator.ofFloat(0f, toolbarHeight);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        if (bottomBar != null) {
          bottomBar.setTranslationY(value);
        }
      }
    });

    // Buttons stay disabled and the shared animating flag stays set for the whole slide; cancel
    // resets both like end, so an interrupted slide does not leave the buttons locked.
    animator.addListener(new AnimatorListenerAdapter() {
      private void finishAnimation() {
        setButtonEnabled(true);
        animating = false;
      }

      @Override
      public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        setButtonEnabled(false);
        animating = true;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        finishAnimation();
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        super.onAnimationCancel(animation);
        finishAnimation();
      }
    });
    animator.setDuration(250);
    animator.start();
  }

  public interface ReadyCallback {
    void onReady();
  }
}
