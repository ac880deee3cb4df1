package com.zenvilin.android.engine.base.ogles.work;

import android.opengl.GLES20;
import android.util.Log;

import com.zenvilin.android.engine.core.FrameBuffer;

/**
 * A set of same-sized offscreen buffers; drawing goes to the selected one.
 */
public class GlRenderer {
    private FrameBuffer[] buffers = new FrameBuffer[0];
    private int width;
    private int height;

    /**
     * Logs and throws when GL reports an error.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            Log.e("GlRenderer", msg);
            throw new RuntimeException(msg);
        }
    }

    /**
     * Makes count buffers of the size; the flag is not used.
     */
    public void init(int width, int height, boolean unused, int count) {
        // Deletes the GL objects of earlier buffers first, so calling init again does not leak
        // them; this must run on the GL thread.
        release();
        this.width = width;
        this.height = height;
        // A count of 0 gives no buffers, and any later selectBuffer or getOutputTexture call then
        // throws ArrayIndexOutOfBoundsException.
        buffers = new FrameBuffer[count];
        for (int i = 0; i < count; i++) {
            buffers[i] = new FrameBuffer();
            buffers[i].setSize(width, height);
        }
    }

    public void selectBuffer(int index) {
        buffers[index].bind();
        // The viewport is reset to this size because the previous target may have had another
        // size.
        GLES20.glViewport(0, 0, width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getOutputTexture(int index) {
        return buffers[index].getTextureId();
    }

    public void release() {
        for (FrameBuffer buffer : buffers) {
            buffer.release();
        }
        // The array is left empty, not null, so release and init can run again.
        buffers = new FrameBuffer[0];
    }
}
