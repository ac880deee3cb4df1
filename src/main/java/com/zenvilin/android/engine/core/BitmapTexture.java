package com.zenvilin.android.engine.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import com.cysavan.android.jni.ImageNativeLibrary;

/**
 * A GL texture made from a bitmap. The upload happens on the GL thread, in prepare or at the first
 * bind; the bitmap stays the caller's.
 */
public class BitmapTexture implements Renderer {
    private final Bitmap bitmap;
    private boolean flipped;
    private int textureId = -1;

    /**
     * @param flipped upload the bitmap upside down, as an offscreen pass reads it
     */
    public BitmapTexture(Bitmap bitmap, boolean flipped) {
        this.bitmap = bitmap;
        this.flipped = flipped;
    }

    /**
     * For passes drawn offscreen, whose output is read back bottom row first.
     */
    public void setOffscreen() {
        flipped = true;
    }

    @Override
    public void prepare() {
        // The bitmap is uploaded only once. A null or recycled bitmap leaves the id at -1.
        if (textureId != -1 || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        Bitmap source = bitmap;
        if (flipped) {
            Matrix matrix = new Matrix();
            // A y scale of -1 mirrors the rows, so the last row is uploaded first.
            matrix.postScale(1f, -1f);
            // The flip is drawn into a copy, so the caller's bitmap is never changed.
            source = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }
        textureId = ImageNativeLibrary.glTexImage2D(source, -1);
        // Only the flipped copy is recycled. The caller's bitmap is left alone.
        if (source != bitmap) {
            source.recycle();
        }
    }

    public void bind() {
        prepare();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
    }

    @Override
    public int getTextureId() {
        return textureId;
    }

    public boolean isReleased() {
        return textureId == -1;
    }

    @Override
    public void release() {
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            // The id goes back to -1, so the next prepare or bind uploads the bitmap again.
            textureId = -1;
        }
    }
}
