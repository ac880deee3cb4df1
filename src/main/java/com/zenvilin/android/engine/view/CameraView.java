/*
 * Ties a camera, reached through the inherited camera helper, to a preview controller that draws
 * frames and takes pictures. setPreview installs the controller, hands it the helper, and
 * registers a texture listener so the camera opens when the texture appears and is released when
 * the texture goes; the SurfaceHolder callbacks do the same for surface-based previews. Capture
 * and preview start/stop calls are forwarded to the controller and do nothing when none is set.
 * mIsOnStop is set by onStop only while the camera is open, and it lets onStart reopen the preview
 * and camera after a stop.
 */
package com.zenvilin.android.engine.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.zenvilin.android.engine.camera.CameraController;
import com.zenvilin.base.util.WeakHandler;
import com.zenvilin.base.util.AppLog.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public abstract class CameraView extends CameraPreview implements SurfaceHolder.Callback {

    /**
     * The controller that every capture and preview call goes to; null until setPreview, and
     * cleared by removePreview and release.
     */
    private PreviewController mPreview;
    /**
     * Holds the same object as mPreview after setPreview, typed as CameraView2 for the readiness,
     * handler and texture-listener calls; several methods fall back to a default when it is null.
     */
    private CameraView2 mGPUImage;
    /**
     * True after onStop released an open camera, or when set through setStopFlag, so onStart knows
     * to restart; onStart always clears it.
     */
    private boolean mIsOnStop;
    /**
     * When true, the surface and texture callbacks and onStart do not open the camera.
     */
    private boolean mIsDisablePreview;

    @Deprecated
    protected Activity mActivity;

    public CameraView(Context context, int cameraId){
        super(context, cameraId);
    }

    @Deprecated
    public CameraView(Context context, int cameraId, WeakHandler handler){
        super(context, cameraId, handler);
    }
    @Deprecated
    public CameraView(Context context, CameraView2 mGPUImage, int cameraId){
        super(context, cameraId);
        this.mGPUImage = mGPUImage;
        // setPreview assigns mGPUImage again from the same argument and also registers the texture
        // listener.
        setPreview(mGPUImage);
    }

    @Deprecated
    public CameraView(Context context, CameraView2 mGPUImage, int cameraId, boolean isDefaultPreview){
        super(context, cameraId);
        this.mGPUImage = mGPUImage;
        // Without isDefaultPreview the view is only stored, so captures do nothing and the texture
        // does not open the camera until setPreview is called.
        if(isDefaultPreview){
            setPreview(mGPUImage);
        }
    }

    public interface BitmapComparator{
        boolean matchesPreview(Bitmap bitmap1, Bitmap bitmap2);
        boolean matchesOriginal(Bitmap bitmap1, Bitmap bitmap2);
    }

    @Deprecated
    public void capture(Camera.ShutterCallback shutterCallback,
                              BitmapComparator comparator, Camera.PictureCallback pictureCallback) {
        capture(shutterCallback, comparator, false, pictureCallback);
    }

    public void capture(final BitmapComparator comparator, final Camera.PictureCallback pictureCallback){
        capture(comparator, false, pictureCallback);
    }

    public void capture(final BitmapComparator comparator,
                              final boolean viaWindowSurface,
                              final Camera.PictureCallback pictureCallback
    ) {
        // Every capture variant silently does nothing when no controller is installed, so the
        // picture callback never fires.
        if (mPreview != null) {
            mPreview.captureWithCallback(comparator, viaWindowSurface, pictureCallback);
        }
    }

    @Deprecated
    public void capture(final Camera.ShutterCallback shutterCallback,
                        final BitmapComparator comparator,
                        boolean viaWindowSurface,
                        final Camera.PictureCallback pictureCallback
    ) {
        if (mPreview != null) {
            mPreview.captureWithShutter(shutterCallback, comparator, viaWindowSurface, pictureCallback);
        }
    }

    public void captureMuteMode(BitmapComparator comparator, boolean viaWindow, int degree,
                                boolean flipHorizontal, boolean flipVertical){
        if (mPreview != null) {
            mPreview.captureMuted(comparator, viaWindow, degree, flipHorizontal, flipVertical);
        }
    }

    public void captureMuteModeColl(BitmapComparator comparator, int degree,
                                boolean flipHorizontal, boolean flipVertical){
        if (mPreview != null) {
            mPreview.captureWithLimit(comparator, degree, flipHorizontal, flipVertical);
        }
    }

    public com.zenvilin.android.engine.view.CameraView2 getPreview(){ return this.mGPUImage; }

    public boolean isDisablePreview() {
        return mIsDisablePreview;
    }

    public boolean isFront(String cameraId){
        return mCameraHelper.isFrontCameraId(cameraId);
    }

    @Override
    public boolean isPreviewing(){
        // Reports not previewing when no CameraView2 is attached.
        if(mGPUImage != null){
            return mGPUImage.isPreviewing();
        }
        return false;
    }

    @Deprecated
    public void onStart(){
        Logger.log("roanewcamera onStart " + mIsOnStop);
        // Restarts only after a stop that released an open camera and only while preview is
        // enabled; for example, if onStop ran while the camera was closed, mIsOnStop stays false
        // and this call only resets the flag.
        if (mIsOnStop && !mIsDisablePreview) {
            // Separate try blocks mean a failed startPreview is logged and opening the camera is
            // still attempted.
            try {
                startPreview(true);
            } catch (Exception e) {
                Logger.log("isFromVideo and open camera error : " + e.getLocalizedMessage());
            }

            try {
                // Opens the camera only when the view is not yet ready, matching the texture and
                // surface callbacks.
                if (mGPUImage != null && !mGPUImage.isReady() && !mIsDisablePreview) {
                    Logger.log("roanewcamera open camera " + mCameraHelper.getCameraId());
                    openCamera(mCameraHelper.getCameraId());
                }
            } catch (Exception e) {
                Logger.log("error " + e.getLocalizedMessage());
            }
        }
        // Cleared on every path, so a second onStart without an onStop in between does nothing.
        mIsOnStop = false;
    }

    public void onStop(){
        onStop(false);
    }

    @Override
    public void release(){
        // The handler is cleared first so no further messages reach it during teardown.
        mHandler = null;
        removePreview();
        if (mGPUImage != null) {
            // mGPUImage may still be set when no controller was installed, as with the constructor
            // called with isDefaultPreview false, so its helper is detached separately.
            mGPUImage .setCameraHelper(null);
            mGPUImage = null;
        }
        mActivity = null;
        super.release();
    }

    @Override
    protected void removePreview(){
        if (mPreview != null) {
            // Drops the old controller's link to the camera helper; setPreview calls this before
            // storing a new controller.
            mPreview.setCameraHelper(null);
            mPreview = null;
        }
    }

    @Override
    public void restartPreview(){
        if(mPreview != null){
            mPreview.restartPreview();
        }
    }

    @Override
    @Deprecated
    public void setActNHandler(Activity activity, WeakHandler handler){
        mActivity = activity;
        if(mGPUImage != null){
            mGPUImage.setHandler(handler);
        }
    }

    public void setDisablePreview(boolean disablePreview){
        // Stored here for onStart and the callbacks, and forwarded so the view applies the same
        // setting.
        mIsDisablePreview = disablePreview;
        if(mGPUImage != null){
            mGPUImage.setDisablePreview(disablePreview);
        }
    }

    @Override
    public void setHandler(WeakHandler handler){
        // Kept both on this view and on the CameraView2, since the stop and destroy paths send
        // their messages through the CameraView2's handler.
        this.mHandler = handler;
        if(mGPUImage != null){
            mGPUImage.setHandler(handler);
        }
    }

    public void onStop(boolean runInBackground) {
        // Does nothing when the camera is not open, and mIsOnStop is left unchanged.
        if(mCameraHelper.isOpen()){
            mIsOnStop = true;
            Logger.log("roanewcamera onstop release camera ");
            if(runInBackground){
                // releaseCamera runs on an io thread; the emitter never completes, and the handler
                // message below is sent without waiting for the release.
                Observable.create(new ObservableOnSubscribe<Object>() {
                    @Override
                    public void subscribe(ObservableEmitter<Object> e) throws Exception {
                        releaseCamera();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe();
            }else{
                releaseCamera();
            }
            // Message 5860 goes to the view's handler after each camera-release path: here, in
            // onSurfaceTextureDestroyed and in surfaceDestroyed.
            if(mGPUImage != null && mGPUImage.getHandler() != null){
                mGPUImage.getHandler().sendEmptyMessage(5860);
            }
        }
    }

    public void setPreview(PreviewController controller) {
        // The cast runs first, so the controller must be a CameraView2; any other implementation
        // throws ClassCastException before any state changes.
        this.mGPUImage = (com.zenvilin.android.engine.view.CameraView2) controller;
        // The old controller is detached before the new one is stored and given the helper.
        removePreview();
        mPreview = controller;
        mPreview.setCameraHelper(mCameraHelper);
        if(this.mGPUImage != null) {
            // The texture lifecycle drives the camera: it is opened when the texture becomes
            // available and released when the texture is destroyed.
            this.mGPUImage.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface,
                                                      int width, int height) {
                    try {
                        // Skips opening when the view is already ready or preview is disabled;
                        // errors are logged rather than thrown out of the framework callback.
                        if (mGPUImage != null && !mGPUImage.isReady() && !mIsDisablePreview) {
                            Logger.log("roanewcamera open camera " + mCameraHelper.getCameraId());
                            openCamera(mCameraHelper.getCameraId());
                        }
                    } catch (Exception e) {
                        Logger.log("error " + e.getLocalizedMessage());
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                                        int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    Logger.log("roanewcamera release camera ");
                    if (mCameraHelper.isOpen()) {
                        releaseCamera();
                    }
                    if(mGPUImage != null && mGPUImage.getHandler() != null){
                        mGPUImage.getHandler().sendEmptyMessage(5860);
                    }
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
    }

    @Deprecated
    public void setPreview(){
        setPreview(mGPUImage);
    }


    @Deprecated
    public void stopPreview(boolean releaseCamera){
        // The parent stop runs before the controller is told; releaseCamera is passed on unchanged
        // to stopPreviewWithFlag.
        super.stopPreview();
        if(mPreview != null) {
            mPreview.stopPreviewWithFlag(releaseCamera);
        }
    }

    /**
     * Lets callers force or cancel the restart that onStart performs.
     */
    public void setStopFlag(boolean isOnStop) {
        this.mIsOnStop = isOnStop;
    }

    @Override
    protected void startPreviewTry(){
        if(mPreview != null){
            mPreview.startPreviewInternal();
        }
    }

    @Override
    public void stopPreview(){
        super.stopPreview();
        if(mPreview != null) {
            mPreview.stopPreviewInternal();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.log("width :  "+width+" height : "+height + " isCapturedImage ? "+mGPUImage.isReady());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (mGPUImage != null && !mGPUImage.isReady() && !mIsDisablePreview) {
                Logger.log("open camera " + mCameraHelper.getCameraId());
                openCamera(mCameraHelper.getCameraId());
            }
        } catch (Exception e) {
            Logger.log("error " + e.getLocalizedMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Unlike onSurfaceTextureDestroyed, this releases the camera without first checking
        // isOpen.
        releaseCamera();
        Logger.log("release camera " + mCameraHelper.getCameraId());

        if(mGPUImage != null && mGPUImage.getHandler() != null){
            mGPUImage.getHandler().sendEmptyMessage(5860);
        }
    }

    /**
     * Contract for the preview that CameraView forwards calls to; setPreview additionally requires
     * the implementation to be a CameraView2.
     */
    public interface PreviewController{
        void captureWithCallback(BitmapComparator comparator, boolean viaWindowSurface, Camera.PictureCallback pictureCallback);
        void captureWithShutter(Camera.ShutterCallback shutterCallback,
                                BitmapComparator comparator,
                                boolean viaWindowSurface,
                                Camera.PictureCallback pictureCallback);
        void setCameraHelper(CameraController cameraHelper);

        void captureMuted (BitmapComparator comparator, boolean viaWindowSurface,
                           int degree, boolean flipHorizontal, boolean flipVertical);

        void captureWithLimit (BitmapComparator comparator, int degree,
                           boolean flipHorizontal, boolean flipVertical);

        void stopPreviewWithFlag(boolean releaseCamera);
        void stopPreviewInternal();
        void startPreviewInternal();
        void restartPreview();
    }

}
