/*
 * Draws a collage's cells as translucent boxes over the image, then shades the view's edges
 * outside the selected cell's aspect ratio. setCollague stores the cells as fractions, along with
 * the collage ratio, and derives the on-screen collage size from a given height. onDraw centers
 * that area and fills each cell, using the selection color for the cell at mSelPosition. The
 * edit-mode flag suppresses all of this drawing. The visible flag gates only the cell boxes, not
 * the edge shading.
 */
package com.zenvilin.album.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenvilin.album.camera.folder.CollageLayout;

import java.util.ArrayList;

public class CollageView extends AppCompatImageView {

    private Paint mRectPaint, mPaddingPaint;

    private int mWidth, mHeight;

    private int mRealHeight, mRealWidth;

    private ArrayList<RectF> mIRect;

    /**
     * Fill color for the selected cell; each constructor starts it at a translucent default.
     */
    private int mSelColor;

    private int mSelPosition = 0;

    private int mPadding, mSmallPadding;

    private Rect mRect = new Rect();

    /**
     * Width-to-height ratio of the whole collage. It sets the drawn width and each cell's aspect
     * ratio.
     */
    private float mTotalRatio;

    private long INTERVAL;

    private boolean mIsVisible, mIsEditMode;

    public CollageView(Context context) {
        super(context);

        mIRect = new ArrayList<>();
        mSelColor = 0x9057C0BB;

        init(context);
    }

    public CollageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mIRect = new ArrayList<>();
        mSelColor = 0x9057C0BB;

