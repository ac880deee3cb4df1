/*
 * Overlay drawn over the camera preview while zooming. In ZOOM_ING mode it strokes a square
 * centered on the view and lifted by half the bottom padding. The square's half-size grows
 * linearly with the zoom level, and the zoom factor is printed below it. setMaxRectSize reads
 * mMaxZoom to fix the growth step, so setMaxZoom must come first for a new maximum to count;
 * setZoomLevel then applies the step. setIsSquare resizes the view's layout to a square or 4:3
 * height.
 */
package com.zenvilin.album.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.FontLoader;

public class ZoomView extends View {

    /**
     * Mode values for setZoomMode; only ZOOM_ING draws anything.
     */
    public static final int ZOOM_NON = 11;
    public static final int ZOOM_ING = 10;

    /**
     * Half-size in pixels of the square at zoom level 0.
     */
    public static final int ZOOM_RECTSIZE = 100;

    private Paint mZoomPaint;
    private Paint mTextPaint;

    private int mCenterX;
    private int mCenterY;
    private int mZoomLevel;
    private int mZoomMode = ZOOM_NON;

    private int mRectSize = ZOOM_RECTSIZE;
    private int mMaxRectSize = 300;
    private int mMaxZoom = 10;
    /**
     * Pixels added to the half-size per zoom level. It stays 0 until setMaxRectSize runs, so the
     * square keeps half-size 100 before that.
     */
    private int mRatioRect;
    private float mZoomText = 0f;
    private int mBottomPadding;
    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCenterX = -1;
        mCenterY = -1;
        mZoomLevel = 0;

        init(context);
    }

    public ZoomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCenterX = -1;
        mCenterY = -1;
        mZoomLevel = 0;

        init(context);
    }

    public ZoomView(Context context) {
        super(context);
        mCenterX = -1;
        mCenterY = -1;
        mZoomLevel = 0;

        init(context);
    }

    private void init(Context context) {
        mZoomPaint = new Paint();
        mZoomPaint.setAntiAlias(true);
        mZoomPaint.setStrokeCap(Paint.Cap.ROUND);
        mZoomPaint.setStrokeJoin(Paint.Join.ROUND);
        mZoomPaint.setColor(Color.parseColor("#fafafa"));
        mZoomPaint.setStyle(Paint.Style.STROKE);
        mZoomPaint.setStrokeWidth(3);

        mTextPaint = new Paint();

        int textSize = LayoutHelper.getInstance2(context).convertDpIntToPx(13);

        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(Color.parseColor("#fafafa"));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(FontLoader.getRegular(context));

    }

    public int getZoomMode() {
        return mZoomMode;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mCenterX == -1) mCenterX = getMeasuredWidth() / 2;
        if (mCenterY == -1) mCenterY = getMeasuredHeight() / 2;

        // The center is taken from the measured size on every draw.
        mCenterX = getMeasuredWidth() / 2;
        mCenterY = getMeasuredHeight() / 2;

        if (mZoomMode == ZOOM_ING) {
            // A square of side 2 * mRectSize around the center, moved up by mBottomPadding. For
            // example, half-size 139 at center (540, 720) with padding 60 spans 401..679
            // horizontally and 521..799 vertically.
            canvas.drawRect(mCenterX - mRectSize, mCenterY - mRectSize - mBottomPadding, mCenterX + mRectSize, mCenterY + mRectSize - mBottomPadding, mZoomPaint);
            // Level 5 gives 0.5, shown as "X 1.5". The label's baseline is 80 px below the
            // square's bottom edge.
            mZoomText = (mZoomLevel / (float) 10);
            canvas.drawText("X " + (mZoomText + 1), mCenterX, mCenterY + mRectSize + 80 - mBottomPadding, mTextPaint);
        }
    }

    public void setBottomPadding(int bottomPadding) {
        // Stores half the given padding, so a padding of 120 lifts the square by 60.
        mBottomPadding = bottomPadding/2;
    }

    public void setIsSquare(boolean isSquare) {
        if (isSquare) {
            // The cast requires ConstraintLayout params; any other layout params throw
            // ClassCastException.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) this.getLayoutParams();
            // Square case: the height equals the cached point's x value, and the view is moved
            // down by the configured preview offset.
            params.height = HtmlHelper.cachedPoint.x;
            params.topMargin = (int) CameraConfig.previewOffsetX;
            setLayoutParams(params);
            mCenterX = -1;
            mCenterY = -1;
        } else {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) this.getLayoutParams();
            // Otherwise the height is x times 4/3; for example, 1080 gives 1439 after truncation.
            params.height = (int)(HtmlHelper.cachedPoint.x * 1.33333333333333);
            params.topMargin = 0;
            setLayoutParams(params);
            mCenterX = -1;
            mCenterY = -1;
        }
    }

    public void setMaxRectSize(int screenSize) {
        // For example, screenSize 1080 with mMaxZoom 10 gives a max half-size of 540 - 100 = 440
        // and a step of (440 - 50) / 10 = 39 after integer division. mMaxZoom 0 throws
        // ArithmeticException.
        mMaxRectSize = (screenSize / 2) - ZOOM_RECTSIZE;
        mRatioRect = (mMaxRectSize - 50) / mMaxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        mMaxZoom = maxZoom;
    }

    public void setZoomLevel(int zoomLevel) {
        mZoomLevel = zoomLevel;
        // With step 39, level 0 gives 100 and level 10 gives 490. Nothing here requests a redraw.
        mRectSize = (mZoomLevel * mRatioRect) + ZOOM_RECTSIZE;
    }

    public void setZoomMode(int zoomMode) {
        // Only stores the mode; the change appears on the next onDraw.
        mZoomMode = zoomMode;
    }
}
