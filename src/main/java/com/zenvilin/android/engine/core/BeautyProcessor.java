/*
 * Sets up its own EGL display, GLES2 context and pbuffer in the constructor and makes them current
 * on the constructing thread, so a GLSurfaceView.Renderer can draw there as if it had a screen.
 * setRenderer runs the renderer's create and size callbacks once. Each render call makes the
 * context current again, draws one frame and reads the pbuffer back into a bitmap. destroy frees
 * the EGL objects and resets the fields, after which isReady is false.
 */
package com.zenvilin.android.engine.core;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.zenvilin.base.util.AppLog.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Renders a GLSurfaceView.Renderer into an offscreen EGL pbuffer of a fixed size and reads the
 * result back as a bitmap, on the calling thread. The renderer gets no GL10 object.
 */
public class BeautyProcessor {
    /**
     * Pbuffer size in pixels; it is also the size passed to the renderer's onSurfaceChanged and
     * the size of every bitmap returned.
     */
    private final int width;
    private final int height;
    /**
     * The EGL handles start at the NO_ values so that isReady and destroy can tell which objects
     * were created.
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private GLSurfaceView.Renderer renderer;

    /**
     * When eglInitialize or eglChooseConfig fails, the constructor logs and returns, leaving
     * context and surface unset, so isReady reports false.
     */
    public BeautyProcessor(int width, int height) {
        this.width = width;
        this.height = height;
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // eglInitialize writes the major version at index 0 and the minor version at index 1 of
        // the same array.
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            Logger.error("BeautyProcessor: eglInitialize failed");
            return;
        }
        // Asks for 8 bits per channel with alpha, GLES2 rendering and pbuffer support, to match
        // the RGBA readback and the ARGB_8888 bitmaps.
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, count, 0)) {
            Logger.error("BeautyProcessor: no EGL config");
            return;
        }
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        // Made current here so that GL calls made on this thread right after construction reach
        // this context.
        EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    /**
     * True once the context and the pbuffer exist.
     */
    public boolean isReady() {
        return context != null && context != EGL14.EGL_NO_CONTEXT
                && surface != null && surface != EGL14.EGL_NO_SURFACE;
    }

    /**
     * The renderer is set up for the pbuffer at once: surface created, then sized.
     */
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        // When not ready, the renderer is only stored, and its create and size callbacks are not
        // called.
        if (isReady()) {
            EGL14.eglMakeCurrent(display, surface, surface, context);
            // The GL10 arguments are null, so the renderer has to make its calls through GLES20.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, width, height);
        }
    }

    /**
     * Expects a renderer to have been set. Returns a rewound direct buffer of width*height*4 RGBA
     * bytes; for 640x480 that is 1,228,800 bytes. glReadPixels fills it starting from the
     * framebuffer's bottom row.
     */
    private ByteBuffer draw() {
        EGL14.eglMakeCurrent(display, surface, surface, context);
        renderer.onDrawFrame(null);
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        pixels.rewind();
        return pixels;
    }

    /**
     * The rendered image in a new bitmap.
     */
    public Bitmap renderBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(draw());
        return bitmap;
    }

    /**
     * The rendered image in the given mutable bitmap, reconfigured to the output size, so no
     * second full-size bitmap is allocated.
     */
    public Bitmap renderToBitmap(Bitmap target) {
        // Reconfigure requires a mutable bitmap whose allocation holds at least width*height*4
        // bytes.
        ByteBuffer pixels = draw();
        target.reconfigure(width, height, Bitmap.Config.ARGB_8888);
        target.copyPixelsFromBuffer(pixels);
        return target;
    }

    public void destroy() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Unbinds the context from this thread first, because EGL keeps a current context
            // alive after it is destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != null && surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface);
            }
            if (context != null && context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context);
            }
            EGL14.eglTerminate(display);
        }
        // After the reset, a second destroy does nothing and isReady is false.
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
    }
}
