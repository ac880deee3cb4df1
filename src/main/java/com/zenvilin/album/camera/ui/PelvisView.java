/*
 * Displays a working copy of a photo warped through a 20-by-20 bitmap mesh, with a selection area
 * drawn over it that can be moved, rotated and scaled, and with pan and zoom handled by a
 * PhotoViewAttacher. setData builds the working bitmap, the mesh state (Pelvis) and the selection
 * area (ManualImg). setProgress then asks Pelvis for the mesh of one step, computed from the
 * area's two side points in bitmap coordinates and cached per step, and onDraw draws the working
 * bitmap through that cached mesh. A touch down after a change clears the cache so that steps are
 * recomputed for the new area, and saveBitmap rebuilds the mesh at the output bitmap's size and
 * draws the same step into it. The view and its inner classes share state directly: ManualImg
 * reads the attacher, the last touch point and the view size, and its points are refreshed only
 * when onDraw draws it.
 */
package com.zenvilin.album.camera.ui;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.beauty.MinimapView;
import com.zenvilin.album.camera.edit.beauty.BeautyListener;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.MemoryLogger;

import io.reactivex.Single;

import java.util.ArrayList;

public class PelvisView extends AppCompatImageView {
    /**
     * Upper bound on the selection area's accumulated scale (mScaleSize); a scale step that would
     * pass it is skipped, not clamped.
     */
    public float MAX_SCALE_SIZE = 3.0f;
    /**
     * Lower bound on the same accumulated scale; starting from the initial 1.3, the area can
     * shrink by about 0.54 in total.
     */
    public float MIN_SCALE_SIZE = 0.7f;
    private Activity mActivity;
    private Bitmap mBitmap;
    private int mWidth;
    private int mHeight;
    private Paint mPaint, mBeautyBitPaint;
    /**
     * Layout size used to centre the bitmap in mCenterPoint; set from the resize size in the
     * Activity constructor and by setSize.
     */
    private Point mLayoutPoint;
    /**
     * Mesh cell counts copied from Pelvis in setData and passed to drawBitmapMesh; they must match
     * the vertex arrays Pelvis builds, which hold (width + 1) * (height + 1) points.
     */
    private int mMeshWidth;
    private int mMeshHeight;
    private Pelvis mPelvis;
    private PointF mCenterPoint;
    private ManualImg mImg;
    private BeautyListener mCallback;
    /**
     * Number of progress steps; the mesh cache holds mArraySize + 1 entries, entry 0 being the
     * unwarped grid.
     */
    private int mArraySize;
    private boolean mInController;
    /**
     * Set once a drag moves more than 5 px in one event and cleared only through setAreaMoved; it
     * is one of the flags onDraw combines to decide whether the area is shown.
     */
    private boolean mIsAreaMoved;
    /**
     * True from ACTION_DOWN to ACTION_UP; while set, the area is drawn unless panning is on.
     */
    private boolean mIsAreaMoving;
    /**
     * mRegionPadding widens the handle hit box to the right and below; the display sizes bound
     * where ManualImg.setPos may place the area.
     */
    private int mRegionPadding, mDisplayWidth, mDisplayHeight;
    /**
     * Last step passed to setProgress, reused by saveBitmap so the output gets the same step.
     */
    private int mIndex;
    private boolean mIsSaving;
    // The canvas the save draws into: the only one drawn on while mIsSaving is set
    private Canvas mSaveCanvas;
    // Full-size source drawn through the mesh while mIsSaving is set
    private Bitmap mSaveSource;
    private PhotoViewAttacher mAttacher;
    /**
     * Per-side strength factors from setBalance, each at least 1; both stay 1 until setBalance is
     * called.
     */
    private float mLeftBalance, mRightBalance;
    private boolean mIsProcessing;
    private boolean mIsShowOriginal;
    /**
     * True after setBalance or setProgress and until the next ACTION_UP; a touch down while it is
     * set clears the mesh cache.
     */
    private boolean mIsModified;
    private boolean mIsTouchDown;
    /**
     * Previous touch position, used for drag deltas and also read by ManualImg.rotation as the
     * starting angle.
     */
    private float mLastPointX;
    private float mLastPointY;
    private RectF mViewRect;
    /**
     * Target working size {width, height} from the caller; the array reference is kept, and
     * reset() rescales the original to it again.
     */
    private int[] mResizeSize;
    /**
     * While true, touches go to the attacher for pan and zoom, and the area is not drawn.
     */
    private boolean mIsMoving;
    /**
     * While true, the touch listener declines every event.
     */
    private boolean mIsHiding;
    private MinimapView mCrop;
    /**
     * Bitmap as passed to setData; reset() rebuilds the working copy from it, and destory() leaves
     * it alone.
     */
    private Bitmap mBitmapOriginal;

    /**
     * mActivity is set before setData because setData hands it to the mesh state and the minimap.
     */
    public PelvisView(Activity activity, Bitmap bitmap, int[] resizeSize, int arraySize, BeautyListener beautyListener) {
        super(activity);
        mLayoutPoint = new Point();
        mActivity = activity;
        mLayoutPoint.set(resizeSize[0], resizeSize[1]);
        setData(bitmap, resizeSize, arraySize, beautyListener);
        init();
    }

