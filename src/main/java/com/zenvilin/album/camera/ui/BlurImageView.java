/*
 * setData prepares three bitmaps from the source: bitmap, the resized original; blurred, its
 * blurred copy; and result, the original with the applied strokes. A finished touch stroke is
 * stored as a path and width in image coordinates and painted at once onto result. Undo, redo and
 * reset move strokeCount and rebuild result from bitmap by replaying the first strokeCount
 * strokes. onDraw shows result, or bitmap while showOriginal, through the PhotoViewAttacher's
 * display matrix, and touches are mapped back through its display rect and scale. saveBitmap
 * replays the same strokes on a larger bitmap, scaled by the output-to-preview width ratio.
 */
package com.zenvilin.album.camera.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.beauty.BeautyListener;

import io.reactivex.Single;

import java.util.ArrayList;

/**
 * Blur brush: strokes paint a blurred copy of the picture (shrunk and scaled back up with
 * filtering) over it with soft edges. Strokes are kept for undo and redo and are replayed on the
 * full-size bitmap when saving.
 */
public class BlurImageView extends AppCompatImageView {
    public interface OnProcessingListener {
        void onProcessing(boolean processing);
    }

    /**
     * Blur strength: the copy is shrunk to 1/12 of each side, e.g. 1200x900 to 100x75, then scaled
     * back up.
     */
    private static final int BLUR_SCALE = 12;
    /**
     * Radius in pixels of the mask filter that softens stroke edges; saveBitmap multiplies it by
     * the output ratio.
     */
    private static final float EDGE = 10f;

    /**
     * paths and widths are parallel lists, index i of each describing the same stroke. Entries at
     * or past strokeCount are undone strokes kept for redo.
     */
    private final ArrayList<Path> paths = new ArrayList<>();
    private final ArrayList<Float> widths = new ArrayList<>();
    private int strokeCount;
    private Bitmap bitmap, blurred, result;
    private PhotoViewAttacher attacher;
    private BeautyListener callback;
    private OnProcessingListener processingListener;
    private ProgressBar progressBar;
    private Path path;
    private final PointF last = new PointF();
    private final PointF touch = new PointF();
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int bubbleSize;
    private boolean moving, hiding, showOriginal, showCircle, drawing;

