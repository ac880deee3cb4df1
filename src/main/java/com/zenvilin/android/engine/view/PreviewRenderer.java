/*
 * Renders a single bitmap as an OpenGL ES 2.0 texture through a Shader, fitted to the surface with
 * its aspect ratio kept. setImageBitmap uploads the texture and computes vertex and texture
 * coordinates. The GLSurfaceView callbacks then prepare the shader once per created surface, keep
 * the coordinates in step with the surface size and draw the quad each frame. Rotation and flips
 * set by the setters reach the buffers only when updateVertices next runs. The GL calls here,
 * including those in setImageBitmap and deleteTexture, need a current GL context.
 */
package com.zenvilin.android.engine.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.base.gl.TextureCoords;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.AppLog.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PreviewRenderer implements GLSurfaceView.Renderer {

    private Shader processor;
    /**
     * Full quad in clip space, ordered left bottom, right bottom, left top, right top to match the
     * labels in updateVertices.
     */
    private final float vertexCoords[] = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f }; 
    private int textureId = -1;
    private int imageWidth, imageHeight;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipHorizontal = false;
    private boolean flipVertical = false;
    /**
     * Set when a surface is created with a processor present; the next frame prepares the
     * processor and clears it.
     */
    private boolean needsSetup;
    private int surfaceWidth, surfaceHeight;
    /**
     * False until a texture has been uploaded; onDrawFrame draws nothing while it is false.
     */
    private boolean hasTexture;
    
    /**
     * Fits the image inside the surface by shrinking the quad along one axis, with surface sides
     * swapped for 90 or 270 degree rotation. k is the larger scale, so one ratio is about 1 and
     * the other at least 1. Dividing x by heightRatio and y by widthRatio shrinks the overflowing
     * axis. Example: surface 1080x1920, image 2000x1000: k = 1.92, scaled 3840x1920, widthRatio
     * about 3.56, heightRatio 1, so x stays at ±1 and y becomes ±0.28125, a 1080x540 picture.
     */
    private void updateVertices() {
        float vertexTransX = 1.0f;
        float vertexTransY = 1.0f;
        float transWidth = surfaceWidth;
    	float transHeight = surfaceHeight;
        
        if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
        	transWidth = surfaceHeight;
        	transHeight = surfaceWidth;        	
        }

        float k = Math.max(transWidth / imageWidth, transHeight / imageHeight);
        int scaledWidth = Math.round((float) imageWidth * k);
        int scaledHeight = Math.round((float) imageHeight * k);

        float widthRatio = (float) scaledWidth / transWidth;
        float heightRatio = (float) scaledHeight / transHeight;
        
        vertexTransX = vertexTransX * heightRatio;
        vertexTransY = vertexTransY * widthRatio;
        Logger.debug("  " + scaledWidth + " x " + scaledHeight + "   " + widthRatio + " x " + heightRatio);
        
        // The texture coordinates come from the current rotation and flip state, so a changed
        // rotation applies only after this method runs again.
        float textureCoords[] = TextureCoords.getCoords(rotation, flipHorizontal, flipVertical);
        
        float[] ve = new float[8];
        
        ve[0] = vertexCoords[0] / vertexTransX;// left bottom
        ve[1] = vertexCoords[1] / vertexTransY;
        ve[2] = vertexCoords[2] / vertexTransX;// right bottom
        ve[3] = vertexCoords[3] / vertexTransY;
        ve[4] = vertexCoords[4] / vertexTransX;// left top
        ve[5] = vertexCoords[5] / vertexTransY;
        ve[6] = vertexCoords[6] / vertexTransX;// right top
        ve[7] = vertexCoords[7] / vertexTransY;

        // Both buffers are rewritten in place and rewound to position 0 so the shader reads them
        // from the start.
        vertexBuffer.clear();
        vertexBuffer.put(ve).position(0);
        textureBuffer.clear();
        textureBuffer.put(textureCoords).position(0);
    }
    
    /**
     * Only the vertex buffer gets initial data. The texture buffer stays empty until
     * updateVertices fills it, and nothing is drawn before setImageBitmap has set hasTexture and
     * filled it.
     */
    public PreviewRenderer(Shader processor) {
    	this.processor = processor;
        vertexBuffer = ByteBuffer.
                allocateDirect(vertexCoords.length * 4).
                order(ByteOrder.nativeOrder()).
                asFloatBuffer();
        vertexBuffer.put(vertexCoords).position(0);
        textureBuffer = ByteBuffer.
                allocateDirect(TextureCoords.COORDS.length * 4).
                order(ByteOrder.nativeOrder()).
                asFloatBuffer();
        
    }
    
    /**
     * Resets textureId and hasTexture so frames draw nothing until a new bitmap is uploaded.
     */
    public void deleteTexture() {
        int[] textures = new int[1];
        textures[0] = textureId;
        GLES20.glDeleteTextures(1, textures, 0);
        textureId = -1;
        hasTexture = false;
    }

    public void release() {
        deleteTexture();
    }

    /**
     * Replaces the current texture with the bitmap. A null or recycled bitmap is ignored and
     * leaves the existing texture in place.
     */
    public void setImageBitmap(Bitmap bitmap, boolean recycle) {

        if (bitmap == null || bitmap.isRecycled()) {
            Logger.debug("setImageBitmap error : " + (bitmap == null) + " "
                    + (bitmap == null || bitmap.isRecycled()));
            return;
        }
        Logger.trace("trace crash setImageBitmap0");
        int[] textures = new int[1];
        textures[0] = textureId;
        GLES20.glDeleteTextures(1, textures, 0);
        textureId = -1;
        hasTexture = false;

        Bitmap paddedBitmap = null;

        Logger.debug("setImageBitmap start resizeBitmap jni : " + (bitmap.getWidth() % 2 == 1));
        Logger.trace("trace crash setImageBitmap1");
        // Odd widths are padded by one pixel before uploading
        if (bitmap.getWidth() % 2 == 1) {
            Paint paint = new Paint();
            paint.setDither(false);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            // The copy is one column wider and starts fully transparent, so for a 641-wide bitmap
            // the upload is 642 wide with a transparent right column.
            paddedBitmap = Bitmap.createBitmap(bitmap.getWidth() + 1, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(paddedBitmap);
            c.drawARGB(0, 0, 0, 0);
            c.drawBitmap(bitmap, 0f, 0f, paint);
        }

        Logger.trace("trace crash setImageBitmap2");
        hasTexture = true;
        // The upload reads the padded copy when there is one, and the returned id becomes the
        // texture drawn each frame.
        textureId = ImageNativeLibrary.glTexImage2D(paddedBitmap != null? paddedBitmap : bitmap, -1);
        Logger.debug("setImageBitmap start resizeBitmap jni end : " + (bitmap.getWidth() % 2 == 1));

        Logger.trace("trace crash setImageBitmap3");
        // Only the temporary padded copy is recycled; the caller's bitmap is left as it is.
        if (paddedBitmap != null && !paddedBitmap.isRecycled()) {
            paddedBitmap.recycle();
            MemoryLogger.logMemory();
        }


        // The sizes come from the unpadded bitmap, so the fit in updateVertices uses the original
        // aspect ratio.
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();

        Logger.trace("trace crash setImageBitmap4");
        updateVertices();
        Logger.trace("trace crash setImageBitmap5");

    }

    /**
     * Stores the rotation only; the buffers change at the next setImageBitmap or surface size
     * change.
     */
    public void setRotation(final Rotation rotation) {
        this.rotation = rotation;
    }

    public void setRotationAndFlip(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        setRotation(rotation);
    }

    @SuppressLint("WrongCall")
    @Override
    public void onDrawFrame(GL10 gl) {
        // Preparing on the first frame runs the processor setup on the GL thread after the surface
        // exists, then sizes it right away.
        if (needsSetup) {
        	if (processor != null) {
        		processor.prepareAll();
        		processor.onSizeChanged(surfaceWidth, surfaceHeight);
        	}
            needsSetup = false;
        }

        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (hasTexture && processor != null) {
            processor.drawStepsWithBuffersAndFrame(textureId, null, vertexBuffer, textureBuffer);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    	surfaceWidth = width;
        surfaceHeight = height;
        Logger.debug("onSurfaceChanged width : " + width + " height : " + height);
        if (imageWidth > 0 && imageHeight > 0) {
            updateVertices();
        }
        // While setup is pending the resize is left to onDrawFrame, which sizes the processor just
        // after preparing it.
        if (processor != null && !needsSetup) {
            processor.onSizeChanged(width, height);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A created surface comes with a new GL context, so the processor is prepared again on the
        // next frame.
        if (processor != null) {
            needsSetup = true;
        }
        
        Logger.debug("onSurfaceCreated ");
    }
}
