/*
 * Draws a magnifier window: a square of side 2 * viewportRadius showing the part of the bitmap
 * around centerPoint, enlarged by scale. Overlays can include a warp mesh, a brush path, touch and
 * move circles, a thumbnail and per-tool manual images. Callers push state through the setters and
 * onDraw renders it; nothing is drawn until layoutWidth is nonzero and a live bitmap is set.
 * fadeIn and fadeOut animate one alpha shared by the paints, the background and the thumbnail.
 * checkNearEdge decides whether the window is shifted sideways by mirrorWidth.
 */
package com.zenvilin.album.camera.edit.beauty;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.ui.BulgeEyeView;
import com.zenvilin.album.camera.ui.NoseLiftView;
import com.zenvilin.album.camera.ui.PelvisView;
import com.zenvilin.album.camera.ui.SmileView;
import com.zenvilin.album.camera.ui.WaistView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;

public class MinimapView extends View {
    /**
     * The mask paint's own stroke width, put back after onDraw temporarily divides it by scale.
     */
    private float maskStrokeWidth;
    private float pathStrokeWidth;
    /**
     * Half the window side in view pixels; the source region shown around the center has half-size
     * viewportRadius / scale.
     */
    private float viewportRadius;
    private Paint borderPaint;
    private Paint bitmapPaint;
    private float[] meshVerts;
    private Paint meshPaint;
    private int thumbnailRadius;
    private Drawable thumbnailDrawable;
    private Path overlayPath;
    private Paint pathPaint;
    private ValueAnimator fadeAnimator;
    private boolean animateAlpha;
    private View anchorView;
    private Paint maskPaint;
    private float bubbleSize;
    private float scale = 1f;
    private Rect clipRect;
    /**
     * Mesh columns and rows for drawBitmapMesh, which reads (meshWidth + 1) * (meshHeight + 1) * 2
     * floats from meshVerts.
     */
    private int meshWidth;
    private int meshHeight;
    /**
     * Starts at 0, so the background and thumbnail stay invisible until a fade or setPaintAlpha
     * raises it.
     */
    private int paintAlpha;
    private Bitmap baseBitmap;
    private Paint pointPaint;
    private boolean nearEdge;
    /**
     * Horizontal offset used instead of the default placement while nearEdge is true.
     */
    private int mirrorWidth;
    private PointF touchPoint;
    /**
     * Bounds used to clamp the magnified region so it stays inside the image area.
     */
    private int layoutWidth;
    private int layoutHeight;
    private Bitmap bitmap;
    private WaistView.ManualImg waistManualImg;
    private BulgeEyeView.EyeManualImg eyeManualImg;
    private NoseLiftView.NoseManualImg noseManualImg;
    private PelvisView.ManualImg pelvisManualImg;
    private SmileView.ManualImg smileManualImg;
    private PhotoViewAttacher photoAttacher;
    private PointF centerPoint;
    private PointF movePoint;

    public MinimapView(Context context, int width, int mirrorWidth) {
        super(context);
        initPaints(context);
        setLayoutWidth(width);
        this.mirrorWidth = mirrorWidth;
    }


