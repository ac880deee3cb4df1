/*
 * Runs the camera preview screen: it creates and lays out the preview view, sets up the legacy
 * Camera's focus, preview and picture sizes, and routes capture, recording and focus events to the
 * camera and to the VideoCollageRecorder singleton. The lifecycle sets the order of work: init
 * builds the preview and the subscriptions that live until onDestroy, onStart subscribes to UI
 * events until onStop, onResume opens the camera and onPause releases it, and a CameraOpenEvent
 * then runs setupCameraParameters and starts the preview. Camera and recorder feedback arrives as
 * Message codes through the shared WeakHandler or as MessageHolder events, and handleMessage
 * dispatches it. When a frame level above zero is set, every second preview frame goes through a
 * native point detector, and the normalized points feed the beauty filter.
 */
package com.zenvilin.album.camera.camera;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalFragment;
import com.zenvilin.album.camera.camera.state.CameraSelectionViewModel;
import com.zenvilin.album.camera.camera.state.CameraUiStateViewModel;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.filter.CykikFilterEngine;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.ui.GuideOverlayView;
import com.zenvilin.album.camera.util.AppUtil;
import com.zenvilin.android.engine.base.BaseConfig;
import com.zenvilin.android.engine.base.gl.DeviceUtil;
import com.zenvilin.android.engine.base.gl.FileUtil;
import com.zenvilin.android.engine.filter.BaseFilter;
import com.zenvilin.android.engine.filter.SparkleFilter;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.android.engine.filter.ShaderFilter;
import com.zenvilin.android.engine.timer.FpsCallback;
import com.zenvilin.android.engine.gl.GlConfig;
import com.zenvilin.android.engine.video.VideoCollageRecorder;
import com.zenvilin.android.engine.view.CameraPreview;
import com.zenvilin.android.engine.view.CameraView;
import com.zenvilin.android.engine.view.CameraView2;
import com.zenvilin.android.engine.view.ImageRenderer.SourceType;
import com.zenvilin.base.JPApplication;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.WeakHandler;


import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Implements the CaptureCallback hooks (onCameraReady, onShutterPressed, onCaptureStarted,
 * onFocusLocked, onPhotoCaptured, isBusy), which share the videoRecording, recordingStopping and
 * previewAvailable flags with the message handler below.
 */
public class CameraFragment extends NaturalFragment implements CaptureCallback {
    public static String TAG = CameraFragment.class.getSimpleName();
    private ConstraintLayout rootLayout;
    private CameraCallbacks listener;
    private Space topSpace;
    private Space bottomSpace;
    private TextView statusText;
    private GuideOverlayView guideOverlay;
    private CameraSelectionViewModel ratioViewModel;
    private CameraUiStateViewModel layoutViewModel;

    /**
     * Set by updateLayoutForFront and updateLayoutForBack, then applied by adjustSurfaceLayout as
     * the width and height of the preview and the guide overlay.
     */
    private int layoutHeight;
    private int layoutWidth;
    private PictureRatio pictureRatio = PictureRatio.PIC_4X3;
    /**
     * Computed in adjustSurfaceLayout from the screen width and the picture ratio, and rounded up
     * to an even number.
     */
    private int surfaceHeight;
    private int surfaceWidth;
    /**
     * Blocks startPictureCapture from running twice; it is set there and cleared one second after
     * the next frame-available event.
     */
    private boolean captureBusy;
    /**
     * Counts FPS callbacks that reported 0 while in video mode; it is only logged.
     */
    private int fps0Count;
    /**
     * Post-incremented by the FPS callback, so storage is checked on callbacks 0, 5, 10 and so on.
     */
    private int frameCount;
    private String remainingStorage;
    private WeakHandler uiHandler;
    private View fadeView;
    private View overlayView;

    private Camera.Size pictureSize;
    /**
     * Starts true so the first onResume opens the camera; releaseCamera sets it again, and
     * openCameraIfNeeded clears it.
     */
    private boolean cameraOpenPending = true;
    /**
     * True between the frame-available message (807) and the surface-destroyed message (5860);
     * onPhotoCaptured does nothing while it is false.
     */
    private boolean previewAvailable;
    private CaptureMode captureMode = CaptureMode.PICTURE;
    private CameraView2 previewView;
    private OrientationSensorController orientationSensor;
    private CameraView cameraController;
    private CompositeDisposable startSubscriptions = new CompositeDisposable();
    private CompositeDisposable createSubscriptions = new CompositeDisposable();

    /**
     * The last frame level passed through setLevel, stored as an int; openCameraIfNeeded applies
     * it again on every resume.
     */
    private int level;
    private boolean videoRecording;

    /**
     * True only when mirroring is supported and the camera is not the front one;
     * setupCameraParameters then resets the zoom to 0.
     */
    private boolean mirrored;
    /**
     * Set by onShutterPressed and cleared by message 5883, so a second shutter press before that
     * message is ignored.
     */
    private boolean recordingStopping;
    /**
     * Guard that keeps updatePictureSize from running again while it is already running.
     */
    private boolean pictureSizeUpdating;
    /**
     * Set by applyFrameLevel when the level is above zero; it decides whether the preview callback
     * is attached and whether frames are analysed.
     */
    private boolean previewCallbackEnabled;
    private CykikFilterEngine beautyFilter;

    /**
     * A bitmap and orientation passed to onPhotoCaptured while the camera was not previewing;
     * onFrameAvailable passes them to onPhotoCaptured again once frames flow.
     */
    private boolean hasPendingBitmap;
    private Bitmap pendingBitmap;
    private int pendingBitmapValue;
    /**
     * Starts true and is true again from onPause until onResume; a CameraOpenEvent that arrives
     * while it is true stops the camera instead of configuring it.
     */
    private boolean paused = true;
    private boolean videoCaptureIntent;
    private boolean captureCooldown;
    /**
     * While it is non-null, changeRatio keeps the current pictureRatio instead of taking the
     * requested one.
     */
    private PictureRatio ratioOverride;
    /**
     * Each orientation change switches detection off and resets focus 100 ms later; detection is
     * switched back on only after a successful autofocus, so one refocus follows each movement.
     */
    private OrientationSensorController.OnOrientationChangedListener sensorListener =
            new OrientationSensorController.OnOrientationChangedListener() {
                @Override
                public void onOrientationChanged() {
                    if (orientationSensor != null)
                        orientationSensor.disableDetection();

                    scheduleFocusModeInit(100);
                }
            };

