/*
 * Renders a camera preview or a still bitmap with OpenGL ES 2.0 on the GLSurfaceView render
 * thread, passing each frame through a filter shader before showing it. Each frame, drawFrame
 * draws the source into offscreenBuffer: the camera OES texture goes through filterRenderer, and
 * the bitmap texture goes through bitmapFilter. It then runs frameRenderer's steps from that
 * texture into screenBuffer. onDrawFrame copies screenBuffer to the window and, in VIDEO mode,
 * feeds the same texture to the recorder. onSurfaceCreated must run first because it builds the
 * textures, buffers and filters; onSurfaceChanged then sizes them. Setters called from other
 * threads hand their GL work to the render thread through queueGlTask.
 */
package com.zenvilin.android.engine.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.zenvilin.android.engine.base.BaseConfig;
import com.zenvilin.android.engine.base.gl.GlUtils;
import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.base.gl.TextureCoords;
import com.zenvilin.android.engine.base.ogles.GlRenderHost;
import com.zenvilin.android.engine.camera.CameraController;
import com.zenvilin.android.engine.gl.GlConfig;
import com.zenvilin.android.engine.filter.BaseFilter;
import com.zenvilin.android.engine.filter.OesTextureFilter;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.android.engine.core.FrameBuffer;
import com.zenvilin.android.engine.render.CameraFrameRenderer;
import com.zenvilin.android.engine.timer.FpsCallback;
import com.zenvilin.android.engine.video.RecordingRenderer;
import com.zenvilin.android.engine.video.settings.CaptureParams;
import com.zenvilin.android.engine.video.settings.FrameSize;
import com.zenvilin.android.engine.video.settings.StopMode;
import com.zenvilin.base.util.WeakHandler;
import com.zenvilin.base.util.AppLog.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Main renderer for the camera content
 *
 * <p>
 * 카메라의 데이터를 뷰에 출력하는 Renderer.
 * 이 클래스는 {@link GLSurfaceView} 내부에 GLES20 관리 스레드 상에서 실행된다.
 */
public class ImageRenderer implements GLSurfaceView.Renderer, FrameRenderer.ReadyListener {

    // CAMERA
    // 사용 중인 카메라 인스턴스
    private CameraController camera;
    /**
     * Full-screen quad in normalized device coordinates, with corners in the order left-bottom,
     * right-bottom, left-top, right-top. updateLayout copies it for CENTER_CROP or divides it by
     * the scale factors for CENTER_INSIDE.
     */
    private final float[] vertexCoords = {
            -1.0f, -1.0f, // 0 left bottom
            1.0f, -1.0f, // 1 right bottom
            -1.0f, 1.0f, // 2 left top
            1.0f, 1.0f, // 3 right top
    };
    // surfaceview와 대응
    private int surfaceWidth;
    /**
     * Set only in onSurfaceChanged, so both stay zero until the first resize; updateLayout and
     * startPreview treat zero as "surface not ready yet".
     */
    private int surfaceHeight;
    // 로드된 비트맵의 크기
    private int imageWidth;
    /**
     * Taken from the loaded bitmap before any odd-width padding, so a 1081-pixel-wide image
     * records 1081 here.
     */
    private int imageHeight;

    // GL: General
    protected WeakHandler handler;
    // Shaders and FrameRenderers
    // 카메라 OES 텍스처를 offscreenBuffer에 그릴 때 사용됨
    private OesTextureFilter filterRenderer;
    // offscreenBuffer의 텍스처에 필터를 적용해 그린다.
    protected Shader frameRenderer;
    // offscreenBuffer에 카메라(또는 비트맵) 데이터를 그리고
    // screenBuffer에 필터를 적용한 결과를 그린다.
    protected FrameBuffer screenBuffer;
    protected FrameBuffer offscreenBuffer;
    /**
     * Set when a new shader is installed or the GL context is rebuilt. drawFrame then calls
     * prepareAll and onSizeChanged on the render thread before drawing, and clears the flag.
     */
    protected boolean shaderDirty;
    // OpenGL matrices
    // mvpMatrix = projectionMatrix * viewMatrix * previewMatrix
    // viewMatrix : onSurfaceCreated에서 setLookAtM으로 설정된다.
    // previewMatrix : 카메라 회전 및 scale용
    // projectionMatrix : 좌표계 설정용.
    private float[] mvpMatrix = new float[16];
    /**
     * Scratch result of viewMatrix * previewMatrix, so that multiplyMM never writes into one of
     * its own inputs.
     */
    private final float[] tempMatrix = new float[16];
    private float[] projectionMatrix = new float[16];
    private float[] previewMatrix = new float[16];
    private float[] viewMatrix = new float[16];
    // TEXTURE & TRANSFORM
    // UV MATRIX
    private float[] textureMatrix = new float[16];
    // scaled 영상의 가로, 세로 크기
    protected int scaledWidth;
    /**
     * Size of the image fitted inside the even-rounded surface, recomputed by each updateLayout;
     * the setters only hold until the next recompute.
     */
    protected int scaledHeight;
    // 카메라에서 설정된 preview 크기
    private int previewWidth;
    private int previewHeight;
    /**
     * Preview width divided by height, set in setupCamera (1280x720 gives about 1.778) and passed
     * to filterRenderer.draw; it stays 1 until a camera is set up.
     */
    private float previewAspect = 1.0f;
    /**
     * Applied to previewMatrix x and y only inside setupCamera, so a new value shows after the
     * next setupCamera.
     */
    private float userScale = 1.0f;
    private RendererListener listener;
    private FpsCallback frameOutput;
    /**
     * Raised by onReady and consumed by drawFrame, both under this instance's lock, so each signal
     * leads to one updateTexImage on the render thread.
     */
    private boolean frameAvailable = false;
    private int textureId;
    private FrameRenderer frameSource;
    private BaseFilter overlayRenderer;
    // 비트맵 텍스처를 offscreenBuffer에 그릴 때 사용됨
    protected BaseFilter bitmapFilter;
    // 녹화기 객체
    private RecordingRenderer recordingRenderer;
    // true면 surface 콜백 처리를 건너뛴다.
    private boolean suspended;
    /**
     * Set by startPreview when the surface or frame source is not ready; onSurfaceChanged then
     * runs setupCamera instead of applyCameraPreview.
     */
    private boolean cameraPending;
    /**
     * Width/height ratio used by setupPreviewSize to derive the recorder height; 0 means the
     * preview height is used unchanged.
     */
    private float previewRatio = 1.0f;
    /**
     * Passed to recordingRenderer.onDrawFrame on every frame; nothing in this class changes it
     * from 1.
     */
    private float playbackSpeed = 1.0f;

