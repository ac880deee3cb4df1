/*
 * Builds an output video from several clips and an audio track through the native FFmpeg bindings.
 * The constructor opens one demuxer per clip. run() first decodes audio into the shared audio
 * pool, from a separate file or from the first clip, and ends it with a -1 sample. It then starts
 * MuxerThread and, frame by frame, demuxes each clip into its rectangle of a shared frame and
 * hands that frame on, using each clip's timestamps to decide between decoding a new picture and
 * repeating its last one. Finally it sends a -1 video timestamp, waits for the muxer, releases the
 * codec and demuxers, and posts the result code through the handler.
 */
package com.zenvilin.android.engine.video;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import com.zenvilin.android.engine.base.gl.FileUtil;
import com.zenvilin.android.engine.video.MuxerThread.MuxMode;
import com.zenvilin.android.engine.video.settings.CaptureParams;
import com.zenvilin.android.engine.video.settings.ConvertParams;
import com.zenvilin.android.engine.video.settings.Constants;
import com.zenvilin.android.engine.video.settings.FrameSize;
import com.zenvilin.android.engine.video.settings.ProgressCallback;

import java.io.FileNotFoundException;
import java.nio.ShortBuffer;
import java.util.List;

public class VideoEncoderThread extends Thread {

    private static final String TAG = VideoEncoderThread.class.getSimpleName();

    private String outputPath;
    private List<CaptureParams> clips;
    private int durationMs;
    private int frameRate;
    private ProgressCallback progressCallback;
    private Handler handler;
    private FrameSource frameCallback;
    private String audioPath;
    private Point previewSize;
    private FrameSize outputBounds;
    private MuxMode muxMode;
    /**
     * Native demuxer handles, one per clip in clip order, freed in run()'s finally block.
     */
    private long[] demuxHandles;
    private boolean ntscScaling;
    /**
     * Samples per output frame, used to turn a clip's pts into a frame index.
     */
    private int samplesPerFrame;

    public VideoEncoderThread(ConvertParams sharedConvertData, String outputPath, int durationMs, int frameRate,
                              Handler handler, ProgressCallback progressCallback, FrameSource frameCallback,
                              Point previewSize, String audioPath, MuxMode muxMode, boolean ntscScaling) {
        setName(VideoEncoderThread.class.getSimpleName());
        this.outputPath = outputPath;
        this.clips = sharedConvertData.clips;
        this.durationMs = durationMs;
        this.frameRate = frameRate;
        this.progressCallback = progressCallback;
        this.handler = handler;
        this.frameCallback = frameCallback;
        this.audioPath = audioPath;
        this.previewSize = previewSize;
        this.outputBounds = sharedConvertData.outputSize;
        this.muxMode = muxMode;
        this.ntscScaling = ntscScaling;

        demuxHandles = new long[clips.size()];
        for (int i = 0; i < clips.size(); i++) {
            demuxHandles[i] = FFmpeg.initDemux(clips.get(i).videoPath, 0, 0);
            if (demuxHandles[i] == 0) {
                throw new RuntimeException("failed to create demux for path:" + clips.get(i).videoPath);
            }
            Log.d(TAG, "created dec" + i + " addr:" + demuxHandles[i] + " from:" + clips.get(i).videoPath);
        }

        // NTSC mode divides 10240 by a tenth of the frame rate, so 30 fps gives 10240 / 3 = 3413.
        // Otherwise the value is 512 at 20 fps or above and 1024 below.
        if (ntscScaling) {
            this.samplesPerFrame = (int) (10240 / (frameRate / 10f));
        } else {
            this.samplesPerFrame = frameRate >= 20 ? 512 : 1024;
        }
    }

    /**
     * Rounds to the nearest frame by adding half a frame first: with 512 per frame, sample 1300
     * gives (1300 + 256) / 512 = 3. NTSC mode then scales by 20/17, so 17 becomes 20.
     */
    private int sampleToFrame(int sample) {
        int i = (sample + this.samplesPerFrame / 2) / this.samplesPerFrame;
        if (ntscScaling)
            i = i * 20 / 17;
        return i;
    }

    private void freeDemuxers() {
        for (int i = 0; i < demuxHandles.length; i++) {
            FFmpeg.freeDemuxer(demuxHandles[i]);
        }
    }

