package com.zenvilin.android.engine.video.settings;

/**
 * Recording settings and the counters of the running session, shared by the video classes.
 * Sizes are in pixels, rates in frames or samples per second, storage in MB.
 */
public class Constants {
    /**
     * The full-screen quad, two floats per vertex: left-bottom, right-bottom, left-top, right-top.
     */
    public static final float[] CUBE_VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /** Frame rate of the recording; RecordingRenderer.updateTargetFps sets it per device. */
    public static int targetFps = 30;
    /** The camera's own frame-rate cap, 9999 when it has none. */
    public static int hwCamFps = 9999;

    /** Longest recording, enforced by the recorder on 32-bit devices or without audio. */
    public static int durationSec = 600;
    /**
     * Computed once at class load; later changes to durationSec leave it at 600000 ms.
     */
    public static long recordDuration = durationSec * 1000L;
    /** Milliseconds between the start request and the first encoded frame. */
    public static int recordMode = 0;
    /**
     * Also the AAC encoder's input rate; AudioEncoder divides sample offsets by it.
     */
    public static int audioSampleRate = 44100;
    /**
     * Takes the initial rate and duration as ints, so later changes to those fields do not reach
     * it.
     */
    public static final RecordContext recordConfig = new RecordContext(audioSampleRate, durationSec);
    /** Frames the software encoder takes per step. */
    public static int queueSize = 1;

    /**
     * 6 Mbit/s for video and 128 kbit/s for audio.
     */
    public static int videoBitrate = 6000000;
    public static int audioBitrate = 128000;

    /** Encode with MediaCodec rather than FFmpeg, for sizes, frame rates and the audio path. */
    public static boolean useMediaCodec = true;
    public static boolean medeaEnc = true;
    public static boolean useHwEncoder = true;
    public static boolean useAudioThread = true;
    public static boolean forceMinSizeMode = false;
    public static boolean restrictLargeSize = true;

    /**
     * In MB.
     */
    public static long minFreeSpace = 50;
    public static int maxSizeMb = 4000;

    /** setTempDir moves the working files under the app's folder when this is set. */
    public static boolean customDirEnabled = true;
    public static String tempDir = "";
    public static String defaultDir = "";
    public static String currentDir = "";
    public static String candyVideoPath = "/candy.mp4";
    public static String candyAudioPath = "/candy.pcm";
    public static String pngDir = "/png";
    public static String tempAudioPath = "/temp_audio.mp4";
    public static String bgmDir = "/bgm";
    /** Folder made before recording, and the file of a single-clip recording. */
    public static String outputDir = "";
    public static String outputPath;

    /** Output width over on-screen width of the last single-clip recording. */
    public static float displayRatio = 1f;

    // Counters of the running session, for logs and the debug text.
    public static boolean debugEnabled;
    public static int droppedFrames;
    public static int queuedFrames;
    public static int writtenFrames;
    public static int frameLoss;
    public static int encTx;
    public static int encTs;
    public static int glThreadCount = 1;

    public static boolean hasAudio() {
        // Always true, so the video muxer always expects an audio track.
        return true;
    }

    public static boolean isMp4Format() {
        return true;
    }

    /**
     * True when the camera caps the frame rate itself.
     */
    public static boolean isHwCamera() {
        // 9999 marks no cap, so any other value counts as a camera cap.
        return hwCamFps != 9999;
    }

    /**
     * A single-clip recording is written straight into Movies/NaturalCamera.
     */
    public static boolean isPublicStorage() {
        return true;
    }

    /**
     * The file being recorded, whose size the camera screen watches.
     */
    public static String getOutputDir() {
        // Returns outputPath, the file, not outputDir.
        return outputPath;
    }
}
