/*
 * Commands a camera screen offers to the rest of the camera UI. They cover capture and recording,
 * mode, ratio and collage layout, flash, timer, grid, brightness, filters, stickers, zoom, gallery
 * and navigation. The interface sets no call order and no state, so each implementer defines the
 * behaviour.
 */
package com.zenvilin.album.camera.camera;

import com.zenvilin.album.camera.folder.CollageLayout;

public interface CameraViewControls {
    void setCaptureMode(CaptureMode mode, boolean updateIcons);

    void attachCameraFragment();

    boolean isRearFlashSupported();

    void takePhoto();
    void onShutterPressed2();
    void resumeCapture();

    void toggleShowResult();

    void toggleBrightness();

    void showProgress();
    void cycleTimer();

    /**
     * A slider of the camera screen, by its view id, started, stopped or changed to value.
     */
    void onSliderEvent(int viewId, int value, SliderEvent event);

    /**
     * Passes the current zoom together with its maximum, so the implementer can place the current
     * value within the range.
     */
    void setZoomLevel(int current, int max);

    void toggleTouchShot();

    void openGallery(boolean showFirstOne);

    void setOrientation(int degrees);

    /**
     * Applies a picture ratio together with a collage layout. The boolean asks for the change to
     * be animated.
     */
    void applyRatio(PictureRatio ratio, CollageLayout selected, boolean animate);

    void cycleGrid();
    void recordVideo();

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
