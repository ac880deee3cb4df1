package com.zenvilin.album.camera.camera;

import com.zenvilin.album.camera.folder.CollageLayout;

/**
 * Operations the camera screen exposes to its controller.
 */
public interface CameraViewControls {
    void setCaptureMode(CaptureMode mode, boolean updateIcons);

    void showFlashNotice();

    boolean isRecording();

    void takePhoto();
    void onShutterPressed2();
    void resumeCapture();

    void hideSettings();

    void updateFlashIcon();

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

    void openGallery(boolean showFirstOne);

    void setOrientation(int degrees);

    void applyRatio(PictureRatio ratio, CollageLayout selected, boolean animate);

    void showGuide();
    void hideGuide();

    void toggleVignette();
    void refreshFilter();
    void applyFirstFilter();
    void toggleFilterPanel();
    void changeFlash();
    void goHome();
    void onPrivacyClick();
    void openSticker(boolean enableSound);
    void onStickerToggle();
    void onShutterReleasedEvent();
    void onReset();
}
