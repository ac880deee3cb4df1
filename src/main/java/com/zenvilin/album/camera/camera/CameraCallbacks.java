/*
 * Listener contract through which camera code reports its lifecycle, preview, capture, recording,
 * camera-switch and flash events. onFileSaved passes the saved file as a string.
 */
package com.zenvilin.album.camera.camera;

public interface CameraCallbacks {
    void onShutterPressed();
    void onPhotoTaken();
    void onCameraOpened();
    void onCameraClosed();
    void onCameraError();
    void onPreviewReady();
    void onPreviewStarted();
    void onSwitchCamera();
    void onFileSaved(String file);
    void onRecordStart();
    void onRecordStop();
    void onFlashChanged(boolean flash);
}
