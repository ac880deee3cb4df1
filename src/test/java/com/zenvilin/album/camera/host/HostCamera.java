/*
 * The host's stand-in for the phone's camera device (Camera1): a back and a front camera with their
 * usual parameters, a real JPEG for each picture, and preview frames on request. Registered for every
 * run in src/test/resources/robolectric.properties.
 */
package com.zenvilin.album.camera.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;

/**
 * Camera 0 faces back (sensor at 90 degrees), camera 1 front (270). The sensor orientation stays
 * what the device reports whatever display orientation the app sets. Callbacks of a picture come
 * on the looper of the thread that opened the camera, as on a device. Robolectric empties the camera
 * list after each test; the host gives its cameras again when the list is next asked for empty, so a
 * test may set other cameras for itself, though not none.
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    /**
     * These are in Camera.Parameters flatten form: key=value pairs joined by ';'.
     */
    private static final String BACK = "preview-size-values=1920x1080,1280x720,960x720,640x480,320x240"
            + ";picture-size-values=2592x1944,2592x1458,1920x1080,1280x960,640x480"
            + ";preview-fps-range=10000,30000;preview-fps-range-values=(15000,30000),(30000,30000)"
            + ";focus-mode-values=auto,continuous-picture,continuous-video,infinity,macro"
            + ";flash-mode-values=off,auto,on,torch;flash-mode=off"
            + ";zoom-supported=true;max-zoom=4;zoom-ratios=100,150,200,300,400;zoom=0";
    /**
     * The front camera has a fixed focus and no zoom. Its flash keys are also removed below.
     */
    private static final String FRONT = "preview-size-values=1280x720,960x720,640x480,320x240"
            + ";picture-size-values=1600x1200,1280x720,640x480"
            + ";preview-fps-range=10000,30000;preview-fps-range-values=(15000,30000),(30000,30000)"
            + ";focus-mode-values=fixed;focus-mode=fixed;max-num-focus-areas=0;zoom-supported=false";

    @RealObject
    private Camera realCamera;
    /**
     * The handler is bound to the looper of the thread that creates the camera, or to the main
     * looper if that thread has none.
     */
    private final Handler events = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private SurfaceTexture previewTexture;
    private int displayOrientation;

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        info.canDisableShutterSound = true;
        return info;
    }

    /** The camera list, given the host's two cameras whenever it is empty. */
    private static Map<Integer, Camera.CameraInfo> cameras() {
        // This reads Robolectric's own static map, which addCameraInfo fills, so both see the same
        // list.
        Map<Integer, Camera.CameraInfo> cameras = ReflectionHelpers.getStaticField(ShadowCamera.class, "cameras");
        if (cameras.isEmpty()) {
            addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
            addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        }
        return cameras;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return cameras().size();
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        // The list is filled before ShadowCamera reads from it.
        cameras();
        ShadowCamera.getCameraInfo(cameraId, cameraInfo);
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters params = super.getParameters();
        // The host's keys are added only while zoom-supported is absent, so they are not appended
        // twice.
        if (params.get("zoom-supported") == null) {
            // An id missing from the list gets the back camera's parameters.
            Camera.CameraInfo info = cameras().get(ReflectionHelpers.<Integer>getField(this, "id"));
            boolean front = info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // Keys in the appended string replace any of the same name already in the parameters.
            params.unflatten(params.flatten() + ";" + (front ? FRONT : BACK));
            if (front) {
                // The front camera reports no flash at all.
                params.remove("flash-mode-values");
                params.remove("flash-mode");
            }
        }
        return params;
    }

    @Implementation
    @Override
    protected void setDisplayOrientation(int degrees) {
        // Only stored. The sensor orientation in CameraInfo stays as reported.
        displayOrientation = degrees;
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        previewTexture = texture;
    }

    /**
     * The preview stops, as a device's does; the JPEG has the picture size set in the parameters.
     */
    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        // The preview stops before the callbacks, as on a device.
        stopPreview();
        // The size is read now, so a setPictureSize after this call does not change this picture.
        final Camera.Size size = getParameters().getPictureSize();
        events.post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (raw != null) {
                    raw.onPictureTaken(null, realCamera);
                }
                if (jpeg != null) {
                    // At 2592x1944 this ARGB bitmap takes 2592 * 1944 * 4 = 20,155,392 bytes. It
                    // is recycled as soon as it is compressed.
                    Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
                    picture.eraseColor(Color.GRAY);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    picture.recycle();
                    jpeg.onPictureTaken(out.toByteArray(), realCamera);
                }
            }
        });
    }

    /**
     * One frame from the sensor while the preview runs: a grey NV21 frame of the preview size to the
     * preview callback, and a new image to the preview texture (its frame-available listener).
     */
    public void feedPreviewFrame() {
        if (!isPreviewing()) {
            return;
        }
        Camera.Size size = getParameters().getPreviewSize();
        // NV21 holds 12 bits per pixel, so 1920x1080 gives 1920 * 1080 * 3 / 2 = 3,110,400 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 in every byte gives mid-grey luma and neutral chroma.
        Arrays.fill(frame, (byte) 128);
        invokePreviewCallback(frame);
        if (previewTexture != null) {
            // This is the static that SurfaceTexture's native side calls, and it runs the
            // frame-available listener.
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(previewTexture)));
        }
    }
}
