/*
 * Wraps one legacy android.hardware.Camera and its numeric id behind the CameraController calls.
 * The openCamera method releases any current camera before opening the requested id. After that,
 * preview, parameter, zoom, flash, focus and capture calls all act on the stored camera.
 * Orientation math combines the display rotation from the window service with the sensor's facing
 * and orientation. The release method stops the preview and frees the camera, while destroy also
 * drops the context, so calls that need the window service fail after it.
 */
package com.zenvilin.android.engine.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.WindowManager;

import com.zenvilin.android.engine.gl.GlConfig;
import com.zenvilin.base.util.AppLog.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class Camera1Controller implements CameraController, Camera.OnZoomChangeListener
{
    private Camera.OnZoomChangeListener zoomListener;
    private Camera camera;
    private Context context;
    private int cameraId;

    public Camera1Controller(Context context)
    {
        this.context = context;
    }

    /**
     * Uses the same steps as takePicture, but also passes the shutter callback.
     */
    public void takePictureWithCallbacks(Camera.ShutterCallback shutter, Camera.PictureCallback callback, boolean on) {
        try {
            // Unless GlConfig.keepPreviewCallback is set, the preview callback is removed so
            // frames stop arriving during capture.
            if(!GlConfig.keepPreviewCallback) {
                camera.setPreviewCallback((Camera.PreviewCallback) null);
            }

            Logger.d("Noa", "!! go takePicture");
            Runtime.getRuntime().gc();

            // The third argument receives the JPEG data, and the raw-data callback is left null.
            camera.takePicture(shutter, (Camera.PictureCallback)null, callback);
        } catch (Exception e) {
            Logger.d("Noa", "!! go takePicture ERROR : " + e.getLocalizedMessage());
            if (callback != null) {
                // On failure the callback still runs with null data and a null camera, so a caller
                // waiting for the picture still hears back.
                callback.onPictureTaken((byte[])null, (Camera)null);
            }
        }
    }

    /**
     * Returns null when the camera is closed, when reading the parameters throws, or when the
     * camera reports no flash modes.
     */
    public List<String> getSupportedFlashModes() {
        List flashModes = null;

        try {
            flashModes = this.getCamera().getParameters().getSupportedFlashModes();
        } catch (Exception e) {
        }

        return flashModes;
    }

    public CameraController.CameraInfoHolder getCameraInfo() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // When no camera is open, the info keeps its zero defaults: facing 0, which is the back
        // camera, and orientation 0.
        if (this.isOpen()) {
            Camera.getCameraInfo(this.getCameraId(), info);
        }

        CameraController.CameraInfoHolder holder = new CameraController.CameraInfoHolder();
        holder.facing = info.facing;
        holder.orientation = info.orientation;
        return holder;
    }

    protected final Context getContext() {
        return this.context;
    }

    protected final Camera.Parameters getParameters() {
        return this.camera.getParameters();
    }

    /**
     * Stops the preview before releasing the camera and nulls the field, so repeated calls do
     * nothing.
     */
    public final void release() {
        if (this.camera != null) {
            this.stopPreview();
            this.camera.release();
            this.camera = null;
        }

    }

    /**
     * Throws if no camera is open.
     */
    public final Camera.Size getPreviewSize() {
        Camera.Size previewSize = this.camera.getParameters().getPreviewSize();
        return previewSize;
    }

    public int getDisplayOrientation() {
        int rotation = ((WindowManager)this.getContext().getSystemService("window")).getDefaultDisplay().getRotation();
        byte defaultDegrees = 0;
        int degrees = defaultDegrees;
        // Display rotations 0 to 3 map to 0, 90, 180 and 270 degrees; case 3 falls into the empty
        // case 0, which changes nothing.
        switch(rotation) {
            case 1:
                degrees = 90;
                break;
            case 2:
                degrees = 180;
                break;
            case 3:
                degrees = 270;
            case 0:
        }

        CameraController.CameraInfoHolder holder = this.getCameraInfo();
        // For a front sensor at 270 with the display at 90, (270 + 90) % 360 = 0 and (360 − 0) %
        // 360 = 0. For a back sensor at 90 with the display at 0, (90 − 0 + 360) % 360 = 90.
        return holder.facing == 1?(360 - (holder.orientation + degrees) % 360) % 360:(holder.orientation - degrees + 360) % 360;
    }

    public final int getCameraId() {
        return this.cameraId;
    }

    /**
     * Unlike release, this does not stop the preview first, and it clears the context.
     */
    public void destroy() {
        if (this.camera != null) {
            this.camera.release();
            this.camera = null;
        }

        this.context = null;
    }

    public final Camera getCamera() {
        return this.camera;
    }

    public List<String> getSupportedFocusModes2() {
        List focusModes = null;

        try {
            focusModes = this.getCamera().getParameters().getSupportedFocusModes();
        } catch (Exception e) {
        }

        return focusModes;
    }

    public final void setCamera(Camera camera) {
        this.camera = camera;
    }

    public final void stopPreview() {
        // Synchronized on this controller so two stop calls cannot interleave.
        synchronized (this) {
            if (this.camera != null) {
                try {
                    // The preview callback is cleared first. Each step catches its own failure, so
                    // stopPreview is still attempted if clearing the callback fails.
                    this.camera.setPreviewCallback((Camera.PreviewCallback)null);
                } catch (Exception e) {
                    Logger.log("stopPreview setPreviewCallback fail e : " + e.getLocalizedMessage());
                }

                try {
                    this.camera.stopPreview();
                } catch (Exception e) {
                    Logger.log("stopPreview fail e : " + e.getLocalizedMessage());
                }
            }
        }

    }

    /**
     * Returns 1 when the parameters cannot be read, including when no camera is open, since a
     * NullPointerException is a RuntimeException.
     */
    public int getMaxZoom() {
        try {
            return this.getParameters().getMaxZoom();
        } catch (RuntimeException e) {
            Logger.log("getMaxZoom FAIL e : " + e.getLocalizedMessage());
            return 1;
        }
    }

    public boolean isZoomSupported() {
        try {
            return this.getParameters().isZoomSupported();
        } catch (RuntimeException e) {
            Logger.log("isZoomSupported FAIL e : " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Reading the parameters is outside the try, so this throws when no camera is open; a rejected
     * setParameters is silently ignored.
     */
    public void setFlashMode(String flashMode) {
        Camera.Parameters parameters = this.getCamera().getParameters();
        parameters.setFlashMode(flashMode);

        try {
            this.getCamera().setParameters(parameters);
        } catch (RuntimeException e) {
            ;
        }

    }

    public void takePicture(Camera.PictureCallback callback, boolean finish) {
        try {
            if(!GlConfig.keepPreviewCallback) {
                camera.setPreviewCallback((Camera.PreviewCallback) null);
            }

            Logger.d("Noa", "!! go takePicture");
            Runtime.getRuntime().gc();

            camera.takePicture((Camera.ShutterCallback)null, (Camera.PictureCallback)null, callback);
        } catch (Exception e) {
            Logger.d("Noa", "!! go takePicture ERROR : " + e.getLocalizedMessage());
            if (callback != null) {
                callback.onPictureTaken((byte[])null, (Camera)null);
            }
        }

    }

    /**
     * The argument must be a SurfaceTexture, or the cast throws.
     */
    public void setPreviewTexture(Object texture) throws IOException {
        this.getCamera().setPreviewTexture((SurfaceTexture)texture);
    }

    public int getImageRotation() {
        int rotation = ((WindowManager)this.getContext().getSystemService("window")).getDefaultDisplay().getRotation();
        byte defaultDegrees = 0;
        int degrees = defaultDegrees;
        switch(rotation) {
            case 1:
                degrees = 90;
                break;
            case 2:
                degrees = 180;
                break;
            case 3:
                degrees = 270;
            case 0:
        }

        CameraController.CameraInfoHolder holder = this.getCameraInfo();
        // For a front sensor at 270 with the display at 90, (270 + 90) % 360 = 0. The front case
        // adds the rotation here, while getDisplayOrientation negates it.
        return holder.facing == 1?(holder.orientation + degrees) % 360:(holder.orientation - degrees + 360) % 360;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * Forwards the event, passing this controller's current camera rather than the argument.
     */
    public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
        if (this.zoomListener != null) {
            this.zoomListener.onZoomChange(zoomValue, stopped, this.getCamera());
        }

    }

    /**
     * Sorts the list in place with the largest area first; returns null if the sizes cannot be
     * read or are null.
     */
    public List<Camera.Size> getSupportedPreviewSizes2() {
        List sizes = null;

        try {
            sizes = this.getCamera().getParameters().getSupportedPreviewSizes();
            Collections.sort(sizes, new SizeAreaComparator());
        } catch (Exception e) {
        }

        return (List<Camera.Size>) sizes;
    }

    public void openCamera(int cameraID) throws Exception {
        try {
            // Releases first, so the previous camera is closed even when the new open fails.
            this.release();
            if (this.getNumberOfCameras() > 1) {
                Logger.log("try open Camera : " + cameraID);
                Camera opened = Camera.open(cameraID);
                this.setCamera(opened);
                Logger.log("try open Camera success");
            } else if (cameraID == 0) {
                this.setCamera(Camera.open());
            } else {
                throw new Exception();
            }

            // The id is recorded only after the open succeeds.
            this.setCameraId(cameraID);
        } catch (Exception e) {
            Logger.log("try open Camera fail e : " + e.getLocalizedMessage());
            // Rethrows a plain Exception that carries only the message, so the original exception
            // type is lost to callers.
            throw new Exception(e.getLocalizedMessage());
        }
    }

    public void setFocusMode(String focusMode) {
        Camera.Parameters parameters = this.getCamera().getParameters();
        parameters.setFocusMode(focusMode);

        try {
            this.getCamera().setParameters(parameters);
        } catch (RuntimeException e) {
            ;
        }

    }

    public final boolean isOpen() {
        return this.camera != null;
    }

    /**
     * Any failure, such as a value outside 0 to getMaxZoom or a closed camera, is logged and
     * ignored.
     */
    public void setZoom(int zoomValue) {
        try {
            Camera.Parameters parameters = this.getParameters();
            parameters.setZoom(zoomValue);
            this.getCamera().setParameters(parameters);
        } catch (RuntimeException e) {
            Logger.log("setZoom FAIL e : " + e.getLocalizedMessage());
        }

    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public final boolean isFrontCamera() {
        boolean isFront = false;

        try {
            // CAMERA_FACING_FRONT is 1; when no camera is open, getCameraInfo reports facing 0, so
            // the result is false.
            if (Camera.CameraInfo.CAMERA_FACING_FRONT == this.getCameraInfo().facing) {
                isFront = true;
            }

            return isFront;
        } catch (RuntimeException e) {
            Logger.log("isFaceCamera fail e : " + e.getLocalizedMessage());
            return false;
        }
    }

    public boolean isFrontCameraId(String cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();

        try {
            // An id that is not numeric, or one the system does not know, is caught and gives
            // false.
            Camera.getCameraInfo(Integer.parseInt(cameraId), info);
            boolean isFront = false;
            if (info.facing == 1) {
                isFront = true;
            }

            return isFront;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public List<Camera.Size> getSupportedPictureSizes2() {
        List sizes = null;

        try {
            sizes = this.getCamera().getParameters().getSupportedPictureSizes();
            // The list is sorted only when it is non-empty, and a null list is returned as null.
            if (sizes != null && sizes.size() > 0) {
                Collections.sort(sizes, new Camera1Controller.SizeAreaComparator());
            }
        } catch (Exception e) {
        }

        return (List<Camera.Size>) sizes;
    }

    public void startPreview() {
        try {
            // Any failure, including a closed camera, is swallowed.
            this.camera.startPreview();
        } catch (Exception e) {
            ;
        }

    }

    public void clearListeners() {
    }

    public boolean hasFlash() {
        List<String> modes = getSupportedFlashModes();
        // Counts either FLASH_MODE_ON or FLASH_MODE_TORCH as having a flash.
        return modes != null && (modes.contains(Camera.Parameters.FLASH_MODE_ON)
                || modes.contains(Camera.Parameters.FLASH_MODE_TORCH));
    }

    public boolean canSetFocusMode() {
        List<String> modes = getSupportedFocusModes2();
        return modes != null && !modes.isEmpty();
    }

    public void startFocus() {
        try {
            String mode = getParameters().getFocusMode();
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode)) {
                // The null callback means no focus result is delivered.
                camera.autoFocus(null);
            } else {
                camera.cancelAutoFocus();
            }
        } catch (RuntimeException e) {
            Logger.log("startFocus fail e : " + e.getLocalizedMessage());
        }
    }

    public boolean isFaceDetecting() {
        return false;
    }

    public boolean isMirrorSupported() {
        return false;
    }

    public void setOrientation(int degrees) {
        // Writes the shared static GlConfig.orientation, which every controller sees.
        GlConfig.orientation = degrees;
    }

    // Orders sizes by area, largest first; nulls last
    public static final class SizeAreaComparator implements Comparator<Camera.Size> {
        /**
         * For example, 1920×1080 (2,073,600) sorts before 1280×720 (921,600).
         */
        public int compare(Camera.Size first, Camera.Size second) {
            if (first == null && second == null) {
                return 0;
            } else if (first == null) {
                return 1;
            } else if (second == null) {
                return -1;
            } else {
                int firstArea = first.width * first.height;
                int secondArea = second.width * second.height;
                return firstArea < secondArea ? 1 : (firstArea > secondArea ? -1 : 0);
            }
        }
    }
}