        init(context);

    }

    public CollageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mIRect = new ArrayList<>();
        mSelColor = 0x9057C0BB;
        init(context);
    }

    /**
     * Converts a dp value to pixels for this display; for example, 10 at density 2.0 gives 20.
     */
    public float getDip(float px) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, getResources().getDisplayMetrics());
    }

    public long getINTERVAL() {
        return INTERVAL;
    }

    public int getSelPosition() {
        return mSelPosition;
    }

    public int getmHeight() {
        return mHeight;
    }

    public ArrayList<RectF> getmIRect() {
        return mIRect;
    }

    public int getmRealHeight() {
        return mRealHeight;
    }

    public int getmRealWidth() {
        return mRealWidth;
    }

    public float getmTotalRatio() {
        return mTotalRatio;
    }

    public int getmWidth() {
        return mWidth;
    }

    /**
     * In layout preview it returns before creating the paints; onDraw also returns early there, so
     * the null paints are never touched. mPadding is 10dp, and mSmallPadding is a 1dp inset that
     * leaves gaps between cells.
     */
    public void init(Context context) {
        if (isInEditMode())
            return;
        mPadding = (int) getDip(10.0f);
        mSmallPadding = (int) getDip(1.0f);
        mRectPaint = new Paint();
        mRectPaint.setColor(Color.parseColor("#FFFFFF"));
        mRectPaint.setStyle(Paint.Style.FILL);

        mPaddingPaint = new Paint();
        mPaddingPaint.setColor(Color.parseColor("#aaf9f9f9"));
        mPaddingPaint.setStyle(Paint.Style.FILL);
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    /**
     * Reads the measured size on every draw, so the shading follows the current view size rather
     * than the size seen by setCollague.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) return;
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();

        // Skips drawing until the view has a measured width.
        if (mWidth == 0) //容错性处理
            return;

        if (mIsEditMode)
            return;
        if (mIsVisible) {
            int realWidth = mRealWidth;
            int realHeight = mRealHeight;
            // Centers the collage area in the view; for a 400x300 view and a 240x280 collage, the
            // offsets are 80 and 10.
            int offsetX = (mWidth - realWidth) / 2;
            int offsetY = (mHeight - realHeight) / 2;
            canvas.save();
            canvas.translate(offsetX, offsetY);

            int maxBottom = 0;
            for (int i = 0; i < mIRect.size(); i++) {
                RectF r = mIRect.get(i);
                // Cell edges are fractions of the collage size, inset by 1dp on each side; r.left
                // 0.5 with realWidth 240 gives 121 before the offset.
                int left = (int) (r.left * realWidth) + mSmallPadding;
                int top = (int) (r.top * realHeight) + mSmallPadding;
                int right = (int) (r.right * realWidth) - mSmallPadding;
                int bottom = (int) (r.bottom * realHeight) - mSmallPadding;

                if (i == mSelPosition)
                    mRectPaint.setColor(mSelColor);
                else
                    mRectPaint.setColor(Color.parseColor("#90FFFFFF"));
                canvas.drawRect(left, top, right, bottom, mRectPaint);
                if (maxBottom < bottom)
                    maxBottom = bottom;
            }

            // Undoes the translation so the shading below uses view coordinates.
            canvas.restore();
        }

        float viewRatio = (float) mWidth / mHeight;
        // An out-of-range selection skips the shading.
        if (mIRect != null && mSelPosition < mIRect.size()) {
            RectF r = mIRect.get(mSelPosition);
            // Gives the selected cell's pixel aspect ratio, because collage width is mTotalRatio
            // times its height; the 100 factors cancel. For example, width 0.5, height 1 and ratio
            // 1.6 give 0.8.
            float imgRatio = r.width() * (mTotalRatio * 100.0f) / (r.height() * 100.0f);

            // A cell wider than the view gets top and bottom bands. With a 400x300 view and
            // imgRatio 2, the content is 200 high, so each band is 50. Ratios within 0.001 of each
            // other draw no bands.
            if (imgRatio > viewRatio + 0.001f) {
                int topBottomHeight = (int) ((mHeight - mWidth / imgRatio) / 2.0f);
                mRect.set(0, 0, mWidth, topBottomHeight);
                canvas.drawRect(mRect, mPaddingPaint);
                mRect.set(0, mHeight - topBottomHeight, mWidth, mHeight);
                canvas.drawRect(mRect, mPaddingPaint);
            } else if (imgRatio < viewRatio - 0.001f) {
                // A narrower cell gets side bands; in a 400x300 view, imgRatio 1 gives content 300
                // wide and bands of 50.
                int rightleftWidth = (int) ((mWidth - mHeight * imgRatio) / 2.0f);
                mRect.set(0, 0, rightleftWidth, mHeight);
                canvas.drawRect(mRect, mPaddingPaint);

                mRect.set(mWidth - rightleftWidth, 0, mWidth, mHeight);
                canvas.drawRect(mRect, mPaddingPaint);
            }
        }

    }

    /**
     * EMPTY is ignored, so the previous layout stays. The rects list is kept by reference, not
     * copied. For example, height 300 with 20px of total padding gives a real height of 280, and
     * ratio 1.5 then gives a width of 420.
     */
    public void setCollague(CollageLayout cg, int height) {
        if (cg.isEmpty())
            return;

        mIRect = cg.rects;
        mTotalRatio = cg.ratio;

        mRealHeight = height - mPadding * 2;
        mRealWidth = (int) (mTotalRatio * mRealHeight);
        this.invalidate();
    }

    public void setEditMode(boolean isEditMode) {
        mIsEditMode = isEditMode;
        invalidate();
    }

    public void setINTERVAL(long INTERVAL) {
        this.INTERVAL = INTERVAL;
    }

    public void setSelColor(int selColor) {
        this.mSelColor = selColor;
        invalidate();
    }

    /**
     * Does not invalidate, so the new selection appears only after the next redraw.
     */
    public void setSelPosition(int SelPosition) {
        this.mSelPosition = SelPosition;
    }

    /**
     * Controls only the cell boxes; the aspect shading is still drawn when this is off.
     */
    public void setVisible(boolean isVisible) {
        mIsVisible = isVisible;
        invalidate();
    }

}
