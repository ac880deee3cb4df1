/*
 * A mosaic brush view: touch strokes are recorded as circles in bitmap coordinates and painted
 * onto a transparent layer that shows a blocky copy of the image only inside those strokes.
 * setData must be called first. It scales the source to the requested size and starts LoadData,
 * which builds the empty stroke layer and the block image off the main thread and then enables the
 * touch listener. Each finished stroke is painted straight onto the layer and added to a history
 * list indexed by mCurrentIndex. Undo and redo move that index, and DrawBlur rebuilds the layer
 * from the list. saveBitmap replays the same strokes onto a full-size bitmap, scaling coordinates
 * and block size to match it.
 */
package com.zenvilin.album.camera.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.cysavan.android.jni.ImageNativeLibrary;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.beauty.BeautyListener;
import com.zenvilin.album.camera.edit.beauty.MinimapView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.BackgroundTask;
import com.zenvilin.base.util.MemoryLogger;

import io.reactivex.Single;

import java.util.ArrayList;

/**
 * Draws the image under PhotoViewAttacher's display matrix with the stroke layer on top. View
 * touch points are turned into bitmap coordinates using the displayed rect and the zoom scale, so
 * strokes stay fixed to the image while zooming.
 */
public class MosaicImageView extends AppCompatImageView {
    /**
     * Stroke history in bitmap coordinates. Entries at and after mCurrentIndex are undone strokes
     * kept for redo, and the next touch removes them.
     */
    private ArrayList<BlurData> mCoordArray;
    /**
     * Target width and height from setData; the stroke layer and the block image are created at
     * this size.
     */
    private int[] mResizeSize;
    private PhotoViewAttacher mAttacher;
    private MinimapView mCrop;
    private Paint mEraserPaint;
    private Paint mBubblePaint;
    /**
     * Blocky copy of the image at layer size, used as the source that SRC_IN paints into the
     * stroke shapes.
     */
    private Bitmap mMosaicImage;
    /**
     * Mutable copy of the source at layer size; it is drawn underneath the strokes and is also
     * shown alone in original mode.
     */
    private Bitmap mBitmap;
    /**
     * Transparent layer holding the painted mosaic strokes, drawn over mBitmap.
     */
    private Bitmap mBaseBitmap;
    /**
     * Canvas that drawMosaic paints on; DrawBlur points it at a fresh bitmap before replaying
     * strokes.
     */
    private Canvas mBitmapCanvas;
    private PorterDuffXfermode mPorterMode;
    /**
     * Latest touch position converted to bitmap coordinates.
     */
    private PointF mOrigPt;
    /**
     * Top-left of the displayed image rect in view coordinates, refreshed on each onDraw and used
     * to convert touches.
     */
    private PointF mEmptyPoint;
    private boolean mIsTouchDown;
    private boolean mIsProcessing;
    /**
     * When set, touches go to the attacher for panning and zooming instead of painting.
     */
    private boolean mIsMoving;
    /**
     * Brush radius in view pixels; the stroke radius in bitmap units is this value divided by the
     * zoom scale.
     */
    private int mBubbleSize;
    /**
     * While set, onDraw does not apply the display matrix and the touch listener ignores events.
     */
    private boolean mIsSaving;
    private boolean mIsBlockHistory;
    private Context mContext;
    private boolean mIsHiding;
    private boolean mIsShowMiniMap;
    private BeautyListener mCallback;
    private float MINI_BITMAP_SCALE = 0.7F;
    private boolean mIsShowOriginal;
    private Point mLayoutPoint;
    private PointF mCurrentPoint;
    /**
     * Number of strokes in mCoordArray that are currently applied; it equals the list size unless
     * some strokes were undone.
     */
    private int mCurrentIndex;
    private ProgressBar pb_beauty;
    private BlurImageView.OnProcessingListener mOnProcessingListener;
    /**
     * Releases the three bitmaps and the minimap and drops references, including the touch
     * listener field; afterwards onDraw returns early because mLayoutPoint and mBitmap are null.
     */
    public void destory() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mBaseBitmap != null && !mBaseBitmap.isRecycled()) {
            mBaseBitmap.recycle();
            mBaseBitmap = null;
        }
        if (mMosaicImage != null && !mMosaicImage.isRecycled()) {
            mMosaicImage.recycle();
            mMosaicImage = null;
        }
        mAttacher = null;
        mOnTouchListener = null;
        pb_beauty = null;
        if (mCoordArray != null) {
            mCoordArray.clear();
            mCoordArray = null;
        }
        if (mCrop != null) {
            mCrop.recycle();
            mCrop = null;
        }
        mOrigPt = null;
        mEmptyPoint = null;
        mCurrentPoint = null;
        mLayoutPoint = null;
        mEraserPaint = null;
        mBubblePaint = null;
        mBitmapCanvas = null;
        mPorterMode = null;
        mCallback = null;
        mResizeSize = null;
    }

    /**
     * True while undone strokes remain past the index; for example, five strokes with index 3
     * gives true.
     */
    public boolean isRedo() {
        if (mCoordArray == null) {
            return false;
        } else {
            return mCoordArray.size() != mCurrentIndex;
        }
    }

    /**
     * True when at least one applied stroke can be undone.
     */
    public boolean isUndo() {
        if (mCoordArray == null) {
            return false;
        } else {
            return mCoordArray.size() > 0 && mCurrentIndex != 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas == null || isInEditMode()) {
            return;
        }

        // mLayoutPoint is set only by setData, so nothing is drawn before data arrives.
        if (mLayoutPoint == null) {
            return;
        }

        if (mBitmap == null || mBitmap.isRecycled()) {
            Logger.log("Bitmap is null or recycled");
            return;
        }

        canvas.save();
        // The attacher fills this with the current zoom and pan, so the bitmaps are drawn in their
        // own pixel space under this matrix.
        final Matrix languageMatrix = new Matrix();
        Matrix matrix = null;
        if (mAttacher != null) {
            matrix = languageMatrix;
            mAttacher.getDisplayMatrix(languageMatrix);
        }

        if (mAttacher == null || matrix == null) {
            canvas.restore();
            return;
        }

        // During a save the attacher has been reset to scale 1 and the matrix is left off.
        if (!mIsSaving) {
            canvas.setMatrix(matrix);
        }

        // Caches the displayed rect's top-left so the touch listener can map view points to bitmap
        // points.
        if (mEmptyPoint != null) {
            mEmptyPoint.set(mAttacher.getDisplayRect().left, mAttacher.getDisplayRect().top);
        }

        // Original mode shows only the source and skips the stroke layer.
        if (mIsShowOriginal) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
            return;
        }

        if (!mIsSaving && mAttacher != null && matrix != null)
            canvas.setMatrix(matrix);

        if (mBitmap != null && !mBitmap.isRecycled())
            canvas.drawBitmap(mBitmap, 0, 0, null);

        // The stroke layer is transparent outside the strokes, so blocks show only over painted
        // areas.
        if (mBaseBitmap != null && !mBaseBitmap.isRecycled())
            canvas.drawBitmap(mBaseBitmap, 0, 0, null);
        canvas.restore();

        // The brush circle and minimap are drawn after restore in view pixels, so the circle keeps
        // the same on-screen size at any zoom.
        canvas.save();
        if (mIsTouchDown) {
            canvas.drawCircle(mCurrentPoint.x, mCurrentPoint.y, mBubbleSize, mBubblePaint);

            if (mCrop != null && mIsShowMiniMap)
                mCrop.draw(canvas);
        }
        canvas.restore();
    }

    /**
     * One recorded stroke: its centre and radius, both in bitmap units, so it can be replayed at
     * any zoom or scaled for saving.
     */
    private class BlurData {
        private float mSize;
        private PointF mCoords;

        public BlurData(float size, PointF coords) {
            mSize = size;
            mCoords = coords;
        }

        public PointF getCoords() {
            return mCoords;
        }

        public float getSize() {
            return mSize;
        }
    }

    public void redo() {
        // This returns at the end of history. After the increment, the mosaic layer is rebuilt up
        // to the new index, including when the index reaches the list end.
        if (mCurrentIndex == mCoordArray.size())
            return;
        mCurrentIndex++;
        
        // While a rebuild is running, the index still advances but no new rebuild starts.
        if (!mIsProcessing) {
            drawBlur();
        }
    }

    /**
     * Clears every stroke and all history, then rebuilds the empty layer and block image from
     * mBitmap through LoadData. It does nothing once mBitmap is recycled, for example after
     * saveBitmap.
     */
    public void reset() {
        if (mBitmap == null || mBitmap.isRecycled())
            return;

        if (mMosaicImage != null && !mMosaicImage.isRecycled()) {
            mMosaicImage.recycle();
            mMosaicImage = null;
        }

        if (mBaseBitmap != null && !mBaseBitmap.isRecycled()) {
            mBaseBitmap.recycle();
            mBaseBitmap = null;
        }

        if (mCoordArray != null)
            mCoordArray.clear();

        mCurrentIndex = 0;
        invalidate();

        LoadData mBGTask = new LoadData();
        mBGTask.execute(mBitmap);
    }

    /**
     * Returns null instead of a Single while a rebuild runs. The Single paints the applied strokes
     * onto resultBitmap itself and emits it on success. The view's own bitmaps are recycled along
     * the way, so the view shows nothing afterwards until setData is called again.
     */
    public Single<Bitmap> saveBitmap(final Bitmap resultBitmap) {
        if (mIsProcessing)
            return null;

        return Single.create(emitter -> {
            // Fails unless the result bitmap, the view bitmap, the stroke layer and the attacher
            // are all present and the bitmaps are not recycled.
            if (resultBitmap == null || resultBitmap.isRecycled()
                    || mBitmap == null || mBitmap.isRecycled()
                    || mAttacher == null
                    || mBaseBitmap == null || mBaseBitmap.isRecycled()) {
                emitter.onError(new Exception("Save error : " + resultBitmap + " / " + mBitmap
                        + " / " + mAttacher + " / " + mBaseBitmap));
                if (pb_beauty != null) {
                    pb_beauty.setVisibility(View.GONE);
                }
                return;
            }

            mIsProcessing = true;

            // A listener that consumes every event blocks painting during the save.
            setOnTouchListener((view, event) -> true);

            mAttacher.setScale(1);
            mIsSaving = true;

            // Ratio from view-bitmap pixels to result pixels, for example 3000 / 1000 = 3; it
            // scales the stroke centres, the radii and the block size.
            final float scale = (float)resultBitmap.getWidth() / mBitmap.getWidth();
            if (mMosaicImage != null && !mMosaicImage.isRecycled())
                mMosaicImage.recycle();

            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }

            if (mBaseBitmap != null && !mBaseBitmap.isRecycled())
                mBaseBitmap.recycle();

            MemoryLogger.logMemory();

            // Shrink the image, then enlarge it with nearest-neighbour scaling to get the mosaic blocks
            mMosaicImage = Bitmap.createScaledBitmap(resultBitmap,
                (int)(resultBitmap.getWidth() / 30.0f / scale),
                (int)(resultBitmap.getHeight() / 30.0f / scale), false);
            Canvas tempCanvas = new Canvas(resultBitmap);

            // Dividing by 30 and by scale keeps the blocks the same size relative to the image as
            // in the preview. With a 3000 px result and scale 3, the small image is 33 px wide,
            // and stretching it back to 3000 gives blocks about 90 px wide, matching 30 px blocks
            // in the 1000 px view bitmap.
            ImageNativeLibrary jniImage = new ImageNativeLibrary(mMosaicImage);
            if (!mMosaicImage.isRecycled())
                mMosaicImage.recycle();
            // Nearest-neighbour stretching to the result size turns each small pixel into a
            // sharp-edged block.
            jniImage.scale(resultBitmap.getWidth(),
                    resultBitmap.getHeight(),
                    ImageNativeLibrary.ScaleMode.NearestNeighbour);
            mMosaicImage = jniImage.takeBitmap();

            // Paint the recorded strokes as a mask, then fill it with the mosaic image
            int layerID = tempCanvas.saveLayer(0, 0, resultBitmap.getWidth(),
                    resultBitmap.getHeight(), mEraserPaint, Canvas.ALL_SAVE_FLAG);
            // Only strokes before mCurrentIndex are painted, with centre and radius multiplied by
            // scale, so undone strokes are left out of the saved image.
            for (int i = 0; i < mCurrentIndex; i++) {
                tempCanvas.drawCircle(mCoordArray.get(i).getCoords().x * scale,
                        mCoordArray.get(i).getCoords().y * scale,
                        mCoordArray.get(i).getSize() * scale, mEraserPaint);
            }

            // SRC_IN keeps the block image only where the circles left alpha in the layer; the
            // soft edges from the blur mask give partial coverage.
            mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            tempCanvas.drawBitmap(mMosaicImage, 0, 0, mEraserPaint);
            mEraserPaint.setXfermode(null);

            // Restoring the layer composites the masked blocks over the photo already in
            // resultBitmap.
            tempCanvas.restoreToCount(layerID);

            // The flags are cleared and the stroke listener restored before the result is emitted.
            mIsSaving = false;
            setOnTouchListener(mOnTouchListener);
            mIsProcessing = false;

            if (mMosaicImage != null) {
                if (!mMosaicImage.isRecycled())
                    mMosaicImage.recycle();
                mMosaicImage = null;
            }

            emitter.onSuccess(resultBitmap);
        });
    }

    /**
     * Installed only when loading finishes, and consumes every event it receives.
     */
    private OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (mIsHiding)
                return true;

            if (mIsShowOriginal)
                return true;

            if (mIsProcessing)
                return true;

            if (mIsSaving)
                return true;

            if (mCurrentPoint != null) {
                mCurrentPoint.x = event.getX();
                mCurrentPoint.y = event.getY();
            }

            // Converts the view point to bitmap coordinates. For example, a touch at x 300 with
            // the image's left edge at 100 and zoom 2 gives (300 - 100) / 2 = 100.
            if (mOrigPt != null && mEmptyPoint != null) {
                mOrigPt.x = (mCurrentPoint.x - mEmptyPoint.x) / mAttacher.getScale();
                mOrigPt.y = (mCurrentPoint.y - mEmptyPoint.y) / mAttacher.getScale();
            }

            // In move mode the event only pans or zooms; nothing is painted or recorded.
            if (mIsMoving) {
                if (mAttacher != null) {
                    mAttacher.onTouch(view, event);
                }
                return true;
            }

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // DOWN falls through to MOVE after showing the minimap, so the first point also
                // truncates history and shows the brush.
                case MotionEvent.ACTION_DOWN:
                    if (mCrop != null) {
                        setCropView(mBitmap, mOrigPt.x, mOrigPt.y);
                        mIsShowMiniMap = true;
                        mCrop.fadeInAnchored(MosaicImageView.this);
                        mCrop.checkNearEdge(event.getX(), event.getY());
                    }
                case MotionEvent.ACTION_MOVE:
                    // Painting after an undo discards the redo tail. With 5 strokes and index 3,
                    // indices 4 and 3 are removed, leaving 3.
                    if (mCurrentIndex != mCoordArray.size()) {
                        for (int i = mCoordArray.size() - 1; i > mCurrentIndex - 1; i--) {
                            mCoordArray.remove(i);
                        }
                    }

                    if (mBitmap != null && !mBitmap.isRecycled()) {
                        if (mOrigPt != null && mCrop != null) {
                            mCrop.checkNearEdge(event.getX(), event.getY());
                            setCropView(mBitmap, mOrigPt.x, mOrigPt.y);
                        }
                    }
                    // Shows the brush circle; the stroke is not painted until the finger lifts.
                    mIsTouchDown = true;
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Only the lift position is painted and recorded, so each touch sequence
                    // leaves one circle. Its radius is converted to bitmap units so it matches the
                    // on-screen brush.
                    drawMosaic(mOrigPt.x, mOrigPt.y, mBubbleSize / mAttacher.getScale());

                    if (mCrop != null)
                        mCrop.fadeOutAnchored(MosaicImageView.this);

                    // Inserted at the index, which after the truncation above equals the list end.
                    if (mCoordArray != null && mOrigPt != null && mAttacher != null)
                        mCoordArray.add(mCurrentIndex, new BlurData(mBubbleSize / mAttacher.getScale(),
                                new PointF(mOrigPt.x, mOrigPt.y)));
                    mCurrentIndex++;

                    if (mCallback != null)
                        mCallback.onProcessed();
                    mIsTouchDown = false;
                    mIsShowMiniMap = false;
                    invalidate();
                    break;
                default:
                    break;
            }

            return true;
        }
    };

    /**
     * Builds the empty stroke layer and the block image for mBitmap. Touch is disabled from
     * onPreExecute until onPostExecute.
     */
    private class LoadData extends BackgroundTask<Bitmap, Void, Void> {
        @Override
        protected void onPreExecute() {
            if (pb_beauty != null)
                pb_beauty.setVisibility(View.VISIBLE);

            if (mBaseBitmap != null) {
                mBaseBitmap.recycle();
                mBaseBitmap = null;
            }

            if (mBitmapCanvas != null) {
                mBitmapCanvas = null;
            }

            if (mPorterMode != null) {
                mPorterMode = null;
            }

            if (mMosaicImage != null) {
                mMosaicImage.recycle();
                mMosaicImage = null;
            }

            // Earlier history is dropped because those strokes belong to the old layer.
            if (mCoordArray != null)
                mCoordArray.clear();
            mCurrentIndex = 0;

            setOnTouchListener(null);
        }

        @Override
        protected Void doInBackground(Bitmap... params) {
            // The block image is a copy shrunk 30 times and stretched back to layer size, so
            // blocks are about 30 layer pixels wide.
            if (params[0] != null) {
                mBaseBitmap = Bitmap
                        .createBitmap(mResizeSize[0],
                                mResizeSize[1], Bitmap.Config.ARGB_8888);
                mBitmapCanvas = new Canvas(
                        mBaseBitmap);
                mMosaicImage = Bitmap.createScaledBitmap(params[0],
                        (int)(params[0].getWidth() / 30.0f),
                        (int)(params[0].getHeight() / 30.0f), false);

                ImageNativeLibrary jniImage = new ImageNativeLibrary(mMosaicImage);

                if (!mMosaicImage.isRecycled())
                    mMosaicImage.recycle();

                jniImage.scale(mResizeSize[0], mResizeSize[1], ImageNativeLibrary.ScaleMode.NearestNeighbour);
                mMosaicImage = jniImage.takeBitmap();
            }

            // The converted touch point starts at the layer centre.
            if (mOrigPt != null) {
                mOrigPt.x = mResizeSize[0] / 2;
                mOrigPt.y = mResizeSize[1] / 2;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Off the main thread, the UI work is posted through the Activity. With any other
            // Context this is only logged, and touch stays disabled.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                if (mContext != null) {
                    if (mContext instanceof Activity) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pb_beauty.setVisibility(View.INVISIBLE);
                                setOnTouchListener(mOnTouchListener);
                                mCallback.onSizeChanged(mResizeSize[0],
                                        mResizeSize[1]);

                                MemoryLogger.logMemory();
                            }
                        });
                    } else {
                        Logger.log("Error : Context is not activity");
                    }
                } else {
                    Logger.log("Error : Context is null");
                }
            } else {
                if (pb_beauty != null)
                    pb_beauty.setVisibility(View.INVISIBLE);
                if (mOnTouchListener != null)
                    setOnTouchListener(mOnTouchListener);
                if (mCallback != null && mResizeSize != null)
                    mCallback.onSizeChanged(mResizeSize[0],
                            mResizeSize[1]);

                MemoryLogger.logMemory();
            }
        }
    }

    /**
     * Gives the minimap the source image, the touch point in bitmap coordinates, the zoom, the
     * brush radius in bitmap units, the view size, the brush paint and the stroke layer.
     */
    private void setCropView(Bitmap src, float x, float y) {
        if (mCrop == null) {
            return;
        }

        mCrop.setBitmap(src);

        PointF point = new PointF();
        point.set(x, y);
        mCrop.setPoint(point);
        mCrop.setScale(mAttacher.getScale());
        mCrop.setBubbleSize(mBubbleSize / mAttacher.getScale());
        mCrop.setMovePoint(x, y);
        mCrop.setLayoutSize(getWidth(), getHeight());
        mCrop.setMaskPaint(mBubblePaint);
        mCrop.setBaseBitmap(mBaseBitmap);
    }

    /**
     * Rebuilds the stroke layer off the main thread by replaying strokes 0 to mCurrentIndex - 1
     * onto a new bitmap, then swaps it in. The old layer is recycled on the main thread after the
     * swap.
     */
    private class DrawBlur extends BackgroundTask<Void, Void, Void> {
        private Bitmap mOldBaseBitmap;

        private void recycleOldBaseBitmap() {
            // The identity check keeps the live layer from being recycled when no swap happened.
            if (mOldBaseBitmap != null && mOldBaseBitmap != mBaseBitmap && !mOldBaseBitmap.isRecycled())
                mOldBaseBitmap.recycle();
            mOldBaseBitmap = null;
        }

        @Override
        protected void onPreExecute() {
            if (pb_beauty != null)
                pb_beauty.setVisibility(View.VISIBLE);
            // mIsProcessing makes drawBlur, saveBitmap and the touch listener refuse work until
            // onPostExecute clears it.
            mIsProcessing = true;
            if (mOnProcessingListener != null)
                mOnProcessingListener.onProcessing(mIsProcessing);
            mIsBlockHistory = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mBaseBitmap == null || mBaseBitmap.isRecycled())
                return null;

            if (mCoordArray == null)
                return null;

            // Rebuild the mosaic layer from the strokes up to the current history index
            mOldBaseBitmap = mBaseBitmap;
            // The current layer stays on screen while the new one is built, because mBaseBitmap is
            // replaced only after the replay.
            Bitmap rebuilt = Bitmap
                    .createBitmap(mResizeSize[0],
                            mResizeSize[1], Bitmap.Config.ARGB_8888);
            mBitmapCanvas = new Canvas(
                    rebuilt);

            // drawMosaic paints through mBitmapCanvas, which now targets the new bitmap.
            for (int i = 0; i < mCurrentIndex; i++) {
                drawMosaic(mCoordArray.get(i).getCoords().x, mCoordArray.get(i).getCoords().y,
                        mCoordArray.get(i).getSize());
            }
            mBaseBitmap = rebuilt;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Same thread handling as in LoadData; with a non-Activity Context the flags stay set.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                if (mContext != null) {
                    if (mContext instanceof Activity) {
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pb_beauty != null)
                                    pb_beauty.setVisibility(View.INVISIBLE);
                                if (mCallback != null)
                                    mCallback.onProcessed();
                                mIsBlockHistory = false;
                                mIsProcessing = false;
                                if (mOnProcessingListener != null)
                                    mOnProcessingListener.onProcessing(mIsProcessing);
                                recycleOldBaseBitmap();
                                invalidate();
                            }
                        });
                    } else {
                        Logger.log("Error : Context is not activity");
                    }
                } else {
                    Logger.log("Error : Context is null");
                }
            } else {
                if (pb_beauty != null)
                    pb_beauty.setVisibility(View.INVISIBLE);
                if (mCallback != null)
                    mCallback.onProcessed();
                mIsBlockHistory = false;
                mIsProcessing = false;
                if (mOnProcessingListener != null)
                    mOnProcessingListener.onProcessing(mIsProcessing);
                recycleOldBaseBitmap();
                invalidate();
            }
        }
    }

    /**
     * Starts at most one rebuild at a time; a call made during processing is dropped.
     */
    private void drawBlur() {
        if (mIsProcessing)
            return;

        DrawBlur mDrawTask = new DrawBlur();
        mDrawTask.execute();
    }

    /**
     * Paints one circle into the stroke layer, then refills every covered pixel with the block
     * image. SRC_IN keeps the block image only where the layer already has alpha, so earlier
     * strokes keep their blocks and the new circle gains them. Returns quietly until LoadData has
     * built the canvas and the block image.
     */
    private void drawMosaic(float x, float y, float size) {
        if (mBitmapCanvas == null) {
            return;
        }
        if (mMosaicImage == null || mMosaicImage.isRecycled()) {
            return;
        }
        if (mEraserPaint == null)
            return;

        mBitmapCanvas.drawARGB(0, 0, 0, 0);
        mBitmapCanvas.drawCircle(x, y, size, mEraserPaint);

        mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        if (mMosaicImage != null) {
            mBitmapCanvas.drawBitmap(mMosaicImage, 0, 0, mEraserPaint);
        }
        mEraserPaint.setXfermode(null);
    }

    public MosaicImageView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public MosaicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public MosaicImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initView();
    }

    /**
     * Brush outline paint: a 4 px stroke in white, with alpha set to 150 after the colour, which
     * replaces the colour's own alpha.
     */
    private void initPaint() {
        mBubblePaint = new Paint();
        mBubblePaint.setColor(Color.parseColor("#30ffffff"));
        mBubblePaint.setAlpha(150);
        mBubblePaint.setStyle(Paint.Style.STROKE);
        mBubblePaint.setStrokeWidth(4.0f);
    }

    /**
     * The attacher is created here so onDraw can use its display matrix; touches reach it only in
     * move mode, through the stroke listener.
     */
    private void initView() {
        initPaint();

        mOrigPt = new PointF();
        mAttacher = new PhotoViewAttacher(this);
        mEmptyPoint = new PointF();
        mCoordArray = new ArrayList<BlurData>();
    }

    /**
     * The size is taken in dp and stored in pixels; it is left unchanged when there is no Context.
     */
    public void setBubbleSize(int size) {
        if (mContext != null)
            mBubbleSize = LayoutHelper.getInstance2(mContext).convertDpIntToPx(size);

        invalidate();
    }

    /**
     * Must run before the view can draw or paint. Besides storing the arguments, it creates the
     * minimap and sets a 12 dp default brush, replacing any size set earlier.
     */
    public void setData(Bitmap src, int[] resizeSize, ProgressBar pb_beauty,
                        BeautyListener callback, BlurImageView.OnProcessingListener listener) {
        if (src == null || src.isRecycled())
            return;

        mResizeSize = resizeSize;
        mLayoutPoint = new Point(resizeSize[0],resizeSize[1]);
        mCurrentPoint = new PointF();

        mCallback = callback;
        mCrop = new MinimapView(mContext, resizeSize[0], HtmlHelper.cachedPoint.x);
        this.pb_beauty = pb_beauty;
        if (mContext != null)
            mBubbleSize = LayoutHelper.getInstance2(mContext).convertDpIntToPx(12);

        if (src != null) {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }

            // A source of exactly the target size is copied to get a mutable ARGB_8888 bitmap.
            // Otherwise it is scaled, with an odd width raised by one; for example, 1081 becomes
            // 1082.
            if (src.getWidth() == resizeSize[0] && src.getHeight() == resizeSize[1]) {
                mBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                mBitmap = Bitmap.createScaledBitmap(src, (resizeSize[0] % 2 == 1) ? resizeSize[0] + 1 : resizeSize[0],
                        resizeSize[1], true);
            }

            setImageBitmap(mBitmap);
        } else {
            Logger.log("Error : original bitmap is null");
        }

        // Stroke paint: opaque white circles with a 10 dp blur mask, giving soft edges whose alpha
        // later decides how much of the block image shows.
        mEraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mEraserPaint.setFlags(0);
        mEraserPaint.setColor(Color.WHITE);
        mEraserPaint.setMaskFilter(new BlurMaskFilter(LayoutHelper.getInstance2(mContext).convertDpIntToPx(10), BlurMaskFilter.Blur.NORMAL));
        mEraserPaint.setAntiAlias(true);

        mOnProcessingListener = listener;

        // Loading runs on the new mBitmap copy, not on src.
        LoadData mBGTask = new LoadData();
        mBGTask.execute(mBitmap);
    }

    public void setHideStatus(boolean hide) {
        mIsHiding = hide;
    }

    public void setMoving(boolean set) {
        mIsMoving = set;
    }

    /**
     * Shows or hides the brush circle centred in the view, for previewing its size without a
     * touch.
     */
    public void showCircle(boolean show) {
        mIsTouchDown = show;
        if (mCurrentPoint != null)
            mCurrentPoint.set(getWidth() / 2, getHeight() / 2);
        invalidate();
    }

    /**
     * Touches are ignored while original mode is on.
     */
    public void showOriginalBitmap(boolean original) {
        mIsShowOriginal = original;
        invalidate();
    }

    public void undo() {
        // The index is not decremented below zero. Undoing the first stroke leaves index 0, and
        // the rebuild then draws no strokes.
        if (mCurrentIndex == 0)
            return;
        mCurrentIndex--;
        
        // As in redo, the index moves but no rebuild starts while one is already running.
        if (!mIsProcessing) {
            drawBlur();
        }
    }
}
