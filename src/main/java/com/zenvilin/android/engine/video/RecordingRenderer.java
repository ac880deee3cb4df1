/*
 * Draws each camera texture into a texture from the pool held by the shared FrameDispatcher and
 * passes it, with the EGL surface, to a RecorderController for encoding. initRecorder creates the
 * recorder and shader program, and onSurfaceChanged sizes the frame pool and marks the renderer
 * ready. startRecording fills the per-frame texture coordinates, cropping them when the preview
 * and output aspect ratios differ. onDrawFrame then draws only while the dispatcher has queued
 * requests, and it counts frames the recorder did not write. Static helpers choose a default video
 * size, a target frame rate and a tile layout from device level, SDK and rotation.
 */
package com.zenvilin.android.engine.video;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;

import com.zenvilin.android.engine.base.gl.DeviceUtil;
import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.base.gl.TextureCoords;
import com.zenvilin.android.engine.base.ogles.EglHelper;
import com.zenvilin.android.engine.base.ogles.work.GlRenderer;
import com.zenvilin.android.engine.video.render.gles.ShaderProgram;
import com.zenvilin.android.engine.video.render.gles.TextureSource;
import com.zenvilin.android.engine.video.settings.CaptureParams;
import com.zenvilin.android.engine.video.settings.Constants;
import com.zenvilin.android.engine.video.settings.FrameDispatcher;
import com.zenvilin.android.engine.video.settings.FrameSize;
import com.zenvilin.android.engine.video.settings.RecordContext;
import com.zenvilin.android.engine.video.settings.StopMode;
import com.zenvilin.base.util.WeakHandler;
import com.zenvilin.base.util.AppLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Renders camera texture frames into the frame storage and hands them to the recorder.
 */
public class RecordingRenderer {
    /**
     * Number of textures requested from FrameDispatcher each time the pool is allocated or
     * rebuilt.
     */
    private static final int FRAME_STORAGE_COUNT = 10;
    /**
     * Starting value of initDone, so onDrawFrame ignores frames until ensureFrameStorage has run.
     */
    private static final boolean DEFAULT_IS_WAITING = false;

    /**
     * Draws the camera texture into the bound frame texture; its program is created in
     * initRecorder.
     */
    private ShaderProgram glRenderer = new ShaderProgram();
    private FloatBuffer cubeVertices;
    private FloatBuffer textureCoords;
    private FloatBuffer defaultTexCoords;
    private FloatBuffer flippedTexCoords;
    private FloatBuffer activeTexCoords;
    /**
     * Geometry passed to every draw call, filled from Constants.CUBE_VERTICES.
     */
    private FloatBuffer vertexCopy;

    /**
     * Set true only by ensureFrameStorage and cleared by releaseFrameStorage; onDrawFrame does
     * nothing while it is false.
     */
    private boolean initDone;
    private int previewWidth;
    private int previewHeight;
    private EglHelper glSurfaceInfo;
    /**
     * Handed to RecorderController only when the recorder is first built, so it must be set before
     * initRecorder for the recorder to receive it.
     */
    private WeakHandler handler;
    /**
     * Unwritten frames since the last WRITTEN_AND_ENCODED result; onDrawFrame turns debug logging
     * off once it reaches 10.
     */
    private int failedWriteCount;
    private RecorderController recorder;

