/*
 * Lets the user paint soft, blurred skin-tone strokes over a photo shown in a zoomable
 * PhotoViewAttacher view, and produces the edited full-resolution bitmap. Touches are mapped from
 * screen to bitmap coordinates and built into a smoothed Path. On finger-up, each stroke is masked
 * out of the working bitmap, blended with a desaturating multiply or screen paint into a merged
 * bitmap, and recorded in a history list. onDraw shows the merged result, the live stroke and a
 * brush circle, or the untouched image when the original is requested. saveBitmap replays every
 * recorded stroke, scaled up, on a copy of the full-size original. setData must succeed once
 * before touches, drawing or saving do anything, and destory releases the bitmaps.
 */
package com.zenvilin.album.camera.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.beauty.BeautyListener;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.BaseAlertDialog;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.MemoryLogger;

import io.reactivex.Single;

import java.util.ArrayList;

/**
 * 피부톤 설정을 위해 만들어진 View
 * Bitmap을 그리며 편집 결과 Bitmap 반환
 */
public class SkintoneView extends AppCompatImageView {
    private Activity mActivity;

    /**
     * Working copy of the input, sized to the requested width and height; strokes are recorded in
     * its pixel space.
     */
    private Bitmap mBitmap;
    /**
     * Scratch bitmap holding only the image pixels under the latest stroke, produced by doClip; it
     * is recreated blank before each use.
     */
    private Bitmap mBitmapAfter; // after bitmap

    /**
     * Starts as 15 dp and is converted to pixels in setData.
     */
    private int INIT_CIRCLE_SIZE = 15;
    public static enum TOGGLE {AUTO, MANUAL}

    private PhotoViewAttacher mAttacher;
    private Paint circlePaint;
    private PointF mCurrentTouchCoord;
    private PointF mCurrentTouchCoordOnScreen;
    private PointF mPathPoint;
    private boolean mIsMoving;
    private boolean mIsHiding;

    private boolean mIsStartDrawing;
    /**
     * Minimum movement, in bitmap units, before an already-started stroke gets a new curve
     * segment.
     */
    private final float TOUCH_TOLERANCE = 4f;
    /**
     * Movement needed before a stroke counts as drawn; setData replaces the default 15 with 5 dp
     * in pixels.
     */
    private float DRAW_TOLERANCE = 15f;
    private Path mPath;
    private Path drawPath;

    private Canvas blendingCanvas;
    private Paint canvasPaint;
    private Paint blendingPaint;
    private Paint drawPaint;

    private boolean mIsTouchDown;
    private boolean mIsShowOriginal;
    private int mWidth;
    private BeautyListener mCallback;
    private ProgressBar pb_beauty;
    private boolean mIsSaving;
    private boolean mIsShowCircle;
    private NaturalDialog mAlertDialog;

    /**
     * Accumulated result of all committed strokes; while null, the next stroke starts from mBitmap
     * instead.
     */
    private Bitmap bitmapMerge;
    /**
     * Blur radius for the stroke mask; saveBitmap multiplies it by the size ratio so the edge
     * softness matches at full resolution.
     */
    private int BLUR = 60;
    /**
     * True only during the first merge into a fresh bitmapMerge, so doBlend uses mBitmap as the
     * base rather than the empty new bitmap.
     */
    private boolean isFirstDrawing = false;
    /**
     * Set around offscreen renders so doBlend skips the display matrix and the brush circle, and
     * blends mBitmapAfter in.
     */
    private boolean isDrawing = false;
    private boolean isDrawPath;
    private boolean isWhiteningMode = false;

    /**
     * Snapshot of one committed stroke: its own copies of the stroke paint, blend paint and path,
     * replayed by saveBitmap at full resolution.
     */
    private class History {
        private Paint drawPaint;
        private Paint canvasPaint;
        private Path path;

        public History(Paint drawPaint, Paint canvasPaint, Path path ) {
            this.drawPaint = drawPaint;
            this.canvasPaint = canvasPaint;
            this.path = path;
        }

        public Path getPath() {
            return path;
        }

