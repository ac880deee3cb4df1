/*
 * Sets up an EGL display, context and window surface so GLES can draw into a GLSurfaceView's
 * Surface. start gets the display, then builds a context, trying GLES3 first and falling back to
 * GLES2, and keeps the config it used. createAndBindSurface builds a window surface from the
 * view's holder with that config and makes it current. swapSurface or swapBuffers then present
 * frames, releaseSurface drops the surface, and finish destroys the context and terminates the
 * display. The display, config, context and current surface live in shared fields, so surface
 * calls depend on start having run first.
 */
package com.zenvilin.android.engine.base.ogles;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.zenvilin.android.engine.base.gl.DeviceUtil;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.opengles.GL;

/**
 * EGLExt, used here for the GLES3 config bit and for presentation times, is an API 18 class.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GlSurfaceEglHelper implements EglHelper {

    /**
     * Set by createContext and reused by createWindowSurface, so every window surface matches the
     * context's pixel format.
     */
    EGLConfig  eglConfig;
    /**
     * Starts as EGL_NO_DISPLAY; createContext sets it, while finish or a failed eglInitialize sets
     * it to null.
     */
    EGLDisplay eglDisplay;

    /**
     * Held weakly; a cleared reference only makes createAndBindSurface return false.
     */
    private WeakReference<GLSurfaceView> viewRef;
    /**
     * Passed to both eglCreateContext calls so the new context shares objects with it; null is
     * turned into EGL_NO_CONTEXT.
     */
    private EGLContext                   sharedContext;
    EGLContext                           eglContext;
    /**
     * The surface bound by createAndBindSurface, or null when there is none.
     */
    public EGLSurface eglSurface;

    /**
     * The second argument is cast straight to EGLContext, so it must be one or null; no EGL call
     * happens until start.
     */
    public GlSurfaceEglHelper(WeakReference<GLSurfaceView> glSurfaceViewWeakReference, Object eglContext) {
        viewRef = glSurfaceViewWeakReference;
        sharedContext = (EGLContext) eglContext;
        eglDisplay = EGL14.EGL_NO_DISPLAY;
    }

    /**
     * Bit 2 of flags asks for a GLES3 attempt first and bit 1 asks for a recordable config; start
     * passes only 2 or 0. On return the display, config and context are set, otherwise an
     * exception has been thrown.
     */
    private void createContext(EGLContext sharedContext, int flags) {
        final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        // The exception is caught at once, so a repeated setup is only logged and goes on.
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            try {
                throw new RuntimeException("EGL already set up");
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        // eglInitialize writes the major version to index 0 and the minor version to index 1.
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = null; // 返回值说明失败.
            throw new RuntimeException("unable to initialize EGL14");
        }

        // Try to get a GLES3 context, if the caller wants.
        if ((flags & 2) != 0) {
            EGLConfig config = chooseConfig(flags, 3);
            if (config != null) {
                int[] attrib_list = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                        EGL14.EGL_NONE
                };
                EGLContext context = EGL14.eglCreateContext(eglDisplay, config, sharedContext, attrib_list, 0);

                // Success is judged by eglGetError and not by the returned handle; on an error
                // eglContext keeps its old value, null on a first run, so the GLES2 path below
                // runs.
                if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                    this.eglConfig = config;
                    this.eglContext = context;
                }
            }
        }

        // Reached when GLES3 was not requested or failed; here a failure throws instead of falling
        // back further.
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            EGLConfig config = chooseConfig(flags, 2);
            if (config == null) {
                throw new RuntimeException("Unable to find a suitable EGLConfig");
            }
            int[] attrib2_list = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };
            EGLContext context = EGL14.eglCreateContext(eglDisplay, config, sharedContext, attrib2_list, 0);
            checkEglError("eglCreateContext");
            this.eglConfig = config;
            this.eglContext = context;
        }

        int[] values = new int[1];
        // Read back only for the log line, e.g. 3 after a successful GLES3 attempt or 2 after the
        // fallback.
        EGL14.eglQueryContext(eglDisplay, eglContext, EGL_CONTEXT_CLIENT_VERSION, values, 0);

        Log.d("EglHelper14", "EGLContext created, client version " + values[0]);


    }


    /**
     * For version 3 the renderable mask holds both the ES2 and ES3 bits; for version 2 it holds
     * only the ES2 bit.
     */
    private EGLConfig chooseEglConfig(int flags, int version, int r, int g, int b, int a) {
        int renderableType = EGL14.EGL_OPENGL_ES2_BIT;
        if (version >= 3) {
            renderableType |= EGLExt.EGL_OPENGL_ES3_BIT_KHR;
        }

        int[] attribList = {
                EGL14.EGL_RED_SIZE, r,
                EGL14.EGL_GREEN_SIZE, g,
                EGL14.EGL_BLUE_SIZE, b,
                EGL14.EGL_ALPHA_SIZE, a,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL14.EGL_NONE, 0,      // placeholder for recordable [@-3]
                EGL14.EGL_NONE
        };
        // attribList has 13 entries, so indexes 10 and 11 are the placeholder pair; without bit 1
        // that pair stays EGL_NONE and ends the list there.
        if ((flags & 1) != 0) {
            // EGL_RECORDABLE_ANDROID
            attribList[attribList.length - 3] = 0x3142;
            attribList[attribList.length - 2] = 1;
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for one config only; a false return logs and yields null so chooseConfig can try
        // the next format.
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length,
                numConfigs, 0)) {
            // The sizes are concatenated as digits, e.g. "8888" or "5650".
            Log.w("EglHelper14", "unable to find " + r + g + b + a + " / " + version + " EGLConfig");
            return null;
        }

        Log.i("EglHelper14", "egl config found " + r + g + b + a + " / " + version + " EGLConfig");

        return configs[0];
    }

    /**
     * Reads and clears the pending EGL error; e.g. code 12291 gives a message ending "EGL error:
     * 0x3003".
     */
    private void checkEglError(String msg) {
        int error;
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }


    /**
     * Unbinds the display from every surface and context before destroying the surface, then
     * clears the field so a repeated call does nothing.
     */
    private void destroyCurrentSurface() {
        if (eglSurface != null && eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglMakeCurrent(
                    eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);

            if (eglSurface != null) {
                destroyEglSurface(eglSurface);
            }

            eglSurface = null;
        }
    }

    @Override
    public void start() {
        // DeviceUtil picks the flag: 2 makes createContext try GLES3 first, 0 goes straight to
        // GLES2.
        createContext(sharedContext, DeviceUtil.isSdkAtLeast18Base() ? 2 : 0);

        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            eglContext = null;
            // always throws
            failWithContextError("createContext");
        }
    }

    /**
     * Tries 8-bit RGBA first, then RGB565 with no alpha; returns null only if both fail.
     */
    private EGLConfig chooseConfig(int flags, int version) {
        EGLConfig config = chooseEglConfig(flags, version, 8, 8, 8, 8); // try RGBA8888 first
        if (config == null) {
            // try rgb565 (16bits)
            config = chooseEglConfig(flags, version, 5, 6, 5, 0);
        }
        return config;
    }


    private void failWithContextError(String msg) {
        int error = EGL14.eglGetError();
        throwEglError(msg, error);
    }

    /**
     * Destroys the context before terminating the display and leaves eglSurface untouched;
     * releaseSurface is what drops the surface.
     */
    @Override
    public void finish() {
        if (eglContext != null) {
            if (eglContext != null) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
            eglContext = null;
        }
        if (eglDisplay != null) {
            EGL14.eglTerminate(eglDisplay);
            eglDisplay = null;
        }
    }

    /**
     * Returns the requested attribute of the given surface; the result of the query is not
     * checked, so on failure the value stays 0.
     */
    @Override
    public int querySurface(Object eglSurface, int which) {
        final int[] value = new int[1];
        EGL14.eglQuerySurface(eglDisplay, (EGLSurface) eglSurface, which, value, 0);
        return value[0];
    }

    @Override
    public EGLSurface getEglSurface() {
        return eglSurface;
    }

    /**
     * Presents the stored eglSurface; returns EGL_SUCCESS, or the pending EGL error code when the
     * swap fails.
     */
    @Override
    public int swapSurface() {
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface) == false ? EGL14.eglGetError() : EGL14.EGL_SUCCESS;
    }


    /**
     * Accepts only a Surface or SurfaceTexture, and null fails both instanceof tests and throws;
     * uses eglConfig, so start must have run.
     */
    @Override
    public Object createWindowSurface(Object surface) {
        if (!(surface instanceof Surface) && !(surface instanceof SurfaceTexture)) {
            throw new RuntimeException("invalid surface: " + surface);
        }
        final int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };
        EGLSurface result = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, surfaceAttribs, 0);

        checkEglError("eglCreateWindowSurface");
        if (result == null) {
            throw new RuntimeException("surface was null");
        }
        return result;
    }

    @Override
    public GL getGL() {
        return null;
    }

    /**
     * Unlike swapSurface, presents the surface it is given and reports only whether the swap
     * worked.
     */
    @Override
    public boolean swapBuffers(Object eglSurface) {
        return EGL14.eglSwapBuffers(eglDisplay, (EGLSurface) eglSurface);
    }

    @Override
    public void releaseSurface() {
        destroyCurrentSurface();
    }

    /**
     * Binds the given surface for both drawing and reading with this helper's context; a missing
     * display is only logged, while a failed bind throws.
     */
    @Override
    public void makeCurrent(Object eglSurface) {
        final EGLSurface draw = (EGLSurface) eglSurface;
        final EGLSurface read = draw;

        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            Log.d("EglHelpr", "NOTE: makeCurrent w/o display");
        }
        if (!EGL14.eglMakeCurrent(eglDisplay, draw, read, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Replaces any current surface with one built from the view holder's Surface and makes it
     * current; returns false when the view is gone, creation throws or binding fails, and throws
     * only when setup has not run.
     */
    @Override
    public boolean createAndBindSurface() {
        if (eglDisplay == null) {
            throw new RuntimeException("eglDisplay not initialized");
        }
        if (eglConfig == null) {
            throw new RuntimeException("mEGLConfig not initialized");
        }
        destroyCurrentSurface();

        // The weak reference may already be cleared; that case is handled like a failed creation.
        GLSurfaceView view = viewRef.get();
        if (view != null) {
            try {
                eglSurface = (EGLSurface) createWindowSurface(view.getHolder().getSurface());
            } catch (RuntimeException e) {
                Log.w("EglHelper14", "createWindowSurface failed", e);
                eglSurface = null;
            }
        } else {
            eglSurface = null;
        }

        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            return false;
        }

        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            logEglError("eglMakeCurrent", EGL14.eglGetError());
            return false;
        }

        return true;
    }

    /**
     * Gives the next frame swapped on that surface a timestamp in nanoseconds.
     */
    @Override
    public void setPresentationTime(Object eglSurface, long nsecs) {
        EGLExt.eglPresentationTimeANDROID(eglDisplay, (EGLSurface) eglSurface, nsecs);
    }

    @Override
    public void destroyEglSurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
    }

    /**
     * Produces e.g. "createContext failed: " followed by the GLUtils name of the error code.
     */
    public String formatEglError(String func, int error) {
        return func + " failed: " + GLUtils.getEGLErrorString(error);
    }

    /**
     * Logs the raw code as a decimal number, unlike formatEglError.
     */
    public void logEglError(String func, int error) {
        Log.w("EglHelper14", func + ":" + error);
    }

    public void throwEglError(String msg, int error) {
        throw new RuntimeException(formatEglError(msg, error));
    }
}