    public RecordingRenderer() {
        cubeVertices = ByteBuffer
                .allocateDirect(Constants.CUBE_VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Rewinds to position 0 so a reader starts at the first vertex.
        cubeVertices.put(Constants.CUBE_VERTICES).position(0);

        textureCoords = ByteBuffer
                .allocateDirect(Constants.CUBE_VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        defaultTexCoords = ByteBuffer
                .allocateDirect(TextureCoords.COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        flippedTexCoords = ByteBuffer
                .allocateDirect(TextureCoords.COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        // used every frame
        activeTexCoords = ByteBuffer
                .allocateDirect(TextureCoords.COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        vertexCopy = ByteBuffer
                .allocateDirect(Constants.CUBE_VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // clear() resets position and limit before the copy of the vertex data is written.
        vertexCopy.clear();
        vertexCopy.put(Constants.CUBE_VERTICES);

        defaultTexCoords.clear();
        defaultTexCoords.put(TextureCoords.COORDS).position(0);

        activeTexCoords.clear();
        activeTexCoords.put(TextureCoords.COORDS).position(0);

        // A vertically flipped, unrotated coordinate set, kept alongside the default one.
        float[] flipVct = TextureCoords.getCoords(Rotation.NORMAL, false, true);
        flippedTexCoords.clear();
        flippedTexCoords.put(flipVct).position(0);

        // Replaces the textureCoords buffer allocated above with one built from a transformed unit
        // quad.
        initTextureMatrix();
        initDone = DEFAULT_IS_WAITING;
        failedWriteCount = 0;


    }


    /**
     * Rounds num up to the next multiple of step.
     */
    static int alignUp(int num, int step) {
        // Adds the gap to the next multiple, e.g. alignUp(1138, 4): rem 2, so 1138 + 2 = 1140,
        // while alignUp(640, 8) stays 640.
        int rem = num % step;
        num += rem == 0 ? 0 : step - rem;
        return num;
    }

    private void queryMaxTextureSize() {
        int[] maxSize = new int[1];
        // glGetIntegerv needs a current GL context, so this must run on the GL thread.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        DeviceUtil.init(maxSize[0]);
    }

    // タイル状のスライスを作成
    public static Rect[] buildTileRects(FrameSize inputSize, int col, int row, float aspectRatio, Rotation rotation) {
        // 出力サイズは入力サイズとは異なるので保存しておく
        FrameSize inSize = new FrameSize();
        inSize.width = inputSize.width;
        inSize.height = inputSize.height;
        // Taken before any swap; square input makes the rounded dimension use a multiple of 8
        // instead of 4.
        boolean sameWidthHeight = (inputSize.width == inputSize.height);

        // スライス数と出力サイズからタイルのサイズを計算する
        FrameSize colSize = new FrameSize();

        if (!Rotation.isPortrait(rotation)) {
            // Non-portrait rotations invert the ratio, so the tile computation below always works
            // on the same orientation of the aspect ratio.
            aspectRatio = 1 / aspectRatio;
        }

        // Side-by-side layout (more columns, or an equal grid in landscape): the tile width is
        // taken from the input, and the height follows from the aspect ratio.
        if (col > row || (col == row && !Rotation.isPortrait(rotation))) {
            if (inputSize.width < inputSize.height) {
                // Both copies are swapped so width is the longer side; the caller's inputSize is
                // changed here as well as at the end.
                inSize.swap();
                inputSize.swap();
            }

            //縦に並べる場合は横幅を8の倍数に合わせる
            int colWidth = 4;
            if (sameWidthHeight) {
                colWidth = 8;
            }
            // Example: inputSize 720x1280, col 2, row 1, ratio 0.5625 in portrait swaps to
            // 1280x720, so the width is alignUp(640, 8) = 640.
            colSize.width = alignUp(inputSize.width / col, 8);
            // 行を並べたとき出力したい AspectRatio を維持した列の Height を求める
            float aspectRatioInv = 1 / aspectRatio;
            // Continuing the example: round(640 * 1.7778) = 1138, aligned up to 1140, which gives
            // an output of 1280x1140 and two 640x1140 tiles.
            colSize.height = alignUp(Math.round(colSize.width * aspectRatioInv), colWidth);
        } else {
            int rowHeight = 4;
            if (sameWidthHeight) {
                rowHeight = 8;
            }
            //横に並べる場合は高さを4(正方形なら8)の倍数に合わせる
            colSize.height = alignUp(inputSize.height / row, rowHeight);
            // 列を並べたとき出力したい AspectRatio を維持した行の Width の値を求める
            colSize.width = alignUp(Math.round(colSize.height * aspectRatio), 8);
        }

        // 出力サイズを更新
        inputSize.width = colSize.width * col;
        inputSize.height = colSize.height * row;
        AppLog.verbose("Coll:inputOutWH:" + inSize.width + "/" + inSize.height + " col:" + col
                + " " + row + " rot:" + Rotation.isPortrait(rotation) + " colWH:" + colSize.width + "/" + colSize.height
                + " outWH:" + inputSize.width + "/" + inputSize.height);

        // Tiles are stored row by row, so tile (x, y) sits at index y * col + x; each tile is an
        // equal-sized Rect placed edge to edge from the origin.
        Rect[] slices = new Rect[col * row];
        final int colRectWidth = colSize.getWidth();
        final int colRectHeight = colSize.getHeight();

        // Make sliced rect
        for (int y = 0; y < row; y++) {
            for (int x = 0; x < col; x++) {
                slices[(y * col) + x] = new Rect((x + 0) * colRectWidth,
                                                 (y + 0) * colRectHeight,
                                                 (x + 1) * colRectWidth,
                                                 (y + 1) * colRectHeight);
            }
        }
        return slices;
    }

    // 端末性能と回転に応じた既定の録画サイズを返す
    public static FrameSize getDefaultVideoSize(Rotation rotation, boolean widescreen) {
        // A 90 or 270 rotation only swaps the returned width and height at the end.
        boolean rotated = (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270);
        int sdkVersion = Build.VERSION.SDK_INT;
        int width = 360;
        int height = 640;
        // Outcomes: SDK 21+ with a level above 2 gives 720x1280 or 720x960; otherwise on 18+
        // 480x852 or 480x640 when the encoder flag is off, the API is not high-end or the size is
        // rotated; otherwise 360x640 or 360x480.
        if (sdkVersion >= 18) {
            if (sdkVersion >= 21 && DeviceUtil.getPerformanceLevel() > 2) {
                width = 720;
                if (widescreen) {
                    height = 1280;
                }
                else {
                    height = 960;
                }
            }
            else if (!Constants.medeaEnc || !DeviceUtil.isHighEndApi() || rotated) {
                height = widescreen ? 852 : height;
                width = 480;
            }
            else if (!widescreen) {
                height = 480;
            }
        }
        else if (!widescreen) {
            height = 480;
        }
        if (rotated) {
            // Example: SDK 19, ROTATION_90, widescreen gives 480x852, returned as 852x480.
            return new FrameSize(height, width);
        }
        return new FrameSize(width, height);
    }


    /**
     * 書き込み待ちのフレームがあればテクスチャをフレームストレージに描画し、
     * レコーダーに渡す。
     */
    private synchronized void drawAndRecordFrame(int textureId, float cropRatio) {
        long start = System.currentTimeMillis();
        long profilerNow = System.currentTimeMillis();

        // A texture id of -1 skips drawing, recording and the flush.
        if (textureId == -1) {
            return;
        }

        TextureSource fboSource = null;

        try {
            boolean previewStoreCond = (FrameDispatcher.getInstance().getQueueSize() != 0);

            if (Constants.debugEnabled) {
                AppLog.debug("Record previewStoreCond(" + previewStoreCond + ")");
            }

            // A frame texture is filled only when some request is queued; otherwise the recorder
            // is still called below, with a null source.
            if (previewStoreCond) {
                fboSource = FrameDispatcher.getInstance().acquireSource();

                fboSource.bind();
                // The draw uses the pool size as the viewport and the coordinates set by
                // startRecording, so the crop and flip chosen there apply to every stored frame.
                glRenderer.draw(textureId,
                                vertexCopy,
                                activeTexCoords,
                                FrameDispatcher.getInstance().getWidth(),
                                FrameDispatcher.getInstance().getHeight(),
                                true);
                fboSource.unbind();
            }

            // start is the wall-clock time in milliseconds taken at entry and passed on with the
            // frame.
            RecorderController.RecordResult recRet = recorder.recordFrame(glSurfaceInfo,
                                                       fboSource,
                                                       start,
                                                       cropRatio);

            if (Constants.debugEnabled) {
                AppLog.info("recRet:" + recRet);
            }

            // フレーム情報を保持するためのFBOを廃棄(リング状にしておいたバッファーに戻す)
            if (fboSource != null) {
                // An unwritten frame goes straight back to the dispatcher; for other results the
                // texture stays with the recorder, and only WRITTEN_AND_ENCODED resets the failure
                // count.
                if (recRet == RecorderController.RecordResult.NOT_WRITTEN) {
                    failedWriteCount++;
                    FrameDispatcher.getInstance().recycle(fboSource, true);
                }
                else if (recRet == RecorderController.RecordResult.WRITTEN_AND_ENCODED) {
                    failedWriteCount = 0;
                }
            }

            long profilerEnd = System.currentTimeMillis();
            if (Constants.debugEnabled) {
                AppLog.debug("onDrawFrameCapture()-Prof " + (profilerEnd - profilerNow));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            AppLog.error("error!");
        }

        GLES20.glFlush();
    }



    public static void updateTargetFps() {
        final int perfLevel = DeviceUtil.getPerformanceLevel();

        // Capture 開始(その結果のFPS)
        if (1 == perfLevel) {
            Constants.targetFps = 10;
        }
        else if (2 == perfLevel) {
            Constants.targetFps = 15;
        }
        else {
            Constants.targetFps = 20;
        }
        // With the encoder flag on, level 1 gives 15; otherwise a hardware camera gets 15 below
        // SDK 21, 20 below 23 and 30 from then on, and any other camera gets 30.
        if (Constants.medeaEnc) {
            if (Constants.isHwCamera()) {
                if (perfLevel == 1) {
                    Constants.targetFps = 15;
                }
                else {
                    if (DeviceUtil.getSdkVersion() < 21) {
                        Constants.targetFps = 15;
                    }
                    else if (DeviceUtil.getSdkVersion() < 23) {
                        Constants.targetFps = 20;
                    }
                    else {
                        Constants.targetFps = 30;
                    }
                }
            }
            else {
                if (perfLevel == 1) {
                    Constants.targetFps = 15;
                }
                else {
                    Constants.targetFps = 30;
                }
            }
        }
        // Any hwCamFps other than 9999 replaces the value chosen so far.
        if (Constants.hwCamFps != 9999) {
            if (Constants.targetFps != Constants.hwCamFps) {
                AppLog.info("update to hw cam fps (" + Constants.targetFps + "!=" + Constants.hwCamFps + "*)");
                Constants.targetFps = Constants.hwCamFps;
            }
        }
        // Applied last, so this cap of 20 holds even over the hardware camera rate, e.g. 30
        // becomes 20.
        if (DeviceUtil.isNexusLegacy()) {
            if (Constants.targetFps > 20) {
                AppLog.info("low cpu device => fps 20");
                Constants.targetFps = 20;
            }
        }
        AppLog.info("SetupFPS: devLevel:" + perfLevel + " MedeaEnc:" + Constants.medeaEnc + " FPS:" + Constants.targetFps);
    }

    private void initTextureMatrix() {
        float[] vertices = new float[]{0, 1, 1, 1, 0, 0, 1, 0};
        Matrix matrix = new Matrix();
        float centerX = 0.5f, centerY = 0.5f;
        // A rotation of 0 degrees leaves the points unchanged, so the buffer holds the quad
        // exactly as written.
        matrix.postRotate(0, centerX, centerY);
        matrix.mapPoints(vertices);
        // 32 bytes holds the 8 floats of the four corner points.
        FloatBuffer texCoords = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoords.put(vertices).position(0);
        textureCoords = texCoords;
    }






    public FrameSize getEncoderSize() {
        // Before initRecorder, or after releaseGL, the size is reported as 0x0.
        if (recorder == null) {
            return new FrameSize(0, 0);
        }
        // 実際にエンコーダに設定したサイズ
        return recorder.getFrameSize();
    }

    public FrameSize getPreviewSize() {
        return new FrameSize(previewWidth, previewHeight);
    }

    public boolean isInitDone() {
        return initDone;
    }

    public boolean isEncoderReady() {
        // recorder is used without a null check, so this needs initRecorder to have run.
        return recorder.isPausedAfterChange(true);
    }

    public boolean isRecording() {
        if (recorder != null) {
            return recorder.isRecording();
        }
        return false;
    }

    //=========== EVENT  ================//

    /**
     * 録画中の度に呼び出されるイベントハンドラ
     */
    public synchronized void onDrawFrame(long timeStampNs, int textureId, float cropRatio) {
        if (!initDone) {
            AppLog.warn("onDrawFrame() initDone false");
            return;
        }
        // ログを出力するか否か分岐
        Constants.debugEnabled = (failedWriteCount < 10);

        drawAndRecordFrame(textureId, cropRatio);
    }

    /**
     * onDrawFrame()が呼び出される前に呼び出しも可能
     *
     * @param w the width of the surface
     * @param h the height of the surface
     */
    public boolean onSurfaceChanged(final int texWidth, final int texHeight, int w, int h, EglHelper surface) {

        // Logs both the surface size and the texture size used for the frame pool.
        AppLog.info("Marlo memory w" + w + " h:" + h + " / " + texWidth + " / " + texHeight);


        // Runs before the size check, so the pool follows texWidth and texHeight on every call and
        // initDone is true from here on.
        ensureFrameStorage(texWidth, texHeight);

        // Because initDone was just set, this returns false whenever the surface size is
        // unchanged, and in that case neither the handler message nor the new surface is applied.
        if (previewWidth == w && previewHeight == h && initDone) {
            AppLog.info("Marlo memory: onSurfaceChanged() size is the same => stop init from surface change");
            return false;
        }

        Handler localHandler = handler;
        if (localHandler != null) {
            localHandler.sendEmptyMessage(6030);
        }

        previewWidth = w;
        previewHeight = h;

        // Stored only when the size changed; the recorder receives it with each frame.
        glSurfaceInfo = surface;

        return true;
    }


    public void initRecorder() {
        // Recorder 用意
        if (recorder == null) {
            // OpenGL の能力を確認
            // (最大テクスチャサイズを確認)
            queryMaxTextureSize();

            // Encode Setting
            RecordContext recConfig = new RecordContext(Constants.recordConfig);
            recorder = new RecorderController(recConfig, handler);
        }

        if (glRenderer != null) {
            glRenderer.create();
        }
    }


    public void releaseGL() {
        AppLog.warn("memory: releaseGL()");
        // Freeing the pool also clears initDone, so frames are ignored until ensureFrameStorage
        // runs again.
        releaseFrameStorage();

        // The handler is dropped before the recorder is released; a later initRecorder builds a
        // recorder with whatever handler is set by then.
        handler = null;

        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        GlRenderer.checkGlError("releaseGL");
    }

    public void releaseFrameStorage() {
        FrameDispatcher.getInstance().free();
        initDone = false;
    }


    public void setHandler(WeakHandler handler) {
        this.handler = handler;
    }



    public void ensureFrameStorage(int width, int height) {
        // TexFrameStorageが未だ生成されていない場合生成
        if (!FrameDispatcher.getInstance().isAllocated()) {
            AppLog.info(" TexFrameStorage first make " + "inW:" + width + " inH:" + height + " texNum:" + FRAME_STORAGE_COUNT);
            FrameDispatcher.getInstance().allocate(width, height, false, FRAME_STORAGE_COUNT);
        }
        // 出力サイズが変更された場合再生成する
        else if (FrameDispatcher.getInstance().getWidth() != width || FrameDispatcher.getInstance().getHeight() != height) {
            AppLog.info(" TexFrameStorage remake " + "new inW:" + width + " inH:" + height + " / "
                                                    + "before width :" + FrameDispatcher.getInstance().getWidth() + " height : " + FrameDispatcher.getInstance().getHeight());

            // 割り当てているテクスチャをすべて解放する。
            FrameDispatcher.getInstance().free();
            // 新しい解像度で生成する。
            FrameDispatcher.getInstance().allocate(width, height, false, FRAME_STORAGE_COUNT);
        }
        initDone = true;
    }


    public boolean startRecording(CaptureParams captureParams, boolean requestSync) {
        // Both refusals return false without touching the texture coordinates or the recorder.
        if (recorder == null) {
            AppLog.error("mCandyRecorder is null");
            return false;
        }

        if (recorder.isRecording()) {
            AppLog.warn("Recording is already started. ignore startRecording()");
            return false;
        }

        boolean flipV = captureParams.horzFlip;

        final Rotation rot = captureParams.rotation;
        final boolean isPortrait = Rotation.isPortrait(rot);
        AppLog.info("Rotation:" + rot + " horzFlip:" + flipV);


        float[] texMapVct;
        // ポートレートモード
        if (isPortrait) {
            texMapVct = TextureCoords.getCoords(rot, flipV, true);
        }
        // ランドスケープモード
        else {
            texMapVct = TextureCoords.getCoords(rot, false, !flipV);
        }


        // Encoderに渡す大まかな情報出力
        AppLog.info("startRecording:RenderPreview WH:" + previewWidth + "/" + previewHeight
                                               + " encoderOutWH:" + captureParams.rect.width() + "/" + captureParams.rect.height());

        float outWidth;
        int outHeight;
        // Landscape swaps the output rect's sides so the comparison below is against the preview
        // in the same orientation.
        if (isPortrait) {
            outWidth = captureParams.rect.width();
            outHeight = captureParams.rect.height();
        }
        else {
            outWidth = captureParams.rect.height();
            outHeight = captureParams.rect.width();
        }

        // RenderSize の比率が出力比率と異なる場合
        if (Math.abs(((float) previewWidth / (float) previewHeight) - outWidth / outHeight) > 0.01d) {
            final float crop = ((float) previewHeight - (float) previewWidth) / (float) previewHeight / 2;

            AppLog.verbose("mPreviewSrcVertex:crop:isPortrait:" + isPortrait + "dy:" + crop);
            // The odd indices are the second component of each of the four coordinate pairs; the
            // pairs are shifted toward each other by crop, and the sign pattern depends on
            // rotation.
            if (isPortrait) {
                if (captureParams.rotation == Rotation.NORMAL) {
                    // Portrait のとき
                    texMapVct[1] = texMapVct[1] + crop;
                    texMapVct[3] = texMapVct[3] + crop;
                    texMapVct[5] = texMapVct[5] - crop;
                    texMapVct[7] = texMapVct[7] - crop;
                }
                else {
                    // reverse portrait
                    texMapVct[1] = texMapVct[1] - crop;
                    texMapVct[3] = texMapVct[3] - crop;
                    texMapVct[5] = texMapVct[5] + crop;
                    texMapVct[7] = texMapVct[7] + crop;
                }
            }
            else {
                // Landscape のとき
                texMapVct[1] = texMapVct[1] + crop;
                texMapVct[3] = texMapVct[3] - crop;
                texMapVct[5] = texMapVct[5] + crop;
                texMapVct[7] = texMapVct[7] - crop;
            }
        }

        // activeTexCoords is read by every drawn frame, so it must be filled before
        // startRecording begins pulling frames.
        activeTexCoords.clear();
        activeTexCoords.put(texMapVct).position(0);

        // The encoder receives the rect's own width and height, not the swapped values used for
        // the crop.
        recorder.setOutput(captureParams.videoPath,
                           captureParams.audioPath,
                           captureParams.rect.width(),
                           captureParams.rect.height());
        recorder.setDuration(Constants.recordDuration);
        // Duration and mode are read from the shared Constants at start time.
        recorder.startRecording(Constants.recordMode, requestSync);

        return true;
    }

    public void stopRecording(StopMode stopMode) {
        // Does nothing when no recorder exists.
        if (recorder != null) {
            recorder.stopRecording(stopMode);
        }
    }

    /**
     * Synchronized like onDrawFrame, so pausing never overlaps a frame being drawn; recorder must
     * already exist.
     */
    public synchronized void flushEncoder() {
        recorder.togglePause();
    }


}
