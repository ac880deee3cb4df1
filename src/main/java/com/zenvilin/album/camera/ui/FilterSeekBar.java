/*
 * Draws a seek bar as two flat bars: a full-width background track and a value fill running from
 * the screen position of value 0 to the thumb. calcRect recomputes the fill's horizontal ends
 * whenever the size or value changes. setRect, called from onMeasure, sets the track rectangle and
 * the fill's top and bottom. setPush picks the bar thickness: mHeight when true, mSelectedHeight
 * when false, both centered vertically.
 */
package com.zenvilin.album.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zenvilin.album.camera.R;
import com.zenvilin.base.ui.StartPointSeekBar;

public class FilterSeekBar extends StartPointSeekBar {

    private Paint mValuePaint;
    private Paint mBackgroundPaint;
    private RectF mRect;
    private RectF mRectSel;
    private float mHeight;
    private float mSelectedHeight;
    private boolean mIsPush = true;

    public FilterSeekBar(Context context) {
        super(context);
        init(context);
    }

    public FilterSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public FilterSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void calcRect() {
        final float thumb_x = normalizedToScreen(getNormalizedThumbValue());
        if (mRectSel != null) {
            mRectSel.left = normalizedToScreen(valueToNormalized(0));
            mRectSel.right = thumb_x;

            // When the thumb is left of zero, the fill runs from the thumb to zero.
            if (mRectSel.right - mRectSel.left < 0) {
                // For example, zero at x 150 and the thumb at x 90 give a width of -60, so the
                // ends swap to left 90 and right 150.
                mRectSel.right = mRectSel.left;
                mRectSel.left = thumb_x;
            }
        }
    }

    private void init(Context context) {

        if (context == null) {
            return;
        }

        try {
            // If a dimension lookup fails, the error is printed and that height stays 0, so the
            // bars using it draw with no thickness.
            mSelectedHeight = context.getResources().getDimension(R.dimen.filter_selected_seekbar_height);
            mHeight = context.getResources().getDimension(R.dimen.filter_not_selected_seekbar_height);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(0xffe7e9e8);
        mValuePaint = new Paint();
        mRect = new RectF();
        mRectSel = new RectF();
    }

    @Override
    protected float normalizedToScreen(double normalizedCoord) {
        // Maps the normalized range 0 to 1 onto x 0 to width minus 2; in a 302 px wide view, 0.5
        // lands at x 150.
        return (float) (normalizedCoord * (getWidth() - 2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing when init returned early on a null context and left the paints and
        // rectangles unset.
        if (mRect == null || mRectSel == null || mBackgroundPaint == null || mValuePaint == null) {
            return;
        }
        if (mIsPush) {
            // Both bars are centered on their rectangle's vertical middle, h / 2, with the chosen
            // thickness.
            canvas.drawRect(mRect.left, (mRect.centerY() - (mHeight / 2)), mRect.right, (mRect.centerY() + (mHeight / 2)), mBackgroundPaint);
            canvas.drawRect(mRectSel.left, (mRectSel.centerY() - (mHeight / 2)), mRectSel.right, (mRectSel.centerY() + (mHeight / 2)), mValuePaint);
        } else {
            canvas.drawRect(mRect.left, (mRect.centerY() - (mSelectedHeight / 2)), mRect.right, (mRect.centerY() + (mSelectedHeight / 2)), mBackgroundPaint);
            canvas.drawRect(mRectSel.left, (mRectSel.centerY() - (mSelectedHeight / 2)), mRectSel.right, (mRectSel.centerY() + (mSelectedHeight / 2)), mValuePaint);
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the sizes from the specs whatever their mode, and sizes the track to them before
        // the fill is positioned.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        setRect(width, height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calcRect();
    }

    /**
     * Changes only the two paints' alpha, 0 to 255, without invalidating, so it shows on the next
     * draw; this int overload is separate from View's float setAlpha.
     */
    public void setAlpha(int alpha) {
        if (mValuePaint != null) {
            mValuePaint.setAlpha(alpha);
        }
        if (mBackgroundPaint != null) {
            mBackgroundPaint.setAlpha(alpha);
        }
    }

    @Override
    protected void setNormalizedValue(double value) {
        super.setNormalizedValue(value);
        calcRect();
    }

    public void setPaintColor(int color) {
        if (mValuePaint != null) {
            mValuePaint.setColor(color);
        }
    }

    public void setPush(boolean b) {
        mIsPush = b;
        invalidate();
    }

    public void setRect(int w, int h) {
        if (mRect != null) {
            mRect.set(0, 0, w, h);
        }
        if (mRectSel != null) {
            mRectSel.top = 0;
            mRectSel.bottom = h;
        }
    }

    @Override
    public void setValue(double value) {
        super.setValue(value);
        calcRect();

        // The listener receives the value exactly as passed, not its normalized form.
        if (listener != null) {
            listener.onProgressChanged(this, value);
        }

        invalidate();
    }
}