    /**
     * Leaves layoutWidth at 0, so onDraw draws nothing until setLayoutWidth is called.
     */
    public MinimapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        DisplayHelper displayHelper = LayoutHelper.getInstance2(context);
        // Border paint for the minimap bounds
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(displayHelper.convertDpIntToPx(5));
        // A quarter of HtmlHelper.cachedPoint.x, read once when the paints are made.
        viewportRadius = HtmlHelper.cachedPoint.x / 4;
        bubbleSize = displayHelper.convertDpIntToPx(10);
        bitmapPaint = new Paint();
    }

    /**
     * With centerPoint and clipRect cleared, a later onDraw draws nothing even if a bitmap is
     * still set.
     */
    public void recycle() {
        borderPaint = null;
        meshPaint = null;
        bitmapPaint = null;
        centerPoint = null;
        movePoint = null;
        clipRect = null;
        thumbnailDrawable = null;
        fadeAnimator = null;
    }

    /**
     * Zero in either coordinate counts as not near; for example, with viewportRadius 270, the
     * values w = 300 and h = 400 are both under 540, so nearEdge becomes true.
     */
    public void checkNearEdge (float w, float h) {
        if (w == 0 || h == 0) {
            nearEdge = false;
            return;
        }
        nearEdge = (w < viewportRadius * 2 && h < viewportRadius * 2);
    }

    /**
     * Overwrites bubbleSize, which the mask and move circles also use.
     */
    public void setTouchCircle(PointF bodyPoint, int bubbleSize, Paint paint) {
        touchPoint = bodyPoint;
        this.bubbleSize = bubbleSize;
        this.pointPaint = paint;
    }

    /**
     * Copies the drawable only on the first call, so later thumbnails are ignored, while the
     * radius is updated on every call.
     */
    public void setThumbnail (Drawable thumbnail, int width) {
        if (thumbnailDrawable == null) {
            thumbnailDrawable = thumbnail.getConstantState().newDrawable();
        }
        this.thumbnailRadius = width / 2;
    }

    public void setLayoutSize(int width, int height) {
        layoutWidth = width;
        layoutHeight = height;
    }

    /**
     * The paint is copied only once; paints passed on later calls are ignored.
     */
    public void setMesh (float[] meshVerts, int meshWidth, int meshHeight, Paint paint) {
        this.meshVerts = meshVerts;
        this.meshWidth = meshWidth;
        this.meshHeight = meshHeight;
        if (meshPaint == null) {
            meshPaint = new Paint(paint);
        }

    }

    public void setPath (Path path, Paint paint, float strokeWidth) {
        this.overlayPath = path;
        this.pathPaint = paint;
        this.pathStrokeWidth = strokeWidth;
    }

    /**
     * Reuses the existing PointF, so after setPoint this writes into the caller's object.
     */
    public void setCenter (float pointX, float pointY) {
        if (centerPoint != null) {
            centerPoint.set(pointX, pointY);
        }
        else {
            centerPoint = new PointF(pointX, pointY);
        }
    }

    public void setMovePoint (float pointX, float pointY) {
        movePoint = new PointF(pointX, pointY);
    }

    /**
     * A single-value int animator starts from 0, so the thumbnail grows from nothing to its
     * current radius over 200 ms, redrawing on each frame.
     */
    public void animateThumbnailRadius () {
        ValueAnimator animator = ValueAnimator.ofInt(thumbnailRadius);
        animator.setDuration(200);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.removeAllUpdateListeners();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int postScale = (int) valueAnimator.getAnimatedValue();

                thumbnailRadius = postScale;
                invalidate();
            }
        });
        animator.start();
    }

    public void fadeInAnchored (View anchor) {
        fadeIn(anchor, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (layoutWidth == 0 || bitmap == null || bitmap.isRecycled()) {
            return;
        }

        if (clipRect != null) {
            canvas.drawRect(clipRect, borderPaint);
        }

        if (centerPoint != null) {
            canvas.save();
            // Keeps the source square inside the layout; for example, with viewportRadius 270 and
            // scale 2, halfSize is 135, so x = 100 clamps to 135 and, with layoutWidth 1080, x =
            // 1000 clamps to 945.
            float halfSize = viewportRadius / scale;

            //bound check
            float w = centerPoint.x;
            w = (w - halfSize < 0) ? halfSize : (w + halfSize > layoutWidth) ? layoutWidth - halfSize : w;
            float h = centerPoint.y;
            h = (h - halfSize < 0) ? halfSize : (h + halfSize > layoutHeight) ? layoutHeight - halfSize : h;

            // Moves the clamped center to viewportRadius across and down, so the window starts at
            // the top-left; near the edge it starts at mirrorWidth - 2 * viewportRadius instead.
            if (nearEdge) {
                canvas.translate(mirrorWidth - w - viewportRadius, -h + viewportRadius);
            }
            else {
                canvas.translate(-w + viewportRadius, -h + viewportRadius);
            }

            // Save the state of the canvas
            canvas.save();

            // Clip to the viewport
            canvas.clipRect(w - viewportRadius, h - viewportRadius,
                    w + viewportRadius, h + viewportRadius, Region.Op.INTERSECT);

            // Fills the window first so areas the bitmap does not cover show a light background at
            // the current alpha.
            canvas.drawColor(Color.argb(paintAlpha, 248, 248, 248));

            canvas.save();

            // Scales about the window center, so the clip square of half-size viewportRadius shows
            // source pixels within viewportRadius / scale of it.
            canvas.scale(scale, scale, w, h);

            // The eye and smile tools draw their own image below, so the shared bitmap and mesh
            // are skipped for them.
            if (eyeManualImg == null && smileManualImg == null) {
                if (meshVerts != null) {
                    canvas.drawBitmapMesh(bitmap, meshWidth, meshHeight, meshVerts, 0, null, 0, meshPaint);
                } else {
                    canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
                    if (baseBitmap != null && !baseBitmap.isRecycled()) {
                        canvas.drawBitmap(baseBitmap, 0, 0, bitmapPaint);
                    }
                    if (maskPaint != null) {
                        // The canvas is scaled, so dividing keeps the mask ring's on-screen width
                        // constant; the paint belongs to the caller, so its width is restored
                        // right after.
                        maskPaint.setStrokeWidth(maskStrokeWidth / scale);
                        canvas.drawCircle(centerPoint.x, centerPoint.y, bubbleSize, maskPaint);
                        maskPaint.setStrokeWidth(maskStrokeWidth);
                    }
                }
            }

            if (movePoint != null && borderPaint != null) {
                // Dividing by scale keeps the move circle at a fixed on-screen size and line
                // width.
                borderPaint.setStrokeWidth(5f / scale);
                canvas.drawCircle(movePoint.x, movePoint.y, bubbleSize / scale, borderPaint);
            }

            if (overlayPath != null && pathPaint != null) {
                // Unlike the other strokes, this width is not divided by scale, so the path line
                // grows with the zoom.
                pathPaint.setStrokeWidth(pathStrokeWidth);
                canvas.drawPath(overlayPath, pathPaint);
            }

            if (touchPoint != null && pointPaint != null) {
                // The touch dot's radius is half of bubbleSize on screen, after the division by
                // scale.
                canvas.drawCircle(touchPoint.x, touchPoint.y, bubbleSize / 2 / scale, pointPaint);
            }

            // Ends the scaling step, so the manual images below are drawn unscaled inside the
            // clipped, translated window.
            canvas.restore();

            // Each manual image is drawn over the bitmap placed with the photo view's display
            // matrix, in the fixed order eye, smile, nose, waist, pelvis.
            if (eyeManualImg != null) {
                canvas.save();
                if (photoAttacher != null) {
                    Matrix matrix = new Matrix();
                    photoAttacher.getDisplayMatrix(matrix);
                    canvas.drawBitmap(bitmap, matrix, bitmapPaint);
                }
                eyeManualImg.drawOnMinimap(canvas, bitmapPaint);
                canvas.restore();
            }

            if (smileManualImg != null) {
                canvas.save();
                if (photoAttacher != null) {
                    Matrix matrix = new Matrix();
                    photoAttacher.getDisplayMatrix(matrix);
                    canvas.drawBitmap(bitmap, matrix, bitmapPaint);
                }
                smileManualImg.drawOnMinimap(canvas, bitmapPaint);
                canvas.restore();
            }

            if (noseManualImg != null) {
                canvas.save();
                if (photoAttacher != null) {
                    Matrix matrix = new Matrix();
                    photoAttacher.getDisplayMatrix(matrix);
                    canvas.drawBitmap(bitmap, matrix, bitmapPaint);
                }
                noseManualImg.drawOnMinimap(canvas, bitmapPaint);
                canvas.restore();
            }

            if (waistManualImg != null) {
                canvas.save();
                if (photoAttacher != null) {
                    Matrix matrix = new Matrix();
                    photoAttacher.getDisplayMatrix(matrix);
                    canvas.drawBitmap(bitmap, matrix, bitmapPaint);
                }
                waistManualImg.drawOnMinimap(canvas, bitmapPaint);
                canvas.restore();
            }

            if (pelvisManualImg != null) {
                canvas.save();
                if (photoAttacher != null) {
                    Matrix matrix = new Matrix();
                    photoAttacher.getDisplayMatrix(matrix);
                    canvas.drawBitmap(bitmap, matrix, bitmapPaint);
                }
                pelvisManualImg.drawOnMinimap(canvas, bitmapPaint);
                canvas.restore();
            }

            // Draw the center indicator
            if (thumbnailDrawable != null && thumbnailDrawable instanceof BitmapDrawable && ((BitmapDrawable) thumbnailDrawable).getBitmap() != null
                    && !((BitmapDrawable) thumbnailDrawable).getBitmap().isRecycled()) {
                // Centered on centerPoint itself, not on the clamped w and h, with the shared
                // alpha applied.
                thumbnailDrawable.setBounds((int)(centerPoint.x - thumbnailRadius), (int)(centerPoint.y - thumbnailRadius),
                        (int) (centerPoint.x + thumbnailRadius), (int) (centerPoint.y + thumbnailRadius));
                thumbnailDrawable.setAlpha(paintAlpha);
                thumbnailDrawable.draw(canvas);
            }

            // These two restores match the saves made before the translate and the clip.
            canvas.restore();
            canvas.restore();


        }
    }

    /**
     * A single-value animator runs alpha from 0 to 255 over 200 ms; a running fade is only
     * dereferenced here, not cancelled.
     */
    public void fadeIn(View anchor, boolean shouldAnimate) {
        if (fadeAnimator != null && fadeAnimator.isRunning()) {
            fadeAnimator = null;
        }
        animateAlpha = shouldAnimate;
        anchorView = anchor;
        fadeAnimator = ValueAnimator.ofInt(255);
        fadeAnimator.setDuration(200);
        fadeAnimator.setInterpolator(new DecelerateInterpolator());
        fadeAnimator.removeAllUpdateListeners();
        fadeAnimator.addUpdateListener(alphaUpdateListener);
        fadeAnimator.start();
    }

    public void fadeOutAnchored(View anchor) {
        fadeOut(anchor, true);
    }

    /**
     * Runs alpha from 255 down to 0 over 200 ms, through the same listener as fadeIn.
     */
    public void fadeOut(View anchor, boolean shouldAnimate) {
        if (fadeAnimator != null && fadeAnimator.isRunning()) {
            fadeAnimator = null;
        }
        animateAlpha = shouldAnimate;
        anchorView = anchor;
        fadeAnimator = ValueAnimator.ofInt(255, 0);
        fadeAnimator.setDuration(200);
        fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeAnimator.removeAllUpdateListeners();
        fadeAnimator.addUpdateListener(alphaUpdateListener);
        fadeAnimator.start();
    }

    /**
     * Reads animateAlpha and anchorView at each frame, so the most recent fade call's settings
     * apply; with a null anchor, neither view is invalidated.
     */
    private ValueAnimator.AnimatorUpdateListener alphaUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            if (animateAlpha) {
                setPaintAlpha((Integer) valueAnimator.getAnimatedValue());
            }
            if (anchorView != null) {
                anchorView.invalidate();
                invalidate();
            }
        }
    };

    public void setBaseBitmap(Bitmap bitmap) {
        baseBitmap = bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setBubbleSize(float bubbleSize) {
        this.bubbleSize = bubbleSize;
    }

    public void setLayoutWidth(int layoutWidth) {
        this.layoutWidth = layoutWidth;
    }

    public void setManualAreaBitmap(BulgeEyeView.EyeManualImg img) {
        eyeManualImg = img;
    }

    /**
     * Clearing borderPaint turns off the move circle and leaves the border out of alpha updates.
     */
    public void setMaskPaint(Paint paint) {
        maskPaint = paint;
        maskStrokeWidth = paint.getStrokeWidth();
        borderPaint = null;
    }

    /**
     * paintAlpha also tints the background and thumbnail in onDraw; each paint is updated only if
     * it is set.
     */
    public void setPaintAlpha(int alpha) {
        paintAlpha = alpha;
        if (bitmapPaint != null) {
            bitmapPaint.setAlpha(alpha);
        }
        if (borderPaint != null) {
            borderPaint.setAlpha(alpha);
        }
        if (pathPaint != null) {
            pathPaint.setAlpha(alpha);
        }
        if (meshPaint != null) {
            meshPaint.setAlpha(alpha);
        }
        if (pointPaint != null) {
            pointPaint.setAlpha(alpha);
        }
    }

    public void setPhotoAttacher(PhotoViewAttacher attacher) {
        photoAttacher = attacher;
    }

    /**
     * Keeps the caller's PointF itself, unlike setPointMove, which copies its coordinates.
     */
    public void setPoint(PointF point) {
        centerPoint = point;
    }

    /**
     * Copies the coordinates into a PointF this view owns; null clears the move circle.
     */
    public void setPointMove(PointF point) {
        if (point != null) {
            if (movePoint == null) {
                movePoint = new PointF(point.x, point.y);
            }
            else {
                movePoint.set(point.x, point.y);
            }
        }
        else if (movePoint != null) {
            movePoint = null;
        }
    }

    /**
     * onDraw divides stroke widths and the region half-size by this value, so 1 shows the image at
     * its own size.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setManualAreaBitmap(NoseLiftView.NoseManualImg img) {
        noseManualImg = img;
    }

    public void setManualAreaBitmap(PelvisView.ManualImg img) {
        pelvisManualImg = img;
    }

    public void setManualAreaBitmap(WaistView.ManualImg img) {
        waistManualImg = img;
    }

    public void setManualAreaBitmap(SmileView.ManualImg img) {
        smileManualImg = img;
    }

}
