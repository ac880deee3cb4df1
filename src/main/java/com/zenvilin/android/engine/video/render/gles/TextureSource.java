package com.zenvilin.android.engine.video.render.gles;

import android.opengl.GLES20;

import com.zenvilin.android.engine.core.FrameBuffer;

/**
 * A texture that a frame is drawn into (between bind and unbind) and later read from.
 */
public class TextureSource extends FrameBuffer {
    public void unbind() {
        // Binding 0 returns drawing to the current surface's default framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