    public BlurImageView(Context context) {
        super(context);
        initPaint();
    }

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(4f);
    }

    /**
     * A null or recycled source leaves the view as it was. resizeSize is {width, height}; when the
     * source already has that size it is copied rather than rescaled.
     */
    public void setData(Bitmap src, int[] resizeSize, ProgressBar pb, BeautyListener listener, OnProcessingListener processing) {
        if (src == null || src.isRecycled()) {
            return;
        }
        if (src.getWidth() == resizeSize[0] && src.getHeight() == resizeSize[1]) {
            bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            bitmap = Bitmap.createScaledBitmap(src, resizeSize[0], resizeSize[1], true);
        }
        blurred = blur(bitmap);
        // result starts as a separate copy, so strokes drawn on it leave bitmap intact for replays
        // and for showOriginal.
        result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        callback = listener;
        processingListener = processing;
        progressBar = pb;
        bubbleSize = LayoutHelper.getInstance2(getContext()).convertDpIntToPx(12);
        // The attacher handles zoom and pan; onDraw and the touch listener read its matrix,
        // display rect and scale.
        attacher = new PhotoViewAttacher(this);
        setImageBitmap(bitmap);
        setOnTouchListener(touchListener);
        if (callback != null) {
            callback.onSizeChanged(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    private static Bitmap blur(Bitmap src) {
        // Math.max(1, …) keeps the shrunk copy at least 1x1, e.g. a 10x8 source becomes 1x1 and
        // comes back as one flat colour.
        Bitmap small = Bitmap.createScaledBitmap(src, Math.max(1, src.getWidth() / BLUR_SCALE),
                Math.max(1, src.getHeight() / BLUR_SCALE), true);
        Bitmap out = Bitmap.createScaledBitmap(small, src.getWidth(), src.getHeight(), true);
        small.recycle();
        return out;
    }

    /**
     * The clamped bitmap shader makes each pixel under the stroke take the source pixel at the
     * same position, so a stroke on blurred reveals the blur. The mask filter feathers the edge by
     * edge pixels.
     */
    private static Paint strokePaint(Bitmap source, float width, float edge) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(width);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setMaskFilter(new BlurMaskFilter(edge, BlurMaskFilter.Blur.NORMAL));
        return paint;
    }

    /** Rebuilds the edited picture from the original and the first strokeCount strokes. */
    private void drawHistory() {
        // Replays onto a fresh copy of bitmap, because strokes cannot be taken back off result.
        // The replay runs on the calling thread, bracketed by onProcessing(true) and
        // onProcessing(false).
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        if (processingListener != null) processingListener.onProcessing(true);
        Bitmap redrawn = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(redrawn);
        for (int i = 0; i < strokeCount; i++) {
            canvas.drawPath(paths.get(i), strokePaint(blurred, widths.get(i), EDGE));
        }
        // The old result is recycled only once the replacement is complete.
        if (result != null) result.recycle();
        result = redrawn;
        if (processingListener != null) processingListener.onProcessing(false);
        if (callback != null) callback.onProcessed();
        invalidate();
    }

    public boolean isCanUndo() {
        // strokeCount stays within 0 to paths.size(), so these two checks bound undo and redo.
        return strokeCount > 0;
    }

    public boolean isCanRedo() {
        return strokeCount < paths.size();
    }

    public void undo() {
        if (!isCanUndo()) return;
        strokeCount--;
        drawHistory();
    }

    public void redo() {
        if (!isCanRedo()) return;
        strokeCount++;
        drawHistory();
    }

    public void reset() {
        // Clearing the lists drops the redo history as well, and the replay of zero strokes
        // returns result to a copy of bitmap.
        paths.clear();
        widths.clear();
        strokeCount = 0;
        drawHistory();
    }

    public void showOriginalBitmap(boolean original) {
        showOriginal = original;
        invalidate();
    }

    public void setHideStatus(boolean hide) {
        hiding = hide;
    }

    public void setMoving(boolean isMoving) {
        moving = isMoving;
    }

    public void setBubbleSize(int size) {
        bubbleSize = LayoutHelper.getInstance2(getContext()).convertDpIntToPx(size);
        invalidate();
    }

    public void setShowCircle(boolean show) {
        showCircle = show;
        // Centres the preview circle in the view, since there is no touch point yet.
        touch.set(getWidth() / 2f, getHeight() / 2f);
        invalidate();
    }

    /** Replays the strokes, scaled to the output, onto the given full-size mutable bitmap. */
    public Single<Bitmap> saveBitmap(final Bitmap output) {
        return Single.create(emitter -> {
            // Fails the Single when either bitmap is missing. The progress bar is hidden through
            // post because the emitter may run off the main thread.
            if (output == null || output.isRecycled() || bitmap == null || bitmap.isRecycled()) {
                emitter.onError(new Exception("Save error : " + output + " / " + bitmap));
                if (progressBar != null) progressBar.post(() -> progressBar.setVisibility(View.GONE));
                return;
            }
            // Scale from widths only, applied to both axes. Example: preview 1000 wide, output
            // 4000 gives ratio 4, so a width of 30 becomes 120 and the edge of 10 becomes 40.
            float ratio = (float) output.getWidth() / bitmap.getWidth();
            // The blur source is made from output itself, so the strokes show the full-size
            // picture blurred at the same 1/12 shrink.
            Bitmap source = blur(output);
            Canvas canvas = new Canvas(output);
            Matrix scale = new Matrix();
            scale.setScale(ratio, ratio);
            for (int i = 0; i < strokeCount; i++) {
                // Transforms a copy, so the stored stroke stays in preview coordinates for later
                // undo, redo and saves.
                Path scaled = new Path(paths.get(i));
                scaled.transform(scale);
                canvas.drawPath(scaled, strokePaint(source, widths.get(i) * ratio, EDGE * ratio));
            }
            source.recycle();
            emitter.onSuccess(output);
        });
    }

    public void destory() {
        setOnTouchListener(null);
        // After this, onDraw returns early because attacher and result are null, and touches are
        // no longer handled.
        for (Bitmap b : new Bitmap[]{bitmap, blurred, result}) {
            if (b != null && !b.isRecycled()) b.recycle();
        }
        bitmap = blurred = result = null;
        paths.clear();
        widths.clear();
        attacher = null;
        callback = null;
        processingListener = null;
        progressBar = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (attacher == null || result == null || result.isRecycled()) {
            return;
        }
        // The same matrix the attacher displays with, so strokes in image coordinates land under
        // the finger.
        Matrix matrix = new Matrix();
        attacher.getDisplayMatrix(matrix);
        canvas.save();
        canvas.concat(matrix);
        canvas.drawBitmap(showOriginal ? bitmap : result, 0, 0, null);
        if (drawing && path != null) {
            // The live stroke is drawn only here until the finger lifts. Its width is bubbleSize
            // divided by the zoom, so on screen it matches the circle.
            canvas.drawPath(path, strokePaint(blurred, bubbleSize / attacher.getScale(), EDGE));
        }
        canvas.restore();
        if (showCircle || drawing) {
            // Drawn after restore, in view coordinates, at the raw touch point.
            canvas.drawCircle(touch.x, touch.y, bubbleSize / 2f, circlePaint);
        }
    }

    private final OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the touch unconsumed while hidden, showing the original, or
            // before setData.
            if (hiding || showOriginal || result == null) {
                return false;
            }
            touch.set(event.getX(), event.getY());
            // In move mode every event goes to the attacher for zoom and pan, and no stroke is
            // drawn.
            if (moving) {
                attacher.onTouch(v, event);
                return true;
            }
            // View to image coordinates: e.g. display rect left 100, scale 2 and touch x 300 give
            // image x 100.
            float x = (event.getX() - attacher.getDisplayRect().left) / attacher.getScale();
            float y = (event.getY() - attacher.getDisplayRect().top) / attacher.getScale();
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    path = new Path();
                    path.moveTo(x, y);
                    last.set(x, y);
                    drawing = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (path == null) break;
                    // Curves to the midpoint of the previous and new points, with the previous
                    // point as control, which smooths the stroke; the up event closes it with
                    // lineTo.
                    path.quadTo(last.x, last.y, (last.x + x) / 2, (last.y + y) / 2);
                    last.set(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (path == null) break;
                    path.lineTo(x, y);
                    // A new stroke drops the strokes undone so far.
                    while (paths.size() > strokeCount) {
                        paths.remove(paths.size() - 1);
                        widths.remove(widths.size() - 1);
                    }
                    paths.add(path);
                    // The width is stored in image pixels at the current zoom, so zooming later
                    // does not change the painted stroke.
                    widths.add(bubbleSize / attacher.getScale());
                    strokeCount++;
                    // Only the new stroke is painted onto result, which avoids a full replay.
                    new Canvas(result).drawPath(path, strokePaint(blurred, widths.get(strokeCount - 1), EDGE));
                    path = null;
                    drawing = false;
                    if (callback != null) callback.onProcessed();
                    break;
            }
            invalidate();
            return true;
        }
    };
}
