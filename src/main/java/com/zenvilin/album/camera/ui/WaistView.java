/*
 * Shows a bitmap in a zoomable image view and warps it through a 20 by 20 cell mesh drawn with
 * drawBitmapMesh. The user drags, rotates and scales a rectangle overlay (ManualImg). setProgress
 * turns the overlay's centre and width into two side points in working-bitmap pixels and has Waist
 * push mesh vertices sideways around them, once per progress step: vertices near the point right
 * of the centre move left, those near the point left of it move right. Each computed mesh is
 * cached by progress value until a touch, setBalance or clearBitmap drops the cache. saveBitmap
 * repeats the warp on a full-size bitmap and renders it through onDraw.
 */
package com.zenvilin.album.camera.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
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

/**
 * onDraw never calls the ImageView's own onDraw, so the drawable set in setData is not painted;
 * what appears is the bitmap drawn here through the display matrix of the PhotoViewAttacher.
 */
public class WaistView extends AppCompatImageView {

    /**
     * Minimap shown while the overlay is dragged; created in setData and fed by setCropView.
     */
    private MinimapView mCrop;
    private Activity mActivity;
    /**
     * True between a down outside the controller and the following up.
     */
    private boolean mIsTouchDown;

    /**
     * mActivity stays null with this and the next constructor until setActivity; setData passes it
     * on to Waist and MinimapView. mLayoutPoint must exist before setData, since setSize does
     * nothing while it is null.
     */
    public WaistView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLayoutPoint = new Point();
        init();
    }

    public WaistView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLayoutPoint = new Point();
        init();
    }

    /**
     * setData runs before init here; init only resets the processing and show-original flags and
     * creates the paints, and setData reads none of them. resizeSize needs at least two entries,
     * width then height.
     */
    public WaistView(Activity activity, Bitmap bitmap, int[] resizeSize, int index, BeautyListener listener) {
        super(activity);
        mActivity = activity;
        mLayoutPoint = new Point(resizeSize[0], resizeSize[1]);
        setData(bitmap, resizeSize, index, listener);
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
     * Extra pixels, 5 dp through dpToPixel, added to the right and bottom of the controller's hit
     * box in isInController.
     */
    private int mRegionPadding;
    /**
     * Picks the display size from HtmlHelper.cachedPoint by orientation, with the longer side as
     * the width in landscape. A cached point of 1080 by 2340 gives 1080 by 2340 in portrait and
     * 2340 by 1080 in landscape. ManualImg.setPos reads these values, so this must run before the
     * overlay is loaded.
     */
    private void initDisplay() {
        mRegionPadding = (int)LayoutHelper.getInstance2(getContext()).dpToPixel(5);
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

    private Paint mPaint;
    private Paint mBeautyBitPaint;
    /**
     * onDraw draws the mesh only with mBeautyBitPaint, which filters and dithers the bitmap as it
     * is stretched across the mesh.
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
     * Copies the current state into the minimap: the bitmap, the overlay, the overlay centre in
     * view pixels, the attacher's zoom and this view's size. Nothing happens until setData has
     * created the minimap, overlay and attacher.
     */
    private void setCropView(Bitmap bitmap, float x, float y) {
        if (mCrop != null && mImg != null && mAttacher != null) {
            mCrop.setBitmap(bitmap);
            mCrop.setManualAreaBitmap(mImg);
            mCrop.setCenter(x, y);
            mCrop.setScale(mAttacher.getScale());
            mCrop.setPhotoAttacher(mAttacher);
            mCrop.setLayoutSize(getWidth(), getHeight());
        }
    }

    /**
     * Mesh column and row counts from Waist, passed to drawBitmapMesh; each mesh array holds
     * (width + 1) * (height + 1) points.
     */
    private int mMeshWidth;
    private int mMeshHeight;
    /**
     * The caller's bitmap as given to setData, kept unscaled so reset can rebuild mBitmap from it;
     * destory does not recycle it.
     */
    private Bitmap mBitmapOriginal;

    /**
     * Working copy at mResizeSize with an even width; the mesh is built on it and setImageBitmap
     * shows it.
     */
    private Bitmap mBitmap;
    private BeautyListener mCallback;
    private Waist mWaist;
    private int[] mResizeSize;
    /**
     * Number of progress steps; Waist's history has this many slots plus one for the unwarped
     * mesh.
     */
    private int mArraySize;
    private PhotoViewAttacher mAttacher;
    private ManualImg mImg;
    /**
     * Installed in setData after the attacher is built; the attacher only gets the touches this
     * listener forwards while mIsMoving.
     */
    private OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the view handle the event itself, so hiding or showing the
            // original turns overlay editing off.
            if (mIsHiding) {
                return false;
            }
            if (mIsShowOriginal) {
                return false;
            }
            if (mViewRect == null) {
                mViewRect = new RectF(0,0,mWidth,mHeight);
            }
            // Moving mode hands the whole gesture to the attacher for pan and zoom and leaves the
            // overlay alone.
            if (mIsMoving) {
                mAttacher.onTouch(v, event);
                return true;
            }

            final float x = event.getX();
            final float y = event.getY();
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mImg == null) {
                    return false;
                }
                mIsAreaMoving = true;
                // A new gesture after setProgress or setBalance drops every cached mesh, since the
                // overlay may now move and the old meshes would no longer match it; the listener's
                // onProcessed is called.
                if (mIsModified) {
                    mWaist.reset();
                    mCallback.onProcessed();
                }
                mLastPointY = y;
                mLastPointX = x;
                // A down on the controller starts rotating and scaling; anywhere else starts a
                // drag and fades the minimap in at the overlay centre. mInController is false at
                // each down because ACTION_UP clears it.
                if (mImg != null && mImg.isInController(x, y)) {
                    mInController = true;
                } else if (mCrop != null && mImg != null && !mInController) {
                    setCropView(mBitmap, mImg.getX(), mImg.getY());
                    mIsTouchDown = true;
                    mCrop.fadeInAnchored(WaistView.this);
                    mCrop.checkNearEdge(mImg.getX(), mImg.getY());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mImg == null) {
                    return false;
                }

                // Deltas are taken from the previous event, not the down point, since mLastPointX
                // and mLastPointY are updated after every move.
                float dx = event.getX() - mLastPointX;
                float dy = event.getY() - mLastPointY;

                // More than 5 pixels on either axis marks the area as moved; the flag stays set
                // until setAreaMoved clears it, and onDraw reads it to decide whether to show the
                // overlay.
                if (Math.abs(dx) > 5 || Math.abs(dy) > 5) {
                    mIsAreaMoved = true;
                }

                // The centre used here is from the last frame drawn, because ManualImg refreshes
                // its points only in draw.
                if (mCrop != null) {
                    mCrop.checkNearEdge(mImg.getX(), mImg.getY());
                }

                if(mInController) {
                    mImg.setController(event);
                    invalidate();
                    mLastPointX = x;
                    mLastPointY = y;
                    return true;
                }

                mInController = false;

                if (mImg != null) {
                    setCropView(mBitmap, mImg.getX(), mImg.getY());
                }

                // A step that would bring the overlay's top-left or bottom-right corner inside the
                // margin at the view edge is dropped whole, not clamped, so the overlay stops
                // short of the edge.
                if (!mImg.isAreaOutOfRange(dx, dy)) {
                    mImg.setMove(dx, dy);
                    invalidate();
                }

                mLastPointX = x;
                mLastPointY = y;

                return true;
            case MotionEvent.ACTION_UP:

                // 이미지를 만지다 뗐을 때도 CropView는 사라지도록
                if (mCrop != null && !mInController) {
                    mCrop.fadeOutAnchored(WaistView.this);
                }

                // Clearing mIsModified here means the next down keeps the cached meshes unless
                // setProgress or setBalance runs again in between.
                mInController = false;
                mIsAreaMoving = false;
                mIsModified = false;
                mIsTouchDown = false;
                return true;
            }
            return true;
        }
    };

    /**
     * Position of the previous touch event in view pixels; also the start angle for
     * ManualImg.rotation.
     */
    private float mLastPointX;
    private float mLastPointY;
    /**
     * onDraw only checks this for null; set by initSize.
     */
    private PointF mCenterPoint;
    private Point mLayoutPoint;
    /**
     * Side weights from setBalance, each at least 1.0.
     */
    private float mLeftBalance;
    private float mRightBalance;

    /**
     * Set by setProgress and setBalance; the next down then resets the meshes, and ACTION_UP
     * clears it.
     */
    private boolean mIsModified;
    private boolean mIsProcessing;
    private boolean mIsAreaMoved;
    private boolean mIsAreaMoving;
    private boolean mIsMoving;
    private boolean mIsHiding;

    /**
     * Set from the start of saveBitmap until its Single finishes or fails its checks; onDraw then
     * draws only into mSaveCanvas, in bitmap pixels and without the display matrix.
     */
    private boolean mIsSaving;
    // The canvas the save draws into: the only one drawn on while mIsSaving is set
    private Canvas mSaveCanvas;
    // Full-size source drawn through the mesh while mIsSaving is set
    private Bitmap mSaveSource;
    private boolean mIsShowOriginal;

    /**
     * Display size in pixels from initDisplay, which ManualImg.setPos uses to keep the overlay on
     * screen.
     */
    private int mDisplayWidth;
    private int mDisplayHeight;

    /**
     * True while a gesture that began on the controller is rotating or scaling the overlay.
     */
    private boolean mInController;

    // position data
    private int mWidth;
    /**
     * Measured size from setLayoutSize; setData reports it to the listener.
     */
    private int mHeight;
    /**
     * Made by the first touch if setLayoutSize has not set it yet.
     */
    private RectF mViewRect;

    // progress index
    private int mIndex;

    /**
     * Drops all cached meshes so the next frame shows the unwarped bitmap; does nothing before
     * setData.
     */
    public void clearBitmap() {
        if (mWaist == null) {
            return;
        }
        mWaist.reset();
        invalidate();
    }

    /**
     * Frees the working bitmap and the overlay's bitmaps and drops references; mBitmapOriginal
     * belongs to the caller and is left alone. Afterwards onDraw returns early because
     * mLayoutPoint is null.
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
        // 데이터 리셋
        mViewRect = null;
        mResizeSize = null;
        mCenterPoint = null;
        mLayoutPoint = null;
        mPaint = null;
        mBeautyBitPaint = null;

        mCallback = null;
        if (mWaist != null) {
            mWaist.destory();
            mWaist = null;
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
        // mCenterPoint stays null until setData has run setSize, so frames before setData are
        // skipped.
        if (mLayoutPoint == null || mCenterPoint == null) {
            return;
        }

        // While saving, mBitmap may be gone, since the mesh is then drawn from mSaveSource.
        if (mBitmap == null || mBitmap.isRecycled()) {
            if (!mIsSaving) {
                return;
            }
        }
        if (mWaist == null) {
            return;
        }
        // The display matrix is read on each frame so the warped bitmap follows the attacher's
        // current pan and zoom.
        canvas.save();
        Matrix m = null;
        if (mAttacher != null) {
            m = new Matrix();
            mAttacher.getDisplayMatrix(m);
        }

        if (mAttacher == null || m == null) {
            canvas.restore();
            return;
        }
        // The save draws onto the full-size bitmap, whose pixels match the mesh one to one, so no
        // display matrix is set.
        if (!mIsSaving) {
            canvas.setMatrix(m);
        }
        if (mIsShowOriginal) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
            return;
        }
        // src is also the save canvas's target, so its pixels are read from the copy in
        // mSaveSource rather than from the bitmap being written.
        Bitmap meshSource = (mIsSaving && mSaveSource != null) ? mSaveSource : mBitmap;
        // A null history slot means the mesh for this progress value has not been computed, so the
        // plain bitmap is drawn instead; slot 0 holds a copy of the unwarped mesh after every
        // reset.
        if (mWaist != null && mWaist.getHistory() != null && mWaist.getHistory().get(mWaist.getCurrentIndex()) != null) {
            canvas.drawBitmapMesh(meshSource, mMeshWidth, mMeshHeight, mWaist.getHistory().get(mWaist.getCurrentIndex()), 0, null, 0, mBeautyBitPaint);
        } else {
            canvas.drawBitmap(meshSource, 0, 0, null);
        }
        // Restored before the overlay and minimap, which work in view pixels, not in the zoomed
        // bitmap's pixels.
        canvas.restore();
        canvas.save();
        if (!mIsSaving) {
            // The overlay is hidden while panning, and also after a drag once the image has been
            // modified and no drag is under way: mIsAreaMoved true, mIsAreaMoving false and
            // mIsModified true hides it. draw must come before drawRect, since it refreshes the
            // points and rectangle that drawRect widens.
            if (!mIsMoving && (mImg != null && !mIsProcessing && !mIsAreaMoved ||
                    mImg != null && mIsAreaMoving || mImg != null && !mIsModified)) {
                mImg.draw(canvas);
                mImg.drawRect(canvas);
            }
            if (mCrop != null) {
                mCrop.draw(canvas);
            }
        }
        canvas.restore();
    }


    /**
     * Rebuilds mBitmap from mBitmapOriginal and reloads the overlay at its starting place and
     * scale. When scaling, an odd target width is raised by one, so resizeSize {1081, 1440} gives
     * a 1082 by 1440 bitmap.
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
        // At the exact target size the original is copied as mutable ARGB_8888, so recycling
        // mBitmap never touches the caller's bitmap.
        if (mBitmapOriginal.getWidth() == mResizeSize[0] && mBitmapOriginal.getHeight() == mResizeSize[1]) {
            mBitmap = mBitmapOriginal.copy(Config.ARGB_8888, true);
        } else {
            mBitmap = Bitmap.createScaledBitmap(mBitmapOriginal, mResizeSize[0] % 2 == 1 ? mResizeSize[0] + 1 : mResizeSize[0], mResizeSize[1], true);
        }
        // 위치 재세팅
        if (mImg != null) {
            mImg.load();
        }


        MemoryLogger.logMemory();
    }

    /**
     * Returns null instead of a Single while the original is shown. Otherwise the Single, once
     * subscribed, warps src in place with the overlay taken at zoom 1 and scaled by the width
     * ratio, and emits src itself.
     */
    public Single<Bitmap> saveBitmap(Bitmap src) {

        if (mIsShowOriginal) {
            return null;
        }
        // Set on the thread that asks for the save, the shown view's: no frame is then being drawn
        // when the save starts rebuilding the mesh, and none is drawn until it ends.
        mIsSaving = true;

        return Single.<Bitmap>create(emitter -> {

            // Any missing piece ends the save with an error and clears mIsSaving so the view draws
            // again.
            if (mBitmap == null || mBitmap.isRecycled() ||
                    mBitmapOriginal == null || mBitmapOriginal.isRecycled() ||
                    mWaist == null || src == null || src.isRecycled() ||
                    mResizeSize == null || mAttacher == null) {
                mIsSaving = false;
                emitter.onError(new Exception("Save error : " + mBitmap + " / " + mBitmapOriginal + " / " + mWaist + " / " + src + " / " + mResizeSize + " / " + mAttacher));
                return;
            }
            mPaint = null;
            // ratio turns working-bitmap pixels into src pixels: src 4000 wide over a working
            // width of 1000 gives 4.0, which scales the side points, the radius and each vertex
            // shift.
            float ratio = (float) src.getWidth() / (float) mResizeSize[0];
            // 비율을 1.0f로 놓고 매핑을 시작해야 한다.
            mAttacher.setScale(1.0f);
            MemoryLogger.logMemory();
            // Stored before draw so onDraw recognises this canvas as the save canvas.
            final Canvas canvas = mSaveCanvas = new Canvas(src);
            mSaveSource = src.copy(Bitmap.Config.ARGB_8888, false);
            // Rebuilding the mesh at src size and resetting it empties every history slot, so
            // processResizing computes the mesh for mIndex afresh rather than reusing a
            // screen-sized one.
            mWaist.initVetex(src, mArraySize);
            mWaist.reset();
            // getLeft and getRight give working-bitmap pixels at zoom 1; currentScale 1.0 and
            // oriScale ratio turn them and the size into src pixels.
            mWaist.processResizing(src, mIndex, mImg.getLeft(), mImg.getRight(), mImg.getSize(), 1.0f, ratio, mLeftBalance, mRightBalance);
            // View.draw reaches onDraw on the save canvas; with mIsSaving set it draws only the
            // warped bitmap, with no overlay or minimap.
            draw(canvas);
            if (mSaveSource != null) {
                mSaveSource.recycle();
                mSaveSource = null;
            }
            mIsSaving = false;
            emitter.onSuccess(src);
        });
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setAreaMoved(boolean value) {
        mIsAreaMoved = value;
    }

    /**
     * Weights one side's push more: 30 gives left 1.0 (0.7 raised to the floor) and right 1.3, -20
     * gives left 1.2 and right 1.0, and 0 gives both 1.0. The cached meshes are dropped so the
     * next setProgress uses the new weights.
     */
    public void setBalance(int value) {
        mIsModified = true;
        mLeftBalance = 1.0f - (float)value / 100.0f;
        mRightBalance = 1.0f + (float)value / 100.0f;
        if (mLeftBalance < 1.0f) {
            mLeftBalance = 1.0f;
        }
        if (mRightBalance < 1.0f) {
            mRightBalance = 1.0f;
        }
        if (mIsModified) {
            mWaist.reset();
        }
        invalidate();
    }

    /**
     * Runs once: a second call returns at once because mBitmap is set. The order matters: mBitmap
     * before setSize, whose initSize reads its size; the mesh after mBitmap; initDisplay before
     * mImg.load, since load places the overlay within the display size. listener must be non-null,
     * as onSizeChanged is called on it directly.
     */
    public void setData(Bitmap bitmap, int[] size, int arraySize, BeautyListener listener) {
        if (mBitmap != null) {
            return;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        if (size == null) {
            return;
        }
        mCallback = listener;
        mResizeSize = size;

        if (bitmap.getWidth() == mResizeSize[0] && bitmap.getHeight() == mResizeSize[1]) {
            mBitmap = bitmap.copy(Config.ARGB_8888, true);
        } else {
            mBitmap = Bitmap.createScaledBitmap(bitmap, mResizeSize[0] % 2 == 1 ? mResizeSize[0] + 1 : mResizeSize[0], mResizeSize[1], true);
        }
        // Kept as given, not copied.
        mBitmapOriginal = bitmap;
        // 이미지 하나를 400개로 쪼갬
        mWaist = new Waist(mActivity);
        setSize(mResizeSize[0], mResizeSize[1]);

        // arraySize sets how many progress values get a history slot.
        mArraySize = arraySize;
        mWaist.initVetex(mBitmap, mArraySize);
        mWaist.reset();
        mMeshWidth = mWaist.getMeshWidth();
        mMeshHeight = mWaist.getMeshHeight();
        // The attacher's display matrix and scale drive onDraw, setProgress and the overlay's
        // conversion to bitmap pixels.
        mAttacher = new PhotoViewAttacher(WaistView.this);
        setImageBitmap(mBitmap);
        mImg = new ManualImg();
        // Set after the attacher exists, so this listener decides which touches the attacher sees.
        setOnTouchListener(mOnTouchListener);
        mRightBalance = 1.0f;
        mLeftBalance = 1.0f;

        mCrop = new MinimapView(mActivity, mResizeSize[0], HtmlHelper.cachedPoint.x);
        initDisplay();
        mImg.load();
        mCallback.onSizeChanged(mWidth, mHeight);
    }

    public void setHideStatus(boolean isHide) {
        mIsHiding = isHide;
    }

    /**
     * measure(0, 0) passes unspecified specs of size 0, so the measured size is what the view asks
     * for itself, not what a parent would allow.
     */
    public void setLayoutSize() {
        measure(0, 0);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        mViewRect = new RectF(0, 0, mWidth, mHeight);
        invalidate();
    }

    public void setMoving(boolean value) {
        mIsMoving = value;
        invalidate();
    }

    public void setProcessingFlag(boolean framing) {
        mIsProcessing = framing;
        invalidate();
    }

    /**
     * progress must lie between 0 and the arraySize given to setData, since it indexes the history
     * list. A computed slot is reused; otherwise the mesh is built from the overlay's current side
     * points, with the overlay size divided by the attacher's zoom to give working-bitmap pixels.
     * Progress 0 keeps the unwarped mesh.
     */
    public void setProgress(int progress) {
        mIsModified = true;
        mIndex = progress;
        mWaist.processResizing(mBitmap, progress, mImg.getLeft(), mImg.getRight(), mImg.getSize(), mAttacher.getScale(), 1.0f, mLeftBalance, mRightBalance);
        invalidate();
    }

    public void setSize(int width, int height) {
        if (mLayoutPoint == null) {
            return;
        }
        mLayoutPoint.set(width, height);
        initSize();
    }

    public void showOriginalBitmap(boolean value) {
        mIsShowOriginal = value;
        invalidate();
    }

    /**
     * Uses integer halves: a layout of 1080 by 1440 with a 1082 by 1440 bitmap gives (540 - 541,
     * 720 - 720) = (-1, 0). mBitmap must be set first.
     */
    private void initSize() {
        if (mLayoutPoint != null) {
            mCenterPoint = new PointF(mLayoutPoint.x / 2 - (mBitmap.getWidth() / 2), mLayoutPoint.y / 2 - (mBitmap.getHeight() / 2));
        }
    }

    /**
     * mAreaMatrix maps the rectangle bitmap's own corners in mOriginPoints to view pixels; draw
     * copies the mapped corners and centre into mPoints and the bounds into mContentRect, so every
     * reader of mPoints sees the state of the last frame drawn. Points are x,y pairs: top-left,
     * top-right, bottom-right, bottom-left, then the centre at indices 8 and 9.
     */
    public class ManualImg {

        private final float SCREEN_MARGIN = 10f; // 화면에서 최소
        /**
         * Extra touch room around the controller icon.
         */
        private final int BUTTON_PADDING = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(10);
        /**
         * Gap between the drawn border and the rectangle bitmap, and the space kept free between
         * the rectangle and the view edge.
         */
        private final int MARGIN_SELECT_AREA = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(25);

        private Paint mPaint; // 붓
        private Paint mBorderPaint; // 사각테두리 붓
        private Bitmap mAreaBitmap;
        private Bitmap mControllerBitmap;
        private Matrix mAreaMatrix;
        private float mWidth;
        private float mHeight;

        private float mControllerWidth;
        private float mControllerHeight;

        private PointF mLeft;
        private PointF mRight;

        private float[] mOriginPoints; // 원래 position
        private float[] mPoints; // 현재 position
        private float[] mLastPoints;

        /**
         * Top-left corner chosen by setPos.
         */
        private float mMinX;
        private float mMinY;

        private RectF mOriginContentRect;
        private RectF mContentRect;

        /**
         * Overall scale of the rectangle, kept within MIN_SCALE_SIZE and MAX_SCALE_SIZE by
         * setInitScale and setController.
         */
        private float mScaleSize = 1.0f;

        /**
         * Distance of a point from the rectangle's centre as of the last draw.
         */
        private float caculateLength(float x, float y) {
            float pX = x - mPoints[8];
            float pY = y - mPoints[9];
            return (float) Math.sqrt(pX * pX + pY * pY);
        }

        /**
         * Angle in degrees from the centre to the point, between -180 and 180 as given by atan2.
         */
        private float calculateDegree(float x, float y) {
            double dx = x - mPoints[8];
            double dy = y - mPoints[9];
            return (float) Math.toDegrees(Math.atan2(dy, dx));
        }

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
         * Maps the point half the size right of the centre from view pixels to working-bitmap
         * pixels through the attacher's display rectangle and zoom. With centre x 540, size 200,
         * display left 40 and zoom 2, x is (540 + 100 - 40) / 2 = 300. The same PointF is returned
         * and overwritten on each call.
         */
        private PointF getLeft() {
            if (mLeft == null || mPoints == null || mAttacher == null) {
                return null;
            }
            // 제 3자 입장에서 사람의 측면의 위치
            mLeft.set(((mPoints[8] + (getSize() / 2.0f) - mAttacher.getDisplayRect().left) / mAttacher.getScale()),
                    (mPoints[9] - mAttacher.getDisplayRect().top) / mAttacher.getScale());
            return mLeft;
        }

        /**
         * Mirror of getLeft, half the size left of the centre.
         */
        private PointF getRight() {
            if (mRight == null || mPoints == null || mAttacher == null) {
                return null;
            }
            // 제 3자 입장에서 사람의 측면의 위치
            mRight.set(((mPoints[8] - (getSize() / 2.0f) - mAttacher.getDisplayRect().left) / mAttacher.getScale()),
                    (mPoints[9] - mAttacher.getDisplayRect().top) / mAttacher.getScale());
            return mRight;
        }

        /**
         * Half the horizontal gap between the bottom-right and bottom-left corners: an unrotated
         * rectangle 400 wide gives 200. Waist uses it as the radius of each push.
         */
        private float getSize() {
            if (mPoints != null) {
                return (mPoints[4] - mPoints[6]) / 2.0f; // 사각형 중앙점...의 좌우 최소 최대
            }
            return 0f;
        }

        private int getX() {
            if (mPoints != null) {
                return (int) mPoints[8];
            }
            return 0;
        }

        private int getY() {
            if (mPoints != null) {
                return (int) mPoints[9];
            }
            return 0;
        }

        /**
         * Tries the move on a copy of the matrix and compares the mapped top-left and bottom-right
         * corners with the view, keeping MARGIN_SELECT_AREA clear. With top-left x at 30 and a
         * margin of 25, a move of -10 gives 20 - 25 < 0 and is refused.
         */
        private boolean isAreaOutOfRange(float dx, float dy) {
            float[] extraPoints = new float[10];

            Matrix extraMatrix = new Matrix(mAreaMatrix);
            extraMatrix.postTranslate(dx, dy);

            extraMatrix.mapPoints(extraPoints, mOriginPoints);

            if (extraPoints[0] - MARGIN_SELECT_AREA < 0
                    || extraPoints[1] - MARGIN_SELECT_AREA < 0
                    || extraPoints[4] + MARGIN_SELECT_AREA > getWidth()
                    || extraPoints[5] + MARGIN_SELECT_AREA > getHeight()) {

                return true;
            }

            return false;

        }

        /**
         * The hit box is centred on the bottom-right corner of mContentRect, where drawRect draws
         * the icon, as widened by the last frame that drew the overlay. It spans the icon plus
         * BUTTON_PADDING on each side, plus mRegionPadding more to the right and bottom: with a 60
         * pixel icon, padding 26 and region padding 13, it runs from corner - 56 to corner + 69.
         */
        private boolean isInController(float x, float y) {
            if (mContentRect == null) {
                return false;
            }

            float rightX = mContentRect.right;
            float rightY = mContentRect.bottom;

            float left = rightX - (mControllerWidth / 2.0f) - BUTTON_PADDING;
            float top = rightY - (mControllerHeight / 2.0f) - BUTTON_PADDING;
            float right = left + mControllerWidth + 2 * BUTTON_PADDING + (float)mRegionPadding;
            float bottom = top + mControllerHeight + 2 * BUTTON_PADDING + (float)mRegionPadding;

            RectF rectF = new RectF(left, top, right, bottom);
            /** 컨트롤러 안에 들어왔는가?!? **/
            if (rectF.contains(x, y)) {
                return true;
            }
            return false;
        }

        /**
         * The finger's turn around the centre since the last event, divided by 5 to slow rotation:
         * a sweep from 30 to 80 degrees turns the rectangle 10 degrees.
         */
        private float rotation(MotionEvent event) {

            float calculateDegree = calculateDegree(mLastPointX, mLastPointY);
            float calculateDegree2 = calculateDegree(event.getX(), event.getY());
            float degree = (calculateDegree2 - calculateDegree) / 5.0f;

            return degree;
        }

        /**
         * Rotates about the centre first, then scales by the finger's distance from the centre
         * over that of the point one margin right of and below the bottom-right corner. With that
         * point 300 pixels away and the finger at 330, scale is 1.1; it applies only if the new
         * total scale stays in range and the scaled corners keep the margin inside the view. The
         * rotation stays even when the scale is refused.
         */
        private void setController(MotionEvent event) {
            mAreaMatrix.postRotate(rotation(event), mPoints[8], mPoints[9]);

            float length = caculateLength(mPoints[4] + MARGIN_SELECT_AREA, mPoints[5] + MARGIN_SELECT_AREA);
            float controllerLength = caculateLength(event.getX(), event.getY());

            float firstDistance = length - controllerLength;

            float guessScaleSize = mScaleSize;
            // The same as a nonzero difference: equal distances skip scaling.
            if (Math.sqrt(firstDistance * firstDistance) > 0) {
                float scale = controllerLength / length;
                guessScaleSize = mScaleSize * scale;
                if (guessScaleSize >= MIN_SCALE_SIZE && guessScaleSize <= MAX_SCALE_SIZE) {

                    float[] extraPoints = new float[10];

                    Matrix extraMatrix = new Matrix(mAreaMatrix);

                    extraMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);

                    extraMatrix.mapPoints(extraPoints, mOriginPoints);

                    if (extraPoints[0] - MARGIN_SELECT_AREA < 0
                            || extraPoints[1] - MARGIN_SELECT_AREA < 0
                            || extraPoints[4] + MARGIN_SELECT_AREA > getWidth()
                            || extraPoints[5] + MARGIN_SELECT_AREA > getHeight()) {
                        return;
                    }
                    mAreaMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
                    mScaleSize = guessScaleSize;
                }
            }
        }

        /**
         * In load this runs on a fresh matrix while mPoints is still all zeros, so the scale is
         * about the origin and setPos then moves the rectangle into place.
         */
        private void setInitScale(float initScale) {
            if (initScale >= MIN_SCALE_SIZE && initScale <= MAX_SCALE_SIZE) {
                mAreaMatrix.postScale(initScale, initScale, mPoints[8], mPoints[9]);
                mScaleSize = initScale;
            }
        }

        /**
         * Only the matrix changes; mPoints follows at the next draw.
         */
        private void setMove(float dx, float dy) {
            mAreaMatrix.postTranslate(dx, dy);
        }

        /**
         * Moves the scaled rectangle so its centre lands on (centerX, centerY), using half the
         * bitmap size times the scale as offsets: a 200 by 100 bitmap at 1.3 centred on (540,
         * 1000) gets its top-left at (410, 935). A place wholly beyond a display edge, less
         * SCREEN_MARGIN, is refused with false and leaves the matrix unmoved.
         */
        private boolean setPos(float centerX, float centerY, float defaultWorkingPixelRatioX, float defaultWorkingPixelRatioY) {
            float offsetX = (mWidth / 2.0f) * defaultWorkingPixelRatioX;
            float offsetY = (mHeight / 2.0f) * defaultWorkingPixelRatioY;

            float minX = centerX - offsetX;
            float minY = centerY - offsetY;

            if ((minX > mDisplayWidth - SCREEN_MARGIN)
                    || (centerX + offsetX < SCREEN_MARGIN)
                    || (minY > mDisplayHeight - SCREEN_MARGIN)
                    || (centerY + offsetY < SCREEN_MARGIN)) {
                return false;
            }

            mMinX = minX;
            mMinY = minY;
            mAreaMatrix.postTranslate(mMinX, mMinY);
            mAreaMatrix.mapPoints(mPoints);

            return true;
        }

        /**
         * Frees both bitmaps and drops the geometry, so the next load starts from an identity
         * matrix and the default scale.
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

        public void draw(Canvas canvas) {
            if (mAreaBitmap == null || mAreaBitmap.isRecycled()) {
                return;
            }
            if (mAreaMatrix == null) {
                return;
            }
            if (mPaint == null) {
                return;
            }
            canvas.save();
            // Refreshing mPoints and mContentRect here keeps getX, getY, getSize, isInController
            // and the edge checks in step with the matrix.
            mAreaMatrix.mapPoints(mPoints, mOriginPoints);
            mAreaMatrix.mapRect(mContentRect, mOriginContentRect);
            canvas.drawBitmap(mAreaBitmap, mAreaMatrix, mPaint);
            canvas.restore();
        }

        /**
         * 미니맵용 별도 함수
         */
        public void drawOnMinimap(Canvas canvas, Paint paint) {
            if (mAreaBitmap == null || mAreaBitmap.isRecycled()) {
                return;
            }
            if (mAreaMatrix == null) {
                return;
            }
            if (mPaint == null) {
                return;
            }
            canvas.save();
            // Sets the flags on the caller's paint, which keeps them after this returns.
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            canvas.drawBitmap(mAreaBitmap, mAreaMatrix, paint);
            canvas.restore();
        }

        /**
         * Widens mContentRect in place by the margin, so it must follow draw in the same frame; a
         * second call without draw would widen it again. The icon's top-left sits half its size up
         * and left of the widened bottom-right corner, centring it there.
         */
        public void drawRect(Canvas canvas) {
            if (mControllerBitmap == null || mControllerBitmap.isRecycled()) {
                return;
            }
            if (mAreaMatrix == null) {
                return;
            }
            mContentRect.left = mContentRect.left - MARGIN_SELECT_AREA;
            mContentRect.top = mContentRect.top - MARGIN_SELECT_AREA;
            mContentRect.right = mContentRect.right + MARGIN_SELECT_AREA;
            mContentRect.bottom = mContentRect.bottom + MARGIN_SELECT_AREA;
            // 사각형
            canvas.drawRect(mContentRect, mBorderPaint);
            float rightX = mContentRect.right - (mControllerWidth / 2.0f);
            float rightY = mContentRect.bottom - (mControllerHeight / 2.0f);
            canvas.drawBitmap(mControllerBitmap, rightX, rightY, null);
        }

        public Bitmap getBitmap() {
            return mAreaBitmap;
        }

        /**
         * Decodes the rectangle and controller bitmaps once, sets the default scale 1.3, and
         * centres the rectangle at half the cached screen width and half of the cached screen
         * height less HtmlHelper.pixelHeight. Geometry arrays are made only when missing, as they
         * all are after unload.
         */
        public void load() {

            if (mAreaBitmap == null) {

                mAreaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.manualview_rectangular);
            }

            mWidth = mAreaBitmap.getWidth();
            mHeight = mAreaBitmap.getHeight();

            if (mControllerBitmap == null) {
                mControllerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.manualview_rotation);
            }

            mControllerWidth = mControllerBitmap.getWidth();
            mControllerHeight = mControllerBitmap.getHeight();

            float centerX;
            float centerY;

            centerX = HtmlHelper.cachedPoint.x / 2;
            centerY = (HtmlHelper.cachedPoint.y - HtmlHelper.pixelHeight) / 2;

            mScaleSize = 1.3f;

            float right = mWidth;
            float bottom = mHeight;
            // The fifth pair is the centre, the pivot for rotation and scaling.
            if (mOriginPoints == null) {
                mOriginPoints = new float[]{
                        0, 0, // Top left
                        right, 0, // Top right
                        right, bottom, // Bottom right
                        0, bottom, // Bottom left
                        right / 2, bottom / 2
                };
            }

            if (mOriginContentRect == null) {
                mOriginContentRect = new RectF(0, 0, mWidth, mHeight);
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
            setPos(centerX, centerY, mScaleSize, mScaleSize);
        }
        
        /**
         * Fades the rectangle and its border from opaque to clear over 200 ms, redrawing at each
         * step; the controller icon is drawn with no paint and does not fade.
         */
        public void startAlphaAnimation() {
            ValueAnimator animator = ValueAnimator.ofInt(255, 0);
            animator.setDuration(200);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int alpha = (Integer) animation.getAnimatedValue();

                    mPaint.setAlpha(alpha);
                    mBorderPaint.setAlpha(alpha);
                    invalidate();
                }
            });
            animator.start();
        }
    }

    /**
     * Owns the mesh over a bitmap and the cache of warped meshes, one slot per progress value.
     * initVetex must run before reset or processResizing, since both read the arrays it makes.
     */
    public static class Waist {

        private final int MESH_WIDTH = 20;
        private final int MESH_HEIGHT = 20;
        /**
         * 441 vertices; each mesh array holds 882 floats as x,y pairs.
         */
        private final int COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);

        private int mArraySize;

        private Context mContext;

        /**
         * Working meshes while processResizing chains its pushes; both point at mMatrixOriginal
         * between computations.
         */
        private float[] mMatrixBeforeMove;
        private float[] mMatrixAfterMove;

        /**
         * Slot 0 holds a copy of the unwarped mesh; slots 1 to mArraySize stay null until
         * processResizing fills them.
         */
        private ArrayList<float[]> mHistory;
        private ArrayList<SmudgeData> mDataHistory;

        private int mMaxWidth;
        private int mMaxHeight;

        private int mCurrentIndex;

        /**
         * Unwarped grid; never written after initVetex, since every push returns a new array.
         */
        private float[] mMatrixOriginal;

        public Waist(Context context) {
            mContext = context;
            mDataHistory = new ArrayList<SmudgeData>();
        }


        public void destory() {
            mMatrixAfterMove = null;
            mMatrixBeforeMove = null;
            mMatrixOriginal = null;
            for (float[] array : mHistory) {
                array = null;
            }
            mHistory = null;
            for (SmudgeData data : mDataHistory) {
                data = null;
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
         * Through resetHistory, leaves one unwarped copy at slot 0 followed by mArraySize nulls,
         * and returns the working meshes to the original.
         */
        public void reset() {
            mHistory.clear();
            float[] mSrc = new float[COUNT * 2];
            System.arraycopy(mMatrixOriginal, 0, mSrc, 0, COUNT * 2);
            mHistory.add(mSrc);
            resetHistory();
            mMatrixBeforeMove = mMatrixOriginal;
            mMatrixAfterMove = mMatrixOriginal;
            mCurrentIndex = 0;
        }

        public int getMeshHeight() {
            return MESH_HEIGHT;
        }

        public int getMeshWidth() {
            return MESH_WIDTH;
        }

        private void addDataHistory(int index, PointF left, PointF right, float size, float scale) {
            mDataHistory.add(new SmudgeData(index, left, right, size, scale));
        }

        /**
         * Lays the vertices on an even grid in row order. The division is integer, so with a width
         * of 1082 the second column sits at 54, not 54.1, while the last column is exactly 1082;
         * smudgeWaist relies on border vertices being exactly 0 or the full size.
         */
        public void initVetex(Bitmap bitmap, int index) {
            mMaxWidth = bitmap.getWidth();
            mMaxHeight = bitmap.getHeight();
            mArraySize = index;
            mMatrixBeforeMove = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];
            mMatrixOriginal = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];
            mHistory = new ArrayList<float[]>();
            int index1 = 0;
            for (int y = 0; y <= MESH_HEIGHT; y++) {
                float fy = mMaxHeight * y / MESH_HEIGHT;
                for (int x = 0; x <= MESH_WIDTH; x++) {
                    float fx = mMaxWidth * x / MESH_WIDTH;
                    setXY(mMatrixBeforeMove, index1, fx, fy);
                    setXY(mMatrixOriginal, index1, fx, fy);
                    index1 += 1;
                }
            }
            // mHistory is created above because resetHistory does nothing while it is null.
            resetHistory();
        }

        private ArrayList<SmudgeData> getDataHistory() {
            return mDataHistory;
        }

        /**
         * Fills the slot for index only when it is empty, so slot 0 and earlier results come from
         * the cache, and an index past mArraySize makes get throw. Each computation starts from
         * the original mesh and runs index rounds, each a push around the left point then one
         * around the right: index 3 runs six passes. The radius is the size divided by
         * currentScale and times oriScale, so 200 at zoom 2 with oriScale 1 gives 100.
         */
        private void processResizing(Bitmap bitmap, int index, PointF left, PointF right, float mSize, float currentScale, float oriScale, float leftBalance, float rightBalance) {

            mCurrentIndex = index;
            if (mHistory.get(mCurrentIndex) == null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                float size = mSize / currentScale * oriScale;

                float oriLeftX = left.x * oriScale;
                float oriLeftY = left.y * oriScale;
                float oriRightX = right.x * oriScale;
                float oriRightY = right.y * oriScale;
                for (int i = 0; i < mCurrentIndex; i++) {
                    mMatrixAfterMove = smudgeWaist(mMatrixBeforeMove, COUNT, width, height, size, oriLeftX, oriLeftY, oriScale, leftBalance, rightBalance, true);

                    mMatrixBeforeMove = mMatrixAfterMove;

                    mMatrixAfterMove = smudgeWaist(mMatrixBeforeMove, COUNT, width, height, size, oriRightX, oriRightY, oriScale, leftBalance, rightBalance, false);

                    mMatrixBeforeMove = mMatrixAfterMove;
                }

                // Returns the start point to the original so the next index is computed from
                // scratch, not on top of this one.
                mMatrixBeforeMove = mMatrixOriginal;

                // Update History
                float[] mSrc = new float[COUNT * 2];
                // A copy goes into the history, kept apart from the working arrays.
                System.arraycopy(mMatrixAfterMove, 0, mSrc, 0, COUNT * 2);
                mHistory.set(mCurrentIndex, mSrc);
            }

        }

        private void resetHistory() {

            if (mHistory == null) {
                return;
            }

            mHistory.clear();
            float[] mSrc = new float[COUNT * 2];
            System.arraycopy(mMatrixOriginal, 0, mSrc, 0, COUNT * 2);
            mHistory.add(mSrc);

            // add(i, null) at the end appends, giving a list of mArraySize + 1 entries.
            for (int i = 1; i <= mArraySize; i++) {
                mHistory.add(i, null);
            }

        }

        private void setXY(float[] array, int index, float x, float y) {
            array[index * 2 + 0] = x;
            array[index * 2 + 1] = y;
        }

        /***
         * 허리를 자개연장 / center : 원이 되어질 가운데 지점
         **/
        private float[] smudgeWaist(final float[] verts, int vertsCount, int width, int height, float size, float center_x, float center_y, float oriScale, float mLeftBalance, float mRightBalance, boolean leftSide) {
            // Returns a new array and only reads verts. Each vertex closer than size to the centre
            // moves sideways by dpToPixel of realTension * 0.05 * oriScale * balance; the left
            // pass moves it toward smaller x weighted by mRightBalance, the right pass toward
            // larger x weighted by mLeftBalance.
            float[] mDst = new float[vertsCount * 2];
            for (int i = 0; i < mDst.length; i += 2) {
                float fromX = verts[i + 0]; // 드래그 x
                float fromY = verts[i + 1]; // 드래그 y

                // Vertices on the bitmap edge stay put, so the image border does not move.
                if (fromX == 0 || fromY == 0 || fromX == width || fromY == height) {
                    mDst[i + 0] = fromX;
                    mDst[i + 1] = fromY;
                    continue;
                }

                // 타원의 중심이 되는 부분의 좌표를 얻어 왔고, d를 구한다.
                float dx = Math.abs(center_x - fromX);
                float dy = Math.abs(center_y - fromY);
                // 원의 반지름을 구하고 바운더리 여부를 체크
                float r = (float) Math.sqrt(dx * dx + dy * dy);
                float radius = size;

                // tension rises from 0 at the radius to 1 at the centre, and the sine term bends
                // that curve: 0.25 gives 0.25 - 0.15 = 0.10, 0.5 stays 0.5, 0.75 gives 0.9, and
                // 1.0 stays 1.0.
                float tension = (radius - r) / radius;
                float rotation = tension * 2.0f;
                float decayTension = (float) (-0.15f * Math.sin(rotation * Math.PI));
                float realTension = tension + decayTension;

                // Only vertices strictly inside the circle move.
                if (r < radius) {
                    if (leftSide) {
                        mDst[i + 0] = fromX - LayoutHelper.getInstance2(mContext).dpToPixel(realTension * 0.05f * oriScale * mRightBalance);
                        mDst[i + 1] = fromY;
                    } else {
                        mDst[i + 0] = fromX + LayoutHelper.getInstance2(mContext).dpToPixel(realTension * 0.05f * oriScale * mLeftBalance);
                        mDst[i + 1] = fromY;
                    }
                } else {
                    mDst[i + 0] = fromX;
                    mDst[i + 1] = fromY;
                }
            }

            return mDst;
        }

        /**
         * Plain record of one push's inputs, built by addDataHistory.
         */
        private class SmudgeData {
            private int mIndex;
            private PointF mRight;
            private PointF mLeft;
            private float mScale;
            private float mSize;

            public SmudgeData(int index, PointF left, PointF right, float size, float scale) {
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

    /**
     * Limits on ManualImg's total scale, checked by setInitScale and setController; public and not
     * final, so a caller can change them.
     */
    public float MAX_SCALE_SIZE = 3.0f;
    public float MIN_SCALE_SIZE = 0.7f;
}
