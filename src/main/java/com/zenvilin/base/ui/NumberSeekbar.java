/*
 * Extends CustomSeekbar with a numeric label that follows the thumb, optional marks at each whole
 * value and optional snapping to whole values. updateRects rebuilds the label text and its
 * measurements from the current progress, and onDraw and drawThumb read those cached values. For
 * that reason the prefix, suffix, zero-text and font-size setters show only after the next
 * updateRects. In magnetic mode, setNormalizedValue truncates the value before the base class
 * stores it.
 */
package com.zenvilin.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NumberSeekbar extends CustomSeekbar {

    private Rect textBounds = new Rect();
    private String text;
    private String zeroText = null;
    private String prefix = null;
    private String suffix = null;
    private float textHalfHeight;
    private float textY;
    private float textWidth;
    private boolean magnetic = false;
    private Drawable peekDrawable = null;

    public NumberSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    /**
     * The right edge adds the full width after subtracting the truncated half, so odd widths keep
     * their size: width 15 at x 100 gives left 93 and right 108.
     */
    private void drawPeek(Canvas canvas, float screenCoord) {
        peekDrawable.setBounds(
                (int)(screenCoord - peekDrawable.getIntrinsicWidth()/2),
                (int)(getHeight() * 0.5f - peekDrawable.getIntrinsicHeight() * 0.5f),

                (int)(screenCoord + peekDrawable.getIntrinsicWidth() - peekDrawable.getIntrinsicWidth() / 2),
                (int)(getHeight() * 0.5f + peekDrawable.getIntrinsicHeight() * 0.5f)
        );
        peekDrawable.draw(canvas);
    }
    @Override
    public void updateRects() {
        super.updateRects();
        // At progress 0 with zero text set, that text is shown; otherwise prefix "$", progress 5
        // and no suffix give "$5".
        if (getProgress() == 0 && zeroText != null) {
            text = zeroText;
        } else {
            text = (prefix == null ? "" : prefix) +
                getProgress() +
                (suffix == null ? "" : suffix);
        }
        rangePaint.getTextBounds(text, 0, text.length(),textBounds);
        textWidth = rangePaint.measureText(text);
        textHalfHeight = rangePaint.getTextSize() / 2f;
        // textY also serves as the thumb's top edge in drawThumb.
        textY = selectedRect.top + (selectedRect.height() / 2f) - thumbOffset;
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        if (peekDrawable != null) {
            // Draws one mark per whole value from the truncated minimum to the truncated maximum,
            // inclusive; a range of 0 to 10 draws 11 marks.
            for (int value = (int)getAbsoluteMinValue(); value <= (int)getAbsoluteMaxValue(); ++value) {
                drawPeek(canvas, normalizedToScreen(valueToNormalized(value)));
            }
        }
    }

    @Override
    protected  void drawThumb(float screenCoord, Canvas canvas) {
        // The left edge sits thumbOffset before the position, and the top comes from textY, not
        // from the bar rectangle.
        thumb.setBounds(
                (int)(screenCoord - thumbOffset),
                (int)textY,
                (int)(screenCoord + thumb.getIntrinsicWidth() - thumbOffset),
                (int)(textY + thumb.getIntrinsicHeight())
        );
        thumb.draw(canvas);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            // A disabled bar returns false without passing the event to the base class, so it
            // ignores all touches.
            return false;
        }
        return  super.dispatchTouchEvent(ev);
    }

    @Override
    protected void initPaints() {
        super.initPaints();
        if (rangePaint != null) {
            // Runs after super so the base paint exists, then sets a 40 px label size.
            rangePaint.setTextSize(40f);
        }

    }

    public Drawable getPeekDrawable() {
        return peekDrawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // Centres the label on the thumb, with its baseline at the text height plus half the
            // text size; any drawing exception is dropped, so the rest of the bar still appears.
            canvas.drawText(text, normalizedToScreen(getNormalizedThumbValue()) - textWidth / 2f,
                    textBounds.height() + textHalfHeight, rangePaint);
        } catch (Exception e) {

        }
    }

    @Override
    public void setFontSize(float fontSize) {
        if (rangePaint != null) {
            rangePaint.setTextSize(fontSize);
        }
    }

    public void setMagnetic(boolean magnetic) {
        this.magnetic = magnetic;
    }

    @Override
    protected void setNormalizedValue(double value) {
        if (magnetic) {
            // Converts to a value, casts it to int and converts back, so 3.7 snaps to 3 and -2.5
            // to -2, because the cast truncates toward zero.
            super.setNormalizedValue(valueToNormalized((int)normalizedToValue(value)));
        } else {
            super.setNormalizedValue(value);
        }
    }

    public void setPeekDrawable(Drawable peekDrawable) {
        this.peekDrawable = peekDrawable;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setTypeface(Typeface font) {
        if (rangePaint != null) {
            rangePaint.setTypeface(font);
        }
    }

    public void setZero(String zero) {
        this.zeroText = zero;
    }

}
