/*
 * Shows a scaled copy of a photo and lets the user place an overlay bitmap on it, warped through a
 * four-corner mesh and blended in with OVERLAY layers. The base mesh lives in savedPoints, and a
 * separate Matrix holds the user's pan, rotation and scale. Each draw maps savedPoints through
 * that matrix into points, paints the blend under the PhotoViewAttacher display matrix, then draws
 * the guides, handles and corner icon in view coordinates. Touches are turned back into bitmap
 * coordinates to move the whole mesh, rotate and scale it around its centre, or drag single
 * corners. warpBitmap repeats the same blend at full resolution for export.
 */
package com.zenvilin.album.camera.edit.body;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.edit.beauty.BeautyListener;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.util.AppLog;

/**
 * Touch input is routed to PhotoViewAttacher while moving is set, or when the mode is NONE, and is
 * handled here as overlay edits otherwise.
 */
public class ControllerView extends AppCompatImageView {

    /**
     * STRETCH rotates, scales and pans the overlay. RESHAPE drags single corners. NONE turns off
     * overlay editing and hides the guides.
     */
    public enum Mode {
        NONE,
        STRETCH,
        RESHAPE
    }

    /**
     * Returns degrees in the range -180 to 180, measured around the mesh centre held in points[8]
     * and points[9] in bitmap coordinates.
     */
    private float angleFromCenter(float x1, float y1) {
        return (float) Math.toDegrees(Math.atan2(y1 - points[9], x1 - points[8]));
    }

    private float distanceFromCenter(float x1, float y1) {
        return (float) Math.sqrt((x1 - points[8]) * (x1 - points[8]) + (y1 - points[9]) * (y1 - points[9]));
    }

    /**
     * Both editing modes show the guide outline and NONE hides it. A null mode would fail in the
     * switch.
     */
    private void applyMode(Mode mode) {
        switch (mode) {
            case RESHAPE:
                showGuides = true;
                break;

            case STRETCH:
                showGuides = true;
                break;

            case NONE:
                showGuides = false;
                break;
        }

        invalidate();
    }

    private Bitmap sourceBitmap;

    private Bitmap resourceBitmap;
    /**
     * Transform applied on top of savedPoints: drags add translation, and the corner icon adds
     * rotation and scale around the mesh centre. toggleShape and an export clear it.
     */
    private Matrix matrix;
    private PointF lastPoint;
    private boolean draggingCenter;
    private RectF[] stretchHandles;
    private RectF[] reshapeHandles;
    /**
     * Hit box, in view pixels, around the icon drawn at the bottom-right vertex (points[6],
     * points[7]) rather than at points[8], points[9].
     */
    private RectF centerBounds;
    private RectF activeHandle;
    private float handleRadius;
    private float pointRadius;
    private boolean showGuides;
    /**
     * Ten floats: top-left, top-right, bottom-left and bottom-right x,y, then the centre x,y.
     * Outside the handle-drawing part of onDraw they are bitmap coordinates with matrix applied.
     */
    private float[] points;
    /**
     * Mesh vertices before matrix is applied. They stay null until the first overlay resource is
     * set.
     */
    private float[] savedPoints;
    private Bitmap centerIcon;
    private Rect iconRect;
    private Paint maskPaint;
    private Paint overlayPaint;
    private int maskAlphaBase = 250;

    private int overlayAlphaBase = 230;
    /**
     * Multiplies both mask and overlay alpha bases, so the defaults give alphas of 100 and 92.
     */
    private float alphaScale = 0.4f;
    private Paint handlePaint;
    private Paint centerPaint;
    private Paint linePaint;

