package com.zenvilin.album.camera.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cysavan.android.jni.ImageNativeLibrary;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.CandySnackbarFragment;
import com.zenvilin.album.camera.base.NaturalActivity;
import com.zenvilin.album.camera.camera.CameraImageUtils;
import com.zenvilin.album.camera.camera.FilterSelection;
import com.zenvilin.album.camera.camera.GridHolder;
import com.zenvilin.album.camera.camera.LabelledFlag;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.beauty.FragmentAutoBeauty;
import com.zenvilin.album.camera.edit.beauty.FragmentBlur;
import com.zenvilin.album.camera.edit.beauty.FragmentDarkCircle;
import com.zenvilin.album.camera.edit.beauty.FragmentEye;
import com.zenvilin.album.camera.edit.beauty.FragmentFaceLift;
import com.zenvilin.album.camera.edit.beauty.FragmentNose;
import com.zenvilin.album.camera.edit.beauty.FragmentSmile;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.edit.body.FragmentAbs;
import com.zenvilin.album.camera.edit.body.FragmentBreast;
import com.zenvilin.album.camera.edit.body.FragmentPelvis;
import com.zenvilin.album.camera.edit.body.FragmentSkintone;
import com.zenvilin.album.camera.edit.body.FragmentSpring;
import com.zenvilin.album.camera.edit.body.FragmentWaist;
import com.zenvilin.album.camera.edit.logo.FragmentLogo;
import com.zenvilin.album.camera.edit.logo.LogoManager;
import com.zenvilin.album.camera.edit.sticker.FragmentStickerEdit;
import com.zenvilin.album.camera.event.AdClosedEvent;
import com.zenvilin.album.camera.event.AdDisplayEvent;
import com.zenvilin.album.camera.event.AdShowEvent;
import com.zenvilin.album.camera.filter.CykikFilterEngine;
import com.zenvilin.album.camera.filter.FilterItem;
import com.zenvilin.album.camera.filter.FilterSetLoader;
import com.zenvilin.album.camera.filter.FilterViewModel;
import com.zenvilin.album.camera.filter.ui.FilterFragment;
import com.zenvilin.album.camera.gallery.ActivityAlbum;
import com.zenvilin.album.camera.gallery.FragmentAlbumDetail;
import com.zenvilin.album.camera.gallery.FragmentGridAlbum;
import com.zenvilin.album.camera.gallery.GalleryItem;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.save.StorageUtils;
import com.zenvilin.album.camera.ui.CustomHorizontalScrollView;
import com.zenvilin.album.camera.ui.EditDrawView;
import com.zenvilin.album.camera.util.AppUtil;
import com.zenvilin.album.camera.util.GlideApp;
import com.zenvilin.album.camera.util.MoveGestureDetector;
import com.zenvilin.android.engine.base.BaseConfig;
import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.filter.BaseFilter;
import com.zenvilin.android.engine.filter.FadeController;
import com.zenvilin.android.engine.filter.FilterAdjuster;
import com.zenvilin.android.engine.filter.FilterPipeline;
import com.zenvilin.android.engine.filter.HueFilter;
import com.zenvilin.android.engine.filter.MasterFilterGroup;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.android.engine.filter.ShaderFilter;
import com.zenvilin.android.engine.filter.SkinToneFilter;
import com.zenvilin.android.engine.filter.TemperatureFilter;
import com.zenvilin.android.engine.filter.TexelHeightBlurFilter;
import com.zenvilin.android.engine.filter.TexelWidthBlurFilter;
import com.zenvilin.android.engine.view.GLTextureBase;
import com.zenvilin.android.engine.view.PreviewView;
import com.zenvilin.android.filter.pack.PackRegistry;
import com.zenvilin.android.sticker.base.SimpleSortListener;
import com.zenvilin.base.JPActivity;
import com.zenvilin.base.anim.effects.AnimationFactory;
import com.zenvilin.base.anim.effects.AnimationType;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.text.EventTracker;
import com.zenvilin.base.ui.NumberSeekbar;
import com.zenvilin.base.ui.RippleConstraintLayout;
import com.zenvilin.base.ui.ScaleConstraintLayout;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.ui.ScaleTextView;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.ui.ThumbnailOption;
import com.zenvilin.base.ui.list.items.ListItem;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.DeviceUtils;
import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.ViewRecycler;
import com.zenvilin.base.util.WeakHandler;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentEditImage extends EditFragment implements StartPointSeekBar.OnSeekBarChangeListener, ImageSaver.SaveCallback {

    private ConstraintLayout toolPanel;
    private String sharePackage;
    private TextView titleText;
    private FilterViewModel filterController;
    private Uri pendingUri;
    private ScaleTextView minSizeToolText;
    public ReadyCallback readyCallback;
    private Uri currentUri;
    private boolean skipFadeIn;
    private boolean surfaceReady;
    private boolean imageDataSet;
    private StartPointSeekBar strengthSeekBar;
    private boolean savePending;
    private ScaleTextView bottomLabelSixth;
    private StartPointSeekBar fadeSeekBar;
    private EditDrawView drawView;
    private boolean unsavedChanges;
    private ProgressBar loadingBar;
    private ImageSaver imageSaver;
    private ConstraintLayout bottomPanel;

  private boolean beautyPending = false;
    private ConstraintLayout rootView;
    private JPBeautyFragment beautyFragment;
    private PreviewView glView;
    private SaveResultListener saveResultListener;
    private View contentView;
    private boolean blocking;
    private GestureDetector gestureDetector;
    private TextView hintText;
    private ConstraintLayout hintLayout;
    private ImageView arrowIcon;
    private LogoManager logoManager;
    private VideoView videoView;
    private View overlayView;
    private ConstraintLayout editPanel;
    private CykikFilterEngine filterManager;
    private EditFragment.EditState saveState = EditFragment.EditState.SAVED;
    private FragmentLogo logoFragment = null;
    private int selectedIndex = -1;
    private FragmentStickerEdit stickerFragment = null;
    private FragmentAdjust adjustFragment = null;
    private boolean applyOnSave = true;
    private boolean finishOnResume = false;
    private WeakHandler gpuHandler = new WeakHandler() {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            // Dispatches on message.what. 806 refreshes or shows the UI, MSG_ALBUM_SAVED handles a
            // finished save, 5859 handles a surface change, 5863 prints memory use, and 9911 clears the
            // blocking flag. Any other code is ignored.
            if (what != 806) {
                if (what != ImageSaver.MSG_ALBUM_SAVED) {
                    if (what != 5859) {
                        if (what != 5863) {
                            if (what == 9911) {
                                AppLog.d("Editor", "blocking End");
                                blocking = false;
                            }
                        } else {
                            MemoryLogger.logMemory();
                        }
                    } else {
                        // Preview surface changed: hand the current image to the preview once it is ready
                        AppLog.log("gpuimage surface changed");
                        surfaceReady = true;
                        // The image goes to the preview only once. imageDataSet stops later
                        // surface changes from sending it again, and imageLoaded stops it before
                        // the image is loaded. surfaceReady is still recorded first, so the image
                        // can be sent once it is ready.
                        if (glView != null && !imageDataSet && imageLoaded) {
                            AppLog.log("gpuimage set data " + (CameraConfig.lastThumbnail != null
                                    && !CameraConfig.lastThumbnail.isRecycled()));
                            if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                                // The flag is set before setImage, so a repeat surface change
                                // arriving during the call does not send the image twice.
                                imageDataSet = true;
                                glView.setImageWithParams(CameraConfig.lastThumbnail, FragmentEditImage.this.gpuHandler,
                                        new Shader(new ShaderFilter()), Rotation.NORMAL, false, false);
                                // When skipFadeIn is set, the preview appears without the fade-in
                                // animation and its alpha is left unchanged.
                                if (!skipFadeIn) {
                                    ((View) glView).setAlpha(1.0f);
                                    ((View) glView).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_preview));
                                }
                            }
                            // onSurfaceReady runs only when applyOnSave is false, and only once
                            // the surface and image are both ready.
                            if (!applyOnSave) {
                                onLoadingFinished();
                            }
                            // the navigation that onImageLoaded asked for before the surface was ready
                            applyPendingNavigation();
                        }
                    }
                } else {
                    // Image saved
                    if (saveResultListener != null) {
                        saveResultListener.onSaved();
                    }
                    // When finishAfterSave is set, the activity returns RESULT_OK (-1) and closes.
                    // The early return skips the rest of the branch, so savedImageId, the saved
                    // flags and the panels are not updated.
                    if (CameraConfig.finishAfterSave) {
                        if (getActivity() != null) {
                            getActivity().setResult(-1);
                            getActivity().finish();
                        }
                        return;
                    }
                    if (getActivity() != null && getActivity() instanceof ActivityAlbum) {
                        ((ActivityAlbum) getActivity()).reloadMedia(new ActivityAlbum.OnReloadListener() {
                            @Override
                            public void onReloaded() {
                                // The reload finishes later, so the fragment may have been
                                // detached by then. In that case getActivity() returns null and
                                // nothing is refreshed.
                                if (getActivity() == null) {
                                    return;
                                }
                                if (getActivity().getSupportFragmentManager() == null) {
                                    return;
                                }
                                FragmentGridAlbum album = (FragmentGridAlbum) getActivity()
                                        .getSupportFragmentManager().findFragmentByTag("frag_grid_album");
                                if (album != null) {
                                    album.notifyAllChanged();
                                    // the album's photos without the grid's date headers, as its pager has them
                                    List items = ((ActivityAlbum) getActivity()).getMediaList();
                                    // Working on a copy leaves the album's own item list unchanged
                                    // while entries are removed.
                                    ArrayList selected = new ArrayList<>(items);
                                    // The loop walks backwards so each removal shifts only indices
                                    // already visited. Unselected items and hidden gallery items
                                    // are dropped, leaving only the visible selection.
                                    for (int i = selected.size() - 1; i >= 0; i--) {
                                        if (!((ListItem) selected.get(i)).isEnabled()) {
                                            selected.remove(i);
                                        } else if (selected.get(i) instanceof GalleryItem
                                                && ((GalleryItem) selected.get(i)).isSelectable()) {
                                            selected.remove(i);
                                        }
                                    }
                                    FragmentAlbumDetail detail = (FragmentAlbumDetail) getActivity()
                                            .getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                                    if (detail != null) {
                                        detail.replaceData(selected);
                                        detail.refreshPages();
                                        // The detail view is reset to the first remaining item,
                                        // because the old position may no longer exist after
                                        // filtering.
                                        detail.selectPage(0);
                                    }
                                }
                            }
                        });
                    }
                    // message.obj must be a Long here. A null or any other type throws, and the
                    // save state below is then left as it was.
                    CameraConfig.savedImageId = "" + ((Long) message.obj).longValue();
                    unsavedChanges = false;
                    CameraConfig.imageSaved = true;
                    savePending = false;
                    // The saved state is recorded before the panels close and the content
                    // refreshes, so those calls already see it.
                    isSaved = true;
                    if (editPanel != null && editPanel.getVisibility() == View.VISIBLE) {
                        animateEditLayout(false);
                    }
                    if (toolPanel != null && toolPanel.getVisibility() == View.VISIBLE) {
                        animateBeautyPanel(false, false);
                    }
                    setEditState(EditFragment.EditState.SAVED);
                    refreshContent();
                    // Showing the toast can fail if the fragment is no longer attached when
                    // getString runs. The failure is ignored so the cleanup below still happens.
                    try {
                        showToast(getString(R.string.save_done));
                    } catch (Exception e) {
                    }
                    if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                        loadingBar.setVisibility(View.GONE);
                    }
                }
            } else if (applyOnSave) {
                // With pendingReload set, the image is reloaded instead of only revealing the
                // current UI.
                if (CameraConfig.pendingReload) {
                    loadImageDefault();
                } else {
                    AppLog.log("refresh_state : show ui");
                    startEntryAnimation();
                }
            }
        }
    };

  private ConstraintLayout adjustPanel;

  private DisposableObserver<Boolean> disposables;

  public DismissCallback closeListener;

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

  private int[] imageSize;
    private boolean imageLoaded = false;

  private ImageView logoView;

  private ConstraintLayout editMenuLayout;

  private ConstraintLayout bottomBar; // gpu image View

  private ScaleGestureDetector scaleDetector;

  private ConstraintLayout bannerLayout;

  private CustomHorizontalScrollView beautyScroll;
  private CustomHorizontalScrollView effectScrollView;

  private TextView statusText;

  private CustomHorizontalScrollView toolScroll;

  private boolean isEnabled;
  private int logoIndex = -1;

  private int guideX = -1;

  private ArrayList<String> beautyMenuNames = null;

  private ArrayList<String> bodyMenuNames = null;
	private EditStateListener editListener2;
	private ConstraintLayout beautyLayout;
	private ConstraintLayout adjustPanel3;
	private ScaleConstraintLayout zoomLayout;
	private ScaleTextView labelC;
	private ScaleImageView flipButton;
	private ScaleImageView cropButton;
	private LayoutHelper configStore;
	private boolean backgroundReady = false;
	private boolean autoSaveOnExit;
	private View bottomSheet;
	private int[] bitmapSize;
	private String currentTag;
    private boolean fromAlbum;

    private ScaleTextView labelF;
    private ScaleTextView labelM;
    private ScaleTextView labelL;
    private ScaleTextView menuText9;
    private ScaleTextView menuText7;

    private ScaleTextView bottomLabelSeventh;

    private ScaleTextView bottomLabelTwelfth;
    private ScaleTextView hintText2;
    private boolean filterActive = false;
    private PointF logoOffset;

    private ImageView animViewStart;
    private ConstraintLayout bottomLayout;
    private ConstraintLayout adjustPanel2;
    private boolean gpuReady;
    private boolean hasChanges;
    private boolean controlsVisible;

    private DisposableObserver<Boolean> loadDisposable;



    private TextView greetingText;
    private ConstraintLayout greetingLayout;

    private ScaleTextView bottomLabelFirst;
    private ObjectAnimator fadeAnimator;

    private boolean gpuLoaded = false;
    private boolean isDirty;
    private float currentRotation;
    private SharedPreferences.Editor editor;
    private ThumbnailOption.LogoRenderer logoDrawable;
    private View backgroundView;
    private float currentScale;
    private ObjectAnimator animator;
    private ImageView hintIcon;
    private TextView captionText;
    private boolean isAnimating;
    private ConstraintLayout imageLayout;
    private ConstraintLayout toolMenuLayout;
    private boolean isFlagged = false;
    private float defaultScale = 1.0F;
    private boolean adjustVisible = false;
    private int pendingIndex = -1;
    /** A tool that closes itself (no usable picture) hands the menus back. */
    private ActionCallback editListener = () -> setRippleEnabled(true);
    private ImageView animViewStop;
    private float currentProgress;
    private ScaleTextView bottomLabelThirteenth;
    private boolean navigationHandled;
    private ScaleTextView bodyTab;
    private ScaleTextView bottomLabelFifteenth;
    private ScaleTextView bottomLabelSixteenth;
    private ConstraintLayout menuContainer;
    private ConstraintLayout toolbarLayout;
    private ConstraintLayout videoGuideLayout;
    private TextView labelA;
    private TextView labelB;
    private TextView statusText2;
    private boolean actionInProgress = false;
    private BooleanCallback toggleListener = new BooleanCallback() {
        @Override
        public void onResult(boolean value) {
            animateGuideText(value);
        }
    };
	private boolean isFirstRun;
	private boolean isMoving;
	private boolean isSeeking;
	private Uri overlayUri;
	private ScaleTextView menuText5;
	private boolean isEditing = false;
	private boolean saveConfirmed = false;
    private ScaleConstraintLayout bottomToolsLayout;
    private StartPointSeekBar intensitySeekBar;
    private ScaleTextView confirmButton2;
    private ScaleTextView centerLabel;
    private ScaleTextView labelJ;
    private SharedPreferences prefs;
    private ConstraintLayout adjustMenuLayout;
    private MoveGestureDetector moveDetector;
    private ImageView previewIcon;
    private ScaleTextView bulgeEyeTab;
    private SharedPreferences.Editor prefsEditor;
    private NumberSeekbar rangeSeekbar;
    private int defaultSize = 120;
    private ScaleTextView bottomLabel;
    private ScaleTextView autoBeautyTab;
    private ScaleTextView bottomLabelSecond;
    private ScaleTextView menuText15;
    private ScaleTextView bottomLabelEleventh;
    private ScaleTextView bottomLabelFourth;
    private ScaleTextView bottomLabelFifth;
    private ScaleTextView bottomLabelEighth;
    private ScaleTextView bottomLabelNinth;
    private ScaleTextView bottomLabelTenth;
    private ScaleTextView skinToneTab;
    private ScaleTextView labelQ;
    private NumberSeekbar intensitySeekbar;
    private ScaleImageView toolButtonA;
    private ScaleImageView frameImage;
    private ScaleImageView undoButton;
    private ScaleTextView femaleAbsTabAlt;
    private int currentIndex;
	private ScaleTextView menuLabel;
	private ScaleTextView collapsibleLabel;
	private boolean shareRequested;
	private ScaleTextView secondCollapsibleLabel;
	private ScaleTextView effectLabel;
	private boolean isSaved;
	private int thumbDrawableRes = R.drawable.thumb_zoom;
	private boolean pendingSaveFlag;
	private UriResultListener callback;
	private boolean isGlWork;
	private boolean bottomControlVisible;
	private GestureDetector detector;
	private ScaleTextView toolLabel;
	private boolean needShareIn;
	private boolean reviewingPicture = false;
	private boolean filterActivated = false;
	private float baseValue = 0f;
	private boolean isDetached = false;
	private boolean reloadAlbumAfterSave = false;
    private boolean hasPendingSave;
    private boolean hasChanges2 = false;
    private boolean bitmapFlag = false;

    private boolean isLocked;

    private float startOffset;

    // 상태 리스너
    private ActionListener hideCallback;
    private static final int ANI_DUARATION = 250;
    private static final String FRAG_ALBUM_DETAIL = "frag_album_detail";
    private static final String FRAG_FILTER = "frag_filter";
    private Animation pendingAnimation;
    private boolean albumReturnPending;
    private FilterAdjuster brightnessAdjuster;
    private FilterAdjuster contrastAdjuster;
    private FilterAdjuster saturationAdjuster;
    private FilterAdjuster sharpenAdjuster;
    private FilterAdjuster vignetteAdjuster;
    private FilterAdjuster hueAdjuster;
    private FilterAdjuster temperatureAdjuster;
    private ScaleImageView closeButton;
    private Uri pendingSavedUri;
    private CompositeDisposable subscriptions;
    private boolean pendingReload;
    private boolean logoLaidOut = false;
    private ConstraintLayout editLayout;
    private boolean continueEditing = false;
    private boolean isFirstUse = false;
    private boolean savedResultPending;
    private boolean pendingResultHasBitmap;
    private PointF focusPoint;

    private void openFilter() {
        // Nothing happens when there is no preview view, or while the overlay view is visible.
        if (glView == null || overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
            return;
        }

        try {
            // Tracking failures are ignored, so analytics can never stop the editor from opening.
            EventTracker.getInstance(getContext()).trackEvent("filter_click", EventTracker.EventType.ACTION, "click_source", "edit");
        } catch (Exception e) {
        }

        // The loading bar is hidden again on every path below: after showing the filter fragment
        // directly, or when the load succeeds or fails.
        if (loadingBar != null && loadingBar.getVisibility() != View.VISIBLE) {
            loadingBar.setVisibility(View.VISIBLE);
        }

        // A usable thumbnail lets the filter screen open at once. Otherwise the image is loaded
        // first, and the filter fragment is shown only if the load succeeds.
        if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
            showGpuView();

            if (hintLayout != null) {
                hintText.setText(R.string.hint_filter);
                arrowIcon.setVisibility(View.GONE);
                hintLayout.setVisibility(View.VISIBLE);
            }

            showFragment("frag_filter", false);

            if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                loadingBar.setVisibility(View.GONE);
            }

        } else {
            loadImage(new LoadCallback() {
                @Override
                public void onLoaded() {
                    showFragment("frag_filter", false);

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
        }
    }

    private void openFaceLift() {
        // Without a usable thumbnail, the pending beauty request is dropped, so it does not carry
        // over to a later call.
        if (CameraConfig.lastThumbnail == null || CameraConfig.lastThumbnail.isRecycled()) {
            beautyPending = false;
            return;
        }

        // The face-lift screen is opened only if it is not already present. beautyPending decides
        // both the tracked sub-category and the hint text shown.
        if (getFaceLiftFragment() == null) {
            if (beautyPending) {
                try {
                    EventTracker.getInstance(getContext()).trackEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "liquify");
                } catch (Exception e) {
                }
            } else {
                try {
                    EventTracker.getInstance(getContext()).trackEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "facelift");
                } catch (Exception e) {
                }
            }

            if (hintLayout != null) {
                hintText.setText(beautyPending ? R.string.hint_liquify : R.string.hint_facelift);
                arrowIcon.setVisibility(View.VISIBLE);
                hintLayout.setVisibility(View.VISIBLE);
            }

            showFragment("frag_facelift", false);
        }
    }

    private void openFemaleBreast() {
        try {
            EventTracker.getInstance(getContext()).trackEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "female_breast");
        } catch (Exception e) {
        }

        if (hintLayout != null) {
            hintText.setText(R.string.hint_female_breast);
            // The guide arrow is shown unless the preference has been set to false. A missing
            // preference counts as true.
            arrowIcon.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            hintLayout.setVisibility(View.VISIBLE);
        }

        showFragment("frag_female_breast", false);
    }

    private void openMaleAbs() {
        try {
            EventTracker.getInstance(getContext()).trackEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "mabs");
        } catch (Exception e) {
        }

        if (hintLayout != null) {
            hintText.setText(R.string.hint_male_abs);
            arrowIcon.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            hintLayout.setVisibility(View.VISIBLE);
        }

        showFragment("frag_male_abs", false);
    }

    private void applyFilterItem(FilterItem item, int position, boolean natural) {
        // filterManager is checked here, but glView is used below without a null check, so a
        // preview view must already exist when this runs.
        if (filterManager == null) {
            return;
        }

        Shader shader = filterManager.createShader(getContext(),
                item.getFilter().getType(), item.getFilter().getPath(),
                item.getStrength(), item.getFilter().getBlendMode(), item.getFilter().getParams(), true);

        glView.setShader(shader);
        showMessage(item.getKey(), item.getFullName());

        EventBus.getDefault().post(new FilterSelection(shader, item, position, natural));

        // The filter panel is animated with true only when both config flags are false and the
        // current group id is 107. Every other case animates it with false.
        if (!CameraConfig.defaultFlag
                && !CameraConfig.premiumFlag
                && filterController.getCurrentGroupId() == 107) {
            animateFilterPanel(true);
        } else {
            animateFilterPanel(false);
        }
    }

    private void applyEffectStrength(int value) {
        FilterPipeline pipeline = filterManager;
        if (pipeline != null) {
            // The seek bar value is passed through CameraImageUtils.interpolate with the bounds 0
            // and 1 before it is applied as the strength. A grid refresh event is then posted.
            pipeline.setBeautyLevel(CameraImageUtils.interpolate(value, 0.0f, 1.0f));
            EventBus.getDefault().post(new GridHolder());
        }
    }

    private void shareImage() {
        if (getActivity() == null) {
            return;
        }

        // Sharing needs both a target package and a current image URI. If either is missing, the
        // call returns without doing anything.
        if (sharePackage == null) {
            return;
        }

        if (currentUri != null) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/*");

            // The value "..." leaves the intent without a package, so the system chooses the
            // receiving app. Any other value sends it to that package only.
            if (!sharePackage.equals("...")) {
                intent.setPackage(sharePackage);
            }

            Uri shareUri = currentUri;
            if (!shareUri.toString().contains("content://")) {
                shareUri = toShareableUri(currentUri);
            }

            intent.putExtra("android.intent.extra.STREAM", shareUri);

            Exception error = null;
            try {
                startActivityForResult(intent, 1001);
                // finishOnResume is set only when the share activity actually started, and it
                // takes the inverse of applyOnSave.
                finishOnResume = !applyOnSave;
            } catch (Exception e) {
                // Target app is missing: open its store page instead
                Intent marketIntent = new Intent("android.intent.action.VIEW");
                // The store intent reuses request code 1001, so its result arrives in the same
                // place as the share result.
                marketIntent.setData(Uri.parse("market://details?id=" + sharePackage));
                startActivityForResult(marketIntent, 1001);
                error = e;
            }

            if (error != null) {
                error.printStackTrace();
            }
        }
    }

    private void resetSeekBarThumbs() {
        try {
            if (strengthSeekBar != null) {
                strengthSeekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.thumb_zoom));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (fadeSeekBar != null) {
                fadeSeekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.thumb_zoom));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bottomLabelSixth != null) {
            bottomLabelSixth.setVisibility(View.VISIBLE);
        }

        if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
            // A thumbnail under 50 pixels in either dimension hides the size-dependent tool entry.
            // For example, a 40x200 image hides it.
            if (CameraConfig.lastThumbnail.getWidth() < 50 || CameraConfig.lastThumbnail.getHeight() < 50) {
                if (minSizeToolText != null) {
                    minSizeToolText.setVisibility(View.GONE);
                }
            }
        }
    }

    private boolean isFragmentReady() {
        // The fragment counts as ready only while it is added and has a context. Calls that need
        // resources should check this first.
        return getContext() != null && isAdded();
    }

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
      hintText.setText(R.string.hint_nose);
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
      hintText.setText(R.string.hint_pelvis);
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
      hintText.setText(R.string.hint_breast);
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
    leftTouchBar.setFocusEnabled(true);

    outFocusY = new FadeController(0.0f, 0.001f, 5.0f);
    outFocusY.setFocusEnabled(true);

    Shader group = new Shader();
    group.addFilters(leftTouchBar, outFocusY);

    glView.setShader(group);

    AppLog.Logger.debug("setEditOutfocusingFilter group size " + group.getFilterCount());
  }

  /**
   * Opens the softening panel with its blur chain. It is skipped when there is no usable thumbnail
   * or GL view, or when the panel is already visible, so the filter is not rebuilt while in use.
   */
  private void enterSkinSmooth() {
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
      hintText.setText(R.string.hint_softening);
      arrowIcon.setVisibility(View.VISIBLE);
      hintLayout.setVisibility(View.VISIBLE);
    }
    animatePanel(true, panel3Layout);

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
    group.addFilters(tb, lb, bodyEffect, new BaseFilter());

    glView.setShader(group);

    AppLog.Logger.debug("setEditSkinSmoothFilter group size " + group.getFilterCount());
  }

  private void showSkinTone(String tagToShow) {
    try {
      EventTracker.getInstance(getContext())
              .trackEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "skintone");
    } catch (Exception e) {

    }

    if (hintLayout != null) {
      hintText.setText(R.string.hint_skintone);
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
      cachedBitmap = filterManager.loadBitmap(getResources(), R.raw.lu_cs05);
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
      hintText.setText(R.string.hint_spring);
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
      hintText.setText(R.string.hint_sticker);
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
      hintText.setText(R.string.hint_waist);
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
      hintText.setText(R.string.hint_whitening);
      arrowIcon.setVisibility(View.VISIBLE);
      hintLayout.setVisibility(View.VISIBLE);
    }

    this.animatePanel(true, beautyPanel);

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
            fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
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
            fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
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
    animateBottomPanel(visible, R.drawable.album_btn_ok);
  }

  /**
   * Slides the bottom bar vertically between C.toolbarHeight (hidden below) and 0 (in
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
	private void reloadEditor() { saveImage(); }

	/**
	 * 调整编辑布局尺寸
	 */
	private void adjustEditLayout() {
		// Every view reference is null-checked because this can run before the views are bound;
		// only the editMenuLayout block also relies on beautyPanel, beautyLayout and panel3Layout
		// being set.
		AppLog.e("FragmentEditImage adjustEditLayout");
		if (editMenuLayout != null) {
			ViewGroup.LayoutParams params = editMenuLayout.getLayoutParams();
			params.height = HtmlHelper.orientation;
			editMenuLayout.setLayoutParams(params);
			beautyPanel.setMinimumHeight(HtmlHelper.pixelHeight);
			beautyLayout.setMinimumHeight(HtmlHelper.pixelHeight);
			panel3Layout.setMinimumHeight(HtmlHelper.pixelHeight);
		}
		if (bottomSheet != null) {
			// The height is changed on the existing params without setLayoutParams, so it takes
			// effect on the next layout pass rather than requesting one.
			bottomSheet.getLayoutParams().height = HtmlHelper.orientation;
		}
		if (overlayView != null) {
			overlayView.setVisibility(View.INVISIBLE);
		}
		if (bottomBar != null) {
			ViewGroup.LayoutParams params = bottomBar.getLayoutParams();
			params.height = HtmlHelper.pixelDepth;
			// The bar is shifted down by its own height, which places it just off its resting
			// position until it is moved back.
			bottomBar.setTranslationY(HtmlHelper.pixelDepth);
		}
		if (toolPanel != null) {
			toolPanel.getLayoutParams().height = HtmlHelper.orientation;
		}
		if (adjustPanel3 != null) {
			ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) adjustPanel3.getLayoutParams();
			lp.height = HtmlHelper.orientation;
			adjustPanel3.setLayoutParams(lp);
		}
		if (adjustPanel != null) {
			ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) adjustPanel.getLayoutParams();
			lp.height = HtmlHelper.orientation;
			adjustPanel.setLayoutParams(lp);
		}
		if (cancelButton != null) {
			ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) cancelButton.getLayoutParams();
			lp.height = HtmlHelper.orientation;
			cancelButton.setLayoutParams(lp);
		}
		if (flipButton != null) {
			ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) flipButton.getLayoutParams();
			lp.height = HtmlHelper.orientation;
			flipButton.setLayoutParams(lp);
		}
		if (cropButton != null) {
			ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) cropButton.getLayoutParams();
			lp.height = HtmlHelper.orientation;
			cropButton.setLayoutParams(lp);
		}
		if (zoomLayout != null) {
			ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) zoomLayout.getLayoutParams();
			lp.height = HtmlHelper.orientation;
			zoomLayout.setLayoutParams(lp);
		}
	}

	private void showExitDialog(boolean isDestroy) {
		String message = getString(R.string.edit_exit_confirm);
		// The ad-showing flag is only touched when a snackbar fragment already exists on the
		// activity.
		if (((NaturalActivity) getActivity()).getSnackbarFragment() != null) {
			((NaturalActivity) getActivity()).setAdShowing(isDestroy);
		}
		// Slashes in the message resource become line breaks in the snackbar text.
		CandySnackbarFragment snackbarFragment = CandySnackbarFragment.newInstance(false, message.replace("/", "\n"), getString(R.string.edit_exit_keep), getString(R.string.edit_exit_discard), new CandySnackbarFragment.CandySnackbarListener() {
			@Override
			public void onAction() {
				removeFragments();
				((NaturalActivity) getActivity()).getSnackbarFragment().onBackPressed();
			}

			@Override
			public void onCanceled() {
				if (editListener2 != null) {
					editListener2.onCompleted();
				}
				// Choosing the cancel action drops the pending auto-save, unlike confirmSave,
				// which turns it on.
				autoSaveOnExit = false;
				hideGpuImage();
				clearLogoImage();
				((NaturalActivity) getActivity()).getSnackbarFragment().onBackPressed();
			}

			@Override
			public void onDismissed() {
			}
		});
		// commitAllowingStateLoss lets the dialog be shown even after state is saved; the
		// transaction may then be lost on restore.
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_loader, snackbarFragment, CandySnackbarFragment.TAG).commitAllowingStateLoss();
	}

	/**
	 * Turns off the grid and marks the edit as needing a save before ripple feedback is enabled.
	 */
	private void confirmSave() {
		autoSaveOnExit = true;
		CameraConfig.gridEnabled = false;
		setEditState(EditFragment.EditState.NEED_SAVE);
		setRippleEnabled(true);
	}

	private void loadImageFromUri(Uri uri) {
		try {
			// 使用Glide加载图片到SimpleTarget
			GlideApp.with(getActivity())
					.asBitmap()
					.load(uri)
					.apply(new RequestOptions()
							.skipMemoryCache(true))
					.into(new SimpleTarget<Bitmap>(512, 512) {
						@Override
						public void onResourceReady(
								@NonNull Bitmap resource,
								@Nullable Transition<? super Bitmap> transition) {
							// 保存到配置
							if (resource != null) {
								// The thumbnail is kept in shared static config, so it outlives
								// this fragment.
								CameraConfig.lastThumbnail = resource;
								onImageLoaded(uri);
							} else {
								// Hides the overlay and loading bar without loading anything if no
								// bitmap arrives.
								hideOverlay();
								if (loadingBar != null) {
									loadingBar.setVisibility(View.INVISIBLE);
								}
							}
						}
					});

		} catch (Exception e) {
			AppLog.e("setEditImgFromUri error :" + e.getLocalizedMessage() + " ");
			e.printStackTrace();
		}
	}

	/**
	 * 以动画显示或隐藏编辑面板
	 */
	private void animateEditLayout(boolean isShow) {
		// Skips both fade directions while adjustPanel is visible, so adjustPanel3 keeps whatever
		// visibility it had and no listener is rebound.
		if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
			return;
		}
		if (isShow) {
			// The animating flag is set only in onAnimationStart and cleared in onAnimationEnd, so
			// a show request during a running fade (in or out) is dropped rather than queued.
			if (!animating) {
				adjustPanel3.setVisibility(View.VISIBLE);
				// The fade-in is loaded once and reused; a detached fragment has none to play.
				if (fadeInAnim == null) {
					if (getActivity() != null) {
						fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
					} else {
						return;
					}
				}
				// A fresh listener replaces the previous one on every show, so only the latest
				// call's end handler runs.
				fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						animating = true;
						adjustPanel3.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						adjustPanel3.setVisibility(View.VISIBLE);
						AppLog.e("SHOW EDIT ANI SHOW END");
						animating = false;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				// Clearing first cancels any leftover animation on adjustPanel3 before the new one
				// starts.
				adjustPanel3.clearAnimation();
				adjustPanel3.startAnimation(fadeInAnim);

				if (beautyScroll != null) {
					beautyScroll.setScrollX(0);
				}
			}
		} else {
			// With no activity the fade-out resource cannot be loaded, so the panel is hidden at
			// once and the busy flag is reset to keep later calls from being blocked.
			if (getActivity() != null) {
				if (!animating) {
					if (fadeOutAnim == null) {
						fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
					}
					fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							animating = true;
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							animating = false;
							// The panel is made GONE only after the fade-out ends; a hide that is
							// skipped while animating leaves it visible.
							adjustPanel3.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});
					adjustPanel3.clearAnimation();
					adjustPanel3.startAnimation(fadeOutAnim);
				}
			} else {
				animating = false;
				if (adjustPanel3 != null) {
					adjustPanel3.clearAnimation();
					adjustPanel3.setVisibility(View.GONE);
				}
			}
		}
	}


    /**
     * Applies whichever edit tool is currently open and then returns. Checks run in a fixed order
     * and the first match wins, so an earlier branch shadows any later one that is also true.
     * Reordering the checks changes which tool gets applied when more than one is open.
     */
    private void applyEdit() {
        AppLog.debug("robin click applyEdit");
        // While gpuReady is true, this method does nothing at all. No tool is applied, no panel is
        // closed and nothing is tracked.
        if (gpuReady) {
            return;
        }
        AppLog.debug("robin click isAdjustMode() : " + isAdjustShowing());
        // The adjust panel is checked first, so it takes priority over every other tool.
        if (isAdjustShowing()) {
            // Without a preview or its shader there is nothing to apply, so the adjust panel is
            // left open unchanged.
            if (glView == null || glView.getShader() == null) {
                return;
            }
            // Analytics failures are swallowed so they can never block the edit from being
            // applied. The same pattern is used around every tracking call below.
            try {
                EventTracker.getInstance(getContext()).trackEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "adjust");
            } catch (Exception ignored) {}
            reloadEditedBitmapNow();
            // The check is repeated because reloadEditedBitmapNow() runs first and may already have changed
            // whether the panel is shown. dismissPanel() is only called if the panel is still up.
            if (isAdjustShowing()) {
                adjustFragment.dismissPanel();
            }
            return;
        }
        // The beauty, focusing and softening panels are shader-based. They are finished
        // synchronously through reloadEditedBitmapNow() and do not load a new bitmap.
        if (beautyPanel != null && beautyPanel.getVisibility() == View.VISIBLE) {
            // If a sub-menu is open inside the panel, the first tap only backs out of that menu. A
            // second tap is needed to apply the effect.
            if (isSubMenuShown()) {
                onBackPressed();
                return;
            }
            // The panel only closes when a shader was applied. Without a preview or shader it
            // stays visible and nothing is saved.
            if (glView != null && glView.getShader() != null) {
                try {
                    EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "whitening");
                } catch (Exception ignored) {}
                reloadEditedBitmapNow();
                animatePanel(false, beautyPanel);
            }
            return;
        }

        if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
            if (glView != null && glView.getShader() != null) {
                try {
                    EventTracker.getInstance(getContext()).trackEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "focusing");
                } catch (Exception ignored) {}
                reloadEditedBitmapNow();
                animatePanel(false, beautyLayout);
            }
            return;
        }


        if (panel3Layout != null && panel3Layout.getVisibility() == View.VISIBLE) {
            if (isSubMenuShown()) {
                onBackPressed();
                return;
            }

            // Unlike the two panels above, this event is tracked before the shader check, so it is
            // recorded even when nothing is applied.
            try {
                EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "softening");
            } catch (Exception ignored) {}

            if (glView != null && glView.getShader() != null) {
                reloadEditedBitmapNow();
                animatePanel(false, panel3Layout);
            }
            return;
        }


        // From here on, each tool fragment produces a new bitmap asynchronously. The pattern is
        // the same for each: show loadingBar on subscribe, install the result as
        // C.lastThumbnail and in the preview, remove the fragment, confirm the save,
        // and hide loadingBar on success or error.
        if (getFaceLiftFragment() != null) {
            // As with the panels, an open sub-menu consumes the first tap.
            if (isSubMenuShown()) {
                onBackPressed();
                return;
            }
            try {
                // The tool works on the current C.lastThumbnail. Its result replaces
                // that field, so the tools chain: each later edit starts from the previous tool's
                // output.
                Single<Bitmap> task = getFaceLiftFragment()
                        .applyEffect(CameraConfig.lastThumbnail);
                // A null task means the tool has nothing to produce. In that case the method
                // returns without closing the fragment or showing loadingBar.
                if (task != null) {
                    task
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SingleObserver<Bitmap>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onSuccess(Bitmap bitmap) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                    // The same fragment serves two modes, and only the tracked
                                    // sub_category differs between them.
                                    if (getFaceLiftFragment().isFaceLiftEnabled()) {
                                        AppLog.debug("casey liquify end");
                                        try {
                                            EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "liquify");
                                        } catch (Exception ignored) {}
                                    } else {
                                        try {
                                            EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "facelift");
                                        } catch (Exception ignored) {}
                                    }

                                    // The previous thumbnail is not recycled in this branch; it is
                                    // only replaced.
                                    CameraConfig.lastThumbnail = bitmap;
                                    glView.setImage(CameraConfig.lastThumbnail);
                                    // The fragment is fetched again here instead of being
                                    // captured, so this call depends on it still being attached
                                    // when the result arrives.
                                    getFaceLiftFragment().remove();
                                    confirmSave();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                    e.printStackTrace();
                                    // On error the fragment stays open and lastThumbnail is
                                    // unchanged, so the user can retry or cancel.
                                    showToast(true, getString(R.string.edit_image_missing));
                                }
                            });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }



        if (getSpringFragment() != null) {
            if (isSubMenuShown()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> task = getSpringFragment()
                    .applyEffect();
            if (task != null) {
                task
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Bitmap>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                // The old thumbnail is recycled before the new bitmap replaces it.
                                // This frees its pixel memory immediately instead of waiting for
                                // the garbage collector.
                                if (CameraConfig.lastThumbnail != null
                                        && !CameraConfig.lastThumbnail
                                        .isRecycled()) {
                                    CameraConfig.lastThumbnail
                                            .recycle();
                                    CameraConfig.lastThumbnail = null;
                                }
                                CameraConfig.lastThumbnail = bitmap;
                                // The new bitmap is handed to imageSaver so the saver can keep
                                // track of it. Only some branches make this call.
                                imageSaver.trackBitmap(bitmap);
                                glView.setImage(bitmap);

                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "spring");
                                } catch (Exception ignored) {}
                                // Here loadingBar is hidden only after the image is installed and
                                // the event tracked. In some other branches it is hidden first.
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                                getSpringFragment().remove();
                                confirmSave();
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                                e.printStackTrace();
                                showToast(true, getString(R.string.edit_failed));
                            }
                        });
            }
            return;
        }

        // Same flow as above. In this branch the previous thumbnail is not recycled.
        if (getNoseFragment() != null) {
            if (isSubMenuShown()) {
                onBackPressed();
                return;
            }
            try {
                Single<Bitmap> task = getNoseFragment()
                        .applyEffect(CameraConfig.lastThumbnail);
                if (task != null) {
                    task
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SingleObserver<Bitmap>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onSuccess(Bitmap bitmap) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                    CameraConfig.lastThumbnail = bitmap;
                                    glView.setImage(CameraConfig.lastThumbnail);
                                    getNoseFragment().remove();
                                    confirmSave();
                                    try {
                                        EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "nose");
                                    } catch (Exception ignored) {}
                                }

                                @Override
                                public void onError(Throwable e) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                    e.printStackTrace();
                                    showToast(true, getString(R.string.edit_failed));
                                }
                            });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }


        if (getEyeFragment() != null) {
            if (isSubMenuShown()) {
                onBackPressed();
                return;
            }

            Single<Bitmap> task = getEyeFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Bitmap>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                                // The previous thumbnail is recycled before being replaced, as in
                                // the spring branch.
                                if (CameraConfig.lastThumbnail != null
                                        && !CameraConfig.lastThumbnail
                                        .isRecycled()) {
                                    CameraConfig.lastThumbnail
                                            .recycle();
                                    CameraConfig.lastThumbnail = null;
                                }
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(CameraConfig.lastThumbnail);
                                getEyeFragment().remove();
                                confirmSave();

                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "eye");
                                } catch (Exception ignored) {}
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                                e.printStackTrace();
                                showToast(true, getString(R.string.edit_failed));
                            }
                        });
            }
            return;
        }

        // This branch tracks under "body_finish"/"sexy", the same category used by the abs and
        // breast branches further down.
        if (findBreastFragment() != null) {
            if (isSubMenuShown()) {
                onBackPressed();
                return;
            }

            Single<Bitmap> task = findBreastFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Bitmap>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                if (CameraConfig.lastThumbnail != null
                                        && !CameraConfig.lastThumbnail
                                        .isRecycled()) {
                                    CameraConfig.lastThumbnail
                                            .recycle();
                                    CameraConfig.lastThumbnail = null;
                                }
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                findBreastFragment().remove();
                                confirmSave();
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }

                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "sexy");
                                } catch (Exception ignored) {}
                            }

                            // The toast is shown before loadingBar is hidden; the order only
                            // affects what appears first on screen.
                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(R.string.edit_failed));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }


        if (findBlurFragment() != null) {
            if (isSubMenuShown()) {
                onBackPressed();
                return;
            }

            Single<Bitmap> task = findBlurFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Bitmap>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                findBlurFragment().remove();
                                confirmSave();
                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "blemish");
                                } catch (Exception ignored) {}
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(R.string.edit_failed));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }


        if (getDarkCircleFragment() != null) {
            if (isSubMenuShown()) {
                onBackPressed();
                return;
            }

            Single<Bitmap> task = getDarkCircleFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Bitmap>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                getDarkCircleFragment().remove();
                                confirmSave();

                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "darkcircle");
                                } catch (Exception ignored) {}
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(R.string.edit_failed));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }


        if (getSkintoneFragment() != null) {
            if (isSubMenuShown()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> task = getSkintoneFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Bitmap>() {

                            @Override
                            public void onSubscribe(Disposable d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                getSkintoneFragment().remove();
                                confirmSave();
                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "skintone");
                                } catch (Exception ignored) {}
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(R.string.edit_failed));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }


        if (getSmileFragment() != null) {
            if (isSubMenuShown()) {
                onBackPressed();
                return;
            }

            Single<Bitmap> task = getSmileFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Bitmap>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                getSmileFragment().remove();
                                confirmSave();
                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "smile");
                                } catch (Exception ignored) {}
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(R.string.edit_failed));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }


        if (getWaistFragment() != null) {
            if (isSubMenuShown()) {
                onBackPressed();
                return;
            }

            Single<Bitmap> task = getWaistFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Bitmap>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                getWaistFragment().remove();
                                confirmSave();
                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "waist");
                                } catch (Exception ignored) {}
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(R.string.edit_failed));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }


        if (getPelvisFragment() != null) {
            if (isSubMenuShown()) {
                onBackPressed();
                return;
            }

            Single<Bitmap> task = getPelvisFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Bitmap>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                getPelvisFragment().remove();
                                confirmSave();
                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "pelvis");
                                } catch (Exception ignored) {}
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(R.string.edit_failed));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }

        // The tilt, crop, rotate, mosaic and auto-beauty tools have no sub-menu check. A tap
        // always applies them straight away.
        if (getTiltFragment() != null) {
            Single<Bitmap> task = getTiltFragment().applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Bitmap>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                                    CameraConfig.lastThumbnail.recycle();
                                    CameraConfig.lastThumbnail = null;
                                }
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                getTiltFragment().remove();
                                confirmSave();
                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "tilt");
                                } catch (Exception ignored) {}
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(R.string.edit_failed));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }

        if (findCropFragment() != null) {
            Single<Bitmap> task = findCropFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Bitmap>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                if (CameraConfig.lastThumbnail != null
                                        && !CameraConfig.lastThumbnail
                                        .isRecycled()) {
                                    CameraConfig.lastThumbnail
                                            .recycle();
                                    CameraConfig.lastThumbnail = null;
                                }
                                // The crop result is registered with imageSaver before it becomes
                                // lastThumbnail.
                                imageSaver.trackBitmap(bitmap);
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                findCropFragment().remove();
                                confirmSave();
                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "crop");
                                } catch (Exception ignored) {}
                                // Cropping can change the image size, so the small-image state is
                                // refreshed only after the new bitmap is installed.
                                updateSmallImageFlag();
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(R.string.edit_failed));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }

        if (getRotateFragment() != null) {
            Single<Bitmap> task = getRotateFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Bitmap>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                // The rotate result already has its rotation applied. The preview
                                // is therefore reset to NORMAL with no flips, so the rotation is
                                // not applied a second time.
                                glView.setOrientation(Rotation.NORMAL,
                                        false, false);
                                getRotateFragment().remove();
                                confirmSave();
                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "rotate");
                                } catch (Exception ignored) {}
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(R.string.edit_failed));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }

        if (getMosaicFragment() != null) {
            Single<Bitmap> task = getMosaicFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Bitmap>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                getMosaicFragment().remove();
                                confirmSave();
                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "mosaic");
                                } catch (Exception ignored) {}
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(R.string.edit_failed));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }

        if (findAutoBeautyFragment() != null) {
            Single<Bitmap> task = findAutoBeautyFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Bitmap>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                CameraConfig.lastThumbnail = bitmap;
                                imageSaver.trackBitmap(CameraConfig.lastThumbnail);
                                glView.setImage(bitmap);
                                findAutoBeautyFragment().remove();
                                confirmSave();
                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "auto");
                                } catch (Exception ignored) {}
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(R.string.edit_failed));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }

        // Sticker finishing composites the stickers into the photo itself, instead of keeping them
        // as a separate layer.
        if (isStickerFragmentActive()) {
            // With no stickers placed, editing just ends. The photo is untouched and confirmSave()
            // is not called.
            if (stickerFragment.isSortViewActive()) {
                // Without a preview or shader the stickers cannot be baked in, so the state is set
                // to NEED_SAVE and the fragment stays open.
                if (glView == null || glView.getShader() == null) {
                    setEditState(EditFragment.EditState.NEED_SAVE);
                    return;
                }

                try {
                    EventTracker.getInstance(getActivity()).trackDetail("Sticker_Ok", "Sticker", "Click", "true");
                } catch (Exception e) {
                    AppLog.debug("sendFirebaseAnalytics error");
                }

                if (loadingBar != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                }
                // captureFullBitmap receives a clone of the current shader, so later changes to
                // the preview's shader do not affect the capture.
                imageSaver.captureFullBitmap(CameraConfig.lastThumbnail, new ImageSaver.BitmapCallback() {

                    @Override
                    public void onBitmap(Bitmap bitmap) {
                        if (loadingBar != null) {
                            loadingBar.setVisibility(View.GONE);
                        }
                        // A null or recycled result is treated as a failure. It marks the state
                        // NEED_SAVE and leaves lastThumbnail as it was.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            CameraConfig.lastThumbnail = bitmap;
                            imageSaver.trackBitmap(bitmap);
                            // These values give the image's placement inside the preview, which is
                            // centred on both axes. Example: a 1080x1920 view showing a 1080x1440
                            // image gives startX 0, startY 240 and bottomY 1680.
                            int startX = (glView.getWidth() - glView.getFinalWidth()) / 2;
                            int startY = (glView.getHeight() - glView.getFinalHeight()) / 2;
                            int bottomY = glView.getFinalHeight() + startY;
                            Point screenSize = HtmlHelper.cachedPoint;
                            // The sticker layer is drawn at screen size, minus the two HtmlHelper
                            // heights. This makes its coordinates match the preview's. Example: an
                            // 1080x2000 screen with heights 150 and 100 gives a 1080x1750 layer.
                            Bitmap bmp = Bitmap.createBitmap(
                                    screenSize.x,
                                    screenSize.y - HtmlHelper.pixelHeight - HtmlHelper.pixelDepth,
                                    Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bmp);
                            // The source rect's bottom simplifies to bottomY. With the numbers
                            // above it is (0, 240, 1080, 1680), which is the area where the image
                            // is drawn. That area is scaled onto the full thumbnail, so the
                            // sticker positions line up with the photo at any resolution.
                            stickerFragment.drawSortView(canvas);

                            // Cut the image area out of the sticker layer and draw it over the photo.
                            new Canvas(CameraConfig.lastThumbnail).drawBitmap(bmp,
                                    new Rect(startX, startY, bmp.getWidth() - startX,
                                            bmp.getHeight() - (bmp.getHeight() - bottomY)),
                                    new Rect(0, 0,
                                            CameraConfig.lastThumbnail.getWidth(),
                                            CameraConfig.lastThumbnail.getHeight()), new Paint(Paint.ANTI_ALIAS_FLAG));
                            if (CameraConfig.lastThumbnail != null) {
                                // The stickers are now baked into the bitmap and it is reloaded.
                                // The preview is given a plain BaseFilter shader because any
                                // filter effect is already part of the captured result.
                                glView.setShader(new Shader(new BaseFilter()));
                                glView.setImage(CameraConfig.lastThumbnail);
                            }

                            stickerFragment.removeSortView();
                            // The ripple effect is only re-enabled when applyOnSave is set; the
                            // same rule applies in the no-sticker path below.
                            if (applyOnSave) {
                                setRippleEnabled(true);
                            }
                            confirmSave();
                        } else {
                            setEditState(EditFragment.EditState.NEED_SAVE);
                        }

                    }
                }, glView.getShader().clone());
            } else {
                stickerFragment.removeSortView();
                if (applyOnSave) {
                    setRippleEnabled(true);
                }
            }
            return;
        }
        if (findFilterFragment() != null) {
            // Filters in group 107 need a premium or default entitlement. Without one, an ad event
            // is posted and the filter is applied only once the reward is granted.
            if (filterController.getCurrentGroupId() == 107
                    && !CameraConfig.defaultFlag
                    && !CameraConfig.premiumFlag) {
                EventBus.getDefault().post(
                        new AdShowEvent(filterController.getCurrentFilterId(),
                                () -> {
                                    // Called once the reward is granted: the filter is applied
                                    if (glView != null && glView.getShader() != null && findFilterFragment() != null) {
                                        reloadEditedBitmapNow();
                                        setAdjustControlsVisible(false);
                                        findFilterFragment().remove();
                                    }
                                }));
                return;
            }

            // Unlike the other branches, loadingBar is shown here but not hidden within this
            // method.
            if (glView != null && glView.getShader() != null) {
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                }
                reloadEditedBitmapNow();
                setAdjustControlsVisible(false);
                findFilterFragment().remove();
            } else {
                setEditState(EditFragment.EditState.NEED_SAVE);
            }
            return;
        }
        if (isLogoFragmentActive()) {
            try {
                EventTracker.getInstance(getContext()).trackEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "watermark");
            } catch (Exception ignored) {}
            // The selected logo only counts while the logo view is visible. A selection on a
            // hidden view is ignored.
            if (logoFragment != null) {
                if (logoView != null && logoView.getVisibility() == View.VISIBLE) {
                    logoIndex = logoFragment.getSelectedIndex();
                    // The camera-wide settings are only changed for edits that did not come from
                    // the album and only when applyOnSave is true.
                    if (logoIndex > -1 && !fromAlbum && applyOnSave) {
                        CameraConfig.cameraId = logoIndex;
                        CameraConfig.smileShutter = logoIndex > -1;
                    }
                }
                // Turning the logo off overrides the selection made above. It resets both cameraId
                // and logoIndex to -1.
                if (!fromAlbum && applyOnSave) {
                    CameraConfig.smileShutter = !logoFragment.isOff();
                    if (!CameraConfig.smileShutter) {
                        CameraConfig.cameraId = -1;
                        logoIndex = -1;
                    }
                }

                // filterActive mirrors whether a logo is selected, with -1 meaning none.
                // applyLogoFilter() runs after this and can read the updated flag.
                if (logoIndex == -1) {
                    filterActive = false;
                } else {
                    filterActive = true;
                }
            }
            applyLogoFilter();
            if (logoFragment != null) {
                logoFragment.hideWithAnimation();
            }
            // The album pager, the preview and the adjust panel all slide back to y = 0 over 250
            // ms. This undoes the shift used while the logo panel was open.
            if (getActivity() != null) {
                FragmentAlbumDetail fm = (FragmentAlbumDetail)(
                        getActivity().getSupportFragmentManager()
                        .findFragmentByTag("frag_album_detail"));
                if (fm != null) {
                    if (fm.getViewPager() != null)
                        fm.getViewPager().animate()
                                .y(0)
                                .setDuration(250).start();
                }
            }
            if (glView != null) {
                ((View) glView).animate()
                        .y(0)
                        .setDuration(250).start();
            }
            if (adjustPanel2 != null) {
                adjustPanel2.animate()
                        .y(0)
                        .setDuration(250).start();
            }


            // The logo is shifted by half of logoOffset, with the vertical direction inverted.
            // Example: an offset of (40, 60) gives a translation of (20, -30). With no offset the
            // logo returns to (0, 0).
            float offsetX = 0.0f;
            float offsetY = 0.0f;
            if (logoOffset != null) {
                offsetX = logoOffset.x / 2f;
                offsetY = logoOffset.y / 2f;
            }
            if (logoView != null) {
                logoView.setTranslationX(offsetX);
                logoView.setTranslationY(-offsetY);
            }

            confirmSave();
            return;
        }

        // These four body branches have no sub-menu check, unlike the branches above.
        if (getMaleAbsFragment() != null) {
            Single<Bitmap> task = getMaleAbsFragment().applyEffect(CameraConfig.lastThumbnail);
            if (task == null) return;
            task
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            // The old thumbnail is only recycled when the tool returned a
                            // different bitmap. If the tool hands back the same instance,
                            // recycling it would destroy the result that is about to be shown.
                            if (bitmap != CameraConfig.lastThumbnail
                                    && CameraConfig.lastThumbnail != null
                                    && !CameraConfig.lastThumbnail
                                    .isRecycled()) {
                                CameraConfig.lastThumbnail
                                        .recycle();
                                CameraConfig.lastThumbnail = null;
                            }
                            CameraConfig.lastThumbnail = bitmap;
                            glView.setImage(bitmap);
                            getMaleAbsFragment().remove();
                            confirmSave();
                            if (loadingBar != null) {
                                loadingBar.setVisibility(
                                        View.GONE);
                            }
                            try {
                                EventTracker.getInstance(getContext()).trackEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "sexy");
                            } catch (Exception ignored) {}
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            showToast(true, getString(R.string.edit_failed));
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }
                        }
                    });
            return;
        }
        if (getFemaleAbsFragment() != null) {
            Single<Bitmap> task = getFemaleAbsFragment().applyEffect(CameraConfig.lastThumbnail);
            if (task == null) return;
            task
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            if (bitmap != CameraConfig.lastThumbnail
                                    && CameraConfig.lastThumbnail != null
                                    && !CameraConfig.lastThumbnail
                                    .isRecycled()) {
                                CameraConfig.lastThumbnail
                                        .recycle();
                                CameraConfig.lastThumbnail = null;
                            }
                            CameraConfig.lastThumbnail = bitmap;
                            glView.setImage(bitmap);

                            getFemaleAbsFragment().remove();
                            confirmSave();

                            if (loadingBar != null) {
                                loadingBar.setVisibility(
                                        View.GONE);
                            }

                            try {
                                EventTracker.getInstance(getContext()).trackEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "sexy");
                            } catch (Exception ignored) {}
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            showToast(true, getString(R.string.edit_failed));
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }
                        }
                    });
            return;
        }
        if (getFemaleBreastFragment() != null) {
            Single<Bitmap> task = getFemaleBreastFragment().applyEffect(CameraConfig.lastThumbnail);
            if (task == null) return;
            task
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            if (bitmap != CameraConfig.lastThumbnail
                                    && CameraConfig.lastThumbnail != null
                                    && !CameraConfig.lastThumbnail
                                    .isRecycled()) {
                                CameraConfig.lastThumbnail
                                        .recycle();
                                CameraConfig.lastThumbnail = null;
                            }
                            CameraConfig.lastThumbnail = bitmap;
                            glView.setImage(bitmap);

                            getFemaleBreastFragment().remove();
                            confirmSave();

                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }

                            try {
                                EventTracker.getInstance(getContext()).trackEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "sexy");
                            } catch (Exception ignored) {}
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            showToast(true, getString(R.string.edit_failed));
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }
                        }
                    });
            return;
        }
        if (findAbsFragment() != null) {
            Single<Bitmap> task = findAbsFragment().applyEffect(CameraConfig.lastThumbnail);
            if (task == null) return;
            task
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            if (bitmap != CameraConfig.lastThumbnail
                                    && CameraConfig.lastThumbnail != null
                                    && !CameraConfig.lastThumbnail
                                    .isRecycled()) {
                                CameraConfig.lastThumbnail
                                        .recycle();
                                CameraConfig.lastThumbnail = null;
                            }
                            CameraConfig.lastThumbnail = bitmap;
                            glView.setImage(bitmap);
                            findAbsFragment().remove();
                            confirmSave();
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }
                            try {
                                EventTracker.getInstance(getContext()).trackEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "sexy");
                            } catch (Exception ignored) {}
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            showToast(true, getString(R.string.edit_failed));
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }
                        }
                    });
            return;
        }
        // This is reached only when no tool or panel is open; in that case the tap leaves edit
        // mode.
        exitEditMode();

        // The result of isBackBlocked() is not used here. It is only called for whatever effect
        // the call has on the activity.
        if (getActivity() != null) {
            ((JPActivity) getActivity()).isBackBlocked();
        }
    }


    //// for album flow   ////

    private void loadImageDefault() {

        // Loads with no callback, so success or failure is reported only through the toast and the
        // view state.
        loadImage(null);
    }

    /**
     * 加载外部图片；可以中断之前的任务，避免并发问题；
     * 失败时给出提示。
     */
    private void loadImage(LoadCallback loadCallback) {

        if (!fromAlbum) {
            return;
        }
        // The edit listener is told the previous edit is cancelled before any early return, so it
        // is notified even when this load goes no further.
        if (editListener2 != null) {
            editListener2.onCancelled();
        }
        // Without an output uri, or before layout has finished, there is nothing to show, so the
        // fragment is detached rather than left empty.
        if (CameraConfig.outputUri == null || !mIsLayoutComplete) {
            detachFragment();
            return;
        }

        // Disposing the earlier observer means a result from an older decode never reaches the UI,
        // so only the latest loadImage call applies its image.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            AppLog.Logger.debug("from extern exist task cancel try : ");
            loadDisposable.dispose();
        }

        String path = CameraConfig.outputUri.getPath();
        if (isSize512Image(path)) {
            detachFragment();
            return;
        }
        AppLog.Logger.debug("from extern");
        loadDisposable = new DisposableObserver<Boolean>() {

            @Override public void onNext(Boolean loadResult) {
                AppLog.Logger.debug("roakkk interval onNext " + loadResult + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
                // The result can arrive after the fragment has been detached; it is dropped then
                // so no view or string lookup runs on a detached fragment.
                if (isDetached() ) {
                    return;
                }
                if (!loadResult ) {
                    hideOverlay();
                    if (getActivity() != null) {
                        showToast(true, getString(R.string.beautyx_load_img_failed));
                    }
                    if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
                    if (loadCallback != null) loadCallback.onFailed();
                } else {
                    AppLog.Logger.debug("");
                    updateSmallImageFlag();

                    if (fromAlbum) {
                        // The thumbnail is pushed to the view only when one is pending and not yet
                        // applied; selection mode passes gpuHandler, the other path passes null.
                        if (surfaceReady && !imageDataSet) {
                            if (CameraConfig.isSelectionMode) {
                                glView.setImageWithParams(CameraConfig.lastThumbnail, gpuHandler, new Shader(new BaseFilter()), Rotation.NORMAL, false, false);
                            } else {
                                glView.setImageWithParams(CameraConfig.lastThumbnail, null, new Shader(new BaseFilter()), Rotation.NORMAL, false, false);
                            }
                        }
                        // imageSize is filled only once and only from a live thumbnail, so a
                        // recycled bitmap is never read; for a 1080 by 1920 thumbnail it becomes
                        // {1080, 1920}.
                        if (imageSize == null && CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                            imageSize = new int[2];
                            imageSize[0] = CameraConfig.lastThumbnail.getWidth();
                            imageSize[1] = CameraConfig.lastThumbnail.getHeight();
                        }
                        gpuLoaded = true;
                    } else {
                        onImageLoaded(CameraConfig.outputUri);
                    }
                    if (loadCallback != null){
                        loadCallback.onLoaded();
                    }
                }
            }

            // Errors from the decode are swallowed here, so neither the failure toast nor
            // loadCallback.onFailed runs for a thrown exception.
            @Override public void onError(Throwable e) {

            }

            @Override public void onComplete() {
                AppLog.Logger.debug("roakkk interval onComplete  " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
            }
        };

        // This is checked after the early return on !fromAlbum, so fromAlbum is always true here
        // and the progress bar is never shown by this line.
        if (loadCallback != null && !fromAlbum && loadingBar != null) loadingBar.setVisibility(View.VISIBLE);

        // 还需要计算
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                // The dispose check comes before decoding, so a load superseded before this runs
                // on the io thread never decodes and never emits; the observer then gets no
                // callback at all.
                if (loadDisposable == null || loadDisposable.isDisposed()) {
                    return;
                }
                // decodeSourceImage is given the observer so it can see the same disposed state;
                // whatever it returns is delivered on the main thread.
                emitter.onNext(loadEditImage(loadDisposable));
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(loadDisposable);
    }


    private void playGreetingAnimation(boolean isHello) {
        if (greetingLayout == null) {
            return;
        }
        if (isHello) {
            if (greetingText != null) {
                greetingText.setText("Hello, ");
            }
        } else {
            if (greetingText != null) {
                greetingText.setText("Bye, ");
            }
        }

        // Any running banner animation is cleared first so the two animations do not overlap.
        if (bannerLayout != null && bannerLayout.getAnimation() != null) {
            bannerLayout.clearAnimation();
        }
        // The animator is built once and reused; restarting it begins from the alpha the layout
        // had when it was first created.
        if (fadeAnimator == null) {
            greetingLayout.setVisibility(View.VISIBLE);
            // Alpha holds at 1 for most of the 1000 ms and drops to 0 only in the last quarter,
            // since the keyframes are evenly spaced.
            fadeAnimator = ObjectAnimator.ofFloat(greetingLayout, View.ALPHA, greetingLayout.getAlpha(), 1f, 1f, 1f, 0f);
            fadeAnimator.setDuration(1000);
            fadeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The layout is hidden at the end so the fully transparent view no longer
                    // takes up layout space.
                    if (greetingLayout != null) {
                        greetingLayout.setVisibility(View.GONE);
                    }
                }
            });
            fadeAnimator.start();
        } else {
            greetingLayout.setVisibility(View.VISIBLE);
            fadeAnimator.start();
        }
    }

    /**
     * Opens the editing tool registered under the given fragment tag.
     */
    private void showFragment(String keyTag, boolean showAnimation) {
        // Stops before any transaction or state change when the source bitmap is not usable, so a
        // failed check leaves the screen exactly as it was.
        if (!checkEditBitmap())
            return;
        FragmentTransaction beginTransaction = getChildFragmentManager()
                .beginTransaction();
        // The edit state is set before the switch, so it changes even for the default branch and
        // for the nose, eye and smile cases when no activity is attached.
        setEditState(EditFragment.EditState.EDIT);
        FragmentSkintone skinToneFragment;
        switch (keyTag) {
            // Both skin tone tags share one fragment class; only "frag_skintone" selects DARKEN,
            // so any other tag reaching this case gets WHITEN.
            case "frag_white_skintone":
            case "frag_skintone":
                Logger.debug("morgan skintone " + keyTag);
                skinToneFragment = FragmentSkintone.newInstance();
                skinToneFragment.setMode(keyTag.equals("frag_skintone")
                        ? FragmentSkintone.BrushMode.DARKEN : FragmentSkintone.BrushMode.WHITEN);
                skinToneFragment.setBitmapWithTag(CameraConfig.lastThumbnail,
                        false, null);
                skinToneFragment.setEditCallback(editListener);
                // Skin tone and abs tools go into flColorTempLayout rather than flGlfxLayout, so
                // they do not replace a beauty tool already shown there.
                beginTransaction
                        .replace(R.id.flColorTempLayout,
                                skinToneFragment, keyTag).commitAllowingStateLoss();
                break;
            case "frag_breast":
                JPBeautyFragment breastFragment = FragmentBreast.newInstance();
                breastFragment
                        .setBitmapWithTag(CameraConfig.lastThumbnail,
                                false, null);
                breastFragment.setEditCallback(editListener);
                beginTransaction
                        .replace(R.id.flGlfxLayout,
                                breastFragment, keyTag).commitAllowingStateLoss();
                break;
            case "frag_male_abs":
            case "frag_female_abs":
            case "frag_chest":
            case "frag_female_breast":
                // The body type is picked by tag; any tag other than the first three that reaches
                // this case, here "frag_female_breast", falls through to FEMALE_BREAST.
                FragmentAbs absFragment = FragmentAbs.newInstance();
                absFragment.setBodyType(keyTag.equals("frag_male_abs") ? FragmentAbs.BodyType.MALE
                        : keyTag.equals("frag_female_abs") ? FragmentAbs.BodyType.FEMALE
                        : keyTag.equals("frag_chest") ? FragmentAbs.BodyType.PECS : FragmentAbs.BodyType.FEMALE_BREAST);
                absFragment.setBitmapWithTag(CameraConfig.lastThumbnail,
                        false, null);
                absFragment.setEditCallback(editListener);
                beginTransaction
                        .replace(R.id.flColorTempLayout,
                                absFragment, keyTag).commitAllowingStateLoss();
                break;
            case "frag_filter":
                // Editing is paused before the filter panel takes over the preview.
                pauseEditing();
                // The filter model is built lazily on first use; on later openings the existing
                // model is told to re-notify its current selection instead of being rebuilt.
                if (filterController == null) {
                    initFilters(-1);
                } else {
                    filterController.notifySelected();
                }
                // The filter panel is not a beauty tool, so the reference is cleared to stop other
                // code from treating the previous beauty fragment as active.
                beautyFragment = null;
                beginTransaction
                        .replace(R.id.fragment_filter, FilterFragment.Companion
                                .create(filterController,
                                        new FilterFragment.FilterCallback() {

                                            @Override
                                            public void onNoFilters() {
                                                showToast(true, getString(R.string.fr_pick_filters));
                                                // findFilterFragment is called twice; the null check
                                                // guards only the first call, so the second relies
                                                // on nothing removing the fragment in between.
                                                if (findFilterFragment() != null) {
                                                    findFilterFragment()
                                                            .detachFragment();
                                                }
                                            }

                                            @Override
                                            public void onDismissRequested() {
                                                showToast(getString(R.string.no_more_filters));
                                            }

                                            @Override
                                            public void onSettingsRequested() {
                                            }
                                        }, currentRotation), keyTag).commitAllowingStateLoss();
                setAdjustControlsVisible(true);
                // Hint layout is hidden only if it was inflated; it may be null when the view has
                // not been built.
                if (null != hintLayout) hintLayout.setVisibility(View.GONE);
                break;
            case "frag_facelift":
                JPBeautyFragment faceliftFragment = FragmentFaceLift.newInstance();
                // Facelift is the only tool that receives beautyPending; the flag is consumed here
                // and reset to false below, so a pending request applies to one opening only.
                faceliftFragment.setBitmapWithOptions(CameraConfig.lastThumbnail,
                    false, beautyPending, null);
                faceliftFragment.setToggleListener(toggleListener);
                faceliftFragment.setEditCallback(editListener);
                beginTransaction
                    .replace(R.id.flGlfxLayout, faceliftFragment, keyTag)
                    .commitAllowingStateLoss();
                // setRotation is called after commit; commitAllowingStateLoss is asynchronous, so
                // the fragment must accept the rotation before its view exists.
                faceliftFragment.setRotation(currentRotation, 0);
                // Keeping a reference lets the compare and rotation handling reach the active
                // beauty tool; each beauty case overwrites it.
                beautyFragment = faceliftFragment;
                beautyPending = false;
                break;
            case "frag_spring":
                JPBeautyFragment springFragment = FragmentSpring.newInstance();
                springFragment.setBitmapWithTag(CameraConfig.lastThumbnail,
                    false, null);
                springFragment.setEditCallback(editListener);
                beginTransaction
                    .replace(R.id.flGlfxLayout, springFragment, keyTag)
                    .commitAllowingStateLoss();
                springFragment.setRotation(currentRotation, 0);
                beautyFragment = springFragment;
                break;
            case "frag_nose":
                // Nose, eye and smile need an activity; with none the case does nothing, but the
                // state was already set to EDIT above and beautyFragment keeps its old value.
                if (getActivity() != null) {
                    JPBeautyFragment noseFragment = FragmentNose.create(
                        LayoutHelper.getPreviewHeight() > 0);
                    noseFragment.setBitmapWithTag(
                        CameraConfig.lastThumbnail, false, null);
                    noseFragment.setToggleListener(toggleListener);
                    noseFragment.setEditCallback(editListener);
                    beginTransaction
                        .replace(R.id.flGlfxLayout, noseFragment, keyTag)
                        .commitAllowingStateLoss();
                    noseFragment.setRotation(currentRotation, 0);
                    beautyFragment = noseFragment;
                }
                break;
            case "frag_eye":
                if (getActivity() != null) {
                    JPBeautyFragment eyeFragment = FragmentEye.newInstance(
                        LayoutHelper.getPreviewHeight() > 0);
                    eyeFragment.setBitmapWithTag(
                        CameraConfig.lastThumbnail, false, null);
                    eyeFragment.setToggleListener(toggleListener);
                    eyeFragment.setEditCallback(editListener);
                    beginTransaction
                        .replace(R.id.flGlfxLayout, eyeFragment, keyTag)
                        .commitAllowingStateLoss();
                    eyeFragment.setRotation(currentRotation, 0);
                    beautyFragment = eyeFragment;
                }
                break;
            case "frag_blur":
                JPBeautyFragment blurFragment = FragmentBlur.newInstance();
                blurFragment.setBitmapWithTag(CameraConfig.lastThumbnail,
                    false, null);
                blurFragment.setToggleListener(toggleListener);
                blurFragment.setEditCallback(editListener);
                beginTransaction
                    .replace(R.id.flGlfxLayout, blurFragment, keyTag)
                    .commitAllowingStateLoss();
                blurFragment.setRotation(currentRotation, 0);
                beautyFragment = blurFragment;
                break;
            case "frag_darkcircle":
                JPBeautyFragment  darkCircleFragment = FragmentDarkCircle.newInstance();
                darkCircleFragment.setBitmapWithTag(CameraConfig.lastThumbnail, false, null);
                darkCircleFragment.setToggleListener(toggleListener);
                darkCircleFragment.setEditCallback(editListener);

                beginTransaction.replace(R.id.flGlfxLayout,
                        darkCircleFragment, keyTag)
                    .commitAllowingStateLoss();
                darkCircleFragment.setRotation(currentRotation, 0);
                beautyFragment = darkCircleFragment;
                break;
            case "frag_smile":
                if (getActivity() != null) {
                    JPBeautyFragment smileFragment = FragmentSmile.create(
                        LayoutHelper.getPreviewHeight() > 0);
                    smileFragment.setBitmapWithTag(
                        CameraConfig.lastThumbnail, false, null);
                    smileFragment.setToggleListener(toggleListener);
                    smileFragment.setEditCallback(editListener);
                    beginTransaction
                        .replace(R.id.flGlfxLayout, smileFragment, keyTag)
                        .commitAllowingStateLoss();
                    smileFragment.setRotation(currentRotation, 0);
                    beautyFragment = smileFragment;
                }
                break;
            case "frag_waist":
                JPBeautyFragment waistFragment = FragmentWaist.newInstance();
                waistFragment.setBitmapWithTag(CameraConfig.lastThumbnail,
                    false, null);
                waistFragment.setToggleListener(toggleListener);
                waistFragment.setEditCallback(editListener);
                beginTransaction
                    .replace(R.id.flGlfxLayout, waistFragment, keyTag)
                    .commitAllowingStateLoss();
                waistFragment.setRotation(currentRotation, 0);
                beautyFragment = waistFragment;
                break;
            case "frag_pelvis":
                JPBeautyFragment pelvisFragment = FragmentPelvis.newInstance();
                pelvisFragment.setBitmapWithTag(CameraConfig.lastThumbnail,
                    false, null);
                pelvisFragment.setToggleListener(toggleListener);
                pelvisFragment.setEditCallback(editListener);
                beginTransaction
                    .replace(R.id.flGlfxLayout, pelvisFragment, keyTag)
                    .commitAllowingStateLoss();
                pelvisFragment.setRotation(currentRotation, 0);
                beautyFragment = pelvisFragment;
                break;
            // Tilt, crop, rotate and sticker clear beautyFragment because they are not treated as
            // beauty tools, even though some are typed as JPBeautyFragment.
            case "frag_tilt":
                beautyFragment = null;
                JPBeautyFragment tiltFragment = FragmentTilt.newInstance();
                tiltFragment.setBitmap2(CameraConfig.lastThumbnail, false);
                tiltFragment.setEditCallback(editListener);
                beginTransaction
                    .replace(R.id.flGlfxLayout, tiltFragment, keyTag)
                    .commitAllowingStateLoss();
                tiltFragment.setRotation(currentRotation, 0);
                break;

            case "frag_crop":
                beautyFragment = null;
                // Crop receives the thumbnail twice, once at creation and once as source bitmap;
                // both use the same C.lastThumbnail reference.
                JPBeautyFragment cropFragment = FragmentCrop.newInstance(CameraConfig.lastThumbnail);
                cropFragment.setBitmap2(CameraConfig.lastThumbnail, false);
                cropFragment.setEditCallback(editListener);
                beginTransaction
                    .replace(R.id.flGlfxLayout, cropFragment, keyTag)
                    .commitAllowingStateLoss();
                cropFragment.setRotation(currentRotation, 0);
                break;
            case "frag_rotate":
                beautyFragment = null;
                FragmentRotate rotateFragment = FragmentRotate.newInstance();
                // Rotate works on the GL preview and the saver directly rather than on a bitmap
                // copy.
                rotateFragment.setEditors(glView, imageSaver);
                rotateFragment.setEditCallback(editListener);
                beginTransaction
                        .replace(R.id.flGlfxLayout, rotateFragment, keyTag).commitAllowingStateLoss();
                rotateFragment.setRotation(currentRotation,  0);

                break;

            case "frag_mosaic":
                JPBeautyFragment  mosaicFragment = FragmentMosaic.newInstance();
                mosaicFragment.setBitmap2(CameraConfig.lastThumbnail, false);
                mosaicFragment.setToggleListener(toggleListener);
                mosaicFragment.setEditCallback(editListener);
                beginTransaction
                    .replace(R.id.flGlfxLayout, mosaicFragment, keyTag)
                    .commitAllowingStateLoss();
                mosaicFragment.setRotation(currentRotation, 0);
                beautyFragment = mosaicFragment;
                break;

            case "frag_autobeauty":
                JPBeautyFragment autoBeautyFragment = FragmentAutoBeauty
                    .newInstance();
                autoBeautyFragment.setBitmapWithTag(CameraConfig.lastThumbnail,
                    false, null);
                autoBeautyFragment.setEditCallback(editListener);
                beginTransaction
                    .replace(R.id.flGlfxLayout, autoBeautyFragment, keyTag)
                    .commitAllowingStateLoss();
                autoBeautyFragment.setRotation(currentRotation, 0);
                beautyFragment = autoBeautyFragment;
                break;
            case "frag_sticker":
                beautyFragment = null;
                stickerFragment = new FragmentStickerEdit();
                // The sort area spans the full cached screen width and the screen height minus
                // HtmlHelper.pixelHeight; for example a 1080x2340 screen with pixelHeight 120
                // gives a 1080x2220 area.
                Point screenSize = HtmlHelper.cachedPoint;
                stickerFragment.setSortSize(screenSize.x, screenSize.y - HtmlHelper.pixelHeight);
                // The sticker tool is placed in flFeatureLayout, separate from the GL tool
                // container.
                stickerFragment.setContainer(bottomLayout);
                stickerFragment.setSortListener(new SimpleSortListener() {

                    @Override
                    public void onSortStart() {
                        super.onSortStart();
                        showBottomPanel(false);
                    }

                    // When sorting ends the sticker session is over: the dirty flag is cleared and
                    // the fragment reference dropped so a later "frag_sticker" builds a fresh
                    // instance.
                    @Override
                    public void onSortEnd() {
                        super.onSortEnd();
                        isDirty = false;
                        if (stickerFragment != null) stickerFragment = null;
                        showBottomPanel(false);
                        // Without autoSaveOnExit the GPU preview is hidden; with it, the text view
                        // fades in instead.
                        if (!autoSaveOnExit) {
                            hideGpuImage();
                        } else {
                            fadeTextView(true);
                        }
                    }
                });
                beginTransaction
                    .replace(R.id.flFeatureLayout, stickerFragment, keyTag)
                    .commitAllowingStateLoss();

                if (null != hintLayout) hintLayout.setVisibility(View.GONE);
                // Marks the screen dirty while the sticker tool is open; onSortEnd clears it
                // again.
                isDirty = true;
                break;
            case "frag_adjust":
                beautyFragment = null;
                // adjustVisible is reset before a new adjust panel is built and set true only
                // after its listener is attached, so a stale panel never counts as visible.
                adjustVisible = false;
                if (adjustFragment != null) {
                    adjustFragment = null;
                }
                this.adjustFragment = new FragmentAdjust();
                this.adjustFragment
                        .setAdjustListener(new FragmentAdjust.AdjustListener() {

                            // Closing the adjust panel restores the tool menu, hides the overlay,
                            // drops the fragment reference, re-enables ripples and reapplies the
                            // default shader, in that order.
                            @Override
                            public void onPanelHidden() {
                                restoreViews();
                                if (toolMenuLayout != null) {
                                    toolMenuLayout.setVisibility(View.VISIBLE);
                                }
                                if (overlayView != null) {
                                    overlayView.setVisibility(View.INVISIBLE);
                                }
                                adjustFragment = null;
                                adjustVisible = false;
                                setRippleEnabled(true);
                                applyDefaultShader();
                                MemoryLogger.logMemory();
                            }

                            // The shouldSave flag is ignored; every change goes through
                            // onBarValueChanged the same way.
                            @Override
                            public void onAdjustValueChanged(
                                    StartPointSeekBar seekBar, int value,
                                    boolean shouldSave) {
                                onProgressChanged(seekBar, value);
                            }

                            @Override
                            public void onPanelSlide(float slideOffset) {
                            }
                        });
                adjustVisible = true;
                if (overlayView != null) {
                    overlayView.setVisibility(View.VISIBLE);
                }
                // The adjust panel goes into flControlLayout, so it can sit over a GL tool without
                // replacing it.
                beginTransaction
                        .replace(R.id.flControlLayout, adjustFragment, keyTag)
                        .commitAllowingStateLoss();
                break;
            case "frag_logo":
                // A second "frag_logo" request while the logo tool is already active is ignored,
                // so the callbacks below are attached only once per instance.
                if (!isLogoFragmentActive()) {
                    logoFragment = new FragmentLogo();
                    logoFragment.setHeaderView(backgroundView);
                    logoFragment
                            .setDrawableCallback(new FragmentLogo.DrawableCallback() {
                                @Override
                                public void onDrawableSelected(Drawable d) {
                                    // A null drawable clears the logo image and skips sizing,
                                    // margins and the selection-change check.
                                    if (d == null) {
                                        if (logoView != null)
                                            logoView.setImageDrawable(null);
                                        return;
                                    }
                                    if (logoView != null && getContext() != null) {
                                        // The view is first sized to the drawable's bounds; if a
                                        // rendered logo is produced it is resized again to that
                                        // logo's size.
                                        DisplayHelper.setViewSize(d.getBounds().width(),
                                                d.getBounds().height(), logoView);
                                        // Only a LogoRenderer is re-rendered with the DATE style
                                        // at 0.3; for other drawables a logoDrawable from an
                                        // earlier selection, if any, is reused.
                                        if (d instanceof ThumbnailOption.LogoRenderer) {
                                            logoDrawable = new ThumbnailOption(
                                                    getContext())
                                                    .createDrawable(((ThumbnailOption.LogoRenderer) d)
                                                                    .getText(),
                                                            ThumbnailOption.WatermarkStyle
                                                                    .DATE, 0.3f);
                                        }
                                        if (logoDrawable != null) {
                                            DisplayHelper.setViewSize(
                                                    logoDrawable.getIntrinsicWidth(),
                                                    logoDrawable
                                                            .getIntrinsicHeight(), logoView);
                                            logoView.setVisibility(View.VISIBLE);
                                            logoView.setImageDrawable(logoDrawable);
                                        }
                                        logoView.setAlpha(0.74f);
                                        // Pivot and scale are applied after the next layout,
                                        // because the pivot needs the view's measured height; the
                                        // listener removes itself so it runs once.
                                        logoView
                                                .getViewTreeObserver()
                                                .addOnGlobalLayoutListener(
                                                        new ViewTreeObserver.OnGlobalLayoutListener() {
                                                            @Override
                                                            public void onGlobalLayout() {
                                                                if (logoView != null) {
                                                                    // Pivot at the bottom-left corner makes scaling grow
                                                                    // up and to the right, keeping the logo anchored to
                                                                    // its corner.
                                                                    logoView.setPivotX(0);
                                                                    logoView.setPivotY(logoView.getHeight());
                                                                    logoView.setScaleX(defaultScale);
                                                                    logoView.setScaleY(defaultScale);
                                                                    if (logoView
                                                                            .getViewTreeObserver()
                                                                            .isAlive()) {
                                                                        // removeOnGlobalLayoutListener exists from API 16;
                                                                        // older versions use the deprecated
                                                                        // removeGlobalOnLayoutListener.
                                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                                            logoView.getViewTreeObserver()
                                                                                    .removeOnGlobalLayoutListener(this);
                                                                        } else {
                                                                            @SuppressWarnings("deprecation")
                                                                            ViewTreeObserver observer = logoView
                                                                                    .getViewTreeObserver();
                                                                            observer.removeGlobalOnLayoutListener(this);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        });
                                    }
                                    // Margins derive from currentScale: left equals the scale
                                    // truncated to int and bottom is twice it, so a scale of 12.6
                                    // gives left 12 and bottom 25.
                                    DisplayHelper.setViewMargins((int) currentScale, 0, 0,
                                            (int) (currentScale * 2.0F), logoView);
                                    // A different selection in the logo tool than the one stored
                                    // here marks the logo as changed.
                                    if (logoFragment != null
                                            && selectedIndex != logoFragment
                                            .getSelectedIndex())
                                        isAnimating = true;
                                }
                            });
                    logoFragment
                            .setStartCallback(new FragmentLogo.StartCallback() {
                                @Override
                                public void onStart() {
                                    // Vertical offset that keeps the image above the bottom bar
                                    int top = 0;
                                    if (HtmlHelper.cachedPoint != null && null != bottomBar)
                                        top = (int) (logoFragment.getRootY()
                                                - CameraConfig.toolbarHeight - CameraConfig.bottomMarginPx
                                                - bottomBar.getHeight());
                                    if (getActivity() != null) {
                                        FragmentAlbumDetail detailFragment = (FragmentAlbumDetail) getActivity()
                                                .getSupportFragmentManager()
                                                .findFragmentByTag("frag_album_detail");
                                        // The album pager, the GL preview and the image layout are
                                        // all moved to the same top over 250 ms so they stay
                                        // aligned.
                                        if (detailFragment != null && detailFragment.getViewPager() != null) {
                                            detailFragment
                                                    .getViewPager()
                                                    .animate()
                                                    .y(top)
                                                    .setDuration(250)
                                                    .start();
                                        }
                                    }

                                    if (null != glView)
                                        ((View) glView).animate().y(top).setDuration(250)
                                                .start();
                                    if (null != imageLayout)
                                        imageLayout.animate().y(top).setDuration(250)
                                                .start();
                                    Bitmap thumbnail = CameraConfig.lastThumbnail;
                                    // Layout is skipped for a missing or recycled thumbnail, since
                                    // reading its size would fail.
                                    if (null != thumbnail && !thumbnail.isRecycled())
                                        layoutLogoIfAttached(CameraConfig.lastThumbnail.getWidth(),
                                                CameraConfig.lastThumbnail.getHeight(),
                                                false,
                                                false);

                                    if (logoManager != null
                                            && logoManager.getSaveInfo() != null) {
                                        LogoManager.SaveInfo info = logoManager.getSaveInfo();
                                        if (logoFragment != null && info != null) {
                                            // For album images, or when applyOnSave is false, the
                                            // attached state comes from the saved info; a tagged
                                            // image hides the live logo view.
                                            if (fromAlbum
                                                    || !applyOnSave) {
                                                logoFragment.setAttached(info
                                                        .isTagged());
                                                if (info.isTagged()
                                                        && logoView != null)
                                                    logoView.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                        if (logoFragment != null && info != null
                                                && getContext() != null) {
                                            // Because && binds tighter than ||, this is true
                                            // whenever selectedIndex >= 0, or when smile shutter
                                            // is on, an index is set and the info is untagged.
                                            if (CameraConfig.smileShutter
                                                    && selectedIndex != -1
                                                    && !info.isTagged()
                                                    || selectedIndex >= 0) {
                                                isAnimating = true;
                                            }
                                            boolean logoChanged = isAnimating;
                                        }
                                    }
                                    if (hintIcon != null)
                                        hintIcon.setVisibility(View.GONE);
                                    // Records that the logo tool has been opened so the first-use
                                    // hint is not shown again.
                                    if (editor != null)
                                        editor.putBoolean("isFirstLogo", false)
                                                .apply();
                                    isFlagged = true;
                                    if (loadingBar != null)
                                        loadingBar.setVisibility(View.GONE);
                                }
                            });
                    // For fresh camera captures saved with the logo applied, the logo starts off
                    // unless smile shutter is on and a camera id is set.
                    if (!fromAlbum && applyOnSave) {
                        logoFragment.setOff(!CameraConfig.smileShutter || CameraConfig.cameraId <= -1);
                    }
                    logoFragment.setSelectedIndex(selectedIndex);
                    // The output URI path is preferred; the crop path is used only when no output
                    // URI exists.
                    logoFragment.setPath(CameraConfig.outputUri != null ? CameraConfig.outputUri
                            .getPath() : CameraConfig.cropPath);
                    logoFragment
                            .setActionCallback(new FragmentLogo.ActionCallback() {
                                @Override
                                public void onAction() {
                                    // Any action in the logo tool clears the flag set when the
                                    // tool started.
                                    isFlagged = false;
                                }
                            });
                    beginTransaction
                            .replace(R.id.flGlfxLayout, logoFragment, keyTag)
                            .commitAllowingStateLoss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The GL view is shown 100 ms after loading ends, and only when a GPU handler exists.
     */
    private void onLoadingFinished() {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }
        Handler handler = gpuHandler;
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showGpuView();
                }
            }, 100L);
        }
    }

    private void showMessage(String title, String detail) {
        labelA.setText(title);
        if (detail != null && !detail.isEmpty()) {
            String text = "(" + detail + ")";
            labelB.setText(text);
            labelB.setVisibility(View.VISIBLE);
        } else {
            labelB.setVisibility(View.GONE);
        }
        // One animator is built lazily and then reused. If it is still running, it is cancelled so
        // that the message restarts from full alpha. Its repeated 1.0 keyframes hold the message
        // visible for most of the one second before it fades out.
        if (animator == null) {
            ViewGroup layout = bannerLayout;
            animator = ObjectAnimator.ofFloat(layout, View.ALPHA, layout.getAlpha(), 1.0f, 1.0f, 1.0f, 0.0f);
            animator.setDuration(1000L);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The view can be released before the animation ends, so the null check guards
                    // the callback.
                    if (bannerLayout != null) {
                        bannerLayout.setVisibility(View.GONE);
                    }
                }
            });
        } else if (animator.isRunning()) {
            animator.cancel();
        }
        bannerLayout.setVisibility(View.VISIBLE);
        animator.start();
    }

    /**
     * This returns true when a usable thumbnail exists. Otherwise it shows an error, recycles and
     * clears the shared thumbnail, and hides the menus, so that a recycled bitmap is never drawn.
     */
    private boolean checkEditBitmap() {
        Bitmap bitmap = CameraConfig.lastThumbnail;
        if (bitmap != null && !bitmap.isRecycled()) {
            return true;
        }
        showToast(true, getString(R.string.edit_image_missing));
        Bitmap current = CameraConfig.lastThumbnail;
        if (current != null && !current.isRecycled()) {
            CameraConfig.lastThumbnail.recycle();
        }
        CameraConfig.lastThumbnail = null;
        if (menuContainer != null) {
            menuContainer.setVisibility(View.INVISIBLE);
        }
        // Only one panel is hidden. adjustPanel3 takes priority whenever it is visible.
        if (adjustPanel3 != null && adjustPanel3.getVisibility() == View.VISIBLE) {
            adjustPanel3.setVisibility(View.GONE);
        } else if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
            adjustPanel.setVisibility(View.GONE);
        }
        return false;
    }

    private void applyPendingNavigation() {
        if (navigationHandled) {
            return;
        }
        Bitmap bitmap = CameraConfig.lastThumbnail;
        // There are two ways to count navigation as ready. One is that the thumbnail, GL view, GPU
        // and image are all loaded. The other is that the bitmap was applied directly while
        // applyOnSave is off. Because && binds tighter than ||, these form two separate
        // alternatives.
        if (bitmap != null && glView != null && gpuLoaded && imageLoaded || !applyOnSave && surfaceReady && imageDataSet) {
            // Once this flag is set, later calls return at the top, so the tag's section opens at
            // most once per fragment.
            navigationHandled = true;
        } else {
            // When nothing is ready yet, the section can still open early, as long as the
            // background is ready and present. That early path does not set navigationHandled, so
            // a later call can run the tag again.
            if (!backgroundReady) {
                return;
            }
            View background = backgroundView;
            if (background == null) {
                return;
            }
            background.setBackgroundColor(-1);
        }
        if (currentTag != null) {
            // The first word of the tag names the editor section to open
            String[] tagParts = currentTag.split(" ");
            if (editMenuLayout != null) {
                editMenuLayout.setVisibility(View.VISIBLE);
            }
            if (toolPanel != null) {
                toolPanel.setVisibility(View.VISIBLE);
            }
            switch (tagParts[0]) {
                case "nav_default_edit":
                    adjustPanel3.setVisibility(View.VISIBLE);
                    animateEditLayout(true);
                    break;
                case "nav_filter":
                    onClickRipple(bottomLabelFifteenth);
                    break;
                case "nav_face_edit":
                    animateBeautyPanel(true, true);
                    onClickRipple(bottomLabelThirteenth);
                    break;
                case "nav_decoration":
                    onClickRipple(bottomLabelSixteenth);
                    break;
                case "nav_body_edit":
                    animateBeautyPanel(true, false);
                    onClickRipple(bodyTab);
                    break;
                default:
                    break;
            }
            if (editMenuLayout != null) {
                editMenuLayout.setVisibility(View.VISIBLE);
            }
            if (toolPanel != null) {
                toolPanel.setVisibility(View.VISIBLE);
            }
            // Tracking failures are swallowed so that analytics can never stop navigation.
            try {
                EventTracker.getInstance(getContext()).trackDetail("Share_edit", "Share", "edit", tagParts[0]);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The list is cleared before parsing. If the JSON is malformed partway, the list keeps only
     * the entries read before the failure.
     */
    private void parseBeautyMenu(JSONObject json) {
        if (beautyMenuNames == null) {
            beautyMenuNames = new ArrayList<>();
        }

        try {
            beautyMenuNames.clear();
            JSONArray jsonArray = json.getJSONArray("beautyMenuMap");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject menuTag = jsonArray.getJSONObject(i);
                beautyMenuNames.add(menuTag.getString("name"));
            }
        } catch (JSONException exception) {
            AppLog.Logger.log("cache parsed 2 " + exception.getLocalizedMessage());
            exception.printStackTrace();
        }
    }

    /**
     * An image smaller than 200 pixels on either side turns the controls flag on. A missing or
     * recycled thumbnail leaves the flag and the controls unchanged.
     */
    private void updateSmallImageFlag() {
        Bitmap bitmap = CameraConfig.lastThumbnail;
        if (bitmap != null && !bitmap.isRecycled()) {
            if (CameraConfig.lastThumbnail.getWidth() < 200 || CameraConfig.lastThumbnail.getHeight() < 200) {
                controlsVisible = true;
            } else {
                controlsVisible = false;
            }
            toggleControls(controlsVisible);
        }
    }

    /**
     * This behaves the same as parseBeautyMenu but reads bodyMenuMap. A parse error can leave the
     * list partially filled.
     */
    private void parseBodyMenu(JSONObject json) {
        if (bodyMenuNames == null) {
            bodyMenuNames = new ArrayList<>();
        }

        try {
            bodyMenuNames.clear();
            JSONArray jsonArray = json.getJSONArray("bodyMenuMap");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject menuTag = jsonArray.getJSONObject(i);
                bodyMenuNames.add(menuTag.getString("name"));
            }
        } catch (JSONException exception) {
            AppLog.Logger.log("cache parsed 2 " + exception.getLocalizedMessage());
            exception.printStackTrace();
        }
    }

    private void showGpuView() {
        if (fromAlbum && glView != null) {
            AppLog.Logger.log("gpuimage visible");
            ((View) glView).setVisibility(View.VISIBLE);
            ((View) glView).setAlpha(1f);
        }
    }

    private void applyBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            // The bitmap is pushed to the GL view only once. imageDataSet is set before the
            // upload, so that re-entrant calls skip it.
            if (surfaceReady && !imageDataSet) {
                AppLog.Logger.log("gpuimage set data imme");
                if (glView != null) {
                    imageDataSet = true;
                    // Only in selection mode is the GPU handler passed along with the image.
                    // Otherwise null is passed.
                    if (CameraConfig.isSelectionMode) {
                        glView.setImageWithParams(bitmap, gpuHandler, new Shader(new BaseFilter()), Rotation.NORMAL, false, false);
                    } else {
                        glView.setImageWithParams(bitmap, null, new Shader(new BaseFilter()), Rotation.NORMAL, false, false);
                    }
                    if (!fromAlbum) {
                        ((View) glView).setAlpha(1f);
                        ((View) glView).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_preview));
                    }
                }

                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
            }

            // The views are rotated to match the current progress, truncated to an int, even when
            // no upload happened on this call.
            rotateAllViews((int) currentProgress, false);

            if (!applyOnSave) {
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.INVISIBLE);
                }
            }
            applyPendingNavigation();
        } else {
            detachFragment();
        }
    }

    private void showGuideVideo(int videoResId, int textResId) {
        // Nothing happens unless both resource ids are set, meaning not -1, and the guide views
        // exist.
        if (videoResId != -1 && textResId != -1 && videoGuideLayout != null && videoView != null && statusText2 != null) {
            ViewGroup group = (ConstraintLayout) rootView.findViewById(R.id.ly_guide_video);
            if (group != null) {
                group.setVisibility(View.VISIBLE);
            }
            videoGuideLayout.setVisibility(View.VISIBLE);
            videoGuideLayout.bringToFront();
            Uri uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + videoResId);
            videoView.setVideoURI(uri);
            videoView.requestFocus();
            // MEDIA_INFO_VIDEO_RENDERING_START needs API 17. On older devices the placeholder is
            // never hidden by this listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Hide the placeholder once the first video frame is shown
                videoView.setOnInfoListener((player, what, extra) -> {
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        View placeholder = rootView.findViewById(R.id.bg_video);
                        if (placeholder != null) {
                            placeholder.setVisibility(View.GONE);
                        }
                        return true;
                    }
                    return false;
                });
            }
            // The guide video loops until it is stopped elsewhere.
            videoView.setOnPreparedListener(player -> player.setLooping(true));
            videoView.start();
            statusText2.setText(textResId);
        }
    }

    /**
     * Scales the bitmap down when it exceeds the texture size limit.
     */
    private Bitmap resizeBitmapToLimit(Bitmap b) {
        // A null input passes straight through as null.
        if (b == null) {
            return null;
        }

        int thresh = BaseConfig.textureLevel;
        // A texture level of zero means no limit was set, so 3000 is used in its place.
        if (thresh == 0) {
            thresh = 3000;
        }

        int w = b.getWidth();
        int h = b.getHeight();

        // A bitmap that fits on both sides is returned as the same object, unchanged and not
        // recycled.
        if (w <= thresh && h <= thresh) {
            return b;
        }

        // Past the limit the image is shrunk so its longer side lands at 0.703125 of the limit,
        // not at the limit itself. With the 3000 fallback that target is 2109: a 4000x3000 bitmap
        // gets ratio 2109/4000, about 0.527, giving 2109x1581.
        int targetThresh = (int) (thresh * 0.703125f);
        float ratio;
        // The ratio is taken from the longer side, so both sides end at or below the target.
        if (w >= h) {
            ratio = (float) targetThresh / (float) w;
        } else {
            ratio = (float) targetThresh / (float) h;
        }
        float afterW = w * ratio;
        float afterH = h * ratio;

        AppLog.Logger.log("GGGG checkNResizeBitmap resized bitmap before " + w + " " + h + " after : " + afterW + " " + afterH);

        // The pixels are handed to the native library first, and only then is the source bitmap
        // recycled. Reordering these lines would hand recycled pixels to the library. Callers must
        // not touch the bitmap they passed in once it has been resized, because it is recycled
        // here.
        ImageNativeLibrary il = new ImageNativeLibrary(b);
        b.recycle();
        MemoryLogger.logMemory();
        // Target dimensions are rounded down to even values
        int scaledW = (int) afterW;
        int scaledH = (int) afterH;
        // An odd dimension is reduced by one, so 1581 becomes 1580. Both output sides are
        // therefore even.
        il.scale(scaledW % 2 == 1 ? scaledW - 1 : scaledW, scaledH % 2 == 1 ? scaledH - 1 : scaledH,
                ImageNativeLibrary.ScaleMode.BilinearInterpolation);
        Bitmap result = il.takeBitmap();
        AppLog.Logger.log("GGGG checkNResizeBitmap resized bitmap result " + (result != null));

        return result;
    }

    private void animateFilterPanel(boolean show) {
        // Under either config flag, the toolbar is left exactly as it is.
        if (CameraConfig.defaultFlag | CameraConfig.premiumFlag) return;
        if (show) {
            AppLog.Logger.log("robin filter isShow : " + show);
            toolbarLayout.setVisibility(View.VISIBLE);
            toolbarLayout.clearAnimation();
            // Alpha is reset before the fade, so an interrupted earlier fade never leaves the
            // toolbar at a partial alpha.
            toolbarLayout.setAlpha(0.0f);
            toolbarLayout.animate().alpha(1.0f).setDuration(300).setListener(null).start();
        } else {
            AppLog.Logger.log("robin filter isShow : " + show);
            toolbarLayout.clearAnimation();
            toolbarLayout.setAlpha(1.0f);
            // The toolbar is only set to GONE after the fade-out, so it stays touchable while
            // fading.
            toolbarLayout.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (toolbarLayout != null) {
                        toolbarLayout.setVisibility(View.GONE);
                    }
                }
            }).start();
        }
    }

    private void dispatchNavigationCode(int index) {
        // While one navigation action is in progress, every further code is dropped until the flag
        // is cleared elsewhere.
        if (actionInProgress) {
            return;
        }
        switch (index) {
            case 200:
                actionInProgress = true;
                openFilter();
                showEditBars();
                break;
            case 100:
                actionInProgress = true;
                onClickView(bottomLabelThirteenth);
                showEditBars();
                break;
            case 101:
                // The tool opens directly only when the adjust panel is already showing. Otherwise
                // the code opens the face or body tab first, and it does not set actionInProgress,
                // so the same code can be sent again.
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    openFaceLift();
                } else {
                    onClickView(bottomLabelThirteenth);
                }
                showEditBars();
                break;
            case 102:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    startBlemish();
                } else {
                    onClickView(bottomLabelThirteenth);
                }
                showEditBars();
                break;
            case 103:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    showSpring();
                } else {
                    onClickView(bodyTab);
                }
                showEditBars();
                break;
            case 104:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    showPelvis();
                } else {
                    onClickView(bodyTab);
                }
                showEditBars();
                break;
            case 105:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    openFemaleBreast();
                } else {
                    onClickView(bodyTab);
                }
                showEditBars();
                break;
            case 106:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    showWaist();
                } else {
                    onClickView(bodyTab);
                }
                showEditBars();
                break;
            case 107:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    AppLog.Logger.log("NAVI_BEAUTY_SOFTENING enterSkinSmooth");
                    actionInProgress = true;
                    enterSkinSmooth();
                } else {
                    AppLog.Logger.log("NAVI_BEAUTY_SOFTENING onClickView");
                    onClickView(bottomLabelThirteenth);
                }
                showEditBars();
                break;
            case 108:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    // Code 108 opens the same tool as 101, but it also marks beauty as pending.
                    beautyPending = true;
                    openFaceLift();
                } else {
                    onClickView(bottomLabelThirteenth);
                }
                showEditBars();
                break;
            case 109:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    showFemaleAbsGuide();
                } else {
                    onClickView(bodyTab);
                }
                showEditBars();
                break;
            case 110:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    showNose();
                } else {
                    onClickView(bottomLabelThirteenth);
                }
                showEditBars();
                break;
            case 111:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    enterWhitening();
                } else {
                    onClickView(bottomLabelThirteenth);
                }
                showEditBars();
                break;
            case 112:
                actionInProgress = true;
                onClickView(bodyTab);
                showEditBars();
                break;
            case 113:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    openMaleAbs();
                } else {
                    onClickView(bodyTab);
                }
                showEditBars();
                break;
            case 114:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    showChestGuide();
                } else {
                    onClickView(bodyTab);
                }
                showEditBars();
                break;
            case 115:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    showSkinTone("frag_skintone");
                } else {
                    onClickView(bodyTab);
                }
                showEditBars();
                break;
            case 116:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    showSkinTone("frag_white_skintone");
                } else {
                    onClickView(bodyTab);
                }
                showEditBars();
                break;
            default:
                break;
        }
    }

    private void fadeTextView(boolean show) {
        if (hintText2 == null) {
            return;
        }
        // A fade is skipped when the view is already in the target state, which avoids restarting
        // a running fade.
        if (show) {
            if (hintText2.getVisibility() == View.VISIBLE) {
                return;
            }
        } else {
            if (hintText2.getVisibility() != View.VISIBLE) {
                return;
            }
        }
        hintText2.clearAnimation();
        // The view is made visible first so that the fade-out is actually seen, and it only
        // becomes GONE at the end.
        hintText2.setVisibility(View.VISIBLE);
        hintText2.setAlpha(1.0f);
        ObjectAnimator fade;
        if (show) {
            fade = ObjectAnimator.ofFloat(hintText2, View.ALPHA, 0f, 1.0f);
        } else {
            fade = ObjectAnimator.ofFloat(hintText2, View.ALPHA, 1.0f, 0f);
        }
        fade.setDuration(250);
        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!show) {
                    hintText2.setVisibility(View.GONE);
                }
            }
        });
        fade.start();
    }

    /**
     * This stops both frame animations if they are running. A background that is not an
     * AnimationDrawable throws ClassCastException, which is caught and logged here.
     */
    private void pauseEditing() {
        try {
            if (animViewStart != null) {
                AnimationDrawable frames = (AnimationDrawable) animViewStart.getBackground();
                if (frames != null && frames.isRunning()) {
                    frames.stop();
                }
            }
            if (animViewStop != null) {
                AnimationDrawable frames = (AnimationDrawable) animViewStop.getBackground();
                if (frames != null && frames.isRunning()) {
                    frames.stop();
                }
            }
        } catch (Exception e) {
            try {
                AppLog.Logger.log("morgan landing error : " + e.toString());
                e.printStackTrace();
            } catch (Exception innerException) {
                innerException.printStackTrace();
            }
        }
    }

	/**
	 * Removes every open tool fragment. The filter fragment is detached rather than removed, and
	 * its adjust controls are hidden first.
	 */
	private void removeFragments() {
		if (getNoseFragment() != null) {
			getNoseFragment().remove();
		}

		if (getRotateFragment() != null) {
			getRotateFragment().remove();
		}

		// The adjust fragment is the only one held in a field, so its reference is cleared here to
		// keep it from being reused after removal.
		if (adjustFragment != null && !adjustFragment.isDetached()) {
			adjustFragment.remove();
			adjustFragment = null;
		}

		if (findBlurFragment() != null) {
			findBlurFragment().remove();
		}

		if (findCropFragment() != null) {
			findCropFragment().remove();
		}

		if (getDarkCircleFragment() != null) {
			getDarkCircleFragment().remove();
		}

		if (getEyeFragment() != null) {
			getEyeFragment().remove();
		}

		if (getFaceLiftFragment() != null) {
			getFaceLiftFragment().remove();
		}

		if (getMosaicFragment() != null) {
			getMosaicFragment().remove();
		}

		if (findAutoBeautyFragment() != null) {
			findAutoBeautyFragment().remove();
		}

		if (getSmileFragment() != null) {
			getSmileFragment().remove();
		}

		if (getWaistFragment() != null) {
			getWaistFragment().remove();
		}

		if (getPelvisFragment() != null) {
			getPelvisFragment().remove();
		}

		if (getSpringFragment() != null) {
			getSpringFragment().remove();
		}

		if (getTiltFragment() != null) {
			getTiltFragment().remove();
		}

		if (findFilterFragment() != null) {
			setAdjustControlsVisible(false);
			findFilterFragment().detachFragment();
		}
	}

	/**
	 * Shows the save or keep-editing snackbar. It does nothing while the beauty fragment is locked
	 * or the GPU flag is set. When the edit source is on secondary storage, the snackbar cannot be
	 * cancelled.
	 */
	private void showSaveSnackbar(boolean showAd) {
		boolean onSecondaryStorage;
		if (beautyFragment == null || !beautyFragment.isLocked()) {
			if (gpuReady) return;

			String cropPath = CameraConfig.cropPath;
			// Whether the image lies on secondary storage
			if (cropPath != null && !cropPath.isEmpty() && !StorageUtils.getSecondaryStoragePath(getActivity()).isEmpty() && CameraConfig.cropPath.contains(StorageUtils.getSecondaryStoragePath(getActivity()))) {
				onSecondaryStorage = true;
			} else {
				onSecondaryStorage = false;
			}

			if (((NaturalActivity) getActivity()).getSnackbarFragment() != null) {
				((NaturalActivity) getActivity()).setAdShowing(showAd);
			}

			CandySnackbarFragment snackbarFragment = CandySnackbarFragment.newInstance(false,
					getString(R.string.label_check_edit).replace(".", "").replace(",", ""),
					getString(R.string.save),
					getString(R.string.edit), new CandySnackbarFragment.CandySnackbarListener() {

				@Override
				public void onAction() {
					// The flag is assigned just before it is tested, so confirming always reloads
					// the editor and cancelling always restarts the image load.
					saveConfirmed = true;
					if (saveConfirmed) {
						reloadEditor();
					} else {
						startImageLoad();
					}

					autoSaveOnExit = false;
					CameraConfig.gridEnabled = true;
					((NaturalActivity) getActivity()).getSnackbarFragment().onBackPressed();

				}

				@Override
				public void onCanceled() {
					saveConfirmed = false;
					if (saveConfirmed) {
						reloadEditor();
					} else {
						startImageLoad();
					}

					autoSaveOnExit = false;
					CameraConfig.gridEnabled = true;
					saveConfirmed = false;
					((NaturalActivity) getActivity()).getSnackbarFragment().onBackPressed();

				}
				@Override
				public void onDismissed() { } });

			if (onSecondaryStorage) {
				snackbarFragment.setCancelable(false);
			}

			// This commit allows state loss, so the snackbar can be attached even after the
			// activity has saved its state.
			getActivity().getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.snackbarBottom, snackbarFragment, CandySnackbarFragment.TAG)
					.commitAllowingStateLoss();
		}
	}

	private void clearEditDraw() {
		if (drawView != null) {
			drawView.clearEditedImg();
			drawView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Slides a panel in or out over 250 ms. Showing it also switches to the EDIT state and
	 * preselects a default tool for the beauty and skin panels. Hiding the filter panel detaches
	 * the filter fragment only once the slide-out ends.
	 */
	private void animatePanel(boolean show, final View view) {
		if (view == null) {
			return;
		}
		if (show) {
			AnimationFactory.AnimationBuilder builder = AnimationFactory.create(AnimationType.SlideInUp);
			builder.setDuration(250);
			builder.setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

					view.setVisibility(View.VISIBLE);

					if (view == beautyPanel) {
						onPositionChanged("Whitening", R.raw.guide_whitening, R.string.whitening);
					} else if (view == panel3Layout) {
						onPositionChanged("SmoothSkin", R.raw.guide_softening, R.string.smooth_skin);
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Visibility is set again at the end because the start callback may be skipped
					// when the animation is cancelled.
					view.setVisibility(View.VISIBLE);
					if (currentTag != null) {
						view.setBackgroundColor(Color.WHITE);
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
			builder.start(view);
			setEditState(EditFragment.EditState.EDIT);
		} else {
			AnimationFactory.AnimationBuilder builder = AnimationFactory.create(AnimationType.SlideOutDown);
			builder.setDuration(250);
			builder.setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (view.getId() == R.id.filter_unit_layout) {
						if (findFilterFragment() != null) {
							setAdjustControlsVisible(false);
							findFilterFragment().detachFragment();
						}
					}

					view.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			});
			builder.start(view);
		}
	}

	/**
	 * Runs once, guarded by isFirstRun. It fades the menu and bottom bar from 0.1 to full alpha
	 * while animating the tool panel height, all over 250 ms.
	 */
	private void startEntryAnimation() {
		if (isFirstRun) {
			return;
		}

		isFirstRun = true;
		if (glView != null) {
			rotateAllViews((int) currentProgress, false);
		}

		if (contentView != null) {
			contentView.setVisibility(View.VISIBLE);
		}

		if (overlayView != null) {
			overlayView.setVisibility(View.INVISIBLE);
		}

		if (editMenuLayout != null && bottomBar != null) {
			editMenuLayout.clearAnimation();
			bottomBar.clearAnimation();

			ObjectAnimator buttonAlpha = ObjectAnimator.ofFloat(editMenuLayout, View.ALPHA, 0.1f, 1.0f);
			ObjectAnimator bottomAlpha = ObjectAnimator.ofFloat(bottomBar, View.ALPHA, 0.1f, 1.0f);
			// The tool panel height animates from half of pixelHeight to the orientation value,
			// both read from HtmlHelper.
			final ValueAnimator valueAnimator = ValueAnimator.ofFloat((HtmlHelper.pixelHeight / 2), HtmlHelper.orientation);
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (float) animation.getAnimatedValue();

					if (toolPanel != null) {
						ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) toolPanel.getLayoutParams();
						layoutParams.height = (int) value;
						toolPanel.setLayoutParams(layoutParams);
					}
				}
			});

			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.setDuration(250);
			animatorSet.playTogether(buttonAlpha, bottomAlpha, valueAnimator);
			animatorSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					// Listeners are removed before the end handler runs so it cannot fire twice.
					animation.removeAllListeners();
					onEntryAnimationEnd();
				}
			});
			animatorSet.start();
		}

	}

	/**
	 * Resets the preview to a plain BaseFilter shader, dropping any out-focus effect.
	 */
	private void removeOutfocusingFilter() {
		if (glView != null) {
			Shader outFocus = new Shader(new BaseFilter());
			glView.setShader(outFocus);
			AppLog.Logger.debug("removeEditOutfocusingFilter group size ");
		}
	}

	/**
	 * Decodes the current edit source into C.lastThumbnail. It reads cropPath when set
	 * and otherwise outputUri. Returns false when the task reports cancellation or any exception
	 * is thrown, and true once a bitmap has been stored. The previous thumbnail is recycled first,
	 * so on a false return lastThumbnail points at a recycled bitmap.
	 */
	private boolean loadEditImage(DisposableObserver<Boolean> task) {
		try {

			if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
				CameraConfig.lastThumbnail.recycle();
			}

			AppLog.Logger.debug("setEditImgFromUri pre : " + CameraConfig.outputUri + " " + CameraConfig.cropPath);
			Bitmap b;
			InputStream is;
			if (CameraConfig.cropPath != null) {
				is = new FileInputStream(CameraConfig.cropPath);
			} else {
				is = getActivity().getContentResolver().openInputStream(CameraConfig.outputUri);
			}
			// Cancellation is checked between the expensive steps so a stale load stops early and
			// closes or recycles what it holds.
			if (task != null && task.isDisposed()) {
				if (is != null) {
					is.close();
				}
				return false;
			}
			// The first pass decodes bounds only, so no pixels are allocated. The stream is
			// consumed by this pass and has to be reopened for the real decode.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			b = BitmapFactory.decodeStream(is, null, options);
			if (is != null) {
				is.close();
			}
			AppLog.Logger.debug("setEditImgFromUri pre : " + options.outWidth + " " + options.outHeight + " " + BaseConfig.textureLevel);
			if (CameraConfig.cropPath != null) {
				is = new FileInputStream(CameraConfig.cropPath);
			} else {
				is = getActivity().getContentResolver().openInputStream(CameraConfig.outputUri);
			}
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inMutable = true;
			decodeOptions.inPreferQualityOverSpeed = true;
			// A texture level of zero means it was never set. In that case 4000 is used as the
			// limit.
			int maximumTextureSize = BaseConfig.textureLevel;
			if (maximumTextureSize == 0) {
				maximumTextureSize = 4000;
			}
			// An image at or above the limit on either side is decoded at half size. For example,
			// 4032x3024 with a limit of 4000 decodes to 2016x1512. Only a factor of 2 is ever
			// applied, so an image above twice the limit still exceeds it here.
			if (options.outWidth >= maximumTextureSize || options.outHeight >= maximumTextureSize) {
				AppLog.Logger.debug("setEditImgFromUri sampling 2 : " + options.outWidth + " " + options.outHeight + " " + BaseConfig.textureLevel);
				decodeOptions.inSampleSize = 2;
			}
			Bitmap decoded = BitmapFactory.decodeStream(is, null, decodeOptions);
			if (is != null) {
				is.close();
			}
			if (task != null && task.isDisposed()) {
				if (decoded != null && !decoded.isRecycled()) {
					decoded.recycle();
				}
				return false;
			}
			b = resizeBitmapToLimit(decoded);
			// Odd dimensions are trimmed down by one pixel so both sides are even. For example,
			// 2015x1511 becomes 2014x1510. The scale is non-filtered.
			if (b.getWidth() % 2 != 0 || b.getHeight() % 2 != 0) {
				AppLog.Logger.debug("setEditImgFromUri size % 2 is not , resizing");
				b = Bitmap.createScaledBitmap(b, b.getWidth() - (b.getWidth() % 2), b.getHeight() - (b.getHeight() % 2), false);
			}

			// On a late cancellation both the decoded and the derived bitmap are recycled, since
			// either may be the one that was kept.
			if (task != null && task.isDisposed()) {

				if (decoded != null && !decoded.isRecycled())
					decoded.recycle();

				if (b != null && !b.isRecycled())
					b.recycle();

				MemoryLogger.logMemory();
				return false;
			}

			try {
				AppLog.Logger.debug("setEditImgFromUri post : " + b.getWidth() + " " + b.getHeight());
				ExifInterface exif;
				if (CameraConfig.cropPath != null) {
					exif = new ExifInterface(CameraConfig.cropPath);
				} else {
					// A content Uri has no file path, so the EXIF is read from its stream.
					try (InputStream exifStream = getActivity().getContentResolver().openInputStream(CameraConfig.outputUri)) {
						exif = new ExifInterface(exifStream);
					}
				}

				// Only 90, 180 and 270 cause a rotation. Zero keeps the bitmap as is. Any other
				// value still goes through the native copy, unrotated.
				int orientation = getExifRotation(exif);
				if (orientation == 0) {
					CameraConfig.lastThumbnail = b;
					return true;
				}

				ImageNativeLibrary newBitmap = new ImageNativeLibrary(b);

				// The native library holds its own copy of the pixels, so the Java bitmap is freed
				// before rotating. This keeps two full-size copies from being live at once.
				b.recycle();

				MemoryLogger.logMemory();

				if (orientation == 90) {
					newBitmap.rotateCw90();
				} else if (orientation == 180) {
					newBitmap.rotate180();

				} else if (orientation == 270) {
					newBitmap.rotateCcw90();
				}

				CameraConfig.lastThumbnail = newBitmap.takeBitmap();

			} catch (IOException e) {
				CameraConfig.lastThumbnail = b;
				e.printStackTrace();
			}

			return true;

		} catch (Exception ex) {
			AppLog.Logger.debug("setEditImgFromUri error :" + ex.getLocalizedMessage() + " ");
			ex.printStackTrace();
		}

		return false;
	}

	private void onOkClicked() {
		AppLog.Logger.debug("robin click Ok imgBitmap " + CameraConfig.lastThumbnail);
		if (stickerFragment != null)
			stickerFragment.setPackPanelShown(false);
		if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
			applyEdit();
		}
	}

	/**
	 * Deferred work runs only after the entry animation, because the layout is settled by then.
	 * This covers the premium auto-click and any edit result queued while moving.
	 */
	private void onEntryAnimationEnd() {
		if (contentView != null) {
			contentView.clearAnimation();
		}

		if (editMenuLayout != null) {
			editMenuLayout.clearAnimation();
		}

		if (CameraConfig.isPremium) {
			onClickView(bottomLabelFifteenth);
		}

		if (isMoving) {
			onEditResult(overlayUri, isSeeking);
			isMoving = false;
			overlayUri = null;
		}

		if (closeListener != null) {
			closeListener.onDone();
		}

		animating = false;
	}

	/**
	 * Resets the preview to a plain BaseFilter shader, dropping the skin-smoothing effect.
	 */
	private void removeSkinSmoothFilter() {
		if (glView != null) {
			Shader outFocus = new Shader(new BaseFilter());
			glView.setShader(outFocus);

			AppLog.Logger.debug("removeEditSkinSmoothFilter group size ");
		}
	}

	private void reloadEditedBitmapNow() {
		reloadEditedBitmap(true);
	}

	/**
	 * Saving is skipped when no live thumbnail exists. On API 30 and above the save runs directly.
	 * Below that, a snackbar asks first, and the event tag depends on where the image came from.
	 */
	private void onSaveClicked() {
		if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
			if (gpuReady) return;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				sendSaveEvent("edit");
				requestSave();
			} else {
				if (fromAlbum) {
					sendSaveEvent("edit");
					showSaveSnackbar(false);
				} else {
					if (CameraConfig.faceDetectEnabled) {
						if (CameraConfig.isRecording) {
							sendSaveEvent("orion");
						} else if (CameraConfig.beautyEnabled) {
							sendSaveEvent("vela");
						} else {
							sendSaveEvent("etc");
						}

						showSaveSnackbar(false);
					} else {
						sendSaveEvent("shot");
						showSaveSnackbar(false);
					}
				}
			}
		}

	}

    /** OK with no tool open: the tool menus close and an edit state without changes ends. */
    private void exitEditMode() {
        setEditMenuVisible(false);
        if (saveState == EditFragment.EditState.EDIT) {
            setEditState(EditFragment.EditState.SAVED);
        }
    }

    /** Leaves the editor, asking first while an applied edit is not saved. */
    private void handleClose(boolean isDestroy) {
        if (saveState == EditFragment.EditState.NEED_SAVE) {
            showExitDialog(isDestroy);
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /** Shares the picture through the system chooser; an unsaved edit is saved and then shared. */
    private void handleAction() {
        sharePackage = "...";
        if (saveState == EditFragment.EditState.NEED_SAVE || currentUri == null) {
            needShareIn = true;
            onSaveClicked();
        } else {
            shareImage();
        }
    }


    /**
     * Sizes the bottom bars from the screen width, so it needs configStore, the tool panels and
     * the menu and option views to exist already.
     */
    private void applyLayoutPadding() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        // On a 1080 px wide screen this is 1080 / 6.45 ≈ 167.4 before configStore.scale, then
        // truncated to int.
        int bottomLabelWidth = (int) configStore.scaleJpPx(screenWidth / 6.45F);
        int verticalSpacing = (int) configStore.getScaledDimension(R.dimen.edit_label_spacing);
        int paddingStart = (int) configStore.getScaledDimension(R.dimen.edit_padding_start);
        int paddingEnd = (int) configStore.getScaledDimension(R.dimen.edit_padding_end);
        int sidePadding = (int) configStore.getScaledDimension(R.dimen.edit_side_padding);
        int bottomMargin = (int) configStore.getScaledDimension(R.dimen.edit_bottom_margin);
        bottomToolsLayout.setPadding(paddingStart, bottomToolsLayout.getPaddingTop(), paddingEnd, bottomToolsLayout.getPaddingBottom());
        // The bar's total width is the label width plus both horizontal paddings, so the label
        // keeps its full width inside the padding set just above.
        DisplayHelper.setViewWidth(bottomLabelWidth + paddingStart + paddingEnd, bottomToolsLayout);
        // Only large screens resize the animation views and pad the tool and effect tabs; other
        // screens keep their layout sizes.
        if (configStore.isLargeScreen()) {
            int animSize = (int) configStore.getScaledDimension(R.dimen.edit_anim_size);
            DisplayHelper.setViewSize(animSize, animSize, animViewStart);
            // The animation views are null-checked before their margins are set, and the margin
            // cast expects ConstraintLayout parameters.
            if (animViewStart != null) {
                ((ConstraintLayout.LayoutParams) animViewStart.getLayoutParams()).bottomMargin = bottomMargin;
            }
            DisplayHelper.setViewSize(animSize, animSize, animViewStop);
            View toolTab = toolScroll.findViewById(R.id.layout_beauty_bottom_scroll_wrapper);
            toolTab.setPadding(sidePadding, toolTab.getPaddingTop(), sidePadding, toolTab.getPaddingBottom());
            View effectTab = effectScrollView.findViewById(R.id.layout_body_bottom_scroll_wrapper);
            effectTab.setPadding(sidePadding, effectTab.getPaddingTop(), sidePadding, effectTab.getPaddingBottom());
            if (animViewStop != null) {
                ((ConstraintLayout.LayoutParams) animViewStop.getLayoutParams()).bottomMargin = bottomMargin;
            }
            View adjustView = adjustPanel.findViewById(R.id.v_shadow_beauty_left);
            DisplayHelper.setViewWidthAll((int) configStore.getScaledDimension(R.dimen.edit_adjust_width), adjustView);
        }
        configStore.applyPadding(verticalSpacing, LayoutHelper.PaddingMode.MARGIN_TOP_AND_BOTTOM, -2.0F, bottomLabelFifteenth, bottomLabelTwelfth, bottomLabelThirteenth, bodyTab, bottomLabelSixteenth);
        // All seven menu items get the same width, for example 1080 / 5.75 ≈ 187.8 before scaling.
        DisplayHelper.setViewWidthAll((int) configStore.scaleJpPx(screenWidth / 5.75F), labelC, centerLabel, labelL, labelF, labelM, labelJ, labelQ);
        configStore.applyPadding(verticalSpacing, LayoutHelper.PaddingMode.MARGIN_TOP_AND_BOTTOM, -2.0F, labelC, centerLabel, labelL, labelF, labelM, labelJ, labelQ);
        // Only the first child of the scroll view is walked, and only its ScaleTextView children
        // get the vertical padding; other views keep theirs.
        for (int i = 0; i < ((ViewGroup) beautyScroll.getChildAt(0)).getChildCount(); i++) {
            View child = ((ViewGroup) beautyScroll.getChildAt(0)).getChildAt(i);
            if (child != null && child instanceof ScaleTextView) {
                child.setPadding(child.getPaddingLeft(), verticalSpacing, child.getPaddingRight(), verticalSpacing);
            }
        }
        labelC.setPadding(labelC.getPaddingLeft(), verticalSpacing, labelC.getPaddingRight(), verticalSpacing);
        centerLabel.setPadding(centerLabel.getPaddingLeft(), verticalSpacing, centerLabel.getPaddingRight(), verticalSpacing);

        labelL.setPadding(labelL.getPaddingLeft(), verticalSpacing, labelL.getPaddingRight(), verticalSpacing);
        labelF.setPadding(labelF.getPaddingLeft(), verticalSpacing, labelF.getPaddingRight(), verticalSpacing);
        labelM.setPadding(labelM.getPaddingLeft(), verticalSpacing, labelM.getPaddingRight(), verticalSpacing);
        labelJ.setPadding(labelJ.getPaddingLeft(), verticalSpacing, labelJ.getPaddingRight(), verticalSpacing);
        labelQ.setPadding(labelQ.getPaddingLeft(), verticalSpacing, labelQ.getPaddingRight(), verticalSpacing);
        // The side padding on both edges is taken off before dividing. With a width of 1080 and a
        // side padding of 40, that is 1000 / 6.25 = 160 per option before scaling.
        DisplayHelper.setViewWidthAll((int) configStore.scaleJpPx((screenWidth - 2 * sidePadding) / 6.25F), menuText7, menuText5, menuText9, bottomLabel, bottomLabelFirst, bulgeEyeTab, autoBeautyTab, bottomLabelSecond, menuText15, bottomLabelEleventh, bottomLabelFourth, bottomLabelFifth, bottomLabelSixth, bottomLabelSeventh, bottomLabelEighth, bottomLabelNinth, bottomLabelTenth, skinToneTab, hintLabel, femaleAbsTabAlt);
        configStore.applyPadding(verticalSpacing, LayoutHelper.PaddingMode.MARGIN_TOP_AND_BOTTOM, -2.0F, menuText7, menuText5, menuText9, bottomLabel, bottomLabelFirst, bulgeEyeTab, autoBeautyTab, bottomLabelSecond, menuText15, bottomLabelEleventh, bottomLabelFourth, bottomLabelFifth, bottomLabelSixth, hintLabel, femaleAbsTabAlt, bottomLabelNinth, bottomLabelEighth, bottomLabelSeventh, bottomLabelTenth, skinToneTab);
        for (int i = 0; i < ((ViewGroup) toolScroll.getChildAt(0)).getChildCount(); i++) {
            View child = ((ViewGroup) toolScroll.getChildAt(0)).getChildAt(i);
            if (child != null && child instanceof ScaleTextView) {
                child.setPadding(child.getPaddingLeft(), verticalSpacing, child.getPaddingRight(), verticalSpacing);
            }
        }
        for (int i = 0; i < ((ViewGroup) effectScrollView.getChildAt(0)).getChildCount(); i++) {
            View child = ((ViewGroup) effectScrollView.getChildAt(0)).getChildAt(i);
            if (child != null && child instanceof ScaleTextView) {
                child.setPadding(child.getPaddingLeft(), verticalSpacing, child.getPaddingRight(), verticalSpacing);
            }
        }
    }

    /**
     * Puts a plain BaseFilter shader back on the preview and drops the whitening filter reference.
     * Does nothing when there is no preview view.
     */
    private void removeWhiteningFilter() {
        if (glView != null) {
            glView.setShader(new Shader(new BaseFilter()));
            whiteningFilter = null;
            AppLog.Logger.log("removeEditWhitenningFilter");
        }
    }

    /**
     * Captures the full edited bitmap from the last thumbnail with a copy of the current shader.
     * Later shader changes on the preview therefore do not affect this capture.
     */
    private void reloadEditedBitmap(final boolean shouldConfirmSave) {
        if (glView == null) return;
        if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
        imageSaver.captureFullBitmap(
                CameraConfig.lastThumbnail,
                new ImageSaver.BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap bitmap) {
                        // A null or recycled result is ignored, and the previous thumbnail is left
                        // untouched.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            // The old thumbnail is recycled only after a usable replacement
                            // exists, so C.lastThumbnail always points at a live bitmap
                            // here.
                            if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                                CameraConfig.lastThumbnail.recycle();
                            }
                            CameraConfig.lastThumbnail = bitmap;
                            imageSaver.trackBitmap(bitmap);
                            // The new bitmap already has the edits baked in, so the preview gets a
                            // plain BaseFilter shader to avoid applying the edits twice.
                            glView.setImageWithShader(bitmap, new Shader(new BaseFilter()));
                            MemoryLogger.logMemory();
                            // Either go straight on to the save confirmation or hand touch
                            // feedback back to the user.
                            if (shouldConfirmSave) {
                                confirmSave();
                            } else {
                                setRippleEnabled(true);
                            }
                            if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                                loadingBar.setVisibility(View.GONE);
                            }
                        }
                    }
                },
                glView.getShader().clone());
    }

    /**
     * Returns the input unchanged below Android N. From N on, it rewrites it as a FileProvider URI
     * under "<package>.provider".
     */
    private Uri toShareableUri(Uri outputUri) {
        // From Android N on, shared files are handed out as FileProvider content URIs
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            boolean isSdFile = outputUri.toString().contains(StorageUtils.getSecondaryStoragePath(getActivity()));
            AppLog.Logger.log("rowan Nougat file share, is from Sd ? " + isSdFile);
            if (isSdFile) { // files on secondary storage are copied into the cache and shared from there

                // Only a ".png" ending keeps PNG; every other file is shared with a ".jpg" suffix.
                String suffix = outputUri.toString().endsWith(".png") ? ".png" : ".jpg";
                if (copySharedPicture(getActivity(), outputUri, suffix)) {
                    // The cache copy always has the same name, "sharedPicture" plus the suffix, so
                    // each share replaces the previous copy. On a failed copy, the original URI is
                    // returned.
                    outputUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(getActivity().getCacheDir(), "/sharedPicture" + suffix));
                } else {
                    AppLog.Logger.log("rowan fail to create file");
                }
            } else {
                String[] splitPath = outputUri.toString().split(java.util.regex.Pattern.quote(Environment.getExternalStorageDirectory().toString()));
                if (splitPath != null && splitPath.length > 0) {
                    outputUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(Environment.getExternalStorageDirectory(), splitPath[splitPath.length - 1]));
                } else {
                    AppLog.Logger.log("rowan fail to make content uri");
                }
            }
            AppLog.Logger.log("rowan converted uri : " + outputUri);
        }
        return outputUri;
    }

    private void setupViews(View contentRoot) {
        // Without an activity, preferences, the saver and resources cannot be reached, so setup
        // stops before any view is bound and every view field stays null.
        if (getActivity() == null) {
            AppLog.Logger.log("start get acitivity is null");
            return;
        }
        AppLog.Logger.log("start");
        prefs = getActivity().getSharedPreferences(HtmlHelper.sourceTitle, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // The saver and the preview share gpuHandler, so saving and rendering go through the same
        // handler.
        imageSaver = ImageSaver.create(getActivity(), gpuHandler);

        contentView = contentRoot;
        layout_toast = contentView.findViewById(R.id.layout_toast);
        bannerLayout = contentView.findViewById(R.id.banner_layout);
        greetingLayout = contentView.findViewById(R.id.greeting_layout);

        greetingText = contentView.findViewById(R.id.greeting_text);
        greetingText.setTypeface(FontLoader.getUltraLight(getContext()));
        captionText = contentView.findViewById(R.id.caption_text);
        captionText.setTypeface(FontLoader.getUltraLight(getContext()));
        labelA = contentView.findViewById(R.id.label_a);
        labelA.setTypeface(FontLoader.getUltraLight(getContext()));
        labelB = contentView.findViewById(R.id.label_b);
        labelB.setTypeface(FontLoader.getUltraLight(getContext()));

        loadingBar = contentView.findViewById(R.id.loading_progress);
        loadingBar.setVisibility(View.GONE);

        rootView = contentView.findViewById(R.id.root);
        adjustPanel = contentView.findViewById(R.id.bottom_panel);
        // The preview starts visible but fully transparent with a white clear colour, so it can
        // lay out and receive GPU work before it is shown. The album touch handler treats alpha
        // 1.0 as the preview being shown.
        glView = (GLTextureBase) contentView.findViewById(R.id.image_preview);
        ((GLTextureBase) glView).setBackgroundColor(1f, 1f, 1f);
        ((View) glView).setVisibility(View.VISIBLE);
        ((View) glView).setAlpha(0.0f);
        ((GLTextureBase) glView).setHandler(gpuHandler);

        backgroundView = contentView.findViewById(R.id.popup_background);
        backgroundView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are ignored while loading is in progress, and false lets them pass
                // through.
                if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE)
                    return false;
                try {
                    // The gesture detector always gets the event first. Its result is kept only in
                    // the album flow, where any open panel, a rotate fragment, or a fully visible
                    // preview forces the touch to be consumed.
                    boolean reval = gestureDetector.onTouchEvent(event);
                    AppLog.Logger.log("reval " + reval + " " + event.getAction());
                    if (fromAlbum) {
                        if ((beautyPanel != null && beautyPanel.getVisibility() == View.VISIBLE) || (panel3Layout != null && panel3Layout.getVisibility() == View.VISIBLE))
                            reval = true;
                        if (getRotateFragment() != null)
                            reval = true;
                        if (glView != null && ((View) glView).getAlpha() == 1.0f && ((View) glView).getVisibility() == View.VISIBLE)
                            reval = true;
                        return reval;
                    }
                    // outside the album flow every touch is consumed
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            }
        });

        editMenuLayout = contentView.findViewById(R.id.bottom_tool_menu);


        gestureDetector = new GestureDetector(getActivity(), new GestureListener());
        scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
        moveDetector = new MoveGestureDetector(getActivity(), new MoveListener());


        defaultSize = getResources().getDimensionPixelSize(R.dimen.filter_item_size);


        adjustPanel3 = contentView.findViewById(R.id.bottom_panel3);
        // These empty click listeners make each panel take the tap, so it does not fall through to
        // the views behind it.
        adjustPanel3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });



        toolPanel = contentView.findViewById(R.id.bottom_panel0);
        hintText2 = contentView.findViewById(R.id.button_check);
        hintText2.setOnClickListener(this);
        Drawable img = hintText2.getBackground();
        if (img != null) {
            img.setColorFilter(getActivity().getResources().getColor(R.color.fab), PorterDuff.Mode.SRC_ATOP);
        }

        bottomSheet = contentView.findViewById(R.id.bottom_sheet);
        overlayView = contentView.findViewById(R.id.bottom_overlay);
        bottomBar = contentView.findViewById(R.id.bottom_toolbar);

        adjustMenuLayout = contentView.findViewById(R.id.adjust_menu_layout1);
        adjustMenuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        toolButtonA = contentView.findViewById(R.id.btn_edit);
        toolButtonA.setOnClickListener(this);
        frameImage = contentView.findViewById(R.id.btn_edit_ok);
        frameImage.setOnClickListener(this);
        undoButton = contentView.findViewById(R.id.btn_title_beauty);
        undoButton.setOnClickListener(this);
        confirmButton = contentView.findViewById(R.id.btn_title_random);
        confirmButton.setOnClickListener(this);
        closeButton = contentView.findViewById(R.id.btn_delete);
        closeButton.setOnClickListener(this);
        cancelButton = contentView.findViewById(R.id.btn_edit_cancel);
        cancelButton.setOnClickListener(this);
        flipButton = contentView.findViewById(R.id.btn_save);
        flipButton.setOnClickListener(this);
        cropButton = contentView.findViewById(R.id.btn_share);
        cropButton.setOnClickListener(this);
        // The cancel button is hidden when applyOnSave has been set to false before setup runs.
        if (applyOnSave == false)
            cancelButton.setVisibility(View.GONE);

        int margin = HtmlHelper.pixelWidth;
        try {
            // The value looked up here is discarded. The catch only keeps a missing dimension from
            // stopping setup.
            getResources().getDimension(R.dimen.sk_beauty_item_size_more);
        } catch (Exception ex) {
        }


        beautyScroll = contentView.findViewById(R.id.beauty_horizontal_scroll);
        beautyScroll.setShowArrow(false);
        beautyScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        beautyScroll.setFadingEdgeLength(0);
        beautyScroll.setHorizontalFadingEdgeEnabled(false);
        beautyScroll.setVerticalFadingEdgeEnabled(false);
        beautyScroll.setEnableBounceOverScroll(true);



        bottomLabelFifteenth = adjustMenuLayout.findViewById(R.id.btn_edit_filter);
        bottomLabelFifteenth.setOnClickListener(this);
        bottomLabelTwelfth = adjustMenuLayout.findViewById(R.id.btn_edit_edit);
        bottomLabelTwelfth.setOnClickListener(this);
        bottomLabelThirteenth = adjustMenuLayout.findViewById(R.id.btn_edit_beauty);
        bottomLabelThirteenth.setOnClickListener(this);
        bodyTab = adjustMenuLayout.findViewById(R.id.btn_edit_body);
        bodyTab.setOnClickListener(this);
        bottomLabelSixteenth = adjustMenuLayout.findViewById(R.id.btn_edit_sticker);
        bottomLabelSixteenth.setOnClickListener(this);


        zoomLayout = contentView.findViewById(R.id.zoom_tool_layout);
        bottomToolsLayout = contentView.findViewById(R.id.bottom_tools_layout);

        // When C.defaultFlag is set, the zoom and bottom tool rows are hidden.
        zoomLayout.setVisibility(CameraConfig.defaultFlag ? View.GONE : View.VISIBLE);
        bottomToolsLayout.setVisibility(CameraConfig.defaultFlag ? View.GONE : View.VISIBLE);

        labelC = adjustPanel3.findViewById(R.id.btn_crop);
        labelC.setOnClickListener(this);
        labelC.setTypeface(getMainFont());

        centerLabel = adjustPanel3.findViewById(R.id.btn_rotate);
        centerLabel.setOnClickListener(this);
        centerLabel.setTypeface(getMainFont());

        labelL = adjustPanel3.findViewById(R.id.btn_edit_tilt);
        labelL.setTypeface(getMainFont());
        labelL.setOnClickListener(this);
        labelF = adjustPanel3.findViewById(R.id.btn_mosaic);
        labelF.setTypeface(getMainFont());
        labelF.setOnClickListener(this);

        labelM = adjustPanel3.findViewById(R.id.btn_outfocusing);
        labelM.setTypeface(getMainFont());
        labelM.setOnClickListener(this);

        labelJ = adjustPanel3.findViewById(R.id.btn_color_setting);
        labelJ.setTypeface(getMainFont());
        labelJ.setOnClickListener(this);

        labelQ = adjustPanel3.findViewById(R.id.btn_watermark);
        labelQ.setTypeface(getMainFont());
        labelQ.setOnClickListener(this);

        effectScrollView = adjustPanel.findViewById(R.id.adjust_horizontal_scroll);
        effectScrollView.setShowArrow(false);
        effectScrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        effectScrollView.setFadingEdgeLength(0);
        effectScrollView.setHorizontalFadingEdgeEnabled(false);
        effectScrollView.setVerticalFadingEdgeEnabled(false);
        effectScrollView.setEnableBounceOverScroll(true);
        toolScroll = adjustPanel.findViewById(R.id.adjust_horizontal_scroll0);
        toolScroll.setShowArrow(false);
        toolScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        toolScroll.setFadingEdgeLength(0);
        toolScroll.setHorizontalFadingEdgeEnabled(false);
        toolScroll.setVerticalFadingEdgeEnabled(false);
        toolScroll.setEnableBounceOverScroll(true);


        // The tag on each menu label is the key used for that effect, and the name lists match
        // against it. label_bones and label_bones_tab both carry "female_abs".
        menuText7 = adjustPanel.findViewById(R.id.btn_remove_mean);
        menuText7.setTag("remove_mean");
        menuText7.setTypeface(getMainFont());
        menuText7.setOnClickListener(this);
        menuText5 = adjustPanel.findViewById(R.id.btn_whitenning);
        menuText5.setTag("whitenning");
        menuText5.setTypeface(getMainFont());
        menuText5.setOnClickListener(this);
        menuText9 = adjustPanel.findViewById(R.id.btn_smoothskin);
        menuText9.setTag("smoothskin");
        menuText9.setTypeface(getMainFont());
        menuText9.setOnClickListener(this);
        bottomLabel = adjustPanel.findViewById(R.id.btn_facelift);
        bottomLabel.setTag("facelift");
        bottomLabel.setTypeface(getMainFont());
        bottomLabel.setOnClickListener(this);
        bottomLabelFirst = adjustPanel.findViewById(R.id.btn_spring);
        bottomLabelFirst.setTag("spring");
        bottomLabelFirst.setTypeface(getMainFont());
        bottomLabelFirst.setOnClickListener(this);

        bulgeEyeTab = adjustPanel.findViewById(R.id.btn_bulge_eye);
        bulgeEyeTab.setTag("bulge_eye");
        bulgeEyeTab.setTypeface(getMainFont());
        bulgeEyeTab.setOnClickListener(this);
        autoBeautyTab = adjustPanel.findViewById(R.id.btn_beauty_automation);
        autoBeautyTab.setTag("auto_beauty");
        autoBeautyTab.setTypeface(getMainFont());
        autoBeautyTab.setOnClickListener(this);
        bottomLabelSecond = adjustPanel.findViewById(R.id.btn_darkcircle);
        bottomLabelSecond.setTag("darkcircle");
        bottomLabelSecond.setTypeface(getMainFont());
        bottomLabelSecond.setOnClickListener(this);
        menuText15 = adjustPanel.findViewById(R.id.btn_noselift);
        menuText15.setTag("noselift");
        menuText15.setTypeface(getMainFont());
        menuText15.setOnClickListener(this);
        bottomLabelEleventh = adjustPanel.findViewById(R.id.btn_smile);
        bottomLabelEleventh.setTag("smile");
        bottomLabelEleventh.setTypeface(getMainFont());
        bottomLabelEleventh.setOnClickListener(this);
        bottomLabelFourth = adjustPanel.findViewById(R.id.btn_waist);
        bottomLabelFourth.setTag("waist");
        bottomLabelFourth.setTypeface(getMainFont());
        bottomLabelFourth.setOnClickListener(this);
        bottomLabelFifth = adjustPanel.findViewById(R.id.btn_pelvis);
        bottomLabelFifth.setTag("pelvis");
        bottomLabelFifth.setTypeface(getMainFont());
        bottomLabelFifth.setOnClickListener(this);
        bottomLabelSixth = adjustPanel.findViewById(R.id.btn_liquify);
        bottomLabelSixth.setTag("liquify");
        bottomLabelSixth.setTypeface(getMainFont());
        bottomLabelSixth.setOnClickListener(this);
        bottomLabelSeventh = adjustPanel.findViewById(R.id.btn_sexy);
        bottomLabelSeventh.setTag("sexy");
        bottomLabelSeventh.setTypeface(getMainFont());
        bottomLabelSeventh.setOnClickListener(this);
        bottomLabelEighth = adjustPanel.findViewById(R.id.btn_female_abs);
        bottomLabelEighth.setTag("female_abs");
        bottomLabelEighth.setTypeface(getMainFont());
        bottomLabelEighth.setOnClickListener(this);
        bottomLabelNinth = adjustPanel.findViewById(R.id.btn_male_abs);
        bottomLabelNinth.setTag("male_abs");
        bottomLabelNinth.setTypeface(getMainFont());
        bottomLabelNinth.setOnClickListener(this);
        bottomLabelTenth = adjustPanel.findViewById(R.id.btn_pecs);
        bottomLabelTenth.setTag("pecs");
        bottomLabelTenth.setTypeface(getMainFont());
        bottomLabelTenth.setOnClickListener(this);
        skinToneTab = adjustPanel.findViewById(R.id.btn_skintone);
        skinToneTab.setTag("skintone");
        skinToneTab.setTypeface(getMainFont());
        skinToneTab.setOnClickListener(this);
        hintLabel = adjustPanel.findViewById(R.id.btn_liquify_body);
        hintLabel.setTag("liquify_body");
        hintLabel.setTypeface(getMainFont());
        hintLabel.setOnClickListener(this);
        femaleAbsTabAlt = adjustPanel.findViewById(R.id.btn_female_breast);
        femaleAbsTabAlt.setTag("female_abs");
        femaleAbsTabAlt.setTypeface(getMainFont());
        femaleAbsTabAlt.setOnClickListener(this);

        // The loading text is optional in this layout, so it is set up only when present.
        // configStore must already be set here, or this call and the ones further down fail.
        statusText = rootView.findViewById(R.id.text_loading);
        if (statusText != null) {
            statusText.setText(getString(R.string.loading_template));
            configStore.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.text_size_22, statusText);
            statusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        hintText = rootView.findViewById(R.id.text_hint_footer);
        hintLayout = rootView.findViewById(R.id.ly_beauty_title);
        hintLayout.setOnClickListener(this);
        arrowIcon = rootView.findViewById(R.id.button_more);

        // move the listed menu entries to the front, keeping the list's order
        if (effectScrollView != null && beautyMenuNames != null && beautyMenuNames.size() > 0) {
            ViewGroup container = effectScrollView.findViewById(R.id.container);
            // Walk the name list from last to first and move each match to index 0, so the first
            // listed name ends up at the very front and the listed entries keep the list's order.
            // For a list of "smile", "waist", "waist" goes to the front first, then "smile" goes
            // in ahead of it.
            for (int i = beautyMenuNames.size() - 1; i >= 0; i--) {
                String name = beautyMenuNames.get(i);
                for (int j = 0; j < container.getChildCount(); j++
                ) {
                    View col = container.getChildAt(j);
                    if (col instanceof RippleConstraintLayout) {
                        // Matching is case-insensitive on the tag set in code or layout, and only
                        // RippleConstraintLayout children take part; other children keep their
                        // relative order behind the moved ones.
                        if (col.getTag() != null && col.getTag().toString().equalsIgnoreCase(name)) {
                            container.removeView(col);
                            container.addView(col, 0);
                            // Stop after the first match, so a tag shared by two children moves
                            // only the earlier one, and a name given twice in the list moves that
                            // child twice, ending at the front for its first position in the list.
                            break;
                        }
                    }
                }
            }
            // The children were moved without a layout pass in between, so one request here makes
            // the new order show.
            container.requestLayout();
        }
        // This is the same reordering as above, for the body menu container, using bodyMenuNames.
        if (toolScroll != null && bodyMenuNames != null && bodyMenuNames.size() > 0) {
            ViewGroup container = toolScroll.findViewById(R.id.container0);
            for (int i = bodyMenuNames.size() - 1; i >= 0; i--
            ) {
                String name = bodyMenuNames.get(i);
                for (int j = 0; j < container.getChildCount(); j++
                ) {
                    View col = container.getChildAt(j);
                    if (col instanceof RippleConstraintLayout) {
                        if (col.getTag() != null && col.getTag().toString().equalsIgnoreCase(name)) {
                            container.removeView(col);
                            container.addView(col, 0);
                            break;
                        }
                    }
                }
            }
            container.requestLayout();
        }

        // currentIndex holds a drawable resource id, not a position.
        currentIndex = R.drawable.adjust_filter1;
        configStore.convertDimenToPx(R.dimen.bottom_toolbar_height15);
        int mediumPadding = (int) configStore.convertDimenToPx(R.dimen.bottom_toolbar_height25);
        int smallPadding = (int) configStore.convertDimenToPx(R.dimen.bottom_toolbar_height);

        beautyPanel = contentView.findViewById(R.id.bottom_panel_a);
        beautyPanel.setOnClickListener(v -> {
        });
        ((ConstraintLayout.LayoutParams) beautyPanel.getLayoutParams()).height = HtmlHelper.pixelHeight;

        configStore.setTextTypeface(getMainFont(), R.dimen.text_size_17, (TextView) rootView.findViewById(R.id.smooth_value));
        // The last argument is this slider's starting value: 50 for the left and right sliders and
        // 30 for the middle one.
        leftSeekBar = setupSeekBar(beautyPanel, R.id.adjust_left_seekbar, smallPadding, mediumPadding, 50);
        // With a cached screen point, the slider is 60% of its x value wide and centred by tying
        // both sides to the parent. At a point x of 1080, that is 648 px. Without one, the
        // layout's own width stays.
        if (HtmlHelper.cachedPoint != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) leftSeekBar.getLayoutParams();
            layoutParams.width = (int) (HtmlHelper.cachedPoint.x * 0.6f);
            layoutParams.leftToLeft = 0;
            layoutParams.rightToRight = 0;
            leftSeekBar.setLayoutParams(layoutParams);
        }
        leftSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTracking(StartPointSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                if (whiteningFilter != null) {
                    // The progress is scaled to a lookup intensity in 0 to 1, so 50 gives 0.5.
                    whiteningFilter.setLookupIntensity((float) progress / 100);
                    if (glView != null)
                        glView.requestRender();
                }
            }

            @Override
            public void onStopTracking(StartPointSeekBar seekBar) {
            }
        });
        beautyLayout = contentView.findViewById(R.id.bottom_panel2);
        beautyLayout.setOnClickListener(v -> {
        });
        ((ConstraintLayout.LayoutParams) beautyLayout.getLayoutParams()).height = HtmlHelper.pixelHeight;


        configStore.setTextTypeface(getMainFont(), R.dimen.text_size_17, (TextView) rootView.findViewById(R.id.intensity_value));
        intensitySeekBar = setupSeekBar(beautyLayout, R.id.adjust_middle_seekbar, smallPadding, mediumPadding, 30);
        if (HtmlHelper.cachedPoint != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) intensitySeekBar.getLayoutParams();
            layoutParams.width = (int) (HtmlHelper.cachedPoint.x * 0.6f);
            layoutParams.leftToLeft = 0;
            layoutParams.rightToRight = 0;
            intensitySeekBar.setLayoutParams(layoutParams);
        }
        intensitySeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTracking(StartPointSeekBar seekBar) {
                if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                    drawView.showFadeGuide();
                }
            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                // Only leftTouchBar is checked, so outFocusY and glView must be set whenever
                // leftTouchBar is.
                if (leftTouchBar != null) {
                    // This maps progress to a radius fraction capped at 0.5. At progress 0 it is
                    // 0.1, at 60 it is 0.4, and from 80 up it stays at 0.5, so the strength passed
                    // on runs from 0.2 to 0.6.
                    float radius = Math.min((float) progress / 200 + 0.1f, 0.5f);
                    leftTouchBar.setFocusRadius(0.1f + radius);
                    outFocusY.setFocusRadius(0.1f + radius);
                    // glView.requestRender runs after every parameter change in these listeners, so
                    // the preview picks up the new value.
                    glView.requestRender();
                    if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                        // The guide circle is sized from the same fraction of the view's shorter
                        // side, so it matches the strength set on the controllers. On a 1080 by
                        // 1920 view at progress 60, the radius is 432 px.
                        int fixedRadius = (int) (Math.min(drawView.getWidth(), drawView.getHeight()) * radius);
                        drawView.setFadeRadius(fixedRadius);
                        drawView.invalidate();
                    }
                }
            }

            @Override
            public void onStopTracking(StartPointSeekBar seekBar) {
                if (drawView != null && drawView.getVisibility() == View.VISIBLE)
                    drawView.hideFadeGuide();
            }
        });
        panel3Layout = contentView.findViewById(R.id.bottom_panel_c);
        panel3Layout.setOnClickListener(v -> {
        });
        ((ConstraintLayout.LayoutParams) panel3Layout.getLayoutParams()).height = HtmlHelper.pixelHeight;
        centerSeekBar = setupSeekBar(panel3Layout, R.id.adjust_right_seekbar, smallPadding, mediumPadding, 50);
        if (HtmlHelper.cachedPoint != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) centerSeekBar.getLayoutParams();
            layoutParams.width = (int) (HtmlHelper.cachedPoint.x * 0.6f);
            layoutParams.leftToLeft = 0;
            layoutParams.rightToRight = 0;
            centerSeekBar.setLayoutParams(layoutParams);
        }
        configStore.setTextTypeface(getMainFont(), R.dimen.text_size_17, (TextView) rootView.findViewById(R.id.value_d));
        centerSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTracking(StartPointSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                if (bodyEffect != null) {
                    int intensity = (int) progress;
                    // A progress of zero turns the skin effect off rather than setting it to zero
                    // intensity. Any other value turns it on and maps progress into 0.0 to 1.0.
                    if (intensity == 0) {
                        bodyEffect.setSkinEnabled(false);
                    } else {
                        bodyEffect.setSkinEnabled(true);
                        bodyEffect.setIntensity(interpolateValue(intensity, 0.0f, 1.0f));
                    }
                    if (glView != null)
                        glView.requestRender();
                }
            }

            @Override
            public void onStopTracking(StartPointSeekBar seekBar) {
            }
        });

        adjustPanel2 = contentView.findViewById(R.id.logo_layout);
        logoView = adjustPanel2.findViewById(R.id.logo_preview);
        // The sticker overlay lies over the photo, as the date logo does.
        bottomLayout = adjustPanel2;
        drawView = contentView.findViewById(R.id.draw_view);
        // Software rendering is forced for the draw view, which draws the fade guide circle.
        drawView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The draw view starts invisible, and the listeners above check its visibility before
        // drawing the guide.
        drawView.setVisibility(View.INVISIBLE);
        drawView.setOnTouchListener((v, event) -> {
            // No touch is handled while the loading bar is shown.
            if (loadingBar.isShown())
                return false;
            try {
                // The scale detector sees every event, even when the fade panel is hidden and the
                // touch is not consumed.
                scaleDetector.onTouchEvent(event);
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    // While the fade panel is visible, the fade controllers are switched off for
                    // the length of a touch, so the unfaded image shows while the finger is down
                    // and the fade comes back on ACTION_UP. Other actions, such as ACTION_CANCEL,
                    // leave the controllers as they are.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (leftTouchBar != null) {
                            leftTouchBar.setFocusEnabled(false);
                            outFocusY.setFocusEnabled(false);
                            glView.requestRender();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (leftTouchBar != null) {
                            leftTouchBar.setFocusEnabled(true);
                            outFocusY.setFocusEnabled(true);
                            glView.requestRender();
                        }
                    }
                    moveDetector.onTouchEvent(event);
                    // The touch is consumed only while the fade panel is visible. Otherwise false
                    // lets it reach the views below.
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        });

        bottomPanel = contentView.findViewById(R.id.bottom_panel_d);
        rangeSeekbar = contentView.findViewById(R.id.adjust_filter3);
        rangeSeekbar.setTypeface(FontLoader.getRegular(getContext()));
        rangeSeekbar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.effect_slider_thumb));
        rangeSeekbar.setFontSize(getResources().getDimension(R.dimen.seekbar_font_size));
        rangeSeekbar.setSuffix("%");
        rangeSeekbar.setMagnetic(false);
        rangeSeekbar.setRangeColor(0xFF454545);
        rangeSeekbar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTracking(StartPointSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                // The filter slider does nothing when no filter is active. The value is written
                // back without notifying, so this listener does not fire again.
                FilterPipeline seekBarPipeline = CykikFilterEngine.Provider.getInstance();
                if (seekBarPipeline != null) {
                    rangeSeekbar.setValue((int) progress, false);
                    seekBarPipeline.setFilterIntensity((int) progress);
                    if (filterController != null) {
                        filterController.setStrength((int) progress);
                    }
                }
            }

            @Override
            public void onStopTracking(StartPointSeekBar seekBar) {
                // The selection is updated once the drag ends, not on every step.
                if (filterController != null) {
                    filterController.updateCurrentSelected();
                }
            }
        });
        toolbarLayout = contentView.findViewById(R.id.panel_end_actions_root);

        previewIcon = contentView.findViewById(R.id.logo_icon);
        GlideApp.with(this)
                .load(R.drawable.ic_happy_new_year)
                .into(previewIcon);

        confirmButton2 = contentView.findViewById(R.id.btn_ad_reward);
        confirmButton2.setOnClickListener(this);
        titleText = contentView.findViewById(R.id.feature_title);

        intensitySeekbar = contentView.findViewById(R.id.adjust_beauty3);
        intensitySeekbar.setTypeface(FontLoader.getRegular(getContext()));
        intensitySeekbar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTracking(StartPointSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                // Strength changes apply only while this slider is on screen, so values set on it
                // in code while it is hidden have no effect.
                if (intensitySeekbar != null && intensitySeekbar.isShown()) {
                    applyEffectStrength((int) progress);
                }
            }

            @Override
            public void onStopTracking(StartPointSeekBar seekBar) {
            }
        });
        // Zero is shown as "OFF", and the magnetic setting is on for this slider but off for the
        // filter slider.
        intensitySeekbar.setZero("OFF");
        intensitySeekbar.setMagnetic(true);
        intensitySeekbar.setRangeColor(0xFF454545);
        intensitySeekbar.setFontSize(getResources().getDimension(R.dimen.seekbar_font_size));
        intensitySeekbar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.effect_slider_thumb));
        intensitySeekbar.setPeekDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.seekbar_star));
        menuContainer = contentRoot.findViewById(R.id.menu_container);
        // The menu container is optional in this layout, so its click handler is attached only
        // when it exists.
        if (menuContainer != null)
            menuContainer.setOnClickListener(this);
        videoView = contentRoot.findViewById(R.id.video_view);
        statusText2 = contentRoot.findViewById(R.id.text_idle_menu);
        videoGuideLayout = contentRoot.findViewById(R.id.ly_guide);
        videoGuideLayout.setOnClickListener(this);
        AppLog.Logger.log("end");
    }

	/**
	 * Called once a save has finished. The listener's onCompleted runs first, on both success and
	 * failure, so a caller waiting on onStarted is always released.
	 */
	private void onEditResult(android.net.Uri uri, boolean b) {
		AppLog.log("result bitmap : " + b);
        if(editListener2 != null){
            editListener2.onCompleted();
        }
		if (!b) {
			// The failure toast is skipped when the fragment is no longer attached to an activity,
			// because getString and the toast need one.
			if (getActivity() != null) {
                showToast(true, getString(R.string.edit_failed));
            }
            if(loadingBar != null){
                loadingBar.setVisibility(View.GONE);
            }
		} else {
            showToast(getString(R.string.save_done));
            CameraConfig.gridEnabled = true;

            // A null uri keeps the previous currentUri. The gallery callback still receives the
            // null as given.
            if(uri != null){
                currentUri = uri;
            }

			if(loadingBar != null){
				loadingBar.setVisibility(View.GONE);
			}

			if (fromAlbum) {
                if (callback != null) {
                    callback.onSaved(uri);
                }

                // This is set only by requestSave, so the album is reloaded only for saves started
                // that way.
                if(reloadAlbumAfterSave){
                    ((ActivityAlbum) getActivity()).reloadMedia(new ActivityAlbum.OnReloadListener(){
                        @Override
                        public void onReloaded() {
                            // The reload finishes later, so the activity and fragment manager are
                            // checked again before they are used.
                            if (getActivity() == null || getActivity().getSupportFragmentManager() == null) {
                                return;
                            }

                            FragmentGridAlbum frag = (FragmentGridAlbum) getActivity().getSupportFragmentManager().findFragmentByTag("frag_grid_album");
                            if (frag == null) {
                                return;
                            }

                            frag.notifyAllChanged();

                            // the album's photos without the grid's date headers, as its pager has them
                            List i = ((ActivityAlbum) getActivity()).getMediaList();
                            // Works on a copy so the grid fragment's own item list is left
                            // unchanged.
                            ArrayList<ListItem> oList = new ArrayList(i);
                            // Walks backwards so that removing an entry does not shift the indices
                            // still to be visited. Invalid items and selectable gallery items are
                            // dropped. What remains goes to the detail pager, which is reset to
                            // its first page.
                            for(int idx= oList.size() -1 ; idx >= 0 ; idx--) {
                                if (!oList.get(idx).isEnabled() ) {
                                    oList.remove(idx);
                                    continue;
                                }

                                ListItem item = oList.get(idx);

                                if (item instanceof GalleryItem) {
                                    boolean selectable = ((GalleryItem) item).isSelectable();
                                    if (selectable == true) {
                                        oList.remove(idx);
                                        continue;
                                    }
                                }
                            }

                            FragmentAlbumDetail detailFrag = (FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                            if (detailFrag != null) {
                                detailFrag.replaceData(oList);
                                detailFrag.refreshPages();
                                detailFrag.selectPage(0);
                            }
                        }
                    });
                }

                // From here on, a gallery save releases the shared bitmap and sets it to null. Any
                // later edit or save must first obtain a new bitmap.
                pendingSaveFlag = false;
                if (CameraConfig.lastThumbnail != null) {
                    if (!CameraConfig.lastThumbnail.isRecycled()) {
                        CameraConfig.lastThumbnail.recycle();
                    }
                    CameraConfig.lastThumbnail = null;
                }
                fadeOutLogo();
			}

            // The share request is cleared only after shareImage has been called, so a request is
            // acted on at most once per successful save.
            if(needShareIn) {
                shareImage();
                needShareIn = false;
            }
		}
	}

    @TargetApi(24)
    private boolean copySharedPicture(Context context, @NonNull Uri src, @NonNull String fileName) {
        String source = src.getPath();
        // target and f name the same cache file, "sharedPicture" followed by fileName. Any
        // previous copy is deleted first.
        String target = context.getCacheDir() + "/sharedPicture" + fileName;

        File f = new File(context.getCacheDir(), "sharedPicture" + fileName);
        if (f.exists()) {
            AppLog.log("sam delete old shared file");
            f.delete();
        }

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        boolean copied = false;

        try {
            bis = new BufferedInputStream((new java.io.FileInputStream(source)));
            bos = new BufferedOutputStream(new java.io.FileOutputStream(target, false));
            // Copies in 1 KB chunks until read returns -1 at end of file.
            byte[] buf = new byte[1024];
            int len;
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            copied = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // A failed copy or a failure while closing the streams is reported as false.
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
                return copied;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Returns the seek bar with its thumb and start value set. Its container is left INVISIBLE, so
     * the caller has to show it. In compact layout, the container loses its top and bottom
     * padding, the bar gets the given side margins, and the bar gets the given horizontal padding.
     */
    private StartPointSeekBar setupSeekBar (ViewGroup container, @IdRes int seekbarViewId, int margin, int seekbarTranslate, int defaultvalue ){
        container.setVisibility(View.INVISIBLE);

        StartPointSeekBar adjSeekBar = (StartPointSeekBar) container.findViewById(seekbarViewId);
        adjSeekBar.setThumb(ResourcesCompat.getDrawable(getResources(), thumbDrawableRes, null));

        adjSeekBar.setValue(defaultvalue);
        if(!configStore.isLargeScreen()){
            container.setPadding( container.getPaddingLeft() , 0,  container.getPaddingRight(), 0);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) adjSeekBar.getLayoutParams();
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            adjSeekBar.setLayoutParams(lp);

            adjSeekBar.setPadding(seekbarTranslate,0,seekbarTranslate,0);
        }

        return adjSeekBar;
    }

    private void applyDefaultShader() {
        if (glView != null) {
            BaseFilter filter = new BaseFilter();
            glView.setShader(new Shader(filter));

        }
    }

    /**
     * easeIn collapses the two optional labels and widens the five tabs. It does nothing while the
     * bottom controls are hidden. With a cached screen width of 1080, the width is spToPx(1080 /
     * 4.25 ≈ 254) when collapsing, and spToPx(1080 / 5.75 ≈ 187) when expanding.
     */
    private void toggleControls(boolean easeIn) {
        if(easeIn) {
            if(!bottomControlVisible){
                return;
            }

            if(collapsibleLabel != null) collapsibleLabel.setVisibility(View.GONE);
            if(secondCollapsibleLabel != null) secondCollapsibleLabel.setVisibility(View.GONE);

            if(configStore != null) DisplayHelper.setViewWidthAll((int)configStore.scaleJpPx(HtmlHelper.cachedPoint.x / 4.25f), menuLabel, centerLabel, toolLabel, effectLabel, bulgeEyeTab);

        }
        else{
            if(collapsibleLabel != null) collapsibleLabel.setVisibility(View.VISIBLE);
            if(secondCollapsibleLabel != null) secondCollapsibleLabel.setVisibility(View.VISIBLE);
            if(configStore != null) DisplayHelper.setViewWidthAll( (int)configStore.scaleJpPx( (HtmlHelper.cachedPoint.x / 5.75f)), menuLabel, centerLabel, toolLabel, effectLabel, bulgeEyeTab);

        }

        // Preview mode stays on while any one of a filter, the collapsed state or a picture review
        // is active.
        setPreviewMode(filterActivated || easeIn || reviewingPicture);

    }

    /**
     * Clears all pending share and save state before refreshing the bottom controls.
     */
    private void resetEditState() {
        needShareIn = false;
        isSaved = false;
        shareRequested = false;
        setEditState(saveState);

    }

    /**
     * Ignored while the beauty fragment is locked or GL work is running, so no save starts against
     * a frame that is still being rendered.
     */
    private void requestSave() {
        if (beautyFragment != null && beautyFragment.isLocked()) {
            return;
        }

        if (isGlWork) {
            return;
        }

        // Set before reloadEditor so that the later onEditResult knows to reload the album.
        reloadAlbumAfterSave = true;

        reloadEditor();
        pendingSaveFlag = false;
        CameraConfig.gridEnabled = true;
    }


    /**
     * Always clears and hides the logo image. Only entering review marks the save info as tagged;
     * leaving review does not untag it.
     */
    private void setPreviewMode(boolean isReviewingPicture) {

        if (logoView != null) {
            logoView.setImageBitmap(null);
            logoView.setVisibility(View.INVISIBLE);
        }

        if (bulgeEyeTab != null) {
            bulgeEyeTab.setAlpha(isReviewingPicture ? 0.3f : 1f);
        }

        // The guide is hidden while reviewing and shown otherwise.
        setGuideVisibility(isReviewingPicture ? View.INVISIBLE : View.VISIBLE);

        if (logoManager != null && isReviewingPicture) {
            logoManager.getSaveInfo().setTagged(true);
        }
        reviewingPicture = isReviewingPicture;

    }

    private void initFilters(int lastFilterId) {
        // The filter packs are registered process-wide, only once, and only when a context is
        // available.
        if( PackRegistry.isLoaded() == false && getContext() != null) {
            PackRegistry.load(getContext(),
                    DeviceUtils.readAssetText(getContext(), "filter_pack_premium.json"),
                    DeviceUtils.readAssetText(getContext(),"filter_pack_selfie.json"),
                    DeviceUtils.readAssetText(getContext(),"filter_pack_basic.json"),
                    DeviceUtils.readAssetText(getContext(),"filter_pack_yummy.json"),
                    DeviceUtils.readAssetText(getContext(),"filter_pack_bluehawaii.json"),
                    DeviceUtils.readAssetText(getContext(),"filter_pack_limitededition.json"),
                    DeviceUtils.readAssetText(getContext(),"filter_pack_newyork.json"),
                    DeviceUtils.readAssetText(getContext(),"filter_pack_trend.json"));
        }

        filterController = FilterSetLoader.INSTANCE.createFilterManager(getContext(), new FilterViewModel.FilterListener() {

            @Override
            public void onFilterSelected(FilterItem item, int newPos) {
                // The last argument distinguishes a user selection (true) from an automatic one
                // (false).
                applyFilterItem(item, newPos, true);
            }

            @Override
            public void onFilterAutoSelected(FilterItem item, int newPos) {
                applyFilterItem(item, newPos, false);
            }

            @Override
            public void onFavorChanged(int newPos, boolean isAdd) {
                playGreetingAnimation(isAdd);
            }
        },  lastFilterId);

        if (filterController != null) {
            filterController.notifySelected();
        }
    }

    /**
     * Both early exits report the outcome through onUriSaved on gpuHandler, so the result always
     * arrives asynchronously, in the same way as a real save. The bitmap passed there may be null
     * or recycled.
     */
    private void saveImage() {
        AppLog.log("saveImage start " + (CameraConfig.lastThumbnail != null && CameraConfig.lastThumbnail.isRecycled()));
        if (glView == null) {
            AppLog.logTagged("TAG", "!#!# saveImage() mGPUImageView is null");

            gpuHandler.post(new Runnable() {
                @Override
                public void run() {
                    onUriSaved(null, CameraConfig.lastThumbnail);
                }
            });
            return;
        }
        if (CameraConfig.lastThumbnail == null || (CameraConfig.lastThumbnail != null && CameraConfig.lastThumbnail.isRecycled())) {
            AppLog.logTagged("TAG", "!#!# saveImage() C.imgBitmap is null");

            gpuHandler.post(new Runnable() {
                @Override
                public void run() {
                    onUriSaved(null, CameraConfig.lastThumbnail);
                }
            });
            return;
        }

        if(loadingBar != null){
            loadingBar.setVisibility(View.VISIBLE);
        }

        long dateTaken = System.currentTimeMillis();

        String title = ImageSaver.buildImageName(dateTaken);
        AppLog.log("datataken : " + dateTaken);

        // Adds ".jpg" only to a non-empty name that does not already end in .png or .jpg. For
        // example, a name "IMG_1" becomes "IMG_1.jpg".
        if(title != null && !title.isEmpty()) {

            boolean extFormatExist = (title.endsWith(".png")) || (title.endsWith(".jpg"));

            if (extFormatExist == false) {
                title = title + ".jpg";
            }
        }

        // A location is attached only when location recording is on. Otherwise null is passed. The
        // same title is used for both name arguments.
        if (CameraConfig.locationEnabled) {

             imageSaver.startPictureSave(CameraConfig.lastThumbnail,
                        getActivity().getContentResolver(), title, dateTaken,
                        CameraConfig.lastLocation, CameraConfig.photoDirRoot, title,

                        FragmentEditImage.this, logoManager != null ? logoManager.getSaveInfo() : null, defaultScale,
                        logoView != null && logoView.getVisibility() == View.VISIBLE);

        } else {

                imageSaver.startPictureSave(CameraConfig.lastThumbnail,
                        getActivity().getContentResolver(), title, dateTaken,
                        null, CameraConfig.photoDirRoot, title,
                        this, logoManager != null ? logoManager.getSaveInfo() : null, defaultScale,
                        logoView != null && logoView.getVisibility() == View.VISIBLE);

        }

        MemoryLogger.logMemory();
    }

    private void startBlemish() {

        // Skipped when there is no usable bitmap or when the blur fragment is already present, so
        // only one can be open at a time.
        if (CameraConfig.lastThumbnail == null || CameraConfig.lastThumbnail.isRecycled() == true || findBlurFragment() != null) {
            return;
        }
        if (hintLayout != null) {
            statusText.setText(R.string.hint_blemish);
            arrowIcon.setVisibility(View.VISIBLE);
            hintLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_blur", false);

        try{
            // A tracking failure is ignored so that it cannot stop the blemish tool from opening.
            EventTracker.getInstance(getContext()).trackEvent( "beauty_start", EventTracker.EventType.ACTION, "sub_category", "blemish");
        }catch (Exception e){

        }
    }

    private void applyLogoWatermark(){
        if(getContext() == null  || isDetached){
            return;
        }


        LogoManager manager = LogoManager.getInstance(getContext());
        LogoManager.SaveInfo saveInfo = manager.getSaveInfo();

        ThumbnailOption.LogoRenderer item = null;


        // lastFilterId is used here as an index into the logo's date items. The size check keeps
        // it in range.
        if(CameraConfig.lastFilterId > -1 && CameraConfig.smileShutter){
            if(manager != null && manager.getDateItems()!= null && manager.getDateItems().size() > CameraConfig.lastFilterId) {
                item = manager.getDateItems().get(CameraConfig.lastFilterId);
                if (item != null) {
                    saveInfo.setDate(item);
                }
            }

        }


        // The save info is tagged only when a date item was applied.
        if (item != null) {
            saveInfo.setTagged(true);
        }

        if(CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
            // baseValue is updated only when the bitmap is taller than the screen height minus the
            // toolbar; otherwise it keeps its old value. It is then negative: with a screen height
            // of 2000, a toolbar of 200 and a bitmap 2400 high, it is (1800 − 2400) / 2400 =
            // −0.25.
            if(HtmlHelper.cachedPoint.y - CameraConfig.toolbarHeight < CameraConfig.lastThumbnail.getHeight()){
                baseValue = (float)(HtmlHelper.cachedPoint.y - CameraConfig.toolbarHeight - CameraConfig.lastThumbnail.getHeight()) / CameraConfig.lastThumbnail.getHeight();
            }

            layoutLogoIfAttached(CameraConfig.lastThumbnail.getWidth(),CameraConfig.lastThumbnail.getHeight(), true, true);
        }

    }

    private void startImageLoad() {
        if (CameraConfig.cropPath != null) {
            this.currentUri = Uri.fromFile(new File(CameraConfig.cropPath));
        }

        // In camera mode with applyOnSave, nothing is saved here. The spinner is hidden and ripple
        // re-enabled, and the method returns.
        if (!this.fromAlbum && this.applyOnSave) {
            if (this.loadingBar != null && this.loadingBar.getVisibility() == 0) {
                this.loadingBar.setVisibility(View.GONE);
            }
            setRippleEnabled(true);
            return;
        }

        AppLog.Logger.log("start " + (CameraConfig.lastThumbnail != null && CameraConfig.lastThumbnail.isRecycled()));

        if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
            // One timestamp serves as the save time and, via C.shareText, as the share text. Both
            // therefore always match.
            long dataTaken = System.currentTimeMillis();
            AppLog.Logger.log("datataken : " + dataTaken);

            // Without applyOnSave, the crop path and name come from C.lastImageUri. The MediaStore
            // row with the same _data path supplies its _ID as C.filterIndex. If no row matches,
            // C.filterIndex keeps its previous value.
            if (!this.applyOnSave) {
                File cropFile = new File(CameraConfig.lastImageUri.getPath());
                CameraConfig.cropPath = cropFile.getPath();
                CameraConfig.stickerPath = cropFile.getName();
                CameraConfig.shareText = String.valueOf(dataTaken);
                String path = Uri.parse(cropFile.getPath()).getPath();
                Cursor cursor = getContext().getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{path}, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToNext();
                        CameraConfig.filterIndex = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    }
                    cursor.close();
                }
            }
            ImageSaver imageSaver = this.imageSaver;
            FragmentActivity activity = getActivity();
            Bitmap bitmap = CameraConfig.lastThumbnail;
            ContentResolver resolver = getActivity().getContentResolver();

            // 위치 저장이 켜져 있을 때만 위치 정보를 기록한다
            Location location = (CameraConfig.locationEnabled) ? CameraConfig.lastLocation : null;

            // The crop and sticker paths are read after the block above may have rewritten them.
            String cropPath = CameraConfig.cropPath;
            String stickerPath = CameraConfig.stickerPath;
            // A null logo manager saves with no logo point.
            LogoManager.SaveInfo cPoint = this.logoManager != null ? this.logoManager.getSaveInfo() : null;

            // The last argument is true only while the logo view is VISIBLE (0).
            imageSaver.startAlbumSave(activity, dataTaken, bitmap, resolver, location, cropPath, stickerPath, cPoint, this.defaultScale, CameraConfig.shareText, this.logoView != null && this.logoView.getVisibility() == 0);
        } else {
            // Without a live thumbnail nothing is saved and only a log entry is written.
            AppLog.Logger.logWithTag("TAG", "!#!# C.imgBitmap is null");
        }
    }

    private void showChestGuide() {
        try {
            EventTracker.getInstance(getContext()).trackEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "pecs");
        } catch (Exception _ex) {}
        if (this.hintLayout != null) {
            this.hintText.setText(R.string.hint_chest);
            // Chest and female abs share this one preference key, so disabling the guide in one
            // hides it in both.
            boolean guideOn = this.getPref().getBoolean("is_enable_abs_guide", true);
            this.arrowIcon.setVisibility(guideOn ? View.VISIBLE : View.GONE);  // 기본값 true이므로 처음 방문시 가이드 표시됨
            this.hintLayout.setVisibility(View.VISIBLE);
        }
        this.showFragment("frag_chest", false);
    }

    private void applyInitialState() {
        if (!this.fromAlbum && this.applyOnSave) {
            reloadEditor();
        } else {
            setEditMenuVisible(false);
        }
    }

    private void onEditClick() {
        // Clicks are ignored while the overlay is visible.
        if (this.overlayView != null && this.overlayView.getVisibility() == View.VISIBLE) {
            return;
        }
        try {
            EventTracker.getInstance(getContext()).trackEvent("edit_click", EventTracker.EventType.ACTION);
        } catch (Exception _ex) {}
        // A second click while the adjust panel is shown closes the edit layout instead of
        // reopening it.
        if (this.adjustPanel3.isShown()) {
            this.animateEditLayout(false);
            return;
        }
        if (this.loadingBar != null && this.loadingBar.getVisibility() != 0) {
            this.loadingBar.setVisibility(View.VISIBLE);
        }

        // With a live thumbnail the GPU view opens at once. Otherwise the image is loaded first
        // and the layout animates only on success.
        boolean alreadyReady = CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled();
        if (alreadyReady) {
            this.showGpuView();
            animateEditLayout(true);
            if (this.loadingBar != null && this.loadingBar.getVisibility() == View.VISIBLE) {
                this.loadingBar.setVisibility(View.GONE);
            }
            return;
        }
        // A notice is shown when unsaved changes exist before a fresh load.
        if (this.saveState == EditFragment.EditState.NEED_SAVE) {
            this.showToast(true, this.getString(R.string.edit_image_missing));
        }
        this.loadImage(new LoadCallback() {
            @Override
            public void onLoaded() {
                FragmentEditImage.this.animateEditLayout(true);
                if (FragmentEditImage.this.loadingBar != null && FragmentEditImage.this.loadingBar.getVisibility() == View.VISIBLE) {
                    FragmentEditImage.this.loadingBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailed() {
                if (FragmentEditImage.this.loadingBar != null && FragmentEditImage.this.loadingBar.getVisibility() == View.VISIBLE) {
                    FragmentEditImage.this.loadingBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private void sendBackEvent(String label) {
        try {
            // Album mode is sent as "2"; every other mode is sent as "Unknown".
            EventTracker.getInstance(this.getActivity()).trackDetail("Edit_Back", "Edit", "Back", label, "Value1", this.fromAlbum ? "2" : "Unknown");
        } catch (Exception e) {
            AppLog.Logger.log("sendFirebaseAnalytics error " + e.getLocalizedMessage());
        }
    }

    private void showFemaleAbsGuide() {
        try {
            EventTracker.getInstance(getContext()).trackEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "fabs");
        } catch (Exception _ex) {}
        if (this.hintLayout != null) {
            this.hintText.setText(R.string.hint_female_abs);
            boolean guideOn = this.getPref().getBoolean("is_enable_abs_guide", true);
            this.arrowIcon.setVisibility(guideOn ? View.VISIBLE : View.GONE);  // 기본값 true이므로 처음 방문시 가이드 표시됨
            this.hintLayout.setVisibility(View.VISIBLE);
        }
        this.showFragment("frag_female_abs", false);
    }

    private void sendSaveEvent(String label) {
        try {
            EventTracker.getInstance(this.getActivity()).trackDetail("Edit_Save", "Edit", "Save", label);
        } catch (Exception e) {
            AppLog.Logger.log("sendFirebaseAnalytics error " + e.getLocalizedMessage());
        }
    }

    /**
     * This reports the animating flag.
     */
    public boolean isSetupDone() {
        return this.animating;
    }

    protected boolean isLogoFragmentActive() {
        if (!this.isFragmentReady()) {
            return false;
        }
        // isFlagged keeps the logo tool counted as active even while its fragment is hidden.
        return this.logoFragment != null && (this.logoFragment.isVisible() || this.isFlagged);
    }

    /**
     * This reports hasPendingSave.
     */
    public boolean isFromCameraMode() {
        return this.hasPendingSave;
    }

    protected boolean isSubMenuShown() {
        return this.menuContainer != null && this.menuContainer.getVisibility() == View.VISIBLE;
    }

    public void setEditListener(UriResultListener callback) {
        this.callback = callback;
    }

    protected boolean isStickerFragmentActive() {
        if (!this.isFragmentReady()) {
            return false;
        }
        // isDirty keeps the sticker tool counted as active even while its fragment is hidden.
        return this.stickerFragment != null && (this.stickerFragment.isVisible() || this.isDirty);
    }

    public void refreshPreview() {
        // Without a cached point nothing changes. Preview mode is touched only in album mode or
        // without applyOnSave.
        if (HtmlHelper.cachedPoint == null) {
            return;
        }

        if (this.fromAlbum || !this.applyOnSave) {
            this.hasChanges2 = false;
            if (this.logoManager != null) {
                if (this.logoManager.isTagged()) {
                    this.setPreviewMode(true);
                    if (this.hintIcon != null) {
                        this.hintIcon.setVisibility(View.GONE);
                    }
                } else {
                    this.setPreviewMode(false);
                    // The hint icon appears only while "isFirstLogo" is unset or true and the logo
                    // is not yet tagged.
                    if (this.prefs != null && this.prefs.getBoolean("isFirstLogo", true) && this.hintIcon != null) {
                        this.hintIcon.setVisibility(View.VISIBLE);
                    }

                }
            }
        }
    }

    protected void onPositionChanged(String type, int x, int y) {
        // The position is stored even when no video plays, so later code can use the last
        // coordinates.
        this.guideX = x;
        this.pendingIndex = y;
        SharedPreferences prefs = getPref();
        // The key is built per type, so each guide video plays once per type. The flag is cleared
        // only after playback starts.
        String videoKey = "isGuide" + type;
        boolean needShowVideo = prefs.getBoolean(videoKey, true);
        if (needShowVideo) {
            showGuideVideo(x, y);
            getPref().edit().putBoolean(videoKey, false).apply();
        }
    }

    // ===== 이미지 로딩 API =====
    public boolean setImage(Uri uri) {
        if (uri == null) {
            detachFragment();
            return false;
        }

        // Before layout completes the uri is only stored and true is returned. Loading is deferred
        // until views have sizes.
        if (!this.mIsLayoutComplete) {
            this.pendingUri = uri;
            return true;
        }

        // Images rejected by isSize512Image detach the fragment, as a null uri does.
        if (this.isSize512Image(uri.getPath())) {
            this.detachFragment();
            return false;
        }

        this.imageLoaded = false;
        // The premium path loads synchronously through loadImageFromUri and bypasses the
        // cancellable async pipeline.
        boolean needUpload = CameraConfig.isPremium;

        if (needUpload) {
            AppLog.Logger.log("from collage");
            this.loadImageFromUri(uri);
        } else {
            // 아직 진행 중인 이전 로딩은 취소한다
            if (this.disposables != null && !this.disposables.isDisposed()) {
                AppLog.Logger.log("setImage cancel try : ");
                this.disposables.dispose();
            }
            // Each call replaces the observer. The previous one is disposed first, so only the
            // newest uri can reach onNext.
            this.disposables = new DisposableObserver<Boolean>() {
                @Override
                public void onNext(Boolean success) {
                    AppLog.Logger.log("jdoe setImage onNext " + success + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());

                    // The result can arrive after the fragment is detached; touching views or
                    // getString then would fail, so the result is dropped.
                    if (FragmentEditImage.this.isDetached()) {
                        return;
                    }
                    if (success) {
                        AppLog.Logger.log("");
                        FragmentEditImage.this.updateSmallImageFlag();
                        // Outside album mode the load result goes straight to onImageLoaded with
                        // C.outputUri, and the GL view is not filled here.
                        if (!FragmentEditImage.this.fromAlbum) {
                            FragmentEditImage.this.onImageLoaded(CameraConfig.outputUri);
                            return;
                        }

                        // The thumbnail is pushed to the GL view only when a bitmap is pending and
                        // none has been applied yet. In selection mode gpuHandler is passed so the
                        // view can report back; otherwise no handler is given.
                        if (FragmentEditImage.this.surfaceReady && !FragmentEditImage.this.imageDataSet) {
                            if (CameraConfig.isSelectionMode) {
                                glView.setImageWithParams(CameraConfig.lastThumbnail, gpuHandler, new Shader(new BaseFilter()), Rotation.NORMAL, false, false);
                            } else {
                                glView.setImageWithParams(CameraConfig.lastThumbnail, null, new Shader(new BaseFilter()), Rotation.NORMAL, false, false);
                            }
                        }
                        // The size is captured only once, from the first live thumbnail. A
                        // recycled or null thumbnail leaves imageSize null for a later attempt.
                        if (FragmentEditImage.this.imageSize == null &&
                            CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                            FragmentEditImage.this.imageSize = new int[2];
                            FragmentEditImage.this.imageSize[0] = CameraConfig.lastThumbnail.getWidth();
                            FragmentEditImage.this.imageSize[1] = CameraConfig.lastThumbnail.getHeight();
                        }

                        // gpuLoaded must be true before applyPendingNavigation, which is expected
                        // to act on the loaded image.
                        FragmentEditImage.this.gpuLoaded = true;
                        FragmentEditImage.this.applyPendingNavigation();
                        return;
                    }

                    // On failure the overlay is hidden and the loading bar becomes INVISIBLE, not
                    // GONE, so the layout space is kept.
                    FragmentEditImage.this.hideOverlay();
                    if (FragmentEditImage.this.getActivity() != null) {
                        FragmentEditImage.this.showToast(true, FragmentEditImage.this.getString(R.string.edit_load_failed));
                    }

                    if (FragmentEditImage.this.loadingBar != null) {
                        FragmentEditImage.this.loadingBar.setVisibility(View.INVISIBLE);
                    }

                }

                @Override
                public void onComplete() {
                    AppLog.Logger.log("jdoe setImage onComplete  " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
                }

                @Override
                public void onError(Throwable e) { }
            };
            // The source runs verifyImage on a background scheduler and delivers results on the
            // main thread. It re-reads the field and emits nothing once the observer is disposed,
            // so a superseded load produces no callbacks.
            Observable.<Boolean>create(emitter -> {
                DisposableObserver<Boolean> current = FragmentEditImage.this.disposables;
                if (current != null) {
                    if (current.isDisposed()) return;
                    emitter.onNext(FragmentEditImage.this.loadEditImage(FragmentEditImage.this.disposables));
                    emitter.onComplete();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this.disposables);
        }

        return true;
    }

    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            this.detachFragment();
            return;
        }
        Uri outputUri = CameraConfig.outputUri;
        if (outputUri == null) {
            this.detachFragment();
            return;
        }

        if (this.isSize512Image(outputUri.getPath())) {
            this.detachFragment();
            return;
        }

        // The bitmap size is recorded before rotateAllViews, which runs only after layout;
        // otherwise rotation is applied later.
        this.bitmapSize = new int[2];
        this.bitmapSize[0] = bitmap.getWidth();
        this.bitmapSize[1] = bitmap.getHeight();
        this.imageLoaded = true;
        if (this.mIsLayoutComplete) {
            this.rotateAllViews((int)this.currentProgress, false);
        }
        this.bitmapFlag = false;
        // Navigation is dispatched while C.lastThumbnail still exists. Only that thumbnail is
        // recycled afterwards, not a picture that the load has put there since.
        Bitmap handedIn = CameraConfig.lastThumbnail;
        this.dispatchNavigationCode(this.selectedIndex);
        // 공유 중인 lastThumbnail 비트맵을 해제한다
        if (CameraConfig.lastThumbnail != null && CameraConfig.lastThumbnail == handedIn) {
            if (!CameraConfig.lastThumbnail.isRecycled()) {
                CameraConfig.lastThumbnail.recycle();
            }
            CameraConfig.lastThumbnail = null;
        }
    }

    public FragmentAutoBeauty findAutoBeautyFragment() {
        if (!this.isFragmentReady()) {
            return null;
        }
        return (FragmentAutoBeauty)this.getChildFragmentManager().findFragmentByTag("frag_autobeauty");
    }

    public void initBeautyMenus() {
        if (this.getContext() == null) {
            return;
        }
        try {
            // The menus come from fixed JSON. A parse failure is only printed, so menus can stay
            // empty without any error reaching the caller.
            this.parseBeautyMenu(new JSONObject("{\n\t\"version\": 1,\n\t\"beautyMenuMap\": [{\n\t\t\"name\": \"auto_beauty\"\n\t}, {\n\t\t\"name\": \"liquify\"\n\t}, {\n\t\t\"name\": \"remove_mean\"\n\t}, {\n\t\t\"name\": \"facelift\"\n\t}, {\n\t\t\"name\": \"bulge_eye\"\n\t}, {\n\t\t\"name\": \"darkcircle\"\n\t}, {\n\t\t\"name\": \"smile\"\n\t}, {\n\t\t\"name\": \"noselift\"\n\t}, {\n\t\t\"name\": \"smoothskin\"\n\t}, {\n\t\t\"name\": \"whitenning\"\n\t}]\n}"));
            this.parseBodyMenu(new JSONObject("{\n\t\"version\": 1,\n\t\"bodyMenuMap\": [{\n\t\t\"name\": \"sexy\"\n\t}, {\n\t\t\"name\": \"waist\"\n\t}, {\n\t\t\"name\": \"pelvis\"\n\t}, {\n\t\t\"name\": \"spring\"\n\t}, {\n\t\t\"name\": \"female_abs\"\n\t}, {\n\t\t\"name\": \"male_abs\"\n\t}, {\n\t\t\"name\": \"pecs\"\n\t}]\n}"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setGuideVisibility(int visibility) {
        if (this.logoView != null) {
            this.logoView.setVisibility(visibility);
        }
    }

    // ===== 게터 =====
    public FragmentBlur findBlurFragment() {
        if (!this.isFragmentReady()) {
            return null;
        }
        return (FragmentBlur)this.getChildFragmentManager().findFragmentByTag("frag_blur");
    }

    public FragmentBreast findBreastFragment() {
        if (!this.isFragmentReady()) {
            return null;
        }
        return (FragmentBreast)this.getChildFragmentManager().findFragmentByTag("frag_breast");
    }

    public void animateGuideText(boolean visible) {
        if (visible) {
            if (this.statusText != null) {
                this.statusText.setVisibility(View.VISIBLE);
                this.statusText.bringToFront();
                // The status text is brought to the front so the fade-in is not covered by sibling
                // views.
                Animation fadeIn = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_in);
                this.statusText.startAnimation(fadeIn);
            }

        } else if (this.statusText != null) {
            // It is set INVISIBLE, not GONE, so surrounding layout does not shift during the
            // fade-out.
            this.statusText.setVisibility(View.INVISIBLE);
            Animation fadeOut = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_out);
            this.statusText.startAnimation(fadeOut);

        }
    }

    public FragmentAbs findAbsFragment() {
        if (!this.isFragmentReady()) return null;
        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_chest");
    }

    public void zoomImage(float progress) {
        // Zooming reuses the rotation routine with its second flag set to true. setBitmap passes
        // false.
        this.rotateAllViews(progress, true);
    }

    public FragmentCrop findCropFragment() {
        if (!this.isFragmentReady()) return null;
        return (FragmentCrop) getChildFragmentManager().findFragmentByTag("frag_crop");
    }


    /**
     * Rotates every on-screen control and each attached child tool fragment to the given angle.
     * The angle is stored first, so currentRotation holds the latest requested value even if a
     * later step throws. Child fragments receive the angle truncated to int, e.g. 89.7 becomes 89.
     */
    public void rotateAllViews(final float angle, final boolean shouldAnimate) {
        currentRotation = angle;

        if (findFilterFragment() != null) {

            findFilterFragment().updateSlideOffset(angle);

        }

        // Duration is 0 for an immediate rotation, or 250 ms when shouldAnimate is true.
        int rotateDuration = 0;

        if (shouldAnimate) {
            rotateDuration = 250;
        }

        // The start and stop animation views rotate only while visible; a hidden one keeps its
        // previous rotation.
        if (animViewStart != null && animViewStart.getVisibility() == View.VISIBLE) {
            animViewStart.animate().setDuration(rotateDuration).rotation(angle);
        }
        if (animViewStop != null && animViewStop.getVisibility() == View.VISIBLE) {
            animViewStop.animate().setDuration(rotateDuration).rotation(angle);
        }
        if (bottomLabelTwelfth != null) bottomLabelTwelfth.animate().setDuration(rotateDuration).rotation(angle);
        if (bottomLabelFifteenth != null) bottomLabelFifteenth.animate().setDuration(rotateDuration).rotation(angle);
        if (bottomLabelSixteenth != null) bottomLabelSixteenth.animate().setDuration(rotateDuration).rotation(angle);
        if (bottomLabelThirteenth != null) bottomLabelThirteenth.animate().setDuration(rotateDuration).rotation(angle);
        if (bodyTab != null) bodyTab.animate().setDuration(rotateDuration).rotation(angle);
        if (flipButton != null) flipButton.animate().setDuration(rotateDuration).rotation(angle);
        if (cancelButton != null) cancelButton.animate().setDuration(rotateDuration).rotation(angle);
        if (cropButton != null) cropButton.animate().setDuration(rotateDuration).rotation(angle);

        // 보이지 않는 패널은 애니메이션 없이 바로 회전
        if (adjustPanel3 != null) {
            // A hidden panel gets duration 0 so its labels snap to the new angle at once; when it
            // becomes visible it already matches the screen orientation without a visible spin.
            int panelDuration = adjustPanel3.getVisibility() == View.VISIBLE ? rotateDuration : 0;
            // Any failure while rotating these labels is caught and printed, so one missing view
            // stops only the remaining labels in this group, not the rest of the rotation.
            try {
                labelC.animate().setDuration(panelDuration).rotation(angle);
                labelL.animate().setDuration(panelDuration).rotation(angle);
                labelF.animate().setDuration(panelDuration).rotation(angle);
                labelM.animate().setDuration(panelDuration).rotation(angle);
                labelJ.animate().setDuration(panelDuration).rotation(angle);
                labelQ.animate().setDuration(panelDuration).rotation(angle);
                centerLabel.animate().setDuration(panelDuration).rotation(angle);


            } catch (Exception ex) {

                ex.printStackTrace();

            }
        }
        if (adjustPanel != null) {
            int panelDuration = adjustPanel.getVisibility() == View.VISIBLE ? rotateDuration : 0;
            try {
                bottomLabel.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelFirst.animate().setDuration(panelDuration).rotation(angle);
                menuText5.animate().setDuration(panelDuration).rotation(angle);
                menuText7.animate().setDuration(panelDuration).rotation(angle);
                menuText9.animate().setDuration(panelDuration).rotation(angle);
                bulgeEyeTab.animate().setDuration(panelDuration).rotation(angle);
                autoBeautyTab.animate().setDuration(panelDuration).rotation(angle);
                menuText15.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelSecond.animate().setDuration(panelDuration).rotation(angle);
                skinToneTab.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelFourth.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelFifth.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelSixth.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelSeventh.animate().setDuration(panelDuration).rotation(angle);
                hintLabel.animate().setDuration(panelDuration).rotation(angle);
                femaleAbsTabAlt.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelEighth.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelNinth.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelTenth.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelEleventh.animate().setDuration(panelDuration).rotation(angle);


            } catch (Exception ex) {

                ex.printStackTrace();

            }
        }

        if (getFaceLiftFragment() != null) {
            getFaceLiftFragment().rotateViews((int) angle, rotateDuration);
        }
        if (getSpringFragment() != null) {
            getSpringFragment().rotateViews((int) angle, rotateDuration);
        }
        if (getNoseFragment() != null) {
            getNoseFragment().rotateViews((int) angle, rotateDuration);
        }
        if (getEyeFragment() != null) {
            getEyeFragment().rotateViews((int) angle, rotateDuration);
        }
        if (findBlurFragment() != null) {
            findBlurFragment().rotateViews((int) angle, rotateDuration);
        }
        if (getDarkCircleFragment() != null) {
            getDarkCircleFragment().rotateViews((int) angle, rotateDuration);
        }
        if (getSmileFragment() != null) {
            getSmileFragment().rotateViews((int) angle, rotateDuration);
        }
        if (getWaistFragment() != null) {
            getWaistFragment().rotateViews((int) angle, rotateDuration);
        }
        if (getPelvisFragment() != null) {
            getPelvisFragment().rotateViews((int) angle, rotateDuration);
        }
        if (getTiltFragment() != null) {
            getTiltFragment().rotateViews((int) angle, rotateDuration);
        }
        if (findCropFragment() != null) {
            findCropFragment().rotateViews((int) angle, rotateDuration);
        }
        if (getRotateFragment() != null) {
            getRotateFragment().rotateViews((int) angle, rotateDuration);
        }
        if (getMosaicFragment() != null) {
            getMosaicFragment().rotateViews((int) angle, rotateDuration);
        }
        if (findAutoBeautyFragment() != null) {
            findAutoBeautyFragment().rotateViews((int) angle, rotateDuration);
        }
        // The adjust fragment is rotated only while its panel is shown.
        if (isAdjustShowing()) {
            adjustFragment.onRotate((int) angle, rotateDuration);
        }

    }

    /**
     * Child tool fragments are looked up by tag in the child fragment manager; each returns null
     * when the fragment is not ready or no fragment with that tag is attached, so callers must
     * null-check.
     */
    public FragmentDarkCircle getDarkCircleFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentDarkCircle) getChildFragmentManager().findFragmentByTag("frag_darkcircle");

    }

    public void setAutoApplied(boolean autoApplied) {

        this.gpuReady = autoApplied;

    }

    public FragmentEye getEyeFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentEye) getChildFragmentManager().findFragmentByTag("frag_eye");

    }

    public void setEditStateListener(EditStateListener listener) {

        this.editListener2 = listener;

    }

    public FragmentFaceLift getFaceLiftFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentFaceLift) getChildFragmentManager().findFragmentByTag("frag_facelift");

    }

    public void setStartOffset(float startOffset) {

        this.startOffset = startOffset;

    }

    public FragmentAbs getFemaleAbsFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_female_abs");

    }

    public void setLogoVisibleOnLoad(boolean show) {

        this.applyOnSave = show;

    }

    public FragmentAbs getFemaleBreastFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_female_breast");

    }

    public void setSliderVisible(boolean visible) {
        if (!visible) {
            titleText.setVisibility(View.GONE);
            intensitySeekbar.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            intensitySeekbar.setVisibility(View.VISIBLE);
        }
    }

    public FragmentAbs getMaleAbsFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_male_abs");

    }

    public FragmentMosaic getMosaicFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentMosaic) getChildFragmentManager().findFragmentByTag("frag_mosaic");

    }

    public void showEditBars() {

        if (editMenuLayout != null) {
            editMenuLayout.setVisibility(View.VISIBLE);
        }

        if (toolPanel != null) {
            toolPanel.setVisibility(View.VISIBLE);
        }

    }

    public FragmentNose getNoseFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentNose) getChildFragmentManager().findFragmentByTag("frag_nose");

    }

    public ActionListener getStateController() {
        return hideCallback;
    }

    /**
     * Detaching and hiding reset the same fields: unsaved changes, auto-save, the global grid flag
     * and the close listener, before the base class runs.
     */
    @Override
    public void detachFragment() {

        hasChanges = false;

        if (adjustPanel != null) {
            adjustPanel.setVisibility(View.INVISIBLE);
        }

        autoSaveOnExit = false;
        CameraConfig.gridEnabled = false;
        closeListener = null;

        super.detachFragment();

    }

    /**
     * Once the file is saved, the shared last thumbnail is recycled if still live and the hosting
     * activity is finished; if the fragment is no longer attached to an activity nothing happens.
     */
    @Override
    public void onFileSaved(Uri uri, boolean needClose) {

        AppLog.Logger.debug("morgan");

        AppLog.Logger.debug("onCallSaved uri : " + new File(uri.getPath()).length() + " hasPath : " + needClose);

        if (getActivity() == null) {
            return;
        }

        if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
            CameraConfig.lastThumbnail.recycle();
        }
        MemoryLogger.logMemory();

        getActivity().finish();

    }

    public FragmentPelvis getPelvisFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentPelvis) getChildFragmentManager().findFragmentByTag("frag_pelvis");

    }

    /**
     * Fades the edit menu in or out over 250 ms. The animating flag blocks a new request while one
     * fade runs, so a request made mid-fade is dropped rather than queued.
     */
    protected void setEditMenuVisible(final boolean show) {
        AppLog.Logger.debug("FragmentEditImage showEditMenu " + show);

        if (show) {
            if (!animating) {
                editMenuLayout.setVisibility(View.VISIBLE);

                // The fade-in animation is created lazily and reused. It is loaded only when an
                // activity exists; a detached fragment has none to play.
                if (fadeInAnim == null && getActivity() != null) {
                    fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                    fadeInAnim.setDuration(250);
                }
                if (fadeInAnim == null) return;
                fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                        editMenuLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Visibility is set again at the end in case another change hid the menu
                        // during the fade.
                        editMenuLayout.setVisibility(View.VISIBLE);
                        AppLog.Logger.debug("SHOW EDIT ANI SHOE END");
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                editMenuLayout.clearAnimation();
                editMenuLayout.startAnimation(fadeInAnim);
            }
        } else {
            if (getActivity() != null) {
                if (!animating) {
                    if (fadeOutAnim == null) {
                        fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                        fadeOutAnim.setDuration(250);
                    }
                    fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            animating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            animating = false;
                            editMenuLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    editMenuLayout.clearAnimation();
                    editMenuLayout.startAnimation(fadeOutAnim);
                }
            } else {
                animating = false;
                if (editMenuLayout != null) {
                    editMenuLayout.clearAnimation();
                    editMenuLayout.setVisibility(View.GONE);
                }

            }
        }
    }

    public void setEditState(EditState state) {
        if (state == null) {
            return;
        }
        // UI changes are applied only once the layout is complete; before that only saveState is
        // recorded, so a state set early changes no views.
        if (mIsLayoutComplete) {
            switch (state) {
                case SAVED:
                    showBottomPanel(false);
                    fadeTextView(false);
                    break;
                case NEED_SAVE:
                    showBottomPanel(false);
                    fadeTextView(true);
                    break;
                case EDIT:
                    showBottomPanel(true);
                    fadeTextView(false);
                    break;
                default:
                    break;
            }
        }

        // NEED_SAVE 상태는 EDIT 로 덮어쓰지 않음
        if (state != EditState.EDIT || this.saveState != EditState.NEED_SAVE) {
            this.saveState = state;
        }
    }


    public FragmentRotate getRotateFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentRotate) getChildFragmentManager().findFragmentByTag("frag_rotate");

    }

    /**
     * The skin tone tool may be registered under either of two tags; the first tag is tried, then
     * the second.
     */
    public FragmentSkintone getSkintoneFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        FragmentSkintone fragmentSkintone = (FragmentSkintone) getChildFragmentManager().findFragmentByTag("frag_skintone");

        if (fragmentSkintone == null) {
            fragmentSkintone = (FragmentSkintone) getChildFragmentManager().findFragmentByTag("frag_white_skintone");
        }

        return fragmentSkintone;

    }

    public FragmentSmile getSmileFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentSmile) getChildFragmentManager().findFragmentByTag("frag_smile");

    }

    protected void hideOverlay() {

        contentView.setVisibility(View.INVISIBLE);

    }

    /**
     * Hiding the controls also hides the slider and resets its value to 0 without notifying
     * listeners, so the next tool starts from zero.
     */
    public void setAdjustControlsVisible(boolean visible) {
        if (visible) {
            if (bottomPanel != null) {
                bottomPanel.setVisibility(View.VISIBLE);
            }
            if (confirmButton != null) {
                confirmButton.setVisibility(View.VISIBLE);
            }
            if (undoButton != null) {
                undoButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (bottomPanel != null) {
                bottomPanel.setVisibility(View.GONE);
            }
            if (confirmButton != null) {
                confirmButton.setVisibility(View.GONE);
            }
            if (undoButton != null) {
                undoButton.setVisibility(View.GONE);
            }
            setSliderVisible(false);

            intensitySeekbar.setValue(0.0, false);
        }

    }

    @Override
    public void hideFragment() {

        hasChanges = false;

        if (adjustPanel != null) {
            adjustPanel.setVisibility(View.INVISIBLE);
        }

        autoSaveOnExit = false;
        CameraConfig.gridEnabled = false;
        closeListener = null;

        super.hideFragment();

    }


    public FragmentSpring getSpringFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentSpring) getChildFragmentManager().findFragmentByTag("frag_spring");

    }

    public void refreshContent() {

        // When the layout is not ready or the fragment is hidden, nothing is refreshed and
        // isLocked is set instead; the refresh work is skipped entirely in those cases.
        if (!mIsLayoutComplete) {
            isLocked = true;
            return;
        }

        if (isHidden()) {
            isLocked = true;
            return;
        }
        // 무조건 초기화
        resetSeekBarThumbs();
        resetEditState();

        // The image is loaded or pending navigation applied only for album sources with a current
        // tag; backgroundReady decides between a fresh default load and applying the pending
        // navigation.
        if (fromAlbum) {

            if (currentTag != null) {

                if (!backgroundReady) {
                    loadImageDefault();
                } else {
                    applyPendingNavigation();
                }

            }
        }

        updateSmallImageFlag();

        if (getContext() != null) {


            logoManager = LogoManager.getInstance(getContext());
            logoManager.refreshDate();

            // The logo save info is loaded only for album sources or when applyOnSave is false;
            // filterActive then follows the manager's tagged flag, and the preview is refreshed
            // inside the callback, after loading finishes.
            if (fromAlbum || !applyOnSave) {

                if (logoManager != null)
                    logoManager.loadSaveInfo(new LogoManager.OnFinishListener() {

                        @Override
                        public void onFinish() {

                            if (!logoManager.isTagged()) {
                                filterActive = false;
                            } else {
                                filterActive = true;
                            }

                            refreshPreview();

                        }
                    });

            }

        }

    }

    public FragmentTilt getTiltFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentTilt) getChildFragmentManager().findFragmentByTag("frag_tilt");

    }

    /**
     * Reads only the image bounds without decoding pixels. It returns true when either side is
     * exactly 512 pixels, e.g. 512x900 or 300x512.
     */
    protected boolean isSize512Image(String originPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(originPath, options);

        return options.outWidth == 512 || options.outHeight == 512;
    }

    public FragmentWaist getWaistFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentWaist) getChildFragmentManager().findFragmentByTag("frag_waist");

    }

    protected void initClickListeners() {

        // Taps are ignored while a filter fragment is open, while loading is shown before the
        // background is ready, or when the fragment has no activity.
        zoomLayout.setOnClickListener(view -> {

            if (findFilterFragment() != null) {
                return;
            }

            if(loadingBar != null && loadingBar.getVisibility() == View.VISIBLE && !backgroundReady) {
                return;
            }

            if (getActivity() == null) {
                return;
            }

            EventBus.getInstance().post(new AdDisplayEvent(-1, () -> {


            }));


        });

        bottomToolsLayout.setOnClickListener(view -> {

            if (findFilterFragment() != null) {
                return;
            }

            if(loadingBar != null && loadingBar.getVisibility() == View.VISIBLE && !backgroundReady) {
                return;
            }

            if (getActivity() == null) {
                return;
            }

            EventBus.getInstance().post(new AdDisplayEvent(-1, () -> {


            }));

        });

        // Both layouts play an endless reversing Tada effect; any failure while starting it is
        // caught and printed, so the click listeners set above stay in place.
        try {
            YoYo.with(Techniques.Tada)
                    .duration(1200)
                    .repeat(YoYo.INFINITE)
                    .repeatMode(ValueAnimator.REVERSE)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .playOn(bottomToolsLayout);


            YoYo.with(Techniques.Tada)
                    .duration(1200)
                    .repeat(YoYo.INFINITE)
                    .repeatMode(ValueAnimator.REVERSE)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .playOn(zoomLayout);

        } catch (Exception ex) {

            ex.printStackTrace();

        }

    }


    /**
     * For album sources the preview is made fully transparent and imageDataSet is cleared.
     */
    public void fadeOutLogo() {

        if (fromAlbum) {
            if (glView != null) {
                imageDataSet = false;
                ((View) glView).setAlpha(0.0F);
            }
        }

    }

    /**
     * Releases the preview's GL resources. It does nothing when the preview view was never bound.
     */
    public void releaseGpuImage() {
        if (this.glView != null) {
            AppLog.Logger.log("kang gpuimage releaseGPUImage");
            this.glView.release();
        }
    }

    /**
     * Fades out the edit menu and bottom bar while shrinking the tool panel.
     *
     * @param readyCallback callback run after the animation ends.
     */
    public void hideEditUi(final ReadyCallback readyCallback) {
        AppLog.Logger.log("FragmentEditImage hideUI");
        if (animating) {
            return;
        }

        // Both faded views are required. If either is missing, no animation runs and the callback
        // is never invoked.
        if (this.editMenuLayout == null || this.bottomBar == null) return;
        // Clearing earlier view animations first keeps an old one from overriding the alpha this
        // set drives.
        this.editMenuLayout.clearAnimation();
        bottomBar.clearAnimation();

        ObjectAnimator menuAnim = ObjectAnimator.ofFloat(this.editMenuLayout, View.ALPHA, 1, 0);
        ObjectAnimator bottomBarAnim = ObjectAnimator.ofFloat(this.bottomBar, View.ALPHA, 1, 0);
        // Animates the tool panel height toward half of pixelHeight. For example, a pixelHeight of
        // 1920 ends the panel at 960 px.
        ValueAnimator heightAnim = ValueAnimator.ofFloat(HtmlHelper.orientation, HtmlHelper.pixelHeight
                 / 2);
        heightAnim.addUpdateListener(valueAnimator -> {
            float val = (float) valueAnimator.getAnimatedValue();
            if (toolPanel != null) {
                ViewGroup.LayoutParams lp = (ConstraintLayout.LayoutParams) toolPanel.getLayoutParams();
                // The height is truncated to whole pixels on every frame because layout params
                // take an int.
                lp.height = (int) val;
                toolPanel.setLayoutParams(lp);
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.setDuration(ANI_DUARATION);

        // All three animators share the 250 ms duration set on the set, so the fade and the resize
        // finish together.
        set.playTogether(menuAnim, bottomBarAnim, heightAnim);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Listeners are dropped so this end handler cannot run a second time if the set is
                // reused or restarted.
                animation.removeAllListeners();

                if (adjustPanel != null) {
                    adjustPanel.clearAnimation();

                }

                if (contentView != null) {
                    contentView.clearAnimation();
                    // The content is made INVISIBLE rather than GONE, so it keeps its layout space
                    // for when restoreViews shows it again.
                    contentView.setVisibility(View.INVISIBLE);

                }

                // The callback runs before the animating flag is cleared. A hideEditUi call made
                // from inside it is therefore still ignored.
                if (readyCallback != null) {
                    readyCallback.onReady();
                }
                animating = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                animating = true;
            }
        });

        set.start();
    }

    /**
     * This only acts when the editor was opened from the album; otherwise it does nothing. It
     * reports completion, resets the loaded-image flags and hides the preview by alpha.
     */
    public void hideGpuImage() {
        if (fromAlbum) {
            if (glView != null) {
                AppLog.Logger.log("kang gpuimage gone");

                // The shared thumbnail is recycled only if it is still live, because recycling
                // twice is not allowed.
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    CameraConfig.lastThumbnail.recycle();
                }

                if (editListener2 != null) {
                    this.editListener2.onCompleted();
                }

                // The flags are cleared before the image is reset, so state checks made during the
                // reset see the unloaded state.
                imageDataSet = false;
                gpuLoaded = false;
                ((GLTextureBase) this.glView).resetImage2();
                ((View) glView).setAlpha(0.0f);

                // The state is marked SAVED only while the hint text is on screen.
                if (hintText2 != null) {
                    if (hintText2.getVisibility() == View.VISIBLE)
                        setEditState(EditFragment.EditState.SAVED);
                }
            }
        }
    }

    /**
     * Brings the main content back and hides the overlay. Every sub-tool exit path in
     * onBackPressed calls this before re-showing its parent panel.
     */
    protected void restoreViews() {
        if (contentView != null) {
            contentView.clearAnimation();
            contentView.setVisibility(View.VISIBLE);
        }

        if (overlayView != null) {
            overlayView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppLog.Logger.log("");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the request code 1003 paired with result 2002 reloads filters. Any other result is
        // left to the superclass.
        if (requestCode == 1003 && resultCode == 2002) {
            // The filter controller is dropped first so that initFilters builds a fresh one for
            // the returned id.
            filterController = null;

            // If the intent carries no "filterId", -1 is passed to initFilters.
            initFilters(data.getIntExtra("filterId", -1));
            showFragment(FRAG_FILTER, false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        AppLog.Logger.log("");
    }

    /**
     * Returns true when back is consumed here. The checks are ordered: a blocking condition
     * returns early, and after that the first visible panel or active tool in the chain below
     * decides what closes.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = super.onBackPressed();
        boolean needNotify = true;
        if (handled) {
            return true;
        }


        if (!handled) {
            // A guide video on screen is closed first.
            if (isVideoMode()) {
                videoView.stopPlayback();
                videoGuideLayout.setVisibility(View.GONE);
                return true;
            }
            // An open sub-menu is closed first, showing the apps container again, and nothing else
            // is affected.
            if (isSubMenuShown()) {
                View appsContainer = this.rootView.findViewById(R.id.apps_container);
                ViewGroup whiteDepthContainer = null;


                whiteDepthContainer = (ConstraintLayout) this.rootView.findViewById(R.id.layout_white_depth_container_parent);
                if (whiteDepthContainer != null) {
                    whiteDepthContainer.setVisibility(View.GONE);
                }


                if (appsContainer != null) {
                    appsContainer.setVisibility(View.VISIBLE);
                }

                if (this.menuContainer != null) {
                    this.menuContainer.setVisibility(View.GONE);
                }
                return true;


            }

            // When a return to the album is pending, the edit session is cleared and the fragment
            // detached. Returning false lets the host continue the back navigation.
            if (applyOnSave) {
                if (albumReturnPending) {
                    removeFragments();
                    detachFragment();
                    albumReturnPending = false;
                    return false;
                }
            }

            // Back is swallowed while the loading bar is visible, so a running operation is not
            // interrupted.
            if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                return true;
            }

            // Back is ignored while a body or face tool is still open.
            if (gpuReady) {
                if (getMosaicFragment() != null
                        || getFaceLiftFragment() != null
                        || getNoseFragment() != null
                        || findBlurFragment() != null
                        || getEyeFragment() != null
                        || getDarkCircleFragment() != null
                        || getSpringFragment() != null
                        || getSmileFragment() != null
                        || getWaistFragment() != null
                        || getPelvisFragment() != null
                        || findBreastFragment() != null
                ) {
                    return true;
                }
            }

            // An animation that has already started blocks back until it ends.
            if (pendingAnimation != null) {
                if (pendingAnimation.hasStarted() == true) {
                    return true;
                }
            }


            // During the UI hide animation, back is only blocked when applyOnSave is set.
            if (animating) {
                if (applyOnSave) {
                    return true;
                }
            }

            // This is cleared only after all the blocking checks have passed, so an early return
            // keeps the tool guard above active.
            gpuReady = false;

            AppLog.Logger.log("kang ");

            setRippleEnabled(true);

            // The sticker editor gets the first chance to consume back. When it lets the event
            // through, the host is not notified.
            if (true == isStickerFragmentActive()) {

                if (stickerFragment.onBackPressed()) {
                    return true;
                }
                needNotify = false;

            } else {

                // Each branch below closes one tool, restores the content, and re-shows the parent
                // panel that tool was opened from: adjustPanel3 for edit tools, adjustPanel for
                // beauty tools.
                if (true == isAdjustShowing()) {
                    sendBackEvent("Adjust");
                    if (adjustFragment != null) {
                        adjustFragment.dismissPanel();
                    }
                    restoreViews();
                    this.adjustPanel3.setVisibility(View.VISIBLE);
                    MemoryLogger.logMemory();

                } else if (beautyPanel != null && beautyPanel.getVisibility() == View.VISIBLE) {
                    sendBackEvent("Whitenning");
                    animatePanel(false, beautyPanel);
                    restoreViews();
                    this.adjustPanel.setVisibility(View.VISIBLE);

                    // Leaving the panel removes its preview filter, so the uncommitted effect does
                    // not stay on the image.
                    removeWhiteningFilter();

                    MemoryLogger.logMemory();
                } else if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    sendBackEvent("Outfocusing");
                    animatePanel(false, beautyLayout);
                    restoreViews();
                    this.adjustPanel3.setVisibility(View.VISIBLE);

                    removeOutfocusingFilter();
                    // The focus preview is restored after the out-focus filter is removed, so it
                    // is redrawn without that filter.
                    clearEditDraw();

                    MemoryLogger.logMemory();
                } else if (panel3Layout != null && panel3Layout.getVisibility() == View.VISIBLE) {
                    sendBackEvent("SmoothSkin");
                    animatePanel(false, panel3Layout);
                    restoreViews();
                    this.adjustPanel.setVisibility(View.VISIBLE);

                    removeSkinSmoothFilter();

                    MemoryLogger.logMemory();
                } else if (getFaceLiftFragment() != null) {
                    sendBackEvent("FaceLift");
                    // A tool fragment returning true has handled back itself, for example by
                    // closing an inner step. The host then stays on that tool.
                    if (getFaceLiftFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getSpringFragment() != null) {
                    sendBackEvent("Spring");
                    if (getSpringFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getNoseFragment() != null) {
                    sendBackEvent("Nose");
                    if (getNoseFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getEyeFragment() != null) {
                    sendBackEvent("Eye");
                    if (getEyeFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (findBreastFragment() != null) {
                    sendBackEvent("Breast");
                    if (findBreastFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);

                        // The body tools also hide the hint layout that they display.
                        if (hintLayout != null)
                            hintLayout.setVisibility(View.GONE);

                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getSkintoneFragment() != null) {
                    sendBackEvent("Skintone");
                    if (getSkintoneFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);

                        if (hintLayout != null)
                            hintLayout.setVisibility(View.GONE);

                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getMaleAbsFragment() != null) {
                    sendBackEvent("MaleAbs");
                    if (getMaleAbsFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);

                        if (hintLayout != null)
                            hintLayout.setVisibility(View.GONE);

                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getFemaleAbsFragment() != null) {
                    sendBackEvent("FemaleAbs");
                    if (getFemaleAbsFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);

                        if (hintLayout != null)
                            hintLayout.setVisibility(View.GONE);

                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (findAbsFragment() != null) {
                    sendBackEvent("Chest");
                    if (findAbsFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);

                        if (hintLayout != null)
                            hintLayout.setVisibility(View.GONE);

                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getFemaleBreastFragment() != null) {
                    sendBackEvent("FemaleBreast");
                    if (getFemaleBreastFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);


                        if (hintLayout != null)
                            hintLayout.setVisibility(View.GONE);

                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (findBlurFragment() != null) {
                    sendBackEvent("Blur");
                    if (findBlurFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getDarkCircleFragment() != null) {
                    sendBackEvent("DarkCircle");
                    if (getDarkCircleFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getSmileFragment() != null) {
                    sendBackEvent("Smile");
                    if (getSmileFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getWaistFragment() != null) {
                    sendBackEvent("Waist");
                    if (getWaistFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }

                } else if (getPelvisFragment() != null) {
                    sendBackEvent("Pelvis");
                    if (getPelvisFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getTiltFragment() != null) {
                    sendBackEvent("Tilt");
                    if (getTiltFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel3.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (findCropFragment() != null) {
                    sendBackEvent("Crop");
                    if (findCropFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel3.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getRotateFragment() != null) {
                    sendBackEvent("Rotate");
                    if (getRotateFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel3.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getMosaicFragment() != null) {
                    sendBackEvent("Mosaic");
                    if (getMosaicFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel3.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (findAutoBeautyFragment() != null) {
                    sendBackEvent("AutoBeauty");
                    if (findAutoBeautyFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        AppLog.Logger.log("jayden is auto beauty");
                        return true;
                    }
                } else if (isLogoFragmentActive() == true) {
                    sendBackEvent("Logo");

                    // This is the reverse of the other tools: true from the logo fragment means
                    // the logo screen is closing, so the host re-applies the saved logo and
                    // restores the layout.
                    if (logoFragment.onBackPressed() == true) {

                        isFlagged = false;
                        if (logoManager != null && logoManager.getSaveInfo() != null) {
                            logoManager.getSaveInfo();
                            if (logoView != null) {
                                // A negative logoIndex means no logo is selected, so the logo view
                                // is hidden instead of redrawn.
                                if (logoIndex > -1) {
                                    ThumbnailOption.LogoRenderer renderer = logoManager.getDateItems()
                                            .get(logoIndex);
                                    if (renderer != null) {
                                        renderer.clearColorFilter();
                                        DisplayHelper.setViewSize(renderer.getIntrinsicWidth(),
                                                renderer.getIntrinsicHeight(), logoView);
                                        logoView.setImageDrawable(renderer);
                                    }
                                } else {
                                    logoView.setVisibility(View.INVISIBLE);
                                }
                            }
                            applyLogoFilter();
                        }

                        restoreViews();
                        MemoryLogger.logMemory();

                        if (getActivity() != null) {
                            // The album pager, the preview and the panel are moved back to y = 0
                            // over the same 250 ms, undoing the shift made when the logo screen
                            // opened.
                            FragmentAlbumDetail fragmentAlbumDetail = (FragmentAlbumDetail) getActivity()
                                    .getSupportFragmentManager().findFragmentByTag(FRAG_ALBUM_DETAIL);
                            if (fragmentAlbumDetail != null) {
                                if (fragmentAlbumDetail.getViewPager() != null) {
                                    fragmentAlbumDetail.getViewPager()
                                            .animate().y(0)
                                            .setDuration(ANI_DUARATION)
                                            .start();
                                }
                            }
                        }

                        if (glView != null) {
                            ((View) glView).animate().y(0)
                                    .setDuration(ANI_DUARATION)
                                    .start();
                        }


                        if (adjustPanel2 != null) {
                            adjustPanel2.animate().y(0)
                                    .setDuration(ANI_DUARATION)
                                    .start();

                        }

                        // The logo is placed at half the stored offset, with y inverted. For
                        // example, an offset of (40, 20) gives a translation of (20, -10). With no
                        // offset, the logo stays at (0, 0).
                        float moveX = 0;
                        float moveY = 0;
                        if (logoOffset != null) {
                            moveX = logoOffset.x / 2;
                            moveY = logoOffset.y / 2;
                        }
                        if (logoView != null) {
                            logoView.setTranslationX(moveX);
                            logoView.setTranslationY(-moveY);
                        }
                    } else {
                        return true;
                    }
                } else if (findFilterFragment() != null) {
                    sendBackEvent("Filter");

                    boolean isProcessed = findFilterFragment()
                            .onBackPressed();
                    // When the filter fragment consumes back, its result is returned directly and
                    // the later state update is skipped.
                    if (isProcessed == true) return isProcessed;

                    // filter view close
                    AppLog.Logger.log("filter mode exit");

                    // For non-premium users, the preview is reset to a plain BaseFilter, so an
                    // applied filter does not persist after leaving.
                    if (!CameraConfig.isPremium) {
                        if (this.glView != null) {
                            glView.setShader(new Shader(new BaseFilter()));
                        }
                        overlayView.setVisibility(View.INVISIBLE);
                        setAdjustControlsVisible(false);
                        findFilterFragment().remove();
                    } else {
                        // For premium users, the shared thumbnail is freed and nulled before the
                        // fragment detaches. A hidden fragment returns false so the host handles
                        // back.
                        if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                            CameraConfig.lastThumbnail.recycle();
                            CameraConfig.lastThumbnail = null;
                        }

                        if (isHidden()) {
                            return false;
                        }

                        detachFragment();
                    }

                    // With auto-save off, leaving a tool's top level also clears the loaded
                    // preview image.
                    if (!autoSaveOnExit)
                        hideGpuImage();
                } else if (this.adjustPanel3 != null && this.adjustPanel3.getVisibility() == View.VISIBLE) {
                    sendBackEvent("Edit_Adjust");
                    animateEditLayout(false);

                    if (!autoSaveOnExit)
                        hideGpuImage();
                } else if (this.adjustPanel != null && this.adjustPanel.getVisibility() == View.VISIBLE) {
                    sendBackEvent("Edit_Beauty");
                    animateBeautyPanel(false, true);
                    // Exceptions are caught around this block because the view backgrounds are
                    // cast to AnimationDrawable.
                    try {
                        // This swaps the two animated icons: the stop animation is halted and the
                        // start animation resumes.
                        if (this.animViewStop != null) {
                            AnimationDrawable animationDrawable = (AnimationDrawable) this.animViewStop.getBackground();
                            if (animationDrawable != null && animationDrawable.isRunning()) {
                                animationDrawable.stop();
                            }
                        }

                        if (this.animViewStart != null) {
                            AnimationDrawable animationDrawable = (AnimationDrawable) this.animViewStart.getBackground();
                            if (animationDrawable != null && !animationDrawable.isRunning()) {
                                animationDrawable.start();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!autoSaveOnExit)
                        hideGpuImage();
                } else {
                    AppLog.Logger.log("kang4 ");
                    sendBackEvent("Album_Or_Extern");


                    // With auto-save on and apply-on-save set, an exit dialog is shown and back is
                    // consumed. Without apply-on-save, the editor completes and exits immediately.
                    if (autoSaveOnExit) {
                        if (applyOnSave) {
                            showExitDialog(false);
                            return true;
                        } else {
                            if (editListener2 != null) {
                                editListener2.onCompleted();
                            }

                            autoSaveOnExit = false;

                            hideGpuImage();

                            return false;
                        }
                    }

                    // Without apply-on-save, the hosting activity is finished.
                    if (!applyOnSave) {
                        if (getActivity() != null)
                            getActivity().finish();
                        return true;
                    }

                    // If the edit menu is already hidden, the editor UI is animated out and the
                    // session is torn down once the animation ends. The host is not notified,
                    // because hideFragment finishes the exit.
                    if (editMenuLayout != null && editMenuLayout.getVisibility() != View.VISIBLE) {
                        hideGpuImage();

                        hideEditUi(new ReadyCallback() {
                            @Override
                            public void onReady() {
                                contentView.setVisibility(View.INVISIBLE);
                                editMenuLayout.setVisibility(View.INVISIBLE);

                                // The shared thumbnail is recycled if it is still live, and then
                                // always nulled so later code cannot reuse it.
                                if (CameraConfig.lastThumbnail != null) {
                                    if (!CameraConfig.lastThumbnail.isRecycled()) {
                                        CameraConfig.lastThumbnail.recycle();
                                    }
                                    CameraConfig.lastThumbnail = null;
                                }
                                removeFragments();

                                hideFragment();
                            }
                        });
                        needNotify = false;
                    } else {
                        setEditMenuVisible(false);
                    }
                }
            }
        }

        // Every path that falls through records the save state: NEED_SAVE while auto-save is on,
        // and SAVED otherwise.
        if (autoSaveOnExit) {
            setEditState(EditFragment.EditState.NEED_SAVE);
        } else {
            setEditState(EditFragment.EditState.SAVED);
        }
        // The return value is true unless a branch above cleared needNotify to leave the back
        // handling to another component.
        return needNotify;
    }

    /**
     * Central click dispatcher. The guards run in order, and each one drops the click silently.
     * They block clicks while the loading bar is showing, while an animation runs with applyOnSave
     * set, while a GPU sub-editor fragment is open, and before the image or background is ready.
     */
    @Override
    @TargetApi(23)
    public void onClickView(View view) {
        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
            return;
        }
        if (this.animating && this.applyOnSave) {
            return;
        }

        // With gpuReady set, any open beauty or body sub-fragment owns the preview. Clicks here
        // would stack a second editor on top of it, so they are ignored until that fragment
        // closes.
        if (this.gpuReady && (this.getMosaicFragment() != null || this.getFaceLiftFragment() != null || this.getNoseFragment() != null || this.findBlurFragment() != null || this.getEyeFragment() != null || this.findBreastFragment() != null || this.getDarkCircleFragment() != null || this.getSpringFragment() != null || this.getSmileFragment() != null || this.getWaistFragment() != null || this.getPelvisFragment() != null)) {
            return;
        }
        // All three must be false to block. A loaded image, applyOnSave cleared, or a ready
        // background each lets the click through.
        if (!this.imageLoaded && this.applyOnSave && !this.backgroundReady) {
            return;
        }
        // The watermark button is refused with a toast when there are unsaved changes and a logo
        // manager exists. This applies only when the screen came from the album or applyOnSave is
        // off.
        if (view.getId() == R.id.btn_watermark && (this.fromAlbum || !this.applyOnSave) && this.logoManager != null && this.hasChanges2) {
            showToast(getContext().getString(R.string.watermark_save_first));
            return;
        }

        // Analytics only. It assumes the ripple layout's first child is a TextView. Any exception,
        // including a failed cast, is logged and swallowed so tracking can never stop the click
        // from being handled.
        if (view != null) {
            try {
                if (view instanceof RippleConstraintLayout) {
                    TextView label = (TextView) ((RippleConstraintLayout) view).getChildAt(0);
                    EventTracker.getInstance(this.getActivity()).trackDetail("Edit_Click", label.getText().toString(), "Click", this.fromAlbum ? "album" : "extern");
                    Logger.debug("sendFirebaseAnalytics send success edit click " + label.getText().toString() + " / " + (this.fromAlbum ? "album" : "extern"));
                }
            } catch (Exception e) {
                Logger.debug("sendFirebaseAnalytics error " + e.getLocalizedMessage());
            }
        }

        switch (view.getId()) {
            case R.id.btn_ad_reward:
                // The event is posted only when both config flags are false.
                if (!CameraConfig.defaultFlag && !CameraConfig.premiumFlag) {
                    EventBus.getInstance().post(new AdClosedEvent(this.filterController.getCurrentFilterId()));
                }
                break;
            case R.id.btn_beauty_automation:
                // Most tools need a live thumbnail. When it is null or recycled, the case returns
                // instead of breaking. Nothing follows the switch, so the two exits behave the
                // same.
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    if (this.glView == null) {
                        return;
                    }
                    // Opening only when the fragment is absent makes a repeated tap a no-op
                    // instead of adding a duplicate fragment.
                    if (this.findAutoBeautyFragment() == null) {
                        try {
                            EventTracker.getInstance(this.getContext()).trackEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "auto");
                        } catch (Exception ignored) {
                        }
                        if (this.hintLayout != null) {
                            this.hintText.setText(R.string.hint_auto_beauty);
                            this.arrowIcon.setVisibility(View.GONE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }
                        this.showFragment("frag_autobeauty", false);
                    }
                    break;
                }
                return;
            case R.id.btn_bulge_eye:
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    if (this.getEyeFragment() == null) {
                        try {
                            EventTracker.getInstance(this.getContext()).trackEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "eye");
                        } catch (Exception ignored) {
                        }
                        if (this.hintLayout != null) {
                            this.hintText.setText(R.string.hint_bulge_eye);
                            this.arrowIcon.setVisibility(View.VISIBLE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }
                        this.showFragment("frag_eye", false);
                    }
                    break;
                }
                return;
            case R.id.btn_color_setting:
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    if (this.glView == null) {
                        return;
                    }

                    // Each time the panel opens, the preview gets a fresh shader chain. Brightness
                    // 0, saturation 1, contrast 1 and sharpness 0 are the neutral values, so the
                    // image first shows unchanged.
                    if (!this.isAdjustShowing()) {
                        try {
                            EventTracker.getInstance(this.getContext()).trackEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "adjust");
                        } catch (Exception ignored) {
                        }
                        if (this.hintLayout != null) {
                            this.hintText.setText(R.string.hint_color_setting);
                            this.arrowIcon.setVisibility(View.GONE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }
                        this.showFragment("frag_adjust", false);
                        // The order in which the simple shaders are added is the order they sit in
                        // the chain. Keep it if the output must stay the same.
                        ShaderFilter cM = new ShaderFilter();
                        cM.addSimpleShader(ShaderFilter.ShaderType.SHARPEN);
                        cM.addSimpleShader(ShaderFilter.ShaderType.BRIGHTENESS);
                        cM.addSimpleShader(ShaderFilter.ShaderType.SATURATION);
                        cM.addSimpleShader(ShaderFilter.ShaderType.CONTRAST);
                        cM.addSimpleShader(ShaderFilter.ShaderType.VIGNETTE);
                        cM.setBrightness(0.0F);
                        cM.setSaturation(1.0F);
                        cM.setContrast(1.0F);
                        cM.setSharpness(0.0F);
                        HueFilter filter2 = new HueFilter();
                        TemperatureFilter filter3 = new TemperatureFilter();
                        this.glView.setShader(new Shader(cM, filter2, filter3));
                        Logger.debug("button color setting : " + (CameraConfig.lastThumbnail != null) + " " + (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()));
                        // The adjusters are created once. On later opens they are rebound to the
                        // new filters, so the sliders always drive the shader currently set on
                        // glView and not one from an earlier session.
                        if (this.brightnessAdjuster == null) {
                            this.brightnessAdjuster = new FilterAdjuster(cM, ShaderFilter.ShaderType.BRIGHTENESS);
                            this.contrastAdjuster = new FilterAdjuster(cM, ShaderFilter.ShaderType.CONTRAST);
                            this.saturationAdjuster = new FilterAdjuster(cM, ShaderFilter.ShaderType.SATURATION);
                            this.sharpenAdjuster = new FilterAdjuster(cM, ShaderFilter.ShaderType.SHARPEN);
                            this.vignetteAdjuster = new FilterAdjuster(cM, ShaderFilter.ShaderType.VIGNETTE);
                            this.hueAdjuster = new FilterAdjuster(filter2);
                            this.temperatureAdjuster = new FilterAdjuster(filter3);
                        } else {
                            this.brightnessAdjuster.setFilter(cM, ShaderFilter.ShaderType.BRIGHTENESS);
                            this.contrastAdjuster.setFilter(cM, ShaderFilter.ShaderType.CONTRAST);
                            this.saturationAdjuster.setFilter(cM, ShaderFilter.ShaderType.SATURATION);
                            this.sharpenAdjuster.setFilter(cM, ShaderFilter.ShaderType.SHARPEN);
                            this.vignetteAdjuster.setFilter(cM, ShaderFilter.ShaderType.VIGNETTE);
                            // Hue and temperature have no shader type of their own, so null is
                            // passed as the type.
                            this.hueAdjuster.setFilter(filter2, null);
                            this.temperatureAdjuster.setFilter(filter3, null);
                        }
                    }
                    break;
                }
                return;
            case R.id.btn_crop:
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    if (this.findCropFragment() == null) {
                        try {
                            EventTracker.getInstance(this.getContext()).trackEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "crop");
                        } catch (Exception ignored) {
                        }
                        if (this.hintLayout != null) {
                            this.hintText.setText(R.string.hint_crop);
                            this.arrowIcon.setVisibility(View.GONE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }
                        this.showFragment("frag_crop", false);
                    }
                    break;
                }
                return;
            case R.id.btn_darkcircle:
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    if (this.getDarkCircleFragment() == null) {
                        try {
                            EventTracker.getInstance(this.getContext()).trackEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "darkcircle");
                        } catch (Exception ignored) {
                        }
                        if (this.hintLayout != null) {
                            this.hintText.setText(R.string.hint_darkcircle);
                            this.arrowIcon.setVisibility(View.VISIBLE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }
                        this.showFragment("frag_darkcircle", false);
                    }
                    break;
                }
                return;
            case R.id.btn_delete:
                this.handleClose(false);
                break;
            case R.id.btn_edit:
                // Toggles the edit menu according to its current visibility.
                if (this.editMenuLayout.getVisibility() != View.VISIBLE) {
                    this.setEditMenuVisible(true);
                    break;
                }
                this.setEditMenuVisible(false);
                break;
            case R.id.btn_edit_beauty:
            case R.id.btn_edit_body:
                // The beauty and body buttons share one path. The clicked id picks the beauty or
                // body variant, both for tracking and for animateBeautyPanel.
                if (this.adjustPanel == null) {
                    return;
                }

                if (this.overlayView != null && this.overlayView.getVisibility() == View.VISIBLE) {
                    return;
                }

                // A tap while the panel is open closes it, without tracking and without showing
                // the loading bar.
                if (this.adjustPanel.getVisibility() == View.VISIBLE) {
                    this.animateBeautyPanel(false, false);
                    break;
                }

                try {
                    EventTracker.getInstance(this.getActivity()).trackEvent(view.getId() == R.id.btn_edit_beauty ? "beauty_click" : "body_click", EventTracker.EventType.ACTION);
                } catch (Exception ignored) {
                }

                // The loading bar goes up before the work starts. Because the first guard rejects
                // clicks while it is visible, this also blocks re-entry until it is hidden on
                // success or on failure.
                if (this.loadingBar != null && this.loadingBar.getVisibility() != View.VISIBLE) {
                    this.loadingBar.setVisibility(View.VISIBLE);
                }

                // With a thumbnail, the panel opens at once. Otherwise, the image is loaded first
                // and the same steps run in onLoaded. Both paths restore selectedIndex through
                // dispatchNavigationCode.
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    this.showGpuView();
                    this.animateBeautyPanel(true, view.getId() == R.id.btn_edit_beauty);
                    this.dispatchNavigationCode(this.selectedIndex);
                    if (this.loadingBar != null && this.loadingBar.getVisibility() == View.VISIBLE) {
                        this.loadingBar.setVisibility(View.GONE);
                    }
                } else {
                    if (this.saveState == EditFragment.EditState.NEED_SAVE) {
                        this.showToast(true, this.getString(R.string.edit_image_missing));
                    }

                    // Here view is the click parameter captured by the callback. The id is read
                    // again when the load finishes.
                    this.loadImage(new LoadCallback() {
                        @Override
                        public void onLoaded() {
                            FragmentEditImage.this.animateBeautyPanel(true, view.getId() == R.id.btn_edit_beauty);
                            FragmentEditImage.this.dispatchNavigationCode(FragmentEditImage.this.selectedIndex);
                            if (FragmentEditImage.this.loadingBar != null && FragmentEditImage.this.loadingBar.getVisibility() == View.VISIBLE) {
                                FragmentEditImage.this.loadingBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onFailed() {
                            if (FragmentEditImage.this.loadingBar != null && FragmentEditImage.this.loadingBar.getVisibility() == View.VISIBLE) {
                                FragmentEditImage.this.loadingBar.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                // Swaps the two frame animations by stopping the start one and running the stop
                // one. A background that is not an AnimationDrawable throws, and the exception is
                // only printed.
                try {
                    if (this.animViewStart != null) {
                        AnimationDrawable anim = (AnimationDrawable) this.animViewStart.getBackground();
                        if (anim != null && anim.isRunning()) {
                            anim.stop();
                        }
                    }

                    if (this.animViewStop != null) {
                        AnimationDrawable anim = (AnimationDrawable) this.animViewStop.getBackground();
                        if (anim != null && !anim.isRunning()) {
                            anim.start();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_edit_cancel:
                if (this.getActivity() != null) {
                    ((JPActivity) this.getActivity()).isBackBlocked();
                }
                break;
            case R.id.btn_edit_edit:
                this.onEditClick();
                break;
            case R.id.btn_edit_filter:
                this.openFilter();
                break;
            case R.id.btn_edit_ok:
                Logger.debug("click robin btn_edit_ok");
                // A frame image with any opacity means there is an edit to confirm. Otherwise, OK
                // behaves like the close button. It re-enters onClickView, so all the guards above
                // apply again.
                if (this.frameImage.getAlpha() > 0.0F) {
                    this.onOkClicked();
                    break;
                }
                this.onClickView(this.closeButton);
                break;
            case R.id.btn_edit_sticker:
                this.showSticker();
                break;
            case R.id.btn_edit_tilt:
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    if (this.getTiltFragment() == null) {
                        try {
                            EventTracker.getInstance(this.getContext()).trackEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "tilt");
                        } catch (Exception ignored) {
                        }
                        if (this.hintLayout != null) {
                            this.hintText.setText(R.string.hint_tilt);
                            this.arrowIcon.setVisibility(View.GONE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }
                        this.showFragment("frag_tilt", false);
                    }
                    break;
                }
                return;
            // These two ids set beautyPending and then fall through, so they open the same
            // face-lift tool as the case below.
            case R.id.btn_liquify:
            case R.id.btn_liquify_body:
                this.beautyPending = true;
                // falls through
            case R.id.btn_facelift:
                this.openFaceLift();
                break;
            case R.id.btn_female_abs:
                this.showFemaleAbsGuide();
                break;
            case R.id.btn_female_breast:
                this.openFemaleBreast();
                break;
            case R.id.btn_male_abs:
                this.openMaleAbs();
                break;
            case R.id.btn_mosaic:
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    if (this.getMosaicFragment() == null) {
                        try {
                            EventTracker.getInstance(this.getContext()).trackEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "mosaic");
                        } catch (Exception ignored) {
                        }
                        if (this.hintLayout != null) {
                            this.hintText.setText(R.string.hint_mosaic);
                            this.arrowIcon.setVisibility(View.GONE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }
                        this.showFragment("frag_mosaic", false);
                    }
                    break;
                }
                return;
            case R.id.btn_noselift:
                this.showNose();
                break;
            case R.id.btn_outfocusing:
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    if (this.glView == null) {
                        return;
                    }
                    // Opens focus mode only when the panel exists and is not already visible. A
                    // second tap leaves the current focus state alone.
                    ViewGroup group = this.beautyLayout;
                    if (group != null && group.getVisibility() != View.VISIBLE) {
                        try {
                            EventTracker.getInstance(this.getContext()).trackEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "focusing");
                        } catch (Exception ignored) {
                        }
                        this.setRippleEnabled(false);
                        if (this.hintLayout != null) {
                            this.hintText.setText(R.string.hint_outfocus);
                            this.arrowIcon.setVisibility(View.GONE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }
                        this.animatePanel(true, this.beautyLayout);
                        this.applyOutfocusFilter();
                        // The initial blur intensity is 30 on the slider.
                        this.intensitySeekBar.setValue(30.0);
                        // radiusRatio is 0.4, and fadeRatio is 0.1 + 0.4 = 0.5. Both fade filters
                        // get the same ratio, so the preview and the other output stay in step. A
                        // render is then requested so the change shows.
                        float radiusRatio = Math.min(0.4F, 0.5F);
                        float fadeRatio = 0.1F + radiusRatio;
                        this.leftTouchBar.setFocusRadius(fadeRatio);
                        this.outFocusY.setFocusRadius(fadeRatio);
                        this.glView.requestRender();
                        if (this.drawView != null) {
                            this.drawView.setVisibility(View.VISIBLE);
                            // The draw view is sized to the GL output first and then centred. On a
                            // 1080x1920 view the radius is 1080 * 0.4 = 432 and the centre is
                            // (540, 960). Before layout, the width and height are 0, which gives a
                            // radius of 0 at the origin.
                            this.drawView.setMode(this.glView.getFinalWidth(), this.glView.getFinalHeight());
                            int radius = (int) (Math.min(this.drawView.getWidth(), this.drawView.getHeight()) * radiusRatio);
                            this.drawView.setFadeXY(this.drawView.getWidth() / 2, this.drawView.getHeight() / 2);
                            this.drawView.setFadeRadius(radius);
                        }
                    }
                    break;
                }
                return;
            case R.id.btn_pecs:
                this.showChestGuide();
                break;
            case R.id.btn_pelvis:
                this.showPelvis();
                break;
            case R.id.btn_remove_mean:
                this.startBlemish();
                break;
            case R.id.btn_rotate:
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    if (this.glView == null) {
                        return;
                    }
                    if (this.getRotateFragment() == null) {
                        try {
                            EventTracker.getInstance(this.getContext()).trackEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "rotate");
                        } catch (Exception ignored) {
                        }
                        if (this.hintLayout != null) {
                            this.hintText.setText(R.string.hint_rotate);
                            this.arrowIcon.setVisibility(View.GONE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }
                        this.showFragment("frag_rotate", false);
                    }
                    break;
                }
                return;
            case R.id.btn_save:
                this.onSaveClicked();
                break;
            case R.id.btn_sexy:
                this.showBreast();
                break;
            case R.id.btn_share:
                this.handleAction();
                break;
            case R.id.btn_skintone:
                this.showSkinTone("frag_skintone");
                break;
            case R.id.btn_smile:
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    if (this.getSmileFragment() == null) {
                        try {
                            EventTracker.getInstance(this.getContext()).trackEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "smile");
                        } catch (Exception ignored) {
                        }
                        if (this.hintLayout != null) {
                            this.hintText.setText(R.string.hint_smile);
                            this.arrowIcon.setVisibility(View.VISIBLE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }
                        this.showFragment("frag_smile", false);
                    }
                    break;
                }
                return;
            case R.id.btn_smoothskin:
                this.enterSkinSmooth();
                Logger.debug("NAVI_BEAUTY_SOFTENING onClickView enterSkinSmooth()");
                break;
            case R.id.btn_spring:
                this.showSpring();
                break;
            case R.id.btn_title_beauty:
                // The slider is hidden when the title is on screen and shown otherwise, so the
                // same button toggles it.
                if (titleText != null && titleText.isShown()) {
                    this.setSliderVisible(false);
                } else {
                    this.setSliderVisible(true);
                }
                break;
            case R.id.btn_title_random:
                if (this.filterController != null) {
                    this.filterController.selectNextRandom();
                }
                break;
            case R.id.btn_waist:
                this.showWaist();
                break;
            case R.id.btn_watermark:
                // Ignored while the logo fragment is already active. Otherwise, it follows the
                // same pattern as the beauty button: load the image if needed, then show the
                // fragment and hide the loading bar.
                if (!this.isLogoFragmentActive()) {

                    if (this.loadingBar != null && this.loadingBar.getVisibility() != View.VISIBLE) {
                        this.loadingBar.setVisibility(View.VISIBLE);
                    }

                    try {
                        EventTracker.getInstance(this.getContext()).trackEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "watermark");
                    } catch (Exception ignored) {
                    }

                    if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                        if (this.hintLayout != null) {
                            this.hintText.setText(R.string.hint_watermark);
                            this.arrowIcon.setVisibility(View.GONE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }

                        this.showFragment("frag_logo", false);
                        if (this.loadingBar != null && this.loadingBar.getVisibility() == View.VISIBLE) {
                            this.loadingBar.setVisibility(View.GONE);
                        }
                    } else {
                        this.loadImage(new LoadCallback() {
                            @Override
                            public void onLoaded() {
                                FragmentEditImage.this.showFragment("frag_logo", false);
                                if (FragmentEditImage.this.loadingBar != null && FragmentEditImage.this.loadingBar.getVisibility() == View.VISIBLE) {
                                    FragmentEditImage.this.loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onFailed() {
                                if (FragmentEditImage.this.loadingBar != null && FragmentEditImage.this.loadingBar.getVisibility() == View.VISIBLE) {
                                    FragmentEditImage.this.loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
                break;
            case R.id.btn_whitenning:
                this.enterWhitening();
                break;
            case R.id.ly_beauty_title:
                // Acts only while the hint's arrow is shown. The guide video depends on which
                // panel is visible, with beautyPanel checked first. With neither panel visible,
                // the guide position and pending index are broadcast instead.
                if (this.arrowIcon != null && this.arrowIcon.getVisibility() == View.VISIBLE) {
                    if (this.beautyPanel != null && this.beautyPanel.getVisibility() == View.VISIBLE) {
                        this.showGuideVideo(R.raw.guide_whitening, R.string.guide_whitening_text);
                        break;
                    }
                    if (this.panel3Layout != null && this.panel3Layout.getVisibility() == View.VISIBLE) {
                        this.showGuideVideo(R.raw.guide_softening, R.string.guide_softening_text);
                        break;
                    }
                    // Both values may still be -1 if they were never set.
                    EventBus.getInstance().post(new IntPair(this.guideX, this.pendingIndex));
                }
                break;
            case R.id.ly_guide:
                this.onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fromAlbum = getArguments().getBoolean("isFromAlbum", false);
            currentTag = getArguments().getString("navFunction", null);

            // The first-use flag is read only when a navigation tag was given.
            if (currentTag != null) {
                isFirstUse = getArguments().getBoolean("isFirstUse");
            }
            selectedIndex = getArguments().getInt("navigation");
        }
        subscriptions = new CompositeDisposable();
        initBeautyMenus();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View self = inflater.inflate(R.layout.fragment_edit_image, container, false);

        configStore = LayoutHelper.getInstance2(getContext());
        int screenWidth = HtmlHelper.cachedPoint.x;

        filterManager = CykikFilterEngine.Provider.getInstance(() -> EventBus.getInstance().post(new GridHolder()));
        filterManager.init(getContext());
        setupViews(self);
        adjustEditLayout();
        applyLayoutPadding();
        applyLogoWatermark();
        return self;
    }


    @Override
    public void onDestroy() {
        Logger.debug("");
        if (filterController != null) {
            filterController.release();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.debug("");
        pauseEditing();
        if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
            drawView.setVisibility(View.INVISIBLE);
        }
        // The cached bitmap is recycled only when it has not been recycled already, and the
        // reference is cleared so it is not used again.
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
        gpuHandler = null;
        glView = null;
        ViewRecycler.recycleView(contentView);
        MemoryLogger.logMemory();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.debug("");
        super.onDetach();

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.debug("" + hidden + " " + (CameraConfig.lastThumbnail != null) + " " + (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()));

        if (!hidden) {

            if (contentView != null) {
                contentView.setVisibility(View.INVISIBLE);
            }
            // When shown again, the content refreshes if it was locked or the fragment came from
            // the album, and the lock is cleared.
            if (isLocked || fromAlbum) {
                refreshContent();
                isLocked = false;
            }
            try {
                String[] values = new String[2];
                values[0] = "Value1";
                EventTracker.getInstance(getActivity()).trackDetail("AdBox_Imp", "AdBox", "Imp", fromAlbum ? "Gallery_detail" : "Unknown", values);
            } catch (Exception e) {
                Logger.debug("sendFirebaseAnalytics error");
            }
        } else {
            // Hiding resets the preview image only outside album mode; editing pauses in both
            // cases.
            if (!fromAlbum && glView != null) {
                glView.resetImage();
            }
            pauseEditing();
        }
    }


    @Override
    public void onPause() {
        Logger.debug("");
        subscriptions.clear();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("");
        // A finish requested earlier is carried out on resume, before any subscriptions are made,
        // so none are left to dispose.
        if (finishOnResume) {
            onBackPressed();
            return;
        } else if (pendingReload) {
            pendingReload = false;
        }
        // Subscriptions are added on each resume and cleared in onPause, so every resume must be
        // balanced by a pause.
        subscriptions.add(EventBus.getInstance().subscribe(IntPair.class, event -> showGuideVideo(event.getWidth(), event.getHeight())));
        subscriptions.add(EventBus.getInstance().subscribe(LabelRange.class, event -> onPositionChanged(event.getLabel(), event.getX(), event.getY())));
        subscriptions.add(EventBus.getInstance().subscribe(LabelledFlag.class, event -> showToast(event.getChecked(), event.getLabel())));
        subscriptions.add(EventBus.getInstance().subscribe(EditPlaceholder.class, event -> rootView.post(() -> {
            if (!getChildFragmentManager().getFragments().isEmpty()) {
                getChildFragmentManager().beginTransaction().remove(getChildFragmentManager().getFragments().get(0)).commitNow();
            }
            if (autoSaveOnExit) {
                setEditState(EditFragment.EditState.NEED_SAVE);
            } else {
                setEditState(EditFragment.EditState.SAVED);
            }
            if (bottomBar != null) {
                bottomBar.setVisibility(View.INVISIBLE);
            }
            showToast(true, getString(R.string.edit_no_face));
        })));
        subscriptions.add(EventBus.getInstance().subscribe(FilterSelection.class, event -> {
            if (rangeSeekbar != null) {
                rangeSeekbar.setValue(event.getFilter().getStrength());
            }
        }));
        // glView is nulled in onDestroyView, so this handler relies on the subscriptions having
        // been cleared in onPause before then.
        subscriptions.add(EventBus.getInstance().subscribe(GridHolder.class, event -> glView.requestRender()));
        turnOffKeepScreen();
        if (isVideoMode() && videoView != null) {
            videoView.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug("");
    }

    @Override
    public void onStop() {
        Logger.debug("");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            EventTracker tracker = EventTracker.getInstance(getActivity());
            if (fromAlbum) {
            }
            String[] values = new String[2];
            values[0] = "Value1";
            tracker.trackDetail("AdBox_Imp", "AdBox", "Imp", "Unknown", values);
        } catch (Exception e) {
            Logger.debug("sendFirebaseAnalytics error");
        }

        // Both branches refresh the content; the branch only flips isLocked to the opposite value.
        if (isLocked) {
            refreshContent();
            isLocked = false;
        } else {
            refreshContent();
            isLocked = true;
        }

        // An image requested before the view existed is loaded here, once the view has been
        // created.
        if (pendingUri != null) {
            Logger.info("mRequestPreLoadingUri setImage!!");
            setImage(pendingUri);
        }
    }

    /**
     * Clears the logo watermark image.
     */
    public void clearLogoImage() {
        if (logoView != null) {
            logoView.setImageBitmap(null);
            logoView.setVisibility(View.INVISIBLE);
            logoIndex = -1;
        }
        if (logoManager != null) {
            logoManager.loadSaveInfo(new LogoManager.OnFinishListener() {
                @Override
                public void onFinish() {
                    if (logoManager != null) {
                        // Preview mode is turned off when the saved logo info reports no tag; the
                        // preview refreshes either way.
                        filterActive = logoManager.isTagged();
                        if (!filterActive) {
                            setPreviewMode(false);
                        }
                        refreshPreview();
                    }
                }
            });
        }
    }

    @Override
    public void onUriSaved(Uri uri, Bitmap bitmap) {
        if (uri != null) {
            currentUri = uri;
        }
        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
            loadingBar.setVisibility(View.GONE);
        }

        if (editLayout != null && editLayout.getVisibility() == View.VISIBLE) {
            animateEditLayout(false);
        }
        if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
            animateBeautyPanel(false, false);
        }
        // The condition groups as (applyOnSave && currentTag == null) || pendingReload, so a
        // pending reload shows the saved result even when a navigation tag is set or applyOnSave
        // is false.
        if (applyOnSave && currentTag == null || pendingReload) {
            // Defer showing the result until the layout is complete
            if (!mIsLayoutComplete) {
                savedResultPending = true;
                // A recycled bitmap counts as absent; only whether it was usable is kept, not the
                // bitmap itself.
                pendingResultHasBitmap = bitmap != null && !bitmap.isRecycled();
                pendingSavedUri = uri;
                return;
            }
            setEditState(EditFragment.EditState.SAVED);
            onEditResult(uri, bitmap != null && !bitmap.isRecycled());
            return;
        }
        if (getActivity() == null) {
            return;
        }
        // A share asked for before the save sends the saved copy, as onEditResult does.
        if (needShareIn) {
            shareImage();
            needShareIn = false;
        }
        boolean navigateBack = true;
        // In pick mode the activity finishes at once with RESULT_OK unless continueEditing is set,
        // and the toast and delayed finish below are skipped.
        if (CameraConfig.isPickMode && !continueEditing) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            navigateBack = false;
        }
        if (navigateBack) {
            String savePath = prefs.getString("imageSavePathVisible", CameraConfig.defaultSavePath);
            setButtonEnabled(false);
            // Set before the delayed finish starts, and the buttons are disabled, so no further
            // action is taken during the 3000 ms wait.
            isFinishing = true;
            // Every "%" in the message is replaced with the save path read from preferences, which
            // falls back to C.defaultSavePath when unset.
            showToast(getString(R.string.save_path_notice).replace("%", savePath));
            // The activity finishes after a 3000 ms timer, leaving time for the save-path toast;
            // onComplete checks getActivity() again because the fragment may have detached in the
            // meantime.
            Observable.timer(3000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.computation())
                    .subscribe(new Observer<Long>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {

                        }

                        @Override
                        public void onNext(Long value) {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    });
        }
    }

    @Override
    public void onProgressChanged(StartPointSeekBar centerSeekBar, double value) {
        // The seekbar value is truncated toward zero before use.
        int intValue = (int) value;
        switch (centerSeekBar.getId()) {
            // Most adjusters get value + 50, so a value of 0 maps to 50; the adjuster at
            // R.id.sb_vinet is the only one that takes the raw value.
            case R.id.sb_brightness:
                if (brightnessAdjuster != null) {
                    brightnessAdjuster.adjust(intValue + 50);
                }
                break;
            case R.id.sb_contrast:
                if (contrastAdjuster != null) {
                    contrastAdjuster.adjust(intValue + 50);
                }
                break;
            case R.id.sb_noise:
                if (sharpenAdjuster != null) {
                    sharpenAdjuster.adjust(intValue + 50);
                }
                break;
            case R.id.sb_saturation:
                if (saturationAdjuster != null) {
                    saturationAdjuster.adjust(intValue + 50);
                }
                break;
            case R.id.sb_vibrance:
                if (hueAdjuster != null) {
                    hueAdjuster.adjust(intValue + 50);
                }
                break;
            case R.id.sb_vinet:
                if (vignetteAdjuster != null) {
                    vignetteAdjuster.adjust(intValue);
                }
                break;
            case R.id.sb_white_balance:
                if (temperatureAdjuster != null) {
                    temperatureAdjuster.adjust(intValue + 50);
                }
                break;
            default:
                break;
        }

        // The preview redraws after any change, including ids with no matching adjuster.
        if (glView != null) {
            glView.requestRender();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    public void layoutLogo(int width, int height, Context context, boolean useSavedLogo, boolean stretchWidth) {
        // With stretchWidth the width grows by |baseValue| + 1; for example, width 1000 with
        // baseValue -0.5 gives 1500. The stretched size only feeds point1, which is checked for
        // null and not otherwise used.
        int scaledWidth = stretchWidth ? (int) (width * (Math.abs(baseValue) + 1.0F)) : width;
        if (context != null) {
            logoManager = LogoManager.getInstance(context);
        }
        if (logoOffset == null) {
            logoOffset = new PointF();
        }
        // The area available to the image is the full screen minus the height of beautyScroll, so
        // beautyScroll must already be laid out for a correct result.
        Point point1 = AppUtil.adjustImageScaling(HtmlHelper.cachedPoint.x,
                HtmlHelper.cachedPoint.y - beautyScroll.getHeight(), scaledWidth, height);
        Point point2 = AppUtil.adjustImageScaling(HtmlHelper.cachedPoint.x,
                HtmlHelper.cachedPoint.y - beautyScroll.getHeight(), width, height);
        if (point1 != null && point2 != null && logoOffset != null) {
            // logoOffset holds the empty space left around the fitted image; half of it on each
            // axis becomes the logo's translation below.
            logoOffset.set(HtmlHelper.cachedPoint.x - point2.x, HtmlHelper.cachedPoint.y - beautyScroll.getHeight() - point2.y);
            // defaultScale is the image's shorter fitted side divided by the screen width. For
            // example, a fitted 900x1200 image on a 1080-wide screen gives 900 / 1080 ≈ 0.83.
            if (point2.x < point2.y) {
                defaultScale = (float) point2.x / HtmlHelper.cachedPoint.x;
            } else {
                defaultScale = (float) point2.y / HtmlHelper.cachedPoint.x;
            }

        }
        // If either fitted point is null, the offset stays at its previous value, or at zero when
        // it was newly created.
        float offsetX = logoOffset != null ? (logoOffset.x / 2.0F) : 0.0F;
        float offsetY = logoOffset != null ? (logoOffset.y / 2.0F) : 0.0F;
        if (useSavedLogo) {
            logoIndex = CameraConfig.selectedLogoIndex;
        }
        if (logoManager != null) {
            logoManager.loadSaveInfo(new LogoManager.OnFinishListener() {
                @Override
                public void onFinish() {
                    refreshPreview();
                }
            });

            if (context != null) {
                // The logo margin is 10 dp scaled by defaultScale; the bottom margin is twice
                // that.
                currentScale = LayoutHelper.getInstance2(context).convertDpIntToPx(10) * defaultScale;
            }
            if (logoView != null) {
                // A logoIndex of -1, or one past the end of the item list, leaves the current
                // drawable in place, while translation and margins are still updated.
                if (logoIndex > -1 && logoManager.getDateItems().size() > logoIndex) {
                    ThumbnailOption.LogoRenderer imageItem =
                            logoManager.getDateItems().get(logoIndex);
                    if (imageItem != null) {
                        imageItem.clearColorFilter();
                        imageItem.resetColor();
                        imageItem.setBounds(new Rect(0, 0, imageItem.getIntrinsicWidth(),
                                imageItem.getIntrinsicHeight()));
                        DisplayHelper.setViewSize(imageItem.getIntrinsicWidth(), imageItem.getIntrinsicHeight(), logoView);
                        logoView.setImageDrawable(imageItem);
                        // The pivot is the bottom-left corner, so scaling keeps the logo anchored
                        // there.
                        logoView.setPivotX(0.0F);
                        logoView.setPivotY(imageItem.getIntrinsicHeight());
                        logoView.setScaleX(defaultScale);
                        logoView.setScaleY(defaultScale);
                    }
                }
                logoView.setTranslationX(offsetX);
                // Translation on Y is negative, which moves the logo up by half the vertical space
                // left over.
                logoView.setTranslationY(-offsetY);
                DisplayHelper.setViewMargins((int) currentScale, 0, 0, (int) (currentScale * 2.0F), logoView);
            }
            // Set only when a LogoManager is present; without one nothing is laid out.
            logoLaidOut = true;
        }
    }

    @Override
    public void onStartTracking(StartPointSeekBar centerSeekBar) {
    }

    @Override
    public void onStopTracking(StartPointSeekBar centerSeekBar) {
    }

    @Override
    protected void onEditHide() {
        super.onEditHide();
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof ActivityAlbum) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ((ActivityAlbum) getActivity()).setSystemBarsVisible(false);
            } else {
                ((ActivityAlbum) getActivity()).hideSystemUiLegacy();
            }
            ((ActivityAlbum) getActivity()).refreshToolbar();
        }
        // Opened from the camera rather than the album, a return to the album is marked as
        // pending.
        if (!fromAlbum) {
            albumReturnPending = true;
        }
        ((JPActivity) getActivity()).isBackBlocked();
    }

    @Override
    protected void onEditDone() {
        super.onEditDone();
        // With autoSaveOnExit the last saved uri is cleared and the image reloads; otherwise the
        // callback receives C.lastSavedUri, which may be null.
        if (autoSaveOnExit) {
            CameraConfig.lastSavedUri = null;
            pendingReload = true;
            loadImageDefault();
        } else if (callback != null) {
            callback.onSaved(CameraConfig.lastSavedUri);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_edit_image;
    }

    @Override
    protected void findViews(View root) {
        setupViews(root);
    }

    @Override
    protected void init() {
        initClickListeners();
    }

    /** True while a guide video is shown. */
    private boolean isVideoMode() {
        return videoGuideLayout != null && videoGuideLayout.getVisibility() == View.VISIBLE;
    }

    protected boolean isAdjustShowing() {
        if (!isEditing()) {
            return false;
        }
        Fragment fragment = adjustFragment;
        // adjustVisible lets the adjust panel count as showing even when the fragment itself is
        // not yet visible; nothing counts as showing while not editing.
        return fragment != null && (fragment.isVisible() || adjustVisible);
    }

    public void layoutLogoIfAttached(int width, int height, boolean useSavedLogo, boolean stretchWidth) {
        if (getActivity() != null) {
            layoutLogo(width, height, getContext(), useSavedLogo, stretchWidth);
        }
    }
    protected float interpolateValue(int progress, float minValue, float maxValue) {
        // Maps a progress value on a 0..80 scale linearly onto minValue..maxValue; for example,
        // progress 40 with range 0..1 gives 0.5. Progress outside 0..80 extrapolates past the
        // range.
        return (maxValue - minValue) * progress / 80.0F + minValue;
    }

    public interface BooleanCallback {
        void onResult(boolean value);
    }

    public interface LoadCallback {
        void onLoaded();
        void onFailed();
    }

    public interface SaveResultListener {
        void onSaved();
        void onFailed();
    }

    public interface DismissCallback {
        void onDone();
    }

    public interface ReadyCallback {
        void onReady();
    }

    public static class LabelRange {
        private String label;
        private int x;
        private int y;

        public LabelRange(String label, int x, int y) {
            this.label = label;
            this.x = x;
            this.y = y;
        }

        public String getLabel() {
            return label;
        }

        public int getY() {
            return y;
        }

        public int getX() {
            return x;
        }
    }

    public static class IntPair {
        private int width;
        private int height;

        public IntPair(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    public interface EditStateListener {
        void onCancelled();
        void onCompleted();
    }

    public interface StateCallback {
        void onStarted();

        void onFinished();
    }

    public interface ResultCallback {
        void onSuccess();

        void onFailure();
    }

    public interface CompletionListener {
        void onComplete();
    }

    /**
     * Pinch gestures resize the focus area only while beautyLayout is visible; otherwise every
     * callback declines the gesture.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Ignores span changes under 4 pixels between events, so finger jitter does not nudge
            // the intensity; returning false keeps the detector comparing against the older span
            // until a real pinch accumulates.
            if (Math.abs(detector.getPreviousSpan() - detector.getCurrentSpan()) < 4.0f) {
                return false;
            }

            if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE && leftTouchBar != null) {

                // Clamps the per-event scale factor to 0.8..1.2 and maps it to a progress delta of
                // -20..+20; for example a factor of 1.05 adds 5 to the progress.
                float scaleFactor = (Math.max(Math.min(detector.getScaleFactor(), 1.2f), 0.8f) - 1f) * 100f;

                // Keeps the new progress in 0..100 regardless of how far the pinch goes.
                float value = Math.max(Math.min((intensitySeekBar.getProgress() + scaleFactor), 100f), 0f);

                intensitySeekBar.setValue((int) value);

                if (leftTouchBar != null) {
                    // Maps progress 0..100 to a radius term of 0.1..0.5; for example progress 60
                    // gives 60/200 + 0.1 = 0.4, and the 0.5 cap is reached at progress 80.
                    float alpha = Math.min((value / 200f) + 0.1f, 0.5f);
                    // Both fade controllers get the same radius, 0.2..0.6 in normalized units, so
                    // the two focus regions stay matched.
                    leftTouchBar.setFocusRadius(0.1f + alpha);
                    outFocusY.setFocusRadius(0.1f + alpha);

                    // The GL preview does not redraw on its own after a radius change, so a render
                    // is requested explicitly.
                    glView.requestRender();

                    if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                        // The guide circle uses the unclamped-by-0.1 term times the shorter view
                        // side; on a 1080x1920 view with alpha 0.4 that is 432 pixels.
                        int size = (int) (Math.min(drawView.getWidth(), drawView.getHeight()) * alpha);
                        drawView.setFadeRadius(size);
                        drawView.invalidate();
                    }
                }

                AppLog.Logger.debug("SCALE EDIT PRE " + value);

                return true;
            }

            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            AppLog.Logger.debug("scalee1!!!!!!!!!");


            if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                if (drawView != null) {
                    drawView.showFadeGuide();
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                if (drawView != null) {
                    drawView.hideFadeGuide();
                }
            }

            super.onScaleEnd(detector);
        }
    }

    /**
     * Dragging moves the shared focus point of both fade controllers while beautyLayout is
     * visible.
     */
    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                PointF d = detector.getFocusDelta();
                // Assumes leftTouchBar and outFocusY are set whenever beautyLayout is visible;
                // unlike the scale path there is no null check here.
                focusPoint = leftTouchBar.getFocusPoint();
                PointF d2 = outFocusY.getFocusPoint();

                // Converts the pixel drag into the 0..1 range of the preview. Y is subtracted
                // because the focus point's Y axis runs opposite to screen Y.
                focusPoint.x += d.x / (float) glView.getWidth();
                focusPoint.y -= d.y / (float) glView.getHeight();

                // guarantee its not passing screen
                focusPoint.x = Math.max(Math.min(focusPoint.x, 1f), 0f);
                focusPoint.y = Math.max(Math.min(focusPoint.y, 1f), 0f);

                leftTouchBar.setFocusEnabled(true);
                outFocusY.setFocusEnabled(true);

                leftTouchBar.setFocusPoint(focusPoint);
                // outFocusY's own point object is overwritten with the clamped values so both
                // controllers hold equal but separate points.
                d2.set(focusPoint.x, focusPoint.y);
                outFocusY.setFocusPoint(d2);

                if (drawView != null) {
                    // Converts back to view pixels, flipping Y again with 1 - y so the guide lands
                    // under the finger.
                    drawView.drawFadeGuide(drawView.getWidth() * (focusPoint.x), drawView.getHeight() * (1f - (focusPoint.y)));
                }

                AppLog.Logger.verbose("OUTFOCUS MOVE " + focusPoint + " " + d);
            }

            // Always consumes the move, even when beautyLayout is hidden.
            return true;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
            super.onMoveEnd(detector);

            if (leftTouchBar != null && drawView != null) {
                drawView.hideFadeGuide();
                glView.requestRender();
            }
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        public GestureListener() {
        }

        @Override
        public boolean onDown(MotionEvent event) {

            // While loading is shown, touches are consumed so no other gesture starts on the
            // image.
            if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                return true;
            }

            // For album images, a touch is swallowed while the filter screen or the adjust panel
            // is open.
            if (fromAlbum == true) {
                if (findFilterFragment() != null) {
                    return true;
                }

                if (isAdjustShowing()) {
                    AppLog.Logger.debug("1");
                    return true;
                }
            }
            return super.onDown(event);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (fromAlbum == true) {
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            AppLog.Logger.debug("");

            // Any exception from the fling handling is logged and the fling counts as consumed.
            try {
                // right to left swipe..
                if (Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY())) {
                    // A swipe must travel more than defaultSize, 120 pixels, to count.
                    if (e1.getX() - e2.getX() > defaultSize) {
                        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                            return true;
                        }

                        // Horizontal swipes are ignored while any panel or tool screen is open, so
                        // filter switching never happens during a tool edit.
                        if ((beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) ||
                                (panel3Layout != null && panel3Layout.getVisibility() == View.VISIBLE) ||
                                (beautyPanel != null && beautyPanel.getVisibility() == View.VISIBLE) ||
                                (getFaceLiftFragment() != null)
                                || (getSpringFragment() != null) || (getNoseFragment() != null) || (getEyeFragment() != null)
                                || (findBlurFragment() != null)
                                || getDarkCircleFragment() != null || getSmileFragment() != null || getTiltFragment() != null
                                || findCropFragment() != null || getRotateFragment() != null
                                || getMosaicFragment() != null || findBreastFragment() != null || getMaleAbsFragment() != null
                                || getFemaleAbsFragment() != null || findAbsFragment() != null || getFemaleBreastFragment() != null
                                || getSkintoneFragment() != null || getWaistFragment() != null || getPelvisFragment() != null) {
                            // skip
                        } else {
                            // With the filter screen open, a right-to-left swipe steps to the next
                            // filter.
                            if (findFilterFragment() != null && filterController != null) {
                                filterController.moveNext();

                            } else {
                                if (findAutoBeautyFragment() != null) {
                                    // skip
                                } else {
                                    if (applyOnSave) {
                                        if (fromAlbum == false) {
                                            if (getActivity() != null) {
                                                ((JPActivity) getActivity()).isBackBlocked();
                                            }
                                        }

                                        // Returning false leaves the fling unconsumed in this
                                        // path.
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                    // left to right swipe..
                    else if (e2.getX() - e1.getX() > defaultSize) {
                        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                            return true;
                        }

                        if ((beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) ||
                                (panel3Layout != null && panel3Layout.getVisibility() == View.VISIBLE) ||
                                (beautyPanel != null && beautyPanel.getVisibility() == View.VISIBLE) ||
                                (getFaceLiftFragment() != null)
                                || (getSpringFragment() != null) || (getNoseFragment() != null) || (getEyeFragment() != null)
                                || (findBlurFragment() != null)
                                || getDarkCircleFragment() != null || getSmileFragment() != null || getTiltFragment() != null
                                || findCropFragment() != null || getRotateFragment() != null
                                || getMosaicFragment() != null || findBreastFragment() != null || getMaleAbsFragment() != null
                                || getFemaleAbsFragment() != null || findAbsFragment() != null || getFemaleBreastFragment() != null
                                || getSkintoneFragment() != null || getWaistFragment() != null || getPelvisFragment() != null) {
                            // skip
                        } else {
                            // With the filter screen open, a left-to-right swipe steps back to the
                            // previous filter.
                            if (findFilterFragment() != null && filterController != null) {

                                filterController.movePrevious();
                            } else {
                                if (findAutoBeautyFragment() != null) {
                                    // skip
                                } else {
                                    if (applyOnSave) {
                                        if (fromAlbum == false) {
                                            if (getActivity() != null) {
                                                ((JPActivity) getActivity()).isBackBlocked();
                                            }
                                        }

                                        return false;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // bottom to top swipe..
                    if (e1.getY() - e2.getY() > defaultSize) {
                        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                            return true;
                        }

                        if (beautyPanel != null && beautyPanel.getVisibility() == View.VISIBLE) {
                            AppLog.Logger.debug("layout_effect_whitenning_bottom pass");
                        } else if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                            AppLog.Logger.debug("layout_effect_outfocusing_bottom pass");
                        } else if (panel3Layout != null && panel3Layout.getVisibility() == View.VISIBLE) {
                            AppLog.Logger.debug("layout_effect_smoothskin_bottom pass");
                        } else if (getFaceLiftFragment() != null || getSpringFragment() != null
                                || getNoseFragment() != null || getEyeFragment() != null
                                || (findBlurFragment() != null)
                                || getDarkCircleFragment() != null || getSmileFragment() != null || getTiltFragment() != null
                                || findCropFragment() != null || getRotateFragment() != null
                                || getMosaicFragment() != null || findBreastFragment() != null || getMaleAbsFragment() != null
                                || getFemaleAbsFragment() != null || findAbsFragment() != null || getFemaleBreastFragment() != null
                                || getSkintoneFragment() != null || getWaistFragment() != null || getPelvisFragment() != null
                                || findAutoBeautyFragment() != null || findFilterFragment() != null) {
                            // skip
                        } else {
                            if (rootView != null && rootView.getVisibility() != View.VISIBLE) {
                                animateEditLayout(true);
                            }
                        }
                    } else if (e2.getY() - e1.getY() > defaultSize) {
                        // top to bottom swipe..
                        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                            // Unlike the other branches, a downward swipe during loading is
                            // reported as not consumed.
                            return false;
                        }

                        // A downward swipe acts as back for the first open screen or panel in this
                        // order; tool screens themselves are left alone.
                        if (findFilterFragment() != null) {
                            onBackPressed();
                        } else if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
                            onBackPressed();
                        } else if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                            onBackPressed();
                        } else if (isAdjustShowing()) {
                            onBackPressed();
                        } else if (beautyPanel != null && beautyPanel.getVisibility() == View.VISIBLE) {
                            onBackPressed();
                        } else if (panel3Layout != null && panel3Layout.getVisibility() == View.VISIBLE) {
                            onBackPressed();
                        } else if ((beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) ||
                                getFaceLiftFragment() != null || getSpringFragment() != null
                                || getNoseFragment() != null || getEyeFragment() != null
                                || (findBlurFragment() != null)
                                || getDarkCircleFragment() != null || getSmileFragment() != null || getTiltFragment() != null
                                || findCropFragment() != null || getRotateFragment() != null
                                || getMosaicFragment() != null || findBreastFragment() != null || getMaleAbsFragment() != null
                                || getFemaleAbsFragment() != null || findAbsFragment() != null || getFemaleBreastFragment() != null
                                || getSkintoneFragment() != null || getWaistFragment() != null || getPelvisFragment() != null
                                || findAutoBeautyFragment() != null) {
                            // skip
                        } else {
                            // The extra getActivity check here means the fling is consumed when
                            // there is no activity.
                            if (applyOnSave && getActivity() != null) {
                                if (fromAlbum == false) {
                                    if (getActivity() != null) {
                                        ((JPActivity) getActivity()).isBackBlocked();
                                    }
                                }

                                return false;
                            }
                        }
                    }

                    // Vertical flings that reach this point, including short ones, are consumed.
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            AppLog.Logger.debug("robin back");

            AppLog.Logger.debug("");

            if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                return true;
            }

            // Taps are consumed while loading or while any of the three beauty panels is visible,
            // so they don't fall through to the activity call below.
            if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                return true;
            } else {
                if (panel3Layout != null && panel3Layout.getVisibility() == View.VISIBLE) {
                    return true;
                }

                if (beautyPanel != null && beautyPanel.getVisibility() == View.VISIBLE) {
                    return true;
                } else if (isAdjustShowing() || getFaceLiftFragment() != null || getSpringFragment() != null
                        || getNoseFragment() != null || getEyeFragment() != null
                        || findBlurFragment() != null || getDarkCircleFragment() != null
                        || getSmileFragment() != null || getTiltFragment() != null
                        || findCropFragment() != null || getRotateFragment() != null
                        || getMosaicFragment() != null || findBreastFragment() != null || getMaleAbsFragment() != null
                        || getFemaleAbsFragment() != null || findAbsFragment() != null || getFemaleBreastFragment() != null
                        || getSkintoneFragment() != null || getWaistFragment() != null || getPelvisFragment() != null) {


                } else {
                    if (applyOnSave) {
                    }
                }

                // Reached for every tap not consumed above, including when a tool screen is open.
                if (getActivity() != null) {
                    ((JPActivity) getActivity()).isBackBlocked();
                }
            }
            return false;
        }
    }
}
