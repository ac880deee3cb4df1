/*
 * Base for a camera preview: it wraps a CameraController built by CameraFactory and drives
 * opening, starting, stopping and reopening the camera. Open requests go through openCamera, which
 * lazily starts an OpenCameraThread and queues the actual open on mHandler; a successful open
 * posts a CameraOpenEvent, and a failure reaches onFailedOpenCamera. Start requests check
 * mIsCameraReopening under the instance lock. While a background reopen runs, they only set
 * mIsRequestCameraStart and maybe a listener, and the reopen thread replays them once it ends.
 * Subclasses supply the real preview start, the settings and the failure handling, and after
 * release the open and reopen paths return early.
 */
package com.zenvilin.android.engine.view;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.HandlerThread;

import com.zenvilin.android.engine.base.BaseConfig;
import com.zenvilin.android.engine.camera.CameraController;
import com.zenvilin.android.engine.camera.CameraFactory;
import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.util.WeakHandler;
import com.zenvilin.base.util.AppLog.Logger;

/**
 * Base class for a camera preview that opens the camera through a handler and starts the preview.
 */
public abstract class CameraPreview {

    /**
     * Posted on the EventBus by the queued open task after a successful open, and by
     * sendCameraOpenMessage.
     */
    public static class CameraOpenEvent {

    }

    protected CameraController mCameraHelper;

    /**
     * Set before the background reopen thread starts and cleared only inside that thread, once
     * the reopen attempt ends. While it is true, start requests are recorded, not run.
     */
    private boolean mIsCameraReopening = false;

    /**
     * Records a start that was asked for while a reopen was running. Each start call clears it
     * first, and the reopen thread reads it when the reopen ends to decide whether to call
     * startPreviewOnly.
     */
    private boolean mIsRequestCameraStart = false;

    protected WeakHandler mHandler;

    public abstract void onFailedOpenCamera(String s);

    public abstract void onActivitySetting();

    public abstract boolean isPreviewing();

    public abstract void restartPreview();

    public abstract void setHandler(WeakHandler weakHandler);

    public abstract void setActNHandler(Activity activity, WeakHandler weakHandler);

    /**
     * When true, a queued open task is skipped if the camera is already open, so repeated open
     * requests do not open it again. It is set through setCheckCameraOpenOverlap.
     */
    private boolean mIsCheckOpenOverlap;
    public boolean isOpenedCamera() {
        return mCameraHelper != null && mCameraHelper.isOpen();
    }

    /**
     * Created on the first openCamera call and kept until release quits it and clears it.
     */
    private OpenCameraThread mThread = null;

    /**
     * Set only by release and never cleared; once true, requestOpen, reopenCameraOnBackground and
     * the reopen thread return without touching the camera.
     */
    private boolean mIsRelease;