    private Rect bitmapRect;
    private Rect canvasRect;
    private Paint xferPaint;
    private Paint resourcePaint;
    private int resourceAlpha = 220;
    /**
     * While true, every touch goes to the attacher for zooming and panning the photo.
     */
    private boolean moving;
    private Mode mode;
    private Mode previousMode;
    private BeautyListener listener;
    private boolean hasOverlay;
    private PhotoViewAttacher attacher;
    private boolean showOriginal = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Moving mode skips every edit below and consumes the event.
        if (moving) {
            attacher.onTouch(this, event);
            return true;
        }
        if (mode == Mode.NONE) {
            return super.dispatchTouchEvent(event);
        }
        // Maps view pixels to bitmap pixels by undoing the attacher's offset and scale. For
        // example, a touch at x=300 with the display left at 100 and scale 2 gives x=100.
        float x = (event.getX() - attacher.getDisplayRect().left) / attacher.getScale();
        float y = (event.getY() - attacher.getDisplayRect().top) / attacher.getScale();
        // ANDing with getActionMasked leaves only the action code, without pointer-index bits.
        switch (event.getAction() & event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastPoint.x = x;
                lastPoint.y = y;
                if (mode == Mode.STRETCH) {
                    // centerBounds is kept in view pixels, so the raw event coordinates are tested
                    // here, not the mapped x and y.
                    if (isInCenter(event.getX(), event.getY())) {
                        draggingCenter = true;
                    }
                } else if (mode == Mode.RESHAPE) {
                    // Returns null when no corner is hit, which makes later moves pan the whole
                    // overlay.
                    activeHandle = findHandleAt(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activeHandle = null;
                // The listener is told after every finished gesture, including a plain tap or a
                // cancel.
                if (null != listener) {
                    listener.onProcessed();
                }
                draggingCenter = false;
                postInvalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (draggingCenter) {
                    setInController(event);
                    postInvalidate();
                    lastPoint.x = x;
                    lastPoint.y = y;
                } else if (activeHandle != null) {
                    moveHandle(activeHandle, x, y);
                    postInvalidate();
                    lastPoint.x = x;
                    lastPoint.y = y;
                } else {
                    // A drag that starts on neither the icon nor a corner pans the overlay by the
                    // finger movement in bitmap pixels.
                    float dx = x - lastPoint.x;
                    float dy = y - lastPoint.y;
                    matrix.postTranslate(dx, dy);
                    postInvalidate();
                    lastPoint.x = x;
                    lastPoint.y = y;
                }
                break;
        }
        return true;
    }

    /**
     * Crossing the -180/180 seam gives a jump of about 360. For example, moving from 170 to -170
     * gives -340, and rotating by -340 is the same as rotating by +20.
     */
    private float angleDelta(float x1, float y1) {
        float a1 = angleFromCenter(lastPoint.x, lastPoint.y);
        float a2 = angleFromCenter(x1, y1);
        return a2 - a1;
    }

    /**
     * Moves one corner of the base mesh by the finger delta. It matches by rectangle value against
     * stretchHandles, the same array findHandleAt returns from. The delta is added before matrix,
     * and that matches the finger movement only while matrix holds just translation.
     */
    private void moveHandle(RectF handle, float x, float y) {
        float dx = x - lastPoint.x;
        float dy = y - lastPoint.y;

        if (stretchHandles[0].equals(handle)) {
            savedPoints[0] += dx;
            savedPoints[1] += dy;
        } else if (stretchHandles[1].equals(handle)) {
            savedPoints[2] += dx;
            savedPoints[3] += dy;
        } else if (stretchHandles[2].equals(handle)) {
            savedPoints[4] += dx;
            savedPoints[5] += dy;
        } else if (stretchHandles[3].equals(handle)) {
            savedPoints[6] += dx;
            savedPoints[7] += dy;
        }
    }

    private boolean isInCenter(float x, float y) {
        return centerBounds.contains(x, y);
    }

    /**
     * Tests the corners in order TL, TR, BL, BR using the 20dp stretch boxes, so when boxes
     * overlap the first corner in that order wins.
     */
    private RectF findHandleAt(float x, float y) {
        if (stretchHandles[0].contains(x, y)) {
            return stretchHandles[0];
        } else if (stretchHandles[1].contains(x, y)) {
            return stretchHandles[1];
        } else if (stretchHandles[2].contains(x, y)) {
            return stretchHandles[2];
        } else if (stretchHandles[3].contains(x, y)) {
            return stretchHandles[3];
        }
        return null;
    }

    private void init(Context ctx) {
        mode = Mode.STRETCH;
        // drawBitmapMesh with a 1x1 grid reads only the first eight floats. The last two hold the
        // mesh centre used for rotation and scaling.
        points = new float[10];


        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setDither(true);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(DisplayHelper.getInstance(ctx).dpToPixel(1));

        matrix = new Matrix();
        lastPoint = new PointF();

        handlePaint = new Paint();
        handlePaint.setAntiAlias(true);
        handlePaint.setDither(true);
        handlePaint.setColor(Color.parseColor("#1ed9c5"));
        handlePaint.setStyle(Paint.Style.FILL);

        stretchHandles = new RectF[4];
        stretchHandles[0] = new RectF();
        stretchHandles[1] = new RectF();
        stretchHandles[2] = new RectF();
        stretchHandles[3] = new RectF();

        reshapeHandles = new RectF[4];
        reshapeHandles[0] = new RectF();
        reshapeHandles[1] = new RectF();
        reshapeHandles[2] = new RectF();
        reshapeHandles[3] = new RectF();

        handleRadius = DisplayHelper.getInstance(ctx).dpToPixel(20);
        pointRadius = DisplayHelper.getInstance(ctx).dpToPixel(8);

        centerPaint = new Paint();
        centerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        centerPaint.setAntiAlias(true);
        centerPaint.setDither(true);
        centerPaint.setColor(Color.WHITE);
        centerPaint.setStrokeWidth(4f);

        centerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.mask_move_center);
        iconRect = new Rect(0, 0, centerIcon.getWidth(), centerIcon.getHeight());
        centerBounds = new RectF();

        showGuides = true;

        maskPaint = new Paint();
        // Mask and overlay alphas are always the base value times alphaScale. setAbsSatu keeps the
        // same rule.
        maskPaint.setAlpha((int) (maskAlphaBase * alphaScale));
        xferPaint = new Paint();
        // Layers saved with this paint are blended onto the layer below with OVERLAY when they are
        // restored.
        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));

        bitmapRect = new Rect();
        canvasRect = new Rect();
        resourcePaint = new Paint();
        resourcePaint.setAlpha(resourceAlpha);
        overlayPaint = new Paint();
        overlayPaint.setAlpha((int) (overlayAlphaBase * alphaScale));

        attacher = new PhotoViewAttacher(this);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    private void drawMesh(Canvas canvas, Bitmap bitmapToWarp) {
        drawWarped(canvas, bitmapToWarp, 1.0f, false);
    }


    /**
     * Paints the overlay effect into canvas, in bitmap coordinates, clipped to bitmapToWarp. It
     * draws the warped resource faintly, blends the photo over it with OVERLAY, draws the photo
     * again at resourceAlpha, then blends the warped resource on top with OVERLAY.
     */
    private void drawWarped(Canvas canvas, Bitmap bitmapToWarp, float bitmapScale, boolean saveHighRes) {
        if (null == resourceBitmap || resourceBitmap.isRecycled()) {
            return;
        }
        if (saveHighRes) {
            // points at this moment already includes matrix. Cloning it bakes the transform in,
            // and matrix is reset so it is not applied a second time. Every coordinate, the centre
            // included, is then multiplied by the output scale.
            savedPoints = points.clone();
            matrix.reset();
            savedPoints[0] *= bitmapScale;
            savedPoints[1] *= bitmapScale;
            savedPoints[2] *= bitmapScale;
            savedPoints[3] *= bitmapScale;
            savedPoints[4] *= bitmapScale;
            savedPoints[5] *= bitmapScale;
            savedPoints[6] *= bitmapScale;
            savedPoints[7] *= bitmapScale;
            savedPoints[8] *= bitmapScale;
            savedPoints[9] *= bitmapScale;
            bitmapRect.set(0, 0, bitmapToWarp.getWidth(), bitmapToWarp.getHeight());
            canvasRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
            points = savedPoints.clone();
        }
        if (bitmapToWarp == null) {
            return;
        }

        canvas.save();

        // Limits the mesh and both layers to the photo's own bounds.
        canvas.clipRect(0, 0, bitmapToWarp.getWidth(), bitmapToWarp.getHeight());
        // A 1x1 grid means 2x2 vertices read from points at offset 0, with no colours.
        canvas.drawBitmapMesh(resourceBitmap, 1, 1, points, 0, null, 0, maskPaint);
        int layerWithXfer = saveLayerWithXfermode(canvas);
        canvas.drawBitmap(bitmapToWarp, 0, 0, null);
        canvas.restoreToCount(layerWithXfer);
        canvas.drawBitmap(bitmapToWarp, 0, 0, resourcePaint);
        // The second OVERLAY layer holds only the warped resource, at overlayPaint's alpha.
        int layerWithXfer2 = saveLayerWithXfermode(canvas);
        canvas.drawBitmapMesh(resourceBitmap, 1, 1, points, 0, null, 0, overlayPaint);
        canvas.restoreToCount(layerWithXfer2);

        canvas.restore();
    }

    private int saveLayerWithXfermode(Canvas canvas) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return canvas.saveLayer(null, xferPaint, Canvas.ALL_SAVE_FLAG);
        } else {
            return canvas.saveLayer(null, xferPaint);
        }
    }

    /**
     * Corners are offset from (x, y) by half the resource size in integer pixels. For a 300x200
     * resource at (540, 360) this gives (390,260), (690,260), (390,460), (690,460) and the centre
     * (540,360).
     */
    private float[] createMeshPoints(int x, int y) {
        return new float[] {x - resourceBitmap.getWidth() / 2, y - resourceBitmap.getHeight() / 2,
                x + resourceBitmap.getWidth() / 2, y - resourceBitmap.getHeight() / 2,
                x - resourceBitmap.getWidth() / 2, y + resourceBitmap.getHeight() / 2,
                x + resourceBitmap.getWidth() / 2, y + resourceBitmap.getHeight() / 2,
                x, y};
    }

    public ControllerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ControllerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * bitmapRect keeps the incoming size, which sets the aspect ratio in onSizeChanged. The view
     * itself shows a copy resized to coeff[0] x coeff[1] without filtering. Null or recycled input
     * is ignored.
     */
    public void setSource(Bitmap bitmap, int[] coeff, BeautyListener beautyListener) {
        if (bitmap == null || (bitmap != null && bitmap.isRecycled())) {
            return;
        }
        bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        sourceBitmap = Bitmap.createScaledBitmap(bitmap, coeff[0], coeff[1], false);
        setImageBitmap(sourceBitmap);
        this.listener = beautyListener;
    }

    /**
     * Switches between NONE and the last editing mode. It relies on mode having been something
     * other than NONE before.
     */
    public Mode toggleEditing() {
        if (mode == Mode.NONE) {
            mode = previousMode;
        } else {
            previousMode = mode;
            mode = Mode.NONE;
        }
        applyMode(mode);
        return mode;
    }

    /**
     * Flips between STRETCH and RESHAPE, and NONE goes to STRETCH.
     */
    public Mode toggleShape() {
        if (mode == Mode.STRETCH) {
            mode = Mode.RESHAPE;
        } else {
            mode = Mode.STRETCH;
        }
        // Bakes the current transform into the base mesh before matrix is cleared, so the overlay
        // stays where it is on screen and corner drags after this start from untransformed
        // vertices.
        if (savedPoints != null) {
            savedPoints = points.clone();
        }
        matrix.reset();
        applyMode(mode);
        return mode;
    }

    /**
     * Does not call the ImageView drawing. The attacher's display matrix is applied here instead,
     * and the overlay is painted in bitmap pixels.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (null == sourceBitmap || sourceBitmap.isRecycled()) {
            return;
        }
        final int padding = canvas.save();
        Matrix drawMatrix;
        if (attacher != null) {
            drawMatrix = new Matrix();
            attacher.getDisplayMatrix(drawMatrix);
        } else {
            drawMatrix = null;
        }
        // setMatrix replaces the canvas matrix rather than concatenating with it.
        canvas.setMatrix(drawMatrix);
        if (null == drawMatrix) {
            canvas.restoreToCount(padding);
        }

        if (hasOverlay && !showOriginal) {
            // Rebuilds points as matrix applied to savedPoints before painting.
            matrix.mapPoints(points, savedPoints);
            drawMesh(canvas, sourceBitmap);
            // Drops the display matrix, so the guides and handles below are drawn in view pixels
            // at a fixed on-screen size.
            canvas.restoreToCount(padding);
            if (drawMatrix != null) {
                // Turns points into view pixels so the hit boxes match raw touch coordinates.
                drawMatrix.mapPoints(points, points);
            }
            centerBounds.set(points[6] - centerIcon.getWidth() / 2, points[7] - centerIcon.getHeight() / 2, points[6]
                    + centerIcon.getWidth() / 2, points[7] + centerIcon.getHeight() / 2);
            stretchHandles[0].set(points[0] - handleRadius, points[1] - handleRadius, points[0] + handleRadius,
                    points[1] + handleRadius);
            stretchHandles[1].set(points[2] - handleRadius, points[3] - handleRadius, points[2] + handleRadius,
                    points[3] + handleRadius);
            stretchHandles[2].set(points[4] - handleRadius, points[5] - handleRadius, points[4] + handleRadius,
                    points[5] + handleRadius);
            stretchHandles[3].set(points[6] - handleRadius, points[7] - handleRadius, points[6] + handleRadius,
                    points[7] + handleRadius);
            reshapeHandles[0].set(points[0] - pointRadius, points[1] - pointRadius, points[0] + pointRadius,
                    points[1] + pointRadius);
            reshapeHandles[1].set(points[2] - pointRadius, points[3] - pointRadius, points[2] + pointRadius,
                    points[3] + pointRadius);
            reshapeHandles[2].set(points[4] - pointRadius, points[5] - pointRadius, points[4] + pointRadius,
                    points[5] + pointRadius);
            reshapeHandles[3].set(points[6] - pointRadius, points[7] - pointRadius, points[6] + pointRadius,
                    points[7] + pointRadius);
            if (showGuides) {
                // Outline order TL, TR, BR, BL uses indices 0, 2, 6, 4 because the mesh stores its
                // vertices row by row.
                canvas.drawLine(points[0], points[1], points[2], points[3], linePaint);
                canvas.drawLine(points[2], points[3], points[6], points[7], linePaint);
                canvas.drawLine(points[6], points[7], points[4], points[5], linePaint);
                canvas.drawLine(points[4], points[5], points[0], points[1], linePaint);
            }
            if (mode == Mode.STRETCH) {
                canvas.drawBitmap(centerIcon, iconRect, centerBounds, centerPaint);
            } else if (mode == Mode.RESHAPE) {
                canvas.drawOval(reshapeHandles[0], handlePaint);
                canvas.drawOval(reshapeHandles[1], handlePaint);
                canvas.drawOval(reshapeHandles[2], handlePaint);
                canvas.drawOval(reshapeHandles[3], handlePaint);
            }
            // Puts points back into bitmap coordinates, which the touch code and setInController
            // expect.
            matrix.mapPoints(points, savedPoints);
        } else {
            if (sourceBitmap != null) {
                // Without an overlay, or while the original is being shown, only the photo is
                // painted, on white.
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(sourceBitmap, 0, 0, null);
            }
        }
    }

    /**
     * One move of the corner icon both rotates and scales around the mesh centre. The scale is the
     * finger's distance from the centre divided by the bottom-right vertex's distance. For
     * example, with the vertex 100 from the centre and the finger at 120, the overlay grows by
     * 1.2.
     */
    private void setInController(MotionEvent event) {
        float x = (event.getX() - attacher.getDisplayRect().left) / attacher.getScale();
        float y = (event.getY() - attacher.getDisplayRect().top) / attacher.getScale();
        float a = angleDelta(x, y);
        matrix.postRotate(a, points[8], points[9]);
        float d1 = distanceFromCenter(points[6], points[7]);
        float d2 = distanceFromCenter(x, y);
        // This is just the absolute difference, so scaling is skipped only when the two distances
        // are exactly equal.
        float d3 = (float) Math.sqrt((d1 - d2) * (d1 - d2));
        if (d3 > 0) {
            float s = d2 / d1;
            matrix.postScale(s, s, points[8], points[9]);
        }
    }

    /**
     * Renders the overlay onto a new ARGB_8888 bitmap the size of the full-resolution input. The
     * mesh is scaled up from the on-screen copy's coordinates.
     */
    public Bitmap warpBitmap(Bitmap bitmap) {
        if (null != resourceBitmap && !resourceBitmap.isRecycled()) {
            if (bitmap == null) {
                AppLog.Logger.log("morgan bitmap is null");
                return null;
            }
            Bitmap dst = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(dst);
            // bitmapScale and cScale are the source-to-full size ratios per axis. When they
            // differ, scaleFactor becomes the inverse ratio of the other axis. When they are
            // equal, it is the inverse width ratio.
            float bitmapScale = (float) sourceBitmap.getWidth() / bitmap.getWidth();
            float cScale = (float) sourceBitmap.getHeight() / bitmap.getHeight();
            float scaleFactor = 1;
            // This picks the larger of the two enlargement factors. For a 1080x720 copy of a
            // 4000x3000 photo, the ratios are 0.27 and 0.24, so the factor is 3000/720, about
            // 4.17.
            if (cScale >= bitmapScale) {
                scaleFactor = (float) bitmap.getWidth() / sourceBitmap.getWidth();
            } else if (bitmapScale > cScale) {
                scaleFactor = (float) bitmap.getHeight() / sourceBitmap.getHeight();
            }
            drawWarped(canvas, bitmap, scaleFactor, true);
            return dst;
        } else {
            // Without a usable overlay, the same bitmap object that came in is returned.
            return bitmap;
        }
    }

    /**
     * Does nothing until a source is set. A resource id of -1 turns the overlay off but keeps the
     * mesh and the decoded bitmap.
     */
    public void setResource(int resourceId) {
        if (sourceBitmap == null || (sourceBitmap != null && sourceBitmap.isRecycled())) {
            return;
        }
        if (resourceId == -1) {
            hasOverlay = false;
            invalidate();
            return;
        }
        hasOverlay = true;
        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inMutable = true;
        resourceBitmap = BitmapFactory.decodeResource(getResources(), resourceId, ops);
        int x = sourceBitmap.getWidth() / 2;
        int y = sourceBitmap.getHeight() / 2;
        // Only the first resource builds a mesh, centred on the source. Later resources keep the
        // existing vertices, so the overlay keeps its position and shape.
        if (savedPoints != null) {
            x = (int) savedPoints[8];
            y = (int) savedPoints[9];
        }
        if (savedPoints == null) {
            savedPoints = createMeshPoints(x, y);
        }
        invalidate();
    }

    /**
     * Maps progress 0 to 100 onto alpha 253 down to 220. For example, 50 gives 236.5, which is
     * truncated to 236.
     */
    public void setAbsAlpha(@IntRange(from = 0, to = 100) int progress) {
        resourceAlpha = (int) (253 + progress * 0.01f * -33);
        resourcePaint.setAlpha(resourceAlpha);
        invalidate();

    }

    /**
     * Mask base runs from 20 to 100 and overlay base from 80 to 0. For example, 50 gives bases 60
     * and 40, so the alphas after alphaScale are 24 and 16.
     */
    public void setAbsSatu(@IntRange(from = 0, to = 100) int progress) {
        maskAlphaBase = (int) (20 + progress * 0.01f * 80);
        overlayAlphaBase = (int) (80 * (1 - progress * 0.01f) + 0);
        maskPaint.setAlpha((int) (maskAlphaBase * alphaScale));
        overlayPaint.setAlpha((int) (overlayAlphaBase * alphaScale));
        invalidate();
    }

    public void showOriginalBitmap(boolean isShow) {
        this.showOriginal = isShow;
        invalidate();
    }

    /**
     * Fits the bitmap's aspect ratio inside the view, centred, with an even height or width. For a
     * 4000x3000 bitmap in a 1080x1920 view, rate 0.75 gives height 810 and the rectangle
     * (0,555,1080,1365). In a 1080x600 view the height would overflow, so the width 800 is used
     * instead, giving (140,0,940,600).
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (null != bitmapRect) {
            canvasRect = new Rect();
            float vw = w;
            float vh = h;
            float rate = bitmapRect.height() / (0f + bitmapRect.width());
            int willHeight = (int) (vw * rate);
            willHeight = willHeight % 2 == 0 ? willHeight : willHeight + 1;
            int offTB = (int) ((vh - willHeight) / 2);
            canvasRect.set(0, offTB, w, h - offTB);
            if (h < canvasRect.height()) {
                int twillHeight = h;
                int willWidth = (int) (twillHeight / rate);
                willWidth = willWidth % 2 == 0 ? willWidth : willWidth + 1;
                int offLR = (w - willWidth) / 2;
                canvasRect.set(offLR, 0, w - offLR, h);
            }
        }
    }

    /**
     * Entering moving mode stores the current mode and leaves overlay editing. Leaving it restores
     * that mode, so calls are expected to alternate true and false.
     */
    public void setMoving(boolean isMoving) {
        this.moving = isMoving;
        if (isMoving) {
            previousMode = mode;
            mode = Mode.NONE;
            showGuides = false;
        } else {
            mode = previousMode;
            showGuides = true;
        }
        invalidate();
    }
}
