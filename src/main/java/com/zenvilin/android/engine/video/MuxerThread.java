/*
 * Runs the FFmpeg muxing loop on its own thread. The constructor sets up the native muxer for one
 * output with the given size, duration, frame rate, global bitrates and mode, and throws if that
 * fails. run() then calls FFmpeg.doMux() until it returns zero or less and can release the native
 * codec. Callers construct the thread, start it, then wait with awaitMux() or join().
 */
package com.zenvilin.android.engine.video;

import android.util.Log;

import com.zenvilin.android.engine.video.settings.Constants;
import com.zenvilin.android.engine.video.settings.FrameSize;

import java.io.FileNotFoundException;

public class MuxerThread extends Thread {

    private final String TAG = MuxerThread.class.getSimpleName();
    private boolean freeCodecOnEnd;
    private boolean stopRequested;

    public MuxerThread(String outputPath, final FrameSize outputBounds, final long durationMs, final int frameRate, MuxMode muxMode, boolean freeCodecOnEnd) throws Exception {
        this.freeCodecOnEnd = freeCodecOnEnd;

        int createCodecResult = FFmpeg.startMux(outputPath,
                durationMs,
                frameRate,
                outputBounds.getWidth(),
                outputBounds.getHeight(),
                Constants.videoBitrate,
                Constants.audioBitrate,
                muxMode.getCode());

        // A native result of 1 means the output file could not be opened; any other non-zero code
        // is a general encoder setup failure.
        if (createCodecResult != 0) {
            if (createCodecResult == 1) {
                throw new FileNotFoundException("fail to open file");
            }
            throw new Exception("fail init c encoder");
        }
        setName("FFmpegMuxThread");
        this.stopRequested = false;
    }

    public enum MuxMode {
        VIDEO_ONLY(0),
        AUDIO_VIDEO(1),
        AUDIO_ONLY(2),
        STREAM_COPY(3);

        private final int code;

        MuxMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public void awaitMux() {
        try {
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        int deMuxReturnStatus;

        do {
            deMuxReturnStatus = FFmpeg.doMux();
        } while (deMuxReturnStatus > 0 && !this.stopRequested);

        Log.d(TAG, "run() deMux loop end:status:" + deMuxReturnStatus + " mSignalStop:" + this.stopRequested);

        // With freeCodecOnEnd false, whoever created the thread must call FFmpeg.releaseCodec()
        // after it ends.
        if (freeCodecOnEnd) {
            FFmpeg.releaseCodec();
        }
    }
}