    /**
     * Reused for every analysed frame: cleared, then filled with normalized points and handed to
     * the beauty filter.
     */
    ArrayList<PointF> facePoints = new ArrayList<>();
    /**
     * Detection thresholds passed to the native call for the front and back camera; on one matched
     * device model the front value is lowered to 400 and stays there.
     */
    private int frontThreshold = 500;
    private int backThreshold = 600;
    /**
     * Set in applyFrameLevel from the level and rounded down to an even number; it is 0 while
     * analysis is off.
     */
    private int frameSize;
    private int[] pointBuffer;
    private boolean frameSizeSet;
    private int[] pixelBuffer;
    private int frameCounter;
    /**
     * Runs on each preview frame while analysis is enabled: it skips odd frames, converts the
     * frame natively, maps the returned pixel pairs to rotated 0..1 coordinates and gives them to
     * the beauty filter together with the view's aspect ratio.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (data == null) return;

            if (previewCallbackEnabled) {
                // No analysis until the GL maximum texture size is known, because the face buffer
                // size is derived from it.
                if (GlConfig.maxTextureSize <= 0) return;
                if (cameraController == null) return;
                if (cameraController.getCameraHelper() == null) return;

                // Only every second frame is analysed
                frameCounter++;
                // frameCounter is incremented before the test, so frames 2, 4, 6 are analysed and
                // frames 1, 3, 5 return here.
                if (frameCounter % 2 != 0) return;

                Camera.Size previewSize = cameraController.getCameraHelper().getPreviewSize();
                if (previewSize == null) return;

                try {
                    int nMax = SparkleFilter.faceBufferSize;
                    // The buffer is reallocated only when SparkleFilter.faceBufferSize changes,
                    // which applyFrameLevel sets once.
                    if (pointBuffer == null ||
                            pointBuffer.length != nMax) {
                        pointBuffer = new int[nMax];
                    }

                    // Slots the native call leaves alone stay at -1, and the pair loop below skips
                    // them.
                    for (int i = 0; i < pointBuffer.length; i++) {
                        pointBuffer[i] = -1;
                    }

                    boolean bFront = cameraController != null && cameraController.getCameraHelper() != null
                            && cameraController.getCameraHelper().isFrontCamera();

                    // On one device model that matches this test, the front-camera threshold is
                    // lowered to 400 for the rest of the fragment's life.
                    if (!Build.MODEL.contains("NXT-DL00") && !Build.MODEL.contains("J111F")
                            && Build.MODEL.contains("TG-L800S")) {
                        frontThreshold = 400;
                    }

                    // The native call takes the raw frame bytes and the preview's width and
                    // height, along with frameSize and the threshold for the current facing.
                    ImageNativeLibrary.nv21ToRgbaNeon(data, previewSize.width, previewSize.height, pixelBuffer, pointBuffer,
                            frameSize, bFront ? frontThreshold : backThreshold);
                    facePoints.clear();
                    // The native call fills x/y pairs; map them to normalized, rotated preview coordinates
                    for (int i = 0; i < pointBuffer.length; i += 2) {
                        if (pointBuffer[i] > -1 && pointBuffer[i + 1] > -1) {
                            // Pixel coordinates become fractions of the preview size; with a
                            // 640-pixel-wide preview, x = 384 gives 0.6, which is flipped to xTrue
                            // = 0.4.
                            float x = (float) pointBuffer[i] / (float) previewSize.width, y = (float) pointBuffer[i + 1] / (float) previewSize.height;

                            float xTrue = 1.f - x;

                            float currentCameraZoom = previewView.getScaleX();
                            // For 1:1 the horizontal distance from the centre is stretched by
                            // preview width over view height; width 1280 and view height 1080 give
                            // about 1.185, so xTrue 0.4 becomes 0.5 - 0.1 * 1.185, about 0.381.
                            if (pictureRatio == PictureRatio.PIC_1X1) {
                                float squareRadio = previewSize.width / (float) previewView.getHeight();

                                if (squareRadio > 1.f) {
                                    if (xTrue > 0.5f) {
                                        float sy = (xTrue - 0.5f) * squareRadio;
                                        xTrue = 0.5f + sy;
                                    } else {
                                        float sy = (0.5f - xTrue) * squareRadio;
                                        xTrue = 0.5f - sy;
                                    }
                                }
                            } else if (currentCameraZoom > 1.f) {
                                if (xTrue > 0.5f) {
                                    float sy = (xTrue - 0.5f) / currentCameraZoom;
                                    xTrue = 0.5f + sy;
                                } else {
                                    float sy = (0.5f - xTrue) / currentCameraZoom;
                                    xTrue = 0.5f - sy;
                                }
                            }

                            // The axes are swapped for the rotated preview: the new x is 1 - y (y
                            // = 0.25 gives 0.75), and the new y is xTrue, mirrored for the front
                            // camera.
                            facePoints.add(new PointF(1.f - y, bFront ? (1.f - xTrue) : xTrue));
                        }
                    }

                    if (beautyFilter != null)
                        beautyFilter.setShaderParameters(previewView.getWidth() / (float) previewView.getHeight(), facePoints);
                } catch (Exception e) {
                    // A failure drops only this frame's points; the next frame that passes the
                    // checks tries again.
                    e.printStackTrace();
                }
            }
        }
    };

    private boolean focusing = false;

    /**
     * Runs when a focus attempt ends. It cancels the pending focus-cancel message and clears
     * focusing, then picks the next step: after success it re-arms orientation detection, or, with
     * no registered sensor, schedules the focus-mode reset in 5 s; after failure it schedules the
     * reset in 3 s.
     */
    protected Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        @TargetApi(14)
        public void onAutoFocus(boolean success, Camera camera) {
            // Removes the timeout that would otherwise cancel focus 2 s after it started.
            if (uiHandler != null)
                uiHandler.removeMessages(5862);

            focusing = false;
            if (success) {
                if (orientationSensor != null && orientationSensor.isRegistered()) {
                    // Re-arming detection lets the next device movement trigger sensorListener,
                    // which resets focus mode 100 ms later.
                    orientationSensor.resetDetector();
                    orientationSensor.enableDetection();
                } else {
                    scheduleFocusModeInit(5000);
                }
            } else {
                scheduleFocusModeInit(3000);
            }

            // Runs after the rescheduling above, so the focus-fail notice and the HDR callback
            // come after the timers are set.
            handleFocusResult(success, camera);
        }
    };

    /**
     * Posted by onFocusKey with a 250 ms delay; it focuses on the centre of the preview view and
     * arms the 2 s focus timeout.
     */
    protected Runnable delayedFocusTask = new Runnable() {
        @Override
        public void run() {
            Camera camera = cameraController.getCameraHelper().getCamera();

            if (camera != null) {
                // Set before the autofocus call so onFocusKey and focusAt ignore new requests
                // until the callback or the timeout clears it.
                focusing = true;
                float px = (float) previewView.getWidth() / 2;
                float py = (float) previewView.getHeight() / 2;

                try {
                    // Any focus still running is cancelled before the new area is set, and setting
                    // the area also writes the focus mode.
                    camera.cancelAutoFocus();
                    setAutoFocusArea(camera, (int) px, (int) py, 100, false,
                            new Point(previewView.getWidth(), previewView.getHeight()));
                    camera.autoFocus(autoFocusCallback);
                    scheduleFocusCancel((int) px, (int) py, 2000);
                } catch (Exception e) {
                    try {
                        // If setting up the focus fails, cancelling is tried once more and any
                        // error from that is ignored.
                        camera.cancelAutoFocus();
                    } catch (RuntimeException e1) {
                    }
                }
            }
        }
    };

    /**
     * Fills in the listener, camera controller and handler before the fragment is attached; init
     * later uses the controller and handler without checking them for null.
     */
    public static CameraFragment newInstance(CameraView cameraController, WeakHandler handler,
                                             CameraCallbacks callbacks) {
        CameraFragment fragment = new CameraFragment();
        fragment.setListener(callbacks);
        fragment.setCameraController(cameraController);
        fragment.setHandler(handler);
        return fragment;
    }

    /**
     * Handles codes from the camera view, the recorder and this fragment's own timers; it receives
     * them from MessageHolder events subscribed in init. Each case checks its own preconditions,
     * and unknown codes are ignored.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 807:
                AppLog.Logger.info("FRAME_AVAILABLE");
                previewAvailable = true;
                // previewAvailable is set first because onFrameAvailable may pass a pending bitmap
                // to onPhotoCaptured, which returns early while it is false.
                onFrameAvailable();
                break;

            case 5858:
                AppLog.Logger.info("SURFACE_CREATED");
                break;

            case 5883:
                // Ends the guard set by onShutterPressed, so the next shutter press is handled.
                recordingStopping = false;
                if (captureCooldown) {
                    // captureCooldown is released 200 ms later rather than at once.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            captureCooldown = false;
                        }
                    }, 200);
                }
                break;

            case 5885:
                // For a video capture intent, the saved Uri (or the caller's EXTRA_OUTPUT, which gets
                // a copy of the clip) is returned to the caller, which then finishes. onNext always
                // ends in onComplete, or in onError if handing off the result throws.
                VideoCollageRecorder.getInstance().exportVideo(previewView, uiHandler, getContext().getContentResolver(), new Observer<Uri>() {
                    @Override
                    public void onNext(Uri aReturn) {
                        try {
                            if (videoCaptureIntent) {
                                // Uri.EMPTY means there is no exported clip, and the activity is
                                // then finished without a result.
                                if (!Uri.EMPTY.equals(aReturn) && getActivity() != null) {
                                    Uri output = CameraConfig.lastImageUri;
                                    // No EXTRA_OUTPUT is an empty Uri, or null.
                                    if (output != null && !output.toString().isEmpty()) {
                                        ContentResolver resolver = getActivity().getContentResolver();
                                        // Both streams are closed by try-with-resources even if
                                        // the copy fails; the exception then reaches the catch
                                        // below and is reported through onError.
                                        try (InputStream in = resolver.openInputStream(aReturn);
                                             OutputStream out = resolver.openOutputStream(output)) {
                                            ImageSaver.copy(in, out);
                                        }
                                        // After copying, the caller gets back its own output Uri
                                        // instead of the recorder's.
                                        aReturn = output;
                                    }
                                    Intent intent = new Intent();
                                    intent.setData(aReturn);
                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                }

                                if (getActivity() != null)
                                    getActivity().finish();
                            }
                            // onComplete is called by hand, since the observer is handed to
                            // exportVideo and only onNext is shown calling it here.
                            onComplete();
                        } catch (Exception e) {
                            onError(e);
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (listener != null)
                            listener.onFlashChanged(false);
                    }

                    @Override
                    public void onError(Throwable aThrowable) {
                        if (listener != null)
                            listener.onFlashChanged(true);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                }, HtmlHelper.cachedPoint.x, CameraConfig.locationEnabled ? CameraConfig.lastLocation : null);
                break;

            case 6030:
                VideoCollageRecorder.getInstance().getDebugInfo();
                break;

            case 5880:
                // Cases 5880 to 5891 only tint statusText; the Red and Magenta helpers turn the
                // tint on, or back to transparent.
                setIndicatorRed(true);
                break;

            case 5881:
                setIndicatorRed(false);
                break;

            case 5890:
                setIndicatorMagenta(true);
                break;

            case 5891:
                setIndicatorMagenta(false);
                break;

            case 6040:
                if (statusText != null)
                    statusText.setBackgroundColor(Color.YELLOW);
                break;

            case 6041:
                if (statusText != null)
                    statusText.setBackgroundColor(Color.RED);
                break;

            case 5860:
                if (getActivity() != null && getActivity().getApplication() != null
                        && getActivity().getApplication() instanceof JPApplication) {
                    AppLog.Logger.info("SURFACE_DESTROYED - app status : "
                            + ((JPApplication) getActivity().getApplication()).getAppState()
                            + " from " + getActivity().getLocalClassName());
                }
                // Once this is false, onPhotoCaptured returns early until the next frame-available
                // message.
                previewAvailable = false;
                break;

            case 5861: {
                // Clear focus/metering areas and go back to the continuous focus mode
                CameraPreview controller = cameraController;
                // Each precondition ends the reset quietly: no controller or camera, not
                // previewing, or a preview view that reports isReady().
                if (controller == null || controller.getCameraHelper() == null)
                    break;

                Camera camera = cameraController.getCameraHelper().getCamera();
                if (camera == null)
                    break;

                if (cameraController != null && !cameraController.isPreviewing())
                    break;

                if (previewView != null && previewView.isReady())
                    break;

                try {
                    List<String> supportedFocusModes = camera.getParameters()
                            .getSupportedFocusModes();
                    // Areas are cleared only when the camera supports at least one, and the focus
                    // mode is written only when getFocusMode's choice is among the supported
                    // modes.
                    if (supportedFocusModes != null) {
                        Camera.Parameters parameters = camera.getParameters();
                        if (parameters != null) {
                            if (parameters.getMaxNumFocusAreas() > 0) {
                                parameters.setFocusAreas(null);
                                parameters.setFocusAreas(null);
                            }
                            if (parameters.getMaxNumMeteringAreas() > 0) {
                                parameters.setMeteringAreas(null);
                            }
                        }
                        // If that mode is unsupported, the cleared areas are never written back,
                        // because setParameters runs only inside this branch.
                        if (supportedFocusModes.contains(getFocusMode())) {
                            parameters.setFocusMode(getFocusMode());
                            AppLog.Logger.debugWithTag("Robin", "setFocusMode : Continuous-picture");
                            AppLog.Logger.info("initializeFocusMode FOCUS_MODE_CONTINUOUS_PICTURE");
                            // Cancelling the running autofocus before setParameters stops a
                            // triggered focus from holding the lens.
                            camera.cancelAutoFocus();
                            camera.setParameters(parameters);
                        }
                    }
                } catch (RuntimeException e) {
                    // A RuntimeException from the camera during the reset is logged, and the reset
                    // is skipped.
                    AppLog.Logger.info("initializeFocusMode : " + e.toString());
                }
                break;
            }

            case 5862: {
                // Focusing took too long: cancel it
                CameraPreview controller = cameraController;
                if (controller == null || controller.getCameraHelper() == null
                        || cameraController.getCameraHelper().getCamera() == null)
                    break;

                if (cameraController != null && !cameraController.isPreviewing())
                    break;

                // If focus already finished, the callback cleared focusing, and there is nothing
                // to cancel.
                if ((previewView != null && previewView.isReady()) || !focusing)
                    break;

                if (uiHandler != null)
                    uiHandler.removeMessages(5861);

                try {
                    // focusing is cleared before cancelAutoFocus, so even if the call throws, new
                    // focus requests are accepted again.
                    focusing = false;
                    cameraController.getCameraHelper().getCamera().cancelAutoFocus();
                } catch (RuntimeException e) {
                    AppLog.Logger.info("CANCEL_FOCUSING fail e : " + e.toString());
                }
                break;
            }

            case 5863:
                MemoryLogger.logMemory();
                break;

            case 6050:
                // Posts the message string carried in msg.obj as a LabelledFlag, then, if a
                // recording is being displayed, calls stopRecording, which cancels the recorder.
                EventBus.getDefault().post(new LabelledFlag((String) msg.obj, true));
                if (previewView != null && previewView.isDisplaying() && cameraController != null && cameraController.isPreviewing()) {
                    stopRecording();
                }
                break;

            case 6051:
                // Sent by the FPS callback when free space is below the recorder's minimum; while
                // previewing and displaying, the recording is closed through startRecording, which
                // calls the recorder's finish.
                EventBus.getDefault().post(new LabelledFlag(getString(R.string.error_insufficient_free_space), true));
                if (previewView != null && previewView.isDisplaying() && cameraController != null && cameraController.isPreviewing()) {
                    startRecording();
                }
                break;

            case 6052:
                // Sent by the FPS callback when the output folder reaches the recorder's maximum
                // size; the recording is closed the same way as on low space.
                EventBus.getDefault().post(new LabelledFlag(getString(R.string.warning_maxsize_exceeded), true));
                if (previewView != null && previewView.isDisplaying() && cameraController != null && cameraController.isPreviewing()) {
                    startRecording();
                }
                break;

            case 6053:
                EventBus.getDefault().post(new LabelledFlag(getString(R.string.camera_video_error), true));
                if (previewView != null && previewView.isDisplaying() && cameraController != null && cameraController.isPreviewing()) {
                    startRecording();
                }
                break;

            default:
                break;
        }
    }

    private void logCameraFailure(String error) {
        AppLog.Logger.info("Camera Failed : " + error);
    }

    /**
     * Sends the HDR hook only; with HDR off a finished focus produces no callback.
     */
    private void notifyFocusFinished() {
        if (CameraConfig.isHdr) {
            if (listener != null)
                listener.onPhotoTaken();
        }
    }

    /**
     * Runs when frames start to flow: the cover fades out, the capture lock is released 1 s later,
     * the analysis callback is attached again if enabled, and a capture that arrived while the
     * camera was stopped is run now.
     */
    private void onFrameAvailable() {
        fadeOverlay(false);

        // The 1 s delay keeps startPictureCapture from firing again straight after the preview
        // comes back.
        uiHandler.postDelayed(() -> captureBusy = false, 1000);

        if (previewCallbackEnabled) {
            if (cameraController != null && cameraController.isPreviewing())
                previewView.setPreviewCallback(previewCallback);
        }

        if (hasPendingBitmap) {
            // The flag is cleared before the call, so if onPhotoCaptured stores the bitmap again,
            // it stays pending and is not dropped.
            hasPendingBitmap = false;
            onPhotoCaptured(pendingBitmap, pendingBitmapValue);
        }
    }

    @Override
    public void onResume() {
        // paused is cleared before the camera opens, so the CameraOpenEvent handler in init
        // configures the camera rather than stopping it.
        paused = false;
        super.onResume();
        openCameraIfNeeded();
        startOrientationListening();
    }

    /**
     * The front camera reads "newBeautyLevel", defaulting to 0 when onlyFrontBeauty is set and
     * to beauty_level otherwise. The back camera reads "newBeautyLevelBack". The level is clamped to
     * 0..1 before it reaches the filter. front is the facing of the camera being opened, as the one
     * still open is the one being left.
     */
    private void applyBeautyLevel(boolean front) {
        int i = getPref().getInt("beauty_level", 2);
        boolean m = getPref().getBoolean("onlyFrontBeauty", true);

        int beautyLevel;
        if (front) {
            beautyLevel = getPref().getInt("newBeautyLevel", m ? 0 : i);
            beautyFilter.setBeautyLevel(AppUtil.range(beautyLevel, 0.0F, 1.0F));
        } else {
            beautyLevel = getPref().getInt("newBeautyLevelBack", i);
            beautyFilter.setBeautyLevel(AppUtil.range(beautyLevel, 0.0F, 1.0F));
        }

        // The event carries the stored int level, not the 0..1 value sent to the filter.
        EventBus.getDefault().post(new BeautyLevelChangedEvent(beautyLevel));
    }

    /**
     * Stops the camera and restores the state that openCameraIfNeeded needs: the pending flag is
     * set, a displayed video recording is closed through onFocusLocked, the cover is shown, and
     * frame analysis is switched off without overwriting the stored level.
     */
    private void releaseCamera() {
        cameraOpenPending = true;

        if (isBusy())
            onFocusLocked();

        if (cameraController != null) {
            cameraController.onStop();
            cameraController.setStopFlag(true);
        }

        fadeOverlay(true);
        // updateState is false so that level keeps its value and openCameraIfNeeded can apply it
        // again.
        applyFrameLevel(0.0, false);
    }

    /**
     * Posts a focus-fail notice only for the back camera when it failed and has no
     * continuous-picture mode; notifyFocusFinished runs whatever the outcome.
     */
    private void handleFocusResult(boolean success, Camera camera) {
        try {
            if (!success && camera != null && camera.getParameters() != null
                    && !camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                    && cameraController != null && !cameraController.getCameraHelper().isFrontCamera()) {
                EventBus.getDefault().post(new LabelledFlag(getString(R.string.focus_fail), true));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyFocusFinished();
    }

    @SuppressLint("NewApi")
    private void setupCameraParameters() {
        CameraPreview controller = cameraController;
        if (controller == null)
            return;
        else if (controller.getCameraHelper() == null)
            return;
        else if (cameraController.getCameraHelper().getCamera() == null)
            return;

        if (listener != null) {
            listener.onSwitchCamera();
            listener.onCameraOpened();
        }
        AppLog.Logger.info("corvo ready camera start " + (Thread.currentThread() == Looper.getMainLooper().getThread()));

        List<Camera.Size> mPreviewSizes = cameraController.getCameraHelper().getSupportedPreviewSizes2();
        List<Camera.Size> mPictureSizes = cameraController.getCameraHelper().getSupportedPictureSizes2();

        int cameraFace = cameraController.getCameraHelper().getCameraInfo().facing;
        boolean bSupportsMirror = cameraController.getCameraHelper().isMirrorSupported();
        List<String> supportFocesMode = cameraController.getCameraHelper().getSupportedFocusModes2();
        cameraController.getCameraHelper().hasFlash();
        // mirrored is set only when mirroring is supported and the camera is not the front one.
        mirrored = bSupportsMirror && !cameraController.getCameraHelper().isFrontCamera();

        // Focus is set only for the back camera, in this order: the mode getFocusMode returns,
        // then auto, then infinity.
        if (supportFocesMode != null && cameraFace == Camera.CameraInfo.CAMERA_FACING_BACK) {
            try {
                Camera camera = cameraController.getCameraHelper().getCamera();
                if (camera != null) {
                    Camera.Parameters param = camera.getParameters();
                    if (param != null) {
                        if (supportFocesMode.contains(getFocusMode())) {
                            param.setFocusMode(getFocusMode());
                            camera.setParameters(param);
                            AppLog.Logger.debugWithTag("Robin", "Set Camera Mode : Continuous-picture");
                        } else if (supportFocesMode.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            camera.setParameters(param);
                            AppLog.Logger.debugWithTag("Robin", "Set Camera Mode : Auto");
                        } else if (supportFocesMode.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                            param.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                            camera.setParameters(param);
                            AppLog.Logger.debugWithTag("Robin", "set camera param : infinity");
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.Logger.debugWithTag("Robin", "Can't init focus Mode");
                e.printStackTrace();
            }
        }

        Camera camera = cameraController.getCameraHelper().getCamera();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // Turning off the shutter sound needs API 17; where the camera refuses, the error
                // is only logged.
                camera.enableShutterSound(false);
            } catch (Exception e) {
                AppLog.Logger.info("casey");
            }
        }

        Camera.Parameters cameraParameters;
        int comWidth = HtmlHelper.cachedPoint.x;
        int comHeight = HtmlHelper.cachedPoint.y;

        // In portrait the cached screen width and height are swapped before being passed to the
        // preview-size search.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int temp = comWidth;
            comWidth = comHeight;
            comHeight = temp;
        }
        Camera.Size bestPreviewSize;

        try {
            cameraParameters = camera.getParameters();
        } catch (Exception e) {
            if (listener != null && getContext() != null)
                listener.onFileSaved(getContext().getString(R.string.camera_setting_fail));
            return;
        }
        if (cameraParameters == null || mPreviewSizes == null || mPictureSizes == null) {
            if (listener != null && getContext() != null)
                listener.onFileSaved(getContext().getString(R.string.camera_setting_fail));
            return;
        }

        boolean bSupportsWide = hasWideSize(mPreviewSizes);
        boolean supportsWide = true;
        // Full ratio needs the device to allow it and a 16:9 or wider size in both the preview and
        // the picture lists; a wide preview with no wide picture size counts as unsupported.
        if ((bSupportsWide && !hasWideSize(mPictureSizes)) || (!bSupportsWide)) {
            supportsWide = false;
        }

        // In full mode with no wide support, the listener gets onCameraError and the camera is
        // left unconfigured.
        if (!supportsWide && pictureRatio == PictureRatio.PIC_FULL) {
            listener.onCameraError();
            return;
        }

        bestPreviewSize = getOptimalPreviewSize(mPreviewSizes, comWidth, comHeight, pictureRatio);

        if (bestPreviewSize == null) {
            if (listener != null)
                listener.onFileSaved(getString(R.string.camera_setting_fail));
            return;
        }

        AppLog.Logger.info("!!! 프리" + bestPreviewSize.width + " - " + bestPreviewSize.height);
        cameraParameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
        // Reading the preview size back confirms the parameters object accepted it before the
        // sizes are written to the camera.
        if (cameraParameters.getPreviewSize() == null) {
            if (listener != null)
                listener.onFileSaved(getString(R.string.camera_setting_fail));
            return;
        } else {
            AppLog.Logger.info("PreviewSize get check : " + cameraParameters.getPreviewSize().width + " x " + cameraParameters.getPreviewSize().height);
        }

        try {
            // The picture width limit is the lower of the device level and the memory level; full
            // ratio looks for 16:9 sizes, and every other ratio, 1:1 included, looks for 4:3.
            int maxPicSize = Math.min(BaseConfig.deviceLevel, BaseConfig.memoryLevel);
            double picSizeRatio = pictureRatio == PictureRatio.PIC_FULL ? 1.77777777777778 : 1.33333333333333;

            pictureSize = getOptimalPictureSize(mPictureSizes, picSizeRatio, maxPicSize);

            if (pictureSize == null) {
                if (listener != null)
                    listener.onFileSaved(getString(R.string.camera_setting_fail));
                return;
            }

            AppLog.Logger.info("getOptimalPicSize RESULT - C.MAX_PIC_SIZE : " + maxPicSize
                    + " RESIZE_SIZE : " + BaseConfig.textureLevel
                    + " !!!! 사진 " + pictureSize.width + " - " + pictureSize.height);
            cameraParameters.setPictureSize(pictureSize.width, pictureSize.height);

            AppLog.Logger.info("check memory : " + AppUtil.checkBitmapFitsInMemory(pictureSize.width, pictureSize.height, 4));
        } catch (Exception e1) {
            AppLog.Logger.info("set picture param error : " + e1.getLocalizedMessage());
        }

        try {
            if (mirrored)
                cameraParameters.setZoom(0);
        } catch (Exception ex) {
        }

        // Parameters are written only when the preview is not running; if the write throws, it is
        // retried once with the preview width and height swapped.
        if (!cameraController.isPreviewing()) {
            try {
                camera.setParameters(cameraParameters);
            } catch (Exception ex) {
                // Retry with the preview size swapped
                try {
                    cameraParameters.setPreviewSize(bestPreviewSize.height, bestPreviewSize.width);
                    camera.setParameters(cameraParameters);
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }

        try {
            // Focal length, white balance and the raw "iso" and "aperture" values are copied into
            // CameraConfig's static fields, and a failure to read them is ignored.
            CameraConfig.ratioOffset = cameraParameters.getFocalLength();
            CameraConfig.imageName = cameraParameters.getWhiteBalance();
            CameraConfig.videoName = cameraParameters.get("iso");
            CameraConfig.folderName = cameraParameters.get("aperture");
            AppLog.Logger.info("camera para info " + CameraConfig.ratioOffset + " " + CameraConfig.imageName + " " + CameraConfig.videoName + " " + CameraConfig.folderName);
        } catch (Exception ex) {
        }

        try {
            if (getActivity() != null) {
                // The display orientation is chosen per rotation as listed here.
                switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:
                        camera.setDisplayOrientation(90);
                        break;
                    case Surface.ROTATION_90:
                        camera.setDisplayOrientation(0);
                        break;
                    case Surface.ROTATION_180:
                        camera.setDisplayOrientation(270);
                        break;
                    case Surface.ROTATION_270:
                        camera.setDisplayOrientation(180);
                        break;
                }
            }
        } catch (Exception ex) {
        }

        AppLog.Logger.info("corvo ready camera end ");
    }

    /**
     * Returns false at once when CameraImageUtils says the device does not allow full ratio;
     * otherwise true if any size is at least 16:9, so 1920x1080 and 1280x720 both count.
     */
    private boolean hasWideSize(List<Camera.Size> sizes) {

        if (!CameraImageUtils.supportsFullRatio(getContext()))
            return false;

        if (sizes != null) {
            for (Camera.Size s : sizes) {
                float ratio = (((float) s.width) / (float) s.height);

                if (ratio >= (16.f / 9.f)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sizes the surface, the preview, the guide overlay and the cover overlay for the current
     * pictureRatio and layout size. It has to run again whenever pictureRatio,
     * layoutWidth/layoutHeight or the compact state changes.
     */
    private void adjustSurfaceLayout() {
        surfaceWidth = HtmlHelper.cachedPoint.x;
        double wScale = pictureRatio == PictureRatio.PIC_FULL ? 1.77777777777778
                : pictureRatio == PictureRatio.PIC_4X3 ? 1.33333333333333 : 1.0;
        // A 1080-pixel-wide screen at 4:3 gives 1080 * 1.33333333333333 = 1439.99..., truncated to
        // 1439 and then raised to the even 1440 below; at full ratio it gives 1920.
        surfaceHeight = (int) ((double) surfaceWidth * wScale);
        AppLog.Logger.info("adjustSurfaceLayoutSize " + surfaceWidth + " / " + surfaceHeight);
        if (surfaceHeight % 2 == 1) {
            surfaceHeight++;
        }

        if (previewView != null) {
            previewView.setFinalWidth(surfaceWidth);
            previewView.setFinalHeight(surfaceHeight);
        }

        try {
            if (previewView != null) {

                int yoffset = 0;
                // The cover overlay is pushed down by the preview offset plus the status bar
                // height only for 1:1, and for 4:3 on the front camera.
                if (pictureRatio == PictureRatio.PIC_1X1 ||
                        (CameraConfig.isFrontCamera && pictureRatio.isFourByThree())) {
                    yoffset = (int) CameraConfig.previewOffsetX + CameraConfig.statusBarHeight;
                }

                ConstraintSet set = new ConstraintSet();
                set.clone(rootLayout);
                set.constrainWidth(previewView.getId(), layoutWidth);
                set.constrainWidth(guideOverlay.getId(), layoutWidth);
                // The overlay is always as wide as the screen; its height is the full screen
                // height in full mode and surfaceHeight otherwise.
                set.constrainWidth(overlayView.getId(), HtmlHelper.cachedPoint.x);

                set.constrainHeight(previewView.getId(), layoutHeight);
                set.constrainHeight(guideOverlay.getId(), layoutHeight);
                set.constrainHeight(overlayView.getId(), pictureRatio == PictureRatio.PIC_FULL ? HtmlHelper.cachedPoint.y : surfaceHeight);

                // These layouts hang the preview below a spacer: the top spacer (status bar
                // height) when compact, or the bottom spacer (preview offset) otherwise. All other
                // layouts start at the top of the parent.
                if (pictureRatio.isSquare() || (CameraConfig.isFrontCamera && pictureRatio.isFourByThree())) {
                    if (layoutViewModel.isCompact()) {
                        set.connect(previewView.getId(), ConstraintSet.TOP, topSpace.getId(), ConstraintSet.BOTTOM);
                        set.connect(guideOverlay.getId(), ConstraintSet.TOP, topSpace.getId(), ConstraintSet.BOTTOM);
                    } else {
                        set.connect(previewView.getId(), ConstraintSet.TOP, bottomSpace.getId(), ConstraintSet.BOTTOM);
                        set.connect(guideOverlay.getId(), ConstraintSet.TOP, bottomSpace.getId(), ConstraintSet.BOTTOM);
                    }
                } else {
                    set.connect(previewView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                    set.connect(guideOverlay.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                }
                // Connecting the overlay's top to the parent replaces the connection to the
                // preview's top that init made.
                set.connect(overlayView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                set.setMargin(overlayView.getId(), ConstraintSet.TOP, yoffset);

                set.applyTo(rootLayout);
                // In full mode, the preview scale is the ratio from computeRatio, or 1 when
                // compact, and never below 1. In 1:1 the maximum screen-size ratio is 0, and in
                // 4:3 it is 1.
                if (pictureRatio == PictureRatio.PIC_FULL) {
                    float maxScreenSizeRatio = layoutViewModel.isCompact() ? 1.f : CameraImageUtils.computeRatio(pictureRatio);
                    previewView.setPreviewScaleRatio(Math.max(maxScreenSizeRatio, 1.f));
                    previewView.setMaxScreenSizeRatio(maxScreenSizeRatio);
                } else {
                    previewView.setPreviewScaleRatio(1.f);
                    previewView.setMaxScreenSizeRatio(pictureRatio == PictureRatio.PIC_1X1 ? 0.f : 1.f);
                }
            }
        } catch (Exception ex) {
            AppLog.Logger.info("adjust layout e : " + ex.toString());
        }
    }

    /**
     * Runs from findViews after the spacers are found, so their heights are ready before the first
     * adjustSurfaceLayout connects the preview to them.
     */
    private void updateSpacerHeights() {
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.constrainHeight(topSpace.getId(), CameraConfig.statusBarHeight);
        set.constrainHeight(bottomSpace.getId(), (int) CameraConfig.previewOffsetX);
        set.applyTo(rootLayout);
    }

    /**
     * Used for ratio selections: the cover is shown at once, and on the next UI pass the layout is
     * redone, the preview stopped and restarted. Camera parameters are set up again only when FULL
     * is entered or left, because 1:1 and 4:3 both use 4:3 camera sizes.
     */
    private void changeRatioAndRestart(final PictureRatio ratio) {

        if (previewView == null)
            return;

        PictureRatio before = pictureRatio;
        pictureRatio = ratio;

        fadeOverlay(true);

        // Posting to fadeView lets the cover draw before the preview is stopped.
        fadeView.post(() -> {
            try {
                adjustSurfaceLayout();
                if (pictureRatio == PictureRatio.PIC_FULL) {
                    previewView.setMaxScreenSizeRatio(CameraImageUtils.computeRatio(pictureRatio));
                } else if (pictureRatio == PictureRatio.PIC_1X1) {
                    previewView.setMaxScreenSizeRatio(0.f);
                } else {
                    previewView.setMaxScreenSizeRatio(1.f);
                }
                cameraController.stopPreview();

                if (before == PictureRatio.PIC_FULL || pictureRatio == PictureRatio.PIC_FULL) {
                    setupCameraParameters();
                }

                startPreviewIfNeeded();
                previewView.invalidate();
                if (guideOverlay != null)
                    guideOverlay.setIs16x9(ratio == PictureRatio.PIC_FULL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Used for ratio changes tied to a camera id: unlike changeRatioAndRestart it shows no cover
     * and does not stop the preview. Instead it asks the controller to switch to cameraId and then
     * applies that camera's beauty level.
     */
    private void changeRatio(final PictureRatio ratio, int cameraId) {
        if (previewView == null)
            return;

        PictureRatio before = pictureRatio;
        if (ratioOverride == null)
            pictureRatio = ratio;

        fadeView.post(() -> {
            try {
                adjustSurfaceLayout();
                if (pictureRatio == PictureRatio.PIC_FULL) {
                    previewView.setMaxScreenSizeRatio(CameraImageUtils.computeRatio(pictureRatio));
                } else if (pictureRatio == PictureRatio.PIC_1X1) {
                    previewView.setMaxScreenSizeRatio(0.f);
                } else {
                    previewView.setMaxScreenSizeRatio(1.f);
                }

                if (before == PictureRatio.PIC_FULL || pictureRatio == PictureRatio.PIC_FULL) {
                    setupCameraParameters();
                }
                cameraController.changeCameraRatio(cameraId, null);
                previewView.invalidate();
                // The facing comes from the target camera id, so the beauty level read is the one
                // for the camera being switched to.
                applyBeautyLevel(cameraController.isFront(String.valueOf(cameraId)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Starts the preview only when the view is neither ready nor displaying; if the controller is
     * already previewing, only the start hook runs.
     */
    private void startPreviewIfNeeded() {
        if (previewView != null && !previewView.isReady() && !previewView.isDisplaying()) {
            if (cameraController != null) {
                if (!cameraController.isPreviewing()) {
                    try {
                        if (cameraController.startPreview()) {
                            onPreviewStarted();
                        }
                    } catch (Exception ex) {
                        AppLog.Logger.info(ex.getLocalizedMessage());
                    }
                } else {
                    try {
                        onPreviewStarted();
                    } catch (Exception e) {
                        e.printStackTrace();

                        AppLog.Logger.info(e.getLocalizedMessage());
                    }
                }
            }
        }
    }

    private void onPreviewStarted() {
    }

    private void setIndicatorRed(boolean on) {
        if (on)
            statusText.setBackgroundColor(Color.RED);
        else
            statusText.setBackgroundColor(Color.TRANSPARENT);
    }

    private void setIndicatorMagenta(boolean on) {
        if (on)
            statusText.setBackgroundColor(Color.MAGENTA);
        else
            statusText.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * For the focus key: returns true (consumed) when a controller exists but is not previewing,
     * and false otherwise. Repeated presses within 250 ms merge into one delayed centre focus, and
     * presses while focusing are ignored.
     */
    private boolean onFocusKey(int val) {
        switch (val) {
            case KeyEvent.KEYCODE_FOCUS:
                CameraView controller = cameraController;
                if (controller != null && !cameraController.isPreviewing())
                    return true;

                if (focusing)
                    return false;

                if (uiHandler != null)
                    uiHandler.removeMessages(5862);

                // Removing the pending task first is what merges repeated presses into one.
                uiHandler.removeCallbacks(delayedFocusTask);
                uiHandler.postDelayed(delayedFocusTask, 250);
                return false;
            default:
                break;

        }
        return false;
    }

    private void startOrientationListening() {
        if (orientationSensor != null)
            orientationSensor.register();
    }

    private void stopOrientationListening() {
        if (orientationSensor != null) {
            orientationSensor.unregister();
        }
    }

    /**
     * Each call drops any pending focus-mode reset and sets a new one, so only the latest delay
     * counts.
     */
    private void scheduleFocusModeInit(int millis) {
        if (uiHandler != null) {
            uiHandler.removeMessages(5861);
            uiHandler.sendEmptyMessageDelayed(5861, millis);
        }
    }

    private void scheduleFocusCancel(int x, int y, int millis) {
        if (uiHandler != null) {
            uiHandler.removeMessages(5862);

            // The message keeps the focus point in arg1 and arg2 and is sent after the given
            // delay.
            Message focusCancel = new Message();
            focusCancel.what = 5862;
            focusCancel.arg1 = x;
            focusCancel.arg2 = y;
            uiHandler.sendMessageDelayed(focusCancel, millis);
        }
    }

    /**
     * Restarts the orientation sensor and keep-screen-on, and lets new focus requests through by
     * clearing the focusing flag.
     */
    public void resetFocusState() {
        startOrientationListening();
        turnOnKeepScreen();
        focusing = false;
    }

    @Override
    public void onCameraReady() {
        // Acts only while a video recording is displayed and its preview is running; the listener
        // hears onCameraOpened if resumeCapture leaves the preview stopped.
        if (isBusy() && previewView.isPreviewRunning()) {
            previewView.resumeCapture();
            if (!previewView.isPreviewRunning()) {
                if (listener != null)
                    listener.onCameraOpened();
            }
        }
    }

    @Override
    public void onShutterPressed() {
        // recordingStopping makes the shutter act once until message 5883 clears it.
        if (recordingStopping)
            return;

        videoRecording = false;
        recordingStopping = true;
        stopRecording();

        if (listener != null)
            listener.onRecordStart();
    }

    @Override
    public void onCaptureStarted() {
        // Like onCameraReady, but only needs isBusy, and reports onRecordStop when the preview is
        // still running after resuming.
        if (isBusy()) {
            previewView.resumeCapture();
            if (previewView.isPreviewRunning()) {
                if (listener != null)
                    listener.onRecordStop();
            }
        }
    }

    public void setCameraController(CameraView cameraController) {
        this.cameraController = cameraController;
    }

    @Override
    public void onFocusLocked() {
        AppLog.Logger.info("Morgan saveVideo : " + cameraController.isPreviewing() + " / " + listener + " / " + videoRecording + " / " + previewView.isDisplaying());

        if (videoRecording
                || cameraController == null || !cameraController.isPreviewing()
                || previewView == null || !previewView.isDisplaying())
            return;

        videoRecording = true;
        startRecording();

        // Drop the sticker filter that was added for the recording
        Shader shader = previewView.getShader();
        if (shader != null && shader instanceof Shader) {
            // Only the last filter is checked, and only if there is more than one, so the base
            // filter is never removed even if it carries the sticker tag.
            if (shader.getFilterCount() > 1) {
                BaseFilter filter = shader.getFilter(shader.getFilterCount() - 1);
                if (filter != null && filter instanceof ShaderFilter && ((ShaderFilter) filter).getTag().equals("sticker")) {
                    AppLog.Logger.info("remove sticker shader!!!! " + shader.getFilterCount());
                    shader.removeFilter(filter);
                    AppLog.Logger.info("remove sticker shader after !!!! " + shader.getFilterCount());
                    // A clone is set so the view gets a new shader object and picks up the shorter
                    // filter list.
                    previewView.setShader(shader.clone());
                }
            }
        }
    }

    private void startRecording() {
        // The recorder's finish is posted to the UI thread because this can be called from event
        // and handler callbacks.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoCollageRecorder.getInstance().finish(previewView);
            }
        });
    }

    private void stopRecording() {
        VideoCollageRecorder.getInstance().cancel(previewView);
    }

    @Override
    public void onPause() {
        // Camera release comes before paused is set and the sensor is unregistered, so
        // releaseCamera sees the live preview state when it decides whether to close a recording.
        releaseCamera();
        paused = true;
        stopOrientationListening();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Clears the FPS callback before releasing the preview, so the callback does not run
        // against a released view.
        if (previewView != null) {
            previewView.setFps(null);
            previewView.release();
        }

        // createSubscriptions holds the subscriptions made in init; startSubscriptions is cleared
        // in onStop.
        if (createSubscriptions != null)
            createSubscriptions.clear();

        listener = null;

        super.onDestroy();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_camera;
    }

    @Override
    protected void findViews(View root) {

        topSpace = root.findViewById(R.id.top_spacer);
        bottomSpace = root.findViewById(R.id.bottom_spacer);
        guideOverlay = root.findViewById(R.id.guide_layer);
        // The guide overlay is drawn in a software layer.
        guideOverlay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        rootLayout = root.findViewById(R.id.fragment_camera);
        fadeView = root.findViewById(R.id.fade_layer);
        statusText = root.findViewById(R.id.status_focus_info);

        overlayView = root.findViewById(R.id.overlay_layer);

        updateSpacerHeights();
    }

    /**
     * Returns this so it can be chained after newInstance; it sets the ratio before init reads it
     * for the guide overlay.
     */
    public CameraFragment setPictureRatio(PictureRatio ratio) {
        pictureRatio = ratio;
        return this;
    }

    @Override
    public void onPhotoCaptured(Bitmap sticker, int orientation) {
        if (cameraController != null && !cameraController.isPreviewing()) {
            setPendingBitmap(sticker, orientation);
            return;
        }

        // Continuous-video focus is preferred, and auto is the fallback.
        if (!trySetFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            trySetFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        if (previewView.isDisplaying()) {
            previewView.resumeCapture();
            if (previewView.isPreviewRunning()) {
                if (listener != null)
                    listener.onCameraOpened();
            } else {
                if (listener != null)
                    listener.onRecordStop();
            }

            return;
        }

        if (!previewAvailable)
            return;

        if (videoRecording)
            return;

        if (recordingStopping)
            return;

        if (previewView == null) {
            return;
        }

        if (!previewView.isCapturing()) {
            AppLog.Logger.info("video isn't ready recording not yet");
            return;
        }

        // Front camera frames are mirrored unless GlConfig.flipFrontVideo is set
        boolean notMirror = !cameraController.getCameraHelper().isFrontCamera()
                || (GlConfig.flipFrontVideo && cameraController.getCameraHelper().isFrontCamera());
        // The fragment's ratio maps to the engine's ratio enum; anything other than FULL or 1:1
        // becomes 4:3.
        com.zenvilin.android.engine.video.PictureRatio ratio = pictureRatio == PictureRatio.PIC_FULL ? com.zenvilin.android.engine.video.PictureRatio.PIC_FULL
                : pictureRatio == PictureRatio.PIC_1X1 ? com.zenvilin.android.engine.video.PictureRatio.PIC_1X1 : com.zenvilin.android.engine.video.PictureRatio.PIC_4X3;
        VideoCollageRecorder videoCollageRecorder = VideoCollageRecorder.getInstance();

        // If the recorder refuses, nothing else changes: no red indicator, no sticker and no
        // listener call.
        if (!videoCollageRecorder.prepareCollage(previewView,
                ratio,
                orientation,
                !notMirror,
                uiHandler,
                HtmlHelper.cachedPoint.x,
                HtmlHelper.cachedPoint.y,
                CameraConfig.bottomMarginPx)) {
            return;
        }

        if (statusText != null)
            statusText.setBackgroundColor(Color.RED);

        if (sticker != null && !sticker.isRecycled()) {
            if (previewView != null) {
                Shader shader = previewView.getShader();
                if (shader != null) {
                    // Tagged "sticker" so onFocusLocked can find it as the last filter and remove
                    // it.
                    ShaderFilter stickerShader = new ShaderFilter();
                    stickerShader.setTag("sticker");
                    stickerShader.addBitmapShader(ShaderFilter.ShaderType.NORMALBLEND, sticker);

                    shader.addFilter(stickerShader);

                    previewView.setShader(shader);
                }
            }
        }
        setButtonEnabled(false);
        // The capture button is off for 200 ms to absorb double taps.
        uiHandler.postDelayed(() -> setButtonEnabled(true), 200);

        if (listener != null)
            listener.onPreviewReady();
    }

    /**
     * Showing sets the cover fully opaque at once; hiding fades it from its current alpha to 0
     * over 500 ms. Only alpha changes, never visibility.
     */
    private void fadeOverlay(boolean visible) {
        if (visible) {
            fadeView.setAlpha(1.f);
        } else {
            ValueAnimator anim = ValueAnimator.ofFloat(fadeView.getAlpha(), 0f);
            anim.addUpdateListener(valueAnimator -> {
                float floatValue = (float) valueAnimator.getAnimatedValue();
                fadeView.setAlpha(floatValue);
            });
            anim.setDuration(500);
            anim.start();
        }
    }

    private void setPendingBitmap(Bitmap btm, int index) {
        hasPendingBitmap = true;
        pendingBitmap = btm;
        pendingBitmapValue = index;
    }

    /**
     * Video mode switches the preview source to VIDEO and leaves focus alone; still mode asks for
     * continuous-picture focus, then auto, and switches the source to STILL_IMAGE.
     */
    private void setCaptureMode(CaptureMode state) {
        captureMode = state;

        if (state.isVideo()) {
            if (previewView != null)
                previewView.setPreviewMode(SourceType.VIDEO);
        } else {
            if (!trySetFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                trySetFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

            if (previewView != null) {
                previewView.setPreviewMode(SourceType.STILL_IMAGE);
            }
        }
    }

    private void setListener(CameraCallbacks listener) {
        this.listener = listener;
    }

    private void setHandler(WeakHandler handler) {
        this.uiHandler = handler;
    }

    private void setLevel(double level) {
        applyFrameLevel(level, true);
    }

    /**
     * A level above 0 turns frame analysis on: the shared face buffer size is fixed once, the
     * callback is attached if previewing, and frameSize comes from the level. A level of 0 or less
     * detaches the callback, clears the filter's points and zeroes frameSize. Either way the
     * filter's enabled state follows previewCallbackEnabled.
     */
    private void applyFrameLevel(double level, boolean updateState) {
        if (level > 0.0) {
            previewCallbackEnabled = true;
            if (!frameSizeSet) {
                // SparkleFilter.faceBufferSize is static and is set once per fragment; a max
                // texture size of 4096 gives (int)(2048 * 0.9) = 1843.
                SparkleFilter.faceBufferSize = (int) (GlConfig.getMaxTextureSize() / 2.0f * 0.9f);
                frameSizeSet = true;
            }
            if (cameraController != null && cameraController.isPreviewing()) {
                previewView.setPreviewCallback(previewCallback);
            }
            frameSize = (int) CameraImageUtils.interpolate((int) level, 0.0f, SparkleFilter.faceBufferSize);
            // frameSize is kept even; an odd result such as 1843 is lowered to 1842.
            if (frameSize % 2 == 1) {
                frameSize -= 1;
            }
        } else {
            previewCallbackEnabled = false;
            // The callback is detached and the filter's points cleared only while the camera is
            // previewing.
            if (cameraController != null && cameraController.isPreviewing()) {
                previewView.setPreviewCallback(null);
                facePoints.clear();
                if (beautyFilter != null)
                    beautyFilter.setShaderParameters(0.0f, facePoints);
            }
            frameSize = 0;
        }
        if (beautyFilter != null)
            beautyFilter.setCykikEnabled(previewCallbackEnabled);
        if (updateState) {
            // The stored level is replaced only when updateState is true, as it is from setLevel.
            this.level = (int) level;
        }
    }

    /**
     * Focuses on a tapped point, or on the centre when either coordinate is negative, and ignores
     * the request while a focus is running or the camera is missing.
     */
    private void focusAt(float x, float y) {
        CameraView controller = cameraController;
        if (controller == null || previewView == null)
            return;

        if (focusing)
            return;

        if (cameraController.getCameraHelper() == null)
            return;

        Camera camera = cameraController.getCameraHelper().getCamera();

        if (camera == null)
            return;

        // The flag is set before any camera call, so a second tap that arrives during setup is
        // ignored.
        focusing = true;
        try {
            camera.cancelAutoFocus();
        } catch (RuntimeException e) {

        }
        float px = (float) previewView.getWidth() / 2;
        float py = (float) previewView.getHeight() / 2;
        if (x >= 0 && y >= 0) {
            px = x;
            py = y;
        }
        try {
            camera.cancelAutoFocus();
            setAutoFocusArea(camera, (int) px, (int) py, 100, false,
                    new Point(previewView.getWidth(), previewView.getHeight()));
            camera.autoFocus(autoFocusCallback);
            // The 2 s timeout cancels focus if the callback never comes.
            scheduleFocusCancel((int) x, (int) y, 2000);
        } catch (Exception e) {
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException e1) {
            }
        }

    }

    /**
     * Sets the areas only if the camera supports them. With null areas both lists are cleared. The
     * focus mode becomes continuous-video only while a recording is displayed and the camera
     * supports it, and auto otherwise. A failure when writing the parameters is ignored.
     */
    private void applyFocusAreas(Camera camera, List<Camera.Area> areas) {
        Camera.Parameters parameters = camera.getParameters();
        int maxNumFocusAreas = parameters.getMaxNumFocusAreas();
        int maxNumMeteringAreas = parameters.getMaxNumMeteringAreas();
        if (maxNumFocusAreas > 0) {
            parameters.setFocusAreas(areas);
        }
        if (maxNumMeteringAreas > 0) {
            parameters.setMeteringAreas(areas);
        }
        if (getFocusMode() != null && getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            AppLog.Logger.debugWithTag("Robin", "setFocusMode : continuous-video");
        } else if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            AppLog.Logger.debugWithTag("Robin", "setFocusMode : auto");
        }
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
        }
    }

    // Maps a view position to the camera's -1000..1000 area space; negative coordinates clear the areas
    private void setAutoFocusArea(Camera camera, int x, int y, int range, boolean rotated, Point viewSize) {
        if (x >= 0 && y >= 0) {
            int halfHeight;
            int focusX;
            int halfWidth;
            int focusY;
            if (!rotated) {
                halfHeight = viewSize.y >> 1;
                halfWidth = viewSize.x >> 1;
                focusX = x;
                focusY = y;
            } else {
                int width = viewSize.x;
                halfWidth = viewSize.y >> 1;
                focusX = y;
                focusY = width - x;
                halfHeight = width >> 1;
            }
            AppLog.Logger.info("setAutoFocusArea " + x + " " + y + " " + viewSize.x + " " + viewSize.y + " " + halfHeight + " "
                    + halfWidth);
            // With a 1080x1440 view, a tap at the centre (540,720) gives xStart = yStart = 0 - 100
            // = -100 and xEnd = yEnd = 0; a tap at (1080,1440) gives 900..1000 on both axes. The
            // area spans range units, not twice range.
            float xStart = (int) (1000.0F / halfWidth * (focusX - halfWidth)) - range;
            int yStart = (int) (1000.0F / halfHeight * (focusY - halfHeight)) - range;
            float xEnd = range + xStart;
            int yEnd = range + yStart;
            AppLog.Logger.info("setAutoFocusArea22 " + xStart + " " + xEnd + " " + yStart + " " + yEnd);
            // Only the start is clamped at -1000 and only the end at 1000.
            float clampedXStart = xStart < -1000.0F ? -1000.0F : xStart;
            int clampedYStart = yStart < -1000 ? -1000 : yStart;
            float clampedXEnd = !(xEnd > 1000.0F) ? xEnd : 1000.0F;
            int clampedYEnd = yEnd > 1000 ? 1000 : yEnd;
            // The rectangle is turned a quarter turn: its left/right come from the y span and its
            // top/bottom from the negated x span, so the centre tap gives Rect(-100, 0, 0, 100).
            Rect rect = new Rect(clampedYStart, (int) -clampedXEnd, clampedYEnd, (int) -clampedXStart);
            ArrayList<Camera.Area> areas = new ArrayList<>();
            areas.add(new Camera.Area(rect, 1000));
            try {
                applyFocusAreas(camera, areas);
            } catch (Exception e) {
            }
            return;
        }
        applyFocusAreas(camera, null);
    }

    /**
     * Returns continuous-video only in video mode with a recording displayed; every other state
     * gets continuous-picture, including video mode before recording.
     */
    private String getFocusMode() {
        if (captureMode.isVideo()) {
            if (previewView != null && previewView.isDisplaying())
                return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        }

        return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
    }

    /**
     * Returns true only if the helper lists the mode and setting it does not throw; a missing
     * controller or helper returns false.
     */
    private boolean trySetFocusMode(String focusMode) {
        boolean success = false;
        AppLog.Logger.debugWithTag("Robin", "SET FOCUS MODE : " + focusMode);
        if (cameraController != null && cameraController.getCameraHelper() != null) {
            try {
                List<String> focusModes = cameraController.getCameraHelper().getSupportedFocusModes2();
                if (focusModes != null && focusModes.contains(focusMode)) {
                    cameraController.getCameraHelper().setFocusMode(focusMode);
                    success = true;
                }
            } catch (Exception e) {
                AppLog.Logger.debugWithTag("Robin", "Can't set focus mode : " + focusMode + " cause by " + e.toString());
            }
        }
        return success;
    }

    /**
     * Looks for a picture size near targetRatio (within 0.05) whose width is at most maxSize, or
     * 3000 when maxSize is 0. CameraConfig.qualityLevel then picks among the matches, a larger
     * size is used if the pick is smaller than the screen, and if nothing matches, the size whose
     * height is closest to the display's short side is used.
     */
    private Camera.Size getOptimalPictureSize(List<Camera.Size> sizes, double targetRatio, int maxSize) {
        if (getActivity() == null)
            return null;

        if (sizes == null)
            return null;

        int maxWidth = maxSize == 0 ? 3000 : maxSize;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int minDisplaySide = Math.min(display.getHeight(), display.getWidth());
        if (minDisplaySide <= 0) {
            // If the display reports a short side of 0 or less, the window service's display
            // height is used instead.
            minDisplaySide = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        }
        AppLog.Logger.info("getOptimalPicSize modelName " + Build.MODEL.toUpperCase());
        int screenWidth = HtmlHelper.cachedPoint.x;
        double scale = pictureRatio == PictureRatio.PIC_FULL ? 1.77777777777778
                : pictureRatio == PictureRatio.PIC_4X3 ? 1.33333333333333 : 1.0;
        // The screen size for comparison is the screen width with the height taken from the ratio,
        // for example 1080 and 1440 for 4:3.
        int screenHeight = (int) ((double) screenWidth * scale);

        // Sizes with the wanted ratio, collected until one is smaller than the screen
        ArrayList<Camera.Size> candidates = new ArrayList<>();
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            double ratio = (double) size.width / (double) size.height;
            AppLog.Logger.info("getOptimalPicSize p ratio " + size.width + "x" + size.height + " : " + ratio + " "
                    + screenWidth + " " + screenHeight);
            if (Math.abs(ratio - targetRatio) < 0.05 && size.width <= maxWidth) {
                AppLog.Logger.info("getOptimalPicSize call ratio " + size.width + "x" + size.height + " : " + ratio);
                candidates.add(size);
                // Matches are collected in list order up to and including the first that is
                // narrower or shorter than that screen size.
                if (size.width < screenWidth || size.height < screenHeight) {
                    break;
                }
            }
        }

        Camera.Size result;
        if (candidates.size() > 0) {
            Camera.Size first = candidates.get(0);
            // HIGH takes the first match. MEDIUM takes the middle one, and the lowest setting the
            // last one, but only when the first match already covers the screen; otherwise the
            // first is used.
            if (CameraConfig.qualityLevel == CameraConfig.Quality.HIGH) {
                result = first;
            } else if (CameraConfig.qualityLevel == CameraConfig.Quality.MEDIUM) {
                if (first.width >= screenWidth && first.height >= screenHeight) {
                    // With three matches, size() / 2 = 1 picks the second one.
                    result = candidates.get(candidates.size() / 2);
                } else {
                    result = first;
                }
            } else {
                if (first.width >= screenWidth && first.height >= screenHeight) {
                    result = candidates.get(candidates.size() - 1);
                } else {
                    result = first;
                }
            }
            AppLog.Logger.info("getOptimalPicSize result call ratio " + result.width + "x" + result.height + " : "
                    + (double) result.width / (double) result.height
                    + " " + candidates.size() + " " + CameraConfig.qualityLevel);
        } else {
            result = null;
        }

        // Too small for the display: take the last matching size listed before it
        if (result != null && (result.width < screenHeight || result.height < screenWidth)
                && CameraConfig.qualityLevel != CameraConfig.Quality.NORMAL) {
            Camera.Size larger = null;
            // The list is scanned up to the current result, keeping the last ratio match before
            // it. This scan ignores the width limit.
            for (int i = 0; i < sizes.size(); i++) {
                Camera.Size size = sizes.get(i);
                double ratio = (double) size.width / (double) size.height;
                if (size.width == result.width && size.height == result.height) {
                    break;
                }
                if (Math.abs(ratio - targetRatio) < 0.05) {
                    larger = size;
                }
            }
            if (larger != null) {
                AppLog.Logger.info("getOptimalPicSize is low display size - new Size " + larger.width + " "
                        + larger.height);
                result = larger;
            }
        }

        if (result == null) {
            AppLog.Logger.info("No preview size match the aspect ratio");
            // Fallback when no ratio matches: the ratio is ignored and only height is compared,
            // and on a tie the earlier size wins because the test uses <.
            double minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - minDisplaySide) < minDiff) {
                    minDiff = Math.abs(size.height - minDisplaySide);
                    result = size;
                }
            }
        }
        return result;
    }

    /**
     * Grid index -1 hides the overlay with 0 guidelines, 0 shows 1 guideline, 1 shows 2, and any
     * other value leaves the overlay as it is.
     */
    private void setGuidelineMode(int mode) {
        switch (mode) {
            case -1:
                if (guideOverlay != null) {
                    guideOverlay.setGuidelines(0);
                    guideOverlay.setVisibility(View.GONE);
                }
                break;
            case 0:
                if (guideOverlay != null) {
                    guideOverlay.setGuidelines(1);
                    guideOverlay.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                if (guideOverlay != null) {
                    guideOverlay.setGuidelines(2);
                    guideOverlay.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    // Picks the smallest matching size above the device's limit, else the largest matching one within it
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height, PictureRatio ratio) {
        Camera.Size result = null;
        if (sizes == null)
            return null;

        int performanceLevel = DeviceUtil.getPerformanceLevel();
        int maxWidth = 960;
        int maxHeight;
        if (performanceLevel >= 3) {
            maxWidth = 1440;
            maxHeight = 1080;
        } else if (performanceLevel == 2) {
            maxHeight = 960;
            maxWidth = 1280;
        } else {
            maxHeight = 720;
        }

        int ratioWidth = ratio == PictureRatio.PIC_FULL ? 16 : 4;
        int ratioHeight = ratio == PictureRatio.PIC_FULL ? 9 : 3;

        for (Camera.Size size : sizes) {
            // Sizes that fit within both limits are skipped here; a size counts as above the limit
            // if either side is larger.
            if (maxWidth >= size.width && maxHeight >= size.height) {
                continue;
            }
            // At level 2 with 1920x1080, 1600x1200, 1280x960 and 640x480, only 1600x1200 is above
            // the limit and 4:3 (4*1200 = 3*1600), so it is chosen.
            if (ratioWidth * size.height == ratioHeight * size.width
                    && (result == null || result.width * result.height > size.width * size.height)) {
                result = size;
            }
        }

        // If nothing above the limit matches, the largest matching size within it is taken
        // instead, which is 1280x960 in that example; the width and height arguments are not used.
        if (result == null) {
            for (Camera.Size size : sizes) {
                if (maxWidth >= size.width && maxHeight >= size.height) {
                    if (ratioWidth * size.height == ratioHeight * size.width
                            && (result == null || result.width * result.height < size.width * size.height)) {
                        result = size;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean isBusy() {
        if (captureMode.isVideo() && previewView != null && previewView.isDisplaying())
            return true;

        return false;
    }

    @Override
    protected void init() {
        getActivity().getIntent().getBooleanExtra("isImageCaptureIntent", false);
        videoCaptureIntent = getActivity().getIntent().getBooleanExtra("isVideoCaptureIntent", false);

        // The view models come from the activity, so they are shared with the activity and its
        // other fragments rather than owned by this fragment.
        ratioViewModel = new ViewModelProvider(getActivity()).get(CameraSelectionViewModel.class);
        layoutViewModel = new ViewModelProvider(getActivity()).get(CameraUiStateViewModel.class);
        layoutViewModel.isCompact();
        guideOverlay.setIs16x9(pictureRatio == PictureRatio.PIC_FULL);
        setGuidelineMode(CameraConfig.gridType);

        new Camera.CameraInfo();

        cameraController.setPreview(new CameraView2(getContext()));
        cameraController.setHandler(uiHandler);
        previewView = cameraController.getPreview();
        // A fixed id lets the ConstraintSets here and in adjustSurfaceLayout address the preview
        // view.
        previewView.setId(R.id.surface_view);

        cameraController.setDisablePreview(false);
        cameraController.setCheckCameraOpenOverlap(true);
        beautyFilter = CykikFilterEngine.Provider.getInstance();

        // Width 0 with left and right tied to the parent makes the preview fill the parent's
        // width.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        previewView.setLayoutParams(lp);
        rootLayout.addView(previewView, 0); // Keep as bottom level view

        previewView.setFps(new FpsCallback(value -> {
            // Any FPS callback hides the status text; the checks below run only in video mode.
            statusText.setVisibility(View.GONE);

            if (captureMode.isVideo()) {
                if (value == 0) {
                    fps0Count++;
                }

                AppLog.Logger.verbose("mLeftMBStr:" + remainingStorage + ":mFPS0Count:" + fps0Count);

                // Check free space and output size every fifth callback
                if (frameCount++ % 5 == 0) {
                    int availableSpaceInMB = (int) DeviceUtil.getAvailableStorageMb(new File(VideoCollageRecorder.getTempDir()));
                    remainingStorage = "" + availableSpaceInMB;

                    // Size limits are checked only for public storage while a recording is
                    // displayed; low space is checked first and wins over the size limit.
                    if (VideoCollageRecorder.isPublicStorage() && previewView.isDisplaying()) {
                        // The output folder's size in bytes is converted to whole megabytes, so
                        // 5,500,000 bytes count as 5.
                        int actualFileSizeInMB = (int) (FileUtil.getFileSize(VideoCollageRecorder.getOutputDir()) / 1024L / 1024L);
                        String totalFileSize = "" + actualFileSizeInMB;

                        if (availableSpaceInMB < VideoCollageRecorder.getMinFreeSpace()) {
                            AppLog.Logger.warn("ERROR_STORAGE_INSUFFICIENT");
                            uiHandler.sendEmptyMessage(6051);
                        } else if (actualFileSizeInMB >= VideoCollageRecorder.getInstance().getTargetMaxSizeMb()) {
                            AppLog.Logger.warn("ERROR_STORAGE_MAXSIZE_EXCEED");
                            uiHandler.sendEmptyMessage(6052);
                        }
                    }
                }
            }
        }));
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        // Pins the overlay's left, right, top and bottom to the preview's edges.
        set.connect(overlayView.getId(), ConstraintSet.LEFT, previewView.getId(), ConstraintSet.LEFT);
        set.connect(overlayView.getId(), ConstraintSet.TOP, previewView.getId(), ConstraintSet.TOP);
        set.connect(overlayView.getId(), ConstraintSet.RIGHT, previewView.getId(), ConstraintSet.RIGHT);
        set.connect(overlayView.getId(), ConstraintSet.BOTTOM, previewView.getId(), ConstraintSet.BOTTOM);
        set.applyTo(rootLayout);

        createSubscriptions.add(EventBus.getDefault().subscribe(LayoutReadyEvent.class, event -> {
            adjustSurfaceLayout();
        }));

        createSubscriptions.add(EventBus.getDefault().subscribe(CameraPreview.CameraOpenEvent.class, event -> {
            // A camera that opens while paused is stopped and marked pending, so the next onResume
            // opens it again.
            if (cameraController.getCameraHelper().isOpen() && !paused) {
                setupCameraParameters();
                startPreviewIfNeeded();
            } else {
                cameraOpenPending = true;
                cameraController.onStop();
            }
        }));

        // Routes messages published as events to the same switch that handles the shared handler's
        // messages.
        createSubscriptions.add(EventBus.getDefault().subscribe(MessageHolder.class, holder -> handleMessage(holder.getMessage())));

        createSubscriptions.add(EventBus.getDefault().subscribe(FlagHolder2.class, value -> {
            // A FlagHolder2 event clears videoRecording so onFocusLocked can close a recording
            // again.
            videoRecording = false;
        }));

        orientationSensor = new OrientationSensorController((SensorManager) getContext()
                .getSystemService(Context.SENSOR_SERVICE));
        // The sensor is registered before the listener is set; onResume registers it again and
        // onPause unregisters it.
        orientationSensor.register();
        orientationSensor.setListener(sensorListener);
    }

    /**
     * Picks a new picture size for the current ratio and writes it to the camera. Unlike
     * setupCameraParameters it writes even while the preview runs. If the camera or its data
     * cannot be read it stops early, and the busy flag is reset on every path.
     */
    private void updatePictureSize() {

        if (pictureSizeUpdating)
            return;

        pictureSizeUpdating = true;
        Camera camera;
        List<Camera.Size> pictureSizes;

        Camera.Parameters parameters;
        try {
            camera = cameraController.getCameraHelper().getCamera();
            pictureSizes = cameraController.getCameraHelper().getSupportedPictureSizes2();
            parameters = camera.getParameters();
        } catch (Exception e) {
            pictureSizeUpdating = false;
            return;
        }

        // As in setupCameraParameters, 1:1 uses the 4:3 sizes.
        double allowedRatio = pictureRatio == PictureRatio.PIC_FULL ? 1.77777777777778 : 1.33333333333333;

        try {
            int maxPicSize = Math.min(BaseConfig.deviceLevel, BaseConfig.memoryLevel);

            pictureSize = getOptimalPictureSize(pictureSizes, allowedRatio, maxPicSize);
            AppLog.Logger.info("getOptimalPicSize RESULT - C.MAX_PIC_SIZE : " + maxPicSize
                    + " RESIZE_SIZE : " + BaseConfig.textureLevel
                    + " !!!! 사진 " + pictureSize.width + " - " + pictureSize.height);

            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        } catch (Exception e1) {
            AppLog.Logger.info("Morgan set picture param error : " + e1.getLocalizedMessage());
        }

        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }

        pictureSizeUpdating = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        startSubscriptions.add(EventBus.getDefault().subscribe(TakePictureEvent.class, event -> startPictureCapture()));
        startSubscriptions.add(EventBus.getDefault().subscribe(RatioSelection.class, event -> changeRatioAndRestart(event.getRatio())));
        startSubscriptions.add(EventBus.getDefault().subscribe(StateReadyPair.class, state -> setCaptureMode(state.getState())));
        // A mode the activity took before this listened (VIDEO_CAPTURE's, set in its onCreate).
        setCaptureMode(((CameraActivity) getActivity()).getCaptureMode());
        startSubscriptions.add(EventBus.getDefault().subscribe(FilterSelection.class, shaderEvent -> setShader(shaderEvent.getProcessor())));
        startSubscriptions.add(EventBus.getDefault().subscribe(ProcessorHolder.class, processor -> setShader(processor.getProcessor())));
        startSubscriptions.add(EventBus.getDefault().subscribe(GridHolder.class, holder -> previewView.requestRender()));
        startSubscriptions.add(EventBus.getDefault().subscribe(AspectRatioHolder.class, event -> setLevel(event.getRatio())));
        startSubscriptions.add(EventBus.getDefault().subscribe(PictureSizeChangedEvent.class, event -> updatePictureSize()));
        startSubscriptions.add(EventBus.getDefault().subscribe(LevelHolder.class, level -> onFocusKey(level.getLevel())));
        startSubscriptions.add(EventBus.getDefault().subscribe(FocusRequest.class, request -> focusAt(request.getX(), request.getY())));
        startSubscriptions.add(EventBus.getDefault().subscribe(FocusResetEvent.class, empty -> resetFocusState()));
        startSubscriptions.add(EventBus.getDefault().subscribe(GridChangedEvent.class, event -> setGuidelineMode(event.getIndex())));
        startSubscriptions.add(EventBus.getDefault().subscribe(RatioChangeHolder.class, event -> {
            try {
                changeRatio(event.getRatio(), event.getCameraId());
            } catch (Exception e) {
                logCameraFailure(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }));

        startSubscriptions.add(EventBus.getDefault().subscribe(SystemUiVisibilityEvent.class, event -> {
            adjustSurfaceLayout();
            previewView.restartPreview();
        }));

        startSubscriptions.add(EventBus.getDefault().subscribe(StateFlag.class, flag -> {
            if (flag.getEnabled())
                openCameraIfNeeded();
            else
                releaseCamera();
        }));

        // combineLatest emits only after both the ratio and the compact stream have emitted, and
        // again whenever either changes; distinctUntilChanged drops repeats. Each compact change
        // also restarts the preview before the layout is computed.
        startSubscriptions.add(Observable.combineLatest(
                ratioViewModel.getRatio().distinctUntilChanged(),
                layoutViewModel.compactStream().distinctUntilChanged().doOnNext(compact -> {
                    if (previewView != null) {
                        previewView.restartPreview();
                    }
                }),
                Pair::new).subscribe(pair -> {
            if (pair != null
                    && pair.first != null
                    && pair.second != null) {
                updateLayoutForFront(pair.first, pair.second);
            }
        }));

        // The same pairing with the flag stream feeds updateLayoutForBack, so both layout updaters
        // run whenever the ratio changes.
        startSubscriptions.add(Observable.combineLatest(
                ratioViewModel.getRatio().distinctUntilChanged(),
                layoutViewModel.flagStream().distinctUntilChanged().doOnNext(flags -> {
                    if (previewView != null) {
                        previewView.restartPreview();
                    }
                }),
                Pair::new).subscribe(pair -> {
            if (pair != null
                    && pair.first != null
                    && pair.second != null) {
                updateLayoutForBack(pair.first, pair.second);
            }
        }));

        if (listener != null) {
            listener.onPreviewStarted();
        }
    }

    /**
     * Only a pending camera is opened: if it is already open it is treated as having a frame
     * ready, otherwise it is opened by its current id. The pending flag is cleared even when this
     * throws, and the stored frame level is applied on every call.
     */
    private void openCameraIfNeeded() {
        if (cameraOpenPending) {
            try {
                if (cameraController.getCameraHelper().isOpen()) {
                    previewAvailable = true;
                    onFrameAvailable();
                } else {
                    cameraController.openCamera(cameraController.getCameraHelper().getCameraId());
                }
                previewView.restartPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            cameraOpenPending = false;
        }
        setLevel(level);
    }

    /**
     * When invert is set the width is halved. At 4:3 with a 1080 screen: normal gives height
     * (int)1439.99 = 1439 and width (int)(1439 * 0.75) = 1079; inverted gives height 719 and width
     * 540.
     */
    private void updateLayoutForBack(PictureRatio ratio, boolean invert) {
        if (ratio.isFull()) {
            layoutWidth = (invert) ? HtmlHelper.cachedPoint.x / 2 : HtmlHelper.cachedPoint.x;
            layoutHeight = HtmlHelper.cachedPoint.y;
        } else if (ratio.isSquare()) {
            layoutWidth = layoutHeight = (invert) ? HtmlHelper.cachedPoint.x / 2 : HtmlHelper.cachedPoint.x;
        } else {
            double baseWidth = (invert) ? HtmlHelper.cachedPoint.x / 2 : HtmlHelper.cachedPoint.x;
            layoutHeight = (int) (baseWidth
                    * ((ratio == PictureRatio.PIC_4X3) ? 1.33333333333333 : 1.0));
            layoutWidth = (invert)
                    ? HtmlHelper.cachedPoint.x / 2
                    : (int) ((double) layoutHeight
                    * ((ratio == PictureRatio.PIC_4X3) ? 0.75 : 1.0));
        }
        adjustSurfaceLayout();
    }

    /**
     * When invert is set the height is halved. In full mode with a 2340 screen height: height 1170
     * and width (int)(1170 * 0.5625) = 658. In 1:1 both sides are the screen width, whatever
     * invert is.
     */
    private void updateLayoutForFront(PictureRatio ratio, boolean invert) {
        if (ratio.isFull()) {
            layoutHeight = (invert) ? HtmlHelper.cachedPoint.y / 2 : HtmlHelper.cachedPoint.y;
            layoutWidth = (invert) ? (int) (layoutHeight * 0.5625F) : HtmlHelper.cachedPoint.x;

        } else if (ratio.isSquare()) {
            layoutWidth = HtmlHelper.cachedPoint.x;
            layoutHeight = HtmlHelper.cachedPoint.x;

        } else {
            layoutHeight = (invert) ? HtmlHelper.cachedPoint.y / 2
                    : (int) ((double) HtmlHelper.cachedPoint.x * ((ratio == PictureRatio.PIC_4X3) ? 1.33333333333333 : 1.0));
            layoutWidth = (int) ((double) layoutHeight * ((ratio == PictureRatio.PIC_4X3) ? 0.75 : 1.0));
        }

        adjustSurfaceLayout();
    }

    @Override
    public void onStop() {
        super.onStop();
        // clear() disposes the subscriptions but leaves the container usable, so onStart can add
        // to it again.
        startSubscriptions.clear();
    }

    @Override
    protected void enterAnim() {
    }

    public void setShader(Shader cur) {
        previewView.setShader(cur);
    }

    /**
     * Ignored while a capture is in progress; the lock is set only when both a listener and the
     * handler exist, and the cover is shown before onCameraClosed is called.
     */
    public void startPictureCapture() {
        if (captureBusy)
            return;

        if (listener != null) {
            fadeOverlay(true);
            if (uiHandler != null) {
                captureBusy = true;

                if (listener != null)
                    listener.onCameraClosed();
            }
        }
    }

    /**
     * Checked exception that carries only a message.
     */
    public static class CameraPicSizeNullException extends Exception {
        public CameraPicSizeNullException(String message) {
            super(message);
        }
    }

    /**
     * Checked exception that carries only a message.
     */
    public static class CameraPreviewSizeNullException extends Exception {
        public CameraPreviewSizeNullException(String message) {
            super(message);
        }
    }
}
