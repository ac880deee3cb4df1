/*
 * Gives Java access to native image effects in a library that ReLinker loads when an instance is
 * constructed. storeBitmap hands a bitmap to native code and keeps the returned ByteBuffer in a
 * static field, so every JPBeauty instance shares one stored image. initBulgeEye and
 * initDarkCircle need that stored image; without it they only log an error. computeBulgeEye and
 * isSkin do nothing while no image is stored. Each effect has its own uninit call, and uninitAll
 * releases the skin-smooth and bulge-eye state as well as the buffer.
 */
package com.cysavan.android.jni;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.getkeepsafe.relinker.ReLinker;

import java.nio.ByteBuffer;

public class JPBeauty {
	/**
	 * Static, so storing or freeing the image through one instance changes it for all others.
	 */
	private static ByteBuffer bitmapData = null;
	private Handler handler = null;
	/**
	 * ReLinker's log messages go to Log.i under the tag LoadLibrary, and loadListener receives the
	 * load result. Any native method called before a successful load fails with
	 * UnsatisfiedLinkError.
	 */
	public JPBeauty(Context ctx, ReLinker.LoadListener loadListener) {
		ReLinker.log(new ReLinker.Logger() {
			@Override public void log(String message) {
				Log.i("LoadLibrary", message);
			}
		}).loadLibrary(ctx, "JPBeauty", "1.0", loadListener);
	}
	
	private native Bitmap jniRemoveBlemish(Bitmap bitmap, int detectRadius, int aperture, int smoothRadius, int smoothValue);
	private native void jniUninitBlemish();
	
	private native boolean jniIsSkin(int r, int g, int b);
	private native void jniUninitSkinSmooth();
	
	private native void jniInitDarkCircle(ByteBuffer data);
	private native void jniUninitDarkCircle();

	private native void jniInitBulgeEye(ByteBuffer data);
	private native void jniComputeBulgeEye(int x, int y, double ps, int bulgeType);

	private native void jniUninitBulgeEye();

	private native ByteBuffer jniStoreBitmapData(Bitmap bitmap);
	private native Bitmap jniGetBitmapFromStoredBitmapData(ByteBuffer data);
    private native void jniFreeBitmapData(ByteBuffer data);

    /**
     * Returns false without any native call when no image is stored.
     */
    public boolean isSkin(int x, int y, int bulgeType) {
        if( bitmapData == null ) return false;

        boolean res = jniIsSkin(x, y, bulgeType);
        if (handler != null)
			handler.sendEmptyMessage(0);
		return res;
    }

    public void computeBulgeEye(int x, int y, double ps, int bulgeType) {
        if( bitmapData == null ) return;

        jniComputeBulgeEye(x, y, ps, bulgeType);
        if (handler != null)
			handler.sendEmptyMessage(0);
    }

    public void freeBitmap() {
        if( bitmapData == null ) return;

        jniFreeBitmapData(bitmapData);
        bitmapData = null;
    }

    /**
     * Frees the previous buffer before replacing it. When recycle is true, the source Bitmap is
     * recycled after jniStoreBitmapData returns, so the caller must not draw or read it
     * afterwards.
     */
    public void storeBitmap(Bitmap bitmap, boolean recycle) {
        if(bitmapData != null)
            freeBitmap();

        bitmapData = jniStoreBitmapData(bitmap);
        if (recycle)
			bitmap.recycle();
    }

    public Bitmap getBitmap() {
        if( bitmapData == null )
            return null;
        return jniGetBitmapFromStoredBitmapData(bitmapData);
    }
    
    /**
     * Must come after storeBitmap; otherwise it logs and returns without initialising.
     */
    public void initBulgeEye() {
    	if (bitmapData == null){
    		Log.e("JPBeauty","please storeBitmap first!!");
    		return;
    	}
		jniInitBulgeEye(bitmapData);
    }
    
    public void uninitSkinSmooth(){
		jniUninitSkinSmooth();
    }
    
    public void uninitBulgeEye(){
    	jniUninitBulgeEye();
    }
	
	/**
	 * Works on the bitmap passed in, not on the stored buffer. A null or already recycled input is
	 * returned unchanged and never reaches native code.
	 */
	public Bitmap removeBlemish(Bitmap bitmap, int detectRadius, int aperture, int smoothRadius, int smoothValue){
		if (null == bitmap || bitmap.isRecycled())
			return bitmap;
		bitmap = jniRemoveBlemish(bitmap,detectRadius, aperture, smoothRadius, smoothValue);
		if(handler != null)
			handler.sendEmptyMessage(0);
		return bitmap;
	}
	
    public void initDarkCircle() {
    	if (bitmapData == null){
    		Log.e("JPBeauty","please storeBitmap first!!");
    		return;
    	}
		jniInitDarkCircle(bitmapData);
	}
    
    public void uninitDarkCircle() {
		jniUninitDarkCircle();
	}

	public void uninitBlemish() {
		jniUninitBlemish();
	}
    
    /**
     * Does nothing when no image is stored. Dark-circle and blemish state are not released here;
     * they need their own uninit calls.
     */
    public void uninitAll (){
    	if (bitmapData == null)
    		return;
    	uninitSkinSmooth();
    	uninitBulgeEye();
    	freeBitmap();
    }

}
