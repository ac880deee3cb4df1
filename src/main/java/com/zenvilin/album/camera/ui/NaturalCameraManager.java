/*
 * A CameraView whose camera-setup and open-failure callbacks each post a fixed message number to
 * the handler field inherited from CameraView. The failure text is not passed on. Each constructor
 * only forwards its arguments to the matching CameraView constructor.
 */
package com.zenvilin.album.camera.ui;

import android.content.Context;

import com.zenvilin.android.engine.view.CameraView;
import com.zenvilin.android.engine.view.CameraView2;
import com.zenvilin.base.util.WeakHandler;

public class NaturalCameraManager extends CameraView {
    public NaturalCameraManager(Context context, int cameraIndex) {
        super(context, cameraIndex);
    }

    @Deprecated
    public NaturalCameraManager(Context context, int number, WeakHandler handler) {
        super(context, number, handler);
    }

    @Deprecated
    public NaturalCameraManager(Context context, CameraView2 mCamera2view, int number) {
        super(context, mCamera2view, number);
    }

    @Override
    public void onActivitySetting() {
        mHandler.sendEmptyMessage(808);
    }

    @Override
    public void onFailedOpenCamera(String s) {
        // The failure string s is dropped; the message carries only its number.
        mHandler.sendEmptyMessage(809);
    }
}
