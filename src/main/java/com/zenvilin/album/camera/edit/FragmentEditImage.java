package com.zenvilin.album.camera.edit;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Message;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import com.zenvilin.album.camera.camera.CameraImageUtils;
import com.zenvilin.album.camera.camera.FilterSelection;
import com.zenvilin.album.camera.camera.GridHolder;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.edit.logo.FragmentLogo;
import com.zenvilin.album.camera.edit.logo.LogoManager;
import com.zenvilin.album.camera.edit.sticker.FragmentStickerEdit;
import com.zenvilin.album.camera.filter.FilterEngine;
import com.zenvilin.album.camera.filter.FilterItem;
import com.zenvilin.album.camera.filter.FilterViewModel;
import com.zenvilin.album.camera.gallery.ActivityAlbum;
import com.zenvilin.album.camera.gallery.FragmentAlbumDetail;
import com.zenvilin.album.camera.gallery.FragmentGridAlbum;
import com.zenvilin.album.camera.gallery.GalleryItem;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.ui.CustomHorizontalScrollView;
import com.zenvilin.album.camera.ui.EditDrawView;
import com.zenvilin.album.camera.util.MoveGestureDetector;
import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.filter.BaseFilter;
import com.zenvilin.android.engine.filter.FadeController;
import com.zenvilin.android.engine.filter.FilterAdjuster;
import com.zenvilin.android.engine.filter.FilterPipeline;
import com.zenvilin.android.engine.filter.MasterFilterGroup;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.android.engine.filter.ShaderFilter;
import com.zenvilin.android.engine.view.PreviewView;
import com.zenvilin.base.text.EventTracker;
import com.zenvilin.base.ui.NumberSeekbar;
import com.zenvilin.base.ui.ScaleConstraintLayout;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.ui.ScaleTextView;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.ui.ThumbnailOption;
import com.zenvilin.base.ui.list.items.ListItem;
import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.WeakHandler;
import com.zenvilin.base.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class FragmentEditImage extends EditFragment implements StartPointSeekBar.OnSeekBarChangeListener, ImageSaver.SaveCallback {

    private ConstraintLayout toolPanel;
    private String sharePackage;
    private LayoutHelper layoutHelper;
    private TextView titleText;
    private ScaleConstraintLayout scaleLayout1;
    private FilterViewModel filterController;
    private ScaleTextView toolText1;
    private ScaleConstraintLayout scaleLayout2;
    private Uri pendingUri;
    private ScaleTextView toolText2;
    private ImageView imageView1;
    private boolean flag1;
    private f.a.w.a firstDisposable;
    private ScaleTextView toolText3;
    private ImageView imageView2;
    private f.a.w.a secondDisposable;
    private ScaleTextView minSizeToolText;
    private BaseFilter baseFilter1;
    public ReadyCallback readyCallback;
    private ScaleTextView toolText4;
    private BaseFilter baseFilter2;
    private Uri currentUri;
    private ScaleTextView toolText5;
    private BaseFilter baseFilter3;
    private boolean flag2;
    private ScaleTextView toolText6;
    private BaseFilter baseFilter4;
    private boolean skipFadeIn;
    private ScaleTextView toolText7;
    private BaseFilter baseFilter5;
    private boolean surfaceReady;
    private ScaleTextView toolText8;
    private BaseFilter baseFilter6;
    private boolean imageDataSet;
    private ScaleTextView toolText9;
    private BaseFilter baseFilter7;
    private boolean flag3;
    private ScaleTextView toolText10;
    private ConstraintLayout strengthLayout;
    private boolean flag4;
    private ScaleTextView toolText11;
    private StartPointSeekBar strengthSeekBar;
    private boolean flag5;
    private ScaleTextView toolText12;
    private MasterFilterGroup filterGroup;
    private Uri originalUri;
    private ScaleTextView toolText13;
    private Bitmap sourceBitmap;
    private float floatValue1;
    private ScaleTextView toolText14;
    private ConstraintLayout adjusterLayout;
    private float floatValue2;
    private ScaleTextView toolText15;
    private StartPointSeekBar adjusterSeekBar;
    private ScaleTextView toolText16;
    private FilterAdjuster firstAdjuster;
    private boolean savePending;
    private ScaleTextView toolText17;
    private FilterAdjuster secondAdjuster;
    private boolean flag6;
    private ScaleTextView bottomLabelSixth;
    private PointF firstPoint;
    private Animation firstAnimation;
    private ScaleTextView toolText18;
    private ConstraintLayout fadeLayout;
    private Animation secondAnimation;
    private ScaleTextView toolText19;
    private FadeController fadeController;
    private Animation thirdAnimation;
    private ScaleTextView toolText20;
    private StartPointSeekBar fadeSeekBar;
    private boolean flag7;
    private ScaleTextView toolText21;
    private int progressValue;
    private boolean flag8;
    private ScaleTextView toolText22;
    private EditDrawView drawView;
    private boolean unsavedChanges;
    private ScaleTextView toolText23;
    private ProgressBar loadingBar;
    private int[] firstValues;
    private ScaleTextView toolText24;
    private SharedPreferences preferences;
    private int[] secondValues;
    private ScaleTextView toolText25;
    private SharedPreferences.Editor preferencesEditor;
    private boolean imageReady;
    private f.a.t.a disposables;
    private ScaleTextView toolText26;
    private ImageSaver imageSaver;
    private String pendingText;
    private SavedImageListener savedImageListener;
    private ScaleTextView toolText27;
    private boolean flag9;
    private ScaleTextView toolText28;
    private ScaleTextView toolText29;
    private ImageView imageView3;
    private ConstraintLayout bottomPanel;
    private ThumbnailOption.Listener thumbnailListener;
    private boolean beautyPending;
    private ConstraintLayout layout1;
    private PointF secondPoint;
    private boolean flag10;
    private View rootView;
    private ScaleImageView toolIcon1;
    private NumberSeekbar firstNumberSeekbar;
    private boolean flag11;
    private ConstraintLayout layout2;
    private ScaleImageView toolIcon2;
    private NumberSeekbar secondNumberSeekbar;
    private JPBeautyFragment beautyFragment;
    private PreviewView glView;
    private ScaleImageView toolIcon3;
    private ConstraintLayout layout3;
    private SaveResultListener saveResultListener;
    private View contentView;
    private ScaleImageView toolIcon4;
    private ImageView imageView4;
    private ConstraintLayout layout4;
    private ScaleImageView toolIcon5;
    private ScaleTextView toolText30;
    private boolean blocking;
    private GestureDetector gestureDetector;
    private ScaleImageView toolIcon6;
    private ConstraintLayout layout5;
    private TextView guideText;
    private ScaleGestureDetector scaleGestureDetector;
    private ScaleImageView toolIcon7;
    private TextView hintText;
    private MoveGestureDetector moveGestureDetector;
    private ScaleTextView toolText31;
    private float floatValue3;
    private ConstraintLayout hintLayout;
    private ObjectAnimator firstAnimator;
    private ImageView arrowIcon;
    private ConstraintLayout layout6;
    private ObjectAnimator secondAnimator;
    private ScaleTextView toolText32;
    private ConstraintLayout layout7;
    private ImageView imageView5;
    private View extraView;
    private ConstraintLayout layout8;
    private LogoManager logoManager;
    private ConstraintLayout layout9;
    private CustomHorizontalScrollView scrollView1;
    private TextView textView1;
    private VideoView videoView;
    private CustomHorizontalScrollView scrollView2;
    private TextView textView2;
    private boolean flag12;
    private TextView textView3;
    private CustomHorizontalScrollView scrollView3;
    private TextView textView4;
    private View overlayView;
    private TextView textView5;
    private ConstraintLayout layout10;
    private ConstraintLayout editPanel;
    private boolean flag13;
    private FilterEngine filterManager;
    private EditFragment.SaveState saveState = EditFragment.SaveState.SAVED;
    private int sizeValue = 120;
    private FragmentLogo logoFragment = null;
    private boolean flag14 = false;
    private float scaleValue = 1.0f;
    private boolean flag15 = false;
    private boolean flag16 = false;
    private int selectedIndex = -1;
    private float floatValue4 = 0.0f;
    private boolean flag17 = false;
    private FragmentStickerEdit stickerFragment = null;
    private FragmentAdjust adjustFragment = null;
    private boolean flag18 = false;
    private boolean applyOnSave = true;
    private boolean flag19 = false;
    private boolean flag20 = false;
    private boolean finishOnResume = false;
    private int intValue1 = -1;
    private boolean flag21 = false;
    private int intValue2 = -1;
    private int intValue3 = -1;
    private WeakHandler handler = new WeakHandler() {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            // Dispatches on message.what. 806 refreshes or shows the UI, 4000 handles a finished
            // save, 5859 handles a surface change, 5863 prints memory use, and 9911 clears the
            // blocking flag. Any other code is ignored.
            if (what != 806) {
                if (what != 4000) {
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
                        // surface changes from sending it again, and imageReady stops it before
                        // the image is loaded. surfaceReady is still recorded first, so the image
                        // can be sent once it is ready.
                        if (glView != null && !imageDataSet && imageReady) {
                            AppLog.log("gpuimage set data " + (CameraConfig.lastThumbnail != null
                                    && !CameraConfig.lastThumbnail.isRecycled()));
                            if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                                // The flag is set before setImage, so a repeat surface change
                                // arriving during the call does not send the image twice.
                                imageDataSet = true;
                                glView.setImage(CameraConfig.lastThumbnail, FragmentEditImage.this.handler,
                                        new Shader(new ShaderFilter()), Rotation.NORMAL, false, false);
                                // When skipFadeIn is set, the preview appears without the fade-in
                                // animation and its alpha is left unchanged.
                                if (!skipFadeIn) {
                                    ((View) glView).setAlpha(1.0f);
                                    ((View) glView).startAnimation(AnimationUtils.loadAnimation(getActivity(), 2130772005));
                                }
                            }
                            // onSurfaceReady runs only when applyOnSave is false, and only once
                            // the surface and image are both ready.
                            if (!applyOnSave) {
                                onSurfaceReady();
                            }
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
                                    album.refresh();
                                    List items = album.getItems();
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
                                                && ((GalleryItem) selected.get(i)).isHidden()) {
                                            selected.remove(i);
                                        }
                                    }
                                    FragmentAlbumDetail detail = (FragmentAlbumDetail) getActivity()
                                            .getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                                    if (detail != null) {
                                        detail.setItems(selected);
                                        detail.notifyItemsChanged();
                                        // The detail view is reset to the first remaining item,
                                        // because the old position may no longer exist after
                                        // filtering.
                                        detail.setCurrentItem(0);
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
                    setSaved(true);
                    if (editPanel != null && editPanel.getVisibility() == View.VISIBLE) {
                        toggleEditPanel(false);
                    }
                    if (toolPanel != null && toolPanel.getVisibility() == View.VISIBLE) {
                        toggleToolPanel(false, false);
                    }
                    setEditState(EditFragment.SaveState.SAVED);
                    refreshContent();
                    // Showing the toast can fail if the fragment is no longer attached when
                    // getString runs. The failure is ignored so the cleanup below still happens.
                    try {
                        showToast(getString(2131821284));
                    } catch (Exception e) {
                    }
                    if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                        loadingBar.setVisibility(View.GONE);
                    }
                    if (savedImageListener != null) {
                        savedImageListener.onImageSaved(CameraConfig.saveResult);
                    }
                }
            } else if (applyOnSave) {
                // With pendingReload set, the image is reloaded instead of only revealing the
                // current UI.
                if (CameraConfig.pendingReload) {
                    refreshImage();
                } else {
                    AppLog.log("refresh_state : show ui");
                    showUi();
                }
            }
        }
    };
    private boolean flag22 = false;
    private ArrayList<String> firstNames = null;
    private ArrayList<String> secondNames = null;
    private BooleanCallback booleanCallback = new BooleanCallback() {
        @Override
        public void onResult(boolean value) {
            animateGuideText(value);
        }
    };
    private ConditionCallback conditionCallback;
    private HidePanelCallback hidePanelCallback;

    public FragmentEditImage() {
        // These callbacks are built in the constructor because they refer to this fragment's
        // methods and fields.
        conditionCallback = () -> queryState();
        hidePanelCallback = () -> {
            // Any exception while hiding the bottom panel is ignored, so a callback fired during
            // teardown cannot crash the caller.
            try {
                if (bottomPanel != null && bottomPanel.getVisibility() == View.VISIBLE) {
                    toggleBottomPanel(false);
                }
            } catch (Exception e) {
            }
        };
    }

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
                hintText.setText(2131820811);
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
                hintText.setText(beautyPending ? 2131821136 : 2131820804);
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
            hintText.setText(2131820749);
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
            hintText.setText(2131820753);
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
                item.getFilter().getName(), item.getFilter().getPath(),
                item.getStrength(), item.getFilter().getMaskPath(), item.getFilter().getMode(), true);

        glView.setShader(shader);
        showTipText(item.getKey(), item.getFullName());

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
            pipeline.setStrength(CameraImageUtils.interpolate(value, 0.0f, 1.0f));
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
                strengthSeekBar.setThumb(ContextCompat.getDrawable(getContext(), 2131232287));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (fadeSeekBar != null) {
                fadeSeekBar.setThumb(ContextCompat.getDrawable(getContext(), 2131232287));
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

    /**
     * Holds a label together with the start and end indices it covers.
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
     * The field named first stores the width, and getWidth returns it.
     */
    public static class IntPair {
        private int first;
        private int height;

        public IntPair(int width, int height) {
            this.first = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return first;
        }
    }
}