    /**
     * Picks still-image or camera/video handling; the video-only methods return early or return
     * zero sizes unless this is VIDEO.
     */
    private SourceType sourceType = SourceType.STILL_IMAGE;

    // 비트맵을 표시하고 있으면 true
    protected boolean bitmapMode;
    /**
     * -1 means no bitmap is uploaded; hasBitmap and loadBitmap test against this value.
     */
    private int bitmapTexture = -1;

    /**
     * Nulled in release, after which queueGlTask and requestGlRender silently do nothing.
     */
    private GlRenderHost glThread;
    /**
     * Number of onReady calls since the last reset; isReady needs it above zero.
     */
    private int frameCount = 0;
    /**
     * vertexBuffer and textureBuffer are rewritten by updateLayout, while the bitmap buffers keep
     * the coordinates set in the constructor.
     */
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer textureBuffer;
    private FloatBuffer bitmapVertexBuffer;
    private FloatBuffer bitmapTextureBuffer;
    // 180도 회전 및 좌우 반전된 텍스처 좌표
    private FloatBuffer flippedTextureBuffer;

    /**
     * Buffers are direct and in native byte order so GLES20 can read them as client arrays; each
     * float takes 4 bytes, so the 8-float quad needs 32 bytes.
     */
    public ImageRenderer(final Shader frameRenderer, final GlRenderHost glThread) {
        this.glThread = glThread;

        this.frameRenderer = frameRenderer;
        // GLES20을 사용하기 위해 ByteBuffer를 사용한다.
        vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertexCoords).position(0);
        // Left empty here; updateLayout fills it once both the surface size and the image size are
        // known.
        textureBuffer = ByteBuffer
                .allocateDirect(TextureCoords.COORDS.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        bitmapVertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        bitmapVertexBuffer.clear();
        bitmapVertexBuffer.put(vertexCoords).position(0);

        bitmapTextureBuffer = ByteBuffer.allocateDirect(TextureCoords.COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        bitmapTextureBuffer.clear();
        // Bitmap texture coordinates built with a 180-degree rotation and a horizontal flip.
        // drawFrame uses them in bitmap mode for the filter pass that reads offscreenBuffer.
        bitmapTextureBuffer.put(TextureCoords.getCoords(Rotation.fromDegrees(180), true, false)).position(0);
        flippedTextureBuffer = ByteBuffer.allocateDirect(TextureCoords.COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        flippedTextureBuffer.clear();
        flippedTextureBuffer.put(TextureCoords.getCoords(Rotation.fromDegrees(180), true, false)).position(0);

        recordingRenderer = new RecordingRenderer();
        //  true면 실행 스킵, false면 처리
        suspended = false;
        // Identity until the first camera frame supplies its own transform in drawFrame.
        Matrix.setIdentityM(textureMatrix, 0);
    }

    /**
     * Returns false when offscreenBuffer is missing or released, and onDrawFrame then skips
     * presenting. Otherwise it draws the source into offscreenBuffer and the filtered result into
     * preDrawTarget.
     */
    private boolean drawFrame(FrameBuffer preDrawTarget) {
        if (offscreenBuffer == null || offscreenBuffer.isReleased()) {
            return false;
        }

        // Shares this lock with onReady, so a frame signalled mid-draw is not lost; the latest
        // image is latched here on the render thread.
        synchronized (this) {
            if (frameAvailable) {
                // 카메라의 최신 프레임과 변환 행렬을 가져온다.
                frameSource.updateTexImage();
                frameSource.setTransformMatrix(textureMatrix);
                frameAvailable = false;
            }
        }

        // update shader firstly
        if (shaderDirty) {
            Logger.dm("GLEncodingWork update shader");
            // The shader is prepared on the render thread and sized to screenBuffer, because its
            // output lands there.
            if (frameRenderer != null) {
                frameRenderer.prepareAll();
                frameRenderer.onSizeChanged(screenBuffer.getWidth(),
                        screenBuffer.getHeight());
            }

            shaderDirty = false;
        }

        // Pre-draw filter pass
        if (frameRenderer != null) {
            // offscreenBuffer is bound only when a filter shader exists; otherwise the source draw
            // goes into the buffer onDrawFrame bound, which is screenBuffer.
            offscreenBuffer.bind();
            GLES20.glViewport(0, 0, offscreenBuffer.getWidth(), offscreenBuffer.getHeight());
        }

        // Matrix.multiplyMM is column-major, so vertices are transformed by previewMatrix first,
        // then viewMatrix, then projectionMatrix.
        Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, previewMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
        // The bitmap pass uses the fixed bitmap vertices and ignores mvpMatrix; the camera pass
        // uses mvpMatrix, the frame's textureMatrix and previewAspect.
        if (bitmapMode) {
            // Bitmap 모드인 경우 비트맵 텍스처를 그린다.
            bitmapFilter.drawWithBuffer(bitmapTexture, bitmapVertexBuffer, textureBuffer);
        } else {
            // 카메라 데이터를 그린다.
            filterRenderer.draw(textureId, mvpMatrix, textureMatrix, previewAspect);
        }

        // post-draw filter pass
        preDrawTarget.bind();
        // The second pass renders into the target passed in, which is screenBuffer when called
        // from onDrawFrame, at that target's own size.
        GLES20.glViewport(0, 0, preDrawTarget.getWidth(), preDrawTarget.getHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glClearColor(1f, 1f, 1f, 1f);

        if (frameRenderer != null) {
            if (bitmapMode) {
                // Bitmap mode passes vertexBuffer and bitmapTextureBuffer, so the letterboxed or
                // cropped quad from updateLayout shapes the final image; camera mode uses the
                // shader's drawSteps without buffers.
                frameRenderer.drawStepsWithBuffersAndFrame(offscreenBuffer.getTextureId(),
                        preDrawTarget,
                        vertexBuffer,
                        bitmapTextureBuffer);
            } else {
                frameRenderer.drawSteps(offscreenBuffer.getTextureId(),
                        preDrawTarget);
            }
        }
        return true;
    }

    /**
     * Pass the surface size and the preview size to the recorder.
     *
     * @param surfaceWidth  The current width of the surface
     * @param surfaceHeight The current height of the surface
     */
    private synchronized void setupPreviewSize(Camera.Size cameraSize, int surfaceWidth,
                                               int surfaceHeight) {
        Logger.dm("TexFrameStorage mode3 " + sourceType);

        // Width and height are swapped. Example: a 1280x720 camera size gives previewWidth 720 and
        // previewHeight 1280; with previewRatio 0.5625 the recorder height is 720 / 0.5625 = 1280.
        int previewWidth = cameraSize.height;
        int previewHeight = cameraSize.width;
        int calcHeight = previewRatio == 0 ? previewHeight : (int) (previewWidth / previewRatio);

        // The recorder's onSurfaceChanged runs while this log string is being built, and its
        // return value is only logged.
        Logger.dm(
                "setup b612 preview size: w:" + calcHeight + " h:" + calcHeight + " "
                        + recordingRenderer.onSurfaceChanged(
                                surfaceWidth, surfaceHeight,
                                previewWidth, calcHeight,
                                glThread.getEglHelper()) + " " + imageWidth + " " + imageHeight);
    }

    /**
     * Runs only for VIDEO with a camera set. Any exception from reading the preview size or
     * resizing the recorder is swallowed so the surface callback can continue.
     */
    private void applyCameraPreview() {
        if (sourceType != SourceType.VIDEO) {
            return;
        }
        if (camera == null) {
            return;
        }
        try {
            Camera.Size size = camera.getPreviewSize();

            // A missing or zero-sized preview leaves the recorder untouched.
            if (size != null && size.width > 0 && size.height > 0) {
                Logger.dm("TexFrameStorage mode2 " + sourceType);
                setupPreviewSize(size, surfaceWidth, surfaceHeight);
            }
        } catch (Exception e) {
            // nothing.
        }
    }

    /**
     * Runs on the render thread through setImageBitmapAsync. It replaces any earlier bitmap
     * texture, uploads the new one, optionally recycles the sources, then recomputes layout and
     * installs the optional shader.
     */
    private void loadBitmap(final Bitmap image,
                            boolean recycle,
                            final WeakHandler doneHandler, final Shader shader, Rotation rotation, boolean flipX, boolean flipY) {
        if (image == null) {
            return;
        }
        if (image.isRecycled()) {
            Logger.dm("setImageBitmap error : " + (image == null) + " "
                    + (image == null || image.isRecycled()));
            return;
        }

        // The old texture is deleted before the upload, so at most one bitmap texture exists at a
        // time.
        if (bitmapTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] {bitmapTexture}, 0);
            bitmapTexture = -1;
            bitmapMode = false;
        }
        Bitmap imageToFree = null;
        Logger.dm("setImageBitmap start resizeBitmap jni : " + (image.getWidth() % 2 == 1) + " " + image.getHeight());
        // 가로 크기가 홀수이면 한 픽셀 넓힌 복사본을 사용한다.
        if (image.getWidth() % 2 == 1) {
            // An odd width is padded by one pixel. Example: 1081x1920 is copied into a 1082x1920
            // bitmap cleared to transparent, with the image drawn at the origin, so the extra
            // column on the right stays transparent.
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            imageToFree = Bitmap.createBitmap(image.getWidth() + 1, image.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(imageToFree);
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawBitmap(image, 0, 0, paint);
        }
        bitmapMode = true;
        // 텍스처로 한번 올린다.
        bitmapTexture = ImageNativeLibrary.glTexImage2D(imageToFree != null ? imageToFree : image, -1);

        if (recycle && image != null && !image.isRecycled()) {
            image.recycle();
            if (handler != null) {
                handler.sendEmptyMessage(5863);
            }
        }
        if (imageToFree != null && !imageToFree.isRecycled()) {
            imageToFree.recycle();
            if (handler != null) {
                handler.sendEmptyMessage(5863);
            }
        }
        if (doneHandler != null) {
            doneHandler.sendEmptyMessage(806);
        }

        // A null rotation keeps the current rotation and flips; setImageBitmap always passes null.
        if (rotation != null) {
            this.rotation = rotation;
            this.flipX = flipX;
            this.flipY = flipY;
        }

        Logger.dm("setImageBitmap start resizeBitmap jni2 : " + rotation);

        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        updateLayout();
        Logger.dm("setImageBitmap end : " + imageWidth + " " + imageHeight + " "
                + bitmapTexture + " " + recycle);

        // An optional shader is installed after the layout update; setRenderer marks it dirty for
        // preparation in drawFrame.
        if (shader != null) {
            setRenderer(shader);
        }
    }

    public boolean isVideoReady() {
        if (sourceType != SourceType.VIDEO) {
            return false;
        }

        return recordingRenderer != null ? recordingRenderer.isInitDone() : false;
    }

    public boolean isVideoPlaying() {
        if (sourceType != SourceType.VIDEO) {
            return false;
        }

        return recordingRenderer != null ? recordingRenderer.isRecording() : false;
    }

    /**
     * Whether the recording is paused once the pause toggles not yet applied take effect.
     */
    public boolean isVideoPaused() {
        if (sourceType != SourceType.VIDEO) {
            return false;
        }

        return recordingRenderer != null ? recordingRenderer.isEncoderReady() : false;
    }

    /**
     * Tasks run later on the render thread; after release they are dropped without running.
     */
    protected void queueGlTask(Runnable task) {
        if (glThread != null) {
            glThread.queueEvent(task);
        }
    }

    /**
     * Stops the frame callback and frees the buffers, filters, shader and recorder GL resources,
     * then drops glThread and handler so later async requests are ignored.
     */
    public void release() {
        if (screenBuffer != null) {
            screenBuffer.release();
        }

        if (frameOutput != null) {
            frameOutput.stop();
            frameOutput = null;
        }
        if (overlayRenderer != null) {
            overlayRenderer.release();
        }

        glThread = null;
        handler = null;

        deleteBitmapTexture();

        if (offscreenBuffer != null) {
            offscreenBuffer.release();
        }
        if (bitmapFilter != null) {
            bitmapFilter.release();
        }
        if (frameRenderer != null) {
            frameRenderer.releaseAll();
        }

        if (recordingRenderer != null) {
            recordingRenderer.releaseGL();
        }
    }

    protected void requestGlRender() {
        if (glThread != null) {
            glThread.requestRender();
        }
    }

    /**
     * Defers setupCamera to the next onSurfaceChanged.
     */
    public void requestCameraSetup() {
        cameraPending = true;
    }

    /**
     * True while an open camera is attached and has delivered frames.
     */
    public boolean isReady() {
        return frameCount > 0 && camera != null && camera.isOpen();
    }

    /**
     * Attaches the open camera to the frame texture and starts its preview, on the GL thread;
     * before the surface has a size this waits for it. False when no camera is open.
     */
    public boolean startPreview() {
        if (camera == null || !camera.isOpen()) {
            return false;
        }
        // frameSource is created in onSurfaceCreated and surfaceWidth is set in onSurfaceChanged;
        // if either is missing, setup waits for the surface callback.
        if (frameSource == null || surfaceWidth == 0) {
            requestCameraSetup();
        } else {
            queueGlTask(new Runnable() {
                @Override
                public void run() {
                    setupCamera();
                }
            });
        }
        return true;
    }

    public void resetFrameCount() {
        frameCount = 0;
    }

    public void setCamera(CameraController camera) {
        this.camera = camera;
    }

    /**
     * Setup the orientation and projection matrices
     */
    public boolean setupCamera() {
        // layout
        cameraPending = false;
        // Resetting the count makes isReady false until the newly attached camera delivers frames.
        frameCount = 0;

        // Camera matrix setup
        Matrix.setIdentityM(previewMatrix, 0);
        // previewMatrix becomes a rotation by the camera's display orientation about z, followed
        // by a uniform x/y scale of userScale.
        Matrix.rotateM(previewMatrix, 0, camera.getDisplayOrientation(), 0, 0, 1);
        Matrix.scaleM(previewMatrix, 0, userScale, userScale, 1);

        // frustum setup
        if ((surfaceHeight > 0) && (surfaceWidth > 0)) {
            // Frustum with x from -1 to 1, y scaled by height/width, near plane 5 and far plane 7.
            // With the eye at z=5 looking at the origin, the quad at z=0 sits on the near plane.
            // Example: 1080x1920 gives y from -1.778 to 1.778.
            float ratio = (float) surfaceHeight / surfaceWidth;
            Matrix.frustumM(projectionMatrix, 0, -1f, 1f, -ratio, ratio, 5, 7);
            Matrix.rotateM(projectionMatrix, 0, 0, 0, 0, 1);
        }

        try {
            // Any exception here, including a missing preview size or frame source, makes
            // setupCamera return false.
            Camera.Size preview = camera.getPreviewSize();
            previewWidth = preview.width;
            previewHeight = preview.height;

            frameSource.setViewSize(previewWidth, previewHeight);
            frameSource.openCamera(camera);
            Logger.dm("ggg setCameraPreivew preview : " + previewWidth + " x " + previewHeight);
            previewAspect = (float) previewWidth / previewHeight;

            if (recordingRenderer != null) {
                // Queued rather than called, so the recorder resize runs as a separate
                // render-thread task after this setup finishes.
                queueGlTask(new Runnable() {
                    @Override
                    public void run() {
                        applyCameraPreview();
                    }
                });

                if (handler != null) {
                    handler.sendEmptyMessage(6030);
                }
            }

            return true;
        } catch (Exception e) {
            Logger.dm("ggg setCameraPreivew error : " + e.getLocalizedMessage());
            return false;
        }
    }

    public void setSuspended(boolean value) {
        suspended = value;
    }

    public void setScaledHeight(int h) {
        scaledHeight = h;
    }

    public void setScaledWidth(int w) {
        scaledWidth = w;
    }

    /**
     * The previous callback is stopped before it is replaced; onSurfaceCreated and onDrawFrame
     * start the new one.
     */
    public void setFrameOutput(FpsCallback frameOutput) {
        if (this.frameOutput != null) {
            this.frameOutput.stop();
            this.frameOutput = null;
        }
        this.frameOutput = frameOutput;

    }

    /**
     * The recorder receives the same handler.
     */
    public void setHandler(WeakHandler handler) {
        this.handler = handler;
        if (recordingRenderer != null) {
            recordingRenderer.setHandler(handler);
        }
    }

    /**
     * Passes no shader and a null rotation, so the current orientation and flips stay.
     */
    public void setImageBitmap(final Bitmap image, boolean recycle, final WeakHandler doneHandler) {
        setImageBitmapAsync(image, recycle, doneHandler, null, null, false, false);
    }

    /**
     * A null image returns at once, without notifying doneHandler.
     */
    public void setImageBitmapAsync(final Bitmap image, final boolean recycle, final WeakHandler doneHandler,
                                    final Shader shader, final Rotation rotation, final boolean flipX, final boolean flipY) {
        if (image == null) {
            return;
        }

        queueGlTask(new Runnable() {
            @Override
            public void run() {
                loadBitmap(image, recycle, doneHandler, shader, rotation, flipX, flipY);
            }
        });
    }

    public void setPreviewRatio(float ratio) {
        previewRatio = ratio;
    }

    public void setListener(final RendererListener listener) {
        this.listener = listener;
    }

    /**
     * The field changes on the calling thread. Switching to VIDEO clears suspension, deletes the
     * bitmap texture and pushes the preview size to the recorder on the render thread; switching
     * to STILL_IMAGE does no GL work.
     */
    public void setSourceType(SourceType value) {
        sourceType = value;

        queueGlTask(new Runnable() {
            @Override
            public void run() {
                Logger.dm("width " + surfaceWidth);
                if (sourceType != SourceType.STILL_IMAGE) {
                    suspended = false;
                    deleteBitmapTexture();
                    applyCameraPreview();
                }
            }
        });
    }

    public void setUserScale(float scale) {
        userScale = scale;
    }

    public enum SourceType {
        STILL_IMAGE,
        VIDEO
    }

    /**
     * updateLayout runs on the calling thread and does nothing until both the surface size and the
     * image size are known.
     */
    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
        updateLayout();
    }

    @Override
    public synchronized void onReady(FrameRenderer frameSource) {
        // The check runs before the increment, so the message goes out on the second frame: count
        // 1 is seen, then raised to 2.
        if (frameCount == 1) {
            if (handler != null) {
                handler.sendEmptyMessage(807);
            }
        }
        frameCount++;

        frameAvailable = true;
        // Asks the render thread for a draw; drawFrame then latches the new image because
        // frameAvailable is set.
        requestGlRender();
    }

    /**
     * Set the image rotation and mirroring
     *
     * @param rotation preview frame rotation
     * @param flipX    horizontal pre-flip
     * @param flipY    vertical pre-flip
     */
    public void setRotationAndFlip(Rotation rotation, boolean flipX, boolean flipY) {
        this.flipX = flipX;
        this.flipY = flipY;
        setRotation(rotation);
    }

    /**
     * Takes effect at the next updateLayout.
     */
    public void setScaleType(CameraView2.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * Set the base shader
     */
    public void setRendererAsync(final Shader shader) {
        queueGlTask(new Runnable() {
            @Override
            public void run() {
                setRenderer(shader);
            }
        });
    }

    /**
     * A null shader is ignored and the current one kept. The old shader is released before the
     * swap; preparation happens later in drawFrame through shaderDirty.
     */
    public void setRenderer(Shader shader) {
        if (shader != null) {
            if (frameRenderer != null) {
                frameRenderer.releaseAll();
            }
            frameRenderer = shader;

            shaderDirty = true;
            requestGlRender();
        }
    }

    /**
     * Returns false outside VIDEO or without a recorder; otherwise returns the recorder's own
     * start result.
     */
    public boolean loadVideo(CaptureParams bundle, boolean reallocRecoder) {
        if (sourceType != SourceType.VIDEO) {
            return false;
        }

        if (recordingRenderer != null) {
            return recordingRenderer.startRecording(bundle, reallocRecoder);
        }
        return false;
    }

    public void sendVideoCommand(StopMode mode) {
        if (sourceType != SourceType.VIDEO) {
            return;
        }
        // The stop request is ignored unless a recording is in progress.
        if (recordingRenderer != null && recordingRenderer.isRecording()) {
            recordingRenderer.stopRecording(mode);
        }
    }

    public void restartVideo() {
        if (sourceType != SourceType.VIDEO) {
            return;
        }
        if (recordingRenderer != null) {
            recordingRenderer.flushEncoder();
        }
    }

    //******************//
    // Layout stuff
    //******************//

    protected void updateLayout() {
        // Both sizes are needed. Example: surface 1080x1920 and image 4000x3000 at NORMAL give
        // ratios 0.27 and 0.64, scaled size 1080x810, scaleW 1 and scaleH 2.370.
        if (surfaceWidth == 0 || surfaceHeight == 0) {
            return;
        }

        if (imageWidth == 0 || imageHeight == 0) {
            return;
        }

        // VERTICES SCALE
        float targetWidth = imageWidth;
        float targetHeight = imageHeight;

        // invert if needed
        if (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270) {
            // At 90 or 270 degrees the image's width and height trade places before fitting.
            targetWidth = imageHeight;
            targetHeight = imageWidth;
        }

        // 계산에는 짝수로 맞춘 surface 크기를 사용한다.
        int evenWidth = surfaceWidth;
        // Odd surface sizes round up, so 1081 becomes 1082 for all the ratios below.
        if (evenWidth % 2 == 1) {
            evenWidth++;
        }
        int evenHeight = surfaceHeight;
        if (evenHeight % 2 == 1) {
            evenHeight++;
        }

        // Scaling
        float ratioWidth = evenWidth / targetWidth;
        float ratioHeight = evenHeight / targetHeight;

        // The smaller ratio is taken so the whole image fits inside the surface.
        float ratioMax = Math.min(ratioWidth, ratioHeight);

        // 이미지를 화면비율에 맞게 찍기 위해 연산하는 듯
        scaledWidth = Math.round(targetWidth * ratioMax);
        scaledHeight = Math.round(targetHeight * ratioMax);

        Logger.dm("aspect collmode : " + hasBitmap() + " imgRotation : " + rotation
                + " - ratioW : " + ratioWidth + ", " + evenWidth
                + " / " + targetWidth
                + " - ratioH : " + ratioHeight + ", " + evenHeight + " / " + targetHeight);
        Logger.dm("aspect - ratioMax : " + ratioMax + ", sWidth : " + scaledWidth + " sHeight" + scaledHeight
                + " " + evenWidth / (float) scaledWidth + " " + evenHeight / (float) scaledHeight);

        // Deformation
        float scaleH = evenHeight / (float) scaledHeight;
        // Each factor is 1 or more; it is how many times the surface exceeds the fitted image on
        // that axis.
        float scaleW = evenWidth / (float) scaledWidth;

        // texture coord 회전 및 좌우, 위아래 flip
        float[] currTexCoords = TextureCoords.getCoords(rotation, flipX, flipY);
        float[] vertices;

        // recalculate render coords
        if (scaleType == CameraView2.ScaleType.CENTER_CROP) {
            // Trim per side, as a fraction of the texture. In the example, scaleH 2.370 gives (1 -
            // 0.422) / 2 = 0.289 horizontally, and scaleW 1 gives 0 vertically.
            float distHorizontal = (1 - 1 / scaleH) / 2;
            float distVertical = (1 - 1 / scaleW) / 2;

            float[] tempCoords = new float[] {
                    computeCropCoord(currTexCoords[0], distHorizontal),
                    computeCropCoord(currTexCoords[1], distVertical),
                    computeCropCoord(currTexCoords[2], distHorizontal),
                    computeCropCoord(currTexCoords[3], distVertical),
                    computeCropCoord(currTexCoords[4], distHorizontal),
                    computeCropCoord(currTexCoords[5], distVertical),
                    computeCropCoord(currTexCoords[6], distHorizontal),
                    computeCropCoord(currTexCoords[7], distVertical),
            };
            currTexCoords = tempCoords;
            // the cut-out fills the whole surface
            vertices = vertexCoords.clone();
        } else {
            vertices = new float[8];
            // CENTER_INSIDE shrinks the quad instead of the texture; in the example the y corners
            // become ±1 / 2.370 = ±0.422.
            vertices[0] = vertexCoords[0] / scaleW;
            vertices[1] = vertexCoords[1] / scaleH;
            vertices[2] = vertexCoords[2] / scaleW;
            vertices[3] = vertexCoords[3] / scaleH;
            vertices[4] = vertexCoords[4] / scaleW;
            vertices[5] = vertexCoords[5] / scaleH;
            vertices[6] = vertexCoords[6] / scaleW;
            vertices[7] = vertexCoords[7] / scaleH;
        }
        // apply render coords
        vertexBuffer.clear();
        // Position is reset to 0 so GL reads from the first float.
        vertexBuffer.put(vertices).position(0);
        // apply texture coords
        textureBuffer.clear();
        textureBuffer.put(currTexCoords).position(0);
    }

    /**
     * The bitmaps are read on the calling thread, which must own the GL context. The callback is
     * posted through handler; without one (the view was released) the capture is dropped.
     */
    public void captureBitmap(final boolean includeFilter, final int bitmapSize, final boolean cropFilter,
                              final boolean isTablet, final BitmapCallback cb) {
        // A local copy keeps a handler released mid-call from changing which handler posts the
        // result.
        final WeakHandler handler = this.handler;
        if (handler == null) {
            return;
        }
        // The first bitmap is read from offscreenBuffer, which holds the source before the
        // frameRenderer pass; the second is read from screenBuffer, after that pass.
        final Bitmap filterBmp = includeFilter ? getOverlayBitmap(bitmapSize, cropFilter, isTablet) : null;
        final Bitmap rawBmp = getScreenBitmap(bitmapSize, cropFilter, isTablet);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    cb.onBitmapsReady(filterBmp, rawBmp);
                }
            }
        });
    }

    /**
     * Same flow as captureBitmap, but using the thumbnail reads and passing false for isTablet.
     */
    public void captureThumbnail(final int bitmapSize, final boolean cropFilter, final boolean includeFilter,
                                 final BitmapCallback cb) {
        final WeakHandler handler = this.handler;
        if (handler == null) {
            return;
        }
        final Bitmap filterBmp = includeFilter ? getFilterBitmap(bitmapSize, cropFilter, false) : null;
        final Bitmap rawBmp = getScreenThumbnail(bitmapSize, cropFilter, false);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    cb.onBitmapsReady(filterBmp, rawBmp);
                }
            }
        });
    }

    /**
     * Runs on the render thread and clears bitmapMode, so the next drawFrame takes the camera
     * path.
     */
    public void deleteBitmapTexture() {
        queueGlTask(new Runnable() {
            @Override
            public void run() {
                // free the texture
                GLES20.glDeleteTextures(1, new int[] {bitmapTexture}, 0);
                bitmapTexture = -1;
                bitmapMode = false;
            }
        });
    }

    /**
     * Reads the filtered output held by screenBuffer.
     */
    public Bitmap getScreenBitmap(final int bitmapSize, boolean cropFilter, boolean isTablet) {
        return screenBuffer.readBitmap(bitmapSize, cropFilter, isTablet);
    }

    public Bitmap getScreenThumbnail(final int bitmapSize, boolean cropFilter, boolean isTablet) {
        return screenBuffer.readThumbnail(bitmapSize, cropFilter, isTablet);
    }

    /**
     * OpenGL view rendering callback
     *
     * @param unused The Frame will be updated by {@link com.zenvilin.android.engine.view.ImageRenderer#onReady(FrameRenderer)} call
     */
    @SuppressLint("WrongCall")
    @Override
    public void onDrawFrame(final GL10 unused) {
        // Nothing is drawn until onSurfaceCreated has built screenBuffer.
        if (screenBuffer == null || screenBuffer.isReleased()) {
            return;
        }

        System.currentTimeMillis();

        screenBuffer.bind();
        GLES20.glViewport(0, 0, screenBuffer.getWidth(),
                screenBuffer.getHeight());
        // An exception from drawFrame is swallowed, and whatever screenBuffer holds is still
        // presented.
        try {
            if (!drawFrame(screenBuffer)) {
                return;
            }
        } catch (Exception e) {
            // ignored
        }

        // Framebuffer 0 is the window surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, screenBuffer.getWidth(),
                screenBuffer.getHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // screenBuffer의 텍스처를 화면에 그린다.
        if (overlayRenderer != null) {
            // Copies the filtered screenBuffer texture onto the window.
            overlayRenderer.drawFrameOffscreen(screenBuffer.getTextureId(), null);
        }

        // The recorder receives the same filtered texture with a wall-clock millisecond timestamp.
        if (sourceType == SourceType.VIDEO && recordingRenderer != null) {
            recordingRenderer.onDrawFrame(System.currentTimeMillis(), screenBuffer.getTextureId(),
                    playbackSpeed);
        }

        // The callback is started lazily and ticked once per presented frame.
        if (frameOutput != null) {
            if (!frameOutput.isRunning()) {
                frameOutput.start();
            }
            frameOutput.tick();
        }
    }

    /**
     * OpenGL View surface callback
     *
     */
    @TargetApi(18)
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // safety
        Logger.dm("onSurfaceChanged " + hasBitmap() + " surface size : " + width + " x " + height);

        // While a bitmap texture exists, the resize is skipped entirely and the buffers keep their
        // previous sizes, but the handler is still notified.
        if (hasBitmap()) {
            if (handler != null) {
                handler.sendEmptyMessage(5859);
            }
            return;
        }

        // safety
        if (suspended) {
            if (handler != null) {
                handler.sendEmptyMessage(5859);
            }
            return;
        }

        // app logic
        if (screenBuffer != null) {
            // Both buffers follow the surface size, so the two passes in drawFrame render at full
            // view resolution.
            screenBuffer.setSize(width, height);
        }
        if (offscreenBuffer != null) {
            offscreenBuffer.setSize(width, height);
        }
        if (overlayRenderer != null) {
            overlayRenderer.onSizeChanged(width, height);
        }

        if (frameRenderer != null) {
            frameRenderer.onSizeChanged(width, height);
        }

        // values
        surfaceWidth = width;
        surfaceHeight = height;
        updateLayout();

        // Same frustum as in setupCamera, rebuilt for the new aspect.
        float ratio = (float) surfaceHeight / surfaceWidth;
        Matrix.frustumM(projectionMatrix, 0, -1f, 1f, -ratio, ratio, 5, 7);

        if (handler != null) {
            // Removing first leaves only one pending copy of this message.
            handler.removeMessages(5859);
            handler.sendEmptyMessage(5859);
        }

        // A deferred camera setup runs now that the surface size is known; otherwise only the
        // recorder is resized.
        if (cameraPending) {
            setupCamera();
        } else {
            Logger.dm("TexFrameStorage mode " + sourceType);
            applyCameraPreview();
        }
    }

    /**
     * OpenGL View surface callback
     *
     */
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig eglConfig) {

        GlUtils.initRendererLevel();

        if (sourceType == SourceType.STILL_IMAGE) {
            Logger.dm("onSurfaceCreated " + hasBitmap() + " gpu level : " + GlUtils.rendererLevel);

            // safety
            if (hasBitmap()) {
                // With a bitmap already loaded, the GL objects are kept and only the shader is
                // marked for re-preparation.
                if (frameRenderer != null) {
                    shaderDirty = true;
                }
                return;
            }
        } else {
            Logger.dm("onSurfaceCreated  gpu level : " + GlUtils.rendererLevel);

            // safety
            if (suspended) {
                return;
            }
        }
        // openGL init
        GLES20.glClearColor(0, 0, 0, 1);

        // Plain 2D compositing, so depth testing, depth writes and face culling are all off.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // 카메라 프레임용 텍스처를 하나 생성한다.
        int[] textures = new int[1];
        // One texture name is created for camera frames and handed to the frame source below.
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];

        // This renderer registers as the listener, so onReady fires for each new camera frame.
        frameSource = new CameraFrameRenderer(textureId);
        frameSource.setReadyListener(this);
        // Linear filtering is set on the frame source's own texture target, after which the 2D
        // binding is cleared.
        GLES20.glBindTexture(frameSource.getTextureTarget(), textureId);
        GlUtils.setTextureFilter(frameSource.getTextureTarget(), GLES20.GL_LINEAR, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        screenBuffer = new FrameBuffer();
        overlayRenderer = new BaseFilter();
        overlayRenderer.prepare();
        offscreenBuffer = new FrameBuffer();
        filterRenderer = new OesTextureFilter(frameSource.getTextureTarget());
        filterRenderer.prepare();

        synchronized (this) {
            // Drops any frame signalled against the previous context.
            frameAvailable = false;
        }

        if (frameOutput != null) {
            frameOutput.start();
        }
        if (frameRenderer != null) {
            shaderDirty = true;
        }
        if (BaseConfig.deviceLevel == 0) {
            GlUtils.queryTextureLimits();
        }
        GlConfig.getMaxTextureSize();
        // viewMatrix를 설정한다. eye(x, y, z), center(x, y, z), up(x, y, z)
        Matrix.setLookAtM(viewMatrix, 0,
                // camera is at (0,0,5)
                0f, 0f, 5.0f,
                // looks at the origin
                0f, 0f, 0f,
                // head is up
                0f, 1.0f, 0.0f);
        // Built here, so bitmap drawing in drawFrame needs onSurfaceCreated to have run.
        bitmapFilter = new BaseFilter();
        bitmapFilter.prepare();

        if (recordingRenderer != null) {
            recordingRenderer.initRecorder();
        }

        if (handler != null) {
            handler.removeMessages(5858);
            handler.sendEmptyMessage(5858);
        }
    }

    /**
     * Reads offscreenBuffer, the source frame before the frameRenderer pass.
     */
    public Bitmap getOverlayBitmap(final int bitmapSize, boolean cropFilter, boolean isTablet) {
        return offscreenBuffer.readBitmap(bitmapSize, cropFilter, isTablet);
    }

    public Bitmap getFilterBitmap(final int bitmapSize, boolean cropFilter, boolean isTablet) {
        return offscreenBuffer.readThumbnail(bitmapSize, cropFilter, isTablet);
    }

    public int getScaledHeight() {
        return scaledHeight;
    }

    public int getScaledWidth() {
        return scaledWidth;
    }

    /**
     * A 0x0 size means not in VIDEO or no recorder.
     */
    public FrameSize getVideoSize() {
        if (sourceType != SourceType.VIDEO) {
            return new FrameSize(0, 0);
        }

        if (recordingRenderer == null) {
            return new FrameSize(0, 0);
        }

        FrameSize size = recordingRenderer.getEncoderSize();
        return size;
    }

    public FrameSize getVideoFrameSize() {
        if (sourceType != SourceType.VIDEO) {
            return new FrameSize(0, 0);
        }

        if (recordingRenderer == null) {
            return new FrameSize(0, 0);
        }

        return recordingRenderer.getPreviewSize();
    }

    /**
     * Read by updateLayout to choose the texture coordinates and whether to swap width and height.
     */
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipX;
    private boolean flipY;
    /**
     * CENTER_CROP trims the texture; any other value letterboxes by shrinking the quad.
     */
    private CameraView2.ScaleType scaleType = CameraView2.ScaleType.CENTER_INSIDE;

    public Rotation getRotation() {
        return rotation;
    }

    public Shader getRenderer() {
        return frameRenderer;
    }

    /**
     * True between a bitmap upload and the next texture deletion.
     */
    public boolean hasBitmap() {
        return bitmapTexture != -1;
    }

    public boolean getFlipX() {
        return flipX;
    }

    public boolean getFlipY() {
        return flipY;
    }

    /**
     * Meant for texture coordinates of 0 or 1: a zero becomes adjust and anything else becomes 1 -
     * adjust, so adjust 0.289 maps 0 to 0.289 and 1 to 0.711.
     */
    private float computeCropCoord(float src, float adjust) {
        return src != 0 ? 1 - adjust : adjust;
    }

    /**
     * Called on the handler's thread; the first bitmap is the offscreenBuffer read, or null when
     * it was not requested, and the second is the screenBuffer read.
     */
    public interface BitmapCallback {

        void onBitmapsReady(final Bitmap bitmapA, final Bitmap bitmapB);
    }

    public interface RendererListener {
    }
}
