/*
 * Bundles the audio rate, duration limit, paths, output size and timing counters of a recording in
 * public fields set by callers; the copy constructor takes a snapshot of them all.
 */
package com.zenvilin.android.engine.video.settings;

/**
 * Settings and running counters of one recording session. Times are in milliseconds.
 */
public class RecordContext {
    public int sampleRate;
    public float msPerSample;
    public long maxDurationSec;
    public long baseTimestamp;
    public String audioPath;
    public String outputPath;
    public int outWidth;
    public int outHeight;
    public long totalRecTime;
    public volatile long currentTimeMs;
    public long firstTimeMs;
    public long pausedTimeMs;
    public int encodeCount;

    public RecordContext(int sampleRate, long maxDurationSec) {
        this.sampleRate = sampleRate;
        // Float division, so 44100 gives about 0.0227 ms per sample; a zero rate yields Infinity
        // rather than an exception.
        this.msPerSample = 1000f / sampleRate;
        this.maxDurationSec = maxDurationSec;
    }

    /**
     * Copies every field, so later changes to either object leave the other alone; the path
     * strings are shared, which is fine because strings cannot change.
     */
    public RecordContext(RecordContext other) {
        sampleRate = other.sampleRate;
        msPerSample = other.msPerSample;
        maxDurationSec = other.maxDurationSec;
        baseTimestamp = other.baseTimestamp;
        audioPath = other.audioPath;
        outputPath = other.outputPath;
        outWidth = other.outWidth;
        outHeight = other.outHeight;
        totalRecTime = other.totalRecTime;
        currentTimeMs = other.currentTimeMs;
        firstTimeMs = other.firstTimeMs;
        pausedTimeMs = other.pausedTimeMs;
        encodeCount = other.encodeCount;
    }
}
