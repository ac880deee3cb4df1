/*
 * Wires the camera's on-screen controls and forwards taps, slider drags and ratio picks to the
 * hosting CameraActivity. State comes back as event-bus events, which are subscribed in onStart
 * and dropped in onStop. newInstance stores the activity, the filter view model and the
 * capture-intent flag before any view exists; findViews then looks up the views, attaches
 * listeners and reapplies stored state. onPostEnterAnim asks the activity once to attach the
 * camera fragment. The fade tasks and listeners are handed the fragment itself, and the videoMode
 * and animating flags are package-visible.
 */
package com.zenvilin.album.camera.camera;

import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalFragment;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.filter.FilterExActivity;
import com.zenvilin.album.camera.filter.FilterViewModel;
import com.zenvilin.album.camera.filter.ui.FilterFragment;
import com.zenvilin.album.camera.folder.CollageLayout;
import com.zenvilin.album.camera.ui.VideoShutterView;
import com.zenvilin.base.ui.ArcProgress;
import com.zenvilin.base.util.EventBus;

import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

/**
 * The camera's controls over the preview: shutter and video shutter, photo/video mode, flash,
 * timer, grid, touch shot, switch camera, the ratio and collage strip, the beauty, cykik and
 * intensity sliders, the thumbnail, the slider panel and the filter panel. Taps go to
 * CameraActivity and state comes back over the event bus. Once laid out, it has the activity
 * build the CameraFragment.
 */
