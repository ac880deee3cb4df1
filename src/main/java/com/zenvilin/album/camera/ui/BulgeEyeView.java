/*
 * Shows one photo and lets the user place two draggable, resizable and rotatable boxes over the
 * eyes, then enlarges the image at each box with a native bulge-eye warp. setData is the entry
 * point. It scales or copies the photo, creates the two EyeManualImg boxes and a
 * PhotoViewAttacher, and runs face detection on a computation thread. The eye landmarks place the
 * boxes; without them the boxes go to default screen spots and a dialog shows. processBulgeEye
 * warps a fresh copy in the background and publishes it as mBitmapAfter for onDraw. saveBitmap
 * records the current boxes, level and balances, then replays all records on a full-size bitmap.
 */
package com.zenvilin.album.camera.ui;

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
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;

import com.getkeepsafe.relinker.ReLinker;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.cysavan.android.jni.JPBeauty;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalActivity;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.EditPlaceholder;
import com.zenvilin.album.camera.edit.beauty.BeautyListener;
import com.zenvilin.album.camera.edit.beauty.FaceDetectorWrapper;
import com.zenvilin.album.camera.edit.beauty.MinimapView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.BaseAlertDialog;
import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.MemoryLogger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * mImg[0] is placed from the right-eye landmark and mImg[1] from the left one. The boolean flags
 * decide whether touches are handled and which layers onDraw paints.
 */
public class BulgeEyeView extends AppCompatImageView {
    /**
     * Set by the Activity constructor before setData runs, or later by setActivity. The minimap,
     * the dialog and the face detector are built from it.
     */
    private Activity mActivity;
    /**
     * Native processor. It is set to null if its library fails to load in init, so every use
     * checks for null first.
     */
    private JPBeauty beautyProcess;
    private BeautyListener mCallback;

    /**
     * Created only through setActivity; failedGetFace shows it only when it exists.
     */
    private NaturalDialog mAlertDialog;
    private ProgressBar pb_beauty;


    /**
     * Supplies the zoom scale, display matrix and display rect. These convert box positions
     * between screen pixels and bitmap pixels.
     */
    private PhotoViewAttacher mAttacher;
    private MinimapView mCrop;
    private Bitmap mBitmap;
    /**
     * Warped preview from processBulgeEye. While it is null or recycled, onDraw paints mBitmap
     * instead.
     */
    private Bitmap mBitmapAfter;
    private Paint mEyePaint;
    /**
     * Target layout size; initSize uses it to center mBitmap.
     */
    private Point mLayoutPoint;
    /**
     * Nothing in this class assigns it, so it stays 1. Landmark positions are multiplied by it,
     * and box loads receive it as their divisor.
     */
    private float mScale = 1f;

    /**
     * mIsShowOriginal and mIsHiding make touch handling return false. mIsMoving sends touches to
     * the attacher. mIsSaving stops onDraw from applying the zoom matrix and from drawing boxes.
     */
    private boolean mIsShowOriginal;
    private boolean mIsMoving;
    private boolean mIsDetected;
    private boolean mIsAreaMoving;
    private boolean mIsAreaMoved;
    /**
     * processBulgeEye and setBalance set it; ACTION_UP clears it. It feeds the box-visibility
     * condition in onDraw.
     */
    private boolean mIsModified;
    private boolean mIsProcessing;
    private boolean mIsSaving;
    private boolean mIsHiding;

    /**
     * Last level given to processBulgeEye. saveBitmap stores it in the history record.
     */
    private int mProgress;
    /**
     * Written by setBalance, which never lets either value drop below 1.
     */
    private float mLeftBalance, mRightBalance;

    private SparseArray<Face> mFaces;
    private Face mCurrentFace;
    private PointF mLeftEye;
    private PointF mRightEye;

    /**
     * Exactly two boxes, created in setData.
     */
    private EyeManualImg[] mImg;
    private EyeManualImg mSelectedImg; // 선택된 bitmap 표시
    /**
     * One record per save. mDataCurrentIndex counts saves, and processBulgeEyeFromHistory replays
     * nothing while it is 0.
     */
    private ArrayList<EyeData> mDataHistory;
    private int mDataCurrentIndex;

    /**
     * View size from setLayoutSize, used for the touch rect and for the box bounds checks through
     * getWidth/getHeight.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Screen size oriented to the current configuration by initDisplay. Box placement limits are
     * measured against it.
     */
    private int mDisplayWidth;
    private int mDisplayHeight;

    /**
     * Previous touch position. Move deltas and the rotation angle are measured from it.
     */
    private float mLastPointX = 0;
    private float mLastPointY = 0;

    /**
     * Offset that centers the bitmap in the layout. onDraw draws nothing while it is null.
     */
    private PointF mCenterPoint;
    private RectF mViewRect;
    private int[] mResizeSize;
    /**
     * Set on ACTION_DOWN when the touch lands on any box's resize handle. ACTION_MOVE then scales
     * and rotates the selected box instead of dragging it, and ACTION_UP clears it.
     */
    private boolean mInController;
    /**
     * 5dp of extra reach added to the right and bottom of the handle hit area.
     */
    private int mRegionPadding;

    /**
     * Bounds on a box's cumulative mScaleSize, checked by setController and setInitScale.
     */
    public float MAX_SCALE_SIZE = 2;
    public float MIN_SCALE_SIZE = 0.5f;

