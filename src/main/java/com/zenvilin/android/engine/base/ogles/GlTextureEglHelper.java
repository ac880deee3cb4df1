/*
 * Sets up an EGL display, context and window surface so GLES can draw into the SurfaceTexture of a
 * GLTextureView. start gets the display and creates a context, first trying GLES3 when the device
 * check allows it and otherwise falling back to GLES2, and keeps the config it chose.
 * createAndBindSurface wraps the view's SurfaceTexture in a window surface with that config and
 * makes it current. Frames go out through swapSurface or swapBuffers, and teardown is
 * releaseSurface for the surface, then finish for the context and display. These shared fields
 * mean surface calls only work after start.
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
import android.opengl.GLUtils;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.zenvilin.android.engine.base.gl.DeviceUtil;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.opengles.GL;

/**
 * EGLExt, needed for the GLES3 renderable bit and for presentation timestamps, is an API 18 class.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GlTextureEglHelper implements EglHelper {

    /**
     * Chosen in createContext and reused by createWindowSurface, so each window surface matches
     * the context's format.
     */
    EGLConfig  eglConfig;
    /**
     * EGL_NO_DISPLAY until createContext; finish or a failed eglInitialize leaves it null.
     */
    EGLDisplay eglDisplay;
    /**
     * Null until createContext succeeds, and null again after finish.
     */
    EGLContext eglContext;
    /**
     * The surface bound by createAndBindSurface, or null when none exists.
     */
    public EGLSurface          eglSurface;
    /**
     * A weak reference, so a collected view only makes createAndBindSurface fail with false.
     */
    private WeakReference<GLTextureView> viewRef;
    /**
     * Handed to eglCreateContext for object sharing; null means no sharing and becomes
     * EGL_NO_CONTEXT.
     */
    private EGLContext                   sharedContext;

    /**
     * The second argument is cast directly to EGLContext and so must be one or null; no EGL work
     * is done before start.
     */
    public GlTextureEglHelper(WeakReference<GLTextureView> eglHandleWeakReference, Object eglContext) {
        viewRef = eglHandleWeakReference;
        sharedContext = (EGLContext) eglContext;
        eglDisplay = EGL14.EGL_NO_DISPLAY;
    }

    /**
     * Flag bit 2 requests a GLES3 attempt before GLES2, and bit 1 requests a recordable config;
     * start passes only 2 or 0. It either throws or leaves display, config and context all set.
     */
    private void createContext(EGLContext sharedContext, int flags) {
        final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        // Caught on the spot, so calling setup twice only prints a trace and continues.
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
        // Index 0 receives the EGL major version and index 1 the minor.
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

                // The attempt counts as failed when any EGL error is pending; eglContext then
                // keeps its earlier value, null the first time, so the GLES2 branch runs.
                if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                    this.eglConfig = config;
                    this.eglContext = context;
                }
            }
        }

        // Runs when no GLES3 context exists; a failure here throws instead of trying anything
        // else.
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
        // Queried only for the log line, e.g. client version 3 when the GLES3 context was kept.
        EGL14.eglQueryContext(eglDisplay, eglContext, EGL_CONTEXT_CLIENT_VERSION, values, 0);

        Log.d("EglHelper14", "EGLContext created, client version " + values[0]);


    }


    /**
     * The renderable mask is ES2 alone for version 2 and ES2 plus ES3 for version 3.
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
        // With 13 entries in attribList, indexes 10 and 11 hold the placeholder pair; left as
        // EGL_NONE it ends the attribute list there.
        if ((flags & 1) != 0) {
            // EGL_RECORDABLE_ANDROID
            attribList[attribList.length - 3] = 0x3142;
            attribList[attribList.length - 2] = 1;
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Requests a single config; on a false return it logs and returns null so the caller can
        // try a smaller format.
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length,
                numConfigs, 0)) {
            // The four sizes are joined as digits, so RGBA8888 logs as "8888" and RGB565 as
            // "5650".
            Log.w("EglHelper14", "unable to find " + r + g + b + a + " / " + version + " EGLConfig");
            return null;
        }

        Log.i("EglHelper14", "egl config found " + r + g + b + a + " / " + version + " EGLConfig");

        return configs[0];
    }

    /**
     * Fetches and clears the pending EGL error; e.g. code 12291 gives a message ending "EGL error:
     * 0x3003".
     */
    private void checkEglError(String msg) {
        int error;
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }


    /**
     * Unbinds everything from the display first, then destroys the surface and clears the field,
     * so a second call is a no-op.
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
        // The DeviceUtil check chooses the flag: 2 for a GLES3 attempt before GLES2, 0 for GLES2
        // only.
        createContext(sharedContext, DeviceUtil.isSdkAtLeast18Base() ? 2 : 0);

        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            eglContext = null;
            // always throws
            failWithContextError("createContext");
        }
    }

    /**
     * RGBA8888 first, then RGB565 without alpha; null is returned only when neither is found.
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
     * Destroys the context, then terminates the display; eglSurface is not touched here, as
     * releaseSurface handles it.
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
     * Fills one int with the requested attribute of the given surface; as the call's result is
     * ignored, a failed query returns 0.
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
     * Swaps the stored eglSurface and maps a failure to its EGL error code, otherwise returns
     * EGL_SUCCESS.
     */
    @Override
    public int swapSurface() {
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface) == false ? EGL14.eglGetError() : EGL14.EGL_SUCCESS;
    }


    /**
     * Only a Surface or SurfaceTexture passes, and null throws as well; the surface uses
     * eglConfig, so start comes first.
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
     * Swaps the surface passed in, where swapSurface uses the stored one, and returns just the
     * success flag.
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
     * Uses the given surface for both draw and read with this helper's context; no display is
     * merely logged, but a failed bind throws.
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
     * Drops any current surface, builds a new one from the view's SurfaceTexture and binds it;
     * returns false for a collected view, failed creation or failed binding, and throws only when
     * setup has not run.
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

        GLTextureView view = viewRef.get();
        if (view != null) {
            // A null or released SurfaceTexture makes createWindowSurface throw; that is reported
            // as false, as for a missing view.
            try {
                eglSurface = (EGLSurface) createWindowSurface(view.getSurfaceTexture());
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

        // Binding failure is logged with the raw error code and reported as false instead of
        // throwing, unlike makeCurrent.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            logEglError("eglMakeCurrent", EGL14.eglGetError());
            return false;
        }

        return true;
    }

    /**
     * Sets, in nanoseconds, the timestamp used for the next frame swapped on that surface.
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
     * Yields e.g. "eglMakeCurrent failed: " plus the GLUtils name for the code.
     */
    public String formatEglError(String func, int error) {
        return func + " failed: " + GLUtils.getEGLErrorString(error);
    }

    /**
     * Writes the error code in decimal rather than its GLUtils name.
     */
    public void logEglError(String func, int error) {
        Log.w("EglHelper14", func + ":" + error);
    }

    public void throwEglError(String msg, int error) {
        throw new RuntimeException(formatEglError(msg, error));
    }
}
