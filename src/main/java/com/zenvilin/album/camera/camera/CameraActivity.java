/*
 * Runs the camera screen: it opens the camera, shows the preview with live filters and stickers,
 * takes single shots, collage pages and videos, then shows a result page and saves the image.
 * Fragments are looked up by tag each time they are needed, and most state changes are broadcast
 * as EventBus events for them to react to. Two flags, captureBusy and saveBusy, are shared by
 * every path: they are set when a shot or save starts and cleared by its observers, and they block
 * new shots, mode changes and most panels meanwhile. A normal shot goes takePicture →
 * captureAndSave → pictureCallback or the muted path → captureResultObserver → createCapturedImage
 * → saveImageFromData. A collage shot goes through matchesOriginal once per page and is composed
 * and saved after the last page. Countdown, capture timeout and save completion run as WeakHandler
 * messages in handleMessage.
 */
package com.zenvilin.album.camera.camera;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.util.Consumer;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.window.DeviceState;
import androidx.window.WindowManager;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalActivity;
import com.zenvilin.album.camera.camera.foldable.FoldAlbumFragment;
import com.zenvilin.album.camera.camera.setting.FragmentSetting;
import com.zenvilin.album.camera.camera.setting.SettingCallback;
import com.zenvilin.album.camera.home.HomeActivity;
import com.zenvilin.album.camera.camera.state.CameraSelectionViewModel;
import com.zenvilin.album.camera.camera.state.CameraUiStateViewModel;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.ShareFragment;
import com.zenvilin.album.camera.edit.sticker.FragmentSticker;
import com.zenvilin.album.camera.event.AdShowEvent;
import com.zenvilin.album.camera.filter.CykikFilterEngine;
import com.zenvilin.album.camera.filter.FilterItem;
import com.zenvilin.album.camera.filter.FilterSetLoader;
import com.zenvilin.album.camera.filter.FilterViewModel;
import com.zenvilin.album.camera.folder.CollageLayout;
import com.zenvilin.album.camera.folder.LabeledDrawable;
import com.zenvilin.album.camera.gallery.ActivityAlbum;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.save.MediaLoader;
import com.zenvilin.album.camera.ui.NaturalCameraManager;
import com.zenvilin.album.camera.ui.NaturalDialog;
import com.zenvilin.album.camera.util.LocationService;
import com.zenvilin.album.camera.util.PrepareStackNextEvent;
import com.zenvilin.android.engine.base.gl.DeviceUtil;
import com.zenvilin.android.engine.camera.CameraEntry;
import com.zenvilin.android.engine.camera.CameraListProvider;
import com.zenvilin.android.engine.gl.GlConfig;
import com.zenvilin.android.engine.filter.FilterPipeline;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.android.engine.video.VideoCollageRecorder;
import com.zenvilin.android.engine.view.CameraView;
import com.zenvilin.android.filter.pack.PackRegistry;
import com.zenvilin.android.sticker.base.SimpleSortListener;
import com.zenvilin.android.sticker.base.StickerFragment;
import com.zenvilin.android.sticker.manager.StickerManager;
import com.zenvilin.base.JPActivity;
import com.zenvilin.base.PermissionDialog;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.eugdpr.UmpDialog;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.text.EventTracker;
import com.zenvilin.base.ui.BaseAlertDialog;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.DeviceUtils;
import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.WeakHandler;


import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

/**
 * 相机主界面：负责预览、拍照/录像、拼图、滤镜、贴纸以及拍摄结果页的展示。
 */
public class CameraActivity extends NaturalActivity implements CameraCallbacks, CameraViewControls, WeakHandler.MessageListener, CameraView.BitmapComparator, SettingCallback {

    /**
     * Read from the launching intent; when true the gallery, home and result pages are skipped,
     * and a finished save sets the activity result and finishes.
     */
    private boolean imageCaptureIntent;
    /**
     * Read from the launching intent; onCreate switches to video mode when it is set, and it
     * blocks the same screens as the image flag.
     */
    private boolean videoCaptureIntent;
    /**
     * Passed unchanged to checkCameraReady with each normal shot.
     */
    private int captureIndex;
    /**
     * Read from preferences and written back plus one on every loadPreferences call.
     */
    private int rateInitCount;
    /**
     * Launch counter; it is only written back while below 1000, so it stops growing at that value.
     */
    private int appRunCount;
    /**
     * False until setupPendingActions records the first camera launch; loadPreferences also uses
     * it to decide is533User.
     */
    private boolean cameraFirst;
    /**
     * Set to true on a run where "isCameraFirst" is not yet saved, otherwise read back; together
     * with fastFlash it picks the newer FragmentLanding flow over the older preview popup.
     */
    private boolean is533User;
    /**
     * True while a shot is in progress; cleared by the capture observers, by message 9991 after
     * three seconds, and by message 113 after a save.
     */
    private boolean captureBusy;
    /**
     * True from the subscription of saveCapturedImage until its success or error.
     */
    private boolean saveBusy;
    /**
     * Kept so onFlipLeftDeclined and the positive handler can dismiss it.
     */
    private NaturalDialog flipLeftDialog;
    /**
     * One-second timer started in onPause on multi-display devices; onResume disposes it so the
     * blocker never shows after returning.
     */
    private Disposable pauseDisposable;
    /**
     * Last device orientation recorded while no capture was running.
     */
    private int savedOrientation;
    private FilterViewModel filterViewModel;
    private CameraView cameraView;
    /**
     * Created in setupFilterEngine, which only runs once camera and storage permissions are
     * granted; null before that.
     */
    private CykikFilterEngine cykikEngine;
    private CameraWorker cameraWorker;
    private FrameLayout rootContainer;
    /**
     * Current aspect ratio, restored per camera facing from preferences and changed by applyRatio
     * and switchCameraIndex.
     */
    private PictureRatio pictureRatio;
    private WindowManager windowManager;
    private CameraSelectionViewModel selectionViewModel;
    private Shader shader;
    private CameraUiStateViewModel uiStateViewModel;
    private FilterItem currentFilter;
    private SoundPool soundPool;
    private LocationService locationService;
    private FrameLayout stickerContainer;
    private FrameLayout albumContainer;
    /**
     * Created in setupCamera and recalculated whenever the ratio, compact state or flag state
     * changes.
     */
    private PreviewSizeCalculator previewSizer;
    /**
     * Pending one-second delayed capture used with screen flash; onStickerToggle ignores taps
     * while it is still running.
     */
    private Disposable delayedCapture;
    /**
     * Three-second auto-dismiss of the older result popup; detachLandingOld cancels it.
     */
    private Disposable landingTimeout;
    /**
     * Overlay that swallows all touches; shown one second after pausing when more than one display
     * exists, hidden on resume.
     */
    private TextView touchBlocker;
    private CameraSelector cameraSelector;
    /**
     * The composed collage; created on the first page at the surface size and filled gray,
     * recycled when the collage is discarded.
     */
    private Bitmap collageBitmap;
    private Canvas collageCanvas;
    /**
     * Unfiltered counterpart of the collage, created only when CameraConfig.gestureEnabled is set.
     */
    private Bitmap collageOrigBitmap;
    private Canvas collageOrigCanvas;
    /**
     * Sticker layer of the collage; drawn into per page only while the sticker sort view is
     * active.
     */
    private Bitmap previewCollageBitmap;
    private Canvas stickerCanvas;
    private Canvas previewCanvas;
    /**
     * Surface size fixed by the first page of a collage so every later page uses the same layout;
     * cleared after the last page.
     */
    private Point collageSize;
    private PermissionDialog permissionDialog;
    private FoldAlbumFragment foldAlbumFragment;
    private CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Picture or video; changed only through setCaptureMode after the worker accepts the new mode.
     */
    private CaptureMode captureMode = CaptureMode.PICTURE;
    /**
     * EMPTY means single-shot mode; any other layout makes takePicture use the collage path.
     */
    private CollageLayout collageLayout = CollageLayout.EMPTY;
    /**
     * Delivers posted and delayed messages to handleMessage.
     */
    private WeakHandler handler = new WeakHandler(this);
    /**
     * Sticker snapshot handed to the camera fragment when recording starts; replaced by
     * recycleStickerBitmap.
     */
    private Bitmap stickerBitmap = null;
    /**
     * True while the cykik slider is above zero; it forces captureAndSave onto the muted capture
     * path.
     */
    private boolean forceSave = false;
    private boolean rearFlashSupported = false;
    /**
     * Number of rectangles in the selected collage; the shot taken with photoCount equal to
     * pageCount - 1 is the last page.
     */
    private int pageCount = 0;
    private int beautyLevel = 0;
    private int cykikLevel = 0;
    /**
     * Field default is true, but loadPreferences overwrites it with the saved value, whose default
     * is false.
     */
    private boolean fastFlash = true;
    /**
     * True when the opened camera reports flash modes other than a single "off"; false means front
     * flash is done on screen.
     */
    private boolean flashAvailable = false;
    private boolean vignetteEnabled = false;
    /**
     * Set after returning from the filter store with a filter id; the next shutter press
     * re-notifies the selection once.
     */
    private boolean pendingFilterReset = false;
    /**
     * Saved first filter as read in onPrepareLayout; an empty saved string becomes null.
     */
    private String firstFilter = null;
    /**
     * First-run prompts; each PrepareStackNextEvent pops and runs one, so the last pushed runs
     * first.
     */
    private Stack<Runnable> pendingActions = new Stack<>();
    /**
     * Stays -1 unless the intent carries "navigation"; the value 300 opens the navigation in the
     * UI fragment.
     */
    private int navigationTarget = -1;
    /**
     * Runs device-state callbacks through the handler, so they arrive on the activity's thread.
     */
    private Executor mainExecutor = runnable -> handler.post(runnable);
    /**
     * Receives the encoded picture from the camera shutter path started in captureAndSave.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // With no data or no camera, the else path below only restarts the preview; the
            // capture flags are left to the 9991 timeout.
            if (data != null && camera != null) {
                PictureRatio ratio = pictureRatio;
                boolean compact = uiStateViewModel.isCompact();
                boolean flag = uiStateViewModel.isFlag();
                // Bytes arrived, so the three-second timeout that captureAndSave started is
                // cancelled.
                handler.removeMessages(9991);
                // Front camera with a flash setting but no hardware flash: the same MeteringHolder
                // event is posted after each such shot on every path.
                if (cameraView.getCameraHelper().isFrontCamera() && CameraConfig.flashMode != FlashMode.OFF
                        && !flashAvailable) {
                    EventBus.getDefault().post(new MeteringHolder());
                }
                // The sticker overlay is drawn here on the main thread, before decoding moves to a
                // computation thread.
                Bitmap stickerOnlyBitmap = findStickerFragment() != null && findStickerFragment().isSortViewActive()
                        ? captureStickerPreview() : null;
                // Ratio and layout flags are read at capture time so a later change does not alter
                // this shot.
                cameraWorker.decodeCapturedBytes(data, ratio, compact, flag, stickerOnlyBitmap)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(captureResultObserver);
                // loadSettings sets restartAfterCapture to true, so the preview restarts right
                // after the bytes are handed off.
                if (GlConfig.restartAfterCapture && cameraView != null) {
                    cameraView.restartPreview();
                }
                return;
            }
            if (cameraView != null) {
                cameraView.restartPreview();
            }
        }
    };
    /**
     * Shared result handler for the shutter path, the muted preview path in matchesPreview and the
     * muted path's errors.
     */
    private SingleObserver<ImageSet> captureResultObserver = new SingleObserver<ImageSet>() {
        @Override
        public void onSuccess(ImageSet imageSet) {
            AppLog.Logger.debug("captureResultObserver onSuccess : " + (imageSet != null));
            EventBus.getDefault().post(new ImageSetHolder(imageSet));
            // A false result from fitBitmaps is treated like a failure, so the flags are cleared
            // and an error is shown.
            if (!cameraWorker.fitBitmaps(pictureRatio, imageSet)) {
                onError(new Exception("No Data"));
                return;
            }
            // With quickRelease set, a new shot may start while this one is still being composed
            // and saved.
            if (CameraConfig.quickRelease) {
                captureBusy = false;
            }
            imageSet.setFlags(uiStateViewModel.isCompact(), uiStateViewModel.isFlag());
            // false marks a single shot, as opposed to a composed collage.
            createCapturedImage(imageSet, false);
            if (cameraView.getCameraHelper().isFrontCamera() && CameraConfig.flashMode != FlashMode.OFF
                    && !flashAvailable) {
                EventBus.getDefault().post(new MeteringHolder());
            }
        }

        @Override
        public void onError(Throwable e) {
            // Clearing both flags here is what allows the next shot after a failure.
            e.printStackTrace();
            AppLog.Logger.error("captureResultObserver : " + e.toString());
            saveBusy = false;
            captureBusy = false;
            if (cameraView.getCameraHelper().isFrontCamera() && CameraConfig.flashMode != FlashMode.OFF
                    && !flashAvailable) {
                EventBus.getDefault().post(new MeteringHolder());
            }
            if (findLandingFragment() != null) {
                findLandingFragment().showError();
            }
        }

        @Override
        public void onSubscribe(Disposable d) {
            AppLog.Logger.debug("captureResultObserver onSubscribe");
            // Only the older flow posts FlashHolder here; the newer flow posts it earlier, in
            // captureAndSave or matchesPreview.
            if (!fastFlash && !is533User) {
                EventBus.getDefault().post(new FlashHolder());
            }
        }
    };
    /**
     * Last alpha from onScreenRotationChanged, handed to sticker fragments created later.
     */
    private float stickerAlpha = 0f;
    private Consumer<DeviceState> deviceStateConsumer = state -> {
        onDeviceStateChanged(state);
    };

