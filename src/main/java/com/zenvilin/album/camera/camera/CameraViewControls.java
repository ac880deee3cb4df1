package com.zenvilin.album.camera.camera;

import com.zenvilin.album.camera.folder.CollageLayout;

/**
 * Operations the camera screen exposes to its controller.
 */
public interface CameraViewControls {
    void setCaptureMode(CaptureMode mode, boolean updateIcons);

    void showFlashNotice();

    void hideControls();

    boolean isRecording();

    void resetZoom();

    void refreshViews();

    void startPreview2();

    void stopPreview2();

    void switchCamera();
    void takePhoto();
    void startRecording();
    void stopRecording();

    void setGridVisible(boolean visible);
    void showSettings();
    void hideSettings();

    void updateFlashIcon();

    void updateTimer();

    void showProgress();
    void hideProgress();

    /**
     * w and h are passed alongside the recording result for sizing.
     */
    void handleResult2(int w, final int h, RecordingEvent result);

    /**
     * current is expected to lie within 0 to max.
     */
    void setZoomLevel(int current, int max);

    void onShutterReleased();

    void openGallery();

    void closeGallery();

    void cancelCapture();

    void setOrientation(int degrees);

    void applyRatio(PictureRatio ratio, CollageLayout selected, boolean animate);

    void showGuide();
    void hideGuide();

    void setFlashEnabled(boolean enabled);

    void showRetake();
}