        public Paint getCanvasPaint() { return canvasPaint; }

        public Paint getDrawPaint() { return drawPaint; }
    }

    private ArrayList<History> history = new ArrayList<>();


    /**
     * Runs setData before initView, so the activity must be stored first; setData reads it for dp
     * conversion.
     */
    public SkintoneView(Activity activity, Bitmap bitmap, int[] wh, ProgressBar pb, BeautyListener callback) {
        super(activity);
        mActivity = activity;
        setData(bitmap, wh, pb, callback);
        initView();
    }

    public SkintoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    public SkintoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public void showCircle(boolean show) {
        mIsShowCircle = show;
        invalidate();
    }

    public void setHideStatus(boolean isHide) {
        mIsHiding = isHide;
    }

    /**
     * The dialog exists only once a non-null activity is supplied here.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
        if (mActivity != null) {
            initDialog();
        }
    }

    /**
     * 컨펌창 노출을 위한 다이얼로그 init
     */
    private void initDialog() {
        if (mActivity != null) {
            // Builds a custom-type dialog preset to the FACE_DETECT_FAILED layout.
            mAlertDialog = new NaturalDialog(mActivity);
            mAlertDialog.setDialogType(BaseAlertDialog.AlertType.CUSTOM);
            mAlertDialog.setCustomType(NaturalDialog.CustomType.FACE_DETECT_FAILED.toString());
        }
    }

    private void initView() {
        initCanvas();
        initPoints();
        initPaint();
        initPath();
    }

    private void initCanvas() {
        blendingCanvas = new Canvas();
    }

    private void initPoints() {
        mPathPoint = new PointF();

        mCurrentTouchCoord = new PointF();
        // The starting on-screen point comes from a shared cached point: x halved, and y reduced
        // by pixelHeight and then halved.
        if (HtmlHelper.cachedPoint != null) {
            mCurrentTouchCoordOnScreen = new PointF(HtmlHelper.cachedPoint.x / 2 , (HtmlHelper.cachedPoint.y - HtmlHelper.pixelHeight) / 2);
        } else {
            mCurrentTouchCoordOnScreen = new PointF();
        }
    }

