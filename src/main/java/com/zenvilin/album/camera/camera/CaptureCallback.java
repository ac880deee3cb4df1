/*
 * Callbacks a capture flow reports to: busy check, capture start, captured bitmap with its flip
 * value, focus lock, readiness and shutter press.
 */
package com.zenvilin.album.camera.camera;

import android.graphics.Bitmap;

public interface CaptureCallback {
    boolean isBusy();
    void onCaptureStarted();
    void onPhotoCaptured(Bitmap bitmap, int exifFlip);
    void onFocusLocked();
    void onCameraReady();
    void onShutterPressed();
}
