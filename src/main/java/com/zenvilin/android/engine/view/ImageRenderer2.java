/*
 * Renders a bitmap through a GLSurfaceView in two passes. First it uploads the bitmap as a texture
 * and draws it through a BaseFilter into an offscreen FrameBuffer, using the full-screen quad and
 * the rotated, flipped or cropped texture coordinates. Then it draws that framebuffer's texture to
 * the screen through the optional Shader, using the quad fitted to the image's aspect. Bitmap
 * loading and texture deletion are queued onto the GL thread through the texture view, while the
 * surface callbacks build and size the framebuffer and recompute both coordinate buffers. A
 * swapped or newly created shader is prepared lazily on the next drawn frame, and a WeakHandler
 * receives integer message codes at surface creation, resize and shader release.
 */
package com.zenvilin.android.engine.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.zenvilin.android.engine.base.BaseConfig;
import com.zenvilin.android.engine.base.gl.GlUtils;
import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.base.gl.TextureCoords;
import com.zenvilin.android.engine.core.FrameBuffer;
import com.zenvilin.android.engine.filter.BaseFilter;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.WeakHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ImageRenderer2 implements GLSurfaceView.Renderer {

    /**
     * Clip-space corners as x,y pairs in triangle-strip order: bottom-left, bottom-right,
     * top-left, top-right.
     */
    private static final float[] SQUARE_VERTICES = {-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};

    /**
     * Flip flags only reach the texture coordinates when updateBuffers next runs.
     */
    private boolean flipHorizontal;
    private boolean flipVertical;
    protected WeakHandler handler;
    protected FrameBuffer frameBuffer;

    protected int imageWidth;
    protected int imageHeight;

    protected int outputWidth;
    protected int outputHeight;

    /**
     * Set when a shader is created or swapped, and cleared by onDrawFrame after it prepares the
     * shader on the GL thread.
     */
    protected boolean needsReinit;

    protected BaseFilter baseFilter;

    protected int surfaceWidth;
    protected int surfaceHeight;

    /**
     * -1 marks "no texture"; hasTexture, loadBitmap and releaseTexture all rely on this sentinel.
     */
    protected int textureId = -1;

    private Rotation rotation;
    private GLTextureBase.ScaleType scaleType;

    /**
     * Gates both draw passes, so the frame shows only the clear colour until an upload and its
     * buffer update have finished.
     */
    protected boolean textureReady;
    private GLTextureBase textureView;

    /**
     * Light grey applied by onDrawFrame; onSurfaceCreated sets black, which is used only for the
     * first clear.
     */
    private float clearRed = 0.9725F;
    private float clearGreen = 0.9725F;
    private float clearBlue= 0.9725F;

    /**
     * Rewritten by updateBuffers with the fitted quad and used by the on-screen shader pass.
     */
    protected final FloatBuffer vertexBuffer;
    protected final FloatBuffer texCoordBuffer;

    /**
     * Fixed full-screen quad for the offscreen pass, so the framebuffer is always fully covered.
     */
    protected final FloatBuffer flatVertexBuffer;
    /**
     * Fixed coordinates rotated by 180 degrees with a horizontal flip, used when the shader
     * samples the framebuffer texture.
     */
    protected final FloatBuffer rotatedTexCoordBuffer;
    protected final FloatBuffer secondTexCoordBuffer;

    protected Shader shader;

    public ImageRenderer2(Shader outputFilter, GLTextureBase textureView) {
        scaleType = GLTextureBase.ScaleType.CENTER_INSIDE;
        rotation = Rotation.NORMAL;
        this.textureView = textureView;
        this.shader = outputFilter;
        // Four bytes per float in native byte order, as GL reads client arrays directly.
        vertexBuffer = ByteBuffer.allocateDirect(SQUARE_VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(SQUARE_VERTICES).position(0);
        // Left zero-filled until updateBuffers writes the rotation, flip and crop coordinates that
        // the offscreen pass samples with.
        texCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        flatVertexBuffer = ByteBuffer.allocateDirect(SQUARE_VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        flatVertexBuffer.clear();
        flatVertexBuffer.put(SQUARE_VERTICES).position(0);

        rotatedTexCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        rotatedTexCoordBuffer.clear();
        rotatedTexCoordBuffer.put(TextureCoords.getCoords(Rotation.fromDegrees(180), true, false)).position(0);

        secondTexCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        secondTexCoordBuffer.clear();
        secondTexCoordBuffer.put(TextureCoords.getCoords(Rotation.fromDegrees(180), true, false)).position(0);
    }

    protected void updateBuffers() {
        // Zero sizes would divide by zero below, so the buffers keep their previous contents until
        // both the surface and an image are known.
        if (surfaceWidth == 0 || surfaceHeight == 0 || imageWidth == 0 || imageHeight == 0) {
            return;
        }
        float imgWidth, imgHeight;
        // A quarter turn swaps the image's displayed width and height before fitting.
        if (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270) {
            imgWidth = (float) imageHeight;
            imgHeight = (float) imageWidth;
        } else {
            imgWidth = imageWidth;
            imgHeight = imageHeight;
        }

        // odd surface sizes are rounded up to even ones for the fit
        int width = surfaceWidth % 2 == 1 ? surfaceWidth + 1 : surfaceWidth;
        int height = surfaceHeight % 2 == 1 ? surfaceHeight + 1 : surfaceHeight;

        // The smaller ratio fits the whole image. For example, a 1080x1920 surface and a 4000x3000
        // image give ratioW 0.27 and ratioH 0.64, so the output is 1080x810.
        float ratioW = width / imgWidth;
        float ratioH = height / imgHeight;
        float ratioMax = Math.min(ratioW, ratioH);

        outputWidth = Math.round(imgWidth * ratioMax);
        outputHeight = Math.round(imgHeight * ratioMax);

        AppLog.Logger.log("aspect collmode : " + hasTexture() + " imgRotation : " + rotation + " - ratioW : " + ratioW + ", " + width + " / " + imgWidth + " - ratioH : " + ratioH + ", " + height + " / " + imgHeight);
        AppLog.Logger.log("aspect - ratioMax : " + ratioMax + ", sWidth : " + outputWidth + " sHeight" + outputHeight + " " + (float) width / outputWidth + " " + (float) height / outputHeight);

        // One scale is about 1 (the limiting side) and the other is at least 1. In the example,
        // widthScale is 1 and heightScale is 1920/810, about 2.37.
        float widthScale = width / (float) outputWidth;
        float heightScale = height / (float) outputHeight;

        float[] texCoords = TextureCoords.getCoords(rotation, flipHorizontal, flipVertical);

        final float[] vertexCoords;
        final float[] textureCords;

        // CENTER_CROP keeps the full-screen quad and narrows the texture coordinates; the other
        // mode shrinks the quad to the fitted size.
        if (scaleType == GLTextureBase.ScaleType.CENTER_CROP) {
            // The narrowing uses the opposite side's scale. In the example, distHorizontal is (1 -
            // 1/2.37)/2, about 0.289, so the texture's middle 42% of width spans the screen, and
            // distVertical is 0.
            float distHorizontal = (1 - 1 / heightScale) / 2;
            float distVertical = (1 - 1 / widthScale) / 2;
            textureCords = new float[]{flipCoord(texCoords[0], distHorizontal), flipCoord(texCoords[1], distVertical), flipCoord(texCoords[2], distHorizontal),
                    flipCoord(texCoords[3], distVertical), flipCoord(texCoords[4], distHorizontal), flipCoord(texCoords[5], distVertical), flipCoord(texCoords[6], distHorizontal),
                    flipCoord(texCoords[7], distVertical),};
            vertexCoords = SQUARE_VERTICES;
        } else {
            // Dividing the corners by the scales shrinks the quad. In the example, y becomes about
            // ±0.422, a centred band with the image's aspect.
            vertexCoords = new float[]{SQUARE_VERTICES[0] / widthScale, SQUARE_VERTICES[1] / heightScale, SQUARE_VERTICES[2] / widthScale, SQUARE_VERTICES[3]
                    / heightScale, SQUARE_VERTICES[4] / widthScale, SQUARE_VERTICES[5] / heightScale, SQUARE_VERTICES[6] / widthScale, SQUARE_VERTICES[7] / heightScale,};
            textureCords = texCoords;                    
        }
        vertexBuffer.clear();
        vertexBuffer.put(vertexCoords).position(0);
        texCoordBuffer.clear();
        texCoordBuffer.put(textureCords).position(0);
    }

    /**
     * Deletion is queued, so the texture survives until the GL thread runs the task; nothing
     * happens if there is no texture view.
     */
    public void releaseTexture() {
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                textureId = -1;
                textureReady = false;
            }
        });
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public Shader getOutputFilter() {
        return shader;
    }

    public boolean hasTexture() {
        return textureId != -1;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    /**
     * Tasks are dropped without running when textureView is null.
     */
    protected void runOnGlThread(Runnable task) {
        if(textureView != null)
            textureView.queueEvent(task);
    }

    /**
     * Texture deletion is queued to the GL thread, while the framebuffer, filter and shader
     * releases run on the calling thread.
     */
    public void release() {
        releaseTexture();
        if (frameBuffer != null) {
            frameBuffer.release();
        }
        if (baseFilter != null) {
            baseFilter.release();
        }
        if (shader != null) {
            shader.releaseAll();
        }
        handler = null;
    }

    @Override
    @SuppressLint("WrongCall")
    public void onDrawFrame(GL10 gl) {
        // Null until onSurfaceCreated has run.
        if (frameBuffer == null) {
            return;
        }

        // This clear hits whatever framebuffer is bound, which is the screen after a previous
        // frame's unbind.
        GLES20.glViewport(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The clear colour is set after the clear, so it applies from the next glClear onward.
        GLES20.glClearColor(clearRed, clearGreen, clearBlue, 1);

        if(!textureReady)
            return;

        // Preparing here keeps shader setup on the GL thread and sizes it to the framebuffer,
        // which onSurfaceChanged sized to the surface.
        if(needsReinit) {
            if (shader != null) {
                shader.prepareAll();
                shader.onSizeChanged(frameBuffer.getWidth(), frameBuffer.getHeight());
            }
            needsReinit = false;
        }
        frameBuffer.bind();
        GLES20.glViewport(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Exceptions from the offscreen draw are swallowed, so the screen pass then samples
        // whatever the framebuffer already holds.
        try {
            if(textureReady)
                baseFilter.drawWithBuffer(textureId, flatVertexBuffer, texCoordBuffer);
        } catch(Exception e) {
            // a failed draw is ignored; the output pass still runs
        }
        // Unbinding returns output to the screen. With no shader set, only the clear is shown.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (shader != null) {
            shader.drawStepsWithBuffers(frameBuffer.getTextureId(), 0, vertexBuffer,
                    rotatedTexCoordBuffer);
        }
    }

    @Override
    @TargetApi(18)
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        AppLog.Logger.log("onSurfaceChanged " + hasTexture() + " surface size : " + width + " x " + height);
        // GLSurfaceView calls onSurfaceCreated before this, so frameBuffer is non-null here; the
        // offscreen pass runs at surface resolution.
        frameBuffer.setSize(width, height);
        if (shader != null) {
            shader.onSizeChanged(width, height);
        }
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        // The surface size is stored first because updateBuffers fits the image to it.
        updateBuffers();
        if (handler != null) {
            // Notifies the handler with code 5859 after the buffers are updated.
            handler.sendEmptyMessage(5859);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GlUtils.initRendererLevel();
        AppLog.Logger.log("onSurfaceCreated " + hasTexture() + " gpu level : " + GlUtils.rendererLevel);
        // A fresh framebuffer and base filter are made on every surface creation, since the GL
        // context may be new.
        frameBuffer = new FrameBuffer();
        baseFilter = new BaseFilter();
        baseFilter.prepare();
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        // An existing shader is only flagged here and gets prepared on the first frame that has a
        // texture.
        if (shader != null) {
            needsReinit = true;
        }
        // Texture limits are queried only when deviceLevel is 0.
        if(BaseConfig.deviceLevel == 0)
            GlUtils.queryTextureLimits();

        if (handler != null) {
            handler.sendEmptyMessage(5858);
        }
    }

    public void setClearColor(float r, float g, float b) {
        clearRed = r;
        clearGreen = g;
        clearBlue = b;
    }

    /**
     * Overwritten by the next updateBuffers call.
     */
    public void setOutputHeight(int outputHeight) {
        this.outputHeight = outputHeight;
    }

    public void setOutputWidth(int outputWidth) {
        this.outputWidth = outputWidth;
    }

    public void setHandler(WeakHandler handler) {
        this.handler = handler;
    }

    /**
     * Passes a null rotation, so the current rotation and flips are kept.
     */
    public void setImageBitmap(final Bitmap image, final boolean autoAdjust, final WeakHandler handler) {
        loadBitmap(image, autoAdjust, handler, null, null, false, false);
    }

    public void loadBitmap(final Bitmap image, final boolean autoAdjust, final WeakHandler callbackHandler, final Shader outputFilter,
                           final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        if(image == null)
            return;

        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the GL thread because the bitmap may be recycled between
                // queueing and running.
                if(image == null || image.isRecycled()) {
                    AppLog.Logger.log("setImageBitmap error : " + (image == null) + " " + (image == null || image.isRecycled()));
                    return;
                }
                // The old texture is deleted before the upload, and textureReady stays false until
                // the new coordinates are written.
                if (textureId != -1) {
                    GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                    textureId = -1;
                    textureReady = false;
                }
                Bitmap resizeBitmap = null;
                AppLog.Logger.log("setImageBitmap start resizeBitmap jni : " + (image.getWidth() % 2 == 1) + " " + image.getHeight());
                // odd widths are padded by one transparent column before upload
                if(image.getWidth() % 2 == 1) {
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    resizeBitmap = Bitmap.createBitmap(image.getWidth() + 1, image.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canv = new Canvas(resizeBitmap);
                    canv.drawARGB(0, 0, 0, 0);
                    canv.drawBitmap(image, 0, 0, paint);
                }
                // Returns the new texture id; -1 is passed through unchanged.
                textureId = ImageNativeLibrary.glTexImage2D(resizeBitmap != null ? resizeBitmap : image, -1);
                if(resizeBitmap != null && !resizeBitmap.isRecycled()) {
                    resizeBitmap.recycle();
                    // This uses the renderer's handler, not the callback handler, and signals code
                    // 5863 only when a padded copy was made.
                    if (handler != null) {
                        handler.sendEmptyMessage(5863);
                    }
                }
                if(callbackHandler != null) {
                    callbackHandler.sendEmptyMessage(806);
                }
                // Rotation and flips are applied together only when a rotation is given; a null
                // rotation keeps the previous orientation.
                if(rotation != null) {
                    ImageRenderer2.this.rotation = rotation;
                    ImageRenderer2.this.flipHorizontal = flipHorizontal;
                    ImageRenderer2.this.flipVertical = flipVertical;
                }
                AppLog.Logger.log("setImageBitmap start resizeBitmap jni2 : " + rotation);
                // The fit uses the original size, not the padded one.
                imageWidth = image.getWidth();
                imageHeight = image.getHeight();
                updateBuffers();
                AppLog.Logger.log("setImageBitmap end : " + imageWidth + " " + imageHeight + " " + textureId + " " + autoAdjust);
                // Set after updateBuffers, so the first pass never draws the new texture with
                // stale coordinates.
                textureReady = true;
                if(outputFilter != null)
                    setOutputFilter(outputFilter);
            }
        });
    }

    /**
     * Runs updateBuffers on the caller's thread rather than queueing it.
     */
    public void setRotation(final Rotation rotation) {
        this.rotation = rotation;
        updateBuffers();
    }

    public void setRotationAndFlip(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        setRotation(rotation);
    }

    /**
     * Takes effect only at the next updateBuffers call, from a rotation change, surface change or
     * bitmap load.
     */
    public void setScaleType(GLTextureBase.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setOutputFilter(Shader filter) {
        // A null filter is ignored and the current shader kept.
        if(filter != null) {
            if(this.shader != null) {
                // The old shader is released on the calling thread, which is the GL thread when
                // reached from loadBitmap.
                this.shader.releaseAll();

                if (handler != null) {
                    handler.sendEmptyMessage(5863);
                }
            }

            this.shader = filter;
            needsReinit = true;
        }
    }

    /**
     * Assumes coordinates of 0 or 1: 0 maps to distance and any other value to 1 - distance, so 1
     * with 0.289 gives 0.711.
     */
    private float flipCoord(final float texCoord, final float distance) {
        if(texCoord != 0.0f)
            return 1.0f - distance;
        return distance;
    }
}
