package com.zenvilin.android.engine.video.jni;

/**
 * GL calls that write straight into native memory, such as a frame of FFmpeg's video pool.
 */
public class NativeGL {
    static {
        System.loadLibrary("NativeGL");
    }

    /**
     * addr must point to native memory with room for width by height pixels of the given format
     * and type.
     */
    public static native void glReadPixels(int x, int y, int width, int height, int format, int type, long addr);
}
