package com.zenvilin.album.camera.event;

/**
 * Click handlers of the VIP and reward layouts.
 */
public interface CameraItemPresenter {
    /**
     * No method takes an argument, so a layout can bind each as a plain click.
     */
    void onSubscribeClick();

    void onCloseClick();

    void onRewardClick();

    void onEmptyClick();
}
