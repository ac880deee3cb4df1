/*
 * Draws a horizontal seek bar on top of StartPointSeekBar's value handling. It paints a thin track
 * split at the thumb, with a selected part from the screen position of value 0 to the thumb and an
 * unselected part from the thumb to the right inset, and puts the thumb drawable on top.
 * onSizeChanged sets the two rectangles' vertical extent, and updateRects sets their horizontal
 * extent after each value or thumb change. setThumb must run before drawing: until then the thumb
 * is null and trackHeight is 0.
 */
package com.zenvilin.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;

import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.util.AppLog.Logger;

public class CustomSeekbar extends StartPointSeekBar {

    protected Drawable thumb;
    /**
     * Half the thumb's intrinsic width, set in setThumb and subtracted from the thumb coordinate
     * so the drawable is centred on it.
     */
    protected float thumbOffset;

    /**
     * Gets the same half-width as thumbOffset, so the unselected track stops that far before the
     * right edge.
     */
    protected float rightPadding;
    /**
     * Track thickness in pixels: 1dp after setThumb, 0 before it.
     */
    protected float trackHeight;

    protected Paint backgroundPaint;
    protected Paint rangePaint;

    protected RectF unselectedRect;
    protected RectF selectedRect;

    /**
     * Paints and rectangles are created only after the superclass constructor returns, so a setter
     * reached earlier finds null fields and its null check skips it.
     */
    public CustomSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
    }

    public CustomSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    /**
     * Empty hook that onDraw calls between the track and the thumb, letting a subclass paint over
     * the track but under the thumb.
     */
    protected void drawOverlay(Canvas canvas) {

    }

    /**
     * Adds the range paint's text size to the thumb height, e.g. a 40 px thumb and 24 px text give
     * 64 px. It does nothing until the view has layout params and a thumb.
     */
    public void adjustLayoutHeight() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null && thumb != null) {
            params.height = (int) (thumb.getIntrinsicHeight() + rangePaint.getTextSize());
            setLayoutParams(params);
        }
    }

    /**
     * Top-aligned at y 0: with a 40 px wide thumb, thumbOffset is 20, so a coordinate of 100 gives
     * bounds from 80 to 120.
     */
    protected void drawThumb(float screenCoord, Canvas canvas) {
        thumb.setBounds((int) (screenCoord - thumbOffset), 0,
                (int) (thumb.getIntrinsicWidth() + screenCoord - thumbOffset),
                thumb.getIntrinsicHeight());
        thumb.draw(canvas);
    }

    protected void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(StartPointSeekBar.DEFAULT_BACKGROUND_COLOR);
        backgroundPaint.setShadowLayer(2f, 1f, 1f, Color.parseColor("#CC000000"));

        rangePaint = new Paint();
        rangePaint.setAntiAlias(true);
        rangePaint.setColor(StartPointSeekBar.DEFAULT_RANGE_COLOR);
        rangePaint.setShadowLayer(2f, 1f, 1f, Color.parseColor("#CC000000"));

        unselectedRect = new RectF();
        selectedRect = new RectF();
    }

    public Drawable getThumb() {
        return thumb;
    }

    /**
     * The draw order sets the layering: track halves, then the overlay, then the thumb. Any
     * exception, including the one thrown when no thumb is set, is logged and swallowed, which
     * leaves the frame partly drawn.
     */
    protected void onDraw(Canvas canvas) {
        try {
            canvas.drawRect(unselectedRect, backgroundPaint);
            canvas.drawRect(selectedRect, rangePaint);

            drawOverlay(canvas);

            float thumbCoord = normalizedToScreen(getNormalizedThumbValue());

            drawThumb(thumbCoord, canvas);
        } catch (Exception e) {
            Logger.d("HJ", "Exception e : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Centres the track vertically, e.g. a 48 px view with a 3 px track gives top 22.5 and bottom
     * 25.5. Only here do top and bottom change, so they use trackHeight as it was at the last size
     * change.
     */
    protected void onSizeChanged(int w, int h, int wOld, int hOld) {
        super.onSizeChanged(w, h, wOld, hOld);

        unselectedRect.top = (getHeight() - trackHeight) * 0.5f;
        unselectedRect.bottom = (getHeight() + trackHeight) * 0.5f;

        selectedRect.top = (getHeight() - trackHeight) * 0.5f;
        selectedRect.bottom = (getHeight() + trackHeight) * 0.5f;

        updateRects();
    }

    /**
     * Overrides View.setBackgroundColor without calling super, so it recolours the unselected
     * track instead of the view background. It does not request a redraw.
     */
    public void setBackgroundColor(@ColorInt int color) {
        if (backgroundPaint != null) {
            backgroundPaint.setColor(color);
        }
    }

    public void setFontSize(float fontSize) {
        if (rangePaint != null) {
            rangePaint.setTextSize(fontSize);
        }
    }

    /**
     * After the superclass stores the value, the rectangles are moved to the new thumb position.
     */
    protected void setNormalizedValue(double normalizedValue) {
        super.setNormalizedValue(normalizedValue);
        updateRects();
    }

    public void setRangeColor(@ColorInt int color) {
        if (rangePaint != null) {
            rangePaint.setColor(color);
        }
    }

    /**
     * A null drawable is ignored and the previous thumb is kept. Otherwise the layout height and
     * the rectangles are refreshed for the new size.
     */
    public void setThumb(Drawable thumb) {
        if (thumb == null) return;
        this.thumb = thumb;
        thumbOffset = rightPadding = thumb.getIntrinsicWidth() * 0.5f;

        trackHeight = DisplayHelper.getInstance(getContext()).convertDpIntToPx(1);
        adjustLayoutHeight();
        updateRects();
    }

    public void setThumbColorFilter(int colorValue) {
        if (thumb != null) {
            thumb.setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);
        }
        invalidate();
    }

    /**
     * Applies one colour to both the thumb tint and the selected track.
     */
    public void setUpdateColor(int colorValue) {
        if (thumb != null) {
            thumb.setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);
        }
        if (selectedRect != null) {
            rangePaint.setColor(colorValue);
        }
        invalidate();
    }

    public void setValue(double value, boolean updateSeekBar) {
        super.setValue(value, updateSeekBar);
        updateRects();
    }

    /**
     * A negative width collapses to zero. For example, with value 0 at x 200 and the thumb at 150,
     * the selected part becomes 150 to 150, so nothing is highlighted left of zero.
     */
    public void updateRects() {
        float thumbCoord = normalizedToScreen(getNormalizedThumbValue());

        if (unselectedRect != null) {
            unselectedRect.left = thumbCoord;
            unselectedRect.right = getWidth() - rightPadding;

            if (unselectedRect.right - unselectedRect.left < 0) {
                unselectedRect.left = unselectedRect.right;
            }
        }

        if (selectedRect != null) {
            selectedRect.left = normalizedToScreen(valueToNormalized(0));
            selectedRect.right = thumbCoord;

            if (selectedRect.right - selectedRect.left < 0) {
                selectedRect.left = selectedRect.right;
            }
        }
    }
}
