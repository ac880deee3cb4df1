package com.zenvilin.android.engine.view;

import com.zenvilin.android.engine.camera.CameraHelper;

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
    void stop();
    /**
     * Transform matrix applied to the texture before drawing.
     */
    void setTransformMatrix(float[] matrix);

    /**
     * 카메라 헬퍼를 전달한다.
     * @param ctrl 카메라 헬퍼
     * @throws IOException
     */
    void openCamera(CameraHelper ctrl) throws IOException;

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
