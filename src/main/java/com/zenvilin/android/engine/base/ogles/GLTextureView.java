package com.zenvilin.android.engine.base.ogles;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.TextureView;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A TextureView that draws with a GLSurfaceView.Renderer on its own GL thread, like
 * GLSurfaceView. The thread starts with setRenderer and runs queued events at once; the EGL14
 * context and window surface (GlTextureEglHelper) exist while the view's SurfaceTexture does.
 * A SurfaceTextureListener set from outside is told of the texture's life as well.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Lets the EGL helper reach this view without keeping it alive.
     */
    private final WeakReference<GLTextureView> viewRef = new WeakReference<>(this);
    private SurfaceTextureListener externalListener;
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private HandlerThread glThread;
    private Handler glHandler;
    private EglHelper eglHelper;
    private SurfaceTexture surfaceTexture;
    private final Runnable drawTask = new Runnable() {
        @Override
        public void run() {
            drawFrame();
        }
    };

    public GLTextureView(Context context) {
        super(context);
        // Uses super's setter, since the override only records the outside listener.
        super.setSurfaceTextureListener(this);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setSurfaceTextureListener(this);
    }

    @Override
    public void setSurfaceTextureListener(SurfaceTextureListener listener) {
        // Only stored. This view stays the TextureView's listener and forwards every callback.
        externalListener = listener;
    }

    /**
     * Kept for GLSurfaceView-style setup; the EGL14 helper chooses an RGBA8888 (or RGB565) config.
     */
    public void setEGLConfigChooser(GLSurfaceView.EGLConfigChooser chooser) {
    }

    /**
     * Kept for GLSurfaceView-style setup; the EGL14 helper makes a GLES3 or GLES2 context.
     */
    public void setEGLContextFactory(GLSurfaceView.EGLContextFactory factory) {
    }

    /**
     * Kept for GLSurfaceView-style setup; the EGL14 helper asks for GLES3 first, then GLES2.
     */
    public void setEGLContextClientVersion(int version) {
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        // The GL thread starts here, so queueEvent and requestRender do nothing before a renderer
        // is set.
        startGlThread();
    }

    private void startGlThread() {
        if (glThread == null) {
            glThread = new HandlerThread("GLTextureView");
            glThread.start();
            glHandler = new Handler(glThread.getLooper());
        }
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
            // Restarts the draw loop. drawFrame reposts itself while this mode holds.
            requestRender();
        }
    }

    /**
     * Runs the task on the GL thread, in order; dropped before setRenderer.
     */
    public void queueEvent(Runnable task) {
        if (glHandler != null) {
            glHandler.post(task);
        }
    }

    /**
     * Asks for one frame; requests made before the frame is drawn give one frame.
     */
    public void requestRender() {
        if (glHandler != null) {
            // Removing first folds repeated requests into one pending frame.
            glHandler.removeCallbacks(drawTask);
            glHandler.post(drawTask);
        }
    }

    /**
     * The texture handed to onSurfaceTextureAvailable, which the EGL window surface is made on.
     */
    @Override
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture != null ? surfaceTexture : super.getSurfaceTexture();
    }

    /**
     * Null until the view's SurfaceTexture has become available.
     */
    public EglHelper getEglHelper() {
        return eglHelper;
    }

    private void drawFrame() {
        // Frames are dropped without an EGL surface: before the texture is available and after its
        // release.
        if (renderer == null || eglHelper == null || eglHelper.getEglSurface() == null) {
            return;
        }
        renderer.onDrawFrame(null);
        eglHelper.swapSurface();
        // Each continuous frame queues the next.
        if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
            requestRender();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, final int width, final int height) {
        surfaceTexture = surface;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Made once per texture life; size changes reuse it.
                if (eglHelper == null) {
                    eglHelper = new GlTextureEglHelper(viewRef, null);
                    eglHelper.start();
                }
                // The renderer is set up only once the window surface exists.
                if (eglHelper.createAndBindSurface() && renderer != null) {
                    renderer.onSurfaceCreated(null, null);
                    renderer.onSurfaceChanged(null, width, height);
                    drawFrame();
                }
            }
        });
        // The outside listener is told at once, usually before the GL setup has run on the GL
        // thread.
        if (externalListener != null) {
            externalListener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, final int width, final int height) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer != null && eglHelper != null) {
                    renderer.onSurfaceChanged(null, width, height);
                    drawFrame();
                }
            }
        });
        if (externalListener != null) {
            externalListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    /**
     * The EGL surface and context are released on the GL thread before the texture goes, the wait
     * bounded by one second; the thread then ends, and starts again when the view is attached.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        final CountDownLatch released = new CountDownLatch(1);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (eglHelper != null) {
                    eglHelper.releaseSurface();
                    eglHelper.finish();
                    eglHelper = null;
                }
                released.countDown();
            }
        });
        try {
            // Waits at most one second. After that the texture goes on being destroyed without
            // waiting for the release.
            released.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
        surfaceTexture = null;
        if (glThread != null) {
            // quitSafely still runs the messages already due, then ends the thread.
            glThread.quitSafely();
            glThread = null;
            glHandler = null;
        }
        // Returning true lets TextureView release the texture. With an outside listener set, its
        // answer decides instead.
        return externalListener == null || externalListener.onSurfaceTextureDestroyed(surface);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (externalListener != null) {
            externalListener.onSurfaceTextureUpdated(surface);
        }
    }

    /**
     * A view attached again after a detach gets a new GL thread.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only with a renderer set. The next onSurfaceTextureAvailable then queues onto this new
        // thread.
        if (renderer != null) {
            startGlThread();
        }
    }
}
