/*
 * Hosts an ImageRenderer on a GL texture view that redraws only on request, and forwards preview,
 * capture, image, orientation and shader settings to it, while camera focus, face detection and
 * still pictures go through a CameraController. Frame captures are queued onto the GL thread. The
 * renderer returns two bitmaps, and the result is posted to the WeakHandler, whose thread calls
 * the shared pictureListener. setHandler must run before a capture, or its result is dropped.
 * setCameraHelper must run before focus, frame-rate and picture calls can reach a camera. In edit
 * mode no renderer exists, so only the null-checked methods are usable there.
 */
package com.zenvilin.android.engine.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.base.ogles.EglHelper;
import com.zenvilin.android.engine.base.ogles.GLTextureView;
import com.zenvilin.android.engine.base.ogles.GlRenderHost;
import com.zenvilin.android.engine.camera.CameraController;
import com.zenvilin.android.engine.filter.SparkleFilter;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.android.engine.gl.ConfigChooser;
import com.zenvilin.android.engine.gl.ContextFactory;
import com.zenvilin.android.engine.timer.FpsCallback;
import com.zenvilin.android.engine.video.settings.CaptureParams;
import com.zenvilin.android.engine.video.settings.Constants;
import com.zenvilin.android.engine.video.settings.FrameSize;
import com.zenvilin.android.engine.video.settings.StopMode;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.WeakHandler;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class CameraView2 extends GLTextureView
    implements PreviewView, CameraView.PreviewController, GlRenderHost{



	public CameraView2(Context context) {
		super(context);
		// In edit mode setupEgl returns at once, so renderer stays null, and methods that read
		// renderer without a null check assume a running, non-edit instance.
		setupEgl();
	}

	@SuppressLint("NewApi")
	private void setupEgl() {
		if (isInEditMode()) {
			return;
		}
		// The EGL chooser, the context factory and client version 2 (OpenGL ES 2.0) are all set
		// before initRenderer calls setRenderer.
		setEGLConfigChooser(new ConfigChooser(false));
		setEGLContextFactory(new ContextFactory());
		setEGLContextClientVersion(2);

		initRenderer();
	}

	/**
	 * Becomes true only through startPreviewInternal, from the result of renderer.startPreview,
	 * and stopPreviewWithFlag clears it; restartPreview leaves it unchanged.
	 */
	private boolean previewing;

    /**
     * Shared by every capture method, and each call overwrites it. Posted runnables read this
     * field when they run, not when the capture was requested, so the result goes to whichever
     * listener was set last.
     */
    private CameraView.BitmapComparator pictureListener;

    /**
	 * 카메라 헬퍼, 카메라와의 통신을 담당
	 */
	private CameraController cameraHelper;

	/**
	 * 렌더러
	 */
	protected ImageRenderer renderer;


	/**
	 * Holds the bitmap last given to a setImage method; recycleImage, setScaleType and resetImage
	 * recycle it.
	 */
	protected Bitmap image;

	/**
	 * 카메라 뷰의 핸들러, 캡처 결과를 전달할 때 사용한다.
	 *
	 */
	protected WeakHandler handler;


	public enum ScaleType {
	    CENTER_INSIDE,
	    CENTER_CROP
	}

	/**
	 * The capture runs on the GL thread through queueEvent. The renderer's callback goes to
	 * dispatchPictureResult, which moves it to the handler thread and calls matchesPreview with
	 * the intrinsic and view bitmaps.
	 */
	public void captureFrame(final CameraView.BitmapComparator pictureListener, final boolean isDisplay,
			final int limitedSize, final boolean recyclePrevious, final boolean capturePreviousSize) {
		this.pictureListener = pictureListener;
		queueEvent(new Runnable() {
			public void run() {
				renderer.captureBitmap(isDisplay, limitedSize, recyclePrevious, capturePreviousSize,
						new ImageRenderer.BitmapCallback() {
							@Override
							public void onBitmapsReady(final Bitmap bm1, final Bitmap bm2) {
								dispatchPictureResult(bm1, bm2);
							}
						});
			}
		});
	}

	/**
	 * 캡처된 이미지를 전달해주는 콜백
	 * @param intrinsicBitmap
	 * @param viewBitmap
	 */
	void dispatchPictureResult(final Bitmap intrinsicBitmap, final Bitmap viewBitmap) {
		// Results are moved from the GL thread to the handler's thread. setHandler(null) in
		// release leaves a null handler here, so a capture still in flight after release is
		// dropped.
		final WeakHandler handler = this.handler;
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
                pictureListener.matchesPreview(intrinsicBitmap, viewBitmap);
			}
		});
	}

	/**
	 * Same GL-thread path as captureFrame, but it uses renderer.captureThumbnail and delivers
	 * through dispatchCapturedFrame to matchesOriginal. captureWithLimit passes its limitedSize in
	 * as this fps argument.
	 */
	public void captureFrameAt(final CameraView.BitmapComparator pictureListener, final int fps,
			final boolean recyclePrevious, final boolean capturePreviousSize) {
		this.pictureListener = pictureListener;
		queueEvent(new Runnable() {
			public void run() {
				renderer.captureThumbnail(fps, recyclePrevious, capturePreviousSize,
						new ImageRenderer.BitmapCallback() {
							@Override
							public void onBitmapsReady(final Bitmap bm1, final Bitmap bm2) {
								dispatchCapturedFrame(bm1, bm2);
							}
						});
			}
		});
	}

	/**
	 * Like dispatchPictureResult, a null handler silently drops the bitmaps.
	 */
	void dispatchCapturedFrame(final Bitmap intrinsicBitmap, final Bitmap viewBitmap) {
		final WeakHandler handler = this.handler;
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
                pictureListener.matchesOriginal(intrinsicBitmap, viewBitmap);
			}
		});
	}

	/**
	 * False while no renderer exists, as in edit mode.
	 */
	public boolean isReady() {
		return (renderer != null) ? renderer.isReady() : false;
	}

	public boolean isPreviewing() {
		return previewing;
	}

	public boolean isCapturing() {
		return renderer.isVideoReady();
	}

	public boolean isPreviewRunning() {
		return (renderer != null) ? renderer.isVideoPaused() : false;
	}

	public boolean isDisplaying() {
		return renderer.isVideoPlaying();
	}

	/**
	 * 이미지를 담당하는 렌더러를 초기화 한다.
	 */
	protected void initRenderer() {
		// The null first argument and this view as host go to the renderer. In
		// RENDERMODE_WHEN_DIRTY a frame is drawn only after requestRender.
		renderer = new ImageRenderer(null, this);
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * 설정된 이미지를 가져옴.
	 *
	 * @return image 이미지 객체
	 */
    public Bitmap getImage() {
		return image;
	}

	public void resumeCapture() {
		if (renderer != null) {
            renderer.restartVideo();
		}
	}

	@Override
	public void restartPreview() {
		// Locks on this, the same monitor as stopPreviewWithFlag, so a restart and a stop run one
		// after the other, not interleaved.
		synchronized (this) {
			if (renderer != null) {
                renderer.startPreview();
			}

			initializeFocusMode();

			if (cameraHelper != null) {
				cameraHelper.startFocus();
			}
		}
	}

	/**
	 * 이미지를 해제한다.
	 */
	public void recycleImage() {
		if (image != null && !image.isRecycled()) {
			image.recycle();
			image = null;
		}
	}

	/**
	 * 지원되는 경우 카메라를 연속 자동 초점 모드로 설정한다.
	 */
	public void initializeFocusMode() {
		// Returns early without a controller or camera, so calling this before setCameraHelper
		// does nothing.
		CameraController cameraHelper = this.cameraHelper;
		if (cameraHelper == null) {
			return;
		}
		if (cameraHelper.getCamera() == null) {
			return;
		}
		// Any RuntimeException from reading or applying parameters is swallowed, and the focus
		// mode stays as it was.
		try {
			List<String> supportedFocusModes = this.cameraHelper.getCamera().getParameters().getSupportedFocusModes();
			// "continuous-picture" is the value of
			// Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE. A fresh Parameters copy is fetched,
			// changed and written back with setParameters.
			if (supportedFocusModes != null && supportedFocusModes.contains("continuous-picture")) {
				Camera.Parameters parameters = this.cameraHelper.getCamera().getParameters();
				parameters.setFocusMode("continuous-picture");
				AppLog.Logger.d("Noa", "initializeFocusMode FOCUS_MODE_CONTINUOUS_PICTURE");
				this.cameraHelper.getCamera().setParameters(parameters);
			}
		} catch (RuntimeException e) {
		}
	}

	public void setDisablePreview(boolean disable) {
		if (renderer != null) {
            renderer.setSuspended(disable);
		}
	}

	/**
	 * 렌더러에 핸들러를 설정한다.
	 *
	 * @param handler 핸들러
	 */
	public void setHandler(WeakHandler handler) {
		this.handler = handler;
		if (renderer != null) {
            renderer.setHandler(handler);
		}
	}

	@Override
	public WeakHandler getHandler() {
		return handler;
	}

	public void setFinalHeight(int height) {
        renderer.setScaledHeight(height);
	}

	public void setFinalWidth(int width) {
        renderer.setScaledWidth(width);
	}

	public void setFps(FpsCallback fps) {
		if (renderer != null) {
            renderer.setFrameOutput(fps);
		}
	}

	public void setMaxScreenSizeRatio(float ratio) {
		if (renderer != null) {
            renderer.setPreviewRatio(ratio);
		}
	}

	public void setOnFaceDetectionListener(ImageRenderer.RendererListener listener) {
		if (renderer != null) {
            renderer.setListener(listener);
		}
	}

	public void setPreviewMode(final ImageRenderer.SourceType sourceType) {
		if (renderer != null) {
            renderer.setSourceType(sourceType);
		}
	}

	public void setPreviewCallback(Camera.PreviewCallback callback) {
		// Does nothing without a camera, and exceptions from setPreviewCallback are swallowed.
		try {
			if (cameraHelper != null && cameraHelper.getCamera() != null) {
				cameraHelper.getCamera().setPreviewCallback(callback);
			}
		}catch (Exception e){

		}
	}

	public void setPreviewScaleRatio(float scaleRatio) {
		if (renderer != null) {
            renderer.setUserScale(scaleRatio);
		}
	}

	/**
	 * Unlike setScaleTypeOnly, this also deletes the renderer's bitmap texture and recycles and
	 * clears image, so the caller must set an image again.
	 */
	public void setScaleType(ScaleType scaleType) {
		if (renderer != null) {
            renderer.setScaleType(scaleType);
			renderer.deleteBitmapTexture();

		}
		if (image != null && !image.isRecycled()) {
			image.recycle();
		}

		image = null;
	}

	public void setScaleTypeOnly(ScaleType scaleType) {
		if (renderer != null) {
            renderer.setScaleType(scaleType);
		}
	}

	@Override
	public void stopPreviewInternal() {
		// Passes true, so the renderer also gets StopMode.CANCEL.
		stopPreviewWithFlag(true);
	}

	/**
	 * GL 스레드에서 실행할 작업을 전달한다.
	 */
	@Override
	public void queueEvent(Runnable runnable) {
		super.queueEvent(runnable);
	}

	@Override
	public void captureMuted(CameraView.BitmapComparator pictureListener,
							 boolean isDisplay, int limitedSize, boolean recyclePrevious, boolean capturePreviousSize) {
		captureFrame(pictureListener, isDisplay, limitedSize, recyclePrevious, capturePreviousSize);
	}

	@Override
	public void captureWithCallback(CameraView.BitmapComparator pictureListener,
									boolean isDisplay, Camera.PictureCallback rawPictureCallBack) {
		// Uses the camera's own picture path instead of a GL capture. A failure in clearListeners
		// is swallowed, but a null cameraHelper still throws at takePicture.
		this.pictureListener = pictureListener;
		AppLog.Logger.d("Noa", "takePicture " + pictureListener + isDisplay);
					try {
						cameraHelper.clearListeners();
					}catch (Exception e){}

					cameraHelper.takePicture(rawPictureCallBack, isDisplay);
	}

	@Override
	public void captureWithLimit(CameraView.BitmapComparator pictureListener, int limitedSize,
			boolean recyclePrevious, boolean capturePreviousSize) {
		captureFrameAt(pictureListener, limitedSize, recyclePrevious, capturePreviousSize);
	}

	@Override
	public void captureWithShutter(Camera.ShutterCallback shutter, CameraView.BitmapComparator pictureListener,
								   boolean isDisplay, Camera.PictureCallback rawPictureCallBack) {
		// Same as captureWithCallback, plus a shutter callback handed to takePictureWithCallbacks.
		this.pictureListener = pictureListener; AppLog.Logger.d("Noa", "takePicture " + pictureListener + isDisplay);
		try {
			cameraHelper.clearListeners();
		}catch (Exception e){}
		cameraHelper.takePictureWithCallbacks(shutter, rawPictureCallBack, isDisplay);
	}

	@Override
	public int getFinalHeight() {
		return renderer.getScaledHeight();
	}

	@Override
	public int getFinalWidth() {
		return renderer.getScaledWidth();
	}

	@Override
	public Rotation getIRotation() {
		return renderer.getRotation();
	}

	@Override
	public EglHelper getEglHelper() {
		return super.getEglHelper();
	}

	public FrameSize getOutputSize() {
		return renderer.getVideoSize();
	}

	public FrameSize getPreviewSize() {
		return renderer.getVideoFrameSize();
	}

	@Override
	public Shader getShader() {
		return (renderer != null) ? renderer.getRenderer() : null;
	}

	@Override
	public void requestRender() {
		super.requestRender();
	}

	/**
	 * 프리뷰를 종료한다. <br/>
	 *
	 * @param isCaptureSaving boolean : TRUE 일 때 렌더러의 캡처 상태를 CANCEL 로 바꾼다.
	 */
	@Override
	public void stopPreviewWithFlag(boolean isCaptureSaving) {
		// Sets previewing to false first, so isPreviewing reports stopped even if stopping face
		// detection throws.
		synchronized (this) {
			// Cleared first, so isPreviewing reports stopped even if stopping face detection
			// throws.
			previewing = false;
			if (renderer != null) renderer.resetFrameCount();
			// Face detection is stopped only when the global flag is on, the controller reports
			// detecting and the camera supports at least one detected face. The listener is
			// removed before stopFaceDetection. Any exception, including a null cameraHelper, is
			// only logged.
			if (SparkleFilter.faceDetectionEnabled) {
				try {
					if (cameraHelper.isFaceDetecting()) {
						Camera c = cameraHelper.getCamera();
						Camera.Parameters params = c.getParameters();
						if (params.getMaxNumDetectedFaces() > 0) {
							c.setFaceDetectionListener(null);
							c.stopFaceDetection();
						}
					}
				} catch (Exception e) {
					AppLog.Logger.error("onStopPreview() facedetection stop error : "
							+ e.getLocalizedMessage());
				}
			}

			if (isCaptureSaving && renderer != null) {
				renderer.sendVideoCommand(StopMode.CANCEL);
			}
		}
	}

	@Override
	public void startPreviewInternal() {
		// Not synchronized, unlike restartPreview and stopPreviewWithFlag. It needs a renderer and
		// then applies the focus mode before reading the frame-rate range.
		previewing = renderer.startPreview();
		initializeFocusMode();
		CameraController cameraHelper = this.cameraHelper;
		if (cameraHelper != null) {
			try {
				// getPreviewFpsRange fills {min, max} in frames per second times 1000, so hwCamFps
				// first takes max/1000.
				int[] fpsRange = new int[2];
				cameraHelper.getCamera().getParameters().getPreviewFpsRange(fpsRange);
				AppLog.Logger.info("startPreviewTry:camFPS:" + fpsRange[0] + "~" + fpsRange[1]);
				Constants.hwCamFps = fpsRange[1] / 1000;
				// 범위가 좁은 고정 fps 카메라만 30 으로 제한한다.
				if ((fpsRange[1] - fpsRange[0]) / 1000 < 10 && Constants.hwCamFps > 30) {
					Constants.hwCamFps = 30;
				} else {
					Constants.hwCamFps = 9999;
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// Still reached when reading the range throws, because only the block above catches
			// it.
			this.cameraHelper.startFocus();
		}
		AppLog.Logger.error("onStartPreviewFinished");
	}

	@Override
	public void release() {
		recycleImage();

		// renderer.release runs on the computation scheduler, so release returns before the
		// renderer has finished. The image was already recycled on the calling thread.
		Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                if (renderer != null) {
                    renderer.release();
                }
            }
        })
                .subscribeOn(Schedulers.computation())
                .subscribe();
		// Sent before setHandler(null), which would otherwise leave no handler to receive it.
		// setHandler(null) also clears the renderer's handler and makes later capture results
		// drop.
		if (handler != null) {
			handler.sendEmptyMessage(5863);
		}

		setHandler(null);
	}

	@Override
	public void setCameraHelper(CameraController cameraHelper) {
		// No null check, so this assumes initRenderer has run.
		this.cameraHelper = cameraHelper;
        renderer.setCamera(cameraHelper);
	}

	public void setCaptureState(StopMode state) {
		if (renderer != null) {
            renderer.sendVideoCommand(state);
		}
	}

	public void setCaptureStateRestart() {
        // Same as resumeCapture, but without the null check.
        renderer.restartVideo();
	}

	@Override
	public void setImage(Bitmap image) {
        // The bitmap is kept even without a renderer, so recycleImage can still free it later.
        this.image = image;
		if (renderer != null) {
			renderer.setImageBitmap(image, false, null);
		}
	}

	@Override
	public void setImageWithParams(Bitmap image, WeakHandler handler, Shader filter,
									 Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
		// A null filter returns before image is replaced, so the previous bitmap stays held.
		if (filter == null) {
			AppLog.Logger.error("setImageAllParam error : filter is null");
			return;
		}

        this.image = image;
		if (renderer != null) {
			renderer.setImageBitmapAsync(image, false, handler, filter, rotation,
					flipHorizontal, flipVertical);
		}
	}

	@Override
	public void setImageWithShader(Bitmap image, Shader filter) {
		if (filter == null) {
			AppLog.Logger.error("setImageAllParam error : filter is null");
			return;
		}

        this.image = image;
		if (renderer != null) {
			// Same path as setImageWithParams, but with no handler, no rotation and no flips.
			renderer.setImageBitmapAsync(image, false, null, filter, null, false, false);
		}
	}

	@Override
	public boolean isFlipHorizontal() {
		return renderer.getFlipX();
	}

	@Override
	public boolean isFlipVertical() {
		return renderer.getFlipY();
	}

	public boolean startRecording(CaptureParams captureParams, boolean useMediaCodec) {
		// Returns renderer.loadVideo's result and needs a renderer.
		return renderer.loadVideo(captureParams, useMediaCodec);
	}

	@Override
	public void setOrientation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
		if (renderer != null) {
			renderer.setRotationAndFlip(rotation, flipHorizontal, flipVertical);
		}
	}

	@Override
	public void resetImage() {
		if (renderer != null) {
			// Same clearing as setScaleType, but the scale type is left unchanged.
			renderer.deleteBitmapTexture();
		}
		if (image != null && !image.isRecycled()) {
			image.recycle();
		}
		image = null;
	}

	@Override
	public void setRotation(Rotation rotation) {
		if (renderer != null) {
			renderer.setRotation(rotation);
		}
	}

	@Override
	public void setShader(Shader filter) {
		// A null shader is only logged; otherwise the renderer switches shaders through
		// setRendererAsync.
		if (filter == null) {
			AppLog.Logger.error("setShader error : shader is null");
			return;
		}
		if (renderer != null) {
			renderer.setRendererAsync(filter);
		}
	}
}
