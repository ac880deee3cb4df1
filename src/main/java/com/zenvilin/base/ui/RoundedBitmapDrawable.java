package com.zenvilin.base.ui;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView.ScaleType;

import com.zenvilin.base.util.AppLog.Logger;

/**
 * A Drawable object that draws a bitmap as if it's made with rounded corners.
 */
public class RoundedBitmapDrawable extends Drawable {

    /**
     * The bitmap is painted only through this shader. CLAMP tiling repeats the edge pixels over
     * any area the matrix leaves uncovered.
     */
    private final BitmapShader shader;

	private final RectF boundsRect = new RectF();
    private final RectF imageRect = new RectF();
    private final RectF bitmapRect = new RectF();
    private final RectF destRect = new RectF();
    private final Paint imagePaint;
    private final Paint borderPaint;
    private final Matrix shaderMatrix = new Matrix();
    
    private float cornerRadius = 0.0f;
    private boolean oval = false;
    private float borderWidth = 0.0f;
    private ColorStateList borderColor = ColorStateList.valueOf(Color.BLACK);
    private final int intrinsicWidth;
    private final int intrinsicHeight;
    private ScaleType scaleType = ScaleType.FIT_XY;

    /**
     * Creates a new RoundedBitmapDrawable with image.
     */
	public RoundedBitmapDrawable(Bitmap bitmap) {
        intrinsicWidth = bitmap.getWidth();
        intrinsicHeight = bitmap.getHeight();
        bitmapRect.set(0, 0, intrinsicWidth, intrinsicHeight);
        shader = new BitmapShader(bitmap, TileMode.CLAMP, TileMode.CLAMP);
        // This is the identity until the first bounds change. After that, updateDrawableMatrix
        // sets the real local matrix.
        shader.setLocalMatrix(shaderMatrix);

        imagePaint = new Paint();
        imagePaint.setStyle(Paint.Style.FILL);
        imagePaint.setAntiAlias(true);
        imagePaint.setShader(shader);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        // This uses the initial state's color. onStateChange keeps it in step afterwards.
        borderPaint.setColor(borderColor.getColorForState(getState(), Color.BLACK));
        borderPaint.setStrokeWidth(borderWidth);
    }
	
	/**
     * Return a RoundedBitmapDrawable from the given drawable.
     */
    public static Drawable wrapDrawable(Drawable drawable) {
        // Null comes back as null. RoundedBitmapDrawable and ColorDrawable are returned unchanged,
        // and a LayerDrawable is modified in place layer by layer. Anything else is rasterized; if
        // that fails, the original is returned after logging.
        if (drawable != null) {
        	if (drawable instanceof RoundedBitmapDrawable) {
        		return drawable;
        	} else if (drawable instanceof ColorDrawable) {
        		return drawable;
        	}
            if (drawable instanceof LayerDrawable) {
                LayerDrawable layers = (LayerDrawable) drawable;
                int count = layers.getNumberOfLayers();
                for (int i = 0; i < count; i++) {
                    Drawable d = layers.getDrawable(i);
                    // Replacement goes by layer id, not by index, so each layer needs a distinct
                    // id to receive its own wrapped child.
                    layers.setDrawableByLayerId(layers.getId(i),
                    		wrapDrawable(d));
                }
                return layers;
            } else {
                Bitmap bitmap = drawableToBitmap(drawable);
                if (bitmap != null) {
                    return new RoundedBitmapDrawable(bitmap);
                } else {
                	Logger.log("Failed to create bitmap from drawable!");
                }
            }
        }
        return drawable;
    }
	
	/**
     * Return a RoundedBitmapDrawable from a given Bitmap, or null if there is no bitmap.
     */
    public static Drawable bitmapToDrawable(Bitmap bitmap) {
        // A null bitmap yields null rather than an empty drawable.
        Drawable drawable = null;
        if (bitmap != null) {
        	drawable = new RoundedBitmapDrawable(bitmap);
        }
        return drawable;
    }
    
