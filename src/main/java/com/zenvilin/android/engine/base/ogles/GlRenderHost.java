package com.zenvilin.android.engine.base.ogles;

/**
 * Owner of a render thread and of its EglHelper.
 */
public interface GlRenderHost {
    void queueEvent(Runnable r);

    EglHelper getEglHelper();

    /**
     * Asks the render thread for a new frame.
     */
    void requestRender();
}
