/*
 * Owns an AVC encoder whose input is a Surface that the caller renders into, and a MediaMuxer that
 * writes one MP4 file. drainVideo pulls the video output. AudioEncoder pushes its output through
 * addTrack, writeSample and trackEnded, which share one lock. Samples that arrive before every
 * expected track is added are copied into a pending list and flushed when the muxer starts. The
 * muxer is stopped and released when the ended-track count reaches the expected count.
 */
package com.zenvilin.android.engine.video.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An H.264 MediaCodec encoder fed through its input Surface, and the MP4 muxer that the video
 * and, when expected, the audio track share. The muxer starts once every expected track has
 * its format and stops when every track has ended; samples that come before the start wait.
 */
public class VideoEncoderCore {
    /**
     * Static, so it is shared by all instances and reflects whichever muxer last started or
     * stopped.
     */
    private static volatile boolean muxerStarted;

    private final MediaMuxer muxer;
    private final MediaCodec encoder;
    private final Surface inputSurface;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private final int expectedTracks;
    /**
     * Each entry holds the track index, the copied data and a copied BufferInfo, in the order they
     * arrived.
     */
    private final List<Object[]> pending = new ArrayList<>();
    private int addedTracks;
    private int endedTracks;
    private int videoTrack = -1;
    private boolean videoEnded;

    public VideoEncoderCore(String path, int width, int height, int frameRate, int bitRate, boolean withAudio) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Requests a key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface has to be created after configure and before start.
        inputSurface = encoder.createInputSurface();
        encoder.start();
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // With audio, the muxer also waits for the audio format before it starts.
        expectedTracks = withAudio ? 2 : 1;
    }

    /**
     * True from the muxer's start until it is stopped.
     */
    public static boolean isMuxerStarted() {
        return muxerStarted;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * MediaMuxer accepts tracks only before start, so it is started when the last expected track
     * is added. With audio, the second call starts the muxer and flushes the first track's pending
     * samples.
     */
    synchronized int addTrack(MediaFormat format) {
        int track = muxer.addTrack(format);
        if (++addedTracks == expectedTracks) {
            muxer.start();
            muxerStarted = true;
            for (Object[] sample : pending) {
                muxer.writeSampleData((Integer) sample[0], (ByteBuffer) sample[1], (MediaCodec.BufferInfo) sample[2]);
            }
            pending.clear();
        }
        return track;
    }

    /**
     * Writes the sample now, or keeps a copy until the muxer starts.
     */
    synchronized void writeSample(int track, ByteBuffer data, MediaCodec.BufferInfo bufferInfo) {
        // Empty buffers and codec config data are skipped; the config reaches the muxer inside the
        // track format.
        if (bufferInfo.size == 0 || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        // The muxer reads from position to limit, so the buffer is narrowed to its valid bytes.
        data.position(bufferInfo.offset).limit(bufferInfo.offset + bufferInfo.size);
        if (addedTracks == expectedTracks) {
            muxer.writeSampleData(track, data, bufferInfo);
        } else {
            // The copy is needed because the caller releases the codec's output buffer as soon as
            // this returns. The copy starts at offset 0, which is why a new BufferInfo is built.
            ByteBuffer copy = ByteBuffer.allocate(bufferInfo.size).put(data);
            copy.flip();
            MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
            copyInfo.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
            pending.add(new Object[]{track, copy, copyInfo});
        }
    }

    synchronized void trackEnded() {
        // The muxer is released even if it never started, for example when a track never received
        // a format.
        if (++endedTracks == expectedTracks) {
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
            muxerStarted = false;
        }
    }

    /**
     * Moves encoded video to the muxer; at the end of stream it waits for the last buffer.
     */
    public void drainVideo(boolean endOfStream) {
        if (videoEnded) {
            return;
        }
        if (endOfStream) {
            // Tells the encoder that no more frames will arrive on the input surface.
            encoder.signalEndOfInputStream();
        }
        while (true) {
            // At end of stream, each poll waits up to 10 ms and the loop runs until the
            // end-of-stream buffer arrives; otherwise it returns at the first TRY_AGAIN_LATER.
            int index = encoder.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Without audio, this call starts the muxer right away.
                videoTrack = addTrack(encoder.getOutputFormat());
            } else if (index >= 0) {
                writeSample(videoTrack, encoder.getOutputBuffer(index), info);
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // After the last buffer, the encoder, its surface and the video track are all
                    // finished; videoEnded makes any later call return at once.
                    videoEnded = true;
                    encoder.stop();
                    encoder.release();
                    inputSurface.release();
                    trackEnded();
                    return;
                }
            }
        }
    }
}
