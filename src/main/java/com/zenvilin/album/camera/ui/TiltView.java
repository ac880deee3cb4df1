/*
 * Shows a bitmap with perspective and straighten adjustments driven by one progress value, and
 * renders the same adjustment onto a full-size bitmap for saving. setData must run first: it
 * scales the bitmap to the screen, picks the mode and fixes the ratio and step size that every
 * transform uses. Each setProgress stores the value for the current mode, then rebuilds the matrix
 * in a fixed order: doRotate, then doTransform(false) for the horizontal warp, then
 * doTransform(true) for the vertical warp plus rotation, scale and centring. onDraw paints through
 * that matrix and whites out everything outside a fixed frame.
 */
package com.zenvilin.album.camera.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.AppLog.Logger;

import io.reactivex.Single;

public class TiltView extends androidx.appcompat.widget.AppCompatImageView {
    private ProgressBar pb_beauty;
    private Bitmap mBitmap;
    /**
     * Raw progress values. Each is multiplied by mImageRatio before use, and setProgress changes
     * only the one matching mMode.
     */
    private float mStraightenProgress;
    private float mVerticalProgress;
    private float mHorizontalProgress;
    /**
     * Pixels of shift per unit of scaled progress, set in setData from the cached point's x
     * divided by 150 (integer division, so 1080 gives 7).
     */
    private int mAmount;
    /**
     * Equal to the scaled preview bitmap's size. The transforms divide by it so that a shift keeps
     * the same proportion when a larger bitmap is being saved.
     */
    private int mPreviewWidth, mPreviewHeight;
    /**
     * mImageRatio is the short side over the long side, so it is at most 1. mAngle is in degrees,
     * and mScale is the fill scale computed in doRotate.
     */
    private float mAngle, mScale, mImageRatio;
    /**
     * mRect is the frame: a bitmap-sized rectangle centred in the view, built once. mRotateRect is
     * scratch space for its rotated bounds.
     */
    private RectF mRect, mRotateRect;

    public enum Mode {
        HORIZONTAL,
        VERTICAL,
        STRAIGHTEN
    }

    private Mode mMode;
    /**
     * While true, doTransform skips the view-centring translate and the white mask is not drawn.
     */
    private boolean mIsSaving;
    private boolean mIsHiding;
    private boolean mIsShowOriginal;

    public TiltView(Activity context, Bitmap mBitmap, int[] mScreenSize, ProgressBar pb_beauty_loading, int iSelected) {
        super(context);
        setData(mBitmap, mScreenSize, pb_beauty_loading,iSelected);
        initView();
    }

    /**
     * These constructors leave mMode null. setData or setMode must run before setProgress, because
     * a switch on a null enum throws NullPointerException.
     */
    public TiltView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TiltView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private Paint mFacePaint;
    private Paint mBeautyBitPaint;
    private Matrix mBitmapMatrix, mCenterMatrix;

    private void initView() {
        initBooleanVariables();
        initPaint();
    }

    private void initBooleanVariables() {
        mIsShowOriginal = false;
    }

    private void initPaint() {
        mFacePaint = new Paint();
        mFacePaint.setAntiAlias(true);
        mFacePaint.setFilterBitmap(true);
        mFacePaint.setColor(Color.RED);
        mFacePaint.setStrokeWidth(4);
        mFacePaint.setStyle(Paint.Style.STROKE);

        mBeautyBitPaint = new Paint();
        mBeautyBitPaint.setAntiAlias(true);
        mBeautyBitPaint.setDither(true);
        mBeautyBitPaint.setFilterBitmap(true);
    }