public class CameraUIFragment extends NaturalFragment implements SeekBar.OnSeekBarChangeListener, RatioAdapter.RatioListener,
        FilterFragment.FilterCallback {
    public static final String TAG = CameraUIFragment.class.getSimpleName();

    ConstraintLayout rootLayout;
    ArcProgress progressArc;
    ImageView thumbView;
    TextView cykikGuideText;
    ImageView cykikIcon;
    TextView beautyGuideLabel;
    ImageView beautyIcon;
    TextView filterGuideLabel;
    ImageView filterIcon;
    ImageButton shutterBtn;
    VideoShutterView shutterView;
    /**
     * Set from each StateReadyPair event; it picks which mode the mode button asks for next.
     */
    boolean videoMode;
    /**
     * Set to true before the slider panel or the video shutter fades; while it is true,
     * showSubPanel ignores calls so that two fades never overlap.
     */
    boolean animating;
    View subPanel;
    View firstPanelButton;
    View secondPanelButton;

    /**
     * Given by newInstance, or filled lazily from getActivity() in activity() after recreation.
     */
    private CameraActivity activity;
    private FilterViewModel filterViewModel;
    private Runnable onAlbumClick;
    /**
     * True when the launch intent carries either capture extra. It hides the mode button and
     * thumbnail and stops saved results from reaching the thumbnail.
     */
    private boolean captureIntent;
    /**
     * Guards attachCameraFragment so it runs at most once per fragment instance.
     */
    private boolean cameraStarted;
    /**
     * Flipped by video shutter taps and cleared by the FlagHolder2 and EmptyHolder events; it
     * picks the shutter's STOP or NORMAL look.
     */
    private boolean recording;
    private boolean frontCamera;
    private PictureRatio pictureRatio = PictureRatio.PIC_4X3;
    /**
     * EMPTY until a RatioSelection arrives; its rects count is the divisor of the collage progress
     * arc.
     */
    private CollageLayout collage = CollageLayout.EMPTY;
    /**
     * Kept so that entries set before the views exist can be applied again at the end of
     * findViews.
     */
    private List<?> cameraEntries;
    private TextView flashButton;
    private TextView timerButton;
    private TextView gridButton;
    private TextView touchButton;
    private TextView modeButton;
    private View switchButton;
    private RecyclerView ratioList;
    private RatioAdapter ratioAdapter;
    /**
     * Holds the bus subscriptions. clear() disposes them but, unlike dispose(), leaves the
     * container usable, so onStart can subscribe again after onStop.
     */
    private final CompositeDisposable events = new CompositeDisposable();

    public static CameraUIFragment newInstance(Intent intent, FilterViewModel filterViewModel, CameraActivity activity) {
        CameraUIFragment fragment = new CameraUIFragment();
        fragment.activity = activity;
        fragment.filterViewModel = filterViewModel;
        // For example, an intent with isVideoCaptureIntent true gives true; a null intent gives
        // false.
        fragment.captureIntent = intent != null && (intent.getBooleanExtra("isImageCaptureIntent", false)
                || intent.getBooleanExtra("isVideoCaptureIntent", false));
        return fragment;
    }

    public void setOnAlbumClick(Runnable onAlbumClick) {
        this.onAlbumClick = onAlbumClick;
    }

    public void setFilterViewModel(FilterViewModel filterViewModel) {
        this.filterViewModel = filterViewModel;
    }

    public void setCameraEntries(List<?> entries) {
        cameraEntries = entries;
        // Before findViews runs, switchButton is null and the entries are only stored. Afterwards
        // the button shows only for more than one entry, so null or a single camera hides it.
        if (switchButton != null)
            switchButton.setVisibility(entries != null && entries.size() > 1 ? View.VISIBLE : View.GONE);
    }

    public void setPictureRatio(PictureRatio ratio) {
        pictureRatio = ratio;
    }

    public void setFrontCamera(boolean front) {
        frontCamera = front;
    }

    /**
     * Navigation 300 from Home opens the slider panel at start.
     */
    public void setNavigationOpened(boolean opened) {
        // Only true acts; false leaves the panel as it is.
        if (opened)
            showSubPanel(true);
    }

    /**
     * The panel of controls that back and exit reset; it is this fragment.
     */
    public CameraUIFragment getControlPanel() {
        return this;
    }

    public void reset() {
        // The panel closes with a fade only when it is showing, while the ratio strip is hidden at
        // once.
        if (subPanel != null && subPanel.getVisibility() == View.VISIBLE)
            showSubPanel(false);
        if (ratioList != null)
            ratioList.setVisibility(View.GONE);
    }

    public void release() {
        // After this, toggleFilterPanel can no longer open a strip, because it needs a non-null
        // filterViewModel.
        events.clear();
        filterViewModel = null;
    }

    @Override
    public boolean onBackPressed() {
        // Each back press closes one layer, the slider panel before the ratio strip; false lets
        // the host handle back when neither is showing.
        if (subPanel != null && subPanel.getVisibility() == View.VISIBLE) {
            showSubPanel(false);
            return true;
        }
        if (ratioList != null && ratioList.getVisibility() == View.VISIBLE) {
            ratioList.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Shows the filter strip for the current filter view model, or removes it when it shows.
     */
    public void toggleFilterPanel() {
        // Whether a fragment sits in frame_filter is the toggle state, so there is no separate
        // flag to keep in step.
        Fragment panel = getChildFragmentManager().findFragmentById(R.id.frame_filter);
        if (panel != null) {
            onDismissRequested();
        } else if (filterViewModel != null) {
            // Committing now makes the next findFragmentById see the strip at once, and allowing
            // state loss lets it run after the state is saved.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.frame_filter, FilterFragment.Companion.create(filterViewModel, this, 0f))
                    .commitNowAllowingStateLoss();
        }
    }

    @Override
    public void onNoFilters() {
        // Closes the strip the same way as an explicit dismiss.
        onDismissRequested();
    }

    /**
     * A locked filter opens the filter store; its choice comes back to CameraActivity as 1003.
     */
    @Override
    public void onSettingsRequested() {
        activity().startActivityForResult(new Intent(activity(), FilterExActivity.class), 1003);
    }

    @Override
    public void onDismissRequested() {
        Fragment panel = getChildFragmentManager().findFragmentById(R.id.frame_filter);
        // Does nothing when no strip is attached, so repeated dismissals are harmless.
        if (panel != null)
            getChildFragmentManager().beginTransaction().remove(panel).commitNowAllowingStateLoss();
    }

    void playZoomAnim() {
        // Scales the thumbnail to 1.2 over 150 ms, then back to 1 over 150 ms. The listener is
        // cleared so that the ControlVisibilityListener left by a SaveResult fade on the same
        // animator does not fire again.
        if (thumbView != null)
            thumbView.animate().scaleX(1.2f).scaleY(1.2f).setDuration(150).setListener(null)
                    .withEndAction(() -> thumbView.animate().scaleX(1f).scaleY(1f).setDuration(150));
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_camera_ui;
    }

    @Override
    protected void findViews(View root) {
        rootLayout = root.findViewById(R.id.camera_ui_root);
        progressArc = root.findViewById(R.id.collage_progress);
        thumbView = root.findViewById(R.id.image_thumb);
        cykikGuideText = root.findViewById(R.id.cykik_guide);
        cykikIcon = root.findViewById(R.id.cykik_icon);
        beautyGuideLabel = root.findViewById(R.id.beauty_guide);
        beautyIcon = root.findViewById(R.id.beauty_icon);
        filterGuideLabel = root.findViewById(R.id.filter_guide);
        filterIcon = root.findViewById(R.id.filter_icon);
        shutterBtn = root.findViewById(R.id.button_shutter);
        shutterView = root.findViewById(R.id.video_shutter);
        subPanel = root.findViewById(R.id.slider_panel);
        firstPanelButton = root.findViewById(R.id.button_vignette);
        secondPanelButton = root.findViewById(R.id.button_panel_close);
        flashButton = root.findViewById(R.id.button_flash);
        timerButton = root.findViewById(R.id.button_timer);
        gridButton = root.findViewById(R.id.button_grid);
        touchButton = root.findViewById(R.id.button_touch);
        modeButton = root.findViewById(R.id.button_mode);
        switchButton = root.findViewById(R.id.button_switch);
        ratioList = root.findViewById(R.id.list_ratio);

        // Each listed id must exist in the layout, or findViewById returns null and the loop
        // throws; clicks arrive in onClickView.
        for (int id : new int[]{R.id.button_setting, R.id.button_flash, R.id.button_timer, R.id.button_grid,
                R.id.button_touch, R.id.button_mode, R.id.button_switch, R.id.button_ratio, R.id.button_sticker,
                R.id.button_beauty, R.id.button_filter, R.id.button_shutter, R.id.video_shutter, R.id.image_thumb,
                R.id.button_vignette, R.id.button_panel_close}) {
            root.findViewById(id).setOnClickListener(this);
        }
        // Returning true consumes the long press, so no click follows and the gallery does not
        // open as well.
        thumbView.setOnLongClickListener(v -> {
            if (onAlbumClick != null)
                onAlbumClick.run();
            return true;
        });
        // The three seek bars share this listener, and the activity tells them apart by view id in
        // onSliderEvent.
        for (int id : new int[]{R.id.sb_beauty, R.id.sb_cykik, R.id.sb_exposure}) {
            ((SeekBar) root.findViewById(id)).setOnSeekBarChangeListener(this);
        }
        // A tap on the preview shoots in touch-shot mode, and focuses there otherwise.
        root.findViewById(R.id.touch_layer).setOnTouchListener((v, event) -> {
            // Only ACTION_UP acts, and the event position is truncated to int pixels. Returning
            // true on every event claims the gesture at ACTION_DOWN; without that claim, the UP
            // would never arrive.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (CameraConfig.touchShot)
                    activity().onStickerToggle();
                else
                    activity().setZoomLevel((int) event.getX(), (int) event.getY());
            }
            return true;
        });
        // The adapter learns whether the device supports the full-screen ratio, so the strip's
        // items depend on the device.
        ratioAdapter = new RatioAdapter(root.getContext(), CameraImageUtils.supportsFullRatio(root.getContext()));
        ratioAdapter.setListener(this);
        ratioList.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.HORIZONTAL, false));
        ratioList.setAdapter(ratioAdapter);
        if (captureIntent) {
            modeButton.setVisibility(View.GONE);
            thumbView.setVisibility(View.GONE);
        }
        // Applies entries that arrived before the views existed, now that switchButton is set.
        setCameraEntries(cameraEntries);
    }

    @Override
    protected void init() {
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter listener) {
        // Runs both hooks at once without an animation, so the camera is attached as soon as the
        // enter step runs.
        onPreEnterAnim();
        onPostEnterAnim();
    }

    /**
     * The camera fragment, and with it the preview, is built once the controls are laid out.
     */
    @Override
    protected void onPostEnterAnim() {
        super.onPostEnterAnim();
        // Enter steps can run again on the same instance; the flag keeps the camera fragment from
        // being attached twice.
        if (!cameraStarted) {
            cameraStarted = true;
            activity().attachCameraFragment();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity has read the stored settings by now.
        showFlash(CameraConfig.flashMode);
        showTimer(CameraConfig.timer);
        showGrid(CameraConfig.gridType);
        touchButton.setSelected(CameraConfig.touchShot);
        EventBus bus = EventBus.getDefault();
        // Subscriptions are made on every start because onStop clears them; each handler writes to
        // views found in findViews.
        events.add(bus.subscribe(ModeHolder.class, e -> {
            // a front camera without a flash lights the scene with the screen instead
            flashButton.setEnabled(e.getVisible() || e.getEnabled());
            showFlash(e.getTarget());
        }));
        events.add(bus.subscribe(FlashState.class, e -> showFlash(e.getFlashMode())));
        events.add(bus.subscribe(TimerChangedEvent.class, e -> showTimer(e.getIndex())));
        events.add(bus.subscribe(GridChangedEvent.class, e -> showGrid(e.getIndex())));
        events.add(bus.subscribe(ActiveFlag.class, e -> touchButton.setSelected(e.getEnabled())));
        events.add(bus.subscribe(CameraFacingEvent.class, e -> setFrontCamera(e.getEnabled())));
        // A programmatic setProgress reports fromUser as false, so onProgressChanged does not echo
        // the level back to the activity.
        events.add(bus.subscribe(BeautyLevelChangedEvent.class, e -> ((SeekBar) root.findViewById(R.id.sb_beauty)).setProgress(e.getIndex())));
        events.add(bus.subscribe(StateReadyPair.class, e -> {
            videoMode = e.getState().isVideo();
            modeButton.setText(videoMode ? R.string.camera_mode_video : R.string.camera_mode_photo);
            // Marked before the shutter fade starts, so a slider-panel toggle is ignored while the
            // shutter fades.
            animating = true;
            new VideoShutterFadeTask(this, videoMode).run();
        }));
        events.add(bus.subscribe(FlagHolder2.class, e -> setRecording(false)));
        events.add(bus.subscribe(EmptyHolder.class, e -> setRecording(false)));
        events.add(bus.subscribe(RatioSelection.class, e -> {
            pictureRatio = e.getRatio();
            collage = e.getCollage();
        }));
        events.add(bus.subscribe(CountedTarget.class, e -> {
            // For example, a collage of 4 rects at count 1 gives (1 + 1) * 100 / 4 = 50, and with
            // 3 rects count 0 gives 33 by integer division. A RESET target or an empty collage
            // hides the arc and sets it to 0.
            boolean reset = e.getTarget() == SequencePosition.RESET || collage.isEmpty();
            progressArc.setVisibility(reset ? View.GONE : View.VISIBLE);
            progressArc.setProgress(reset ? 0 : (e.getCount() + 1) * 100 / collage.rects.size());
        }));
        events.add(bus.subscribe(FilterSelection.class, e -> {
            filterGuideLabel.setText(e.getFilter().getFullName());
            // Fades the top bar in with the filter name, then posts a fade-out 1500 ms later on
            // the root layout.
            new FadeTopBarTask(this, true).run();
            rootLayout.postDelayed(new FadeTopBarTask(this, false), 1500);
        }));
        events.add(bus.subscribe(SaveResult.class, e -> {
            // A null uri or a capture-intent launch leaves the thumbnail alone; otherwise it fades
            // in from alpha 0 to 1 over 200 ms.
            if (e.getUri() == null || captureIntent)
                return;
            thumbView.setImageURI(e.getUri());
            thumbView.setVisibility(View.VISIBLE);
            thumbView.setAlpha(0f);
            thumbView.animate().alpha(1f).setDuration(200).setListener(new ControlVisibilityListener(this, true));
        }));
        events.add(bus.subscribe(LabelledFlag.class, e -> {
            // Shows the toast only while the fragment is attached and the event has a label.
            if (getContext() != null && e.getLabel() != null)
                Toast.makeText(getContext(), e.getLabel(), Toast.LENGTH_SHORT).show();
        }));
    }

    @Override
    public void onStop() {
        // Clearing before super.onStop stops handlers from touching the views after the fragment
        // stops.
        events.clear();
        super.onStop();
    }

    @Override
    protected void onClickView(View v) {
        super.onClickView(v);
        CameraActivity host = activity();
        int id = v.getId();
        if (id == R.id.button_shutter) {
            host.takePhoto();
        } else if (id == R.id.video_shutter) {
            // A tap while recording shows the host's progress and returns the shutter to normal;
            // otherwise it calls takePhoto and switches the shutter to its STOP look.
            if (recording) {
                host.showProgress();
                setRecording(false);
            } else {
                host.takePhoto();
                setRecording(true);
            }
        } else if (id == R.id.button_mode) {
            // Asks for the opposite of the current mode; the label changes only when the
            // StateReadyPair event comes back.
            host.setCaptureMode(videoMode ? CaptureMode.PICTURE : CaptureMode.VIDEO, true);
        } else if (id == R.id.button_setting) {
            host.openSettings();
        } else if (id == R.id.button_flash) {
            host.changeFlash();
        } else if (id == R.id.button_timer) {
            host.cycleTimer();
        } else if (id == R.id.button_grid) {
            host.cycleGrid();
        } else if (id == R.id.button_touch) {
            host.toggleTouchShot();
        } else if (id == R.id.button_switch) {
            // The switch goes out over the bus rather than to the host directly.
            EventBus.getDefault().post(new TakePictureEvent(true));
        } else if (id == R.id.button_ratio) {
            // Refreshes the items before toggling the strip's visibility, so a reopened strip
            // shows the current state.
            ratioAdapter.notifyDataSetChanged();
            ratioList.setVisibility(ratioList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (id == R.id.button_sticker) {
            host.openSticker(true);
        } else if (id == R.id.button_beauty) {
            // The beauty button toggles the slider panel from its current visibility.
            showSubPanel(subPanel.getVisibility() != View.VISIBLE);
        } else if (id == R.id.button_vignette) {
            host.toggleVignette();
        } else if (id == R.id.button_panel_close) {
            showSubPanel(false);
        } else if (id == R.id.button_filter) {
            host.toggleFilterPanel();
        } else if (id == R.id.image_thumb) {
            host.openGallery(true);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user are reported as CHANGE; progress set from events is skipped.
        if (fromUser)
            activity().onSliderEvent(seekBar.getId(), progress, SliderEvent.CHANGE);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // STOP carries the final progress; no START is sent from here, because
        // onStartTrackingTouch is empty.
        activity().onSliderEvent(seekBar.getId(), seekBar.getProgress(), SliderEvent.STOP);
    }

    @Override
    public void onRatioSelected(PictureRatio ratio, int index) {
        // Index must fall inside CameraConfig.mediaItems; with two items, for example, index 2 or
        // a null list is ignored.
        if (CameraConfig.mediaItems != null && index >= 0 && index < CameraConfig.mediaItems.size())
            activity().applyRatio(ratio, CameraConfig.mediaItems.get(index), true);
    }

    @Override
    public boolean onRatioClicked(PictureRatio ratio) {
        // A plain ratio click applies the ratio with no collage, and true marks the click as
        // handled.
        activity().applyRatio(ratio, CollageLayout.EMPTY, true);
        return true;
    }

    private CameraActivity activity() {
        // Falls back to the hosting activity when newInstance was not given one, for example after
        // the fragment is recreated.
        if (activity == null)
            activity = (CameraActivity) getActivity();
        return activity;
    }

    private void setRecording(boolean on) {
        recording = on;
        if (shutterView != null)
            shutterView.setMode(on ? VideoShutterView.ModeVideoShutter.STOP : VideoShutterView.ModeVideoShutter.NORMAL);
    }

    /**
     * Fades the slider panel with its guide labels; when the fade ends the listener hides a closed
     * panel and enables its buttons only while it shows.
     */
    private void showSubPanel(boolean show) {
        // Ignored when the panel is missing or a fade is running, so rapid taps never start a
        // second fade.
        if (subPanel == null || animating)
            return;
        animating = true;
        // The panel is made visible before the alpha fade so that fading in can be seen; when a
        // close ends, the listener hides it again.
        subPanel.setVisibility(View.VISIBLE);
        subPanel.animate().alpha(show ? 1f : 0f).setDuration(300).setListener(new ControlFadeListener(this, show));
        new FadeBottomBarTask(this, show).run();
        new FadeSideBarTask(this, show).run();
    }

    private void showFlash(FlashMode mode) {
        flashButton.setText(getString(R.string.camera_flash, mode.getModeName()));
    }

    private void showTimer(int seconds) {
        // Zero seconds shows the off text; 3, for example, formats camera_timer with 3.
        timerButton.setText(seconds == 0 ? getString(R.string.camera_timer_off) : getString(R.string.camera_timer, seconds));
    }

    private void showGrid(int type) {
        // -1 means no grid and leaves the button unselected; the label shows type + 1, so -1 shows
        // 0 and type 0 shows 1.
        gridButton.setSelected(type != -1);
        gridButton.setText(getString(R.string.camera_grid, type + 1));
    }
}
