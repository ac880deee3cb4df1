/*
 * A GL texture view that draws one bitmap through an ImageRenderer2 with a shader, rotation,
 * flips, scale type and output size. The constructor sets up EGL and installs the renderer. The
 * setters pass their values to the renderer and call requestRender so the frame is drawn again.
 * The image field only tracks the current bitmap so it can be recycled: resetImage, setScaleType
 * and release recycle it, while resetImage2 only drops the reference. Shader swaps and the final
 * teardown run on the GL thread through queueEvent.
 */
package com.zenvilin.android.engine.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.zenvilin.android.engine.base.ogles.GLTextureView;
import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.gl.ConfigChooser;
import com.zenvilin.android.engine.gl.ContextFactory;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.base.util.WeakHandler;
import com.zenvilin.base.util.AppLog.Logger;

/*
* Before using this UI class, the image must be inserted externally
*
* */
public class GLTextureBase extends GLTextureView implements PreviewView {

    /**
     * Set by the setImage methods; cleared, and on some paths recycled, when the image is reset or
     * the view is released.
     */
    protected Bitmap image;
    protected ImageRenderer2 renderer;

    /**
     * Also pushed into the renderer by setHandler; release sends message 5863 to it before
     * clearing it.
     */
    protected WeakHandler handler;

    public GLTextureBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupEgl();
    }

    @SuppressLint("NewApi")
    private void setupEgl() {
        // The config chooser, context factory and GLES version 2 are set before createRenderer
        // installs the renderer.
        setEGLConfigChooser(new ConfigChooser(false));
        setEGLContextFactory(new ContextFactory());
        setEGLContextClientVersion(2);
        createRenderer();
    }

    public void resetImage2(){
        // Drops the reference without recycling, unlike resetImage, so a caller that still holds
        // the bitmap can keep using it.
        image = null;
        renderer.releaseTexture();
        requestRender();
    }

    protected void createRenderer(){
        // Called from the constructor, so an overriding subclass runs before its own field
        // initializers have run.
        renderer = new ImageRenderer2(null, this);
        setRenderer(renderer);
        setRenderMode(0);
    }

    public void recycleImage() {
        // The reference is nulled only when this call recycles the bitmap; a bitmap that is
        // already recycled stays referenced.
        if (image != null && !image.isRecycled()) {
            image.recycle();
            image = null;
        }
    }

    public void setBackgroundColor(float r, float g, float b) {
        renderer.setClearColor(r, g, b);
    }

    @Override
    public boolean isFlipVertical(){
        return renderer.isFlipVertical();
    }

    @Override
    public void setImageWithParams(Bitmap bitmap, WeakHandler handler, Shader filter,
                                   Rotation rotation, boolean flipHorizontal, boolean flipVertical){

        // A null filter leaves both the image and the renderer unchanged, and is only logged.
        if (filter == null) {
            Logger.log("setImageAllParam error : filter is null");
            return;
        }

        this.image = bitmap;
        renderer.loadBitmap(bitmap, false, handler, filter, rotation, flipHorizontal, flipVertical);
        requestRender();
    }


    @Override
    public void requestRender() {
        super.requestRender();
    }

    @Override
    public int getFinalHeight(){ return renderer.getOutputHeight(); }

    @Override
    public int getFinalWidth(){ return renderer.getOutputWidth(); }

    @Override
    public Rotation getIRotation(){ return renderer.getRotation(); }

    public Bitmap getImage() {
        return image;
    }

    @Override
    public com.zenvilin.android.engine.filter.Shader getShader(){
        if(renderer == null){
            return null;
        }else {
            return renderer.getOutputFilter();
        }
    }

    @Override
    public void setImageWithShader(Bitmap bitmap, Shader shader) {
        if (shader == null) {
            Logger.log("setImageAllParam error : filter is null");
            return;
        }
        this.image = bitmap;
        // No handler, rotation or flips are passed here, unlike in setImageWithParams.
        renderer.loadBitmap(bitmap, false, null, shader, null, false, false);
        requestRender();
    }

    @Override
    public boolean isFlipHorizontal(){
        return renderer.isFlipHorizontal();
    }

    @Override
    public void setOrientation(Rotation rotation, boolean flipHorizontal, boolean flipVertical){
        renderer.setRotationAndFlip(rotation, flipHorizontal, flipVertical);
    }

    @Override
    public void resetImage(){
        renderer.releaseTexture();
        // The texture is released before the bitmap is recycled.
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
        requestRender();
    }

    /**
     * The renderer is destroyed on the GL thread, where its GL objects live, and the bitmap is
     * recycled there after it, so work already queued never sees a recycled bitmap.
     */
    @Override
    public void release() {
        // Captured and cleared on the caller's thread, so later calls see no image while the
        // queued recycle is still pending.
        final Bitmap toRecycle = image;
        image = null;
        queueEvent(new Runnable() {
            @Override public void run() {
                if(renderer != null){
                    renderer.release();
                }
                if (toRecycle != null && !toRecycle.isRecycled()) {
                    toRecycle.recycle();
                }
            }
        });
        // The message goes to the current handler before setHandler(null) detaches it from both
        // this view and the renderer.
        if (handler != null) {
            handler.sendEmptyMessage(5863);
        }
        setHandler(null);
    }

    public void setFinalHeight(int finalHeight){ renderer.setOutputHeight(finalHeight); }

    public void setFinalWidth(int finalWidth){ renderer.setOutputWidth(finalWidth); }

    public void setHandler(WeakHandler handler){
        this.handler = handler;
        if(renderer != null) {
            renderer.setHandler(handler);
        }
    }

    @Override
    public void setImage(final Bitmap bitmap){
        this.image = bitmap;
        // Loads through setImageBitmap without changing the shader or the handler.
        renderer.setImageBitmap(bitmap, false, null);
        requestRender();
    }

    @Override
    public void setRotation(final Rotation rotation) {
        renderer.setRotation(rotation);
    }

    public void setScaleType(ScaleType scaleType){
        renderer.setScaleType(scaleType);
        // Changing the scale type through this method discards and recycles the current image, so
        // a new one must be set afterwards; setScaleTypeOnly keeps the image.
        renderer.releaseTexture();
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
        requestRender();
    }

    public void setScaleTypeOnly(ScaleType scaleType){
        renderer.setScaleType(scaleType);
    }

    @Override
    public void setShader(final Shader shader){
        if (shader == null) {
            Logger.log("setShader error : shader is null");
            return;
        }
        // The filter swap and the redraw run on the GL thread, after any work already queued
        // there.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setOutputFilter(shader);
                requestRender();
            }
        });
    }

    @Override
    public WeakHandler getHandler() {
        return handler;
    }

    public enum  ScaleType{
        CENTER_INSIDE, CENTER_CROP
    }
}