    @Override
    public void run() {
        Log.d(TAG, "threadId:" + Process.myTid());
        MuxerThread muxerThread = null;
        boolean videoEnded = false;
        try {
            // freeCodecOnEnd false leaves the codec release to the finally block below, after the
            // muxer thread has ended.
            muxerThread = new MuxerThread(outputPath, outputBounds, durationMs, frameRate, muxMode, false);
            long tStart = System.currentTimeMillis();

            //convert audio
            if (muxMode.getCode() > 0) {
                int audioResultSize;

                if (audioPath != null) {
                    long audioPoolAddr = FFmpeg.getAudioPoolAddr();
                    int poolSize = FFmpeg.getAudioPoolSize();
                    // Native input size in bytes: durationMs times samples per millisecond, times
                    // 2, times 2. For 10000 ms at 44100 Hz this gives 441000 * 4 = 1764000.
                    int bufferSize = durationMs * Constants.audioSampleRate / 1000 * (16 / 8) * 2;
                    long inputSize = FFmpeg.malloc(bufferSize);
                    if (!FileUtil.fileExists(audioPath)) {
                        throw new RuntimeException("audio file: " + audioPath + " not exists");
                    }
                    Log.d(TAG, "decode audio path:" + audioPath);
                    long demuxHandle = FFmpeg.initDemux(audioPath, inputSize, bufferSize);

                    // Drains the audio demuxer: it is called until it stops returning 1.
                    while (true){
                        int mux = FFmpeg.demux(demuxHandle, 0, 0, 0, 0, 0);
                        if (mux != 1)
                            break;
                    }

                    FFmpeg.freeDemuxer(demuxHandle);

                    // The result is in bytes; it is halved below to get the count of shorts.
                    audioResultSize = FFmpeg.resample(inputSize, bufferSize, audioPoolAddr, poolSize, durationMs);
                    FFmpeg.free(inputSize);
                } else {
                    int i = clips.get(0).audioIndex; //use audio from clip if there is no extra audio
                    audioResultSize = FFmpeg.decodeClipAudio(i);
                }
                long tEndConvert = System.currentTimeMillis();
                if (audioResultSize == -1) {
                    Log.e(TAG, "resampling returned -1 => failed!");
                } else {
                    Log.i(TAG, "AAC => PCM convert length : " + (float) (audioResultSize / 2) / Constants.audioSampleRate);
                    // Advances the pool's producer index by the shorts written, so the muxer can
                    // consume them.
                    FFmpeg.updateSampleProdIdxByWrittenShort(audioResultSize / 2);
                }
                Log.i(TAG, "Send audio EOF");
                // The -1 sample marks the end of audio and is sent even when resampling failed.
                short eof[] = {-1};
                ShortBuffer eofShort = ShortBuffer.wrap(eof);
                FFmpeg.recordSample(eofShort);

                Log.d(TAG, "Audio Convert[" + (tEndConvert - tStart) + "]ms");
            }

            //start muxer after audio is decoded and resampled
            muxerThread.start();

            int demuxerCount = clips.size();

            boolean[] allowNewDemuxFrame = new boolean[demuxerCount];
            for (int i = 0; i < demuxerCount; i++) {
                allowNewDemuxFrame[i] = true;
            }

            // Truncated frame count: 10000 ms at 30 fps gives 10000 / 33.33, which is 300 frames.
            final int totalFrameCount = (int) (durationMs / (1000f / frameRate));
            for (int outFrame = 0; outFrame < totalFrameCount; outFrame++) {
                Log.d(TAG, "demuxPipe:frame:" + outFrame + "/" + totalFrameCount);

                // Zero means no frame slot is available; the log treats this as the muxer having
                // ended, and the loop stops.
                long semiFrameAddr = FFmpeg.getVideoSemiFrame();
                if (semiFrameAddr != 0) {
                    for (int colIdx = 0; colIdx < clips.size(); colIdx++) {
                        Log.d(TAG, "collMerge:frame:" + outFrame + " colIdx:" + colIdx);
                        Rect clipDest = clips.get(colIdx).rect;
                        // Each clip's rectangle must fit inside the output frame; a violation
                        // aborts the job with result 2000.
                        if (clipDest.left + clipDest.width() > outputBounds.getWidth()) {
                            String s = "collMerge: width exceed: L(" + clipDest.left + ") + W(" + clipDest.width() + ")>= Out.W" + outputBounds.getWidth();
                            Log.e(TAG, s);
                            throw new RuntimeException(s);
                        }
                        if (clipDest.top + clipDest.height() > outputBounds.getHeight()) {
                            String s = "collMerge: height exceed: T(" + clipDest.top + ") + H(" + clipDest.height() + ") >= Out.H" + outputBounds.getHeight();
                            Log.e(TAG, s);
                            throw new RuntimeException(s);
                        }

                        // a clip whose decoding is held back keeps writing its last frame
                        int muxResult = 1;
                        if (allowNewDemuxFrame[colIdx]) {
                            muxResult = FFmpeg.demux(demuxHandles[colIdx], 0, 0, 0, 0, 0);
                        }

                        // At end of file, nothing is written for this clip in this frame.
                        if (muxResult == 0) {
                            Log.w(TAG, "demux ended at frame(EOF):" + outFrame + " colIdx:" + colIdx);
                        } else {
                            FFmpeg.writeVideoOutput(demuxHandles[colIdx], semiFrameAddr, clipDest.left, clipDest.top, clipDest.width(), clipDest.height());
                            int pts = FFmpeg.getPtsFromSemiFrame(semiFrameAddr);
                            // When the frame index of the pts lies ahead of outFrame, the next
                            // output frame reuses the current picture instead of decoding. For
                            // example, pts 2048 at 512 per frame maps to frame 4, so at output
                            // frame 2 decoding is held back.
                            int normPts = sampleToFrame(pts);
                            Log.v(TAG, "collMerge:pts:frame:" + outFrame + " col:" + colIdx + " pts:" + pts + " normPts:" + normPts);

                            if (outFrame < normPts) {
                                Log.d(TAG, "collMerge:preventNextFrameDecoding " + outFrame + " < " + normPts + " colIdx:" + colIdx);
                                allowNewDemuxFrame[colIdx] = false;
                            }  else {
                                allowNewDemuxFrame[colIdx] = true;
                            }
                        }
                    }

                    // Stamps the composed frame with the output frame index, whatever the clips'
                    // own pts were.
                    FFmpeg.setVideoPoolPts(outFrame);
                    Log.d(TAG, "re-encode pts:normPts:frameIdx:" + outFrame);

                    if (frameCallback != null) {

                        // Integer milliseconds: frame 45 at 30 fps gives 1500.
                        long tPtsMs = (outFrame * 1000) / frameRate;
                        frameCallback.renderFrame(tPtsMs);

                    } else {
                        // Without a frame callback, the composed frame is handed to the muxer
                        // directly.
                        FFmpeg.signalVideoProduced();
                    }
                } else {
                    Log.e(TAG, "semiFrameAddr==0 maybe muxer is ended due to audio ended first");
                    break;
                }
            }

            // A -1 pts followed by a signal is the end-of-video marker; videoEnded keeps the
            // finally block from sending it twice.
            FFmpeg.setVideoPoolPts(-1);
            FFmpeg.signalVideoProduced();
            videoEnded = true;

            muxerThread.join();

            // 1000 reports success, and an interruption reports the same; the other exceptions
            // report 2000.
            progressCallback.setResult(1000);

        } catch (InterruptedException e) {
            e.printStackTrace();
            progressCallback.setResult(1000);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            progressCallback.setResult(2000);

        } catch (Exception e) {
            e.printStackTrace();
            progressCallback.setResult(2000);

        } finally {
            boolean muxerStarted = muxerThread != null && muxerThread.getState() != Thread.State.NEW;
            // On an early exit the end marker is still sent, so the muxer gets the same end signal
            // as on success before it is joined.
            if (muxerStarted && !videoEnded) {
                FFmpeg.setVideoPoolPts(-1);
                FFmpeg.signalVideoProduced();
            }
            if (muxerStarted) {
                try {
                    // Joining a muxer that has already finished returns at once, so the codec is
                    // released a single time, after the muxer has stopped.
                    muxerThread.join();
                    FFmpeg.releaseCodec();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (muxerThread != null) {
                FFmpeg.releaseCodec();
            }
            freeDemuxers();
        }

        // Posts the callback, with its result already set, to the handler's thread.
        handler.post(progressCallback);

    }
}
