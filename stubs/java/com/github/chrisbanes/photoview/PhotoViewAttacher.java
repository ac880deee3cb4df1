package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Stands for PhotoView 2.x's PhotoViewAttacher (com.github.chrisbanes:PhotoView, served by no
 * registry this build reads), with the members this project calls: pinch zoom (1x to 3x), drag,
 * double-tap zoom and photo taps on an ImageView, shown through its image matrix. The photo is fitted
 * into the view again whenever the view or the drawable changes size.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    /**
     * Minimum, middle and maximum zoom are fixed here, with no setters, unlike PhotoView, whose
     * setMinimumScale, setMediumScale and setMaximumScale change them.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 1.75f;
    private static final float MAX_SCALE = 3f;

    private final ImageView imageView;
    /** Fits the drawable into the view. */
    private final Matrix baseMatrix = new Matrix();
    /** The user's zoom and pan on top of the fit. */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private OnPhotoTapListener photoTapListener;
    private int fittedWidth = -1, fittedHeight = -1, fittedDrawableWidth = -1, fittedDrawableHeight = -1;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                float scale = getScale();
                float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
                factor = target / scale;
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        // This gesture listener has no onFling, so a quick swipe stops where the finger lifts.
        // PhotoView keeps panning with a fling after the drag.
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                // At an edge of the photo the parent (a pager) may take the drag.
                RectF rect = getDisplayRect();
                ViewParent parent = imageView.getParent();
                if (rect != null && parent != null) {
                    boolean atEdge = rect.width() <= viewWidth()
                            || (distanceX < 0 && rect.left >= 0) || (distanceX > 0 && rect.right <= viewWidth());
                    parent.requestDisallowInterceptTouchEvent(!atEdge);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                if (photoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                    photoTapListener.onPhotoTap(imageView, (e.getX() - rect.left) / rect.width(),
                            (e.getY() - rect.top) / rect.height());
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                float target = scale < MID_SCALE ? MID_SCALE : scale < MAX_SCALE ? MAX_SCALE : MIN_SCALE;
                // The double-tap zoom jumps to the next level at once, where PhotoView animates
                // it.
                suppMatrix.postScale(target / scale, target / scale, e.getX(), e.getY());
                applyMatrix();
                return true;
            }
        });
        update();
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        update();
    }

    /**
     * Fits the drawable into the view again and drops the zoom and pan.
     */
    public void update() {
        fitDrawable();
        suppMatrix.reset();
        applyMatrix();
    }

    /**
     * The zoom on top of the fit: 1 when the photo is just fitted.
     */
    public float getScale() {
        suppMatrix.getValues(values);
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X]
                + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    /**
     * Zooms to the scale around the view's centre.
     */
    public void setScale(float scale) {
        // No range check is made here, so any scale is taken. PhotoView throws
        // IllegalArgumentException for a scale outside its minimum to maximum range.
        suppMatrix.setScale(scale, scale, viewWidth() / 2f, viewHeight() / 2f);
        applyMatrix();
    }

    public void getDisplayMatrix(Matrix matrix) {
        refitIfResized();
        matrix.set(drawMatrix);
    }

    /**
     * Where the photo is drawn in the view, or null without a drawable.
     */
    public RectF getDisplayRect() {
        refitIfResized();
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(displayRect);
        return displayRect;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (imageView.getDrawable() == null) {
            return false;
        }
        refitIfResized();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && v.getParent() != null) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
        }
        boolean handled = scaleDetector.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event) || handled;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        refitIfResized();
    }

    private int viewWidth() {
        return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
    }

    private int viewHeight() {
        return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
    }

    private void refitIfResized() {
        Drawable drawable = imageView.getDrawable();
        int dw = drawable == null ? -1 : drawable.getIntrinsicWidth();
        int dh = drawable == null ? -1 : drawable.getIntrinsicHeight();
        if (viewWidth() != fittedWidth || viewHeight() != fittedHeight || dw != fittedDrawableWidth || dh != fittedDrawableHeight) {
            update();
        }
    }

    private void fitDrawable() {
        Drawable drawable = imageView.getDrawable();
        fittedWidth = viewWidth();
        fittedHeight = viewHeight();
        fittedDrawableWidth = drawable == null ? -1 : drawable.getIntrinsicWidth();
        fittedDrawableHeight = drawable == null ? -1 : drawable.getIntrinsicHeight();
        baseMatrix.reset();
        if (drawable == null || fittedWidth <= 0 || fittedHeight <= 0 || fittedDrawableWidth <= 0 || fittedDrawableHeight <= 0) {
            return;
        }
        Matrix.ScaleToFit fit;
        switch (scaleType) {
            case FIT_START: fit = Matrix.ScaleToFit.START; break;
            case FIT_END: fit = Matrix.ScaleToFit.END; break;
            case FIT_XY: fit = Matrix.ScaleToFit.FILL; break;
            // CENTER, CENTER_CROP, CENTER_INSIDE and MATRIX all get a centred fit in this stub.
            // PhotoView crops to fill for CENTER_CROP, and its setScaleType throws
            // IllegalStateException for MATRIX.
            default: fit = Matrix.ScaleToFit.CENTER; break;
        }
        baseMatrix.setRectToRect(new RectF(0, 0, fittedDrawableWidth, fittedDrawableHeight),
                new RectF(0, 0, fittedWidth, fittedHeight), fit);
    }

    /**
     * Keeps the photo on screen (centred along an axis where it is smaller than the view), then
     * shows base x zoom in the ImageView.
     */
    private void applyMatrix() {
        Drawable drawable = imageView.getDrawable();
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float dx = bound(rect.left, rect.right, viewWidth());
            float dy = bound(rect.top, rect.bottom, viewHeight());
            suppMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        imageView.setImageMatrix(drawMatrix);
    }

    private static float bound(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
