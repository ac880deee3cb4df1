/*
 * Declares the callbacks a beauty editor reports through: clear, finish, size change, slider
 * progress and processed.
 */
package com.zenvilin.album.camera.edit.beauty;

public interface BeautyListener {
    void onClear();

    void onFinish();

    void onSizeChanged(int scaleSize, int length);

    void onProgress(int progress, int min, int max, int level);

    void onProcessed();
}
