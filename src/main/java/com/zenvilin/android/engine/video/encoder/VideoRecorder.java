package com.zenvilin.android.engine.video.encoder;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

import com.zenvilin.android.engine.base.gl.GlUtils;
import com.zenvilin.android.engine.base.gl.TextureCoords;
import com.zenvilin.android.engine.base.ogles.EglHelper;
import com.zenvilin.android.engine.video.render.gles.ShaderProgram;
import com.zenvilin.android.engine.video.render.gles.TextureSource;
import com.zenvilin.android.engine.video.settings.Constants;
import com.zenvilin.android.engine.video.settings.FrameDispatcher;
import com.zenvilin.android.engine.video.settings.StopMode;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.WeakHandler;

import java.io.File;
import java.nio.FloatBuffer;

/**
 * The MediaCodec video path of a recording. Frames are drawn on the render thread, with its EGL
 * context, into a window surface made from the encoder's input Surface.
 */
public class VideoRecorder {
    private VideoEncoderCore core;
    private EglHelper eglHelper;
    private Object encoderSurface;
    private ShaderProgram program;
    private String outputPath;
    private final FloatBuffer vertices = GlUtils.toFloatBuffer(Constants.CUBE_VERTICES);
    private final FloatBuffer coords = GlUtils.toFloatBuffer(TextureCoords.COORDS);

    /**
     * On failure the handler gets message 6050 with the reason and later frames are dropped.
     */
    public void startEncoding(String outputPath, int width, int height, int frameRate, EglHelper eglHelper, WeakHandler handler) {
        this.outputPath = outputPath;
        this.eglHelper = eglHelper;
        try {
            core = new VideoEncoderCore(outputPath, width, height, frameRate, Constants.videoBitrate, Constants.hasAudio());
            encoderSurface = eglHelper.createWindowSurface(core.getInputSurface());
            program = new ShaderProgram();
            program.create();
        } catch (Exception e) {
            Logger.error("VideoRecorder start failed: " + e);
            core = null;
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(6050, "init failed!"));
            }
        }
    }

    public VideoEncoderCore getEncoderCore() {
        return core;
    }

    /**
     * Encodes the texture at ptsMs divided by speed, then gives the texture back to the pool.
     */
    public void renderFrame(TextureSource source, int width, int height, long ptsMs, float speed) {
        if (core != null) {
            EGLSurface previous = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            eglHelper.makeCurrent(encoderSurface);
            program.draw(source.getTextureId(), vertices, coords, width, height, true);
            eglHelper.setPresentationTime(encoderSurface, (long) (ptsMs * 1000000L / speed));
            eglHelper.swapBuffers(encoderSurface);
            core.drainVideo(false);
            eglHelper.makeCurrent(previous);
        }
        FrameDispatcher.getInstance().dispatch(source, false);
    }

    /**
     * Ends the video track; a cancelled recording's file is deleted once the muxer is done.
     */
    public void endEncoding(StopMode stopMode) {
        if (core == null) {
            return;
        }
        core.drainVideo(true);
        if (stopMode == StopMode.CANCEL) {
            new File(outputPath).delete();
        }
    }

    /**
     * Frees the window surface and the program once the session has ended; call on the render
     * thread, whose context they belong to. Ending the stream already released the encoder.
     */
    public void release() {
        if (core == null) {
            return;
        }
        eglHelper.destroyEglSurface((EGLSurface) encoderSurface);
        program.release();
    }
}
