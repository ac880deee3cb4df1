/*
 * Picks the first EGL config with 8-bit RGBA and GLES2 rendering for a GLSurfaceView. The depth
 * buffer is 16 bits when depth is set, and none otherwise.
 */
package com.zenvilin.android.engine.gl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an RGBA8888 GLES2 config, with a 16-bit depth buffer when asked.
 */
public class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private final boolean depth;

    public ConfigChooser(boolean depth) {
        this.depth = depth;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] attribs = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, depth ? 16 : 0,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for one config only.
        egl.eglChooseConfig(display, attribs, configs, 1, count);
        // When nothing matches, count stays 0 and the method returns null.
        return count[0] > 0 ? configs[0] : null;
    }
}
