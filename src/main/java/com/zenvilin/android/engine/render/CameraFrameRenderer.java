package com.zenvilin.android.engine.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;

import com.zenvilin.android.engine.camera.CameraController;
import com.zenvilin.android.engine.view.FrameRenderer;

import java.io.IOException;

/**
 * The camera's frames as an external OES texture, through a SurfaceTexture on that texture.
 * The ready listener hears of each new frame, on whatever thread the SurfaceTexture reports it.
 */
public class CameraFrameRenderer implements FrameRenderer, SurfaceTexture.OnFrameAvailableListener {
    private final int textureId;
    private final SurfaceTexture surfaceTexture;
    private ReadyListener readyListener;

    public CameraFrameRenderer(int textureId) {
        this.textureId = textureId;
        // The SurfaceTexture fills this texture when updateTexImage runs, in whichever GL context
        // is current then.
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
    }

    @Override
    public int getTextureId() {
        return textureId;
    }

    @Override
    public int getTextureTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    public void updateTexImage() {
        // Must run on the thread whose current GL context holds the texture; it latches the newest
        // frame.
        surfaceTexture.updateTexImage();
    }

    @Override
    public void setTransformMatrix(float[] matrix) {
        // Gives the transform of the frame last latched by updateTexImage; the matrix needs 16
        // floats.
        surfaceTexture.getTransformMatrix(matrix);
    }

    /**
     * Sends the camera's preview into the texture and starts the preview.
     */
    @Override
    public void openCamera(CameraController ctrl) throws IOException {
        // The texture is set before the preview starts, so the first frames already reach it.
        ctrl.setPreviewTexture(surfaceTexture);
        ctrl.startPreview();
    }

    @Override
    public void setViewSize(int width, int height) {
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    @Override
    public void setReadyListener(ReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    @Override
    public void stop() {
        // The listener is removed before release, so later frame reports are not passed on; the
        // renderer is unusable afterwards.
        surfaceTexture.setOnFrameAvailableListener(null);
        surfaceTexture.release();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Frames that arrive while no listener is set are not announced.
        if (readyListener != null) {
            readyListener.onReady(this);
        }
    }
}
