/*
 * Declares the EGL operations an implementer supplies: starting and ending a context, creating,
 * binding, swapping and destroying window surfaces, querying surface attributes and setting
 * presentation times.
 */
package com.zenvilin.android.engine.base.ogles;

import android.opengl.EGLSurface;

import javax.microedition.khronos.opengles.GL;

public interface EglHelper {
    void start();

    void finish();

    int querySurface(Object eglSurface, int which);

    EGLSurface getEglSurface();

    int swapSurface();

    Object createWindowSurface(Object surface);

    GL getGL();


    boolean swapBuffers(Object eglSurface);

    void releaseSurface();

    void makeCurrent(Object eglSurface);

    boolean createAndBindSurface();

    void setPresentationTime(Object eglSurface, long nsecs);

    void destroyEglSurface(EGLSurface eglSurface);
}