    public static Bitmap drawableToBitmap(Drawable drawable) {
    	// The drawable must be non-null. A null skips the instanceof branch and fails at
    	// getIntrinsicWidth.
    	Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }
        
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables without a positive intrinsic size, such as a ColorDrawable reporting -1,
        // produce null.
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        	Canvas canvas = new Canvas(bitmap);
            // This overwrites the drawable's own bounds as a side effect.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Recomputes imageRect (where the bitmap is filled), destRect (the centerline of the border
     * stroke) and shaderMatrix (bitmap pixels into imageRect). It must run again whenever
     * boundsRect, borderWidth or scaleType changes.
     */
    private void updateDrawableMatrix() {
        // Determine drawing size based on actual bounds minus border
        destRect.set(boundsRect);
        // imageRect uses only the bounds' width and height, so these rects are relative to the
        // origin, not to boundsRect.left/top.
        imageRect.set(borderWidth, borderWidth, destRect.width() - borderWidth, destRect.height() - borderWidth);

        switch (scaleType) {
	        case CENTER: { // Center of the image, without scaling.
	        	// Reset destination rectangle
	        	destRect.set(boundsRect);
	            imageRect.set(borderWidth, borderWidth, destRect.width() - borderWidth, destRect.height() - borderWidth);
	            // Reset shader matrix (doesn't need scaling)
	            shaderMatrix.set(null);
	            // Position image in the center (a larger image is cropped)
	            float dx = (int) ((imageRect.width() - intrinsicWidth) * 0.5f + 0.5f);
	            float dy = (int) ((imageRect.height() - intrinsicHeight) * 0.5f + 0.5f);
	            shaderMatrix.setTranslate(dx, dy);
	            break;
	        }
	        case CENTER_CROP: { // Scale the image uniformly to fill the view, cropping the excess
	        	// Reset destination rectangle
	        	destRect.set(boundsRect);
	            imageRect.set(borderWidth, borderWidth, destRect.width() - borderWidth, destRect.height() - borderWidth);
	            // Reset shader matrix
	            shaderMatrix.set(null);
	
	            // Determine scale of image compared to view size
	            float scale = 0.0f;
	            float dx = 0.0f;
	            float dy = 0.0f;
	            // Check whether we need to scale vertical or horizontal
	            if (intrinsicWidth * imageRect.height() > imageRect.width() * intrinsicHeight) {
	                // Scale to fit the height, center horizontally
	            	scale = imageRect.height() / (float) intrinsicHeight;
	                // The test above compares aspect ratios by cross-multiplying instead of
	                // dividing. Example: a 200x100 bitmap in 100x100 gives scale 1 and dx -50.
	                dx = (imageRect.width() - (intrinsicWidth * scale)) * 0.5f;
	            } else {
	                // Scale to fit the width, center vertically
	            	scale = imageRect.width() / (float) intrinsicWidth;
	                dy = (imageRect.height() - (intrinsicHeight * scale)) * 0.5f;
	            }
	
	            float finalScale = scale;
	            // dx is rounded to whole pixels before the border offset is added, so -50 becomes
	            // (int) -49.5 = -49.
	            float xTranslate = (int) (dx + 0.5f) + borderWidth;
	            float yTranslate = (int) (dy + 0.5f) + borderWidth;
	            // Position image in the center (if image is larger, this will crop. If image is smaller, it will scale up).
	            shaderMatrix.setScale(finalScale, finalScale);
	            shaderMatrix.postTranslate(xTranslate, yTranslate);
	            break;
	        }
	        case CENTER_INSIDE: { // Scale the image down uniformly so it fits inside the view; never scale up
	            shaderMatrix.set(null);
	
	            final float scale;
	            // The fit test uses the full bounds, not the border-inset area.
	            if (intrinsicWidth <= boundsRect.width() && intrinsicHeight <= boundsRect.height()) {
	                scale = 1.0f;
	            } else {
	                // Example: 400x200 into 200x200 gives min(0.5, 1.0) = 0.5, a 200x100 image,
	                // and dy (200 - 100) * 0.5 + 0.5 = 50.5, truncated to 50.
	                scale = Math.min(boundsRect.width() / (float) intrinsicWidth, boundsRect.height() / (float) intrinsicHeight);
	            }
	
	            // Position the scaled image in the center
	            final float dx = (int) ((boundsRect.width() - (intrinsicWidth * scale)) * 0.5f + 0.5f);
	            final float dy = (int) ((boundsRect.height() - (intrinsicHeight * scale)) * 0.5f + 0.5f);
	
	            shaderMatrix.setScale(scale, scale);
	            shaderMatrix.postTranslate(dx, dy);
	            // destRect becomes the placed bitmap's rect, so the border is drawn around the
	            // image, not around the bounds.
	            destRect.set(bitmapRect);
	            shaderMatrix.mapRect(destRect);
	            imageRect.set(destRect.left + borderWidth, destRect.top + borderWidth, destRect.right - borderWidth, destRect.bottom - borderWidth);
	            // This replaces the scale and translate above. The image is stretched into the
	            // border-inset rect, so its aspect ratio holds exactly only when borderWidth is 0.
	            shaderMatrix.setRectToRect(bitmapRect, imageRect, ScaleToFit.FILL);
	            break;
	        }
	        case FIT_CENTER: { // Compute a scale that will maintain aspect ratio, but will also ensure that the new scaled bitmap's dimensions will both be equal to, or less than the corresponding dimensions of the destination rectangle.
	        	destRect.set(bitmapRect);
	            // The first pass only finds where the aligned image lands. The matrix is then
	            // rebuilt against the border-inset rect.
	            shaderMatrix.setRectToRect(bitmapRect, boundsRect, ScaleToFit.CENTER);
	            shaderMatrix.mapRect(destRect);
	            imageRect.set(destRect.left + borderWidth, destRect.top + borderWidth, destRect.right - borderWidth, destRect.bottom - borderWidth);
	            shaderMatrix.setRectToRect(bitmapRect, imageRect, ScaleToFit.FILL);
	            break;
	        }
	        case FIT_END: { // Compute a scale that will maintain aspect ratio, but will also ensure that the new scaled bitmap's dimensions will both be equal to, or less than the corresponding dimensions of the destination rectangle
	        	destRect.set(bitmapRect);
	            // This uses the same two-pass placement as FIT_CENTER, aligned to the end.
	            shaderMatrix.setRectToRect(bitmapRect, boundsRect, ScaleToFit.END);
	            shaderMatrix.mapRect(destRect);
	            imageRect.set(destRect.left + borderWidth, destRect.top + borderWidth, destRect.right - borderWidth, destRect.bottom - borderWidth);
	            shaderMatrix.setRectToRect(bitmapRect, imageRect, ScaleToFit.FILL);
	            break;
	        }
	        case FIT_START: { // Compute a scale that will maintain aspect ratio, but will also ensure that the new scaled bitmap's dimensions will both be equal to, or less than the corresponding dimensions of the destination rectangle
	        	destRect.set(bitmapRect);
	            // This uses the same two-pass placement as FIT_CENTER, aligned to the start.
	            shaderMatrix.setRectToRect(bitmapRect, boundsRect, ScaleToFit.START);
	            shaderMatrix.mapRect(destRect);
	            imageRect.set(destRect.left + borderWidth, destRect.top + borderWidth, destRect.right - borderWidth, destRect.bottom - borderWidth);
	            shaderMatrix.setRectToRect(bitmapRect, imageRect, ScaleToFit.FILL);
	            break;
	        }
	        case FIT_XY: // Scale in X and Y independently
	        default: {
		        destRect.set(boundsRect);
		        imageRect.set(borderWidth + 0, borderWidth + 0, destRect.width() - borderWidth, destRect.height() - borderWidth);
		        shaderMatrix.set(null);
	            shaderMatrix.setRectToRect(bitmapRect, imageRect, ScaleToFit.FILL);
	            break;
	        }
        }
        // A stroke is centered on its path, so insetting by half the width keeps the whole border
        // inside the placed rect. A 4 px border insets by 2.
        destRect.inset(borderWidth / 2.0f, borderWidth / 2.0f);
        // The shader picks up matrix changes only when the matrix is set again here.
        shader.setLocalMatrix(shaderMatrix);
    }

    /**
     * Set image scale mode
     */
    public RoundedBitmapDrawable setScaleType(ScaleType scaleType) {
        // Null falls back to the FIT_XY default. The matrix is recomputed only on an actual
        // change.
        if(scaleType == null) {
            scaleType = ScaleType.FIT_XY;
        }
        if(this.scaleType != scaleType) {
            this.scaleType = scaleType;
            updateDrawableMatrix();
        }
        return this;
    }

    /**
     * Set the width of the border of this drawable.
     */
    public RoundedBitmapDrawable setBorderWidth(int width) {
        // Only the stroke width changes here. imageRect and destRect keep the old inset until the
        // next bounds or scale type change.
        borderWidth = width;
        borderPaint.setStrokeWidth(borderWidth);
        return this;
    }

    @Override
    public boolean isStateful() {
        return borderColor.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Unmatched states resolve to transparent here, but to black in the constructor and in
        // setBorderColor.
        int newColor = borderColor.getColorForState(state, 0);
        if (borderPaint.getColor() != newColor) {
            borderPaint.setColor(newColor);
            // Returning true tells the caller a redraw is needed.
            return true;
        } else {
            return super.onStateChange(state);
        }
    }

    /**
     * Set the border color of this drawable.
     */
    public RoundedBitmapDrawable setBorderColor(ColorStateList colors) {
        // Null makes the border transparent rather than restoring the black default.
        borderColor = colors != null ? colors : ColorStateList.valueOf(0);
        borderPaint.setColor(borderColor.getColorForState(getState(), Color.BLACK));
        return this;
    }

    /**
     * Set the corner radius used when drawing the bitmap.
     */
    public RoundedBitmapDrawable setCornerRadius(float radius) {
        // The radius is read only in draw, and it is ignored when oval is set.
        cornerRadius = radius;
        return this;
    }

    /**
     * Set image circle effect.
     */
    public RoundedBitmapDrawable setOval(boolean oval) {
        this.oval = oval;
        return this;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        boundsRect.set(bounds);
        updateDrawableMatrix();
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        // The border is painted first, so the image covers its inner half.
        if (oval) {
            if (borderWidth > 0) {
            	canvas.drawOval(destRect, borderPaint);
            	canvas.drawOval(imageRect, imagePaint);
            } else {
            	canvas.drawOval(imageRect, imagePaint);
            }
        } else {
            if (borderWidth > 0) {
            	canvas.drawRoundRect(destRect, cornerRadius, cornerRadius, borderPaint);
            	// Inner corners shrink by the border width to follow the stroke, never below 0.
            	// Example: radius 10 with border 4 gives 6.
            	canvas.drawRoundRect(imageRect, Math.max(cornerRadius - borderWidth, 0), Math.max(cornerRadius - borderWidth, 0), imagePaint);
            } else {
            	canvas.drawRoundRect(imageRect, cornerRadius, cornerRadius, imagePaint);
            }
        }
    }

    @Override
    public int getOpacity() {
        // Rounded corners and the oval leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    	// Alpha, color filter, dither and filtering apply to the image paint only, never to the
    	// border.
    	imagePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    	imagePaint.setColorFilter(cf);
        invalidateSelf();
    }

	@Override
	public void setDither(boolean dither) {
        imagePaint.setDither(dither);
        invalidateSelf();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        imagePaint.setFilterBitmap(filter);
        invalidateSelf();
    }
    
}