    /**
     * Field initializers such as blendingMode run before any constructor body, so blendingMode is
     * already set when this uses it.
     */
    private void initPaint() {
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setFilterBitmap(true);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(5);

        canvasPaint = new Paint();
        ColorMatrix cm = new ColorMatrix();

        // Multiplying with a 0.85-saturation copy of the image darkens and slightly desaturates
        // the painted area.
        float saturation = 0.85f; // Sat
        cm.setSaturation(saturation);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
        canvasPaint.setColorFilter(filter);
        canvasPaint.setXfermode(blendingMode);

        blendingPaint = new Paint();
        // At alpha 50 of 255, each stroke adds roughly a fifth of the blended effect.
        blendingPaint.setAlpha(50);

        drawPaint = new Paint();
        // The blur turns the hard stroke into a soft-edged mask.
        drawPaint.setMaskFilter(new BlurMaskFilter(BLUR, BlurMaskFilter.Blur.NORMAL));
        drawPaint.setAntiAlias(true);
        drawPaint.setDither(true);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setColor(Color.WHITE);
        // setFlags replaces the whole flag set, so from here only anti-aliasing is set.
        drawPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    private void initPath() {
        mPath = new Path();
        drawPath = new Path();
    }

    /**
     *  Bitmap set 및 초기화
     */
    public void setData(Bitmap bitmap, int[] wh, ProgressBar pb, BeautyListener callback) {
        // Only the first successful call takes effect; later calls return early while mBitmap is
        // set.
        if (mBitmap != null) return;
        if (null == bitmap || bitmap.isRecycled()) return;

        mCallback = callback;
        pb_beauty = pb;

        // A size match gives a mutable ARGB_8888 copy; otherwise the image is rescaled, and an odd
        // width is rounded up by one, e.g. 721x960 becomes 722x960.
        if (bitmap.getWidth() == wh[0] && bitmap.getHeight() == wh[1]) {
            mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            if (wh[0] % 2 == 1) {
                mBitmap = Bitmap.createScaledBitmap(bitmap, wh[0] + 1, wh[1], true);
            } else {
                mBitmap = Bitmap.createScaledBitmap(bitmap, wh[0], wh[1], true);
            }
        }
        mBitmapAfter = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        INIT_CIRCLE_SIZE = LayoutHelper.getInstance2(mActivity).convertDpIntToPx(INIT_CIRCLE_SIZE);

        mAttacher = new PhotoViewAttacher(this);

        setImageBitmap(mBitmap);
        setOnTouchListener(mOnManualTouchListener);
        // The callback must be non-null here, since it is called without a check.
        mCallback.onClear();

        if (getContext() != null) {
            DRAW_TOLERANCE = LayoutHelper.getInstance2(getContext()).convertDpIntToPx(5);
        }
        mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
    }

    /**
     * 원본 표시 여부 설정 후 View refresh
     */
    public void showOriginalBitmap(boolean showOriginal) {
        if (mIsSaving) return;
        mIsShowOriginal = showOriginal;
        invalidate();
    }

    public void setProgress(int progress) {
        if (mActivity != null) {
            // Brush size in pixels grows with the slider: progress 20 gives a 50 dp brush.
            mWidth = LayoutHelper.getInstance2(mActivity).convertDpIntToPx(progress + 30);
        }
        if (null != mBitmapAfter) {
            if (null != mPathPoint && null != circlePaint) {
                // A point with either coordinate at 0 counts as unset and is moved to the bitmap
                // centre, so the brush preview has a position.
                if (mPathPoint.x == 0f || mPathPoint.y == 0f) {
                    mPathPoint.set(mBitmapAfter.getWidth() / 2, mBitmapAfter.getHeight() / 2);
                }
            }
        }
        invalidate();
    }

    /**
     * While moving is on, touches go to the attacher for zoom and pan instead of drawing.
     */
    public void setMoving(boolean status) {
        if (mIsSaving) return;
        mIsMoving = status;
        invalidate();
    }

    /**
     * 터치 콜백
     * 1. 줌, 스크롤 동작을 위한 attacher 변경
     * 2. 피부톤 효과 그리기위한 점 좌표 계산
     */
    private OnTouchListener mOnManualTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches are consumed and ignored during a save; when hiding or showing the original,
            // they are passed on instead.
            if (mIsSaving) return true;
            if (mIsHiding) return false;
            if (mIsShowOriginal) return false;
            // Maps the touch into bitmap space, e.g. display rect left 100, scale 2 and touch x
            // 300 give x 100.
            float x = (event.getX() - mAttacher.getDisplayRect().left) / mAttacher.getScale();
            float y = (event.getY() - mAttacher.getDisplayRect().top) / mAttacher.getScale();
            if (mCurrentTouchCoord != null) mCurrentTouchCoord.set(x, y);
            if (mCurrentTouchCoordOnScreen != null) mCurrentTouchCoordOnScreen.set(event.getX(), event.getY());
            if (mIsMoving) { // touch event delegate
                mAttacher.onTouch(v, event);
                return true;
            }

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    showCircle(true);

                    // Without the path, point or a live scratch bitmap, the stroke is not started,
                    // though the brush circle is still shown.
                    if (null == mPath || null == mPathPoint || null == drawPath || null == mBitmapAfter || mBitmapAfter.isRecycled()) {
                        Logger.error("ACTION_DOWN Canvas or Path or Point is null");
                        break;
                    }
                    mIsTouchDown = true;
                    // mPath restarts at the touch point; drawPath is emptied so each history entry
                    // holds only its own stroke.
                    isDrawPath = true;
                    mPath.reset();
                    mPath.moveTo(x, y);
                    drawPath.reset();

                    mPathPoint.set(x, y);

                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (null == mPathPoint || null == mPath) break;
                    float dx = Math.abs(x - mPathPoint.x); // 현재 위치와 이전 위치의 x 좌표 차이 절대값
                    float dy = Math.abs(y - mPathPoint.y); // 현재 위치와 이전 위치의 y 좌표 차이 절대값
                    // Once set, mIsStartDrawing stays true until finger-up, so small wobbles
                    // before this point never draw anything.
                    if (dx >= DRAW_TOLERANCE || dy >= DRAW_TOLERANCE) { // 이동거리가 허용치를 넘어 섰을 경우만 실제 그려지도록 함
                        mIsStartDrawing = true;
                    }

                    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                        if (mIsStartDrawing) {
                            mIsTouchDown = false;
                            // computing the bezier curve
                            mPath.quadTo(mPathPoint.x, mPathPoint.y, (mPathPoint.x + x) / 2f, (mPathPoint.y + y) / 2f);
                            mPathPoint.x = x;
                            mPathPoint.y = y;
                        }
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    isDrawPath = false;
                    mIsTouchDown = false;
                    // A fresh blank scratch bitmap is made for every finger-up, even when no
                    // stroke was drawn.
                    if(mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
                        mBitmapAfter.recycle();
                    }
                    mBitmapAfter = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                    if (mIsStartDrawing && null != drawPaint && null != drawPath) {
                        // Closes the curve at the last recorded point before the stroke is copied
                        // into drawPath.
                        mPath.lineTo(mPathPoint.x, mPathPoint.y);
                        drawPath.addPath(mPath);
                        // Dividing by the zoom keeps the on-screen width constant: a 90 px brush
                        // at scale 2 becomes 45 bitmap pixels.
                        drawPaint.setStrokeWidth(mWidth / mAttacher.getScale());
                        drawPaint.setMaskFilter(new BlurMaskFilter(BLUR, BlurMaskFilter.Blur.NORMAL));

                        blendingCanvas.setBitmap(mBitmapAfter);
                        // Stores copies, so later changes to the live paints, the blend mode or
                        // the paths do not alter this entry.
                        history.add(new History(new Paint(drawPaint), new Paint(canvasPaint), new Path(drawPath)));
                        // Fills mBitmapAfter with the image pixels that lie under the new stroke.
                        doClip(blendingCanvas, mBitmap, history.get(history.size()-1).getPath(), history.get(history.size()-1).getDrawPaint());

                        Canvas canvas = new Canvas();
                        isFirstDrawing = bitmapMerge == null;
                        if(isFirstDrawing) {
                            bitmapMerge = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        }
                        canvas.setBitmap(bitmapMerge);

                        isDrawing = true;
                        // Renders the view into bitmapMerge with isDrawing set, so this stroke's
                        // blended pixels are added to the accumulated result.
                        draw(canvas);
                        isDrawing = false;

                        isFirstDrawing = false;

                        if (null != mCallback) {
                            mCallback.onProcessed();
                        }
                    }

                    mIsStartDrawing = false; // clear the flag
                    showCircle(false);
                    invalidate();
                    break;
            }
            return true;
        }
    };

    /**
     * 저장된 좌표 정보 초기화
     * empty history list
     */
    public void reset() {
        // Empties both result bitmaps; bitmapMerge becomes null so the next stroke starts again
        // from mBitmap.
        clearBitmap();
        history.clear();
        initPoints();
        initPath();
        invalidate();
    }

    public void clearBitmap() {
        if(mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
            mBitmapAfter.recycle();
            mBitmapAfter = null;
        }

        // Recreated at mBitmap's size, so mBitmap must still be valid when this runs.
        mBitmapAfter = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        if (bitmapMerge != null && !bitmapMerge.isRecycled()) {
            bitmapMerge.recycle();
            bitmapMerge = null;
        }
    }

    /**
     * Draws the current base image and, during offscreen renders, blends the stroke pixels in
     * mBitmapAfter through the given canvasPaint; the parameter hides the field so saved strokes
     * use their own blend mode.
     */
    private void doBlend(Canvas canvas, Bitmap bitmap, Paint paint, Paint canvasPaint) {
        canvas.save();

        // On screen, the attacher's display matrix maps bitmap coordinates to the zoomed and
        // panned view; offscreen renders draw at 1:1.
        if (!isDrawing) {
            // PhotoViewAttacher의 display matrix 직접 설정해서 사용
            Matrix matrix = null;
            if (null != mAttacher) {
                matrix = new Matrix();
                mAttacher.getDisplayMatrix(matrix);
            }
            if (null == mAttacher || null == matrix) {
                canvas.restore();
                return;
            }

            if (!mIsSaving) {
                canvas.setMatrix(matrix);
            }
        }

        // Once strokes have been merged, bitmapMerge is the base; before that, it is the plain
        // bitmap.
        Bitmap temp = bitmapMerge != null && !isFirstDrawing ? bitmapMerge : bitmap;

        if (mIsShowOriginal) {
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
            return;
        }

        canvas.drawBitmap(temp, 0.0f, 0.0f, null);
        int saveCount = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);

        canvas.drawBitmap(temp, 0.0f, 0.0f, null);

        if (isDrawing) {
            // The layer is composited with canvasPaint, applying its desaturation and blend mode
            // to the alpha-50 stroke pixels on top of the base.
            int layerId = canvas.saveLayer(null, canvasPaint, Canvas.ALL_SAVE_FLAG);
            canvas.drawBitmap(mBitmapAfter, 0.0f, 0.0f, blendingPaint);
            canvas.restoreToCount(layerId);
        }

        paint.setXfermode(null);

        // Previews the stroke in progress as a blurred white line in bitmap space.
        if (isDrawPath) {
            paint.setStrokeWidth(mWidth / mAttacher.getScale());
            canvas.drawPath(mPath, paint);
        }

        canvas.restoreToCount(saveCount);
        canvas.restore();

        //draw circle point
        if (!mIsSaving && !isDrawing && (mIsShowCircle || mIsTouchDown) && null != mCurrentTouchCoordOnScreen) {
            // Dividing by scale and then by 2/scale leaves mWidth/2, so the circle's on-screen
            // radius is half the brush width at any zoom.
            canvas.drawCircle(mCurrentTouchCoordOnScreen.x, mCurrentTouchCoordOnScreen.y, mWidth / (mAttacher.getScale()) / (2.0f / mAttacher.getScale()),
                    circlePaint);
        }
    }

    /**
     * Draws the stroke as a mask, then redraws the bitmap with SRC_IN so only pixels under the
     * mask keep image colour; the paint is left in SRC_IN mode.
     */
    private void doClip(Canvas canvas, Bitmap bitmap, Path path, Paint paint) {
        paint.setXfermode(null);
        canvas.drawPath(path, paint);

        paint.setXfermode(srcInMode);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn in the layout editor or when the bitmap has been recycled.
        if (null == canvas || isInEditMode()) return;
        if (null != mBitmap && !mBitmap.isRecycled()) {
            doBlend(canvas, mBitmap, drawPaint, canvasPaint);
        } else {
            Logger.error("Bitmap is null or recycled " + mBitmap + " / " + mBitmapAfter);
        }
    }

    /**
     * Recycles the bitmaps and drops the references; the view can't draw or save after this.
     */
    public void destory() {
        setOnTouchListener(null);

        if(mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }

        if(mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
            mBitmapAfter.recycle();
            mBitmapAfter = null;
        }

        mOnManualTouchListener = null;
        mAlertDialog = null;
        circlePaint = null;
        mCallback = null;
        pb_beauty = null;
        mAttacher = null;
        mPath = null;
        drawPath = null;
        drawPaint = null;
        mPathPoint = null;
        blendingCanvas = null;
    }

    /**
     * Bitmap 생성 전 초기화
     * 원본 사이즈와 두께 비율을 동일하게 해주기위해 Blur 적용
     * a bitmap convert async
     */
    public Single<Bitmap> saveBitmap(Bitmap origin) {
        // Returns null rather than a Single while the original is being shown.
        if (mIsShowOriginal) return null;
        return Single.create(emitter -> {
            if (null == mBitmap || mBitmap.isRecycled() || null == mBitmapAfter || mBitmapAfter.isRecycled() ||
                    null == origin || origin.isRecycled() || null == mAttacher) {
                emitter.onError(new Exception("Save error : " + mBitmap + " / " + mBitmapAfter + " / " + origin));
                if (null != pb_beauty) {
                    pb_beauty.setVisibility(View.GONE);
                }
                return;
            }

            // Resetting the zoom keeps the view state consistent while the replay runs.
            mAttacher.setScale(1f);
            mIsSaving = true;

            // Scale from the edited bitmap to the original, e.g. 3000 over 1000 gives 3.
            float widthRatio = origin.getWidth() / (float) mBitmap.getWidth();

            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            if(bitmapMerge != null && !bitmapMerge.isRecycled()) {
                bitmapMerge.recycle();
                bitmapMerge = null;
            }

            MemoryLogger.logMemory();

            Matrix matrix = new Matrix();
            Path clipPath;
            Paint drawPaint;
            RectF area = new RectF();

            for (int i = 0; i < history.size(); i++) {
                clipPath = history.get(i).getPath();
                drawPaint = history.get(i).getDrawPaint();

                if (clipPath == null || drawPaint == null) continue;

                clipPath.computeBounds(area, true);
                // Translating by centre times (ratio - 1) after scaling about the centre equals
                // scaling about the origin, so points map from edit space to full-resolution
                // space.
                matrix.setTranslate(area.centerX() * widthRatio - area.centerX(), area.centerY() * widthRatio - area.centerY());
                matrix.preScale(widthRatio, widthRatio, area.centerX(), area.centerY());
                clipPath.transform(matrix);

                // Blur and stroke width scale by the same ratio, e.g. a blur of 60 becomes 180 at
                // ratio 3.
                drawPaint.setMaskFilter(new BlurMaskFilter(BLUR * widthRatio, BlurMaskFilter.Blur.NORMAL));
                drawPaint.setStrokeWidth(drawPaint.getStrokeWidth() * widthRatio);
            }

            // The full-resolution result starts as a mutable copy of the original.
            bitmapMerge = origin.copy(origin.getConfig(), true);
            Canvas canvas = new Canvas(bitmapMerge);

            for(int i = 0; i < history.size(); i++) {
                if(mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
                    mBitmapAfter.recycle();
                    mBitmapAfter = null;
                }

                mBitmapAfter = Bitmap.createBitmap(origin.getWidth(), origin.getHeight(), Bitmap.Config.ARGB_8888);

                blendingCanvas = new Canvas();
                blendingCanvas.setBitmap(mBitmapAfter);

                // Re-creates each stroke's masked pixels from the full-size original.
                doClip(blendingCanvas, origin, history.get(i).getPath(), history.get(i).getDrawPaint());

                isDrawing = true;
                // Blends each stroke in recorded order, each with the blend paint captured when it
                // was drawn.
                doBlend(canvas, bitmapMerge, history.get(i).getDrawPaint(), history.get(i).getCanvasPaint());
                isDrawing = false;
            }

            mIsSaving = false;

            emitter.onSuccess(bitmapMerge);
        });
    }

    public void setEraserMode(boolean erase) {
        // Eraser uses SRC_IN; otherwise whitening selects SCREEN, which lightens, and the default
        // MULTIPLY darkens.
        blendingMode = new PorterDuffXfermode(erase ? PorterDuff.Mode.SRC_IN : isWhiteningMode ? PorterDuff.Mode.SCREEN : PorterDuff.Mode.MULTIPLY);
        canvasPaint.setXfermode(blendingMode);
    }
    private PorterDuffXfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    private PorterDuffXfermode blendingMode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
    public void setWhiteningMode(boolean whitening) {
        isWhiteningMode = whitening;

        // This changes only the field: canvasPaint picks up the new mode the next time
        // setEraserMode runs.
        blendingMode = new PorterDuffXfermode(isWhiteningMode ? PorterDuff.Mode.SCREEN : PorterDuff.Mode.MULTIPLY);
    }
}