    /**
     * setData passes mActivity to the mesh and the minimap, so with these XML constructors it
     * comes only from setActivity; until setData runs, onDraw returns early for lack of
     * mCenterPoint and mPelvis.
     */
    public PelvisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLayoutPoint = new Point();
        init();
    }

    public PelvisView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLayoutPoint = new Point();
        init();
    }

    private void init() {
        initBooleanVariables();
        initPaint();
    }

    private void initBooleanVariables() {
        mIsProcessing = false;
        mIsShowOriginal = false;
    }

    /**
     * Assigns the larger screen side to the width in landscape and to the height otherwise, so a
     * cached 1080x2340 gives 2340x1080 in landscape and 1080x2340 in portrait. setData calls this
     * before loading the area, because ManualImg.setPos checks placements against these sizes.
     */
    private void initDisplay() {
        mRegionPadding = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(5f);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mDisplayWidth = Math.max(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y);
        } else {
            mDisplayWidth = Math.min(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y);
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mDisplayHeight = Math.min(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y);
        } else {
            mDisplayHeight = Math.max(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y);
        }
        setLayoutSize();
    }

    /**
     * mPaint is a white 4 px stroke; mBeautyBitPaint filters and dithers the mesh drawing.
     */
    private void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(4);
        mPaint.setStyle(Paint.Style.STROKE);
        mBeautyBitPaint = new Paint();
        mBeautyBitPaint.setAntiAlias(true);
        mBeautyBitPaint.setDither(true);
        mBeautyBitPaint.setFilterBitmap(true);
    }

    /**
     * Offset that would centre the bitmap in the layout, using integer halves; for example, a
     * 1080x1920 layout and a 1000x1500 bitmap give (40, 210). Needs mBitmap, which setData creates
     * before it calls setSize.
     */
    private void initSize() {
        if (mLayoutPoint != null) {
            mCenterPoint = new PointF(mLayoutPoint.x / 2 - mBitmap.getWidth() / 2, mLayoutPoint.y / 2 - mBitmap.getHeight() / 2);
        }
    }

    /**
     * Gives the minimap the bitmap, the area, the point (x, y) in view coordinates and the
     * attacher's current scale; does nothing until setData has created the minimap, the area and
     * the attacher.
     */
    private void setCropView(Bitmap mCroppedBitmap, float x, float y) {
        if (mCrop == null || mImg == null || mAttacher == null) {
            return;
        }
        mCrop.setBitmap(mCroppedBitmap);
        mCrop.setManualAreaBitmap(mImg);
        mCrop.setCenter(x, y);
        mCrop.setScale(mAttacher.getScale());
        mCrop.setPhotoAttacher(mAttacher);
        mCrop.setLayoutSize(getWidth(), getHeight());
    }

    /**
     * Drops every cached step back to the unwarped grid at step 0, so the image shows without the
     * effect until setProgress runs again.
     */
    public void clearBitmap() {
        if (mPelvis == null) {
            return;
        }
        mPelvis.reset();
        invalidate();
    }

    /**
     * Recycles the working bitmap and the area's bitmaps and drops references, so onDraw returns
     * early afterwards; mBitmapOriginal is not recycled here.
     */
    public void destory() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mImg != null) {
            mImg.unload();
            mImg = null;
        }
        mOnTouchListener = null;
        mViewRect = null;
        mResizeSize = null;
        mCenterPoint = null;
        mLayoutPoint = null;
        mPaint = null;
        mBeautyBitPaint = null;
        mCallback = null;
        if (mPelvis != null) {
            mPelvis.destory();
            mPelvis = null;
        }
        mAttacher = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While saving, the shown view draws nothing: the save is rebuilding the mesh on its own thread
        if (mIsSaving && canvas != mSaveCanvas) {
            return;
        }
        if (isInEditMode()) {
            return;
        }
        if (mLayoutPoint == null || mCenterPoint == null) {
            return;
        }
        // A missing working bitmap stops a normal frame but not the save pass, which draws the
        // mesh from mSaveSource.
        if ((mBitmap == null || mBitmap.isRecycled()) && !mIsSaving) {
            return;
        }
        if (mPelvis == null) {
            return;
        }
        canvas.save();
        Matrix m = null;
        if (mAttacher != null) {
            m = new Matrix();
            mAttacher.getDisplayMatrix(m);
        }
        if (mAttacher != null && m != null) {
            // On screen the attacher's pan and zoom are applied; during the save the output bitmap
            // is drawn in its own pixel coordinates, which is why the mesh is rebuilt at that
            // size.
            if (!mIsSaving) {
                canvas.setMatrix(m);
            }
            // Showing the original draws the working bitmap with no mesh at all.
            if (mIsShowOriginal) {
                canvas.drawBitmap(mBitmap, 0, 0, null);
                return;
            } else {
                Bitmap meshSource = (mIsSaving && mSaveSource != null) ? mSaveSource : mBitmap;
                // The entry at the current step holds 21x21 vertex pairs; a step not yet computed
                // is null, and the bitmap is then drawn undeformed.
                if (mPelvis != null && mPelvis.getHistory() != null && mPelvis.getHistory().get(mPelvis.getCurrentIndex()) != null) {
                    canvas.drawBitmapMesh(meshSource, mMeshWidth, mMeshHeight, mPelvis.getHistory().get(mPelvis.getCurrentIndex()), 0, null, 0, mBeautyBitPaint);
                } else {
                    canvas.drawBitmap(meshSource, 0, 0, null);
                }
            }
            // Restoring drops the display matrix, so the area and minimap are drawn in view
            // coordinates, the same ones touch events use for hit tests.
            canvas.restore();
            canvas.save();
            if (!mIsSaving) {
                // The area is hidden while panning; otherwise it shows while it is being dragged,
                // while no change is pending, or while nothing is processing and it has not been
                // moved.
                if (!mIsMoving &&
                        ((mImg != null && !mIsProcessing && !mIsAreaMoved) ||
                        (mImg != null && mIsAreaMoving) || (mImg != null && !mIsModified))) {
                    // draw must run before drawRect: it remaps the points and content rectangle
                    // that drawRect then widens and that touch handling reads.
                    mImg.draw(canvas);
                    mImg.drawRect(canvas);
                }
                if (mCrop != null) {
                    mCrop.draw(canvas);
                }
            }
            canvas.restore();
        } else {
            canvas.restore();
        }
    }

    /**
     * Rebuilds the working bitmap from mBitmapOriginal at mResizeSize, scaling odd widths one
     * pixel wider (999 becomes 1000), and reloads the area at its starting place and scale; the
     * cached mesh steps are not changed here.
     */
    public void reset() {
        if (mBitmapOriginal == null || mBitmapOriginal.isRecycled()) {
            return;
        }
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mImg != null) {
            mImg.unload();
        }
        if (mBitmapOriginal.getWidth() == mResizeSize[0] && mBitmapOriginal.getHeight() == mResizeSize[1]) {
            mBitmap = mBitmapOriginal.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            mBitmap = Bitmap.createScaledBitmap(mBitmapOriginal, mResizeSize[0] % 2 == 1 ? mResizeSize[0] + 1 : mResizeSize[0], mResizeSize[1], true);
        }
        if (mImg != null) {
            mImg.load();
        }
        MemoryLogger.logMemory();
    }

    /**
     * Draws the current step into mImageBitmap at that bitmap's own size and emits it. The work
     * runs when the Single is subscribed, while mIsSaving is set as soon as this method is called.
     */
    public Single<Bitmap> saveBitmap(Bitmap mImageBitmap) {
        if (mIsShowOriginal) {
            return null;
        }
        // Runs the save as a single-value result; mIsShowOriginal is checked before the emitter is
        // created, so in that mode callers get null rather than an error.
        // Set on the thread that asks for the save, the shown view's: no frame is then being drawn
        // when the save starts rebuilding the mesh, and none is drawn until it ends.
        mIsSaving = true;
        return Single.create(emitter -> {
            // Any missing or recycled input ends the save with an error and clears mIsSaving so
            // that normal frames draw again.
            if (
                    mBitmap == null ||
                            mBitmap.isRecycled()
                            || mBitmapOriginal == null
                            || mBitmapOriginal.isRecycled() ||
                            mAttacher == null
                            || mImageBitmap == null ||
                            mImageBitmap.isRecycled()
                            || mPelvis == null
            ) {
                mIsSaving = false;
                emitter.onError(new Exception("Save error : " + mBitmap + " / " + mBitmapOriginal + " / " + mAttacher + " / " + mPelvis));
                return;
            }
            mPaint = null;
            // Ratio of output width to working width; for example, a 3000 px output from a 1000 px
            // working copy gives 3, which scales the area's points, size and shift in
            // processResizing.
            float mMultiper = (float) mImageBitmap.getWidth() / mResizeSize[0];
            MemoryLogger.logMemory();
            Canvas canvas = mSaveCanvas = new Canvas(mImageBitmap);
            // The mesh reads from this snapshot while the canvas writes into mImageBitmap itself.
            mSaveSource = mImageBitmap.copy(Bitmap.Config.ARGB_8888, false);
            // The mesh is rebuilt for the output size and the current step recomputed at the current
            // zoom, replacing the preview mesh; afterwards the cache holds output-size coordinates only.
            mPelvis.initVetex(mImageBitmap, mArraySize);
            mPelvis.reset();
            // The area's side points and size still reflect the on-screen zoom here, and
            // processResizing divides by mAttacher.getScale() to bring them to bitmap units;
            // mIndex must be within the cache, 0 to mArraySize.
            mPelvis.processResizing(mImageBitmap, mIndex, mImg.getLeft(), mImg.getRight(), mImg.getSize(), mAttacher.getScale(), mMultiper, mLeftBalance, mRightBalance);
            // The view is put back at scale 1 once the step has been computed.
            mAttacher.setScale(1.0f);
            // draw reaches onDraw, which, with mIsSaving set, skips the display matrix and the
            // area overlay.
            draw(canvas);
            if (mSaveSource != null) {
                mSaveSource.recycle();
                mSaveSource = null;
            }
            mIsSaving = false;
            emitter.onSuccess(mImageBitmap);
        });
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setAreaMoved(boolean flag) {
        mIsAreaMoved = flag;
    }

    /**
     * Maps balance to two factors of at least 1: 20 gives left 0.8, raised to 1, and right 1.2,
     * while -20 gives left 1.2 and right 1. The cached steps were built with the old factors, so
     * they are cleared and the unwarped grid shows until setProgress runs. Requires setData to
     * have run.
     */
    public void setBalance(int balance) {
        mIsModified = true;
        mLeftBalance = 1f - ((float) balance / 100);
        mRightBalance = 1f + ((float) balance / 100);
        if (mLeftBalance < 1.0f) {
            mLeftBalance = 1f;
        }
        if (mRightBalance < 1f) {
            mRightBalance = 1f;
        }
        if (mIsModified) {
            mPelvis.reset();
        }
        invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setData(Bitmap bitmap, int[] resize, int arraySize, BeautyListener listener) {
        if (mBitmap != null) {
            return;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        if (resize == null) {
            return;
        }
        mCallback = listener;
        mResizeSize = resize;
        if (bitmap.getWidth() == resize[0] && bitmap.getHeight() == resize[1]) {
            mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            // An exact size match is copied as is, odd or not; otherwise an odd target width is
            // widened by one, so a 999x700 target becomes 1000x700.
            mBitmap = Bitmap.createScaledBitmap(bitmap, resize[0] % 2 == 1 ? resize[0] + 1 : resize[0], resize[1], true);
        }
        mBitmapOriginal = bitmap;
        mPelvis = new Pelvis(mActivity);
        setSize(resize[0], resize[1]);
        mArraySize = arraySize;
        // The mesh grid spans the working bitmap's real size, which may be the widened one.
        mPelvis.initVetex(mBitmap, arraySize);
        mPelvis.reset();
        mMeshWidth = mPelvis.getMeshWidth();
        mMeshHeight = mPelvis.getMeshHeight();
        mAttacher = new PhotoViewAttacher(this);
        setImageBitmap(mBitmap);
        mImg = new ManualImg();
        setOnTouchListener(mOnTouchListener);
        mLeftBalance = mRightBalance = 1.0f;
        mCrop = new MinimapView(mActivity, resize[0], HtmlHelper.cachedPoint.x);
        initDisplay();
        mImg.load();
        mCallback.onSizeChanged(mWidth, mHeight);
    }

    public void setHideStatus(boolean flag) {
        mIsHiding = flag;
    }


    /**
     * measure(0, 0) measures with an unspecified size, so mWidth and mHeight are the size the view
     * asks for rather than its laid-out size; mViewRect follows them.
     */
    public void setLayoutSize() {
        measure(0, 0);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        mViewRect = new RectF(0f, 0f, mWidth, mHeight);
        invalidate();
    }

    public void setMoving(boolean isMoving) {
        mIsMoving = isMoving;
        invalidate();
    }

    public void setProcessingFlag(boolean flag) {
        mIsProcessing = flag;
        invalidate();
    }

    /**
     * Selects step value, computing it once from the area's current side points, size and zoom if
     * the cache has no entry for it; value must lie between 0 and the step count given to setData.
     * The step is remembered for saveBitmap.
     */
    public void setProgress(int value) {
        if (mPelvis == null) {
            return;
        }
        mIsModified = true;
        mIndex = value;
        // Multiplier 1 because the mesh is at working size here.
        mPelvis.processResizing(mBitmap, value, mImg.getLeft(), mImg.getRight(), mImg.getSize(), mAttacher.getScale(), 1.0f, mLeftBalance, mRightBalance);
        invalidate();
    }

    /**
     * Updates the layout size and recomputes the centring offset; does nothing after destory has
     * cleared mLayoutPoint.
     */
    public void setSize(int width, int height) {
        if (mLayoutPoint != null) {
            mLayoutPoint.set(width, height);
            initSize();
        }
    }

    public void showOriginalBitmap(boolean mIsShowOriginal) {
        this.mIsShowOriginal = mIsShowOriginal;
        invalidate();
    }

    /**
     * Drives the area from touches in view coordinates: pan mode hands every event to the
     * attacher, a down on the handle starts rotate-and-scale, any other down starts a drag and
     * shows the minimap, and an up ends both.
     */
    private OnTouchListener mOnTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mIsHiding) {
                return false;
            }
            if (mIsShowOriginal) {
                return false;
            }
            if (mViewRect == null) {
                mViewRect = new RectF(0f, 0f, mWidth, mHeight);
            }
            if (mIsMoving) {
                mAttacher.onTouch(v, event);
                return true;
            }
            float pointX = event.getX();
            float pointY = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mImg == null) {
                        return false;
                    }
                    mIsAreaMoving = true;
                    // Each cached step was built for the area's old place, so a touch after a
                    // change clears the cache, and the listener is told through onProcessed.
                    if (mIsModified) {
                        mPelvis.reset();
                        mCallback.onProcessed();
                    }
                    mLastPointY = pointY;
                    mLastPointX = pointX;
                    // The hit test uses the handle rectangle from the last drawn frame.
                    if (mImg != null && mImg.isInController(pointX, pointY)) {
                        mInController = true;
                    } else if (mCrop != null && mImg != null && !mInController) {
                        setCropView(mBitmap, mImg.getX(), mImg.getY());
                        mIsTouchDown = true;
                        mCrop.fadeInAnchored(PelvisView.this);
                        mCrop.checkNearEdge(mImg.getX(), mImg.getY());
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mImg == null) {
                        return false;
                    }
                    float xGap = event.getX() - mLastPointX;
                    float yGap = event.getY() - mLastPointY;
                    // Movement beyond 5 px on either axis counts as a real move; a 3 px jitter
                    // does not.
                    if (Math.abs(xGap) > 5 || Math.abs(yGap) > 5) {
                        mIsAreaMoved = true;
                    }
                    if (mCrop != null) {
                        mCrop.checkNearEdge(mImg.getX(), mImg.getY());
                    }
                    // On the handle, the gesture rotates and scales the area around its centre
                    // instead of moving it.
                    if (mInController) {
                        mImg.setController(event);
                        invalidate();
                    } else {
                        mInController = false;
                        if (mImg != null) {
                            setCropView(mBitmap, mImg.getX(), mImg.getY());
                        }
                        // A move that would bring the area's top-left or bottom-right corner
                        // within the margin of a view edge is dropped entirely, not shortened.
                        if (!mImg.isAreaOutOfRange(xGap, yGap)) {
                            mImg.setMove(xGap, yGap);
                            invalidate();
                        }
                    }
                    // Updated in both branches, so the next delta and the next rotation angle
                    // start from this point.
                    mLastPointX = pointX;
                    mLastPointY = pointY;
                    break;
                // Only a drag hides the minimap. mIsModified is cleared so that the next touch
                // down does not clear the cache again.
                case MotionEvent.ACTION_UP:
                    if (mCrop != null) {
                        if (!mInController) {
                            mCrop.fadeOutAnchored(PelvisView.this);
                        }
                    }
                    mInController = false;
                    mIsAreaMoving = false;
                    mIsModified = false;
                    mIsTouchDown = false;
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Selection area drawn over the image that can be moved, rotated and scaled with its corner handle.
     */
    public class ManualImg {
        /**
         * Distance from the display edge that at least part of the area must reach for setPos to
         * accept a placement.
         */
        private final float SCREEN_MARGIN = 10.0f;
        /**
         * BUTTON_PADDING widens the handle's hit box; MARGIN_SELECT_AREA is both the gap kept
         * between the area and the view edge and the distance the frame is drawn outside the area.
         */
        private final int BUTTON_PADDING = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(10f), MARGIN_SELECT_AREA = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(25f);
        private Bitmap mAreaBitmap;
        private Bitmap mControllerBitmap;
        private Matrix mAreaMatrix;
        private PointF mLeft, mRight;
        private Paint mPaint, mBorderPaint;
        /**
         * Ten floats each: x and y of the corners top-left, top-right, bottom-right and
         * bottom-left, then the centre. mOriginPoints are in area-bitmap space; mPoints are them
         * mapped through mAreaMatrix.
         */
        private float[] mOriginPoints, mPoints, mLastPoints;
        private RectF mOriginContentRect, mContentRect;
        private float mMinX, mMinY, mWidth, mHeight, mControllerWidth, mControllerHeight;
        /**
         * Product of all scale steps applied to mAreaMatrix, kept within MIN_SCALE_SIZE and
         * MAX_SCALE_SIZE.
         */
        private float mScaleSize = 1.0f;

        private ManualImg() {
            mBorderPaint = new Paint();
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setColor(Color.WHITE);
            mBorderPaint.setStrokeWidth(4);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(true);
            mLeft = new PointF();
            mRight = new PointF();
        }

        /**
         * Distance from the area's centre (mPoints[8], mPoints[9]) to (x1, y1).
         */
        private float caculateLength(float x1, float y1) {
            float x = x1 - mPoints[8];
            float y = y1 - mPoints[9];
            return (float) Math.sqrt(x * x + y * y);
        }

        /**
         * Angle in degrees of (x1, y1) as seen from the area's centre, from -180 to 180, with y
         * pointing down.
         */
        private float calculateDegree(float x1, float y1) {
            double delta_x = (x1 - mPoints[8]);
            double delta_y = (y1 - mPoints[9]);
            float radius = (float) Math.atan2(delta_y, delta_x);
            return (float) Math.toDegrees(radius);
        }

        /**
         * Point half the area's width right of the centre, converted from view to bitmap
         * coordinates by removing the displayed image's offset and the zoom; for example, centre
         * (600, 800), size 200, display left 100, top 0 and scale 2 give (300, 400). Null before
         * load or after unload.
         */
        private PointF getLeft() {
            if (mLeft == null || mPoints == null || mAttacher == null) {
                return null;
            }
            mLeft.set(((mPoints[8] + getSize() / 2) - mAttacher.getDisplayRect().left) / mAttacher.getScale(), (mPoints[9] - mAttacher.getDisplayRect().top) / mAttacher.getScale());
            return mLeft;
        }

        /**
         * Mirror of getLeft on the other side of the centre; with the same numbers it gives (200,
         * 400).
         */
        private PointF getRight() {
            if (mRight == null || mPoints == null || mAttacher == null) {
                return null;
            }
            mRight.set(((mPoints[8] - getSize() / 2) - mAttacher.getDisplayRect().left) / mAttacher.getScale(), (mPoints[9] - mAttacher.getDisplayRect().top) / mAttacher.getScale());
            return mRight;
        }

        /**
         * Horizontal span of the mapped bottom edge, bottom-right x minus bottom-left x; it equals
         * the drawn width only while the area is not rotated.
         */
        private float getSize() {
            return mPoints != null ? mPoints[4] - mPoints[6] : 0;
        }

        /**
         * Centre x in view coordinates, truncated; 0 when the area is not loaded.
         */
        private int getX() {
            return mPoints != null ? (int) mPoints[8] : 0;
        }

        private int getY() {
            return mPoints != null ? (int) mPoints[9] : 0;
        }

        /**
         * Tries the translation on a copy of the matrix and checks only the top-left and
         * bottom-right corners against the view bounds inset by MARGIN_SELECT_AREA.
         */
        private boolean isAreaOutOfRange(float x, float y) {
            float[] actual = new float[10];
            Matrix clone = new Matrix(mAreaMatrix);
            clone.postTranslate(x, y);
            clone.mapPoints(actual, mOriginPoints);
            if (actual[0] - MARGIN_SELECT_AREA < 0 || actual[1] - MARGIN_SELECT_AREA < 0 || actual[4] + MARGIN_SELECT_AREA > getWidth() || actual[5] + MARGIN_SELECT_AREA > getHeight()) {
                return true;
            }
            return false;
        }

        /**
         * Hit box around the handle drawn at mContentRect's bottom-right corner: half the handle
         * size plus BUTTON_PADDING on each side, plus mRegionPadding more to the right and below.
         * drawRect has already widened mContentRect, so the box matches the drawn handle only
         * after a frame.
         */
        private boolean isInController(float x, float y) {
            if (mContentRect == null) {
                return false;
            }
            float mRuntimeR = mContentRect.right;
            float mRuntimeB = mContentRect.bottom;
            RectF r = new RectF(mRuntimeR - mControllerWidth / 2 - BUTTON_PADDING, mRuntimeB - mControllerHeight / 2 - BUTTON_PADDING, mRuntimeR + mControllerWidth / 2 + BUTTON_PADDING + mRegionPadding, mRuntimeB + mControllerHeight / 2 + BUTTON_PADDING + mRegionPadding);
            if (r.contains(x, y)) {
                return true;
            }
            return false;
        }

        /**
         * Change in angle around the centre from the last touch point to this one, divided by 5,
         * so a 10 degree sweep rotates the area by 2 degrees.
         */
        private float rotation(MotionEvent event) {
            float vX = PelvisView.this.mLastPointX, vY = PelvisView.this.mLastPointY;
            float x = event.getX(), y = event.getY(), destination = calculateDegree(vX, vY), now = calculateDegree(x, y);
            float degree = (now - destination);
            return degree / 5f;
        }

        /**
         * Rotates first, then scales by the finger's distance from the centre over the handle
         * point's distance (the bottom-right corner pushed out by the margin on both axes); for
         * example, 220 over 200 gives 1.1. The scale is applied only if the accumulated scale
         * stays in range and both checked corners stay inside the margin. The handle distance
         * comes from mPoints of the last frame.
         */
        private void setController(MotionEvent event) {
            mAreaMatrix.postRotate(rotation(event), mPoints[8], mPoints[9]);
            float r = caculateLength(mPoints[4] + MARGIN_SELECT_AREA, mPoints[5] + MARGIN_SELECT_AREA);
            float now = caculateLength(event.getX(), event.getY());
            float diff = r - now;
            if (Math.sqrt((diff * diff)) > 0) {
                float scale = now / r;
                float mMergedScaled = mScaleSize * scale;
                if (mMergedScaled >= MIN_SCALE_SIZE && mMergedScaled <= MAX_SCALE_SIZE) {
                    float[] actual = new float[10];
                    Matrix clone = new Matrix(mAreaMatrix);
                    clone.postScale(scale, scale, mPoints[8], mPoints[9]);
                    clone.mapPoints(actual, mOriginPoints);
                    if (!(actual[0] - MARGIN_SELECT_AREA < 0 || actual[1] - MARGIN_SELECT_AREA < 0 || actual[4] + MARGIN_SELECT_AREA > getWidth() || actual[5] + MARGIN_SELECT_AREA > getHeight())) {
                        mAreaMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
                        mScaleSize = mMergedScaled;
                    }
                }
            }
        }

        /**
         * Scales about the current centre held in mPoints; a value out of range is ignored.
         */
        private void setInitScale(float scale) {
            if (scale >= MIN_SCALE_SIZE && scale <= MAX_SCALE_SIZE) {
                mAreaMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
                mScaleSize = scale;
            }
        }

        private void setMove(float x, float y) {
            mAreaMatrix.postTranslate(x, y);
        }

        /**
         * Places the area so that its scaled box is centred on (x, y): a 200x100 area bitmap at
         * scale 1.3 centred on (540, 900) gets its top-left at (410, 835). A box lying wholly
         * beyond SCREEN_MARGIN of the display edge is refused; otherwise the matrix is translated
         * by that top-left.
         */
        private boolean setPos(float x, float y, float sx, float sy) {
            float mBaseWidth = (mWidth / 2f) * sx;
            float mBaseHeight = (mHeight / 2f) * sy;
            float left = (x - mBaseWidth);
            float top = (y - mBaseHeight);
            float right = x + mBaseWidth;
            float bottom = y + mBaseHeight;
            if (left > (mDisplayWidth - SCREEN_MARGIN) || right < SCREEN_MARGIN || top > (mDisplayHeight - SCREEN_MARGIN) || bottom < SCREEN_MARGIN) {
                return false;
            }
            mMinX = left;
            mMinY = top;
            mAreaMatrix.postTranslate(left, top);
            mAreaMatrix.mapPoints(mPoints);
            return true;
        }

        /**
         * Recycles both bitmaps and drops the matrix and point arrays, so the next load starts
         * from a new matrix at the starting place.
         */
        private void unload() {
            if (mAreaBitmap != null && !mAreaBitmap.isRecycled()) {
                mAreaBitmap.recycle();
                mAreaBitmap = null;
            }
            if (mControllerBitmap != null && !mControllerBitmap.isRecycled()) {
                mControllerBitmap.recycle();
                mControllerBitmap = null;
            }
            mAreaMatrix = null;
            mOriginPoints = null;
            mOriginContentRect = null;
            mPoints = null;
            mLastPoints = null;
            mContentRect = null;
        }

        /**
         * Recomputes mPoints and mContentRect from the origin shape on every frame, so hit tests
         * and side points use the last drawn placement.
         */
        public void draw(Canvas canvas) {
            if (mAreaBitmap == null || mAreaBitmap.isRecycled() || mAreaMatrix == null) {
                return;
            }
            if (mPaint == null) {
                return;
            }
            canvas.save();
            mAreaMatrix.mapPoints(mPoints, mOriginPoints);
            mAreaMatrix.mapRect(mContentRect, mOriginContentRect);
            canvas.drawBitmap(mAreaBitmap, mAreaMatrix, mPaint);
            canvas.restore();
        }

        /**
         * Draws the area with the caller's paint and turns on that paint's antialiasing and
         * filtering; mPaint only gates the call.
         */
        public void drawOnMinimap(Canvas canvas, Paint p) {
            if (mAreaBitmap == null || mAreaBitmap.isRecycled() || mAreaMatrix == null) {
                return;
            }
            if (mPaint == null) {
                return;
            }
            canvas.save();
            p.setAntiAlias(true);
            p.setFilterBitmap(true);
            canvas.drawBitmap(mAreaBitmap, mAreaMatrix, p);
            canvas.restore();
        }

        /**
         * Widens mContentRect in place by MARGIN_SELECT_AREA, then draws the white frame and the
         * handle centred on its bottom-right corner. It relies on draw having remapped
         * mContentRect in the same frame; otherwise the widening would build up.
         */
        public void drawRect(Canvas canvas) {
            if (mControllerBitmap == null || mControllerBitmap.isRecycled() || mAreaMatrix == null) {
                return;
            }
            mContentRect.left -= MARGIN_SELECT_AREA;
            mContentRect.top -= MARGIN_SELECT_AREA;
            mContentRect.right += MARGIN_SELECT_AREA;
            mContentRect.bottom += MARGIN_SELECT_AREA;
            canvas.drawRect(mContentRect, mBorderPaint);
            canvas.drawBitmap(mControllerBitmap, mContentRect.right - (mControllerWidth / 2), mContentRect.bottom - (mControllerHeight / 2), null);
        }

        public Bitmap getBitmap() {
            return mAreaBitmap;
        }

        /**
         * Decodes the two drawables only if they are not already held, then scales the area to 1.3
         * and centres it in the space given by HtmlHelper.cachedPoint less HtmlHelper.pixelHeight.
         * Arrays and matrix held from earlier are reused, so a fresh placement follows only after
         * unload.
         */
        public void load() {
            if (mAreaBitmap == null) {
                mAreaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_beauty_select_area);
            }
            mWidth = mAreaBitmap.getWidth();
            mHeight = mAreaBitmap.getHeight();
            if (mControllerBitmap == null) {
                mControllerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_beauty_resize_anchor);
            }
            mControllerWidth = mControllerBitmap.getWidth();
            mControllerHeight = mControllerBitmap.getHeight();
            float x = (HtmlHelper.cachedPoint.x) / 2, y = (HtmlHelper.cachedPoint.y - HtmlHelper.pixelHeight) / 2;
            mScaleSize = 1.3f;
            float width = mWidth;
            float height = mHeight;
            if (mOriginPoints == null) {
                mOriginPoints = new float[10];
                mOriginPoints[0] = 0;
                mOriginPoints[1] = 0;
                mOriginPoints[2] = width;
                mOriginPoints[3] = 0;
                mOriginPoints[4] = width;
                mOriginPoints[5] = height;
                mOriginPoints[6] = 0;
                mOriginPoints[7] = height;
                mOriginPoints[8] = width / 2;
                mOriginPoints[9] = height / 2;
            }
            if (mOriginContentRect == null) {
                mOriginContentRect = new RectF(0, 0, width, height);
            }
            if (mPoints == null) {
                mPoints = new float[10];
            }
            if (mLastPoints == null) {
                mLastPoints = new float[10];
            }
            if (mContentRect == null) {
                mContentRect = new RectF();
            }
            if (mAreaMatrix == null) {
                mAreaMatrix = new Matrix();
            }
            setInitScale(mScaleSize);
            setPos(x, y, mScaleSize, mScaleSize);
        }

        /**
         * Fades both area paints from 255 to 0 over 200 ms with deceleration, redrawing on each
         * update; the alpha stays at 0 afterwards.
         */
        public void startAlphaAnimation() {
            ValueAnimator va = ValueAnimator.ofInt(255, 0);
            va.setDuration(200);
            TimeInterpolator interpolator = new DecelerateInterpolator();
            va.setInterpolator(interpolator);
            va.addUpdateListener(new AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    mPaint.setAlpha(value);
                    mBorderPaint.setAlpha(value);
                    invalidate();
                }
            });
            va.start();
        }
    }

    /**
     * Bitmap mesh deformation for the pelvis area, caching one deformed mesh per progress step.
     */
    public static class Pelvis {
        private final int MESH_WIDTH = 20;
        private final int MESH_HEIGHT = 20;
        /**
         * 21 x 21 = 441 vertices, stored as 882 floats in x,y pairs, row by row.
         */
        private final int COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);

        private Context mContext;

        private int mMaxWidth;
        private int mMaxHeight;
        private int mArraySize;
        /**
         * Step that onDraw draws from mHistory.
         */
        private int mCurrentIndex;

        /**
         * Working arrays for chaining smudge passes. Both are pointed back at mMatrixOriginal
         * after each computed step and on reset, so every step starts from the unwarped grid;
         * smudge returns new arrays and never writes its input, so sharing mMatrixOriginal leaves
         * it unchanged.
         */
        private float[] mMatrixAfterMove;
        private float[] mMatrixBeforeMove;
        private float[] mMatrixOriginal;

        /**
         * One entry per step from 0 to mArraySize: entry 0 is the unwarped grid, and the others
         * stay null until computed.
         */
        private ArrayList<float[]> mHistory;
        private ArrayList<SmudgeData> mDataHistory;

        public Pelvis(Context context) {
            mContext = context;
            mDataHistory = new ArrayList<SmudgeData>();
        }

        /**
         * Appends a record that keeps the given PointF references.
         */
        private void addDataHistory(final int index, final PointF left, final PointF right, final float size, final float scale) {
            mDataHistory.add(new SmudgeData(index, left, right, size, scale));
        }

        private ArrayList<SmudgeData> getDataHistory() {
            return mDataHistory;
        }

        /**
         * Makes index the current step and, if it is not cached, runs index rounds of a left-side
         * pass at (leftX, leftY) followed by a right-side pass at (rightX, rightY), each starting
         * from the previous result, then caches a copy. Points and size are multiplied by
         * multiper, and size is divided by the zoom. index must be 0 to mArraySize, and a cached
         * entry is kept whatever the other arguments are, so a changed area needs reset first.
         */
        private void processResizing(final Bitmap bmp, final int index, final PointF left, final PointF right, final float size, final float scale, final float multiper, final float leftProgress, final float rightProgress) {
            mCurrentIndex = index;
            if (mHistory.get(index) == null) {
                int mMaxWith = bmp.getWidth();
                int mMaxHeight = bmp.getHeight();
                float mAreaSize = (size / scale) * multiper;
                float leftX = left.x * multiper;
                float leftY = left.y * multiper;
                float rightX = right.x * multiper;
                float rightY = right.y * multiper;
                for (int i = 0; i < mCurrentIndex; i++) {
                    mMatrixAfterMove = smudge(mMatrixBeforeMove, COUNT, mMaxWith, mMaxHeight, mAreaSize, leftX, leftY, multiper, leftProgress, rightProgress, true);
                    mMatrixBeforeMove = mMatrixAfterMove;
                    mMatrixAfterMove = smudge(mMatrixBeforeMove, COUNT, mMaxWith, mMaxHeight, mAreaSize, rightX, rightY, multiper, leftProgress, rightProgress, false);
                    mMatrixBeforeMove = mMatrixAfterMove;
                }
                // Restores the starting grid for the next step to be computed.
                mMatrixBeforeMove = mMatrixOriginal;
                float[] mCloneHistory = new float[COUNT * 2];
                System.arraycopy(mMatrixAfterMove, 0, mCloneHistory, 0, COUNT * 2);
                mHistory.set(mCurrentIndex, mCloneHistory);
            }
        }

        /**
         * Leaves exactly mArraySize + 1 entries, a copy of the grid followed by nulls, so 10 steps
         * give 11 entries; does nothing before initVetex has created the list.
         */
        private void resetFaceHistory() {
            if (mHistory == null) {
                return;
            }
            mHistory.clear();
            float[] mCloneOriginHistory = new float[COUNT * 2];
            System.arraycopy(mMatrixOriginal, 0, mCloneOriginHistory, 0, COUNT * 2);
            mHistory.add(mCloneOriginHistory);
            for (int i = 1; i <= mArraySize; i++) {
                mHistory.add(i, null);
            }
        }

        private void setXY(float[] array, int index, float x, float y) {
            array[index * 2 + 0] = x;
            array[index * 2 + 1] = y;
        }

        // Shifts inner mesh points within the area around (x1, y1) horizontally; border points stay fixed.
        private float[] smudge(float[] mMatrixBeforeMove, int mMeshCount, int mWidth, int mHeight, float mAreaSize, float x1, float y1, float mMultiper, float mLeftProgress, float mRightProgress, boolean isLeft) {
            double dScale = mAreaSize;
            // The effect radius is the area size over 1.7, so a 170 px area affects points within
            // 100 px of (x1, y1).
            float mAreaEffect = (float) (dScale / 1.7);
            float[] mFinalPoint = new float[mMeshCount * 2];
            for (int i = 0; i < mFinalPoint.length; i = i + 2) {
                float x2 = mMatrixBeforeMove[i + 0];
                float y2 = mMatrixBeforeMove[i + 1];
                // initVetex makes the outer rows and columns exactly 0 and the bitmap's width and
                // height, so these equality tests find the border points, and each pass leaves
                // them where they are.
                if (x2 == 0 || y2 == 0 || x2 == mWidth || y2 == mHeight) {
                    mFinalPoint[i + 0] = mMatrixBeforeMove[i + 0];
                    mFinalPoint[i + 1] = mMatrixBeforeMove[i + 1];
                } else {
                    float deltaX = Math.abs(x1 - x2);
                    float deltaY = Math.abs(y1 - y2);
                    float length = (float) Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
                    float mDrag = mAreaEffect - length;
                    // mPrameter falls from 1 at (x1, y1) to 0 at the radius, and the sine term
                    // adds a wave. With a 100 px radius, a point 25 px away gives mPrameter 0.75,
                    // sin(1.5π) = -1, mCenter +0.15 and a factor of 0.9; at 75 px, mPrameter 0.25
                    // gives mCenter -0.15 and a factor of 0.1.
                    float mPrameter = (mDrag / mAreaEffect);
                    double dPrameter = 2 * mPrameter;
                    double mc1 = dPrameter * 3.14159265358979323846;
                    float mCenter = (float) -Math.sin(mc1) * 0.15f;
                    if (length < mAreaEffect) {
                        if (isLeft) {
                            // The shift is that factor times 0.05 dp times the multiplier and a
                            // balance factor, so with both at 1 a point at the centre moves 0.05
                            // dp per pass. The left-side pass moves points right, scaled by
                            // mRightProgress, and the right-side pass moves them left, scaled by
                            // mLeftProgress.
                            mFinalPoint[i + 0] = mMatrixBeforeMove[i + 0] + LayoutHelper.getInstance2(mContext).dpToPixel((mPrameter + mCenter) * 0.05f * mMultiper * mRightProgress);
                            mFinalPoint[i + 1] = mMatrixBeforeMove[i + 1];
                        } else {
                            mFinalPoint[i + 0] = mMatrixBeforeMove[i + 0] - LayoutHelper.getInstance2(mContext).dpToPixel((mPrameter + mCenter) * 0.05f * mMultiper * mLeftProgress);
                            mFinalPoint[i + 1] = mMatrixBeforeMove[i + 1];
                        }
                    } else {
                        mFinalPoint[i + 0] = mMatrixBeforeMove[i + 0];
                        mFinalPoint[i + 1] = mMatrixBeforeMove[i + 1];
                    }
                }
            }
            return mFinalPoint;
        }

        /**
         * Drops the arrays and lists; getHistory returns null afterwards.
         */
        public void destory() {
            mMatrixAfterMove = null;
            mMatrixBeforeMove = null;
            mMatrixOriginal = null;
            for (float[] t : mHistory) {
                t = null;
            }
            mHistory = null;
            for (SmudgeData t : mDataHistory) {
                t = null;
            }
            mDataHistory = null;
        }

        public int getCurrentIndex() {
            return mCurrentIndex;
        }

        public ArrayList<float[]> getHistory() {
            return mHistory;
        }

        /**
         * Builds the grid for the bitmap's size, stores the step count and resets the cache. Each
         * coordinate is divided as an integer before conversion: a 1010 px width gives columns at
         * 0, 50, 101 and so on up to 1010, so the last column is exactly the width.
         */
        public void initVetex(Bitmap bitmap, int arraySize) {
            mMaxWidth = bitmap.getWidth();
            mMaxHeight = bitmap.getHeight();
            mArraySize = arraySize;
            mMatrixBeforeMove = new float[COUNT * 2];
            mMatrixOriginal = new float[COUNT * 2];
            mHistory = new ArrayList<float[]>();
            int index = 0;
            for (int y = 0; y <= MESH_HEIGHT; y++) {
                float fy = mMaxHeight * y / MESH_HEIGHT;
                for (int x = 0; x <= MESH_WIDTH; x++) {
                    float fx = mMaxWidth * x / MESH_WIDTH;
                    setXY(mMatrixBeforeMove, index, fx, fy);
                    setXY(mMatrixOriginal, index, fx, fy);
                    index += 1;
                }
            }
            resetFaceHistory();
        }

        /**
         * Ends with the same list as resetFaceHistory (the grid copy followed by nulls), points
         * the working arrays at the original grid and makes step 0 current. initVetex must have
         * run first, since the list is used without a null check.
         */
        public void reset() {
            mHistory.clear();
            float[] mCloneOriginHistory = new float[COUNT * 2];
            System.arraycopy(mMatrixOriginal, 0, mCloneOriginHistory, 0, COUNT * 2);
            mHistory.add(mCloneOriginHistory);
            resetFaceHistory();
            mMatrixAfterMove = mMatrixBeforeMove = mMatrixOriginal;
            mCurrentIndex = 0;
        }

        public int getMeshHeight() {
            return MESH_HEIGHT;
        }

        public int getMeshWidth() {
            return MESH_WIDTH;
        }

        /**
         * Record of one step's inputs: the step index, the two side points, the area size and the
         * zoom.
         */
        private class SmudgeData {

            private int mIndex;
            private float mScale;
            private float mSize;
            private PointF mLeft;
            private PointF mRight;

            public SmudgeData(final int index, final PointF left, final PointF right, final float size, final float scale) {
                mIndex = index;
                mLeft = left;
                mRight = right;
                mSize = size;
                mScale = scale;
            }

            public int getIndex() {
                return mIndex;
            }

            public PointF getLeft() {
                return mLeft;
            }

            public PointF getRight() {
                return mRight;
            }

            public float getScale() {
                return mScale;
            }

            public float getSize() {
                return mSize;
            }
        }
    }

}