    /**
     * Once the matrices are null, doRotate and doTransform return early, and onDraw draws nothing
     * while mBitmap is null.
     */
    public void destory() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mBitmapMatrix = null;
        mCenterMatrix = null;
        mRect = null;
        mRotateRect = null;
    }

    public void doTransform(final boolean isVertical) {
        if (mBitmap == null || mBitmap.isRecycled()) {
            return;
        }

        if (mBitmapMatrix == null) {
            return;
        }

        // Signed scaled progress for the axis. Its sign picks which edge of the image is widened.
        float mRatio = isVertical ? mVerticalProgress * mImageRatio : mHorizontalProgress * mImageRatio;
        int mBitmapWidth = mBitmap.getWidth();
        int mBitmapHeight = mBitmap.getHeight();

        if(isVertical){
            float[] mSrc;
            if (mRatio < 0) {
                // Four corners in the order (0,0), (0,H), (W,H), (W,0). Slots 8–15 are left empty
                // to receive the mapped copies of these corners.
                float[] mTempSrc = {0, 0, 0, mBitmapHeight, mBitmapWidth, mBitmapHeight, mBitmapWidth, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                mSrc = mTempSrc;
            } else {
                float[] mTempSrc = {mBitmapWidth, mBitmapHeight, mBitmapWidth, 0, 0, 0, 0, mBitmapHeight, 0, 0, 0, 0, 0, 0, 0, 0};
                mSrc = mTempSrc;
            }
            // Maps the corners through the current matrix, which holds the horizontal warp, into
            // slots 8–15. This stacks the vertical warp on top of the horizontal one.
            mBitmapMatrix.mapPoints(mSrc, 8, mSrc, 0, 4);
            // The distance keeps its sign. Multiplying by bitmap width over preview width makes it
            // 1 in preview and larger when saving a bigger bitmap.
            float mDistance = mRatio * mAmount * mBitmapWidth / mPreviewWidth;
            // When the ratio is negative, slots 8 and 14 are the mapped top-left and top-right x
            // values, and the negative distance pushes them apart, widening the top edge. When it
            // is zero or positive they are bottom-right and bottom-left, widening the bottom edge.
            mSrc[8] += mDistance;
            mSrc[14] -= mDistance;
            // setPolyToPoly replaces the whole matrix with one that maps the original corners onto
            // the shifted ones.
            mBitmapMatrix.setPolyToPoly(mSrc, 0, mSrc, 8, 4);
        }else{
            float[] mSrc;
            float[] mDst;
            // Example: progress 3 × ratio 0.667 = 2, then 2 × mAmount 7 = 14 px in preview, since
            // the height factor there is 1.
            float mDistance = Math.abs(mRatio) * mAmount * mBitmapHeight / mPreviewHeight;

            if (mRatio < 0) {
                // The left-edge points at d and H−d are sent to 0 and H, which stretches the left
                // side. The other branch does the same for the right edge.
                float[] mTempSrc = {0, mDistance, mBitmapWidth, 0, mBitmapWidth, mBitmapHeight, 0, mBitmapHeight - mDistance};
                float[] mTempDst = {0, 0, mBitmapWidth, 0, mBitmapWidth, mBitmapHeight, 0, mBitmapHeight};
                mSrc = mTempSrc;
                mDst = mTempDst;
            } else {
                float[] mTempSrc = {mBitmapWidth, mBitmapHeight - mDistance, 0, mBitmapHeight, 0, 0, mBitmapWidth, mDistance};
                float[] mTempDst = {mBitmapWidth, mBitmapHeight, 0, mBitmapHeight, 0, 0, mBitmapWidth, 0};
                mSrc = mTempSrc;
                mDst = mTempDst;
            }
            // This replaces the matrix, including doRotate's rotation and translate. It maps four
            // point pairs.
            mBitmapMatrix.setPolyToPoly(mSrc, 0, mDst, 0, mSrc.length >> 1);
        }

        // Rotation and scale are pre-applied so they act on the bitmap before the warp. Centring
        // is added only in preview, because the saved canvas is the same size as the bitmap.
        if (isVertical) {
            mBitmapMatrix.preRotate(mAngle, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
            mBitmapMatrix.preScale(mScale, mScale, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);

            if (!mIsSaving) {
                mBitmapMatrix.postTranslate(getWidth() / 2 - mBitmap.getWidth() / 2, getHeight() / 2 - mBitmap.getHeight() / 2);
            }
        }
    }

    /**
     * Rotate the image
     */

    private void doRotate() {
        if (mBitmap == null || mBitmap.isRecycled() || mBitmapMatrix == null || mCenterMatrix == null) {
            return;
        }

        // Example: straighten progress 30 × ratio 0.667 gives 20°.
        mAngle = mStraightenProgress * mImageRatio;
        // Built on the first run with a bitmap, using the view size at that moment. Later runs
        // reuse the same frame.
        if (mRect == null) {
            mRect = new RectF(getWidth() / 2 - mBitmap.getWidth() / 2,
                    getHeight() / 2 - mBitmap.getHeight() / 2,
                    getWidth() / 2 + mBitmap.getWidth() / 2,
                    getHeight() / 2 + mBitmap.getHeight() / 2);

            mRotateRect = new RectF();

        }
        mBitmapMatrix.reset();
        mCenterMatrix.reset();
        mRotateRect.set(mRect);
        mBitmapMatrix.preRotate(mAngle, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);

        // Replaces mRotateRect with the axis-aligned bounds of the rotated frame.
        mBitmapMatrix.mapRect(mRotateRect);
        float mWidthScale = Math.abs((mRotateRect.right - mRotateRect.left) / (mRect.right - mRect.left));
        float mHeightScale = Math.abs((mRotateRect.bottom - mRotateRect.top) / (mRect.bottom - mRect.top));

        // The growth of the rotated bounds. For example, a square turned 45° gives bounds √2
        // wider, so 1.414. It is applied later, in doTransform(true).
        mScale = Math.max(mWidthScale, mHeightScale);

        mBitmapMatrix.postTranslate(getWidth() / 2 - mBitmap.getWidth() / 2, getHeight() / 2 - mBitmap.getHeight() / 2);
        // mCenterMatrix only centres the bitmap. It is used to show the unadjusted image.
        mCenterMatrix.postTranslate(getWidth() / 2 - mBitmap.getWidth() / 2, getHeight() / 2 - mBitmap.getHeight() / 2);

    }

    public float getHorizontalProgress() {
        return mHorizontalProgress;
    }

    public float getStraightenProgress() {
        return mStraightenProgress;
    }

    public float getVerticalProgress() {
        return mVerticalProgress;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas == null || isInEditMode()) {
            return;
        }

        if (mBitmap == null || mBitmap.isRecycled()) {
            Logger.log("Bitmap is null or recycled");
            return;
        }

        canvas.save();
        if(mIsShowOriginal){
            // setMatrix replaces the canvas matrix, so the original view ignores every adjustment.
            canvas.setMatrix(mCenterMatrix);
            canvas.drawBitmap(mBitmap, 0, 0, mBeautyBitPaint);
        }else{
            if(mBitmapMatrix != null){
                canvas.setMatrix(mBitmapMatrix);
            }
            canvas.drawBitmap(mBitmap, 0, 0, mBeautyBitPaint);
        }
        canvas.restore();

        canvas.save();
        if (mRect != null && !mIsSaving) {
            // The difference clip keeps only the area outside the frame, and the second clip
            // bounds it to the view. Filling that area white hides warped pixels that spill past
            // the frame.
            canvas.clipRect(mRect, Region.Op.DIFFERENCE);
            canvas.clipRect(0, 0, getWidth(), getHeight());
            canvas.drawColor(Color.parseColor("#ffffff"));
        }
        canvas.restore();

    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Builds the frame on the first layout that has a bitmap. Without a bitmap doRotate
        // returns early, mRect stays null, and the next layout tries again.
        if (mRect == null) {
            doRotate();
        }
        super.onLayout(changed, left, top, right, bottom);
    }


    /**
     * The work runs on subscription. It recycles the preview bitmap and, at the end, the passed-in
     * bitmap too. Afterwards the view holds a recycled bitmap, so onDraw only logs. The result has
     * the same size as the input.
     */
    public Single<Bitmap> saveBitmap(Bitmap saveBitmap) {
        return Single.create(emitter -> {
            if(mBitmap != null && !mBitmap.isRecycled()){
                mBitmap.recycle();
            }
            MemoryLogger.logMemory();
            Bitmap mSaveBitmap = Bitmap.createBitmap(saveBitmap.getWidth(), saveBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas mSaveCanvas = new Canvas(mSaveBitmap);

            // Keeps doTransform from adding the view-centring translate, so the matrix maps in the
            // output bitmap's coordinates.
            mIsSaving = true;

            mFacePaint = null;
            mBitmap = saveBitmap;

            // Uses the same order as setProgress. The distances now scale by the input's size over
            // the preview size.
            doRotate();
            doTransform(false);
            doTransform(true);

            if(mBitmapMatrix != null){
                mSaveCanvas.setMatrix(mBitmapMatrix);
            }

            mSaveCanvas.drawBitmap(saveBitmap, 0, 0, mBeautyBitPaint);
            if (mRect != null && !mIsSaving) {
                mSaveCanvas.clipRect(mRect, Region.Op.DIFFERENCE);
                mSaveCanvas.clipRect(0, 0, getWidth(), getHeight());
                mSaveCanvas.drawColor(Color.parseColor("#ffffff"));
            }

            mIsSaving = false;
            mBitmap.recycle();
            emitter.onSuccess(mSaveBitmap);
        });
    }

    /**
     * Ignored when a bitmap is already loaded or no screen size is given. pb_beauty_loading must
     * be non-null, because it is hidden unconditionally.
     */
    public void setData(Bitmap mBitmap, int[] mScreenSize, ProgressBar pb_beauty_loading,int iSelected) {
        if (this.mBitmap != null) {
            return;
        }
        if (mScreenSize == null) {
            return;
        }
        mBitmapMatrix = new Matrix();
        mCenterMatrix = new Matrix();


        pb_beauty = pb_beauty_loading;

        // The preview is the screen size divided by 1.3, for example 1080×1920 becomes 830×1476.
        // The aspect follows the screen, not the source bitmap.
        this.mBitmap = Bitmap.createScaledBitmap(mBitmap,
                (int) (mScreenSize[0] / 1.3),
                (int) (mScreenSize[1] / 1.3),
                true);
        pb_beauty.setVisibility(View.GONE);

        if (iSelected == 0) {
            mMode = Mode.HORIZONTAL;
        } else if (iSelected == 1) {
            mMode = Mode.VERTICAL;
        } else {
            mMode = Mode.STRAIGHTEN;
        }

        mStraightenProgress = 0f;
        mVerticalProgress = 0f;
        mHorizontalProgress = 0f;
        mAmount = HtmlHelper.cachedPoint.x / 150;


        if (this.mBitmap != null && !this.mBitmap.isRecycled()) {
            mPreviewWidth = this.mBitmap.getWidth();
            mPreviewHeight = this.mBitmap.getHeight();
            // For 830×1476 this gives 830/1476 ≈ 0.562, which damps every progress value.
            mImageRatio = (float) Math.min(this.mBitmap.getWidth(), this.mBitmap.getHeight()) / Math.max(this.mBitmap.getWidth(), this.mBitmap.getHeight());
        }
    }


    public void setHideStatus(boolean hideStatus) {
        mIsHiding = hideStatus;
    }

    /**
     * Values outside 0–2 leave the mode unchanged.
     */
    public void setMode(int mode) {
        switch (mode) {
            case 0:
                mMode = Mode.HORIZONTAL;
                break;
            case 1:
                mMode = Mode.VERTICAL;
                break;
            case 2:
                mMode = Mode.STRAIGHTEN;
                break;
        }
    }


    public void setProgress(float progress) {
        switch (mMode) {
            case HORIZONTAL:
                mHorizontalProgress = progress;
                break;
            case VERTICAL:
                mVerticalProgress = progress;
                break;
            case STRAIGHTEN:
                mStraightenProgress = progress;
                break;
        }
        // All three steps run whatever the mode. Each later step depends on the angle, scale and
        // matrix left by the earlier ones, so the order matters.
        doRotate();
        doTransform(false);
        doTransform(true);

        invalidate();
    }

    public void showOriginalBitmap(boolean isShowOriginalBitmap){
        mIsShowOriginal = isShowOriginalBitmap;
        invalidate();
    }
}
