package com.zenvilin.android.engine.view;

import com.zenvilin.android.engine.camera.CameraController;

import java.io.IOException;

/**
 * Renderer that draws camera frames from a GL texture.
 */
public interface FrameRenderer {

    /**
     * Called when the renderer is ready to draw.
     */
    interface ReadyListener {
        public void onReady(FrameRenderer render);
    }

    int getTextureId();

    /**
     * GL target the texture is bound to.
     */
    int getTextureTarget();

    /**
     * Latches the newest frame into the texture; GL thread only.
     */
    void updateTexImage();

    void stop();
    /**
     * Fills the matrix with the transform to apply to the texture coordinates of the latest frame.
     */
    void setTransformMatrix(float[] matrix);

    /**
     * 카메라 헬퍼를 전달한다.
     * @param ctrl 카메라 헬퍼
     * @throws IOException
     */
    void openCamera(CameraController ctrl) throws IOException;

    /**
     * 뷰의 크기를 설정한다.
     * @param width 뷰의 너비
     * @param height 뷰의 높이
     */
    void setViewSize(int width, int height);

    /**
     * 렌더러 리스너 등록
     * @param readyListener 리스너
     */
    void setReadyListener(FrameRenderer.ReadyListener readyListener);
}
