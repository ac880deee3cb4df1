/*
 * Drives one recording session at a time from the GL render thread, through a status machine that
 * each call to recordFrame advances. The path runs from start request to delayed init, then
 * encoding with pause accounting, then a background stop. In hardware mode each frame goes to a
 * VideoRecorder encoder. In software mode frames are queued as EncodeFrame items, and the inner
 * GlWorker reads their pixels into native FFmpeg pool buffers. Status changes and GL object
 * lifetimes are guarded by stateLock. Other threads only request changes (start, stop, pause
 * toggles), and the next frame on the GL thread acts on them.
 */
package com.zenvilin.android.engine.video;

import android.opengl.GLES20;
import android.os.Process;
import android.util.Log;

import com.zenvilin.android.engine.base.gl.DeviceUtil;
import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.base.gl.TextureCoords;
import com.zenvilin.android.engine.base.ogles.EglHelper;
import com.zenvilin.android.engine.base.ogles.work.FrameQueue;
import com.zenvilin.android.engine.base.ogles.work.GlRenderer;
import com.zenvilin.android.engine.base.ogles.work.GlStage;
import com.zenvilin.android.engine.video.MuxerThread.MuxMode;
import com.zenvilin.android.engine.video.encoder.AudioEncoder;
import com.zenvilin.android.engine.video.encoder.VideoEncoderCore;
import com.zenvilin.android.engine.video.encoder.VideoRecorder;
import com.zenvilin.android.engine.video.jni.NativeGL;
import com.zenvilin.android.engine.video.render.gles.OffscreenSurface;
import com.zenvilin.android.engine.video.render.gles.ShaderProgram;
import com.zenvilin.android.engine.video.render.gles.TextureSource;
import com.zenvilin.android.engine.video.settings.Constants;
import com.zenvilin.android.engine.video.settings.EncodeFrame;
import com.zenvilin.android.engine.video.settings.EncodeFrame.FrameType;
import com.zenvilin.android.engine.video.settings.FrameDispatcher;
import com.zenvilin.android.engine.video.settings.FrameSize;
import com.zenvilin.android.engine.video.settings.RecordContext;
import com.zenvilin.android.engine.video.settings.RecordStatus;
import com.zenvilin.android.engine.video.settings.StopMode;
import com.zenvilin.base.util.WeakHandler;
import com.zenvilin.base.util.AppLog.Logger;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * startRecording must come before frames do anything, and setOutput and setDuration must be called
 * first or initRecorder rejects the session. While stopping, a new session is blocked until the
 * stop thread sets RECORDING_OFF.
 */
public class RecorderController {
    private static final String TAG = "b";
    private WeakHandler messageHandler;
    private RecordContext recordContext;
    private VideoRecorder hwEncoder;
    private AudioEncoder audioEncoder;
    private AudioRecorderThread audioThread;
    private long startTime;
    private GlStage stage;
    private boolean hwMode;
    /**
     * True when the build is not 64-bit or audio is off; only then do the elapsed-time and
     * frame-count limits end recording automatically.
     */
    private boolean checkTimeElapse;
    /**
     * Guards stopRecording against overlapping calls: a call made while it is locked returns
     * without doing anything.
     */
    private ReentrantLock recLock;
    /**
     * Set when the SIGNAL_END branch spawns its stop thread, so later frames arriving in
     * SIGNAL_END do not spawn a second one; cleared with the return to RECORDING_OFF.
     */
    private boolean processingStop;
    private StopMode stopMode;
    private RecordStatus recStatus;
    private Object stateLock;
    /**
     * Counts togglePause calls since the last frame; only the parity matters, so two quick toggles
     * cancel out.
     */
    private AtomicInteger pauseToggles;
    /**
     * Delay in ms from startRecording before encoding may begin; stopRecording zeroes it so a
     * pending start is not held back.
     */
    private long waitTime;
    // -3: idle, -1: pause requested, -2: resume requested, otherwise the timestamp
    private volatile long pauseStart;
    /**
     * Uses -3 when idle and -2 once a resume is requested, and briefly holds the frame timestamp
     * while the paused span is added up.
     */
    private volatile long pauseEnd;
    private FrameQueue<EncodeFrame> frameQueue;
    private MuxerThread encoder;
    /**
     * Throttles the RECORDING_OFF log so it appears on one frame in a hundred.
     */
    private int skipCount = 0;