    /**
     * No-op until onCreate has found the overlay view.
     */
    private void setTopTextVisible(boolean visible) {
        if (touchBlocker != null) {
            touchBlocker.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Consumes pendingFilterReset once, so only the first shutter press after a filter-store
     * return re-notifies the selection.
     */
    @Override
    public void onShutterPressed() {
        if (pendingFilterReset) {
            pendingFilterReset = false;
            if (filterViewModel != null)
                filterViewModel.notifySelected();
        }
    }

    /**
     * Any lookup or cast failure yields null; every caller checks for null.
     */
    private CameraFragment findCameraFragment() {
        try {
            return (CameraFragment) getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The new value is persisted under "isTouchShot", which loadSettings reads before falling back
     * to a camera-based default.
     */
    @Override
    public void toggleTouchShot() {
        CameraConfig.touchShot = !CameraConfig.touchShot;
        if (preferences != null) {
            preferences.edit()
                    .putBoolean("isTouchShot", CameraConfig.touchShot)
                    .apply();
        }
        EventBus.getDefault().post(new ActiveFlag(CameraConfig.touchShot));
    }

    /**
     * A non-negative defaultRequestValue wins over the saved id; for example -1 with a saved 1
     * gives camera 1, and no preferences give 0.
     */
    private int getCameraId() {
        return defaultRequestValue >= 0 ? defaultRequestValue : preferences != null ?
                preferences.getInt("cameraId", 0) :
                0;
    }

    @Override
    public void onPreviewStarted() {
        EventBus.getDefault().post(new PictureSizeChangedEvent());
    }

    /**
     * Filter names are lowercased with spaces turned to underscores, so "Soft Pink" becomes
     * "soft_pink"; any quality other than HIGH or MEDIUM is reported as "row".
     */
    @Override
    public void onShutterReleasedEvent() {
        try {
            EventTracker.getInstance(this).trackEvent("video_shot", EventTracker.EventType.ACTION,
                    "filter_name", filterViewModel != null ? filterViewModel.getCurrentFilterName().toLowerCase().replace(" ", "_") : "unknown",
                    "cam_mode", cameraView != null ? cameraView.getCameraHelper().isFrontCamera() ? "front" : "rear" : "unknown",
                    "beauty_level", "" + beautyLevel,
                    "pic_quality", CameraConfig.qualityLevel != null ? CameraConfig.qualityLevel == CameraConfig.Quality.HIGH ? "high" : CameraConfig.qualityLevel == CameraConfig.Quality.MEDIUM ? "medium" : "row" : "unknown",
                    "is_flip", GlConfig.flipLeft ? "true" : "false",
                    "is_sticker", findStickerFragment() == null || !findStickerFragment().isSortViewActive()
                            ? "false" : "true",
                    "cykik_level", String.valueOf(cykikLevel)
            );
        } catch (Exception e) {
            // A tracking failure is only printed, so ClipHolder is still posted.
            e.printStackTrace();
        }
        EventBus.getDefault().post(new ClipHolder());
    }

    @Override
    public boolean isRearFlashSupported() {
        return rearFlashSupported;
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();
        if (preferences != null) {
            preferences.getBoolean("isStartAtCamera", false);
        }
        EventBus.getDefault().post(new LayoutReadyEvent());
    }

    @Override
    protected void onPrepareLayout() {
        super.onPrepareLayout();
        if (preferences != null) {
            // An empty string is the stored "no first filter" value and is turned into null below.
            String value = preferences.getString("firstFilter", "");
            firstFilter = value;
            if (value == null || value.equals("")) {
                firstFilter = null;
            }
            // The sticker server address comes from preferences, with a built-in default when none
            // is saved.
            StickerManager.serverUrl = preferences.getString("stickerServer",
                    "https://stickers.example/html/stickers/face/");
        }
    }

    /**
     * Drops the old sticker snapshot and re-shows the sort view if it is active, before
     * broadcasting the result.
     */
    @Override
    public void onFlashChanged(boolean granted) {
        if (stickerBitmap != null && !stickerBitmap.isRecycled()) {
            stickerBitmap.recycle();
        }
        if (findStickerFragment() != null && findStickerFragment().isSortViewActive()) {
            findStickerFragment().showSortView();
        }
        EventBus.getDefault().post(new FlagHolder2(granted));
    }

    @Override
    protected void onSavePathChanged() {
        super.onSavePathChanged();
        if (findSettingFragment() != null) {
            findSettingFragment().refreshSavePathItem();
        }
    }

    @Override
    public void onSavePathSelected(String path) {
        if (findSettingFragment() != null) {
            findSettingFragment().setSavePath(path);
        }
    }

    /**
     * Runs once the camera is open: records flash support, restores the saved flash mode for this
     * camera id and tells the UI through ModeHolder.
     */
    @Override
    public void onCameraOpened() {
        if (cameraView != null) {
            boolean front = cameraView.getCameraHelper().isFrontCamera();
            boolean hasFlash = cameraView.getCameraHelper().hasFlash();
            // Only a rear camera with a flash counts.
            rearFlashSupported = hasFlash && !front;
            EventBus.getDefault().post(cameraView.getCameraHelper().getCameraInfo());
            int cameraId = cameraView.getCameraHelper().getCameraId();
            try {
                List<String> flashModes = cameraView.getCameraHelper().getSupportedFlashModes();
                if (preferences.getBoolean("flash_save", true)) {
                    // The mode is stored per camera under "flash_" plus its id; camera 0 with
                    // saved ordinal 2 gets FlashMode.values()[2].
                    CameraConfig.flashMode = FlashMode.values()[preferences.getInt("flash_" + cameraId, FlashMode.OFF.ordinal())];
                } else {
                    CameraConfig.flashMode = FlashMode.OFF;
                }
                // A null list or a list holding only "off" means no usable flash.
                if (flashModes != null && (flashModes.size() != 1 || !flashModes.get(0).equals("off"))) {
                    // The mode is set on the camera only when supported, but the worker is told
                    // the chosen mode either way.
                    if (flashModes.contains(CameraConfig.flashMode.getModeName())) {
                        cameraView.getCameraHelper().setFlashMode(CameraConfig.flashMode.getModeName());
                    }
                    flashAvailable = true;
                    cameraWorker.applyFlashMode(CameraConfig.flashMode);
                } else {
                    flashAvailable = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Here only a null flash list marks a front camera without flash; changeFlash also
            // counts a list of fewer than two modes.
            boolean frontWithoutFlash = cameraView != null && cameraView.getCameraHelper() != null
                    && cameraView.getCameraHelper().isFrontCamera()
                    && cameraView.getCameraHelper().getSupportedFlashModes() == null;
            EventBus.getDefault().post(new ModeHolder(CameraConfig.flashMode, flashAvailable, frontWithoutFlash));
        }
    }

    @Override
    public void onCameraClosed() {
        // Passes true/false to switchCameraIndex; onPhotoTaken passes false/true.
        switchCameraIndex(true, false);
    }

    @Override
    public void onRecordStart() {
        EventBus.getDefault().post(new EmptyHolder());
    }

    /**
     * Takes a fresh sticker snapshot before hiding the sort view, then broadcasts the stop.
     */
    @Override
    public void onRecordStop() {
        if (findStickerFragment() != null) {
            recycleStickerBitmap();
            if (findStickerFragment().isSortViewActive()) {
                findStickerFragment().hideSortView();
            }
        }
        EventBus.getDefault().post(new NoOpHolder());
    }

    @Override
    public void onPhotoTaken() {
        switchCameraIndex(false, true);
    }

    /**
     * Builds the settings panel for the current mode and installs it; capture requests from other
     * apps force auto-save on.
     */
    @Override
    public void openSettings() {
        FragmentSetting setting = FragmentSetting.newInstance(this);
        if (captureMode == CaptureMode.PICTURE)
            setting.setCaptureMode(FragmentSetting.CaptureMode.CAMERA);
        else if (captureMode == CaptureMode.VIDEO)
            setting.setCaptureMode(FragmentSetting.CaptureMode.VIDEO);
        if (imageCaptureIntent || videoCaptureIntent)
            setting.setAutoSaveEnabled(true);

        setting.setPermissionRequester((permissions, requestCode) -> {
            // The overlay-window permission opens a PermissionDialog whose two buttons both only
            // dismiss it; any other request goes through checkPermissions.
            if (permissions != null && permissions.length > 0
                    && permissions[0].equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                permissionDialog = new PermissionDialog(CameraActivity.this,
                        new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW},
                        view -> {
                            if (permissionDialog != null) {
                                permissionDialog.dismiss();
                            }
                        }, view -> {
                    if (permissionDialog != null) {
                        permissionDialog.dismiss();
                    }
                });
                permissionDialog.show();
            } else {
                checkPermissions(permissions, requestCode);
            }
        });
        setting.setSettingListener(new FragmentSetting.SettingListener() {
            @Override
            public void onQualityChanged() {
                EventBus.getDefault().post(new HdrHolder());
            }

            @Override
            public void onSettingChanged(boolean isSetting) {
                // The settings switch turns analytics collection on or off.
                if (isSetting) {
                    EventTracker.getInstance(CameraActivity.this).enable();
                } else {
                    EventTracker.getInstance(CameraActivity.this).disable();
                }
            }
        });
        // The commit is asynchronous, so findSettingFragment can still return null right after
        // this call.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_setting, setting, FragmentSetting.class.getSimpleName())
                .commitAllowingStateLoss();
    }

    @Override
    public void toggleShowResult() {
        this.changeShowResult();
    }

    @Override
    public void changeShowResult() {
        // The worker flips and persists the result-page setting; CameraConfig.isVibrate decides
        // whether a result page follows each shot.
        this.cameraWorker.setPreviewPicture(CameraConfig.isVibrate, preferences)
                .subscribe(new SingleObserver<Boolean>() {
                    @Override
                    public void onSuccess(Boolean bImediatelyResult) {
                        AppLog.Logger.debug("changeShowResult onSuccess : " + bImediatelyResult);
                        CameraConfig.isVibrate = bImediatelyResult;
                        EventBus.getDefault().post(new ToggleState(CameraConfig.isVibrate));
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLog.Logger.error("changeShowResult onError : " + e.toString());
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        AppLog.Logger.debug("changeShowResult onSubscribe");
                    }
                });
    }

    @Override
    public void toggleBrightness() {
        // Same pattern as changeShowResult: the worker computes and persists the new value, which
        // is stored only on success.
        cameraWorker.setBrightnessVisible(CameraConfig.brightnessVisible, preferences)
                .subscribe(new SingleObserver<Boolean>() {
                    @Override
                    public void onSuccess(Boolean bBrightness) {
                        AppLog.Logger.debug("changeBright onSuccess : " + bBrightness);
                        CameraConfig.brightnessVisible = bBrightness;
                        EventBus.getDefault().post(new BooleanState(CameraConfig.brightnessVisible));
                    }

                    @Override
                    public void onError(Throwable error) {
                        AppLog.Logger.error("changeBright onError : " + error.toString());
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        AppLog.Logger.debug("changeBright onSubscribe");
                    }
                });
    }

    @Override
    public void onReset() {
        AppLog.Logger.error("Ravi CameraActivity landingDetached");

        // Clears save state first, then reads the intent extras again.
        saveCleanup();
        onInitExtras();
    }

    /**
     * Releases bitmaps left in the saver's pending map in two passes, resets the page counter and
     * posts FocusResetEvent.
     */
    public void saveCleanup() {
        saveBusy = false;
        CameraConfig.photoCount = 0;
        if (ImageSaver.getInstance() != null) {
            ConcurrentHashMap<Bitmap, Boolean> queue = ImageSaver.getInstance().getPendingBitmaps();
            if (queue != null && queue.size() > 0) {
                AppLog.Logger.error("saveTOCONSHOT backToPreviewFromCaptured() manager recycle true setting " + queue.size());
                // ConcurrentHashMap allows removing keys while iterating its key set.
                for (Bitmap bitmap1 : queue.keySet()) {
                    AppLog.Logger.error("saveTOCONSHOT key : " + bitmap1 + ", value : " + queue.get(bitmap1).booleanValue());
                    // A bitmap marked FALSE is only marked TRUE on this call and is recycled on a
                    // later one; for example FALSE → TRUE on the first call, then removed and
                    // recycled on the second.
                    if (queue.get(bitmap1)) {
                        queue.remove(bitmap1);
                        if (bitmap1 != null && !bitmap1.isRecycled()) {
                            bitmap1.recycle();
                            AppLog.Logger.error("saveTOCONSHOT backToPreviewFromCaptured() manager recycled " + queue.size());
                        }
                    } else
                        queue.put(bitmap1, Boolean.TRUE);
                }
            }
        }
        MemoryLogger.logMemory();
        EventBus.getDefault().post(new FocusResetEvent());
    }

    @Override
    public void handleMessage(Message msg) {
        // 581 acts like the shutter, 112 is the countdown, 9991 the capture timeout and 113 the
        // end of a save.
        switch (msg.what) {
            case 581:
                takePhotoOrStart();
                break;

            case 112:
                // 倒计时结束后拍摄，否则每秒重新发送剩余秒数
                if (msg.arg1 == 0) {
                    try {
                        if (captureMode.isVideo())
                            takeVideo();
                        else
                            takePicture();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Message mm = Message.obtain();
                    mm.what = 112;
                    mm.arg1 = msg.arg1 - 1;
                    handler.sendMessageDelayed(mm, 1000L);
                }
                break;

            case 9991:
                // Sent three seconds after a shutter capture starts; if the bytes never came, the
                // capture lock is released here.
                EventBus.getDefault().post(new CodeHolder(3000));
                captureBusy = false;
                break;

            case 113:
                // While the saver still has pending items, nothing is cleared; a later 113
                // finishes the job.
                if (ImageSaver.getInstance() != null && ImageSaver.getInstance().getPendingCount() > 0) {
                    AppLog.Logger.error("saveTOCONSHOT CAPTUREDPICTURE : saving is not completed " + ImageSaver.getInstance().getPendingCount());
                } else {
                    AppLog.Logger.error("saveTOCONSHOT CAPTUREDPICTURE " + captureBusy);
                    captureBusy = false;
                    // With a result page showing, its bitmaps are still in use, so the cleanup is
                    // skipped.
                    if (!CameraConfig.isVibrate) {
                        saveCleanup();
                    }
                }
                break;
        }
        // Every message, including unhandled codes, is also forwarded on the event bus for
        // fragments that listen to it: a copy, as the bus delivers after the looper recycles msg.
        EventBus.getDefault().post(new MessageHolder(Message.obtain(msg)));
    }

    /**
     * Refreshes the sticker state, then tells the camera fragment that focus is locked.
     */
    @Override
    public void showProgress() {
        CaptureCallback fragment = findCameraFragment();
        if (fragment != null) {
            if (stickerBitmap != null && !stickerBitmap.isRecycled()) {
                stickerBitmap.recycle();
            }
            if (findStickerFragment() != null && findStickerFragment().isSortViewActive()) {
                findStickerFragment().showSortView();
            }
            fragment.onFocusLocked();
        }
    }

    @Override
    public void cycleTimer() {
        // The worker gets the video flag and returns the next timer value, which is stored only on
        // success.
        cameraWorker.cycleTimer(CameraConfig.timer, captureMode.isVideo(), preferences)
                .subscribe(new SingleObserver<Integer>() {
                    @Override
                    public void onSuccess(Integer timerValue) {
                        AppLog.Logger.debug("changeTimer onSuccess : " + timerValue);
                        CameraConfig.timer = timerValue;
                        EventBus.getDefault().post(new TimerChangedEvent(CameraConfig.timer));
                    }

                    @Override
                    public void onError(Throwable error) {
                        AppLog.Logger.error("changeTimer onError : " + error.toString());
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        AppLog.Logger.debug("changeTimer onSubscribe");
                    }
                });
    }

    @Override
    public void onSliderEvent(int viewId, int value, SliderEvent type) {
        // Beauty slider: STOP persists the value per camera facing, CHANGE applies it live to the
        // filter engine.
        if (viewId == R.id.sb_beauty) {
            if (type == SliderEvent.STOP) {
                try {
                    if (cameraView.getCameraHelper().isFrontCamera()) {
                        // The front and rear cameras keep separate beauty levels; if the lookup
                        // throws, the front key is used.
                        preferencesEditor.putInt("newBeautyLevel", value).apply();
                    } else {
                        preferencesEditor.putInt("newBeautyLevelBack", value).apply();
                    }
                } catch (Exception ignored) {
                    preferencesEditor.putInt("newBeautyLevel", value).apply();
                }
            } else if (type == SliderEvent.CHANGE) {
                FilterPipeline pipeline = cykikEngine;
                if (pipeline != null) {
                    beautyLevel = value;
                    // The slider value goes through CameraImageUtils.interpolate with bounds 0 and
                    // 1 before reaching the pipeline.
                    pipeline.setBeautyLevel(CameraImageUtils.interpolate(value, 0f, 1f));
                    EventBus.getDefault().post(new ExposureHolder());
                }
            }
        } else if (viewId == R.id.sb_cykik) {
            if (type == SliderEvent.CHANGE) {
                EventBus.getDefault().post(new AspectRatioHolder(value));
                forceSave = value > 0;

                // The shader is rebuilt only when the level crosses zero: 0→5 or 5→0 rebuilds, 5→7
                // does not.
                if ((value == 0 && cykikLevel > 0) || (value > 0 && cykikLevel == 0)) {
                    EventBus.getDefault().post(new ProcessorHolder(cykikEngine.createShader(this, currentFilter.getFilter().getType(),
                            currentFilter.getFilter().getPath(),
                            currentFilter.getStrength(),
                            currentFilter.getFilter().getBlendMode(),
                            currentFilter.getFilter().getParams(), true)));
                }

                // Updated after the comparison so the test above sees the previous level.
                cykikLevel = value;
            }
        } else if (viewId == R.id.sb_exposure) {
            // Exposure is applied on every event type, not only on CHANGE.
            FilterPipeline pipeline = cykikEngine;
            if (pipeline != null) {
                pipeline.setFilterIntensity(value);
            }
        }
    }

    /**
     * Despite the name, this sends a tap-focus request at x, y after switching to auto focus,
     * unless the camera fragment is busy.
     */
    @Override
    public void setZoomLevel(int x, int y) {
        CaptureCallback fragment = findCameraFragment();
        if (fragment != null && fragment.isBusy()) {
            return;
        }

        trySetFocusMode("auto");

        EventBus.getDefault().post(new FocusRequest(301, x, y));
    }

    @Override
    public void openGallery(boolean showFirstOne) {
        // Ignored for capture requests from other apps and while a shot or save is running.
        if (!imageCaptureIntent && !videoCaptureIntent && !saveBusy && !captureBusy) {
            // With a result page open, the tap only closes that page.
            if (findLandingFragment() != null) {
                findLandingFragment().remove();
                return;
            }
            if (findLandingOldFragment() != null) {
                findLandingOldFragment().remove();
                return;
            }
            // Without storage access a request with code 12 is made; onPermissionsGranted calls
            // this method again after it is granted.
            if (checkPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12) != JPActivity.PermissionState.ALL_GRANTED) {
                return;
            }
            EventBus.getDefault().post(new GridHolder());
            try {
                EventTracker.getInstance(this).trackEvent("gallery_click",
                        EventTracker.EventType.ACTION,
                        "click_source", "camera");
            } catch (Exception ignored) {
            }
            Intent intent = new Intent(this, ActivityAlbum.class);
            intent.putExtra("showFirstOne", showFirstOne);
            // The album is told which kind of media the camera is in.
            intent.putExtra(captureMode.isVideo() ? "fromVideo" : "isFromCamera", true);
            startActivityForResult(intent, 56);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 56 is the album, 9 the location-settings check and 1003 the filter store; any other code
        // goes to settings and the event bus.
        if (requestCode == 56) {
            if (filterViewModel != null) {
                filterViewModel.reloadFilters();
            }
            MemoryLogger.logMemory();
            // Result 2000 from the album closes the camera too.
            if (resultCode == 2000) {
                finish();
            }
        } else if (requestCode == 9) {
            if (resultCode == RESULT_OK) {
                if (locationService != null)
                    locationService.requestLocation();
                preferencesEditor.putBoolean("isGeoTag", true).apply();
                CameraConfig.locationEnabled = true;
            } else if (resultCode == RESULT_CANCELED) {
                preferencesEditor.putBoolean("isGeoTag", false).apply();
                CameraConfig.locationEnabled = false;
            }
        } else if (requestCode == 1003) {
            if (resultCode == 2002) {
                // Reading the id creates a new FilterViewModel through loadFilters, so the UI
                // fragment is handed the new instance below.
                int filterId = data.getIntExtra("filterId", -1);
                loadFilters(filterId);
                if (filterId != -1)
                    pendingFilterReset = true;
                if (findCameraUiFragment() != null) {
                    findCameraUiFragment().setFilterViewModel(filterViewModel);
                }
            }
        } else {
            if (findSettingFragment() != null) {
                findSettingFragment().onActivityResult(requestCode, resultCode, data);
            }
            EventBus.getDefault().post(new ActivityResult(requestCode, resultCode, data));
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Each step consumes the key; only an idle camera with nothing open falls through to closing
     * the activity.
     */
    @Override
    public void onBackPressed() {
        if (findSettingFragment() != null) {
            findSettingFragment().handleBack();
        } else if (findLandingFragment() != null) {
            if (!findLandingFragment().onBackPressed())
                detachLandingFragment();
        } else if (findLandingOldFragment() != null) {
            detachLandingOld();
        } else if (findShareFragment() != null) {
            findShareFragment().remove();
        } else if (findStickerFragment() != null && findStickerFragment().isPanelVisible()) {
            if (!findStickerFragment().onBackPressed()) {
                showStickerPanel(false, false);
            }
        } else if (findCameraUiFragment() != null && findCameraUiFragment().onBackPressed()) {
            // 由界面 Fragment 自行处理返回键
        } else if (!collageLayout.isEmpty() && CameraConfig.photoCount > 0) {
            // Back during a partly shot collage discards it: the counters reset and all three
            // collage bitmaps are recycled.
            CameraConfig.photoCount = 0;
            CameraConfig.collageShotCount = 0;
            captureBusy = false;

            if (collageBitmap != null) {
                if (!collageBitmap.isRecycled()) {
                    collageBitmap.recycle();
                }
                collageBitmap = null;
                collageCanvas = null;
            }
            if (collageOrigBitmap != null) {
                if (!collageOrigBitmap.isRecycled()) {
                    collageOrigBitmap.recycle();
                }
                collageOrigBitmap = null;
                collageOrigCanvas = null;
            }
            if (previewCollageBitmap != null) {
                if (!previewCollageBitmap.isRecycled()) {
                    previewCollageBitmap.recycle();
                }
                previewCollageBitmap = null;
                previewCanvas = null;
            }
            EventBus.getDefault().post(new CountedTarget(SequencePosition.RESET, CameraConfig.photoCount, CameraConfig.collageShotCount));
        } else if (handler.hasMessages(112)) {
            handler.removeMessages(112);
            captureBusy = false;
            EventBus.getDefault().post(new TimerChangedEvent(CameraConfig.timer));
        } else if (captureMode.isVideo()) {
            setCaptureMode(CaptureMode.PICTURE, false);
        } else if (!saveBusy && !captureBusy) {
            // Leaving is skipped while a shot or save is running, so a save is never cut off by
            // back.
            findCameraUiFragment().getControlPanel().reset();
            findCameraUiFragment().getControlPanel().release();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);
        // Filters load first because the UI fragment is created with the filter view model.
        loadFilters(getIntent().getIntExtra("manualFilter", -1));
        CameraUIFragment uiFragment = CameraUIFragment.newInstance(getIntent(), filterViewModel, this);
        uiFragment.setOnAlbumClick(() -> {
            if (foldAlbumFragment != null) {
                foldAlbumFragment.showAlbumType(captureMode.isVideo() ? MediaLoader.MediaFilter.VIDEOS : MediaLoader.MediaFilter.IMAGES);
            }
        });
        // Committed now so setupCamera can already find the UI fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_ui, uiFragment, CameraUIFragment.TAG)
                .commitNowAllowingStateLoss();
        if (getIntent() != null) {
            imageCaptureIntent = getIntent().getBooleanExtra("isImageCaptureIntent", false);
            videoCaptureIntent = getIntent().getBooleanExtra("isVideoCaptureIntent", false);
            navigationTarget = getIntent().getIntExtra("navigation", -1);
        }
        touchBlocker = (TextView) findViewById(R.id.tv_dual_display_alert);
        // The overlay consumes every touch, blocking the camera UI while it is shown.
        touchBlocker.setOnTouchListener((v, event) -> true);
        rootContainer = (FrameLayout) findViewById(R.id.frame_ad);
        albumContainer = (FrameLayout) findViewById(R.id.ly_root_album);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DITHER);
        // The screen is locked to portrait; device rotation reaches the code through
        // onRotationChanged instead.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // View models must exist before setupCamera, which writes the ratio into them.
        initViewModels();
        bindViewModels();

        loadPreferences();
        setupCamera();
        // A video capture request opens directly in video mode.
        if (videoCaptureIntent) setCaptureMode(CaptureMode.VIDEO, true);

        // First-run prompts are queued only when no navigation target was passed.
        if (navigationTarget == -1) {
            setupPendingActions();
        }

        // Request code 3: once granted now or later, the same setup runs through
        // initAfterPermission or onPermissionsGranted.
        if (checkPermissions(new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                3) ==
                JPActivity.PermissionState.ALL_GRANTED) {
            initAfterPermission();
        }
        // Geotagging stays on only with coarse location permission and an enabled network
        // provider; otherwise it is switched off and persisted.
        if (CameraConfig.locationEnabled) {
            if (this.hasAllPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})) {
                LocationManager locationManager =
                        (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationService = new LocationService(this);
                    locationService.init();
                    locationService.requestLocation();
                } else {
                    preferences.edit().putBoolean("isGeoTag", false)
                            .apply();
                    CameraConfig.locationEnabled = false;
                }
            } else {
                preferences.edit().putBoolean("isGeoTag", false)
                        .apply();
                CameraConfig.locationEnabled = false;
            }
        }

        captureBusy = false;
        saveBusy = false;

        if (true) {
            initNothing();
        } else {
            CompositeDisposable disposables = subscriptions;
            EventBus.getDefault();
        }

        // Fold posture changes are delivered through mainExecutor to onDeviceStateChanged.
        windowManager = new WindowManager(this, null);
        windowManager.registerDeviceStateChangeCallback(mainExecutor, deviceStateConsumer);

        // Each distinct flag value shows or hides the album panel on large layouts.
        subscriptions.add(uiStateViewModel.flagStream().distinctUntilChanged().doOnNext(show -> {
            toggleFoldAlbum((boolean) show);
        }).subscribe(show -> {
            toggleFoldAlbum((boolean) show);
        }));
    }

    /**
     * With at least one display feature, the first one's bounds are sent to the UI state; the
     * tabletop layout is used only without a collage and in the half-opened posture.
     */
    private void onDisplayFeatureChanged() {
        if (windowManager.getWindowLayoutInfo().getDisplayFeatures().size() > 0) {
            if (findStickerFragment() != null && findStickerFragment().isPanelVisible()) {
                findStickerFragment().onFoldChanged();
            }
            Rect rect = windowManager.getWindowLayoutInfo().getDisplayFeatures().get(0).getBounds();
            uiStateViewModel.updateLayout(collageLayout.isEmpty()
                    && DeviceState.POSTURE_HALF_OPENED == windowManager.getDeviceState().getPosture(), rect);
        }
    }

    /**
     * Same as onDisplayFeatureChanged, but with the posture just delivered instead of querying it
     * again.
     */
    private void onDeviceStateChanged(DeviceState state) {
        if (windowManager.getWindowLayoutInfo().getDisplayFeatures().size() > 0) {
            if (findStickerFragment() != null && findStickerFragment().isPanelVisible()) {
                findStickerFragment().onFoldChanged();
            }
            Rect rect = windowManager.getWindowLayoutInfo().getDisplayFeatures().get(0).getBounds();
            uiStateViewModel.updateLayout(collageLayout.isEmpty()
                    && DeviceState.POSTURE_HALF_OPENED == state.getPosture(), rect);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases resources in reverse order of setup and unregisters the fold callback
        // registered in onCreate.
        if (filterViewModel != null) {
            filterViewModel.release();
            filterViewModel = null;
        }

        if (soundPool != null)
            soundPool.release();
        if (cameraView != null) {
            cameraView.release();
        }
        if (locationService != null) {
            locationService.destory();
            locationService = null;
        }
        subscriptions.clear();
        windowManager.unregisterDeviceStateChangeCallback(deviceStateConsumer);
        super.onDestroy();
    }

    /**
     * Hardware keys are forwarded as LevelHolder events and consumed, so volume keys do not change
     * the volume.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_FOCUS:
                // The focus key is swallowed without effect during a capture.
                if (captureBusy) {
                    return true;
                }

                EventBus.getDefault().post(new LevelHolder(keyCode));
                return true;

            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
                EventBus.getDefault().post(new LevelHolder(keyCode));
                return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_ZOOM_IN:
            case KeyEvent.KEYCODE_ZOOM_OUT:
                // Menu and zoom keys are consumed but only forwarded while the preview runs.
                if (cameraView != null && !cameraView.isPreviewing()) {
                    return true;
                }

                EventBus.getDefault().post(new LevelHolder(keyCode));
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        disableKeepScreenOn();
        super.onPause();
        // A zero AspectRatioHolder and forceSave reset match what the cykik slider does at zero.
        EventBus.getDefault().post(new AspectRatioHolder(0.0));
        forceSave = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager != null) {
                Display[] displays = displayManager.getDisplays();
                // With more than one display, the touch blocker appears if the activity stays
                // paused for one second.
                if (displays != null && displays.length > 1) {
                    pauseDisposable = Completable.timer(1L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                            .subscribe(() -> setTopTextVisible(true));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // Posted to the decor view so the window layout info exists when it is read.
        getWindow().getDecorView().post(() -> this.onDisplayFeatureChanged());
        super.onResume();
        if (pauseDisposable != null && !pauseDisposable.isDisposed()) {
            pauseDisposable.dispose();
        }
        setTopTextVisible(false);
        enableKeepScreenOn();
        // JPActivity.orientationDelay is set to 400 on each resume.
        JPActivity.orientationDelay = 400L;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPreviewReady() {
        CaptureCallback fragment = findCameraFragment();
        if (fragment != null) {
            fragment.onCameraReady();
        }
    }

    @Override
    public void onSwitchCamera() {
        EventBus.getDefault().post(new CameraFacingEvent(cameraView.getCameraHelper().isFrontCamera()));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Same effect as resumeCapture: both tell the camera fragment a capture started.
     */
    @Override
    public void onShutterPressed2() {
        CaptureCallback fragment = findCameraFragment();
        if (fragment != null) {
            fragment.onCaptureStarted();
        }
    }

    @Override
    public void resumeCapture() {
        CaptureCallback fragment = findCameraFragment();
        if (fragment != null) {
            fragment.onCaptureStarted();
        }
    }

    @Override
    public void setOrientation(int orientation) {
        if (cameraView != null)
            cameraView.getCameraHelper().setOrientation(orientation);
    }

    /**
     * The worker settles the final ratio and collage; the result is stored, the preview size
     * recalculated and the view models updated.
     */
    @Override
    public void applyRatio(PictureRatio ratio, CollageLayout collage, boolean byUser) {
        cameraWorker.createCaptureParams(ratio, collage)
                .subscribe(new SingleObserver<RatioSelection>() {
                    @Override
                    public void onSuccess(RatioSelection selection) {
                        CameraActivity.this.pictureRatio = selection.getRatio();
                        CameraActivity.this.collageLayout = selection.getCollage();
                        CameraActivity.this.previewSizer.calculateSize(CameraActivity.this.pictureRatio,
                                uiStateViewModel.isCompact(), uiStateViewModel.isFlag());
                        // A collage sets the page count; a single-shot ratio is saved per camera
                        // facing instead.
                        if (!CameraActivity.this.collageLayout.isEmpty()) {
                            pageCount = selection.getCollage().rects.size();
                        } else if (preferences != null && cameraView != null) {
                            preferences.edit()
                                    .putInt(cameraView.getCameraHelper().isFrontCamera() ? "frontPicMode" : "rearPicMode", CameraActivity.this.pictureRatio.ordinal())
                                    .apply();
                        }

                        EventBus.getDefault().post(new RatioSelection(CameraActivity.this.pictureRatio,
                                CameraActivity.this.collageLayout));

                        // Setting the collage triggers onDisplayFeatureChanged through
                        // bindViewModels.
                        selectionViewModel.setCollage(CameraActivity.this.collageLayout);
                        selectionViewModel.setRatio(CameraActivity.this.pictureRatio);
                    }

                    @Override
                    public void onError(Throwable error) {
                        AppLog.Logger.error("error : " + error.toString());
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }
                });
    }

    @Override
    public void onOptionToggled(boolean savePref) {
        // The worker persists the choice; the result is only logged.
        cameraWorker.setStartAtCamera(savePref, preferences)
                .subscribe(new SingleObserver<Boolean>() {
                    @Override
                    public void onSuccess(Boolean bStartActivity) {
                        AppLog.Logger.debug("changeStartActivity onSuccess : " + bStartActivity);
                    }

                    @Override
                    public void onError(Throwable error) {
                        AppLog.Logger.error("changeStartActivity onError : " + error.toString());
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        AppLog.Logger.debug("changeStartActivity onSubscribe");
                    }
                });
    }

    @Override
    public void cycleGrid() {
        // The worker returns the next grid type, which is stored and broadcast only on success.
        cameraWorker.cycleGridType(CameraConfig.gridType, preferences)
                .subscribe(new SingleObserver<Integer>() {
                    @Override
                    public void onSuccess(Integer lastGridType) {
                        AppLog.Logger.debug("changeGrid onSuccess : " + lastGridType);
                        CameraConfig.gridType = lastGridType;
                        EventBus.getDefault().post(new GridChangedEvent(CameraConfig.gridType));
                    }

                    @Override
                    public void onError(Throwable error) {
                        AppLog.Logger.error("changeGrid onError : " + error.toString());
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        AppLog.Logger.debug("changeGrid onSubscribe");
                    }
                });
    }

    /**
     * Turns off the full-screen ratio for later launches and falls back to 4:3 with no collage.
     */
    @Override
    public void onCameraError() {
        preferences.edit().putBoolean("pref_support_full_ratio", false)
                .apply();
        applyRatio(PictureRatio.PIC_4X3, CollageLayout.EMPTY, true);
    }

    @Override
    public void recordVideo() {
        takeVideoOrStart();
    }

    /**
     * Returns true only when the camera accepts mode changes and lists this mode; callers try
     * "auto" when it returns false.
     */
    protected boolean trySetFocusMode(String mode) {
        AppLog.Logger.log("Nova", "SET FOCUS MODE : " + mode);
        if (cameraView != null && cameraView.getCameraHelper() != null && cameraView.getCameraHelper().canSetFocusMode()) {
            try {
                List<String> supportedModes = cameraView.getCameraHelper().getSupportedFocusModes2();
                if (supportedModes != null && supportedModes.contains(mode)) {
                    cameraView.getCameraHelper().setFocusMode(mode);
                    return true;
                }
            } catch (Exception e) {
                AppLog.Logger.log("Nova", "Can't set focus mode : " + mode + " cause by " + e.toString());
            }
        }
        return false;
    }

    @Override
    protected void onPermissionsGranted(int requestCode) {
        super.onPermissionsGranted(requestCode);
        // 11 is ignored here; 12 reopens the gallery, 3 finishes startup, 4 records video and 9
        // handles location.
        if (requestCode != 11) {
            if (requestCode == 12) {
                openGallery(false);
            } else if (requestCode == 3) {
                setupFilterEngine();
                EventBus.getDefault().post(new PrepareStackNextEvent(pendingActions));
                setupSystemUiListener();
            } else if (requestCode == 4) {
                EventBus.getDefault().post(new OffsetHolder(4));
                takeVideo();
            } else if (requestCode == 9) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (locationService == null) {
                    locationService = new LocationService(this);
                    locationService.init();
                }
                // With the network provider off, the location service checks settings; that check
                // comes back as request code 9 in onActivityResult.
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    preferencesEditor.putBoolean("isGeoTag", true).apply();
                    CameraConfig.locationEnabled = true;
                } else {
                    locationService.checkLocationSettings();
                }
                if (findSettingFragment() != null) {
                    findSettingFragment().removeUnavailableItems();
                }
            } else {
                EventBus.getDefault().post(new OffsetHolder(requestCode));
            }
        }
    }

    @Override
    public void toggleVignette() {
        // Vignette is stored as 0 for on and -1 for off, in both the pipeline and CameraConfig.
        boolean enabled = vignetteEnabled = !vignetteEnabled;
        FilterPipeline pipeline = cykikEngine;
        if (pipeline != null) {
            pipeline.setVignette(enabled ? 0 : -1);
        }
        if (filterViewModel != null) {
            filterViewModel.notifySelected();
        }
        CameraConfig.previewVignette = enabled ? 0 : -1;
        if (preferencesEditor != null) {
            preferencesEditor.putInt("isPreviewVinnet", CameraConfig.previewVignette).apply();
        }
        EventBus.getDefault().post(new SwitchState(vignetteEnabled));
    }

    @Override
    protected void onPermissionsDenied(int requestCode, ArrayList<String> permissions, ArrayList<String> deniedPermissions, boolean neverAskAgain) {
        super.onPermissionsDenied(requestCode, permissions, deniedPermissions, neverAskAgain);
        if (requestCode == 11) {
            AppLog.Logger.error("Mira permission FILE cancel");
        }
        // Every denial is broadcast with its lists, whatever the request code.
        EventBus.getDefault().post(new OptionsSnapshot(requestCode, permissions, deniedPermissions, neverAskAgain));
    }

    @Override
    public void refreshFilter() {
        // Ignored during a shot; otherwise the current filter's shader is rebuilt and posted after
        // half a second.
        if (captureBusy) {
            return;
        }
        new Handler().postDelayed(() -> EventBus.getDefault().post(new ProcessorHolder(cykikEngine.createShader(this,
                currentFilter.getFilter().getType(), currentFilter.getFilter().getPath(), currentFilter.getStrength(),
                currentFilter.getFilter().getBlendMode(), currentFilter.getFilter().getParams(), true))), 500L);
    }

    @Override
    public void applyFirstFilter() {
        // The saved value is split on "/": a value without "/" or with a non-numeric first part
        // ends in the empty catch.
        String value = firstFilter;
        if (value != null) {
            String[] parts = value.split("/");
            if (parts != null && parts.length >= 1) {
                try {
                    Integer.valueOf(parts[0]).intValue();
                    String filterName = parts[1];
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    protected void onScreenRotationChanged(int first, int second, int third, float alpha, boolean changed) {
        super.onScreenRotationChanged(first, second, third, alpha, changed);
        // Kept so sticker fragments created later start with the same alpha.
        this.stickerAlpha = alpha;
        if (findStickerFragment() != null) {
            findStickerFragment().applyAlpha(alpha);
        }
    }

    @Override
    public void toggleFilterPanel() {
        // The filter panel does not open during a shot, nor before the filter model and UI
        // fragment exist.
        if (captureBusy) {
            return;
        }
        if (filterViewModel != null && findCameraUiFragment() != null) {
            findCameraUiFragment().toggleFilterPanel();
        }
    }

    @Override
    public void changeFlash() {
        cameraWorker.cycleFlashMode(CameraConfig.flashMode, preferences)
                .subscribe(new SingleObserver<FlashMode>() {
                    @Override
                    public void onSuccess(FlashMode mode) {
                        AppLog.Logger.debug("changeFlash onSuccess : " + mode);
                        CameraConfig.flashMode = mode;
                        // A front camera with no flash list, or fewer than two modes, is reported
                        // as having no flash.
                        boolean frontWithoutFlash = cameraView != null && cameraView.getCameraHelper() != null
                                && cameraView.getCameraHelper().isFrontCamera()
                                && (cameraView.getCameraHelper().getSupportedFlashModes() == null
                                || cameraView.getCameraHelper().getSupportedFlashModes().size() < 2);
                        EventBus.getDefault().post(new FlashState(CameraConfig.flashMode, frontWithoutFlash));
                    }

                    @Override
                    public void onError(Throwable error) {
                        AppLog.Logger.error("changeFlash onError : " + error.toString());
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        AppLog.Logger.debug("changeFlash onSubscribe");
                    }
                });
    }

    @Override
    public void goHome() {
        // Capture requests from other apps never leave for the home screen.
        if (!imageCaptureIntent && !videoCaptureIntent) {
            AppLog.Logger.error("Ravi CameraActivity goHome");
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }

    @Override
    public void takePhoto() {
        // The shared shutter: video mode records, picture mode takes a photo, both through the
        // paid-group and busy checks.
        if (captureMode.isVideo()) {
            takeVideoOrStart();
        } else {
            takePhotoOrStart();
        }
    }

    @Override
    public void onPrivacyClick() {
        EventTracker.getInstance(getApplicationContext()).enable();
        if (findSettingFragment() != null) {
            UmpDialog.showPage(findSettingFragment().getChildFragmentManager(), "privacy-policy");
        }
    }

    @Override
    public void openSticker(boolean enableSound) {
        try {
            EventTracker.getInstance(this).trackEvent("sticker_click", EventTracker.EventType.ACTION,
                    "click_source", "camera");
        } catch (Exception ignored) {
        }
        // The container is looked up each time before the panel is shown.
        stickerContainer = (FrameLayout) findViewById(R.id.sticker_view);
        showStickerPanel(true, enableSound);
    }

    private void initAfterPermission() {
        setupFilterEngine();
        // This event starts popping the first-run prompts queued by setupPendingActions.
        EventBus.getDefault().post(new PrepareStackNextEvent(pendingActions));
        setupSystemUiListener();
    }

    private void setupSystemUiListener() {
        // A change in system UI visibility recomputes the layout and screen size before
        // broadcasting.
        findViewById(android.R.id.content).setOnSystemUiVisibilityChangeListener(visibility -> {
            LayoutHelper.getInstance2(this).computeLayout(visibility == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            DisplayHelper.getInstance(this).initScreenSize();
            EventBus.getDefault().post(new SystemUiVisibilityEvent(visibility));
        });
    }

    private void loadPreferences() {
        try {
            CameraConfig.promotionLink = getString(R.string.promotion_link);
            CameraConfig.promotionLinkKey = getString(R.string.promotion_link_key);
            CameraConfig.promotionImage = getString(R.string.promotion_image);
        } catch (Exception ignored) {
        }
        CameraConfig.nativeBannerPreloadSize = preferences.getInt("nativeBannerPreloadSize", 5);
        // 0x30000 即 OpenGL ES 3.0
        GlConfig.glEs3Supported = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                .getDeviceConfigurationInfo().reqGlEsVersion >= 196608;

        cameraFirst = preferences.getBoolean("isCameraFirst", false);

        // A run with "isCameraFirst" not yet saved marks this install as is533User for good.
        if (!cameraFirst) {
            is533User = true;
            preferences.edit().putBoolean("is533User", true).apply();
        } else {
            is533User = preferences.getBoolean("is533User", false);
        }

        fastFlash = preferences.getBoolean("pref_is_fast_flash", false);
        CameraConfig.previewBlur = preferences.getInt("isPreviewBlur", -1);
        CameraConfig.gridType = preferences.getInt("mGridType", -1);
        CameraConfig.timer = preferences.getInt("timer", 0);

        preferences.getBoolean("mIsRate", false);
        rateInitCount = preferences.getInt("mRateInitCount", 1);
        preferences.getInt("mAlertRateCount", 3);

        // The rate counter grows by one on every launch.
        preferencesEditor.putInt("mRateInitCount", rateInitCount + 1).apply();

        appRunCount = preferences.getInt("AppRunCount", 1);
        // The run counter is written back only below 1000, so it stops at that value.
        if (appRunCount < 1000) {
            preferencesEditor.putInt("AppRunCount", appRunCount + 1);
            preferencesEditor.apply();
        }
        AppLog.Logger.log("Nova", "App run Count : " + appRunCount);

        preferences.getBoolean("isFilterNew180918", true);
        loadSettings(this, preferences);
    }

    /**
     * The settings panel's choices, from the preferences into CameraConfig and GlConfig; Home
     * loads them too, before its settings panel shows them.
     */
    public static void loadSettings(Context context, SharedPreferences preferences) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        // The saved start page is an ordinal into CameraConfig.CameraPage.
        CameraConfig.startPage = CameraConfig.CameraPage.values()[preferences.getInt("isStartPage", 0)];
        CameraConfig.defaultConShot = preferences.getBoolean("isDefConShot", false);
        GlConfig.restartAfterCapture = true;
        CameraConfig.gestureEnabled = preferences.getBoolean("isSaveOrig", false);
        CameraConfig.locationEnabled = preferences.getBoolean("isGeoTag", false);
        CameraConfig.brightnessVisible = preferences.getBoolean("isBrightnessVisible", false);
        // The default for flip-left depends on CameraConfig.timerEnabled; a saved value wins
        // either way.
        if (CameraConfig.timerEnabled) {
            GlConfig.flipLeft = preferences.getBoolean("isFlipLeft", true);
        } else {
            GlConfig.flipLeft = preferences.getBoolean("isFlipLeft", false);
        }
        // Never saved, touch shot defaults to on only when the saved camera id is 1.
        if (preferences.contains("isTouchShot"))
            CameraConfig.touchShot = preferences.getBoolean("isTouchShot", false);
        else {
            CameraConfig.touchShot = preferences.getInt("cameraId", 0) == 1;
        }

        int picQuality = preferences.getInt("isPicQuality", CameraConfig.Quality.NONE.ordinal());
        // HIGH or MEDIUM becomes NORMAL on devices matched by DeviceUtil.isSamsungLowEnd and is
        // written back, so later loads read NORMAL.
        if (picQuality == CameraConfig.Quality.HIGH.ordinal()) {
            if (DeviceUtil.isSamsungLowEnd()) {
                CameraConfig.qualityLevel = CameraConfig.Quality.NORMAL;
                preferencesEditor.putInt("isPicQuality", CameraConfig.Quality.NORMAL.ordinal()).apply();
            } else
                CameraConfig.qualityLevel = CameraConfig.Quality.HIGH;
        } else if (picQuality == CameraConfig.Quality.MEDIUM.ordinal()) {
            if (DeviceUtil.isSamsungLowEnd()) {
                CameraConfig.qualityLevel = CameraConfig.Quality.NORMAL;
                preferencesEditor.putInt("isPicQuality", CameraConfig.Quality.NORMAL.ordinal()).apply();
            } else
                CameraConfig.qualityLevel = CameraConfig.Quality.MEDIUM;
        } else if (picQuality == CameraConfig.Quality.NONE.ordinal()) {
            if (DeviceUtil.isSamsungLowEnd() || DeviceUtil.isLowMemory(context)) {
                CameraConfig.qualityLevel = CameraConfig.Quality.NORMAL;
                preferencesEditor.putInt("isPicQuality", CameraConfig.Quality.NORMAL.ordinal()).apply();
            } else
                CameraConfig.qualityLevel = CameraConfig.Quality.MEDIUM;
        } else {
            CameraConfig.qualityLevel = CameraConfig.Quality.NORMAL;
        }
    }

    private void bindViewModels() {
        // combineLatest emits only after both streams have emitted, then on each distinct change
        // of either.
        subscriptions.add(Observable.combineLatest(selectionViewModel.getRatio().distinctUntilChanged(), this.uiStateViewModel.compactStream().distinctUntilChanged(), Pair::new)
                .subscribe(ratioCompactPair -> {
                    if (previewSizer != null && ratioCompactPair != null) {
                        previewSizer.calculateSize(ratioCompactPair.first,
                                ratioCompactPair.second, this.uiStateViewModel.isFlag());
                    }
                }));

        subscriptions.add(Observable.combineLatest(selectionViewModel.getRatio().distinctUntilChanged(), this.uiStateViewModel.flagStream().distinctUntilChanged(), Pair::new)
                .subscribe(ratioFlagPair -> {
                    if (previewSizer != null && ratioFlagPair != null) {
                        previewSizer.calculateSize(ratioFlagPair.first,
                                this.uiStateViewModel.isCompact(), ratioFlagPair.second);
                    }
                }));
        // The tabletop layout depends on whether a collage is selected, so collage changes re-run
        // the fold check.
        subscriptions.add(selectionViewModel.getCollage().subscribeOn(AndroidSchedulers.mainThread()).subscribe(value -> onDisplayFeatureChanged()));

    }

    private void loadFilters(int filterId) {
        // The filter packs are read from assets only once per process, the first time this runs.
        if (!PackRegistry.isLoaded()) {
            PackRegistry.load(this,
                    DeviceUtils.readAssetText(this, "filter_pack_premium.json"),
                    DeviceUtils.readAssetText(this, "filter_pack_selfie.json"),
                    DeviceUtils.readAssetText(this, "filter_pack_basic.json"),
                    DeviceUtils.readAssetText(this, "filter_pack_yummy.json"),
                    DeviceUtils.readAssetText(this, "filter_pack_bluehawaii.json"),
                    DeviceUtils.readAssetText(this, "filter_pack_limitededition.json"),
                    DeviceUtils.readAssetText(this, "filter_pack_newyork.json"),
                    DeviceUtils.readAssetText(this, "filter_pack_trend.json")
            );
        }
        // Each call builds a new FilterViewModel and replaces the field.
        filterViewModel =
                FilterSetLoader.INSTANCE.createFilterManager(this, new FilterViewModel.FilterListener() {
                    @Override
                    public void onFilterSelected(FilterItem selectedItem, int position) {
                        AppLog.Logger.error("Ravi filter filterSelected : " + selectedItem.getFullName() + " isLock : "
                                + selectedItem.isLocked());
                        // User selections pass true and automatic ones false to
                        // applyFilterSelection.
                        applyFilterSelection(selectedItem, position, true);
                    }

                    @Override
                    public void onFilterAutoSelected(FilterItem selectedItem, int position) {
                        AppLog.Logger.error("Ravi filter filterSelected : " + selectedItem.getFullName() + " isLock : "
                                + selectedItem.isLocked());
                        applyFilterSelection(selectedItem, position, false);
                    }

                    @Override
                    public void onFavorChanged(int position, boolean isLock) {
                        EventBus.getDefault().post(new FlagState(position, isLock));
                    }
                }, filterId);
    }

    private void initViewModels() {
        // Activity-scoped, so fragments asking the same provider get these same instances.
        selectionViewModel = new ViewModelProvider(this).get(CameraSelectionViewModel.class);
        uiStateViewModel = new ViewModelProvider(this).get(CameraUiStateViewModel.class);
    }

    /**
     * Checks in order: the paid filter group, then the busy flags, then the timer.
     */
    private void takePhotoOrStart() {
        // Filter group 107 requires a purchase or ad-free mode. Without either, an ad event is posted
        // and nothing is captured.
        if (filterViewModel.getCurrentGroupId() == 107 && !CameraConfig.defaultFlag && !CameraConfig.premiumFlag) {
            EventBus.getDefault().post(new AdShowEvent(filterViewModel.getCurrentFilterId(), () -> {
            }));
            return;
        }

        if (captureBusy || saveBusy) {
            return;
        }

        // A timer of 0 shoots at once; otherwise a countdown starts, unless one is already
        // running.
        if (CameraConfig.timer == 0) {
            takePicture();
        } else if (handler != null && !handler.hasMessages(112)) {
            Message message = Message.obtain();
            message.what = 112;
            message.arg1 = CameraConfig.timer;
            handler.sendMessage(message);
        }
    }

    /**
     * Same gate as takePhotoOrStart, but ends in takeVideo.
     */
    private void takeVideoOrStart() {
        if (filterViewModel.getCurrentGroupId() == 107 && !CameraConfig.defaultFlag && !CameraConfig.premiumFlag) {
            EventBus.getDefault().post(new AdShowEvent(filterViewModel.getCurrentFilterId(), () -> {
            }));
            return;
        }
        if (captureBusy || saveBusy) {
            return;
        }

        if (CameraConfig.timer == 0) {
            takeVideo();
        } else if (handler != null && !handler.hasMessages(112)) {
            Message message = Message.obtain();
            message.what = 112;
            message.arg1 = CameraConfig.timer;
            handler.sendMessage(message);
        }
    }

    private void setupCamera() {
        VideoCollageRecorder.setTempDir(getFilesDir());
        LayoutHelper.getInstance2(this);
        int requestedCameraId = getCameraId();
        // A saved id beyond the device's cameras falls back to 0; for example id 2 on a device
        // with two cameras.
        if (requestedCameraId >= Camera.getNumberOfCameras()) {
            requestedCameraId = 0;
        }
        try {
            // A failure here is swallowed, leaving the selector without its camera list.
            cameraSelector = new CameraSelector();
            cameraSelector.setCameras(buildCameraList());
        } catch (Exception ignored) {
        }
        cameraView = new NaturalCameraManager(this, requestedCameraId);
        if (cameraView.isFront(String.valueOf(requestedCameraId))) {
            // The front camera defaults to 4:3 and the rear to full screen, each restored from its
            // own key.
            pictureRatio = PictureRatio.values()[preferences.getInt("frontPicMode", PictureRatio.PIC_4X3.ordinal())];
        } else {
            pictureRatio = PictureRatio.values()[preferences.getInt("rearPicMode", PictureRatio.PIC_FULL.ordinal())];
        }

        // The full ratio becomes 4:3 where the device does not support it.
        if (!CameraImageUtils.supportsFullRatio(this) && pictureRatio == PictureRatio.PIC_FULL) {
            pictureRatio = PictureRatio.PIC_4X3;
        }
        selectionViewModel.setRatio(pictureRatio);
        previewSizer = new PreviewSizeCalculator(pictureRatio, uiStateViewModel.isCompact(), uiStateViewModel.isFlag());

        CameraConfig.previewVignette = preferences.getInt("isPreviewVinnet", -1);
        vignetteEnabled = CameraConfig.previewVignette == 0;

        // The worker wraps cameraView; the three loads are started without waiting for them.
        cameraWorker = CameraWorker.create(cameraView);
        cameraWorker.prepareLogo(this).subscribe();
        cameraWorker.loadCollages(this).subscribe();
        cameraWorker.clearLogo(this).subscribe();

        if (findCameraUiFragment() != null)
            findCameraUiFragment().setCameraEntries(cameraSelector.getCameras());
        // Continuous autofocus is preferred, with "auto" as the fallback.
        if (!trySetFocusMode("continuous-picture")) {
            trySetFocusMode("auto");
        }

        if (findCameraUiFragment() != null) {
            CameraUIFragment uiFragment = findCameraUiFragment();
            uiFragment.setPictureRatio(pictureRatio);
            uiFragment.setFrontCamera(getCameraId() == 1);
        }
        if (findCameraFragment() != null) {
            findCameraFragment().setCameraController(cameraView);
        }
    }

    private void setupFilterEngine() {
        // Gets the filter engine, then applies the saved beauty level for the current camera
        // facing.
        cykikEngine = CykikFilterEngine.Provider.getInstance(() -> EventBus.getDefault().post(new ExposureHolder()));
        cykikEngine.init(this);
        final int level = preferences.getInt("beauty_level", 2);
        final boolean onlyFront = preferences.getBoolean("onlyFrontBeauty", true);

        int newLevel;
        if (cameraView.isFront(String.valueOf(getCameraId()))) {
            // Front default is 0 when "onlyFrontBeauty" is true (its default) and "beauty_level"
            // otherwise; rear defaults to "beauty_level", itself 2 by default.
            newLevel = preferences.getInt("newBeautyLevel", onlyFront ? 0 : level);
        } else {
            newLevel = preferences.getInt("newBeautyLevelBack", level);
        }
        beautyLevel = newLevel;

        cykikEngine.setBeautyLevel(CameraImageUtils.interpolate(newLevel, 0f, 1f));

        EventBus.getDefault().post(new BeautyLevelChangedEvent(newLevel));
        if (findCameraFragment() != null && filterViewModel != null)
            filterViewModel.notifySelected();
    }

    private void recycleStickerBitmap() {
        // The snapshot is replaced only while the sticker sort view is active; otherwise the old
        // one is kept.
        if (findStickerFragment() != null && findStickerFragment().isSortViewActive()) {
            if (stickerBitmap != null && !stickerBitmap.isRecycled()) {
                stickerBitmap.recycle();
            }
            stickerBitmap = captureStickerBitmap();
        }
    }

    private void initNothing() {
    }

    private void takePicture() {
        // Collage pages use a silent frame capture; each frame comes back through matchesOriginal.
        if (!collageLayout.isEmpty()) {
            // 拼图模式：使用静音截帧拍摄
            if (cameraView == null || cameraView.getCameraHelper() == null ||
                    cameraView.getCameraHelper().getCamera() == null) return;
            captureBusy = true;
            boolean isFlip = false;
            // Rear frames use rotation 90 and front frames 270; the flip setting applies only to
            // camera id 1.
            int rotation = 90;

            try {
                if (cameraView.getCameraHelper().getCameraId() == 1) {
                    isFlip = GlConfig.flipLeft;
                }
            } catch (Exception e) {
            }
            try {
                if (cameraView.getCameraHelper().isFrontCamera()) {
                    rotation = 270;
                }
            } catch (Exception e) {
            }
            EventBus.getDefault().post(new FlashHolder());

            // A front camera with a flash setting waits one second after ColorHolder before
            // capturing; unlike the single-shot branch, flashAvailable is not checked here.
            if (cameraView != null && cameraView.getCameraHelper() != null && cameraView.getCameraHelper().isFrontCamera()
                    && CameraConfig.flashMode != FlashMode.OFF) {
                EventBus.getDefault().post(new ColorHolder());
                int finalRotation1 = rotation;
                boolean finalIsFlip1 = isFlip;
                delayedCapture = Completable.timer(1000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            cameraView.captureMuteModeColl(CameraActivity.this, finalRotation1, finalIsFlip1, CameraConfig.gestureEnabled);
                        });
            } else {
                cameraView.captureMuteModeColl(CameraActivity.this, rotation, isFlip, CameraConfig.gestureEnabled);
            }
        } else {
            // The current orientation is copied into GlConfig before the shot.
            syncSaveMode();
            cameraWorker.checkCameraReady(this, captureMode, captureIndex).subscribe(new SingleObserver<Boolean>() {
                @Override
                public void onSubscribe(Disposable disposable) {
                    captureBusy = true;
                    // The orientation is pinned when the shot starts, and onRotationChanged leaves
                    // it alone while captureBusy is set.
                    if (CameraConfig.orientation != rotationAngle) {
                        CameraConfig.orientation = rotationAngle;
                    }
                    AppLog.Logger.error(" !! pic go" + String.valueOf(pictureRatio) + " " + collageLayout.isEmpty());

                    MemoryLogger.logMemory();
                    if (handler != null) {
                        handler.removeMessages(5861);
                        handler.removeMessages(5862);
                    }

                    try {
                        EventTracker.getInstance(CameraActivity.this).trackEvent("picture_shot",
                                EventTracker.EventType.ACTION,
                                "filter_name", filterViewModel != null ? filterViewModel.getCurrentFilterName().toLowerCase().replace(" ", "_") : "unknown",
                                "cam_mode", cameraView != null ? cameraView.getCameraHelper().isFrontCamera() ? "front" : "rear" : "unknown",
                                "beauty_level", String.valueOf(beautyLevel),
                                "pic_quality", CameraConfig.qualityLevel != null ? CameraConfig.qualityLevel == CameraConfig.Quality.HIGH ? "high" : CameraConfig.qualityLevel == CameraConfig.Quality.MEDIUM ? "medium" : "row" : "unknown",
                                "is_flip", GlConfig.flipLeft ? "true" : "false",
                                "is_sticker", findStickerFragment() == null || !findStickerFragment().isSortViewActive()
                                        ? "false" : "true",
                                "cykik_level", String.valueOf(cykikLevel),
                                "shot_size", pictureRatio != null ? pictureRatio.getRatioLabel() : "unknown"
                        );
                    } catch (Exception e) {
                    }

                }

                @Override
                public void onSuccess(Boolean take) {
                    // With forceSave set, the muted capture path is used whatever the worker
                    // answered.
                    if (forceSave)
                        take = Boolean.TRUE;

                    // Screen flash on the front camera gets one second to light the scene before
                    // the shot.
                    if (cameraView != null && cameraView.getCameraHelper() != null && cameraView.getCameraHelper().isFrontCamera()
                            && CameraConfig.flashMode != FlashMode.OFF && !flashAvailable) {
                        EventBus.getDefault().post(new ColorHolder());
                        boolean finalTake = take;
                        delayedCapture = Completable.timer(1000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                                .subscribe(new Action() {
                                    @Override
                                    public void run() throws Exception {
                                        captureAndSave(finalTake);
                                    }
                                });
                    } else {
                        captureAndSave(take);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    // If the camera is not ready, the same CodeHolder(3000) as the timeout is
                    // posted and the lock released.
                    EventBus.getDefault().post(new CodeHolder(3000));
                    error.printStackTrace();
                    captureBusy = false;
                }
            });
        }
    }

    private void takeVideo() {
        // Request code 4: once granted, onPermissionsGranted calls this method again.
        if (checkPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO}, 4) !=
                JPActivity.PermissionState.ALL_GRANTED) {
            return;
        }
        CaptureCallback capture = findCameraFragment();
        if (capture != null) {
            if (findStickerFragment() != null) {
                // The sticker snapshot is taken before the sort view is hidden, so the recording
                // gets the stickers.
                recycleStickerBitmap();
                if (findStickerFragment().isSortViewActive()) {
                    findStickerFragment().hideSortView();
                }
            }
            if (!trySetFocusMode("continuous-video")) {
                trySetFocusMode("auto");
            }
            capture.onPhotoCaptured(stickerBitmap, displayRotation);
        }
    }

    private void syncSaveMode() {
        GlConfig.saveOrientation = CameraConfig.orientation;
    }

    @Override
    public void setCaptureMode(CaptureMode mode, boolean forceUpdate) {
        // Mode changes are refused while a shot or save is running, and when nothing would change.
        if (captureBusy || saveBusy) {
            return;
        }
        if (mode == this.captureMode) {
            return;
        }
        // The worker may refuse video; an error message containing "arm" shows a toast.
        cameraWorker.checkArmSupport(mode)
                .subscribe(new SingleObserver<CaptureMode>() {
                    final boolean forceFlag = forceUpdate;

                    @Override
                    public void onSuccess(CaptureMode newMode) {
                        captureMode = newMode;
                        if (newMode.isVideo()) {
                            collageLayout = CollageLayout.EMPTY;
                            // Video mode allows timers up to 5 only: a timer of 10 resets to 0,
                            // while 3 stays.
                            if (CameraConfig.timer > 5) {
                                CameraConfig.timer = 0;
                                EventBus.getDefault().post(new TimerChangedEvent(CameraConfig.timer));
                            }
                            selectionViewModel.setCollage(CollageLayout.EMPTY);
                            if (foldAlbumFragment != null)
                                foldAlbumFragment.showAlbumType(MediaLoader.MediaFilter.VIDEOS);
                        } else {
                            if (!trySetFocusMode("continuous-picture")) {
                                trySetFocusMode("auto");
                            }
                            if (foldAlbumFragment != null)
                                foldAlbumFragment.showAlbumType(MediaLoader.MediaFilter.IMAGES);
                        }
                        EventBus.getDefault().post(new StateReadyPair(captureMode, forceFlag));
                    }

                    @Override
                    public void onError(Throwable error) {
                        AppLog.Logger.error("error : " + error.toString());
                        if (error.getMessage().contains("arm")) {
                            showToast(true, getString(R.string.camera_video_arm_only));
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }
                });
    }

    public CaptureMode getCaptureMode() {
        return captureMode;
    }

    /**
     * Opens the album straight at one album's detail, returning through request code 56 like
     * openGallery.
     */
    public void openAlbumDetail(int type) {
        Intent intent = new Intent(this, ActivityAlbum.class);
        intent.putExtra("showFirstOne", false);
        intent.putExtra("directAlbumDetailId", type);
        intent.putExtra(captureMode.isVideo() ? "fromVideo" : "isFromCamera", true);
        startActivityForResult(intent, 56);
    }

    private void setupPendingActions() {
        // The marker is pushed first and the dialog second, so the dialog pops and runs first.
        if (!cameraFirst) {
            cameraFirst = true;
            preferences.edit().putBoolean("isCameraFirst", true).apply();
            Runnable runnable = () -> EventBus.getDefault().post(new Marker());
            pendingActions.push(runnable);
        }
        if (!preferences.getBoolean("isFristAlertSetting3", false)) {
            Runnable runnable = () -> {
                preferences.edit().putBoolean("isFristAlertSetting3", true).apply();
                showCustomDialog();
            };
            pendingActions.push(runnable);
        }

        final CompositeDisposable cmp = new CompositeDisposable();
        // Each PrepareStackNextEvent runs one queued action; the dialog's buttons post the next
        // event, so the marker runs after the dialog is answered.
        final Disposable sub = EventBus.getDefault().subscribe(PrepareStackNextEvent.class, retain -> {
            Stack<Runnable> stack = retain.getStack();
            if (stack.size() > 0) {
                stack.pop().run();
            }
        });
        cmp.add(sub);
    }

    /**
     * Builds the flip-left prompt from a custom layout; large screens get larger margins.
     */
    private void showCustomDialog() {
        flipLeftDialog = new NaturalDialog(this) {
            @Override
            protected void onInitLayout() {
                super.onInitLayout();
                ly_dialog_root = (RelativeLayout) findViewById(R.id.ly_dialog_root);
                ly_dialog = (RelativeLayout) findViewById(R.id.ly_dialog);

                if (tv_title != null) {
                    tv_title.setText(CameraActivity.this.getString(R.string.flip_left_title));
                }
                if (tv_msg != null) {
                    tv_msg.setVisibility(View.VISIBLE);
                    tv_msg.setText(CameraActivity.this.getString(R.string.flip_left_message));
                }
                ImageView imageFlip = (ImageView) findViewById(R.id.iv_caution);
                if (imageFlip != null) {
                    imageFlip.setImageResource(R.drawable.flip_left_guide);
                }
            }

            @Override
            protected void resizeCustomResizeLayout(View view) {
                TextView tv_mid = (TextView) findViewById(R.id.btn_posi);
                TextView tv_right = (TextView) findViewById(R.id.btn_nega);
                if (tv_title != null)
                    LayoutHelper.getInstance2(CameraActivity.this).setTextTypeface(CameraActivity.this.getDialogTypeface(), R.dimen.flip_dialog_title_text_size, tv_title);
                if (tv_msg != null)
                    LayoutHelper.getInstance2(CameraActivity.this).setTextTypeface(CameraActivity.this.getDialogTypeface(), R.dimen.flip_dialog_message_text_size, tv_msg);

                if (tv_right != null && tv_mid != null)
                    LayoutHelper.getInstance2(CameraActivity.this).setTextTypeface(CameraActivity.this.getDialogTypeface(), R.dimen.flip_dialog_button_text_size, tv_mid, tv_right);

                if (LayoutHelper.getInstance2(CameraActivity.this).isLargeScreen()) {
                    LinearLayout ibutton = (LinearLayout) ly_dialog.findViewById(R.id.ly_dialog_content_wrapper);
                    if (null != ibutton) {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ibutton.getLayoutParams();
                        lp.topMargin = getSize(R.dimen.flip_dialog_button_margin);
                        lp.leftMargin = lp.rightMargin = getSize(R.dimen.flip_dialog_button_margin);
                        ibutton.setLayoutParams(lp);
                    }
                    ImageView imageFlip = (ImageView) ly_dialog.findViewById(R.id.iv_caution);
                    if (imageFlip != null) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) imageFlip.getLayoutParams();
                        params.bottomMargin = getSize(R.dimen.flip_dialog_image_bottom_margin);
                        imageFlip.setLayoutParams(params);
                    }

                    if (tv_title != null) {
                        ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams) tv_title.getLayoutParams();
                        params1.bottomMargin = getSize(R.dimen.flip_dialog_title_bottom_margin);
                        tv_title.setLayoutParams(params1);
                    }
                }
            }
        };
        flipLeftDialog.setOnDialogResult(new BaseAlertDialog.DialogResultListener() {
            @Override
            public void onResultNegative(BaseAlertDialog base) {
                onFlipLeftDeclined();
            }

            @Override
            public void onResultPositive(BaseAlertDialog base) {
                // Accepting turns flip-left on, persists it and updates the settings item if it is
                // open.
                GlConfig.flipLeft = true;
                if (preferencesEditor != null) {
                    preferencesEditor.putBoolean("isFlipLeft", GlConfig.flipLeft).apply();
                }
                if (findSettingFragment() != null) {
                    findSettingFragment().refreshFlipLeftItem(true);
                }
                // Dismisses through the dialog passed in when there is one, otherwise through the
                // field.
                if (base != null) {
                    base.dismiss();
                } else if (flipLeftDialog != null) {
                    flipLeftDialog.dismiss();
                }

                EventBus.getDefault().post(new PrepareStackNextEvent(pendingActions));
            }
        });

        flipLeftDialog.setDialogType(BaseAlertDialog.AlertType.CUSTOM);
        flipLeftDialog.setLayoutView(R.layout.dialog_flip_left);
        flipLeftDialog.show();

    }

    /**
     * Declining turns flip-left off, persists that and moves on to the next queued prompt.
     */
    private void onFlipLeftDeclined() {
        GlConfig.flipLeft = false;
        if (preferencesEditor != null) {
            preferencesEditor.putBoolean("isFlipLeft", false)
                    .apply();
        }
        if (findSettingFragment() != null) {
            findSettingFragment().refreshFlipLeftItem(false);
        }
        if (flipLeftDialog != null)
            flipLeftDialog.dismiss();
        EventBus.getDefault().post(new PrepareStackNextEvent(pendingActions));
    }

    private void applyFilterSelection(FilterItem selectedItem, int position, boolean locked) {
        // Without a filter engine the selection is ignored and currentFilter keeps its old value.
        if (cykikEngine != null) {
            Shader source = cykikEngine.createShader(this, selectedItem.getFilter().getType(),
                    selectedItem.getFilter().getPath(),
                    selectedItem.getStrength(),
                    selectedItem.getFilter().getBlendMode(),
                    selectedItem.getFilter().getParams(), true);

            currentFilter = selectedItem;
            shader = source;
            EventBus.getDefault().post(new FilterSelection(source, selectedItem, position, locked));
        }
    }

    /**
     * A true take uses the muted capture, whose errors reach captureResultObserver; false uses the
     * camera shutter with pictureCallback.
     */
    private void captureAndSave(boolean take) {
        if (take) {
            cameraWorker.captureMuted(this, GlConfig.saveOrientation)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<ImageSet>() {
                        @Override
                        public void onError(Throwable e) {
                            captureResultObserver.onError(e);
                        }

                        @Override
                        public void onSuccess(ImageSet imageSet) {
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }
                    });
        } else {
            cameraWorker.capture(this, pictureCallback)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                            // The newer flow posts FlashHolder and opens the result page as soon
                            // as the shutter starts.
                            if (fastFlash || is533User) {
                                EventBus.getDefault().post(new FlashHolder());
                                if (CameraConfig.isVibrate && !imageCaptureIntent && !videoCaptureIntent) {
                                    showLandingFragment();
                                }
                            }
                            // Three-second timeout; pictureCallback removes it when bytes arrive,
                            // otherwise message 9991 releases the lock.
                            handler.sendEmptyMessageDelayed(9991, 3000L);
                        }

                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onNext(Object value) {
                        }
                    });
        }
    }

    private void createCapturedImage(ImageSet imageSet, boolean back) {
        // Composed with a clone of the shader current at this call; back is true for a finished
        // collage.
        cameraWorker.composeCapturedImage(back, imageSet, shader.clone())
                .subscribe(new SingleObserver<Bitmap>() {
                    // startTime is taken when the shot's observer is built and passed on to the
                    // result page and the save.
                    final long startTime = System.currentTimeMillis();
                    final boolean fromCapture = back;

                    @Override
                    public void onSubscribe(Disposable d) {
                        AppLog.Logger.debug("createCapturedImage onSubscribe");
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        if (bitmap != null && bitmap.isRecycled()) {
                        }
                        AppLog.Logger.debug("createCapturedImage onSuccess");
                        EventBus.getDefault().post(new BitmapHolder(bitmap));

                        // Result pages appear only when enabled and not for capture requests from
                        // other apps; the older flow shows its popup, the newer one fills the page
                        // already open.
                        if (CameraConfig.isVibrate && !imageCaptureIntent && !videoCaptureIntent) {
                            if (!fastFlash && !is533User) {
                                showLandingOld(bitmap, startTime);
                            } else if (findLandingFragment() != null) {
                                findLandingFragment().showPreview(bitmap, startTime);
                            }
                        }

                        // Saving starts after the preview is handed over, on success only.
                        saveImageFromData(imageSet, startTime, fromCapture);
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLog.Logger.error("!! createCapturedImage error : " + e.toString());
                        if (findLandingFragment() != null) {
                            findLandingFragment().showError();
                        }
                    }
                });
    }

    private void showLandingFragment() {
        // Confirm closes the page; send opens the share sheet for the file path the page reports.
        FragmentLanding landingFragment = FragmentLanding.newInstance();
        landingFragment.setListener(new FragmentLanding.LandingListener() {
            @Override
            public void onActionClick(int viewId, String data, String type) {
                if (viewId != R.id.button_confirm) {
                    if (viewId == R.id.button_send) {
                        showShareFragment(Uri.fromFile(new File(data)));
                    }
                } else {
                    detachLandingFragment();
                }
            }

            @Override
            public void onReset() {
                if (foldAlbumFragment != null)
                    foldAlbumFragment.showAlbumType(captureMode.isVideo() ? MediaLoader.MediaFilter.VIDEOS : MediaLoader.MediaFilter.IMAGES);
            }
        });
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_landing, landingFragment, FragmentLanding.TAG)
                .commitNowAllowingStateLoss();
    }

    private void toggleFoldAlbum(boolean show) {
        // Only large layouts have the album panel; the fragment is created on first use, for the
        // current media type.
        if (uiStateViewModel.isLarge()) {
            if (foldAlbumFragment == null) {
                foldAlbumFragment = FoldAlbumFragment.newInstance(
                        captureMode == CaptureMode.VIDEO ? MediaLoader.MediaFilter.VIDEOS : MediaLoader.MediaFilter.IMAGES);
                getSupportFragmentManager().beginTransaction().replace(albumContainer.getId(), foldAlbumFragment).commit();
            }
            if (show) {
                albumContainer.setVisibility(View.VISIBLE);
            } else
                albumContainer.setVisibility(View.GONE);
        }
    }

    private void showLandingOld(Bitmap bitmap, long startTime) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        // The popup is 90% of the screen width for a collage and 66.66% otherwise, with height
        // keeping the bitmap's aspect.
        double screenWidth = HtmlHelper.cachedPoint.x;
        double scale;
        if (!collageLayout.isEmpty()) {
            scale = 0.9;
        } else {
            scale = 0.6666;
        }

        int width = (int) (screenWidth * scale);
        // For example a 1080-wide screen gives width 719, and a 3000×4000 bitmap then gives height
        // 4000×719/3000 = 958.
        int height = (int) ((float) (bitmap.getHeight() * width) / bitmap.getWidth());

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        FragmentLandingOld landingFragment = FragmentLandingOld.newInstance(startTime);
        landingFragment.setPreviewBitmap(scaledBitmap);
        landingFragment.setListener((viewId, data, type) -> {
            switch (viewId) {
                case R.id.footer:
                    detachLandingFragment();
                    break;
                case R.id.button_text_cancel:
                    AppLog.Logger.error("click delete");
                    // Delete is ignored while a save is running, because the file may not exist
                    // yet.
                    if (saveBusy) {
                        return;
                    }
                    detachLandingFragment();
                    cameraWorker.deleteFiles(this, data, type).subscribe(new DeleteImageSubscriber(this));
                    break;
                case R.id.button_confirm:
                    detachLandingFragment();
                    showShareFragment(Uri.fromFile(new File(data)));
                    break;
                case R.id.image_thumbnail:
                    detachLandingFragment();
                    openGallery(true);
                    break;
                default:
                    break;
            }
        });
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_landing, landingFragment, FragmentLandingOld.TAG)
                .commitNowAllowingStateLoss();
        // The popup closes itself after three seconds unless detachLandingOld cancels this timer
        // first.
        landingTimeout = Completable.timer(3L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(() -> detachLandingOld());
    }