    /**
     * Layout-inflated constructor; nothing is shown until setData supplies a bitmap.
     */
    public BulgeEyeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mLayoutPoint = new Point();
        init();
    }

    public BulgeEyeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mLayoutPoint = new Point();
        init();
    }

    /**
     * mActivity is set before setData so the minimap and face detector get it. init runs after
     * setData, so the history list and native processor exist once this constructor returns.
     */
    public BulgeEyeView(Activity activity, Bitmap mBitmap, int[] mResizeSize, ProgressBar pb_beauty, BeautyListener callback) {
        super(activity);
        this.mActivity = activity;

        mLayoutPoint = new Point(mResizeSize[0], mResizeSize[1]);
        setData(mBitmap, mResizeSize, pb_beauty, callback);
        init();
    }

    /**
     * Places both boxes at their default screen positions by passing a null point. It also
     * notifies the callback and shows the failure dialog if one was set up.
     */
    private void failedGetFace() {
        mCurrentFace = null;

        if (this.mAlertDialog != null)
            this.mAlertDialog.show();
        if (this.mCallback != null)
            this.mCallback.onClear();
        if (this.mImg != null) {// center at img
            this.mImg[0].load(true, null, this.mScale);
            this.mImg[1].load(false, null, this.mScale);
        }
    }

    /**
     * Builds the native processor through a ReLinker listener. If the library fails to load, an
     * EditPlaceholder event is posted and the processor is released and set to null.
     */
    private void init() {
        initBooleanVariables();
        initPaint();

        mDataHistory = new ArrayList<>();
        beautyProcess = new JPBeauty(getContext(), new ReLinker.LoadListener() {
            @Override
            public void success() {
            }

            @Override
            public void failure(Throwable throwable) {
                EventBus.getInstance().post(new EditPlaceholder());
                beautyProcess.uninitAll();
                beautyProcess = null;
            }
        });
    }

    private void initBooleanVariables() {
        mIsProcessing = false;
        mIsShowOriginal = false;
    }

    /**
     * Snapshot of both boxes at save time. Coordinates are in bitmap pixels and sizes are
     * converted from screen to bitmap pixels.
     */
    private class EyeData {
        private PointF mLeft;
        private PointF mRight;
        private float mLeftSize;
        private float mRightSize;
        private float mLevel;
        private float mLeftBalance;
        private float mRightBalance;

        EyeData(EyeManualImg left, EyeManualImg right,
                float level,
                float leftBalance, float rightBalance) {
            // getEyeCoords returns a reused PointF, so the values are copied into new points here.
            this.mLeft = new PointF(left.getEyeCoords().x, left.getEyeCoords().y);
            this.mRight = new PointF(right.getEyeCoords().x, right.getEyeCoords().y);
            // A box 300 px wide on screen at zoom 2 is stored as 150 bitmap pixels.
            this.mLeftSize = left.getEyeSize() / mAttacher.getScale();
            this.mRightSize = right.getEyeSize() / mAttacher.getScale();
            this.mLevel = level;
            this.mLeftBalance = leftBalance;
            this.mRightBalance = rightBalance;
        }

        float getLeftBalance() {
            return this.mLeftBalance;
        }

        PointF getLeftCoords() {
            return this.mLeft;
        }

        float getLeftSize() {
            return this.mLeftSize;
        }

        float getLevel() {
            return this.mLevel;
        }

        float getRightBalance() {
            return this.mRightBalance;
        }

        PointF getRightCoords() {
            return this.mRight;
        }

        float getRightSize() {
            return this.mRightSize;
        }


    }

    /**
     * Square overlay box. mOriginPoints holds the four corners and then the center (indices 8 and
     * 9) in box-bitmap space, and mAreaMatrix maps them to the screen. draw refreshes mPoints and
     * mContentRect from the matrix, and most other methods read those refreshed values.
     */
    public class EyeManualImg {
        /**
         * Margin in pixels used by setPos and setPos_auto to keep the box on the display.
         */
        private final float SCREEN_MARGIN = 7;
        private final int BUTTON_PADDING = LayoutHelper.getInstance(getContext()).convertDpIntToPx(7);
        /**
         * Converted from 25dp. It widens the hit area, the drawn border and the bounds checks on
         * every side.
         */
        private final int MARGIN_SELECT_AREA = LayoutHelper.getInstance(getContext()).convertDpIntToPx(25);
        private Bitmap mAreaBitmap; // 영역 bitmap

        private int mWidth;
        private int mHeight;


        /**
         * Size of the resize-handle bitmap, read in load.
         */
        private float mControllerWidth, mControllerHeight;
        private RectF mContentRect;
        private RectF mOriginContentRect;


        private float[] mLastPoints;
        /**
         * Cumulative scale applied to the box, kept between MIN_SCALE_SIZE and MAX_SCALE_SIZE.
         */
        private float mScaleSize;
        private Matrix mAreaMatrix;
        /**
         * Top-left translation from the last accepted setPos or setPos_auto.
         */
        private float mMinX;
        private float mMinY;

        private float[] mOriginPoints;
        private float[] mPoints;
        private Paint mBorderPaint;
        private Paint mPaint;
        private PointF mEyePoint;
        /**
         * Divisor passed to load. getEyeCoords divides bitmap coordinates by it.
         */
        private float mScale;
        private Bitmap mControllerBitmap;

        private EyeManualImg() {
            mBorderPaint = new Paint();
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setColor(Color.WHITE);
            mBorderPaint.setStrokeWidth(4);
            mBorderPaint.setStyle(Paint.Style.STROKE);

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(true);

            mEyePoint = new PointF();
        }

        //영역 중심과 좌표 간의 거리 계산
        private float caculateLength(float x, float y) {
            // Uses the center as of the last draw. With the center at (100,100) and a touch at
            // (130,140), the result is 50.
            float x2 = x - mPoints[8];
            float y2 = y - mPoints[9];

            return (float) Math.sqrt(x2 * x2 + y2 * y2);
        }

        //영역 중심과 좌표 간의 회전 각도 계산
        private float calculateDegree(float x, float y) {
            // atan2 gives -180..180 degrees. Screen y grows downward, so a point straight below
            // the center gives 90.
            double rad = Math.atan2(y - mPoints[9], x - mPoints[8]);

            return (float) Math.toDegrees(rad);
        }

        private boolean containsPoint(float x, float y) {
            // Works on a copy so mContentRect is not altered. For the selected box, drawRect has
            // already widened mContentRect after the last draw, so its hit area reaches further.
            RectF its = new RectF(mContentRect);
            its.left = its.left - (float) MARGIN_SELECT_AREA;
            its.right = its.right + MARGIN_SELECT_AREA;
            its.top = its.top - MARGIN_SELECT_AREA;
            its.bottom = its.bottom + MARGIN_SELECT_AREA;
            return its.contains(x, y);
        }

        /**
         * Converts the screen center of the box to bitmap pixels by undoing the zoom and display
         * offset, then divides by mScale. Center x 500, display left 100, zoom 2 and mScale 1 give
         * 250 - 50 = 200. The same PointF is returned on every call, and it keeps its old value if
         * the box is unloaded.
         */
        private PointF getEyeCoords() {

            if (mEyePoint != null && mContentRect != null) {
                mEyePoint.set(
                        ((this.mContentRect.centerX() / mAttacher.getScale()) - (mAttacher.getDisplayRect().left / mAttacher.getScale())) / mScale,
                        ((this.mContentRect.centerY() / mAttacher.getScale()) - (mAttacher.getDisplayRect().top / mAttacher.getScale())) / mScale);
            }
            return mEyePoint;
        }

        private int getEyeSize() {
            int result;
            if (mContentRect != null)
                result = (int) Math.abs(mPoints[2] - mPoints[0]);
            else
                result = 0;

            return result;
        }

        /**
         * Tests a proposed translation on a copy of the matrix before any move. Only the top-left
         * and bottom-right corners are checked against the view size with the margin. With a 25 px
         * margin, a top-left x of 20 after the move gives 20 - 25 < 0, so the move is out of
         * range.
         */
        private boolean isAreaOutOfRange(float x, float y) {
            float[] compareData = new float[10];
            Matrix compareMatrix = new Matrix(mAreaMatrix);
            compareMatrix.postTranslate(x, y);

            compareMatrix.mapPoints(compareData, mOriginPoints);
            boolean result = (compareData[0] - this.MARGIN_SELECT_AREA < 0)
                    || (compareData[1] - this.MARGIN_SELECT_AREA < 0)
                    || (compareData[4] + this.MARGIN_SELECT_AREA > getWidth())
                    || (compareData[5] + this.MARGIN_SELECT_AREA > getHeight());
            return result;
        }

        private boolean isInController(float x, float y) {
            if (mContentRect == null) {
                return false;
            }

            float RIGHT = mContentRect.right;
            float BOTTOM = mContentRect.bottom;

            // Hit area centered on the bottom-right corner of the content rect, where drawRect
            // paints the handle. BUTTON_PADDING is added on all sides, plus mRegionPadding on the
            // right and bottom.
            RectF controllerView = new RectF(RIGHT - mControllerWidth / 2 - BUTTON_PADDING,
                    BOTTOM - mControllerHeight / 2 - BUTTON_PADDING,
                    RIGHT + mControllerWidth / 2 + BUTTON_PADDING + mRegionPadding, BOTTOM + mControllerHeight / 2 + BUTTON_PADDING + mRegionPadding);

            boolean result = controllerView.contains(x, y);

            if (result) {
                return true;
            }

            return false;
        }

        /**
         * Angle swept around the box center since the last touch, damped by 1.7; a 34 degree sweep
         * rotates the box 20 degrees.
         */
        private float rotation(MotionEvent ev) {
            float ROTATION_DENOMINATOR = 1.7f;
            float firstDegree = calculateDegree(mLastPointX, mLastPointY);
            float secondDegree = calculateDegree(ev.getX(), ev.getY());
            return (secondDegree - firstDegree) / ROTATION_DENOMINATOR;
        }

        private void setController(MotionEvent ev) {
            float ROTATION_DENOMINATOR = 1.7F;

            // The box's own matrix is changed in place. The rotation below is kept even if the
            // scale step later returns early.
            Matrix matrix = mAreaMatrix;

            matrix.postRotate(rotation(ev), mPoints[8], mPoints[9]);

            // Measured from the bottom-right corner pushed out by the margin, which matches where
            // the handle sits after drawRect widened the rect.
            float oldLen = caculateLength(mPoints[4] + MARGIN_SELECT_AREA, mPoints[5] + MARGIN_SELECT_AREA);
            float newLen = caculateLength(ev.getX(), ev.getY());
            float oldNewLen = oldLen - newLen;
            // The square root of a square is the absolute difference. It is zero only when the
            // finger stays at the same distance from the center.
            float len = (float) Math.sqrt(oldNewLen * oldNewLen);

            if (len > 0) {
                // The change in the ratio is damped by 1.7 as well. For example, dragging from 100
                // to 170 px gives 1 + 0.7/1.7, about 1.41. The finger must move farther than the
                // ratio alone would suggest.
                float scale = newLen / oldLen;
                scale = 1 + (scale - 1) / ROTATION_DENOMINATOR;
                float resultScale = (scale * this.mScaleSize);
                // The scale is applied only if the new cumulative scale stays within the bounds
                // and the scaled box stays inside the view. Otherwise mScaleSize is left
                // unchanged.
                if (resultScale >= MIN_SCALE_SIZE && resultScale <= MAX_SCALE_SIZE) {
                    float[] mCompareData = new float[10];
                    Matrix mCompareMatrix = new Matrix(mAreaMatrix);
                    mCompareMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
                    mCompareMatrix.mapPoints(mCompareData, mOriginPoints);
                    if ((mCompareData[0] - this.MARGIN_SELECT_AREA < 0)
                            || (mCompareData[1] - this.MARGIN_SELECT_AREA < 0)
                            || (mCompareData[4] + this.MARGIN_SELECT_AREA > getWidth())
                            || (mCompareData[5] + this.MARGIN_SELECT_AREA > getHeight())) {
                        return;
                    }
                    matrix.postScale(scale, scale, mPoints[8], mPoints[9]);
                    mScaleSize = resultScale;
                }
            }
        }

        /**
         * Replaces mScaleSize rather than multiplying it. On a first load mPoints is still all
         * zeros, so the scale pivots on the origin.
         */
        private void setInitScale(float scale) {
            if (scale >= MIN_SCALE_SIZE && scale <= MAX_SCALE_SIZE) {
                mAreaMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
                mScaleSize = scale;
            }
        }

        /**
         * Moves the box so that (x, y) is its center as scaled by scaleX/scaleY. It refuses a spot
         * that would put the box past the display edges less SCREEN_MARGIN. A 200 px box with
         * scale 0.5 at x = 400 gives centerX = 50 and a left edge of 350.
         */
        private boolean setPos(float x, float y, float scaleX, float scaleY) {
            float centerX = mWidth / 2 * scaleX;
            float centerY = mHeight / 2 * scaleY;
            float xx = x - centerX;
            float yy = y - centerY;

            if (xx > mDisplayWidth - SCREEN_MARGIN || x + centerX < SCREEN_MARGIN
                    || yy > mDisplayHeight - SCREEN_MARGIN || y + centerY < SCREEN_MARGIN) {
                return false;
            } else {
                this.mMinX = xx;
                this.mMinY = yy;

                mAreaMatrix.postTranslate(xx, yy);
                return true;
            }
        }

        /**
         * Uses the same bounds check as setPos but centers the unscaled box bitmap on (x, y). A
         * 200 px bitmap at x = 400 is translated to 300.
         */
        private boolean setPos_auto(float x, float y, float scaleX, float scaleY) {
            float centerX = mWidth / 2 * scaleX;
            float centerY = mHeight / 2 * scaleY;
            float xx = x - centerX;
            float yy = y - centerY;

            if (xx > mDisplayWidth - SCREEN_MARGIN || x + centerX < SCREEN_MARGIN
                    || yy > mDisplayHeight - SCREEN_MARGIN || y + centerY < SCREEN_MARGIN) {
                return false;
            } else {
                this.mMinX = xx;
                this.mMinY = yy;

                mAreaMatrix.postTranslate(x - mAreaBitmap.getWidth() / 2, y - mAreaBitmap.getHeight() / 2);
                return true;
            }
        }

        /**
         * Recycles both bitmaps and drops all geometry; a later load rebuilds them.
         */
        private void unload() {
            if (mAreaBitmap != null) {
                if (!mAreaBitmap.isRecycled()) {
                    mAreaBitmap.recycle();
                    mAreaBitmap = null;
                }
            }
            if (mControllerBitmap != null) {
                if (!mControllerBitmap.isRecycled()) {
                    mControllerBitmap.recycle();
                    mControllerBitmap = null;
                }
            }
            mAreaMatrix = null;
            mOriginPoints = null;
            mOriginContentRect = null;
            mPoints = null;
            mLastPoints = null;
            mContentRect = null;
        }


        public void draw(Canvas canvas) {
            if (mAreaBitmap == null || mAreaBitmap.isRecycled() || mAreaMatrix == null || mPaint == null) {
                return;
            }

            canvas.save();

            // Refreshes mPoints and mContentRect for this frame, so hit tests and eye coordinates
            // follow the last drawn position.
            mAreaMatrix.mapPoints(mPoints, mOriginPoints);
            mAreaMatrix.mapRect(mContentRect, mOriginContentRect);

            canvas.drawBitmap(mAreaBitmap, mAreaMatrix, mPaint);
            canvas.restore();
        }

        /**
         * Paints with the caller's paint and does not refresh the geometry.
         */
        public void drawOnMinimap(Canvas canvas, Paint paint) {
            if (mAreaBitmap == null || mAreaBitmap.isRecycled() || mAreaMatrix == null || mPaint == null) {
                return;
            }

            canvas.save();

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            canvas.drawBitmap(mAreaBitmap, mAreaMatrix, paint);
            canvas.restore();
        }

        public void drawRect(Canvas canvas) {
            if (mControllerBitmap == null || mControllerBitmap.isRecycled() || mAreaMatrix == null) {
                return;
            }

            // Widens mContentRect in place; it stays widened until the next draw remaps it.
            mContentRect.left = mContentRect.left - this.MARGIN_SELECT_AREA;
            mContentRect.top = mContentRect.top - this.MARGIN_SELECT_AREA;
            mContentRect.right = mContentRect.right + this.MARGIN_SELECT_AREA;
            mContentRect.bottom = mContentRect.bottom + this.MARGIN_SELECT_AREA;
            canvas.drawRect(mContentRect, mBorderPaint);

            canvas.drawBitmap(mControllerBitmap, mContentRect.right - mControllerWidth / 2
                    , mContentRect.bottom - mControllerHeight / 2, null);


        }

        public Bitmap getBitmap() {
            return mAreaBitmap;
        }

        // pt 가 없으면 화면 기준 기본 위치에 배치
        public void load(boolean isRight, PointF pt, float scale) {
            if (mAreaBitmap != null) {
                if (!mAreaBitmap.isRecycled()) {
                    mAreaBitmap.recycle();
                    mAreaBitmap = null;
                }
            }

            mAreaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.box_bgr_on);
            mWidth = mAreaBitmap.getWidth();
            mHeight = mAreaBitmap.getHeight();

            if (mControllerBitmap != null) {
                if (!mControllerBitmap.isRecycled()) {
                    mControllerBitmap.recycle();
                    mControllerBitmap = null;
                }
            }

            mControllerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_resize);
            mControllerWidth = mControllerBitmap.getWidth();
            mControllerHeight = mControllerBitmap.getHeight();

            float originX;
            float originY;

            if (pt != null && pt.x != 0 && pt.y != 0) {
                // pt is in view coordinates relative to the image, so the display rect offset
                // moves it onto the screen.
                originX = pt.x + mAttacher.getDisplayRect().left;
                originY = pt.y + mAttacher.getDisplayRect().top;
            } else {
                if (isRight) {
                    // With a cached width of 1080, the isRight box goes to x = 432 and the other
                    // to 864. Both sit halfway down the height less pixelHeight.
                    originX = HtmlHelper.cachedPoint.x / 5 * 2;
                    originY = (HtmlHelper.cachedPoint.y - HtmlHelper.pixelHeight) / 2;
                } else {
                    originX = HtmlHelper.cachedPoint.x / 5 * 4;
                    originY = (HtmlHelper.cachedPoint.y - HtmlHelper.pixelHeight) / 2;
                }
            }


            mScale = scale;
            float box_scale;

            float bitmapSize = Math.max(mDisplayWidth, mDisplayHeight);
            float boxSize = Math.max(mWidth, mHeight);
            // Used only by setPos for centering and bounds, never applied to the matrix. On a
            // 1080x1920 display with a 200 px box it is 0.2 * 9.6 = 1.92.
            box_scale = (float) (0.2 * (bitmapSize / boxSize));
            // Default scale, kept when the ratio checks below choose no initial scale.
            mScaleSize = 0.5f;


            float originWidth = mWidth;
            float originHeight = mHeight;

            // Geometry arrays are allocated on the first load only; reloads reuse them along with
            // the existing matrix.
            if (mOriginPoints == null) {
                mOriginPoints = new float[]{0, 0, originWidth, 0,
                        originWidth, originHeight, 0, originHeight,
                        originWidth / 2, originHeight / 2};
            }
            if (mOriginContentRect == null)
                mOriginContentRect = new RectF(0, 0, originWidth, originHeight);
            if (mPoints == null)
                mPoints = new float[10];
            if (mLastPoints == null)
                mLastPoints = new float[10];
            if (mContentRect == null)
                mContentRect = new RectF();
            if (mAreaMatrix == null)
                mAreaMatrix = new Matrix();

            // A 200 px box on a 1080x1920 display gives 0.185 and 0.104. Both are below 0.25, so
            // the scale is min(0.25 / 0.185, 1) = 1. A 600 px box gives scaleW 0.556, so the scale
            // is 0.3 / 0.556, about 0.54. Ratios between these ranges keep mScaleSize at 0.5
            // without scaling.
            float scaleW = (float) mWidth / mDisplayWidth;
            float scaleH = (float) mHeight / mDisplayHeight;

            if (scaleW < 0.25f && scaleH < 0.25f) {
                float scaleSize = (scaleW < scaleH) ? scaleH : scaleW;
                setInitScale(Math.min(0.25f / scaleSize, 1f));
            } else if (scaleW >= 0.5f || scaleH >= 0.5f) {
                if (scaleW >= 0.5f) {
                    setInitScale(Math.min(0.3f / scaleW, 1f));
                } else {
                    setInitScale(Math.min(0.3f / scaleH, 1f));
                }
            }

            if (pt == null) {
                setPos(originX, originY, box_scale, box_scale);
            } else {
                setPos_auto(originX, originY, box_scale, box_scale);
            }


        }

        /**
         * Applies no bounds check; the touch handler calls isAreaOutOfRange first.
         */
        public void setMove(float x, float y) {
            mAreaMatrix.postTranslate(x, y);
        }
    }

    /**
     * Recycles the preview, unloads the boxes, clears the history, releases the native processor
     * and recycles the minimap. mBitmap itself is left as is.
     */
    public void destory() {
        if (mBitmapAfter != null) {
            if (!mBitmapAfter.isRecycled()) {
                mBitmapAfter.recycle();
                mBitmapAfter = null;
            }
        }
        if (mImg != null) {
            for (EyeManualImg img : mImg) {
                if (img != null)
                    img.unload();
            }
            mImg = null;
        }
        if (mSelectedImg != null) {
            mSelectedImg.unload();
            mSelectedImg = null;
        }
        if (mDataHistory != null) {
            for (EyeData data : mDataHistory) {
            }
            mDataHistory.clear();
            mDataHistory = null;
        }
        if (beautyProcess != null) {
            beautyProcess.uninitAll();
            beautyProcess = null;
        }
        mAttacher = null;
        mViewRect = null;
        mResizeSize = null;
        mCenterPoint = null;

        mLeftEye = null;
        mRightEye = null;

        mLayoutPoint = null;
        if (mFaces != null) {
            mFaces.clear();
            mFaces = null;
        }
        mAlertDialog = null;
        mCurrentFace = null;
        mEyePaint = null;
        mCallback = null;
        pb_beauty = null;

        if (mCrop != null) {
            mCrop.recycle();
            mCrop = null;
        }

        mAttacher = null;
    }

    private void initDialog() {
        mAlertDialog = new NaturalDialog(mActivity);
        mAlertDialog.setDialogType(BaseAlertDialog.AlertType.CUSTOM);
        mAlertDialog.setCustomType(NaturalDialog.CustomType.FACE_DETECT_FAILED.toString());
    }

    /**
     * Orients the cached screen size to the configuration. A cached (1080,1920) gives 1080x1920 in
     * portrait and 1920x1080 in landscape. Before the first layout pass getWidth and getHeight are
     * 0.
     */
    private void initDisplay() {
        mRegionPadding = LayoutHelper.getInstance(getContext()).convertDpIntToPx(5);
        mDisplayWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y) : Math.min(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y);
        mDisplayHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y) : Math.max(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y);
        setLayoutSize(getWidth(), getHeight());
    }

    private void initPaint() {
        mEyePaint = new Paint();
        mEyePaint.setAntiAlias(true);
        mEyePaint.setFilterBitmap(true);
        mEyePaint.setColor(Color.WHITE);
        mEyePaint.setStrokeWidth(4);
        mEyePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Integer arithmetic: a 1079 px layout and a 1080 px bitmap give 539 - 540 = -1.
     */
    private void initSize() {
        if (mLayoutPoint != null)
            mCenterPoint = new PointF(
                    mLayoutPoint.x / 2 - mBitmap.getWidth() / 2,
                    mLayoutPoint.y / 2 - mBitmap.getHeight() / 2);
    }

    // 눈 크기 처리 (history 적용)
    // resizeScale : 저장할 bitmap 과 편집 bitmap 의 폭 비율
    private Bitmap processBulgeEyeFromHistory(Bitmap bitmap, float resizeScale) {
        // Replays every record in order, each warping two points. Each warp loads the current
        // result into the processor, computes, reads the bitmap back and uninits. A box gets the
        // same balance as in processBulgeEye: mImg[1] uses the left balance and mImg[0] the right
        // one.
        Bitmap result = bitmap;
        if (mDataCurrentIndex != 0) // 편집되었다면
            for (int i = 0; i < mDataHistory.size(); i++) {
                EyeData data = mDataHistory.get(i);
                // A level of 400 gives 0.5, and with a balance of 1.2 the warp strength is 0.6.
                float level = data.getLevel() / 800;
                for (int j = 0; j < 2; j++) {
                    int x;
                    int y;
                    int size;
                    float balance;
                    if (beautyProcess != null && result != null && !result.isRecycled()) {

                        beautyProcess.storeBitmap(result, false);
                        beautyProcess.initBulgeEye();

                        if (j == 0) {
                            // + resize scale
                            balance = data.getLeftBalance();
                            // The coordinate is truncated before and after scaling: x = 120.7 with
                            // resizeScale 2.5 gives 120 * 2.5 = 300.
                            x = (int) ((int) data.getRightCoords().x * resizeScale);
                            y = (int) ((int) data.getRightCoords().y * resizeScale);
                            size = (int) (data.getRightSize() * resizeScale);
                        } else {
                            // + resize scale
                            balance = data.getRightBalance();
                            x = (int) ((int) data.getLeftCoords().x * resizeScale);
                            y = (int) ((int) data.getLeftCoords().y * resizeScale);
                            size = (int) (data.getLeftSize() * resizeScale);
                        }
                        beautyProcess.computeBulgeEye(x, y, level * balance, size);
                        result = beautyProcess.getBitmap();
                        beautyProcess.uninitBulgeEye();
                    }
                }
            }

        return result;
    }


    /**
     * Updates the minimap only when the minimap, a selected box and the attacher all exist.
     */
    private void setCropView(Bitmap mBitmap, float x, float y) {
        if (mCrop != null && mSelectedImg != null && mAttacher != null) {
            mCrop.setBitmap(mBitmap);
            mCrop.setManualAreaBitmap(mSelectedImg);
            mCrop.setCenter(x, y);
            mCrop.setScale(mAttacher.getScale());
            mCrop.setPhotoAttacher(mAttacher);
            mCrop.setLayoutSize(getWidth(), getHeight());
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Forces the boxes to draw in onDraw until the next ACTION_UP clears it.
            mIsAreaMoving = true;
        }
    };

    private View.OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // While hidden or showing the original, touches pass through unhandled. In moving mode
            // they go to the attacher for pan and zoom.
            if (mIsHiding) {
                return false;
            }

            if (mIsShowOriginal) {
                return false;
            }

            if (mViewRect == null) {
                mViewRect = new RectF(0, 0, mWidth, mHeight);
            }

            if (mIsMoving) {
                mAttacher.onTouch(v, ev);
                return true;
            }

            float x = ev.getX();
            float y = ev.getY();

            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mImg == null)
                        return false;

                    // Topmost box first; null means the touch missed both boxes.
                    mSelectedImg = getSelectedImg(x, y); // img 검사

                    // Touching drops the warped preview so the unwarped photo shows while the
                    // boxes are adjusted.
                    if (mBitmapAfter != null) {
                        if (!mBitmapAfter.isRecycled()) {
                            mBitmapAfter.recycle();
                            mBitmapAfter = null;
                            mCallback.onProcessed();
                        }
                    }

                    if (mSelectedImg == null)
                        return false;

                    // 위치 저장
                    mLastPointY = y;
                    mLastPointX = x;


                    // Checks the handle of every box, not only the selected one.
                    for (int i = 0; i < mImg.length; i++) {
                        if (mImg[i] != null) {
                            if (mImg[i].isInController(x, y)) {
                                mInController = true;
                            }
                        }
                    }

                    // The minimap follows drags of the box body; handle gestures do not show it.
                    if (mCrop != null && !mInController) {
                        setCropView(mBitmap, x, y);
                        mCrop.fadeInAnchored(BulgeEyeView.this);
                        mCrop.checkNearEdge(ev.getX(), ev.getY());
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mSelectedImg == null)
                        return false;

                    // Delta from the previous event, not from the touch-down point.
                    float xDiff = ev.getX() - mLastPointX;
                    float yDiff = ev.getY() - mLastPointY;

                    if (mInController) {
                        mSelectedImg.setController(ev);
                        mLastPointX = x;
                        mLastPointY = y;
                    } else {
                        mInController = false;
                        // A move that would leave the view is dropped. The last point still
                        // advances, so that delta is lost rather than saved up.
                        if (!mSelectedImg.isAreaOutOfRange(xDiff, yDiff)) {
                            mSelectedImg.setMove(xDiff, yDiff);
                            invalidate();
                        }
                        mLastPointX = x;
                        mLastPointY = y;
                    }

                    if (mCrop != null) {
                        mCrop.checkNearEdge(ev.getX(), ev.getY());
                        setCropView(mBitmap, x, y);
                    }

                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                    if (mCrop != null && mSelectedImg != null) {
                        if (!mInController) {
                            mCrop.fadeOutAnchored(BulgeEyeView.this);
                        }
                    }

                    // Setting mIsAreaMoved and clearing mIsModified here decides whether onDraw
                    // keeps drawing the boxes.
                    mIsAreaMoving = false;
                    mIsModified = false;
                    mIsAreaMoved = true;
                    mInController = false;
                    invalidate();
                    break;
            }
            return true;
        }
    };

    public EyeManualImg getSelectedImg(float x, float y) {
        // Searches from the last index down, so the box drawn on top wins when the two overlap.
        // mImg must be non-null.
        int i = mImg.length - 1;
        for (; i >= 0; i--) {
            EyeManualImg img = mImg[i];

            if (img.containsPoint(x, y)) {
                return img;
            }
        }

        return null;
    }

    /**
     * The photo is drawn through the attacher's display matrix, except while saving. The canvas is
     * then restored to screen coordinates because the box matrices are already in screen space.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode())
            return;
        if (mLayoutPoint == null || mCenterPoint == null)
            return;
        if (mBitmap == null || mBitmap.isRecycled())
            return;

        canvas.save();
        Matrix matrix = null;
        if (mAttacher != null) {
            matrix = new Matrix();
            mAttacher.getDisplayMatrix(matrix);
        }

        if (mAttacher != null && matrix != null) {
            if (!this.mIsSaving) {
                canvas.setMatrix(matrix);
            }

            if (mIsShowOriginal) {
                canvas.drawBitmap(mBitmap, 0, 0, null);
                return;
            }

            if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
                canvas.drawBitmap(mBitmapAfter, 0, 0, null);
            } else {
                canvas.drawBitmap(mBitmap, 0, 0, null);
            }

            canvas.restore();
            canvas.save();

            if (!mIsSaving && !mIsMoving) {

                // && binds tighter than ||. Boxes are drawn when mImg exists and neither
                // processing nor a finished move is flagged, or while mIsAreaMoving is set, or
                // while nothing is modified.
                if (mImg != null && !mIsProcessing && !mIsAreaMoved || mIsAreaMoving || !mIsModified) {

                    for (int i = 0; i < mImg.length; i++)
                        mImg[i].draw(canvas);
                    if (mSelectedImg != null) {
                        mSelectedImg.drawRect(canvas);
                    }

                }

                if (mCrop != null) {
                    mCrop.draw(canvas);
                }
            }
            canvas.restore();
            return;
        } else {
            canvas.restore();
        }
    }

    /**
     * Always warps a fresh copy of mBitmap, so repeated calls do not compound. The copy is built
     * on the computation scheduler and handed to the main thread as the new preview. A level of
     * 400 gives a strength of 0.5 times each box's balance. Box sizes are divided by the zoom to
     * get bitmap pixels.
     */
    public void processBulgeEye(double level) {
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                Bitmap after;
                // Runs one at a time, since the native processor keeps a single state.
                synchronized (BulgeEyeView.this) {
                    mProgress = (int) level;
                    // The copy keeps the source bitmap's mutability.
                    after = mBitmap.copy(Bitmap.Config.ARGB_8888, mBitmap.isMutable());

                    mIsModified = true;
                    /* Bulge Eye */
                    for (int i = 0; i < 2; i++) {
                        float balance;
                        if (i == 0) {
                            balance = mRightBalance;
                        } else {
                            balance = mLeftBalance;
                        }
                        if (beautyProcess != null && after != null && !after.isRecycled()) {
                            beautyProcess.storeBitmap(after, false);
                            beautyProcess.initBulgeEye();

                            if (mImg != null) {
                                if (mImg[i].getEyeCoords() != null) {
                                    beautyProcess.computeBulgeEye((int) mImg[i].getEyeCoords().x, (int) mImg[i].getEyeCoords().y, (level / 800) * balance, (int) (mImg[i].getEyeSize() / mAttacher.getScale()));
                                    after = beautyProcess.getBitmap();
                                }
                            }

                            beautyProcess.uninitBulgeEye();
                        }
                    }
                }

                // A plain Object is emitted when there is no bitmap, so onNext still hides the
                // progress bar. The instanceof check then leaves the preview null.
                emitter.onNext(after != null ? after : new Object());
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {
                if (pb_beauty != null)
                    pb_beauty.setVisibility(View.VISIBLE);
                // mIsProcessing hides the boxes in onDraw until onNext clears it.
                mIsProcessing = true;
            }

            @Override
            public void onNext(Object aObject) {
                // The old preview is recycled before it is replaced.
                if (mBitmapAfter != null) {
                    if (!mBitmapAfter.isRecycled()) {
                        mBitmapAfter.recycle();
                        mBitmapAfter = null;
                        MemoryLogger.logMemory();
                    }
                }
                if (aObject instanceof Bitmap)
                    mBitmapAfter = (Bitmap) aObject;

                if (mCallback != null)
                    mCallback.onProgress(0, 0, 0, 0);

                if (pb_beauty != null)
                    pb_beauty.setVisibility(View.GONE);
                mIsProcessing = false;

                invalidate();
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Returns null instead of a Single while the original is shown, so callers must check. When
     * subscribed, it appends the current state to the history and replays the whole history onto
     * the given bitmap. It recycles mBitmap and mBitmapAfter, so onDraw draws nothing afterwards.
     */
    public Single<Bitmap> saveBitmap(Bitmap bitmap) {

        if (mIsShowOriginal)
            return null;

        return Single.create(emitter -> {
            // On missing data the Single fails and the progress bar is hidden; the message lists
            // the objects that were checked.
            if (mDataHistory == null || bitmap == null || bitmap.isRecycled() ||
                    mImg[0] == null || mImg[1] == null || mBitmap == null || mBitmap.isRecycled()) {
                emitter.onError(new Exception("Save error : " + mDataHistory
                        + " / " + mImg[0]
                        + " / " + mImg[1]
                        + " / " + mBitmap
                        + " / " + mBitmapAfter));
                if (pb_beauty != null)
                    pb_beauty.setVisibility(View.GONE);
                return;
            }

            mDataHistory.add(new EyeData(mImg[0], mImg[1], mProgress, mLeftBalance, mRightBalance));
            // Incrementing the count guarantees that processBulgeEyeFromHistory replays on every
            // save.
            mDataCurrentIndex++;
            // Resets the zoom to 1 before the replay. The recorded sizes are already in bitmap
            // pixels.
            mAttacher.setScale(1);
            mIsSaving = true;

            mEyePaint = null;
            Bitmap result;
            // Computed before mBitmap is recycled. A 4000 px save bitmap over a 1000 px edit
            // bitmap gives 4.
            float resizeScale = (float) bitmap.getWidth() / mBitmap.getWidth();
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
                mBitmapAfter.recycle();
            }
            result = processBulgeEyeFromHistory(bitmap, resizeScale);
            MemoryLogger.logMemory();
            mIsSaving = false;

            emitter.onSuccess(result);
        });
    }

    /**
     * The failure dialog is built only when a non-null activity is given.
     */
    public void setActivity(Activity activity) {
        this.mActivity = activity;
        if (mActivity != null)
            initDialog();
    }

    public void setAreaMoved(boolean moved) {
        this.mIsAreaMoved = moved;
        invalidate();
    }

    /**
     * Moves weight toward one side and never lowers the other below 1. Level 30 gives right 0.7,
     * clamped to 1, and left 1.3. Level -20 gives left 1 and right 1.2. Level 0 gives 1 for both.
     */
    public void setBalance(int level) {
        mIsModified = true;
        float progress = level / 100.0f;
        this.mRightBalance = 1.0f - progress;
        this.mLeftBalance = 1.0f + progress;

        if (mLeftBalance < 1)
            mLeftBalance = 1;
        if (mRightBalance < 1)
            mRightBalance = 1;
    }

    public void setData(Bitmap bitmap, int[] resizeSize, ProgressBar pb_beauty, BeautyListener callback) {
        // The first accepted bitmap wins; later calls return at once.
        if (mBitmap != null) // only once
            return;
        if (bitmap == null || bitmap.isRecycled())
            return;

        this.mCallback = callback;
        this.pb_beauty = pb_beauty;
        this.mResizeSize = resizeSize;

        // An odd target width is rounded up to even when scaling, so 1079x1920 becomes 1080x1920.
        // A bitmap already at the target size is copied as mutable ARGB_8888.
        if (bitmap.getWidth() != resizeSize[0] || bitmap.getHeight() != resizeSize[1]) {
            mBitmap = Bitmap.createScaledBitmap(bitmap,
                    ((resizeSize[0] % 2) == 1) ? resizeSize[0] + 1 : resizeSize[0], resizeSize[1],
                    true);
        } else {
            mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        // Requires mLayoutPoint to exist, because initSize reads it along with the new mBitmap.
        setSize(resizeSize[0], resizeSize[1]);

        mImg = new EyeManualImg[2];
        for (int i = 0; i < mImg.length; i++) {
            mImg[i] = new EyeManualImg();
        }
        // Setting this view's touch listener afterwards replaces the one PhotoViewAttacher
        // installs. The attacher then gets touches only while mIsMoving is set.
        mAttacher = new PhotoViewAttacher(this);
        setImageBitmap(mBitmap);
        setOnTouchListener(mOnTouchListener);
        setOnClickListener(mOnClickListener);
        mCrop = new MinimapView(mActivity, resizeSize[0], HtmlHelper.cachedPoint.x);
        mRightBalance = 1;
        mLeftBalance = 1;
        // Runs after the attacher exists. The layout size read here is 0 until the view has been
        // laid out.
        initDisplay();

        if (mActivity != null && mActivity instanceof NaturalActivity) {

            // Without the permission, the callback is told to finish and resize, the boxes go to
            // default positions, and detection never runs.
            if (!((NaturalActivity) mActivity).checkOverlayPermission(false, true)) {
                if (this.mCallback != null) {
                    this.mCallback.onFinish();
                    if (this.mCallback != null)
                        this.mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
                    failedGetFace();
                }
                return;
            }
            // Detection runs on the computation scheduler. Any exception leaves an empty array,
            // which takes the failure path in onNext.
            Observable.create(new ObservableOnSubscribe<SparseArray<Face>>() {
                @Override
                public void subscribe(ObservableEmitter<SparseArray<Face>> emitter) throws Exception {
                    // Nothing is emitted here, so onNext never runs for this subscription.
                    if (mBitmap == null || mBitmap.isRecycled()) {
                        AppLog.Logger.log("FaceDetector : bitmap is null or recycled");
                        return;
                    }
                    SparseArray<Face> result = new SparseArray<>();

                    try {
                        FaceDetector detector = new FaceDetector.Builder(mActivity)
                                .setTrackingEnabled(true)
                                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                                .build();
                        FaceDetectorWrapper faceDetector = new FaceDetectorWrapper(detector);
                        result = faceDetector.detect(new Frame.Builder().setBitmap(mBitmap).build());
                        faceDetector.release();
                    } catch (Exception e) {
                        // 검출 실패 시 빈 결과 전달
                    }
                    emitter.onNext(result);
                    emitter.onComplete();
                }
            }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<Face>>() {
                @Override
                public void onSubscribe(Disposable d) {
                    if (pb_beauty != null)
                        pb_beauty.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNext(SparseArray<Face> aObject) {
                    mFaces = aObject;
                    if (mFaces == null || mFaces.size() <= 0) {
                        AppLog.Logger.log("Face detect failed");
                        failedGetFace();
                    } else {
                        AppLog.Logger.log("Success. Face size : " + mFaces.size());
                        // Only the first face is used, and its eye landmarks are scaled by mScale.
                        mCurrentFace = mFaces.valueAt(0);
                        // Detect Eye elements
                        for (Landmark landmark : mCurrentFace.getLandmarks()) {
                            switch (landmark.getType()) {
                                case Landmark.LEFT_EYE:
                                    mLeftEye = new PointF(
                                            landmark.getPosition().x * mScale,
                                            landmark.getPosition().y * mScale);
                                    break;
                                case Landmark.RIGHT_EYE:
                                    mRightEye = new PointF(
                                            landmark.getPosition().x * mScale,
                                            landmark.getPosition().y * mScale);
                                    break;
                                default:
                                    continue;
                            }
                        }

                        // Both eyes are required. With only one, both boxes take the default
                        // positions.
                        mIsDetected = (mLeftEye != null && mRightEye != null);
                        if (!mIsDetected || mImg == null) {
                            AppLog.Logger.log("Face detected. But Eye elements can't detect");
                            failedGetFace();
                        } else {
                            // The right-eye landmark goes to mImg[0], loaded with isRight true,
                            // and the left eye goes to mImg[1].
                            if (mImg[0] != null && mRightEye != null)
                                mImg[0].load(true, mRightEye, mScale);
                            if (mImg[1] != null && mLeftEye != null)
                                mImg[1].load(false, mLeftEye, mScale);
                            // mIsAreaMoved set here keeps the first clause of the onDraw box
                            // condition false from the start.
                            mIsAreaMoved = true;
                        }
                    }
                    if (pb_beauty != null)
                        pb_beauty.setVisibility(View.GONE);

                    if (mCallback != null)
                        mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());

                    invalidate();
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

    public void setHideStatus(boolean enable) {
        this.mIsHiding = enable;
    }

    /**
     * Also rebuilds mViewRect, the rect the touch handler creates lazily.
     */
    public void setLayoutSize(int w, int h) {
        mWidth = w;
        mHeight = h;
        mViewRect = new RectF(0, 0, w, h);
        invalidate();
    }

    /**
     * While true, touches go to the attacher and onDraw skips the boxes and minimap.
     */
    public void setMoving(boolean moving) {
        this.mIsMoving = moving;
        invalidate();
    }

    public void setProcessingFlag(boolean processing) {
        this.mIsProcessing = processing;
    }

    /**
     * mBitmap must already be set, since initSize reads its size.
     */
    public void setSize(int w, int h) {
        mLayoutPoint.set(w, h);
        initSize();
    }

    /**
     * onDraw then paints mBitmap alone and skips the overlays, and touches pass through unhandled.
     */
    public void showOriginalBitmap(boolean showOri) {
        mIsShowOriginal = showOri;
        invalidate();
    }

}
