/*
 * Lets the user paint soft, translucent strokes over a photo in colors sampled from the photo,
 * with undo, redo and a full-resolution save. setData makes a working copy (mBitmap) and a display
 * copy (mBitmapAfter), then attaches a PhotoViewAttacher for zoom and pan. The manual touch
 * listener builds a smoothed path in bitmap coordinates, burns it into mBitmapAfter on release and
 * records a copy of path and paint in a BeautyStrokeHelper. undo, redo and drawHistory rebuild
 * mBitmapAfter from mBitmap plus the first getStrokeCount() strokes. onDraw shows the result
 * through the attacher's matrix, then a brush circle and a MinimapView in screen space.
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
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.beauty.BeautyListener;
import com.zenvilin.album.camera.edit.beauty.BeautyStrokeHelper;
import com.zenvilin.album.camera.edit.beauty.FaceDetectorWrapper;
import com.zenvilin.album.camera.edit.beauty.MinimapView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.BaseAlertDialog;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.MemoryLogger;

import io.reactivex.Single;

import java.util.ArrayList;

public class DarkCircleView extends AppCompatImageView {

    /**
     * Brush circle size in dp; setData overwrites it with the pixel value, and setData runs its
     * body at most once per view, so the conversion happens once.
     */
    private int INIT_CIRCLE_SIZE = 15;
    /**
     * Minimum per-axis movement, in bitmap pixels, before a move adds a path segment.
     */
    private final float TOUCH_TOLERANCE = 4.0f;
    /**
     * Per-axis distance from the last path point that marks a gesture as a real stroke; setData
     * replaces it with 5 dp converted to pixels.
     */
    private float DRAW_TOLERANCE = 15.0f;
    /**
     * Blur radius for committed strokes; saveBitmap multiplies it by the output-to-working size
     * ratio.
     */
    private int BLUR = 10;

    private Activity mActivity;
    private NaturalDialog mAlertDialog;
    private BeautyListener mCallback;

    private Paint mFacePaint;
    private Path mPath;
    private Paint mPathPaint;
    /**
     * Geometry and style of the stroke being committed on release; copies of both go into the
     * helper's history.
     */
    private Path mDarkCirclePath;
    private Paint mDarkCirclePaint;
    /**
     * Working-size copy of the input; strokes are never drawn on it, so it is the clean base for
     * every rebuild and for color sampling.
     */
    private Bitmap mBitmap;
    /**
     * mBitmap plus all applied strokes; this is what onDraw shows.
     */
    private Bitmap mBitmapAfter;
    private ProgressBar pb_beauty;

    /**
     * Brush diameter in screen pixels, set by setProgress; dividing by the zoom scale gives the
     * width in bitmap pixels.
     */
    private int mWidth;
    private Point mLayoutPoint;

    private boolean mIsMoving;
    private boolean mIsManual;
    private boolean mIsShowCircle;
    private boolean mIsHiding;
    private boolean mIsShowOriginal;
    /**
     * True between touch down and up, so onDraw renders the live path.
     */
    private boolean mIsDrawing;
    /**
     * Set on touch down and cleared by the first drawing move, so redo history is trimmed at most
     * once per gesture.
     */
    private boolean mIsTouchDown;
    /**
     * While true, onDraw skips the display matrix and the screen overlays.
     */
    private boolean mIsSaving;
    /**
     * Set once the finger passes DRAW_TOLERANCE; without it a tap or small jitter commits nothing.
     */
    private boolean mIsStartDrawing;

    private MinimapView mCrop;
    private BeautyStrokeHelper mDarkCircle;
    private PhotoViewAttacher mAttacher;
    private Canvas mDarkCircleCanvas;

    private PointF mTouch;
    /**
     * Last point added to the path, in bitmap coordinates.
     */
    private PointF mPathPoint;
    private PointF mCurrentTouchCoord;
    /**
     * Touch position in view coordinates, used to center the brush circle.
     */
    private PointF mCurrentTouchCoordOnScreen;

    private RectF mSelectRect;

    /**
     * Faces found by LoadData; only the first one is used.
     */
    private SparseArray<Face> mFaces;
    private Face mCurrentFace;

    public enum TOGGLE {
        AUTO, MANUAL
    }

    /**
     * Activity constructor: setData runs at once, so this path needs a non-null listener and
     * HtmlHelper.cachedPoint. The XML constructors leave the bitmap unset until setData is called.
     */
    public DarkCircleView(Activity activity, Bitmap bitmap, int[] layoutSize, ProgressBar pb_beauty, BeautyListener listener) {
        super(activity);
        this.mActivity = activity;
        this.mLayoutPoint = new Point(layoutSize[0], layoutSize[1]);
        initView();
        setData(bitmap, layoutSize, pb_beauty, listener);
    }

    public DarkCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mLayoutPoint = new Point();
        initView();
    }

    public DarkCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mLayoutPoint = new Point();
        initView();
    }

    /**
     * The dialog is only created through setActivity.
     */
    private void initDialog() {
        if (mActivity != null) {
            mAlertDialog = new NaturalDialog(mActivity);
            mAlertDialog.setDialogType(BaseAlertDialog.AlertType.CUSTOM);
            mAlertDialog.setCustomType(NaturalDialog.CustomType.FACE_DETECT_FAILED.toString());
        }
    }

    private void initPoints() {
        mTouch = new PointF();
        mPathPoint = new PointF();
        mCurrentTouchCoord = new PointF();

        // Initial brush circle position: half the cached width and half of the height minus
        // HtmlHelper.pixelHeight. Integer division happens before the cast, e.g. point (1081,
        // 2001) with pixelHeight 200 gives (540, 900).
        if (HtmlHelper.cachedPoint != null) {
            Point point = HtmlHelper.cachedPoint;
            mCurrentTouchCoordOnScreen = new PointF((float) (point.x / 2), (float) ((point.y - HtmlHelper.pixelHeight) / 2));
        } else {
            mCurrentTouchCoordOnScreen = new PointF();
        }
    }

    private void initPaint() {
        mFacePaint = new Paint();
        mFacePaint.setAntiAlias(true);
        mFacePaint.setFilterBitmap(true);
        mFacePaint.setColor(Color.WHITE);
        mFacePaint.setStyle(Paint.Style.STROKE);
        mFacePaint.setStrokeWidth(5.0f);

        mPathPaint = new Paint();
        mPathPaint.setAntiAlias(true);
        mPathPaint.setDither(true);
        mPathPaint.setColor(Color.WHITE);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        // Width of the live path; onDraw replaces it with mWidth divided by the zoom scale.
        mPathPaint.setStrokeWidth(25);
        mPathPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mDarkCirclePaint = new Paint();
        mDarkCirclePaint.setStyle(Paint.Style.STROKE);
        mDarkCirclePaint.setStrokeJoin(Paint.Join.ROUND);
        mDarkCirclePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void initPath() {
        mPath = new Path();
        mDarkCirclePath = new Path();
    }

    private void initBooleanVariables() {
        mIsManual = true;
        mIsDrawing = false;
    }

    /**
     * Unbound canvas; it is bound to mBitmapAfter with setBitmap at each commit, so it never holds
     * a recycled bitmap.
     */
    private void initCanvas() {
        mDarkCircleCanvas = new Canvas();
    }
    private void initView() {
        initBooleanVariables();
        initPoints();
        initPaint();
        initPath();
    }

    /**
     * Background face detection. onPreExecute shows the spinner, and doInBackground runs a
     * landmark detector on mBitmap. onPostExecute, on the UI thread, picks AUTO with the first
     * face or falls back to manual mode.
     */
    private class LoadData extends AsyncTask<Void, Void, Void> {

        protected void onPreExecute() {
            if (pb_beauty != null) {
                pb_beauty.setVisibility(VISIBLE);
            }
        }

        protected Void doInBackground(Void... params) {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                if (mActivity == null) {
                    Logger.log("Activity is null");
                } else {
                    FaceDetector detector = new FaceDetector.Builder(mActivity)
                            .setTrackingEnabled(true)
                            .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                            .build();

                    FaceDetectorWrapper wrapper = new FaceDetectorWrapper(detector);
                    Frame frame = new Frame.Builder().setBitmap(mBitmap).build();
                    // mFaces is written here on the worker thread and read in onPostExecute.
                    mFaces = wrapper.detect(frame);
                    // The wrapper is released right after the single detection, so a detector is
                    // never reused.
                    wrapper.release();
                }
            } else {
                Logger.log("FaceDetector : bitmap is null or recycled");
            }
            return null;
        }

        protected void onPostExecute(Void param) {
            if ((mFaces != null) && (mFaces.size() > 0)) {
                Logger.log("Success. Face size : " + mFaces.size());
                mIsManual = false;
                // setImageSelectStatus clears all strokes before the face is applied.
                setImageSelectStatus(TOGGLE.AUTO);
                mCurrentFace = mFaces.valueAt(0);

                // If no landmarks can be found, the view still falls back to manual mode even
                // though a face was detected.
                if (!mDarkCircle.findFaceLandmarks(mCurrentFace)) {
                    failedGetFace();
                }
            } else {
                Logger.log("Face detect failed");
                failedGetFace();
            }
            if (pb_beauty != null) {
                pb_beauty.setVisibility(GONE);
            }
            if (mCallback != null && (mBitmap != null && !mBitmap.isRecycled())) {
                mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
            }
            invalidate();
        }
    }

    public void setMoving(boolean isMoving) {
        mIsMoving = isMoving;
        invalidate();
    }

    /**
     * Only the first valid bitmap is accepted. mCallback must be non-null, because failedGetFace
     * and the last line call it unguarded. HtmlHelper.cachedPoint must be set for the MinimapView.
     */
    public void setData(Bitmap bitmap, int[] layoutSize, ProgressBar pb_beauty, BeautyListener listener) {
        if (mBitmap != null) {
            // 이미 비트맵이 설정되어 있으면 다시 설정하지 않는다
            return;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        this.mCallback = listener;
        this.pb_beauty = pb_beauty;

        // Same size: a mutable ARGB_8888 copy. Otherwise the bitmap is scaled to the layout with
        // an odd width rounded up to even, e.g. a 1081x1920 layout gives a 1082x1920 bitmap.
        if ((bitmap.getWidth() == layoutSize[0]) && (bitmap.getHeight() == layoutSize[1])) {
            this.mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            int layoutWidth = layoutSize[0];
            if (layoutWidth % 2 == 1) {
                layoutWidth++;
            }
            this.mBitmap = Bitmap.createScaledBitmap(bitmap, layoutWidth, layoutSize[1], true);
        }
        this.mBitmapAfter = mBitmap.copy(Bitmap.Config.ARGB_8888, mBitmap.isMutable());
        // The helper has to exist before failedGetFace below, because clearBitmap calls resetColor
        // and clearStrokes on it.
        this.mDarkCircle = new BeautyStrokeHelper(getContext(), mBitmap);
        this.mSelectRect = new RectF();
        this.mLayoutPoint.set(layoutSize[0], layoutSize[1]);
        // Start position for mTouch: the center of the layout, e.g. 1080x1920 gives (540, 960).
        this.mTouch.set((float) (mLayoutPoint.x / 2), (float) (mLayoutPoint.y / 2));

        this.mCrop = new MinimapView(mActivity, layoutSize[0], HtmlHelper.cachedPoint.x);
        mCrop.setVisibility(VISIBLE);

        INIT_CIRCLE_SIZE = LayoutHelper.getInstance2(mActivity).convertDpIntToPx(INIT_CIRCLE_SIZE);
        // The attacher must exist before any touch, since the listener reads its display rect and
        // scale.
        this.mAttacher = new PhotoViewAttacher(this);
        setImageBitmap(mBitmap);
        // Starts in manual mode, which also installs the drawing touch listener and rebuilds
        // mBitmapAfter.
        failedGetFace();

        if (getContext() != null) {
            DRAW_TOLERANCE = LayoutHelper.getInstance2(getContext()).convertDpIntToPx(5);
        }
        mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
        if (mActivity != null) {
            initDialog();
        }
    }

    /**
     * Both modes discard strokes. Only MANUAL installs the touch listener; AUTO leaves the current
     * listener in place.
     */
    public void setImageSelectStatus(TOGGLE toggleImage) {
        if (toggleImage == TOGGLE.MANUAL) {
            mIsManual = true;
            clearBitmap();
            setOnTouchListener(mOnManualTouchListener);
        } else {
            mIsManual = false;
            clearBitmap();
        }
        invalidate();
    }

    /**
     * mCallback must be non-null here.
     */
    private void failedGetFace() {
        mIsManual = true;
        mCurrentFace = null;
        setImageSelectStatus(TOGGLE.MANUAL);
        mCallback.onClear();
    }

    /**
     * Discards all applied strokes and the helper's history, then rebuilds mBitmapAfter from
     * mBitmap. Canvas and paints are recreated, so the old canvas no longer points at the recycled
     * bitmap and the paints return to their initial widths with no mask filter. mBitmap and
     * mDarkCircle must be set.
     */
    public void clearBitmap() {
        if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
            mBitmapAfter.recycle();
            mBitmapAfter = null;
        }
        this.mBitmapAfter = mBitmap.copy(Bitmap.Config.ARGB_8888, mBitmap.isMutable());

        initCanvas();
        initPaint();
        mDarkCircle.resetColor();
        mDarkCircle.clearStrokes();
        invalidate();
    }

    /**
     * Pushes the current bitmap, path and zoom to the minimap.
     */
    private void setCropView(Bitmap selectBitmap, PointF selectPoint, Path path, Paint paint) {
        if (mCrop != null) {
            if (mAttacher != null && mCurrentTouchCoord != null) {
                mCrop.setBitmap(selectBitmap);
                mCrop.setPoint(selectPoint);
                mCrop.setScale(mAttacher.getScale());
                mCrop.setPath(path, paint, mWidth / mAttacher.getScale());
                mCrop.setLayoutSize(getWidth(), getHeight());
                mCrop.setTouchCircle(null, 0, null);
                if (!mIsStartDrawing) {
                    mCrop.setPointMove(mCurrentTouchCoord);
                    // The radius reduces to mWidth / 2 at any scale, e.g. mWidth 90 gives 45; once
                    // a stroke has started the radius is set to 0.
                    mCrop.setBubbleSize(mWidth / mAttacher.getScale() / (2.0f / mAttacher.getScale()));
                } else {
                    mCrop.setBubbleSize(0f);
                }
            }
        }
    }

    /**
     * Moves the helper's applied-stroke count back one and rebuilds the display bitmap. redo does
     * the same forward.
     */
    public void undo() {
        if (mDarkCircle == null || mBitmapAfter == null || mBitmapAfter.isRecycled()) {
            return;
        }
        mDarkCircle.decrementCount();
        drawHistory();
    }

    public void redo() {
        if (mDarkCircle == null || mBitmapAfter == null || mBitmapAfter.isRecycled()) {
            return;
        }
        mDarkCircle.incrementCount();
        drawHistory();
    }

    /**
     * True when more strokes are recorded than applied, e.g. 3 paths with a count of 2.
     */
    public boolean isCanRedo() {
        if (mDarkCircle == null) {
            return false;
        }
        if (mDarkCircle.getPaths().size() != mDarkCircle.getStrokeCount()) {
            return true;
        }
        return false;
    }

    /**
     * True when at least one recorded stroke is currently applied.
     */
    public boolean isCanUndo() {
        if (mDarkCircle == null) {
            return false;
        }
        if (mDarkCircle.getPaths().size() > 0 && mDarkCircle.getStrokeCount() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds from the clean mBitmap and replays strokes 0 to count-1 with their stored paints,
     * so undo needs no inverse step. For example, with 5 paths and a count of 3, strokes 0, 1 and
     * 2 are drawn.
     */
    private void drawHistory() {
        if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
            mBitmapAfter.recycle();
        }
        mBitmapAfter = mBitmap.copy(Bitmap.Config.ARGB_8888, mBitmap.isMutable());
        Canvas undoCanvas = new Canvas(mBitmapAfter);
        for (int i = 0; i < mDarkCircle.getStrokeCount(); i++) {
            undoCanvas.drawPath(mDarkCircle.getPaths().get(i), mDarkCircle.getPaints().get(i));
        }
        if (mCallback != null) {
            mCallback.onProcessed();
        }
        invalidate();
    }

    /**
     * Brush diameter is 10 + progress dp, e.g. progress 20 is 30 dp, or 90 px at density 3; it is
     * only updated when an activity is set.
     */
    public void setProgress(int progress) {
        if (mActivity != null) {
            mWidth = LayoutHelper.getInstance2(mActivity).convertDpIntToPx(10 + progress);
        }
        if (mBitmapAfter != null && mPathPoint != null && mFacePaint != null) {
            // A zero coordinate means no touch yet, so the minimap point falls back to the bitmap
            // center.
            if (mPathPoint.x == 0f || mPathPoint.y == 0f) {
                mPathPoint.set((float) (mBitmapAfter.getWidth() / 2), (float) (mBitmapAfter.getHeight() / 2));
            }
        }
        invalidate();
    }
    public void reset() {
        clearBitmap();
        if (mCallback != null) {
            mCallback.onProcessed();
        }
        invalidate();
    }

    /**
     * While true, onDraw shows mBitmap and the touch listener ignores input.
     */
    public void showOriginalBitmap(boolean isShow) {
        mIsShowOriginal = isShow;
        invalidate();
    }

    /**
     * While hiding, touches are passed on (false) and nothing is drawn or redrawn.
     */
    public void setHideStatus(boolean isHide) {
        mIsHiding = isHide;
    }

    /**
     * Recycles both bitmaps and clears references; afterwards onDraw returns early because
     * mLayoutPoint is null.
     */
    public void destory() {
        this.setOnTouchListener(null);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
            mBitmapAfter.recycle();
            mBitmapAfter = null;
        }
        mOnManualTouchListener = null;
        mTouch = null;
        if (mFaces != null) {
            mFaces.clear();
            mFaces = null;
        }
        mSelectRect = null;
        mAlertDialog = null;
        mCurrentFace = null;
        mFacePaint = null;
        mCallback = null;
        pb_beauty = null;
        if (mCrop != null) {
            mCrop.recycle();
            mCrop = null;
        }
        mAttacher = null;
        if (mDarkCircle != null) {
            mDarkCircle.reset();
        }
        mPathPaint = null;
        mLayoutPoint = null;
        mPath = null;
        mDarkCirclePath = null;
        mDarkCirclePaint = null;
        mPathPoint = null;
        mDarkCircleCanvas = null;
    }

    public void showCircle(boolean isShowCircle) {
        mIsShowCircle = isShowCircle;
        invalidate();
    }

    public boolean getStatus() {
        return mIsManual;
    }

    /**
     * Bitmap content is drawn under the attacher's display matrix, so bitmap-coordinate paths
     * follow zoom and pan. The brush circle and minimap are drawn after restore, in view
     * coordinates.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas == null || isInEditMode() || mLayoutPoint == null) {
            return;
        }
        if (mBitmap != null && !mBitmap.isRecycled()) {
            if (mDarkCircle == null) {
                return;
            }
            canvas.save();
            Matrix displayMatrix = null;
            if (mAttacher != null) {
                displayMatrix = new Matrix();
                mAttacher.getDisplayMatrix(displayMatrix);
            }
            if (mAttacher == null || displayMatrix == null) {
                canvas.restore();
                return;
            }
            // 저장할때만 스케일 적용을 덜하게...
            if (!mIsSaving) {
                canvas.setMatrix(displayMatrix);
            }
            if (mIsShowOriginal) {
                canvas.drawBitmap(mBitmap, 0f, 0f, null);
                return;
            }

            canvas.drawBitmap(mBitmapAfter, 0f, 0f, null);
            if (mIsDrawing) {
                // Dividing by scale keeps the on-screen width at mWidth, e.g. mWidth 90 at scale 2
                // is 45 bitmap pixels.
                mPathPaint.setStrokeWidth(mWidth / mAttacher.getScale());
                canvas.drawPath(mPath, mPathPaint);
            }
            canvas.restore();
            if (!mIsSaving) {
                if (mIsShowCircle || mIsTouchDown) {
                    if (mCurrentTouchCoordOnScreen != null) {
                        canvas.drawCircle(mCurrentTouchCoordOnScreen.x, mCurrentTouchCoordOnScreen.y, mWidth / mAttacher.getScale() / (2.0f / mAttacher.getScale()), mFacePaint);
                    }
                }
                canvas.save();
                if (mCrop != null) {
                    mCrop.draw(canvas);
                }
                canvas.restore();
            }
        } else {
            Logger.log("Bitmap is null or recycled " + mBitmap + " / " + mBitmapAfter);
        }
    }

    /**
     * Returns null while the original is shown. The work runs on subscription: it resets the zoom,
     * recycles both working bitmaps, and redraws the applied strokes onto mOutput scaled to its
     * size.
     */
    public Single<Bitmap> saveBitmap(Bitmap mOutput) {
        if (mIsShowOriginal) {
            return null;
        }
        return Single.create(emitter -> {
            if (mBitmap != null && !mBitmap.isRecycled() && mBitmapAfter != null && !mBitmapAfter.isRecycled() && mOutput != null && !mOutput.isRecycled() && mDarkCircle != null) {
                if (mAttacher != null) {
                    mAttacher.setScale(1f);
                    mIsSaving = true;
                    // Scale from working to output pixels, e.g. 4000 / 1000 = 4.
                    float ratio = (float) mOutput.getWidth() / mBitmap.getWidth();
                    if (mBitmap != null && !mBitmap.isRecycled()) {
                        mBitmap.recycle();
                    }
                    if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
                        mBitmapAfter.recycle();
                    }
                    MemoryLogger.logMemory();
                    Canvas resultCanvas = new Canvas(mOutput);
                    Matrix mScaleMatrix = new Matrix();
                    RectF rect = new RectF();

                    ArrayList<Path> paths = mDarkCircle.getPaths();
                    ArrayList<Paint> paints = mDarkCircle.getPaints();
                    if (paths == null || paints == null) {
                        emitter.onError(new Exception("history is null"));
                    }

                    // Strokes past the applied count (undone ones) are left out.
                    int layerCount = Math.min(paths.size(), mDarkCircle.getStrokeCount());

                    for (int i = 0; i < layerCount; i++) {
                        Path path = paths.get(i);
                        Paint paint = paints.get(i);
                        if (path != null && paint != null) {
                            path.computeBounds(rect, true);
                            // Scaling about the path's center and then moving that center to
                            // center * ratio is the same as scaling about the origin. For example,
                            // point (100, 50) with ratio 4 ends at (400, 200), which matches the
                            // output's coordinates.
                            mScaleMatrix.setTranslate(rect.centerX() * ratio - rect.centerX(), rect.centerY() * ratio - rect.centerY());
                            mScaleMatrix.preScale(ratio, ratio, rect.centerX(), rect.centerY());
                            // This changes the stored paths and paints in place, so the helper's
                            // history is at output scale afterwards.
                            path.transform(mScaleMatrix);
                            // Blur and width grow by the same ratio, so strokes look the same
                            // relative to the image, e.g. blur 10 becomes 40.
                            paint.setMaskFilter(new BlurMaskFilter(BLUR * ratio, BlurMaskFilter.Blur.NORMAL));
                            paint.setStrokeWidth(paint.getStrokeWidth() * ratio);
                        }
                    }
                    resultCanvas.drawBitmap(mOutput, 0.0f, 0.0f, null);

                    for (int i = 0; i < layerCount; i++) {
                        resultCanvas.drawPath(paths.get(i), paints.get(i));
                    }
                    mIsSaving = false;
                    emitter.onSuccess(mOutput);
                    return;
                }
            }
            // On failure the spinner is hidden as well.
            emitter.onError(new Exception("Save error : " + mBitmap + " / " + mBitmapAfter + " / " + mOutput + " / " + mDarkCircle));
            if (pb_beauty != null) {
                pb_beauty.setVisibility(GONE);
            }
        });
    }

    /**
     * Renders the whole view, overlays included, into the given bitmap and returns that same
     * bitmap.
     */
    private Bitmap captureCanvas(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);
        return bitmap;
    }

    /**
     * Drawing listener installed in manual mode.
     */
    private View.OnTouchListener mOnManualTouchListener = new View.OnTouchListener() {

        public boolean onTouch(View v, MotionEvent event) {
            if (mIsHiding) {
                return false;
            }

            if (mIsShowOriginal) {
                return false;
            } else {
                // View to bitmap coordinates: subtract the displayed image's top-left, then divide
                // by the zoom, e.g. x 300, left 100, scale 2 gives 100.
                float touchX = (event.getX() - mAttacher.getDisplayRect().left) / mAttacher.getScale();
                float touchY = (event.getY() - mAttacher.getDisplayRect().top) / mAttacher.getScale();
                if (mCurrentTouchCoord != null) {
                    mCurrentTouchCoord.set(touchX, touchY);
                }

                if (mCurrentTouchCoordOnScreen != null) {
                    mCurrentTouchCoordOnScreen.set(event.getX(), event.getY());
                }

                // In move mode the gesture is passed to the attacher for pan and zoom and nothing
                // is drawn.
                if (mIsMoving) {
                    mAttacher.onTouch(v, event);
                    return true;
                }

                // Masking strips the pointer index, so pointer actions compare against the base
                // codes.
                int action = event.getAction() & MotionEvent.ACTION_MASK;
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        if (mPath != null && mPathPoint != null && mDarkCirclePath != null && mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
                            mIsTouchDown = true;
                            mIsDrawing = true;

                            if (mCrop != null) {
                                setCropView(mBitmapAfter, mPathPoint, mPath, mPathPaint);
                                mCrop.fadeInAnchored(DarkCircleView.this);
                            }

                            // Each gesture starts a new path at the touch point; the committed
                            // path is cleared too.
                            mPath.reset();
                            mPath.moveTo(touchX, touchY);
                            mDarkCirclePath.reset();
                            mPathPoint.set(touchX, touchY);
                            invalidate();

                            if (mCrop != null) {
                                mCrop.checkNearEdge(event.getX(), event.getY());
                            }

                        } else {
                            Logger.log("ACTION_DOWN Canvas or Path or Point is null");
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mDarkCircle == null || mPathPoint == null || mPath == null || mPathPaint == null) {
                            return true;
                        }

                        // Per-axis distance from the last path point.
                        float dx = Math.abs(touchX - mPathPoint.x);
                        float dy = Math.abs(touchY - mPathPoint.y);

                        if ((dx >= DRAW_TOLERANCE) || (dy >= DRAW_TOLERANCE)) {
                            mIsStartDrawing = true;
                        }

                        if ((dx >= TOUCH_TOLERANCE) || (dy >= TOUCH_TOLERANCE)) {
                            if (mIsStartDrawing) {
                                // First drawing move after an undo: recorded strokes beyond the
                                // applied count are removed, so the new stroke replaces the redo
                                // history. The loop calls removePath and removePaint for i from
                                // size down to count + 1, e.g. size 5 and count 3 gives i = 5 and
                                // 4.
                                if ((mDarkCircle.getStrokeCount() != mDarkCircle.getPaths().size()) && mIsTouchDown) {
                                    for (int i = mDarkCircle.getPaths().size(); i > mDarkCircle.getStrokeCount(); i--) {
                                        mDarkCircle.removePath(i);
                                        mDarkCircle.removePaint(i);
                                        mCallback.onProcessed();
                                    }
                                    mIsTouchDown = false;
                                } else {
                                    mIsTouchDown = false;
                                }
                                // Uses the previous point as the control point and the midpoint as
                                // the end point to smooth the line, e.g. previous (10,10) and
                                // touch (20,30) curve to (15,20).
                                mPath.quadTo(mPathPoint.x, mPathPoint.y, (mPathPoint.x + touchX) / 2, (mPathPoint.y + touchY) / 2);

                                mPathPoint.x = touchX;
                                mPathPoint.y = touchY;
                                // Samples from the clean mBitmap, so strokes already applied do
                                // not tint the color.
                                mDarkCircle.sampleColor(mBitmap, (int) mPathPoint.x, (int) mPathPoint.y, true);
                            }
                        }

                        if (mCrop != null) {
                            mCrop.checkNearEdge(event.getX(), event.getY());
                            setCropView(mBitmapAfter, mPathPoint, mPath, mPathPaint);
                        }
                        invalidate();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    // Cancel is handled like up, so an interrupted gesture still commits a started
                    // stroke.
                    case MotionEvent.ACTION_UP:
                        mIsDrawing = false;
                        mIsTouchDown = false;

                        if (mCrop != null) {
                            mCrop.fadeOutAnchored(DarkCircleView.this);
                        }

                        if (mIsStartDrawing && (mDarkCirclePaint != null && mDarkCirclePath != null)) {
                            // Extends the path to the last sampled point, since quadTo only
                            // reached the midpoint.
                            mPath.lineTo(mPathPoint.x, mPathPoint.y);
                            mDarkCirclePath.addPath(mPath);

                            mDarkCirclePaint.setColor(mDarkCircle.getCurrentColor());
                            // Alpha 35 of 255 with blur gives a soft, partly see-through cover
                            // that builds up with repeated strokes.
                            mDarkCirclePaint.setAlpha(35);
                            mDarkCirclePaint.setStrokeWidth(mWidth / mAttacher.getScale());
                            mDarkCirclePaint.setMaskFilter(new BlurMaskFilter((float) BLUR, BlurMaskFilter.Blur.NORMAL));
                            mDarkCircleCanvas.setBitmap(mBitmapAfter);
                            mDarkCircleCanvas.drawPath(mDarkCirclePath, mDarkCirclePaint);

                            // Copies are stored because mDarkCirclePath and mDarkCirclePaint are
                            // reused by later gestures.
                            mDarkCircle.addStroke(new Path(mDarkCirclePath), new Paint(mDarkCirclePaint));

                            if (mCallback != null) {
                                mCallback.onProcessed();
                            }

                            // Resets the sampled color so the next stroke samples afresh.
                            mDarkCircle.resetColor();
                        }
                        // Reset for every gesture, even one that drew nothing.
                        mIsStartDrawing = false;
                        invalidate();
                        break;
                }
                // The event is consumed, so the attacher does not also pan or zoom.
                return true;
            }
        }
    };
}
