/*
 * The host's stand-in for the GPU driver: answers the GLES20 queries the engine makes as a working
 * driver would, and draws nothing. Registered for every run in src/test/resources/robolectric.properties.
 */
package com.zenvilin.album.camera.host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.IntBuffer;

/**
 * Robolectric's GLES20 shadow already hands out program, shader, texture and framebuffer names and
 * reports compile, link and framebuffer success; this adds the driver's strings, its size limits
 * and buffer names.
 */
@Implements(GLES20.class)
public class HostGLES20 extends ShadowGLES20 {
    /** The largest texture and renderbuffer side the host driver reports. */
    public static final int MAX_SIZE = 8192;

    /**
     * Static, so names keep rising across runs in one process; the first is 1, never GL's 0.
     */
    private static int bufferCount;

    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_VENDOR:
                return "Robolectric host";
            case GLES20.GL_RENDERER:
                return "Host stand-in GPU";
            case GLES20.GL_VERSION:
                return "OpenGL ES 3.0 host";
            case GLES20.GL_SHADING_LANGUAGE_VERSION:
                return "OpenGL ES GLSL ES 3.00";
            case GLES20.GL_EXTENSIONS:
                return "GL_OES_EGL_image_external";
            default:
                // Any other name gets null.
                return null;
        }
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        // Other pnames leave params as the caller filled them.
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE || pname == GLES20.GL_MAX_RENDERBUFFER_SIZE) {
            params[offset] = MAX_SIZE;
        }
    }

    @Implementation
    protected static void glGetIntegerv(int pname, IntBuffer params) {
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE || pname == GLES20.GL_MAX_RENDERBUFFER_SIZE) {
            // Absolute put: the buffer's position is left where it was.
            params.put(params.position(), MAX_SIZE);
        }
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; i++) {
            buffers[offset + i] = ++bufferCount;
        }
    }
}