    public RecorderController(RecordContext recordContext, WeakHandler messageHandler) {
        Log.v(TAG, "CandyRecorderController()");
        this.messageHandler = messageHandler;
        this.recordContext = recordContext;

        this.pauseToggles = new AtomicInteger(0);
        // The queue holds at most 10 frames between enqueueFrame and the GlWorker loop.
        frameQueue = new FrameQueue<EncodeFrame>(10);
        stateLock = new ReentrantLock();
        recStatus = RecordStatus.RECORDING_OFF;
        recLock = new ReentrantLock();
    }

    /**
     * Runs on its own thread after SIGNAL_START. It returns false if any of width, height, output
     * path or total time is unset, or if any step throws. On success it leaves the status at
     * INIT_DONE_AND_TIMER_NOT_SET, which lets the next frames begin the timed start.
     */
    private boolean initRecorder() {
        Log.i(TAG, "outW=" + recordContext.outWidth + " outH=" + recordContext.outHeight
                + " totalRecTime=" + recordContext.totalRecTime + " mOutVideoPath=" + recordContext.outputPath
                + " mOutAudioPath=" + recordContext.audioPath);

        try {
            if (recordContext.outWidth == 0 || recordContext.outHeight == 0 || recordContext.outputPath == null
                    || recordContext.totalRecTime == 0) {
                Log.w(TAG, "initRecorder(): rCtx data not fullfilled");
                return false;
            }
            // Clears leftovers of an earlier session and resets the timing fields. firstTimeMs -1
            // means the first encoded frame will set the time origin.
            frameQueue.clear();
            recordContext.firstTimeMs = -1;
            recordContext.pausedTimeMs = 0;
            recordContext.encodeCount = 0;
            pauseStart = -3;
            pauseEnd = -3;
            audioEncoder = null;

            // The software path muxes itself. With audio the duration is passed as -1 and the mode
            // is AUDIO_VIDEO; without audio it gets durationSec and VIDEO_ONLY.
            if (!hwMode) {
              boolean avMux = Constants.hasAudio();
              encoder = new MuxerThread(recordContext.outputPath,
                  new FrameSize(recordContext.outWidth, recordContext.outHeight),
                  avMux ? -1 : Constants.durationSec,
                  Constants.targetFps, avMux ? MuxMode.AUDIO_VIDEO : MuxMode.VIDEO_ONLY, true);
            }
            Log.i(TAG, "Init done. mRecStatus = " + "RecStatus.INIT_DONE_AND_TIMER_NOT_SET");
            recStatus = RecordStatus.INIT_DONE_AND_TIMER_NOT_SET;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Computed after the try block, so it is set only when init succeeds.
        checkTimeElapse = (!DeviceUtil.is64Bit() || !Constants.hasAudio());
        Log.d(TAG, "mCondCheckTimeElapse:" + checkTimeElapse);
        return true;
    }

    private void resetEncodeCount() {
        recordContext.encodeCount = 0;
    }

    private void startEncoding() {
        Log.i(TAG, "startSWFFmpegEncoding()");
        encoder.start();
    }

    /**
     * Runs on the stop thread. Hardware mode hands the stop mode to the encoder. Software mode
     * first pushes EOF through the GL queue, then waits for the native mux and the MuxerThread in
     * that order.
     */
    private void stopAVThreads(final StopMode stopMode) {
        Log.i(TAG, "SIGNAL_END:thread:stopAVThreads():stopMode:" + stopMode + " 1a ++++");
        if (hwMode) {
            hwEncoder.endEncoding(stopMode);
        } else {
            Log.v(TAG, "SIGNAL_END:thread:" + "swEnd:1aa");
            signalEof();
            Log.v(TAG, "SIGNAL_END:thread:" + "swEnd:1ab");
            FFmpeg.waitMuxEnd();
            Log.v(TAG, "SIGNAL_END:thread:" + "swEnd:1ac");
            encoder.awaitMux();
            Log.v(TAG, "SIGNAL_END:thread:" + "swEnd:1ad");
        }

        Log.i(TAG, "SIGNAL_END:thread:stopAVThreads(): 1b");
        // The audio thread is stopped explicitly only when cancelling or when audio is on; it is
        // joined in every case so stop does not return while it still runs.
        if (audioThread != null) {
            if (stopMode == StopMode.CANCEL || Constants.hasAudio()) {
                audioThread.stopRecording();
            }
            Log.i(TAG, "SIGNAL_END:thread:stopAVThreads(): 1c");
            try {
                audioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "SIGNAL_END:thread:stopAVThreads(): 1d ----");
    }

    /**
     * Unscaled variant, used by stopRecording to push the status machine with no GL context and no
     * frame.
     */
    private RecordResult recordFrame(final EglHelper eglHelper, TextureSource fb, long timestamp) {
        return recordFrameScaled(eglHelper, fb, timestamp, 1.0f);
    }

    private RecordResult recordFrameScaled(final EglHelper eglHelper, TextureSource fb, long timestamp,
            float scale) {
        // Everything below runs under stateLock, so a status change made by another thread under
        // the same lock takes effect before or after a whole frame, never in the middle.
        synchronized (stateLock) {
            RecordResult result = RecordResult.NOT_WRITTEN;

            // The GL objects of a session that has ended are released by the next frame from the
            // GL thread, which owns them; the stop thread has no GL context.
            if (eglHelper != null && recStatus.getValue() <= RecordStatus.SIGNAL_START.getValue()) {
                // Teardown happens here, not on the stop thread, because releasing GL objects
                // needs the GL context of this thread; a null eglHelper skips it.
                if (stage != null) {
                    stage.teardownGl();
                    stage = null;
                }
                if (hwEncoder != null) {
                    hwEncoder.release();
                    hwEncoder = null;
                }
            }

            if (recStatus == RecordStatus.RECORDING_OFF) {
                if (skipCount++ % 100 == 0) {
                    Log.d(TAG, "_recordFrame:RECORDING_OFF skip processing");
                }
                return result;
            }

            Log.d(TAG, "_recordFrame():mRecStatus:" + recStatus);

            // The first frame after startRecording does the setup that needs the GL thread. It
            // creates the hardware encoder with the current EGL state, optionally creates the
            // audio encoder and audio thread, and builds the software GlWorker. initRecorder is
            // moved to another thread.
            if (recStatus == RecordStatus.SIGNAL_START) {
                recStatus = RecordStatus.INIT_CALLED;
                Log.i(TAG, "1a - init");
                if (messageHandler != null) {
                    messageHandler.sendEmptyMessage(5890);
                }

                File f = new File(Constants.outputDir);
                if (!f.exists()) {
                    f.mkdir();
                }

                if (hwMode) {
                    hwEncoder = new VideoRecorder();
                    hwEncoder.startEncoding(recordContext.outputPath, recordContext.outWidth,
                            recordContext.outHeight, Constants.targetFps, eglHelper, messageHandler);
                    if (Constants.hasAudio()) {
                        audioEncoder = new AudioEncoder(hwEncoder.getEncoderCore(), messageHandler);
                    }
                }

                if (Constants.useAudioThread) {
                    audioThread = new AudioRecorderThread(recordContext, Constants.hasAudio(), audioEncoder);
                    audioThread.start();
                }

                // Init runs off the GL thread. Frames keep arriving in INIT_CALLED, where nothing
                // matches, until initRecorder moves the state to INIT_DONE_AND_TIMER_NOT_SET.
                new Thread() {
                    // If init fails, the status goes straight back to RECORDING_OFF and the
                    // init-failed message carries the reason text.
                    public void run() {
                        Log.i(TAG, "thread:initRecorder");
                        if (!initRecorder()) {
                            if (messageHandler != null) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(6050,
                                        "init failed!"));
                            }
                            recStatus = RecordStatus.RECORDING_OFF;
                        }
                    }
                }.start();

                // The software GlWorker is set up here, on the GL thread that will later run its
                // loop inside enqueueFrame and signalEof.
                if (!hwMode) {
                	stage = new GlWorker(0);
                	stage.setupGl();
                }
                // reset
                Constants.droppedFrames = 0;
                Constants.queuedFrames = 0;
                Constants.writtenFrames = 0;
            } else if (recStatus == RecordStatus.INIT_DONE_AND_TIMER_NOT_SET) {
                // Encoding starts only after waitTime ms have passed since startRecording. Frames
                // that arrive earlier are dropped.
                long videoStartDelay = System.currentTimeMillis() - startTime;
                // For example, with waitTime 300 a frame 120 ms after startRecording is dropped
                // and one at 310 ms starts encoding.
                Log.d(TAG, "touchWaitTime:" + videoStartDelay);
                if (videoStartDelay < waitTime) {
                    Log.i(TAG, "1b - touch and wait");
                    return result;
                } else {
                    // The start sequence resets the frame count and waits until the audio thread
                    // is initialised before unpausing it. Only in software mode does it start the
                    // muxer thread. The status passes through INIT_DONE_AND_TIMER_SET to
                    // RECORDING_IN_LOOP.
                    resetEncodeCount();
                    if (Constants.useAudioThread) {
                        Log.i(TAG, "1c - set timer wait audio HW");
                        audioThread.waitForInit();
                        Log.i(TAG, "1d - run audio : audioThread" + audioThread);
                        audioThread.clearPause();
                    }
                    if (!hwMode) {
                        startEncoding();
                    }

                    recStatus = RecordStatus.INIT_DONE_AND_TIMER_SET;
                    Log.i(TAG, "1e - " + "RecStatus.INIT_DONE_AND_TIMER_SET");
                    recStatus = RecordStatus.RECORDING_IN_LOOP;
                    if (messageHandler != null) {
                        messageHandler.sendEmptyMessage(5891);
                        messageHandler.sendEmptyMessage(6030);
                        messageHandler.sendEmptyMessage(5880);
                    }
                }
            }

            // This is a separate if, not an else, so the frame that completes the timed start
            // above is also encoded in the same call.
            if (recStatus == RecordStatus.RECORDING_IN_LOOP) {
                recStatus = RecordStatus.RECORDING_IN_LOOP;
                Log.i(TAG, "2 - rCtx.encodeCnt:" + recordContext.encodeCount);
                // The first encoded frame's timestamp becomes time zero for all pts values of the
                // session.
                if (recordContext.firstTimeMs < 0) {
                    Log.d(TAG, "update firstTime:" + recordContext.firstTimeMs + " => " + timestamp);
                    recordContext.firstTimeMs = timestamp;
                }

                synchronized (pauseToggles) {
                    // Reading and zeroing the counter in one step means toggles made during this
                    // frame count toward the next one. An odd count flips the state: idle becomes
                    // a pause request and paused becomes a resume request. A toggle seen while a
                    // request is still pending throws.
                    boolean togglePause = pauseToggles.getAndSet(0) % 2 == 1;
                    if (togglePause) {
                        boolean willPause = (pauseStart == -3 && pauseEnd == -3);
                        boolean willResume = (pauseStart > 0 && pauseEnd == -3);
                        if (willPause) {
                            requestPause();
                        } else if (willResume) {
                            requestResume();
                        } else {
                            throw new RuntimeException("exception!");
                        }
                    }

                    // A pause request (-1) is turned into the real start time using this frame's
                    // timestamp, so paused time is measured in frame time, not wall time.
                    if (pauseStart == -1) {
                        pauseStart = timestamp ;
                        if (Constants.useAudioThread) {
                            audioThread.pauseRecording();
                        }
                        if (messageHandler != null) {
                            messageHandler.sendEmptyMessage(6040);
                        }
                    }

                    // For example, a pause taken at 4000 and a resume at 6500 add 2500 to
                    // pausedTimeMs; both markers then return to -3.
                    if (pauseEnd == -2) {
                        if (Constants.useAudioThread) {
                            audioThread.resumeRecording();
                        }
                        pauseEnd = timestamp ;
                        recordContext.pausedTimeMs += (pauseEnd - pauseStart);
                        Log.d(TAG, "Paused time:" + recordContext.pausedTimeMs);
                        pauseStart = pauseEnd = -3;
                        if (messageHandler != null) {
                            messageHandler.sendEmptyMessage(6041);
                        }
                    }

                    // While paused, frames are not encoded and the count does not grow.
                    if (pauseStart != -3) {
                        Log.d(TAG, "Video Paused...");
                        return RecordResult.NOT_WRITTEN;
                    }
                }

                // Pts in ms with pauses taken out: a timestamp of 9000 with firstTimeMs 1000 and
                // 2500 paused gives recTime 5500.
                long recTime = timestamp  - recordContext.pausedTimeMs - recordContext.firstTimeMs;

                // This check only sets SIGNAL_END; the frame is still handled below unless the
                // frame-count check also hits.
                if (checkTimeElapse && (recTime > Constants.durationSec * 1000L)) {
                    Log.i(TAG, "auto SIGNAL_END by recTime end:" + recTime);
                    this.recStatus = RecordStatus.SIGNAL_END;
                }
                // With durationSec 15 and targetFps 30, the limit is 450 frames; the frame that
                // reaches it is not encoded and ends the session instead.
                if (checkTimeElapse && (recordContext.encodeCount >= (Constants.durationSec * Constants.targetFps))) {
                    Log.i(TAG, "auto SIGNAL_END by frameNum:" + recordContext.encodeCount);
                    this.recStatus = RecordStatus.SIGNAL_END;
                } else {
                    // A null texture while recording is counted in droppedFrames but still counts
                    // as encoded and bumps encodeCount.
                    if (fb == null) {
                        Log.w(TAG, "fb is null (exceed totalFrame = FPS*REC_TIME_SEC)");
                        Constants.droppedFrames++;
                        result = RecordResult.WRITTEN_AND_ENCODED;
                    } else {
                        Log.i(TAG, "encode queueing pts:" + recTime);
                        if (hwMode) {
                            hwEncoder.renderFrame(fb, recordContext.outWidth, recordContext.outHeight, recTime, scale);
                        } else {
                            // In software mode the scale factor is not used; only the hardware
                            // encoder receives it.
                            enqueueFrame(fb, recTime);
                        }
                        result = RecordResult.WRITTEN_AND_ENCODED;
                    }
                    incrementEncodeCount();
                    Log.d(TAG, "done - encodeCnt:++getEncodeCnt():" + getEncodeCount());
                }
            } else if (recStatus == RecordStatus.SIGNAL_END) {
                // Frames that arrive while a stop is already running land here and return
                // NOT_WRITTEN.
                if (processingStop) {
                    Log.i(TAG, "SIGNAL_END:mIsProcessingStop:true => ignore");
                    return result;
                }
                Log.i(TAG, "SIGNAL_END ++++ :mStopMode:" + stopMode);
                processingStop = true;
                // The stop work blocks on encoder and audio threads, so it runs off the GL thread;
                // frames keep flowing and return NOT_WRITTEN meanwhile.
                new Thread() {
                    public void run() {
                        Log.i(TAG, "SIGNAL_END:thread 0 ++++");
                        if (messageHandler != null) {
                            messageHandler.sendEmptyMessage(5881);
                            messageHandler.sendEmptyMessage(5882);
                        }

                        stopAVThreads(stopMode);

                        if (stopMode == StopMode.CANCEL) {
                            if (messageHandler != null) {
                                messageHandler.sendEmptyMessage(5883);
                            }
                        } else {
                            // On a finished hardware session, this loop polls every 50 ms until
                            // the muxer reports it has stopped, before the completion messages are
                            // sent.
                            if (hwMode) {
                                while (VideoEncoderCore.isMuxerStarted()) {
                                    Log.d(TAG, "wait muxer ended...");
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (messageHandler != null) {
                                messageHandler.sendEmptyMessage(5883);
                                messageHandler.sendEmptyMessage(5885);
                            }
                        }
                        Log.i(TAG, "SIGNAL_END:thread 3");

                        // RECORDING_OFF is set only after everything has stopped. startRecording
                        // spins until then, so a new session cannot overlap a closing one.
                        synchronized (stateLock) {
                            recStatus = RecordStatus.RECORDING_OFF;
                            processingStop = false;
                        }
                        Log.i(TAG, "SIGNAL_END:thread 4 ----");
                    }
                }.start();

                Log.v(TAG, "SIGNAL_END ---");
            }
            return result;
        }
    }

    // signal thread to break loop
    private void signalEof() {
        // Fills the queue with queueSize EOF markers, then runs one pass of the worker loop on
        // this thread. That pass takes the first queued item and returns false for an EOF; if a
        // normal frame was still ahead of the markers, it returns true and this throws.
        try {
            EncodeFrame info = new EncodeFrame();
            info.markEof();
            Log.i(TAG, "mInfoEncodingBridge.put(EOF)");
            final int retries = Constants.queueSize;
            for (int i = 0; i < retries; i++) {
                frameQueue.put(info);
            }
            if (stage.runLoop(false)) {
                throw new RuntimeException("EOF processing result should stop repeat!");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each queued frame is consumed right away by one non-repeating pass of the worker loop on the
     * calling GL thread.
     */
    private void enqueueFrame(final TextureSource fb, long pts) {
        Log.i(TAG, "enqueueFrameInfoForEncoding");
        try {
            EncodeFrame info = new EncodeFrame();
            info.set(pts, false, false, fb);
            Log.v(TAG, "mInfoEncodingBridge.offerLast2(info); ++++");
            frameQueue.offerLast(info);
            stage.runLoop(false);
        } catch (InterruptedException e) {
            Log.i(TAG, "InterruptedException");
        }
    }

    private void incrementEncodeCount() {
        recordContext.encodeCount++;
    }

    /**
     * Software stage that turns a queued texture into RGBA pixels in the native FFmpeg video pool.
     * It draws the texture through the renderer's buffer, copies that into an offscreen surface,
     * and reads the pixels from it. setupGl and teardownGl must run on the thread whose GL context
     * owns the objects.
     */
    private class GlWorker implements GlStage {
        OffscreenSurface surface;
        ShaderProgram shaderProgram;
        GlRenderer renderer;
        FloatBuffer vertexBuf;
        FloatBuffer texBuf;
        int index;
        /**
         * Set false in the constructor; if true, the loop would stop after one frame even when
         * asked to repeat.
         */
        boolean repeatable;
        String tag = GlWorker.class.getSimpleName();

        public GlWorker(int index) {
            this.index = index;
            this.repeatable = false;
        }

        @Override
        public void setupGl(){
            Log.d(tag, "glWorkPre:base:" + index + "threadId:" + Process.myTid() + " ++++");
            GlRenderer.checkGlError("pre");
            renderer = new GlRenderer();
            shaderProgram = new ShaderProgram();
            surface = new OffscreenSurface();
            Log.d(tag, "glWorkPre:01");
            surface.create();
            shaderProgram.create();
            surface.setSize(recordContext.outWidth, recordContext.outHeight);
            Log.d(tag, "glWorkPre:02");
            renderer.init(recordContext.outWidth, recordContext.outHeight, false,
                    Constants.queueSize);
            GlRenderer.checkGlError("post");
            Log.d(tag, "glWorkPre:03");
            // Configure the vertex and texture coordinates.
            vertexBuf = ByteBuffer.allocateDirect(Constants.CUBE_VERTICES.length * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            texBuf = ByteBuffer.allocateDirect(TextureCoords.COORDS.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            Log.d(tag, "glWorkPre:04");
            ((Buffer) vertexBuf).clear();
            ((Buffer) vertexBuf.put(Constants.CUBE_VERTICES)).position(0);
            ((Buffer) texBuf).clear();
            ((Buffer) texBuf.put(TextureCoords.getCoords(Rotation.NORMAL, false, false))).position(0);
            Log.d(tag, "glWorkPre:05");
            GlRenderer.checkGlError("vertex");
            Log.d(tag, "glWorkPre:base:" + index + " ----");
        }

        @Override
        public void teardownGl(){
            renderer.release();
            surface.release();
            shaderProgram.release();
        }

        @Override
        public boolean runLoop(boolean repeat) {
            boolean eof = false;
            boolean forceQuit = false;
            while (true) {
                try {
                    EncodeFrame info = frameQueue.takeFirst();
                    FrameType type = info.getType();
                    eof = type != FrameType.NORMAL;
                    if (type == FrameType.NORMAL) {
                        Log.i(tag, index + ":Normal Frame");
                        long t0 = System.currentTimeMillis();

                        renderer.selectBuffer(0);
                        shaderProgram.draw(info.getTexture().getTextureId(), vertexBuf, texBuf, renderer.getWidth(),
                                renderer.getHeight(), true);
                        surface.bind();

                        surface.drawTexture(renderer.getOutputTexture(0), false);

                        // The pool lock is taken interruptibly; if waiting is interrupted the
                        // catch below ends the loop without unlocking, since the lock was never
                        // acquired.
                        FFmpeg.videoPoolLock.lockInterruptibly();
                        long addr = FFmpeg.getVideoSemiFrame();
                        Log.d(tag, "encodeCnt:" + getEncodeCount() + " semiFrame:" + addr);
                        // The pool may hand back 0 or -1 instead of a frame slot; both are logged
                        // and the frame is skipped, but the texture is still dispatched below.
                        if (addr == 0) {
                            Log.e(tag, "null addr");
                        } else if (addr == -1) {
                            Log.e(tag, "encoder closed");
                        } else {
                            if (FFmpeg.isMuxAlive() == 0) {
                                Log.i(tag, "muxVideoPool is released (skip processing)");
                            } else {
                                long buffAddr = FFmpeg.VideoPoolGetBuffAddr(addr);
                                Log.d(tag, "working " + surface.getWidth() + " " + surface.getHeight() + " addr:"
                                        + buffAddr);
                                // Pixels are read straight into the native pool buffer at the
                                // given address, as RGBA bytes of the surface size.
                                NativeGL.glReadPixels(0, 0, surface.getWidth(), surface.getHeight(), GLES20.GL_RGBA,
                                        GLES20.GL_UNSIGNED_BYTE, buffAddr);
                                // convert the millisecond timestamp to a frame index
                                int pts = Math.round(info.getTimestamp() * Constants.targetFps / 1000.0f);
                                FFmpeg.setVideoPoolPts(pts);
                                Log.d(tag, "setPts(C) ts:" + info.getTimestamp() + " fps:" + Constants.targetFps
                                        + " pts:" + pts);
                                FFmpeg.signalVideoProduced();
                            }
                        }
                        FFmpeg.videoPoolLock.unlock();
                        TextureSource outputTexture = info.getTexture();
						FrameDispatcher.getInstance().dispatch(outputTexture,
								false);
                        surface.unbind();
                        long t1 = System.currentTimeMillis();
                        Log.v(tag, index + "::glReadPixel:" + (t1 - t0));
                    } else if (type == FrameType.EOF) {
                        Log.i(tag, index + ":EoF Frame");
                        Log.i(tag, index + ":video got EOF - Send");
                        // A pts of -1 with the usual produced signal is how the end of video is
                        // passed to the native side.
                        FFmpeg.setVideoPoolPts(-1L);
                        FFmpeg.signalVideoProduced();
                        Log.i(tag, index + ":videoThread fished");
                    }
                    // EOF ends the loop even in repeat mode.
                    if (eof || !repeat || repeatable) {
                        break;
                    }
                } catch (InterruptedException e) {
                    Log.i(tag, index + ":interrupt");
                    forceQuit = true;
                    eof = true;
                    break;
                }
            }
            if (repeat) {
                Log.i(tag, index + ":end EOF interrupt:" + forceQuit);
            } else {
                Log.v(tag, "non repeat glWorkBody end");
            }
            return !eof;
        }
    }

    /**
     * Sets recording output parameters
     */
    public void setOutput(String filePath, String audioPath, int width, int height) {
        Log.d(TAG, "setOutput:WH:" + width + "/" + height);
        if(recordContext != null) {
            recordContext.outputPath = filePath;
            recordContext.audioPath = audioPath;
            recordContext.outWidth = width;
            recordContext.outHeight = height;
        }
    }

    /**
     * Set recording duration
     */
    public void setDuration(long duration) {
        if(recordContext != null) {
            recordContext.totalRecTime = duration;
        }
    }

    /** 
     * Starts recording. 
     * The call sets the recorder state different from RECORDING_OFF 
     */
    public void startRecording(int waitTime, boolean hwMode) {
        // ensure the status
        while (recStatus == RecordStatus.SIGNAL_END) {
            Log.d(TAG, "startRecording():RecStatus.SIGNAL_END => wait RECORDING_OFF");
            try {
                Thread.sleep(1000 / Constants.targetFps);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (recStatus == RecordStatus.RECORDING_OFF) {
            Log.i(TAG, "startRecording():recStatus RECORDING_OFF => SIGNAL_START");
            recStatus = RecordStatus.SIGNAL_START;
            this.waitTime = waitTime;
            this.startTime = System.currentTimeMillis();
            this.hwMode = hwMode;
            // the audio thread reads the encoder choice from the settings
            Constants.useHwEncoder = hwMode;
            stopMode = StopMode.FINISH;
            processingStop = false;
        } else {
            Log.w(TAG, "startRecording():Launch failed encoder already running = " + recStatus);
        }
    }

    /** 
     * Stops recording. 
     * A background thread waits until the status changes to RECORDING_IN_LOOP, then sets SIGNAL_END
     */
    public void stopRecording(final StopMode stopMode) {
        Logger.log(TAG, "stopRecording():stopMode:" + stopMode + " " + recLock.isLocked() + " "
                + recLock.isHeldByCurrentThread());

        if (recLock.isLocked() || recLock.isHeldByCurrentThread()) {
            Logger.log(TAG, "stopRecording():lock is taken");
            return;
        } else {
            recLock.tryLock();
        }

        // video still running
        if (RecordStatus.SIGNAL_START.getValue() <= recStatus.getValue()
                && recStatus.getValue() <= RecordStatus.RECORDING_IN_LOOP.getValue()) {
            Logger.log(TAG, "stopRecording():1a");

            // Stopping is deferred until the session reaches RECORDING_IN_LOOP, so a stop issued
            // during setup still lets encoders and threads start before they are torn down.
            new Thread() {
                @Override
                public void run() {
                    Logger.log(TAG, "stopRecording():b");
                    // Dropping the start delay to zero makes the next frame in
                    // INIT_DONE_AND_TIMER_NOT_SET move straight to RECORDING_IN_LOOP.
                    waitTime = 0;
                    while (recStatus.getValue() != RecordStatus.RECORDING_IN_LOOP.getValue()) {
                        try {
                            Logger.log(TAG, "wait video running for proper stop:recStatus:" + recStatus);
                            Thread.sleep(1000 / Constants.targetFps);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Logger.log(TAG, "stopRecording():2");
                    synchronized (stateLock) {
                        RecorderController.this.stopMode = stopMode;
                        recStatus = RecordStatus.SIGNAL_END;
                    }

                    Logger.log(TAG, "stopRecording():3");
                    // A null EGL helper and texture with timestamp 0 drive the SIGNAL_END branch
                    // from this thread; the null helper skips GL teardown, which needs the GL
                    // thread.
                    recordFrame(null, null, 0);
                    Logger.log(TAG, "stopRecording():4");
                    // The unlock is posted to the handler and happens only if that thread holds
                    // the lock.
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.log(TAG, "stopRecording():5 " + recLock.isHeldByCurrentThread());
                            try {
                                if (recLock.isHeldByCurrentThread()) {
                                    recLock.unlock();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }.start();
        } else {
            Logger.log(TAG, "stopRecording():ignored due to recStatus:" + recStatus);
            try {
                if (recLock.isHeldByCurrentThread()) {
                    recLock.unlock();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts frames handled in RECORDING_IN_LOOP, including null-texture frames.
     */
    public int getEncodeCount() {
        return recordContext.encodeCount;
    }

    /**
     * Builds a fresh FrameSize from the current output settings on each call.
     */
    public FrameSize getFrameSize() {
        return new FrameSize(recordContext.outWidth, recordContext.outHeight);
    }

    /**
     * Sets the marker that the next recording frame converts into the pause start time.
     */
    public void requestPause() {
        synchronized (pauseToggles) {
            pauseStart = -1;
        }
    }

    public void requestResume() {
        synchronized (pauseToggles) {
            pauseEnd = -2;
        }
    }

    /**
     * Only counts the request; the frame path decides from the parity whether this means pause or
     * resume.
     */
    public void togglePause() {
        pauseToggles.incrementAndGet();
    }

    /**
     * Predicts the paused state after the next frame. For example, when recording is running and
     * one toggle is pending, it returns true if willChangeAllowed is set and false otherwise.
     */
    public boolean isPausedAfterChange(boolean willChangeAllowed) {
        synchronized (pauseToggles) {
            boolean actualPaused = pauseStart > 0 && pauseEnd == -3;
            boolean matchPauseChangeFlag = pauseToggles.get() % 2 == 1;
            boolean futureIsPaused = willChangeAllowed && matchPauseChangeFlag ? !actualPaused : actualPaused;
            Log.d(TAG, "actualPaused:" + actualPaused + " willChange:" + matchPauseChangeFlag + " => futureIsPaused:"
                    + futureIsPaused);
            return futureIsPaused;
        }
    }

    /**
     * True only strictly between RECORDING_OFF and SIGNAL_END by status value, so a stop in
     * progress counts as not recording.
     */
    public boolean isRecording() {
        int r = recStatus.getValue();
        return (RecordStatus.RECORDING_OFF.getValue() < r && r < RecordStatus.SIGNAL_END.getValue());
    }

    /**
     * Directly calls recordFrameScaled()
     */
    public RecordResult recordFrame(EglHelper eglHelper, TextureSource fb, long timestamp, float factor) {
        return recordFrameScaled(eglHelper, fb, timestamp, factor);
    }

    /** release resources */
    public void release() {
        Log.i(TAG, "release()");
        if (audioThread != null && Constants.useAudioThread) {
            audioThread.stopRecording();
        }
        audioThread = null;
        frameQueue.clear();
        frameQueue = null;
    }
    
    /**
     * NOT_WRITTEN covers skipped, delayed, paused and stopping frames; WRITTEN_AND_ENCODED is
     * returned for frames handed to an encoder and for null-texture frames counted as dropped.
     */
    public enum RecordResult {
        NOT_WRITTEN, WRITTEN_AND_ENCODED,
    }
}