    private void onSwitchNavigation(int index) {
        // Only target 300 has an effect: it opens the navigation in the UI fragment.
        if (index == 300 && findCameraUiFragment() != null) {
            findCameraUiFragment().setNavigationOpened(true);
        }
    }

    private void showStickerPanel(boolean animate, boolean enableSound) {
        EventBus.getDefault().post(new FocusHolder(animate));
        FragmentSticker sticker = findStickerFragment();
        // A hidden sticker fragment is reused; white mode is on for every ratio except full
        // screen.
        if (sticker != null && findStickerFragment().isHidden()) {
            findStickerFragment().setWhiteMode(pictureRatio != PictureRatio.PIC_FULL);
            // With the sort view active, not animating, and a premium or default flag, the panel
            // is hidden instead of shown.
            if (findStickerFragment().isSortViewActive() && !animate && (CameraConfig.premiumFlag || CameraConfig.defaultFlag)) {
                findStickerFragment().hide();
            } else
                findStickerFragment().show();
        } else {
            // A new fragment gets the screen size and the last rotation alpha.
            StickerFragment stickerFragment = FragmentSticker.newInstance(pictureRatio != PictureRatio.PIC_FULL, enableSound, stickerAlpha);
            stickerFragment.setContainer(stickerContainer);
            stickerFragment.setSortListener(new SimpleSortListener() {
                @Override
                public void onSortEnd() {
                    super.onSortEnd();
                    EventBus.getDefault().post(new FocusHolder(false));
                    if (findStickerFragment() != null) {
                        findStickerFragment().detachFragment();
                    }
                }

                @Override
                public void onClose() {
                    super.onClose();
                    EventBus.getDefault().post(new FocusHolder(false));
                    if (findStickerFragment() != null) {
                        findStickerFragment().hideFragment();
                    }
                }
            });
            Point screenSize = HtmlHelper.cachedPoint;
            stickerFragment.setSortSize(screenSize.x, screenSize.y);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_sticker, stickerFragment, FragmentSticker.TAG)
                    .commitNowAllowingStateLoss();
        }
    }

    @Override
    protected void onRotationChanged(int orientation, int previousOrientation) {
        super.onRotationChanged(orientation, previousOrientation);
        // The orientation is frozen during a shot, so the saved image keeps the orientation from
        // shutter time.
        if (!captureBusy) {
            savedOrientation = orientation;
            CameraConfig.orientation = orientation;
        }

        EventBus.getDefault().post(new OrientationChangedEvent(orientation, previousOrientation));
    }

    @Override
    public boolean matchesOriginal(final Bitmap bitmap0, final Bitmap bitmap1) {
        // Runs once per collage page on a computation thread and returns true at once, before the
        // work finishes.
        Single.create((SingleEmitter<ImageSet> e) -> {
            AppLog.Logger.debug("onImageCaptureColl");
            // When recycleIfMissing returns false, the single completes with an error.
            if (cameraWorker.recycleIfMissing(bitmap0, bitmap1)) {
                ImageSet imageSet = new ImageSet(bitmap0, bitmap1, null);
                imageSet.enabled = true;
                PreviewLayout previewLayout = cameraWorker.computeCollageRect(collageLayout, previewSizer, collageSize,
                        imageSet.edited.getWidth(), imageSet.edited.getHeight());
                // The first page fixes the surface size for every later page of this collage.
                if (collageSize == null) {
                    collageSize = previewLayout.getSurfaceSize();
                }

                // 拼图第一张时创建整张画布
                if (CameraConfig.photoCount == 0) {
                    syncSaveMode();

                    collageBitmap = Bitmap.createBitmap(previewLayout.getSurfaceSize().x,
                            previewLayout.getSurfaceSize().y, Bitmap.Config.ARGB_8888);
                    collageCanvas = new Canvas(collageBitmap);
                    collageCanvas.drawColor(Color.GRAY);

                    if (CameraConfig.gestureEnabled) {
                        AppLog.Logger.error("Tomo collagueorigin create checkMaxCollSize drawSize" + previewLayout.getSurfaceSize().x + " x " + previewLayout.getSurfaceSize().y);

                        collageOrigBitmap = Bitmap.createBitmap(previewLayout.getSurfaceSize().x,
                                previewLayout.getSurfaceSize().y, Bitmap.Config.ARGB_8888);
                        collageOrigCanvas = new Canvas(collageOrigBitmap);
                        collageOrigCanvas.drawColor(Color.GRAY);
                    }

                    // A preview layer left from an earlier collage is recycled before the new one
                    // is made.
                    if (previewCollageBitmap != null) {
                        previewCollageBitmap.recycle();
                        previewCollageBitmap = null;
                    }

                    previewCollageBitmap = Bitmap.createBitmap(previewLayout.getSurfaceSize().x,
                            previewLayout.getSurfaceSize().y, Bitmap.Config.ARGB_8888);
                    previewCanvas = new Canvas(previewCollageBitmap);
                }

                cameraWorker.drawPreview(imageSet, previewLayout, collageCanvas, collageOrigCanvas);
                // With the sticker sort view active, each page's stickers are drawn into the
                // preview layer at that page's rectangle.
                if (findStickerFragment() != null && findStickerFragment().isSortViewActive()) {
                    Bitmap stickerOnlyBitmap = Bitmap.createBitmap(imageSet.edited.getWidth(),
                            imageSet.edited.getHeight(), Bitmap.Config.ARGB_8888);
                    stickerCanvas = new Canvas(stickerOnlyBitmap);

                    findStickerFragment().drawSortView(stickerCanvas);
                    cameraWorker.drawPreviewBitmap(previewCanvas, stickerOnlyBitmap, previewLayout);
                }
                e.onSuccess(imageSet);
            } else {
                e.onError(null);
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<ImageSet>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        AppLog.Logger.debug("onImageCaptureColl onSubscribe");
                        // collageShotCount counts pages started, including ones that fail later.
                        CameraConfig.collageShotCount++;
                    }

                    @Override
                    public void onSuccess(ImageSet imageSet) {
                        if (cameraView.getCameraHelper().isFrontCamera()
                                && CameraConfig.flashMode != FlashMode.OFF && !flashAvailable) {
                            EventBus.getDefault().post(new MeteringHolder());
                        }

                        AppLog.Logger.debug("onImageCaptureColl onSuccess : " + (imageSet != null));
                        CountedTarget daemon;
                        // With pageCount 4: photoCount 0 is FIRST, 1 and 2 are BETWEEN, 3 is LAST;
                        // with pageCount 1 the only page reports FIRST but is still composed as
                        // the last.
                        if (CameraConfig.photoCount == 0) {
                            daemon = new CountedTarget(SequencePosition.FIRST,
                                    CameraConfig.photoCount, CameraConfig.collageShotCount);
                        } else if (CameraConfig.photoCount == pageCount - 1) {
                            daemon = new CountedTarget(SequencePosition.LAST,
                                    CameraConfig.photoCount, CameraConfig.collageShotCount);
                        } else {
                            daemon = new CountedTarget(SequencePosition.BETWEEN,
                                    CameraConfig.photoCount, CameraConfig.collageShotCount);
                        }
                        EventBus.getDefault().post(daemon);

                        // Page bitmaps are recycled once drawn, since only the collage canvases
                        // keep their pixels.
                        if (imageSet.edited != null && !imageSet.edited.isRecycled()) {
                            imageSet.edited.recycle();
                            imageSet.edited = null;
                        }
                        if (imageSet.original != null && !imageSet.original.isRecycled()) {
                            imageSet.original.recycle();
                            imageSet.original = null;
                        }

                        if (CameraConfig.photoCount == pageCount - 1) {
                            if ((fastFlash || is533User) && CameraConfig.isVibrate
                                    && !imageCaptureIntent && !videoCaptureIntent) {
                                showLandingFragment();
                            }

                            // The three collage layers are combined and handed on as one image
                            // set, with back set to true.
                            ImageSet collImageSet = cameraWorker
                                    .combineCollage(collageOrigBitmap,
                                            collageBitmap, previewCollageBitmap);

                            collImageSet.setFlags(uiStateViewModel.isCompact(), uiStateViewModel.isFlag());

                            createCapturedImage(collImageSet, true);

                            // Counters and surface size reset, so the next shot starts a new
                            // collage.
                            CameraConfig.photoCount = 0;
                            CameraConfig.collageShotCount = 0;
                            collageSize = null;
                        } else {
                            CameraConfig.photoCount++;
                        }
                        captureBusy = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (cameraView.getCameraHelper().isFrontCamera()
                                && CameraConfig.flashMode != FlashMode.OFF && !flashAvailable) {
                            EventBus.getDefault().post(new MeteringHolder());
                        }
                        if (findLandingFragment() != null) {
                            findLandingFragment().showError();
                        }
                        saveBusy = false;
                        captureBusy = false;
                        MemoryLogger.logMemory();
                    }
                });

        return true;

    }

    private void detachLandingFragment() {
        AppLog.Logger.error("Ravi CameraActivity detachLandingFragment");
        // The newer flow removes the result and share pages; the older flow removes its popup.
        if (fastFlash || is533User) {
            if (findLandingFragment() != null) {
                findLandingFragment().remove();
                EventBus.getDefault().post(new EmptyStub());
            }
            if (findShareFragment() != null)
                findShareFragment().remove();
        } else
            detachLandingOld();
    }

    private void detachLandingOld() {
        AppLog.Logger.error("Ravi CameraActivity detachLandingFragment");

        // The auto-dismiss timer is cancelled so it cannot fire after a manual close.
        if (landingTimeout != null && !landingTimeout.isDisposed()) {
            landingTimeout.dispose();
        }

        if (findLandingOldFragment() != null) {
            findLandingOldFragment().remove();
            EventBus.getDefault().post(new EmptyStub());
        }
    }

    private CameraUIFragment findCameraUiFragment() {
        try {
            return (CameraUIFragment) getSupportFragmentManager()
                    .findFragmentByTag(CameraUIFragment.TAG);
        } catch (Exception e) {
            return null;
        }
    }

    private void saveImageFromData(ImageSet imageSet, long startTime, boolean captured) {
        // A capture request without EXTRA_OUTPUT (an empty Uri, or null) is saved as a normal
        // shot, and its gallery row goes back.
        boolean toCallersOutput = imageCaptureIntent && CameraConfig.lastImageUri != null
                && !CameraConfig.lastImageUri.toString().isEmpty();
        cameraWorker.saveCapturedImage(this, handler, startTime, imageSet.original,
                imageSet.edited, captured, CameraConfig.locationEnabled ? CameraConfig.lastLocation : null, previewSizer, imageSet.enabled, toCallersOutput)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<SaveResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        AppLog.Logger.debug("saveImageFromData onSubscribe");
                        saveBusy = true;
                    }

                    @Override
                    public void onSuccess(SaveResult value) {
                        // A capture request from other apps gets RESULT_OK and finishes; the
                        // "output" extra is added only when the result is not pending.
                        if (imageCaptureIntent) {
                            if (value.isPending()) {
                                setResult(RESULT_OK);
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("output", value.getUri());
                                setResult(RESULT_OK, intent);
                            }
                            captureBusy = false;
                            saveBusy = false;
                            MemoryLogger.logMemory();
                            finish();
                        } else {
                            // Normal shots broadcast the SaveResult and send 113, which may clean
                            // up saved bitmaps.
                            EventBus.getDefault().post(value);
                            if (handler != null) {
                                handler.sendEmptyMessage(113);
                            }
                            captureBusy = false;
                            saveBusy = false;
                            // A finished collage tells the UI to reset its page display.
                            if (!collageLayout.isEmpty()) {
                                EventBus.getDefault().post(new CountedTarget(SequencePosition.RESET,
                                        CameraConfig.photoCount, CameraConfig.collageShotCount));
                            }
                        }
                        if (findLandingFragment() != null) {
                            findLandingFragment().showIdle();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        captureBusy = false;
                        saveBusy = false;
                        if (findLandingFragment() != null) {
                            findLandingFragment().showError();
                        } else {
                            EventBus.getDefault().post(
                                    new LabelledFlag(getString(R.string.camera_save_fail), true));
                        }
                        AppLog.Logger.error("!! saveImageFromData error : " + e.toString());
                    }

                });
    }

    public void switchCameraIndex(final boolean front, final boolean toggle) {
        // Works only with more than one camera; the next one comes from the selector.
        if (cameraView != null && cameraView.getCameraHelper().getNumberOfCameras() > 1) {
            final int numberOfCameras = cameraView.getCameraHelper().getNumberOfCameras();
            if (numberOfCameras > 0) {
                int nextCameraId;
                CameraEntry cameraEntry = CameraEntry.createDefault();
                try {
                    cameraEntry = cameraSelector.getNextCamera(cameraView.getCameraHelper().getCameraId(), front, toggle);
                    nextCameraId = Integer.parseInt(cameraEntry.getCameraId());
                } catch (Exception e) {
                    // If the selector fails, the next id wraps around: id 1 with two cameras gives
                    // 0, with the default entry's facing used below.
                    nextCameraId = (cameraView.getCameraHelper().getCameraId() + 1) % numberOfCameras;
                }

                boolean isFront = cameraEntry.isFront();
                if (isFront) {
                    // A collage forces 4:3; otherwise the saved ratio for the new facing is used.
                    pictureRatio = collageLayout.isEmpty() ? PictureRatio.values()[preferences.getInt("frontPicMode",
                            PictureRatio.PIC_4X3.ordinal())] : PictureRatio.PIC_4X3;
                } else {
                    pictureRatio = collageLayout.isEmpty() ? PictureRatio.values()[preferences.getInt("rearPicMode",
                            PictureRatio.PIC_FULL.ordinal())] : PictureRatio.PIC_4X3;
                }

                previewSizer.calculateSize(pictureRatio,
                        uiStateViewModel.isCompact(), uiStateViewModel.isFlag());

                if (preferences != null) {
                    // The new camera id is always saved; the ratio only without a collage.
                    preferences.edit()
                            .putInt("cameraId", nextCameraId)
                            .apply();
                    if (collageLayout.isEmpty()) {
                        preferences.edit()
                                .putInt(isFront ? "frontPicMode" : "rearPicMode", pictureRatio.ordinal())
                                .apply();
                    }
                }
                EventBus.getDefault().post(new RatioChangeHolder(nextCameraId, isFront, pictureRatio));
                selectionViewModel.setRatio(pictureRatio);
            }
        }
    }

    @Override
    public void attachCameraFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        CameraFragment cameraFragment = CameraFragment.newInstance(cameraView, handler, this);
        cameraFragment.setPictureRatio(pictureRatio);
        transaction.replace(R.id.frame_camera, cameraFragment, CameraFragment.TAG)
                .commitNowAllowingStateLoss();
        setupFilterEngine();
        onSwitchNavigation(navigationTarget);
        if (filterViewModel != null) {
            filterViewModel.notifySelected();
        }
    }

    @Override
    public void onFileSaved(String filepath) {
        // Sets result 2001 with the start-failure message and closes the activity.
        setResult(2001, new Intent().putExtra("msg",
                getString(R.string.camera_start_fail)));
        finish();
    }

    /**
     * Receives the silent frame for a single shot; the newer flow posts FlashHolder and opens the
     * result page first.
     */
    @Override
    public boolean matchesPreview(Bitmap previewFrame, Bitmap previewOrig) {
        AppLog.Logger.error("Tomo capture mute - get bitmap data ");

        if (fastFlash || is533User) {
            EventBus.getDefault().post(new FlashHolder());
            if (CameraConfig.isVibrate && !imageCaptureIntent && !videoCaptureIntent) {
                showLandingFragment();
            }
        }

        // Sticker overlay, check and crop to the current ratio run on a computation thread; the
        // result goes to captureResultObserver.
        Single.create((SingleEmitter<ImageSet> e) -> {
            Bitmap stickerOnlyBitmap = null;
            if (findStickerFragment() != null && findStickerFragment().isSortViewActive()) {
                stickerOnlyBitmap = captureStickerPreview();
            }

            if (cameraWorker.recycleIfMissing(previewFrame, previewOrig)) {
                ImageSet fullImageSet = new ImageSet(previewFrame, previewOrig, stickerOnlyBitmap);
                fullImageSet.enabled = true;
                e.onSuccess(cameraWorker.cropToAspect(pictureRatio, fullImageSet, stickerOnlyBitmap));
            } else {
                e.onError(null);
            }

        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(captureResultObserver);

        return true;
    }

    private Bitmap captureStickerBitmap() {
        if (findStickerFragment() == null)
            return null;
        // Screen height plus bottom margin over screen width; for example 1920 + 0 over 1080 is
        // about 1.78.
        float ratio = (float) (HtmlHelper.cachedPoint.y + CameraConfig.bottomMarginPx) / HtmlHelper.cachedPoint.x;

        Bitmap stickerOnlyBitmap;
        previewSizer.getWidth();

        int canvasWidth = HtmlHelper.cachedPoint.x;

        // 1:1 draws on a canvas scaled by computeRatio and crops from the preview top; 4:3 crops
        // from the top to the smaller of preview and canvas height; other ratios keep the whole
        // canvas.
        if (pictureRatio == PictureRatio.PIC_1X1) {
            Bitmap fullBitmap = Bitmap.createBitmap((int) (previewSizer.getWidth() * CameraImageUtils.computeRatio(pictureRatio)),
                    (int) (previewSizer.getWidth() * ratio * CameraImageUtils.computeRatio(pictureRatio)),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(fullBitmap);
            findStickerFragment().drawSortView(canvas);
            stickerOnlyBitmap = Bitmap.createBitmap(fullBitmap, 0, previewSizer.getRect().top,
                    previewSizer.getWidth(),
                    previewSizer.getHeight());
        } else if (pictureRatio == PictureRatio.PIC_4X3) {
            Bitmap fullBitmap = Bitmap.createBitmap(previewSizer.getWidth(),
                    (int) (previewSizer.getWidth() * ratio),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(fullBitmap);
            findStickerFragment().drawSortView(canvas);
            int realHeight = previewSizer.getHeight() > fullBitmap.getHeight() ?
                    fullBitmap.getHeight() : previewSizer.getHeight();
            stickerOnlyBitmap = Bitmap.createBitmap(fullBitmap,
                    0,
                    0,
                    previewSizer.getWidth(),
                    realHeight);
        } else {
            stickerOnlyBitmap = Bitmap.createBitmap(previewSizer.getWidth(),
                    (int) (previewSizer.getWidth() * ratio),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(stickerOnlyBitmap);
            findStickerFragment().drawSortView(canvas);
        }
        return stickerOnlyBitmap;
    }

    private Bitmap captureStickerPreview() {
        Bitmap stickerBitmap;
        if (findStickerFragment() != null) {
            // The screen size is refreshed first, because the overlay is drawn at full screen size
            // and then cropped to the preview rectangle.
            DisplayHelper.getInstance(this).initScreenSize();

            Point screenSize = HtmlHelper.cachedPoint;
            stickerBitmap = Bitmap.createBitmap(screenSize.x,
                    screenSize.y,
                    Bitmap.Config.ARGB_8888);

            Canvas stickerCanvas = new Canvas(stickerBitmap);
            findStickerFragment().drawSortView(stickerCanvas);

            if (pictureRatio == PictureRatio.PIC_1X1) {
                // For 1:1 the crop happens only when previewOffsetX plus the preview height fits
                // inside the bitmap.
                if (((int) CameraConfig.previewOffsetX + previewSizer.getHeight()) <= stickerBitmap.getHeight()) {
                    // In flag layout the crop starts at x 0 instead of the preview's left edge.
                    if (uiStateViewModel.isFlag()) {
                        stickerBitmap = Bitmap.createBitmap(stickerBitmap, 0, previewSizer.getRect().top,
                                previewSizer.getWidth(),
                                previewSizer.getHeight());
                    } else {
                        stickerBitmap = Bitmap.createBitmap(stickerBitmap, previewSizer.getRect().left, previewSizer.getRect().top,
                                previewSizer.getWidth(),
                                previewSizer.getHeight());
                    }
                }
            } else if (stickerBitmap.getHeight() >= previewSizer.getHeight()) {
                if (uiStateViewModel.isFlag()) {
                    stickerBitmap = Bitmap.createBitmap(stickerBitmap, 0, 0,
                            previewSizer.getWidth(),
                            previewSizer.getHeight());
                } else {
                    stickerBitmap = Bitmap.createBitmap(stickerBitmap, previewSizer.getRect().left, previewSizer.getRect().top,
                            previewSizer.getWidth(),
                            previewSizer.getHeight());
                }
            } else {
                try {
                    if (stickerBitmap == null || previewSizer == null) {
                    }
                } catch (Exception ignored) {
                }
            }
        } else {
            stickerBitmap = null;
        }
        return stickerBitmap;
    }

    /**
     * Despite the name, it closes an open result page or otherwise takes a photo once storage
     * permission (code 11) is granted.
     */
    @Override
    public void onStickerToggle() {
        if (captureBusy) {
            return;
        }
        // Ignored while settings are open, first-run prompts are queued or a delayed front-flash
        // capture is pending.
        if (findSettingFragment() != null || (pendingActions != null && !pendingActions.isEmpty())
                || (delayedCapture != null && !delayedCapture.isDisposed())) {
            return;
        }
        if (findLandingFragment() != null) {
            findLandingFragment().remove();
        } else if (findLandingOldFragment() != null) {
            findLandingOldFragment().remove();
        } else if (checkPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11) ==
                JPActivity.PermissionState.ALL_GRANTED) {
            takePhotoOrStart();
        }
    }

    /**
     * Like the other lookups below, a lookup or cast failure returns null.
     */
    private FragmentSticker findStickerFragment() {
        try {
            return (FragmentSticker) getSupportFragmentManager()
                    .findFragmentByTag(FragmentSticker.TAG);
        } catch (Exception e) {
            return null;
        }
    }

    private FragmentSetting findSettingFragment() {
        try {
            return (FragmentSetting) getSupportFragmentManager()
                    .findFragmentByTag(FragmentSetting.TAG);
        } catch (Exception e) {
            return null;
        }
    }

    private FragmentLanding findLandingFragment() {
        try {
            return (FragmentLanding) getSupportFragmentManager()
                    .findFragmentByTag(FragmentLanding.TAG);
        } catch (Exception e) {
            return null;
        }
    }

    private FragmentLandingOld findLandingOldFragment() {
        try {
            return (FragmentLandingOld) getSupportFragmentManager()
                    .findFragmentByTag(FragmentLandingOld.TAG);
        } catch (Exception e) {
            return null;
        }
    }

    private ShareFragment findShareFragment() {
        try {
            return (ShareFragment) getSupportFragmentManager().findFragmentByTag(ShareFragment.TAG);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The chosen share target closes the result page and shares the file.
     */
    private void showShareFragment(Uri data) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_share, ShareFragment.newInstance(new ShareFragment.ShareListener() {
                    @Override
                    public void onShareSelected(LabeledDrawable icon) {
                        detachLandingFragment();
                        try {
                            EventTracker.getInstance(CameraActivity.this).trackDetail("Share_Clcik", "Share", "Click", "Camera");
                        } catch (Exception e) {
                            AppLog.Logger.error("sendFirebaseAnalytics error");
                        }
                        shareTo(icon.getLabel(), data);
                    }
                }), ShareFragment.TAG)
                .commitNowAllowingStateLoss();
    }

    private void shareTo(String pkg, Uri data) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // A label of "..." leaves the target app open; any other label is used as the package
        // name.
        if (!pkg.equals("..."))
            intent.setPackage(pkg);
        intent.putExtra(Intent.EXTRA_STREAM, data.toString().contains("content://") ? data : CameraImageUtils.resolveShareUri(this, data));

        try {
            startActivity(intent);
        } catch (Exception e) {
            Intent i;
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + pkg));
            startActivity(i);
            e.printStackTrace();
        }
    }

    /**
     * Front and rear ids alternate; for example front [1] and back [0, 2] give 1, 0, 2, with each
     * facing's default camera flagged.
     */
    private ArrayList<CameraEntry> buildCameraList() {
        CameraListProvider cameraListProvider = new CameraListProvider();
        ArrayList<String> frontCameras = cameraListProvider.getCameraIds(this, true);
        ArrayList<String> backCameras = cameraListProvider.getCameraIds(this, false);

        String frontCameraName = cameraListProvider.getDefaultCamera(this, frontCameras);
        String rearCameraName = cameraListProvider.getDefaultCamera(this, backCameras);

        ArrayList<CameraEntry> list = new ArrayList<>();
        boolean b = true;
        int idx = 0;
        // 前后摄像头交替加入列表
        while (b) {
            b = false;
            if (frontCameras.size() > idx) {
                String entry = frontCameras.get(idx);
                list.add(new CameraEntry(entry, true, frontCameraName.equals(entry)));
                b = true;
            }
            if (backCameras.size() > idx) {
                String entry = backCameras.get(idx);
                list.add(new CameraEntry(entry, false, rearCameraName.equals(entry)));
                b = true;
            }
            ++idx;
        }

        return list;
    }

}
