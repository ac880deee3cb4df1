package com.zenvilin.android.engine.camera;

import android.hardware.Camera;

import java.io.IOException;
import java.util.List;

/**
 * Abstraction over a device camera; every method works on whichever camera was last opened or set.
 */
public interface CameraController
{
    void setCamera(final Camera camera);
    Camera getCamera();

    void setFocusMode(String focusMode);
    void setFlashMode(String flashMode);

    boolean isZoomSupported();
    int getMaxZoom();
    void setZoom(int zoomValue);

    Camera.Size getPreviewSize();

    List<String> getSupportedFlashModes();
    List<String> getSupportedFocusModes2();
    List<Camera.Size> getSupportedPictureSizes2();
    List<Camera.Size> getSupportedPreviewSizes2();

    void stopPreview();
    void startPreview();
    void setPreviewTexture(Object texture) throws IOException;

    /**
     * On failure the implementation calls the callback with null data instead of throwing.
     */
    void takePicture(Camera.PictureCallback callback, boolean finish);
    void takePictureWithCallbacks(Camera.ShutterCallback shutter, Camera.PictureCallback callback, boolean on);

    boolean isFrontCameraId(String cameraId);

    int getDisplayOrientation();
    int getImageRotation();

    boolean isFrontCamera();

    /**
     * Facing and sensor orientation of the open camera.
     */
    CameraInfoHolder getCameraInfo();

    /**
     * True when the open camera can fire its flash for a picture.
     */
    boolean hasFlash();

    /**
     * True when the open camera reports focus modes to choose from.
     */
    boolean canSetFocusMode();

    /**
     * Starts a focus scan in auto or macro mode; in other modes resumes continuous focus.
     */
    void startFocus();

    /**
     * Face detection is never started by this controller.
     */
    boolean isFaceDetecting();

    /**
     * The legacy camera API cannot mirror; mirroring is done when drawing.
     */
    boolean isMirrorSupported();

    /**
     * The device orientation in degrees, which the capture path reads as GlConfig.orientation.
     */
    void setOrientation(int degrees);

    int getCameraId();
    void setCameraId(int cameraId);

    void clearListeners();

    void release();

    void destroy();

    /**
     * Releases any camera already held before opening the requested one.
     */
    void openCamera(int cameraID) throws Exception;

    boolean isOpen();

    int getNumberOfCameras();

    /**
     * Plain copy of the facing and sensor orientation of a camera.
     */
    class CameraInfoHolder
    {
        public int facing;
        public int orientation;
    }
}
