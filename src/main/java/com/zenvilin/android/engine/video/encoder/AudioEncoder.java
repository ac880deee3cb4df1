/*
 * Encodes mono 16-bit PCM to AAC with MediaCodec and passes the output to a VideoEncoderCore,
 * which registers the track and writes its samples. offer spreads one PCM buffer over as many
 * codec input buffers as it needs, then drains any ready output without waiting. stop queues an
 * end-of-stream buffer, drains until that buffer comes out, releases the codec and tells the core
 * the track has ended. If the codec failed to start, both calls do nothing.
 */
package com.zenvilin.android.engine.video.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.zenvilin.android.engine.video.settings.Constants;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.WeakHandler;

import java.nio.ByteBuffer;

/**
 * AAC encoder for the recorded mono PCM; its track goes into the video's muxer. Times are made
 * relative to the first buffer offered.
 */
public class AudioEncoder {
    private final VideoEncoderCore core;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec codec;
    private int track = -1;
    /**
     * Stays -1 until the first offer; later timestamps are taken relative to it, so the track
     * starts at 0.
     */
    private long firstPtsNs = -1;
    /**
     * Time of the last queued chunk. It is reused for the end-of-stream buffer so that buffer is
     * not stamped earlier than the audio before it.
     */
    private long lastPtsUs;

    /**
     * On failure the handler gets message 6050 and the audio is dropped.
     */
    public AudioEncoder(VideoEncoderCore core, WeakHandler handler) {
        this.core = core;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, Constants.audioSampleRate, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, Constants.audioBitrate);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            Logger.error("AudioEncoder start failed: " + e);
            codec = null;
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(6050, "init failed!"));
            }
        }
    }

    /**
     * Queues 16-bit PCM captured at ptsNs (System.nanoTime based).
     */
    public void offer(byte[] pcm, long ptsNs) {
        if (codec == null || core == null) {
            return;
        }
        if (firstPtsNs < 0) {
            firstPtsNs = ptsNs;
        }
        // Converts to microseconds since the first buffer; a buffer captured 20,000,000 ns after
        // the first gets 20,000 us.
        long ptsUs = (ptsNs - firstPtsNs) / 1000;
        int offset = 0;
        while (offset < pcm.length) {
            // Waits up to 10 ms for an input buffer; if none frees up, the rest of this PCM buffer
            // is not queued.
            int index = codec.dequeueInputBuffer(10000);
            if (index < 0) {
                break;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            // A PCM buffer larger than the codec's input buffer is split over several input
            // buffers.
            int length = Math.min(input.remaining(), pcm.length - offset);
            input.put(pcm, offset, length);
            // each sample is 2 bytes, so a chunk's time is its sample offset at the sample rate
            long chunkUs = ptsUs + offset / 2 * 1000000L / Constants.audioSampleRate;
            // Worked example for the chunk time: at 44100 Hz, a chunk starting at byte 8820 is
            // 4410 samples in, so it is stamped ptsUs + 100000.
            codec.queueInputBuffer(index, 0, length, chunkUs, 0);
            lastPtsUs = chunkUs;
            offset += length;
        }
        drain(false);
    }

    private void drain(boolean endOfStream) {
        while (true) {
            // Without end of stream, it polls once and returns on TRY_AGAIN_LATER. At end of
            // stream, it keeps waiting 10 ms at a time until the buffer flagged end of stream
            // comes out.
            int index = codec.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format change arrives before the first encoded buffer, so the track index is
                // set before writeSample uses it; this addTrack call may start the muxer.
                track = core.addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                core.writeSample(track, codec.getOutputBuffer(index), info);
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Ends the audio track.
     */
    public void stop() {
        if (codec == null || core == null) {
            return;
        }
        // If no input buffer frees up within 10 ms, no end-of-stream buffer is queued and nothing
        // is drained. The codec is still released and the track still counts as ended.
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
        }
        codec.stop();
        codec.release();
        codec = null;
        // The core stops the muxer only once every expected track has ended.
        core.trackEnded();
    }
}
