/*
 * Java entry points to native FFmpeg code for demuxing, resampling, muxing and audio recording.
 * Loading the class loads the libav libraries, then the two app libraries, then runs initFFmpeg,
 * so every native method is ready once the class is first used. Most methods are thin native
 * declarations that pass raw addresses as longs. The Java logic is in endMuxSync, which serialises
 * ending the mux with videoPoolLock, and in recordAudioFile, which feeds a whole PCM file to
 * recordSample.
 */
package com.zenvilin.android.engine.video;

import android.util.Log;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FFmpeg {
    private static final String tag = "FFmpeg";
    /**
     * Guards the video pool against endMux: its holders write a frame, and endMuxSync ends the mux.
     */
    public static Lock videoPoolLock = new ReentrantLock();
    
    static {
        // avutil comes first, the libraries that build on it follow, and the app libraries load
        // last so their dependencies are already present.
        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("swscale");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("avdevice");
        System.loadLibrary("avfilter");
        
        System.loadLibrary("ffmpeg_prog");
        System.loadLibrary("ffmpeg");
        initFFmpeg();
    }
    
    /**
     * Returns a native address as a long; that value is what free takes.
     */
    public native static long malloc(int size);
    
    public native static void free(long addr);
    
    public native static long initDemux(String inputPath, long pcmAddr, int pcmSize);
    
    public native static int demux(long demux, long infoAddr, int wfd, int rfd, int vflag, int aflag);
    
    public native static void freeDemuxer(long demux);
    
    public native static int getPtsFromSemiFrame(long addr);
    
    public native static long getVideoSemiFrame();
    
    public native static long getAudioPoolAddr();
    
    public native static int getAudioPoolSize();
    
    public native static long VideoPoolGetBuffAddr(long size);
    
    public native static void setVideoPoolPts(long pts);
    
    public native static void signalVideoProduced();
    
    public native static int resample(long src, int srcSize, long dst, int dstSize, int durationMs);
    
    public native static int startMux(String outfile, long durationMs, int fps, int width, int height, int videoBitrate, int audioBitrate, int muxMode);
    
    public native static int doMux();
    
    public native static int writeVideoOutput(long demux, long semiFrame, int left, int top, int width, int height);

    public native static int decodeClipAudio(int audioIndex);

    public native static void releaseCodec();
    
    public native static void updateSampleProdIdxByWrittenShort(int nWrittenShorts);

    public native static int isMuxAlive();
    public native static void waitMuxEnd();
    private native static void initFFmpeg();
    // use endMuxSync() instead
    private native static void endMux();
    /**
     *
     * @param buf Record Buffer of ShortBuffer
     */
    public native static void recordSample(ShortBuffer buf);

    // synchronized version of endMux()
    public static void endMuxSync () {
        Log.d(tag, "endMuxSync ++++");
        // The lock is held for the whole native endMux call, so it cannot overlap other holders of
        // videoPoolLock.
        videoPoolLock.lock();
        endMux();
        videoPoolLock.unlock();
        Log.d(tag, "endMuxSync ----");
    }

    public static int recordAudioFile (String audioPCMPath) {
        // Returns -1 without reading the file when no mux is running.
        if (0 == isMuxAlive()) {
            Log.e(tag, "recordSample():isMuxAlive() return 0");
            return -1;
        }

        int fileSize = 0;
        byte audioPCMBytes[] = null;
        // Reads the whole file into one array; any failure opening or reading it becomes a
        // RuntimeException naming the path.
        try (RandomAccessFile raf = new RandomAccessFile(audioPCMPath, "r")) {
            fileSize = (int)raf.length();
            audioPCMBytes = new byte[fileSize];

            raf.read(audioPCMBytes);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("faild to read audioPCMPath:" +audioPCMPath);
        }
        ShortBuffer sBuffer;
        {
            // Copies into a direct buffer, whose memory lies outside the Java heap; the position
            // is reset after put so that the short view covers the whole file.
            ByteBuffer bBuffer = ByteBuffer.allocateDirect(audioPCMBytes.length);
            bBuffer.put(audioPCMBytes);

            bBuffer.position(0).limit(fileSize);
            // The short view uses the byte buffer's default big-endian order and holds half as
            // many values as bytes, e.g. a 4410-byte file gives 2205 shorts, while the method
            // returns the byte count 4410.
            sBuffer = bBuffer.asShortBuffer();
            Log.i(tag, "Record all_Audio:"+sBuffer.remaining());
        }
        recordSample(sBuffer);
        return fileSize;
    }
}