    /**
     * The camera is not opened directly: this hands the id to requestOpen, which queues the open
     * as a task on mHandler.
     */
    public void openCamera(int cameraId) throws Exception {
        if (mThread == null) {
            try {
                Logger.debug("camera make open thread");
                mThread = new OpenCameraThread("");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        synchronized (mThread) {
            Logger.debug("camera open request");
            mThread.requestOpen(cameraId);
        }

    }

    /**
     * Reopens with the id the controller already holds, and does nothing when the controller is
     * missing or already open.
     */
    public void openCameraFromPerm() throws Exception {
        if (mCameraHelper != null && !mCameraHelper.isOpen()) {
            openCamera(mCameraHelper.getCameraId());
        }
    }

    public void setCamera(Camera camera) {
        if (mCameraHelper != null) {
            mCameraHelper.setCamera(camera);
        }
    }
    public void setCameraId(int cameraId) {
        if (mCameraHelper != null) {
            mCameraHelper.setCameraId(cameraId);
        }
    }

    /**
     * Each constructor builds a fresh controller for the context and selects cameraId on it
     * without opening the camera. This variant also stores the handler used for open tasks and
     * start retries.
     */
    private void initialize(final Context context, final int cameraId, WeakHandler handler) {
        mCameraHelper = CameraFactory.create(context);
        mCameraHelper.setCameraId(cameraId);
        this.mHandler = handler;
    }

    private void initialize(final Context context, final int cameraId) {
        mCameraHelper = CameraFactory.create(context);
        mCameraHelper.setCameraId(cameraId);
    }

    public CameraPreview(final Context context, final int cameraId) {
        initialize(context, cameraId);
    }

    public CameraPreview(Context context, int cameraId, WeakHandler handler) {
        initialize(context, cameraId, handler);
    }

    /**
     * Restarts the preview on the given camera id. It returns false only when
     * BaseConfig.deviceLevel is 0, and otherwise true, even if the camera is still closed and no
     * preview started. While a background reopen runs, the listener is stored and the start is
     * left to the reopen thread.
     */
    public boolean startPreviewOnly(final boolean applySettings, final int cameraId, CameraReopenListener listener) throws Exception {
        if (BaseConfig.deviceLevel == 0) {
            return false;
        }

        mIsRequestCameraStart = false;
        synchronized (this) {
            if (mIsCameraReopening) {
                this.mCameraReOpenedListener = listener;
                mIsRequestCameraStart = true;
                return true;
            }

            Logger.debug("check opend camera : " + mCameraHelper.isOpen() + " " + mCameraHelper.getCameraId());
            if (!mCameraHelper.isOpen()) {
                openCamera(cameraId);
            }

            if (mCameraHelper.isOpen()) {
                if (applySettings) {
                    onActivitySetting();
                }
                startPreviewTry();
            }

            // The listener is called whenever the reopen check passes, whether or not the camera
            // opened and the preview started.
            if (listener != null) {
                listener.onReopened();
            }

            return true;
        }
    }

    /**
     * Same flow as the overload above, but keeps the controller's current camera id.
     */
    public boolean startPreviewOnly(final boolean applySettings, CameraReopenListener listener) throws Exception {
        Logger.debug("Alex1 startPreview only");
        if (BaseConfig.deviceLevel == 0) {
            return false;
        }

        mIsRequestCameraStart = false;
        synchronized (this) {
            if (mIsCameraReopening) {
                this.mCameraReOpenedListener = listener;
                mIsRequestCameraStart = true;
                return true;
            }
            Logger.debug("check opend camera : " + mCameraHelper.isOpen() + " " + mCameraHelper.getCameraId());
            if (!mCameraHelper.isOpen()) {
                openCamera(mCameraHelper.getCameraId());
            }
            Logger.debug("Alex startPreview : " + mCameraHelper.isOpen() + " / " + applySettings);
            if (mCameraHelper.isOpen()) {
                if (applySettings) {
                    onActivitySetting();
                }
                startPreviewTry();
            }

            if (listener != null) {
                listener.onReopened();
            }

            return true;
        }

    }

    /**
     * Unlike the other overloads, this neither opens the camera, applies settings nor checks for a
     * running reopen. It returns false when the camera is closed and otherwise just calls
     * startPreviewTry.
     */
    public boolean startPreviewOnly() throws Exception {
        Logger.debug("Alex1 startpreview only");
        synchronized (this) {
            if (BaseConfig.deviceLevel == 0) {
                return false;
            }

            if (!mCameraHelper.isOpen()) {
                return false;
            }


            Logger.debug("check opend camera : " + mCameraHelper.isOpen() + " " + mCameraHelper.getCameraId());
            startPreviewTry();
            return true;
        }

    }

    public boolean startPreviewOnly(final boolean applySettings) throws Exception {
        return startPreviewOnly(applySettings, (CameraReopenListener)null);
    }

    /**
     * Subclass hook that starts the real preview; this class calls it only after the controller
     * reports the camera open, inside the instance lock.
     */
    protected abstract void startPreviewTry();

    public boolean startPreview() throws Exception {
        return this.startPreview(true);
    }

    /**
     * Retry task for startPreview: it re-runs it with the isReset value saved in mIsReset, so a
     * closed camera is polled every 100 ms until it opens. Exceptions from the retry end here and
     * are not rethrown.
     */
    private Runnable mStartPreviewRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Logger.debug("comm check retry startpreview");
                startPreview(mIsReset);
            } catch (Exception e) {
                new Throwable(e);
            }
        }
    };

    /**
     * Any pending retry is removed first, so at most one is queued. Example: startPreview(true)
     * while the camera is closed saves mIsReset = true and posts the retry. 100 ms later
     * startPreview(true) runs again, and once the camera is open it applies settings and calls
     * startPreviewTry. Without a handler no retry is made.
     */
    public boolean startPreview(final boolean isReset) throws Exception {

        if (BaseConfig.deviceLevel == 0) {
            return false;
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(mStartPreviewRunnable);
        }

        mIsRequestCameraStart = false;
        synchronized (this) {
            // During a reopen the start is only recorded and no listener is stored, so the reopen
            // thread replays it with whatever listener an earlier startPreviewOnly left.
            if (mIsCameraReopening) {
                mIsRequestCameraStart = true;
                return true;
            }

            Logger.debug("comm check opend camera : " + mCameraHelper.isOpen() + " " + mCameraHelper.getCameraId());
            if (mCameraHelper.isOpen()) {
                if (isReset) {
                    onActivitySetting();
                }
                startPreviewTry();
            } else {
                // Camera not open yet: retry shortly
                this.mIsReset = isReset;
                if (mHandler != null) {
                    mHandler.removeCallbacks(mStartPreviewRunnable);
                    mHandler.postDelayed(mStartPreviewRunnable, 100);
                }
            }

            return true;
        }

    }

    private boolean mIsReset = false;

    /**
     * The instance lock keeps the stop from interleaving with a start running on another thread.
     */
    public void stopPreview() {
        synchronized (this) {
            mCameraHelper.stopPreview();
            Logger.debug("stopPreview ");
        }
    }

    /**
     * Does nothing when the id matches the current one. Otherwise it releases the camera, queues
     * an open on the new id and starts the preview, which retries every 100 ms until that open
     * completes.
     */
    public void switchCamera(final int cameraId) throws Exception {
        if (mCameraHelper != null) {
            if (mCameraHelper.getCameraId() != cameraId) {
                releaseCamera();
                openCamera(cameraId);
                startPreview();
            }
        }
    }

    /**
     * Final teardown: cancels start retries, destroys the controller, drops the handler and quits
     * the open thread. mIsRelease makes tasks that are still queued or running return at their
     * next check.
     */
    public void release() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mStartPreviewRunnable);
        }
        mCameraHelper.destroy();
        mHandler = null;
        if (mThread != null) {
            mThread.quit();
        }
        mThread = null;
        mIsRelease = true;
    }

    /**
     * The preview is stopped before the camera is released.
     */
    public void releaseCamera() {

        stopPreview();
        synchronized (this) {
            mCameraHelper.release();
        }

    }

    public void releaseHandler() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mStartPreviewRunnable);
        }
    }

    /**
     * Fully releases the camera and restarts it on cameraId with settings applied. The listener
     * fires in that call, or later from the reopen thread if a reopen is in progress.
     */
    public void changeCameraRatio(final int cameraId, CameraReopenListener listener) throws Exception {
        if (mCameraHelper != null) {
            releaseCamera();
            startPreviewOnly(true, cameraId, listener);
        }
    }

    /**
     * With isAll the camera is released and reopened on its current id. Without it only the
     * preview is stopped, so the open camera is reused. Both paths restart with settings applied.
     */
    public  void changeCameraRatio(CameraReopenListener listener, boolean isAll) throws Exception {
        if (mCameraHelper != null) {
            if (isAll) {
                releaseCamera();
            } else {
                stopPreview();
            }
            startPreviewOnly(true, listener);
        }
    }

    public CameraController getCameraHelper() {
        return mCameraHelper;
    }

    public void sendCameraOpenMessage() {
        EventBus.getInstance().post(new CameraOpenEvent());
    }

    protected abstract void removePreview();

    private CameraReopenListener mCameraReOpenedListener;

    public interface CameraReopenListener {
        void onReopened();
    }

    /**
     * Releases and reopens the camera on a new thread without blocking the caller, calling the
     * controller directly rather than through the open thread.
     */
    public void reopenCameraOnBackground() {



        if (mIsCameraReopening) {
            return;
        }

        if (mIsRelease) {
            return;
        }
        // Set before the thread starts so that a second call, or any start call, already sees the
        // reopen in progress.
        mIsCameraReopening = true;

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (mIsRelease) {
                    return;
                }
                try {
                    synchronized(this) {
                        long s = System.currentTimeMillis();
                        try {
                            releaseCamera();
                            mCameraHelper.openCamera(mCameraHelper.getCameraId());
                        } finally {
                            // Cleared in finally even if release or open throws, so start calls
                            // are no longer deferred once this attempt ends.
                            mIsCameraReopening = false;
                        }
                        Logger.debug("relase camera " + (System.currentTimeMillis() - s));

                        if (mIsRelease) {
                            return;
                        }
                        // Replays a start that arrived during the reopen, using the listener it
                        // stored, with settings applied.
                        if (mIsRequestCameraStart) {
                            Logger.debug("relase camera end - request start ");
                            startPreviewOnly(true, mCameraReOpenedListener);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * HandlerThread created and started on the first openCamera call; the open tasks it requests
     * are posted through the outer mHandler.
     */
    private class OpenCameraThread extends HandlerThread {

        public OpenCameraThread(String name) throws InterruptedException {
            super(name);
            start();
        }

        synchronized void signal() {
            notify();
        }

        /**
         * Queues one open of cameraId. The task checks mIsRelease again when it runs, because
         * release may come after queuing. On failure it interrupts this thread and passes the
         * exception text to onFailedOpenCamera, and on both paths it ends by notifying any thread
         * waiting on this object.
         */
        public void requestOpen(final int cameraId) throws Exception {

            Logger.debug("openCameraThread : " + mIsRelease + " / " + mIsCheckOpenOverlap + " / " + mCameraHelper.isOpen());
            if (mIsRelease) {
                return;
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (mIsRelease) {
                        return;
                    }


                    if (mIsCheckOpenOverlap && mCameraHelper.isOpen()) {
                        return;
                    }

                    try {
                        Logger.debug("thread open start " + cameraId);
                        mCameraHelper.openCamera(cameraId);
                        sendCameraOpenMessage();
                        Logger.debug("thread open end " + cameraId);
                    } catch (Exception e) {
                        Logger.debug("thread open error : " + e.toString());
                        interrupt();

                        onFailedOpenCamera(e.toString());
                    }
                    signal();

                }
            });

        }
    }

    public void setCheckCameraOpenOverlap(boolean free) {
        mIsCheckOpenOverlap = free;
    }
}
