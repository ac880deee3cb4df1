/*
 * Wraps native image routines around one stored bitmap. A Bitmap is passed to native code, which
 * returns a ByteBuffer handle; flip, rotate and scale calls then act on that handle, and getBitmap
 * reads a new Bitmap back from it. bitmapData is the state these instance methods share, and each
 * operation does nothing while it is null. storeBitmap, freeBitmapData and finalize make sure each
 * instance holds at most one handle at a time. nv21ToRgbaNeon and glTexImage2D are static and need
 * no stored handle.
 */
package com.cysavan.android.jni;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class ImageNativeLibrary {
    public enum ScaleMode {NearestNeighbour, BilinearInterpolation};

    /**
     * Handle returned by jniStoreBitmapData; null means nothing is stored. It is reset to null
     * only by freeBitmapData.
     */
    ByteBuffer bitmapData = null;

    public static native void nv21ToRgbaNeon(byte[] src, int srcWidth, int srcHeight, int[] dst, int[] extraBuffer, int lineStrideInPixel, int pixelStride);

    static {
        // The first two libraries are required, so if either is missing, class initialisation
        // fails with UnsatisfiedLinkError. A missing third library is ignored here.
        System.loadLibrary("candy-library");
        System.loadLibrary("yuv2rgb");
        try {
            System.loadLibrary("candy-library-es3");
        } catch (UnsatisfiedLinkError error) {
            // do nothing.
        }
    }

    static public native int glTexImage2D(Bitmap bitmap, int textureID);

    private native ByteBuffer jniStoreBitmapData(Bitmap bitmap);

    private native Bitmap jniGetBitmapFromStoredBitmapData(ByteBuffer data);

    private native void jniFreeBitmapData(ByteBuffer data);

    private native void jniFlipBitmapVertical(ByteBuffer data);

    private native void jniFlipBitmapHorizontal(ByteBuffer data);

    private native void jniRotateBitmapCw90(ByteBuffer data);

    private native void jniRotateBitmapCcw90(ByteBuffer data);

    private native void jniRotateBitmap180(ByteBuffer data);

    private native void jniScaleNNBitmap(ByteBuffer data, int newWidth, int newHeight);

    private native void jniScaleBIBitmap(ByteBuffer data, int newWidth, int newHeight);

    public ImageNativeLibrary(Bitmap bitmap) {
        storeBitmap(bitmap);
    }

    /**
     * Frees any earlier handle before replacing it, so the old native buffer is not left
     * unreleased when a second bitmap is stored.
     */
    public void storeBitmap(Bitmap bitmap) {
        if( bitmapData != null)
            freeBitmapData();

        bitmapData = jniStoreBitmapData(bitmap);
    }

    public Bitmap getBitmap() {
        if( bitmapData == null )
            return null;
        return jniGetBitmapFromStoredBitmapData(bitmapData);
    }

    /**
     * Reads the bitmap first and then frees the buffer, because reading after freeing would return
     * null. Afterwards every operation is a no-op until storeBitmap is called again.
     */
    public Bitmap takeBitmap() {
        Bitmap res = getBitmap();
        freeBitmapData();
        return res;
    }

    public void freeBitmapData() {
        if( bitmapData == null )
            return;
        jniFreeBitmapData(bitmapData);
        bitmapData = null;
    }

    public void flipVertical() {
        if( bitmapData == null )
            return;

        jniFlipBitmapVertical(bitmapData);
    }

    public void flipHorizontal() {
        if( bitmapData == null )
            return;

        jniFlipBitmapHorizontal(bitmapData);
    }

    public void rotateCw90() {
        if( bitmapData == null )
            return;

        jniRotateBitmapCw90(bitmapData);
    }

    public void rotateCcw90() {
        if( bitmapData == null )
            return;

        jniRotateBitmapCcw90(bitmapData);
    }

    public void rotate180() {
        if( bitmapData == null )
            return;

        jniRotateBitmap180(bitmapData);
    }

    /**
     * A null mode throws NullPointerException at the switch. newWidth and newHeight go to native
     * code unchecked.
     */
    public void scale(int newWidth, int newHeight, ScaleMode mode) {
        if( bitmapData == null )
            return;

        switch(mode) {
            case NearestNeighbour:
                jniScaleNNBitmap(bitmapData, newWidth, newHeight);
                break;
            case BilinearInterpolation:
                jniScaleBIBitmap(bitmapData, newWidth, newHeight);
                break;
            default:
                break;
        }
    }

    /**
     * Releases the native buffer if the owner never called freeBitmapData or takeBitmap.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if( bitmapData == null )
            return;

        freeBitmapData();
    }
}
