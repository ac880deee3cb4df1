package com.zenvilin.android.engine.core;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.zenvilin.android.engine.base.gl.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * An offscreen render target: a framebuffer with one RGBA texture attached. It is created
 * without GL objects; setSize makes them, on the GL thread.
 */
public class FrameBuffer {
    private int frameBufferId;
    private int textureId;
    private int width;
    private int height;

    /**
     * Recreates the texture and framebuffer when the size differs; the same size keeps them.
     */
    public void setSize(int width, int height) {
        // A framebuffer id of 0 means there are no GL objects, so after release even the same size
        // is rebuilt.
        if (width == this.width && height == this.height && !isReleased()) {
            return;
        }
        // The old texture and framebuffer are deleted before new ones are made, so a resize leaks
        // neither.
        deleteObjects();
        this.width = width;
        this.height = height;
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Null data allocates the storage without filling it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // In GLES 2.0, a texture without mipmaps is incomplete unless its minifying filter is a
        // non-mipmap one such as GL_LINEAR.
        GlUtils.setTextureFilter(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
        GLES20.glGenFramebuffers(1, ids, 0);
        frameBufferId = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        // Both bindings are cleared, so later draws go to the default framebuffer until bind is
        // called.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getFrameBufferId() {
        return frameBufferId;
    }

    public boolean isReleased() {
        return frameBufferId == 0;
    }

    public void release() {
        deleteObjects();
    }

    private void deleteObjects() {
        // The texture is deleted together with the framebuffer, since both are only made together
        // in setSize.
        if (frameBufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        // The size is zeroed as well, so isReleased and a later setSize both see an empty buffer.
        frameBufferId = 0;
        textureId = 0;
        width = 0;
        height = 0;
    }

    /**
     * The pixels as read by GL: rows bottom-up, RGBA bytes.
     */
    private int[] readPixels() {
        // Each pixel is 4 bytes and one int. For example, 100 x 50 gives 20,000 bytes and 5,000
        // ints.
        IntBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        // glReadPixels reads from the bound framebuffer. This buffer stays bound afterwards.
        bind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        int[] array = new int[width * height];
        // In native order, each int holds the bytes R, G, B, A in memory order; on a little-endian
        // device R is the lowest byte.
        pixels.get(array);
        return array;
    }

    /**
     * The content upright, rotated by degrees and mirrored for a front camera when mirror is set.
     */
    public Bitmap readBitmap(int degrees, boolean mirror, boolean isBackCamera) {
        return GlUtils.createBitmapWithOrientation(readPixels(), width, height, Bitmap.Config.ARGB_8888,
                degrees, mirror, isBackCamera);
    }

    /**
     * The content upright, and mirrored horizontally at 270 degrees (the front camera).
     */
    public Bitmap readThumbnail(int degrees, boolean mirror, boolean unused) {
        return GlUtils.createBitmapRotated270(readPixels(), width, height, Bitmap.Config.ARGB_8888,
                degrees, mirror);
    }
}
