/*
 * A standalone View that acts as a horizontal seek bar over minValue to maxValue (default -100 to
 * 100), storing the thumb position as a fraction from 0 to 1. onDraw paints the full track, a
 * highlighted range between the screen position of value 0 and the thumb, the thumb, and an
 * optional text label. Touch events turn the active pointer's x into a fraction through normalizeX
 * and setNormalizedValue. SeekBarListener receives start, progress and stop, with values converted
 * back by normalizedToValue. horizontalPadding, half the thumb width by default, insets the track
 * at both ends so the thumb stays inside the view at 0 and at 1.
 */
package com.zenvilin.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.zenvilin.base.R;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.util.FontLoader;

public class CustomStartPointSeekBar extends View {

    /**
     * Every progress call in this class passes normalizedToValue, i.e. a value in
     * minValue..maxValue terms.
     */
    public interface SeekBarListener {

        void onProgressChanged(CustomStartPointSeekBar seekBar, double normalizedMinValue);

        void onStartTrackingTouch(CustomStartPointSeekBar seekBar);

        void onStopTrackingTouch(CustomStartPointSeekBar seekBar);
    }

    /**
     * Static, so every instance shares one Paint; onDraw sets its colour before each rectangle it
     * draws.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final int defaultRangeColor = Color.parseColor("#77cdc9");
    public static final int defaultBackgroundColor = Color.parseColor("#dddddd");

    static {
        Color.parseColor("#f7a8a8");
        Color.parseColor("#dddddd");
    }

    private Drawable thumb;
    /**
     * Thumb position as a fraction of the track: 0 at the left inset, 1 at the right inset.
     */
    private double normalizedValue = 0f;
    private int trackColor;
    private int rangeColor; // range color

    private double minValue;
    private double maxValue;

    private float thumbWidth;
    private float thumbHeight;
    private float thumbHalfWidth;
    private float thumbHalfHeight;
    private float lineHeight;
    /**
     * Inset of the track on each side; normalizeX and valueToScreen map over the width minus twice
     * this value.
     */
    private float horizontalPadding;

    private boolean notifyWhileMoving = true;
    private boolean showThumbString = false;

    /**
     * touching covers a gesture from ACTION_DOWN to ACTION_UP; dragging marks when moves should
     * change the value.
     */
    private boolean touching;
    private boolean dragging;
    /**
     * Distance in pixels that a move must exceed, while not dragging, before dragging starts.
     */
    private int touchSlop;
    private float lastTouchX;

    private static final int INVALID_POINTER_ID = 255;
    /**
     * Id of the pointer whose x drives the value; other pointers are ignored unless they become
     * active.
     */
    private int activePointerId = INVALID_POINTER_ID;
    private TextPaint thumbStringPaint;
    private float thumbStringWidth;
    private String thumbString;
    private Path thumbStringPath;

    private SeekBarListener listener;
    /**
     * Height used when the parent measures with AT_MOST, read from a dimension resource.
     */
    private int wrapHeight;
    
    private boolean roundedTrack = false;

    public CustomStartPointSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Missing thumb attributes fall back to packaged drawables, so thumb is non-null after
     * construction. The TypedArray is recycled only after every attribute has been read.
     */
    public CustomStartPointSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.StartPointSeekBar, defStyleAttr, 0);
        Drawable thumb = a.getDrawable(R.styleable.StartPointSeekBar_thumbDrawable);
        this.thumb = (thumb != null) ? thumb : getResources().getDrawable(R.drawable.thumb_zoom);
        Drawable thumbPressed = a.getDrawable(R.styleable.StartPointSeekBar_thumbPressedDrawable);
        thumbPressed = (thumbPressed != null) ? thumbPressed : getResources().getDrawable(R.drawable.thumb_zoom_sel);

        minValue = a.getFloat(R.styleable.StartPointSeekBar_minValue, -100f);
        maxValue = a.getFloat(R.styleable.StartPointSeekBar_maxValue, 100f);

        trackColor = a.getColor(R.styleable.StartPointSeekBar_defaultBackgroundColor, defaultBackgroundColor);
        rangeColor = a.getColor(R.styleable.StartPointSeekBar_defaultBackgroundRangeColor, defaultRangeColor);

        a.recycle();

        // Thumb sizes are cached here and refreshed only by setThumb.
        thumbWidth = this.thumb.getIntrinsicWidth();
        thumbHeight = this.thumb.getIntrinsicHeight();
        thumbHalfWidth = 0.5f * thumbWidth;
        thumbHalfHeight = 0.5f * this.thumb.getIntrinsicHeight();
        // The track is 1dp thick until setLineHeight changes it.
        lineHeight = DisplayHelper.getInstance(getContext()).convertDpIntToPx(1);
        horizontalPadding = thumbHalfWidth; // left equals right

        // make the seek bar focusable
        setFocusable(true);
        setFocusableInTouchMode(true);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        thumbStringPaint = new TextPaint();
        thumbStringPaint.setTextSize(DisplayHelper.getInstance(getContext()).convertDpIntToPx(8));
        thumbStringPaint.setTypeface(FontLoader.getRegular(getContext()));
        thumbStringPaint.setColor(Color.parseColor("#454545"));

        thumbStringPath = new Path();

        wrapHeight = (int) DisplayHelper.getInstance(getContext()).convertDimenToPx(R.dimen.start_point_seekbar_wrap_height);
    }

    /**
     * Stops a scrolling parent from taking over the gesture once this bar has claimed it.
     */
    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Makes room for the label drawn at the top by adding the label text size to the thumb height.
     * The view must already have layout params, since params is used without a null check.
     */
    private void updateLayoutHeight() {
        if (thumbStringPaint == null) return;
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = (int) (thumbHeight + thumbStringPaint.getTextSize());
        setLayoutParams(params);
    }

    /**
     * Lays the label along a horizontal path as wide as its measured text, centred on the thumb x,
     * with the baseline at y equal to the text size. For example, a 30 px label at x 100 with 12
     * px text runs from 85 to 115 on the line y 12.
     */
    private void drawThumbString(float screenCoord, Canvas canvas) {
        if (thumbStringPath == null || thumbStringPaint == null) return;
        thumbStringPath.reset();
        thumbStringPath.moveTo(screenCoord - thumbStringWidth / 2, thumbStringPaint.getTextSize());
        thumbStringPath.lineTo(screenCoord + thumbStringWidth / 2, thumbStringPaint.getTextSize());

        float hOffset = 0;
        float vOffset = 0;

        canvas.drawTextOnPath(thumbString, thumbStringPath, hOffset, vOffset, thumbStringPaint);
    }

    /**
     * Runs on ACTION_POINTER_UP. If the lifting pointer is the active one, control passes to index
     * 1 when index 0 lifts, otherwise to index 0, and lastTouchX restarts from that pointer's x.
     */
    private void updateActivePointer(MotionEvent event) {
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        if (event.getPointerId(pointerIndex) == activePointerId) {
            final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
            lastTouchX = event.getX(newPointerIndex);
            activePointerId = event.getPointerId(newPointerIndex);
        }
    }

    /**
     * Returns 0 when the view is no wider than both insets, so the divisor is never zero or
     * negative; otherwise the result is clamped to 0..1. For example, with width 340 and inset 20,
     * x 180 gives 160 / 300 ≈ 0.533, and x 5 clamps to 0.
     */
    private double normalizeX(float screenX) {
        float screenWidth = getWidth();
        if (screenWidth <= horizontalPadding * 2) {
            return 0f;
        }

        return Math.min(1f, Math.max(0f,
                (screenX - horizontalPadding) / (screenWidth - 2 * horizontalPadding)));
    }

    /**
     * Uses only the active pointer's x, so a second finger does not move the thumb until it
     * becomes active.
     */
    private void updateValueFromEvent(MotionEvent ev) {
        int pointerIndex;
        pointerIndex = ev.findPointerIndex(activePointerId);
        float x = ev.getX(pointerIndex);
        setNormalizedValue(normalizeX(x));
    }

    /**
     * Centres the thumb horizontally on position and vertically on the middle of the view.
     */
    protected void drawThumb(float position, Canvas canvas) {
        if (thumb == null) return;
        thumb.setBounds((int) (position - thumbHalfWidth), (int) (0.5f * getHeight() - thumbHalfHeight),
                (int) (position + thumbHalfWidth), (int) (0.5f * getHeight() + thumbHalfHeight));
        thumb.draw(canvas);
    }

    /**
     * Inverse of normalizeX, without clamping: with width 340 and inset 20, 0.5 maps to 20 + 0.5 ×
     * 300 = 170.
     */
    protected float valueToScreen(double normalized) {
        return (float) (horizontalPadding + normalized * (getWidth() - 2 * horizontalPadding));
    }

    /**
     * Linear map from fraction to value: with -100..100, 0.25 gives -100 + 0.25 × 200 = -50.
     */
    protected double normalizedToValue(double normalized) {
        return minValue + normalized * (maxValue - minValue);
    }

    /**
     * Computed as |max| + |min|, which matches the span when min ≤ 0 ≤ max; -100..100 gives 200.
     */
    public int getMax() {
        return (int) (Math.abs(maxValue) + Math.abs(minValue));
    }

    protected double getNormalizedThumbValue() {
        return normalizedValue;
    }

    /**
     * The cast truncates toward zero, so -49.7 is reported as -49.
     */
    public int getProgress() {
        return (int) normalizedToValue(normalizedValue);
    }

    public Drawable getThumb() {
        return thumb;
    }

    void startDragging() {
        dragging = true;
    }

    void stopDragging() {
        dragging = false;
    }

    /**
     * Unlike touch input, an out-of-range value throws instead of being clamped: with -100..100,
     * 150 normalizes to 1.25. When min equals max, every value normalizes to 0 and is accepted.
     * The listener is told only when updateSeekBar is true.
     */
    public void setValueAndNotify(double value, boolean updateSeekBar) {
        double normalizedValue = valueToNormalized(value);
        // The normalized result must lie within 0..1.
        if (normalizedValue > 1 || normalizedValue < 0) {
            throw new IllegalArgumentException("Value should be in the middle of max and min value");
        }
        this.normalizedValue = normalizedValue;

        invalidate();

        if (updateSeekBar && listener != null) {
            listener.onProgressChanged(this,
                    normalizedToValue(this.normalizedValue));
        }
    }

    /**
     * For example, 50 in -100..100 gives 150 / 200 = 0.75.
     */
    protected double valueToNormalized(double value) {
        if (0.0f == maxValue - minValue) { // prevent division by zero, simply return 0.
            return 0f;
        }
        return (value - minValue) / (maxValue - minValue);
    }

    /**
     * The track spans the inset width, lineHeight tall and centred vertically. The same RectF is
     * then reused for the range, with left and right ordered so the thumb can sit on either side
     * of zero. For example, with -100..100 zero sits at 0.5, and a thumb at 0.25 highlights 0.25
     * to 0.5. A new RectF is allocated on every draw, and rounded corners use a fixed 20 px
     * radius.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        RectF rect = new RectF(horizontalPadding, (getHeight() - lineHeight) * 0.5f, getWidth() - horizontalPadding, (getHeight() + lineHeight) * 0.5f);
        paint.setColor(trackColor);

        if (roundedTrack) {
        	canvas.drawRoundRect(rect, 20, 20, paint);
        } else {
        	canvas.drawRect(rect, paint);
        }

        if (valueToScreen(valueToNormalized(0)) < valueToScreen(normalizedValue)) {
            rect.left = valueToScreen(valueToNormalized(0));
            rect.right = valueToScreen(normalizedValue);
        } else {
            rect.right = valueToScreen(valueToNormalized(0));
            rect.left = valueToScreen(normalizedValue);
        }

        paint.setColor(rangeColor);
        
        if (roundedTrack) {
        	canvas.drawRoundRect(rect, 20, 20, paint);
        } else {
        	canvas.drawRect(rect, paint);
        }
        
        float thumbPosX = valueToScreen(normalizedValue);
        drawThumb(thumbPosX, canvas);

        if (showThumbString) {
            drawThumbString(thumbPosX, canvas);
        }
    }

    /**
     * Width is 200 px when unspecified, otherwise the spec size. Height is wrapHeight under
     * AT_MOST and the spec size in every other mode.
     */
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }

        setMeasuredDimension(width, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? wrapHeight : height);
    }

    /**
     * A disabled view returns false and ignores the gesture; otherwise every event is consumed by
     * returning true.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled())
            return false;

        int pointerIndex;

        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // Remember where the motion event started
                pointerIndex = ev.getPointerCount() - 1;
                activePointerId = ev.getPointerId(pointerIndex);
                lastTouchX = ev.getX(ev.findPointerIndex(activePointerId));
                touching = true;

                setPressed(true);
                invalidate();
                startDragging();
                updateValueFromEvent(ev);

                disallowParentIntercept();

                if (listener != null) {
                    listener.onProgressChanged(this, normalizedToValue(normalizedValue));
                    listener.onStartTrackingTouch(this);
                }

                break;
            case MotionEvent.ACTION_MOVE:

                // Moves matter only while touching. When not dragging, the value stays put until
                // the pointer has moved more than touchSlop from lastTouchX.
                if (touching) {
                    if (dragging) {
                        updateValueFromEvent(ev);
                    } else {
                        pointerIndex = ev.findPointerIndex(activePointerId);
                        final float x = ev.getX(pointerIndex);
                        if (Math.abs(x - lastTouchX) > touchSlop) {
                            setPressed(true);
                            invalidate();

                            startDragging();
                            updateValueFromEvent(ev);

                            disallowParentIntercept();
                        }
                    }
                    // Each handled move reports the current value, even if it did not change.
                    if (notifyWhileMoving && listener != null) {
                        listener.onProgressChanged(this,
                                normalizedToValue(normalizedValue));
                    }
                }

                break;
            // A release without dragging still moves the thumb to the release point. Progress is
            // reported before onStopTrackingTouch.
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    updateValueFromEvent(ev);
                    stopDragging();
                    setPressed(false);

                } else {
                    startDragging();
                    updateValueFromEvent(ev);
                    stopDragging();
                }
                touching = false;

                invalidate();
                if (listener != null) {
                    listener.onProgressChanged(this, normalizedToValue(normalizedValue));
                    listener.onStopTrackingTouch(this);
                }

                break;
            // The newest finger takes over as the active pointer.
            case MotionEvent.ACTION_POINTER_DOWN:
                final int index = ev.getPointerCount() - 1;
                lastTouchX = ev.getX(index);
                activePointerId = ev.getPointerId(index);
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                updateActivePointer(ev);
                invalidate();
                break;
            // Cancel leaves the value where it is and sends only onStopTrackingTouch, with no
            // final progress call.
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    stopDragging();
                    setPressed(false);
                }
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                invalidate();
                break;
        }
        return true;
    }

    public void setFontSize(int fontSize) {
        thumbStringPaint.setTextSize(fontSize);
    }

    /**
     * Replaces the thumb-derived inset until the next setThumb, and requests no redraw.
     */
    public void setLRPadding(int leftRightPadding) {
        horizontalPadding = leftRightPadding;
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
        invalidate();
    }

    /**
     * Only the lower bound is clamped here; the touch path passes values from normalizeX, which
     * already lie within 0..1.
     */
    protected void setNormalizedValue(double normalizedValue) {
        this.normalizedValue = Math.max(0, normalizedValue);
        invalidate();
    }

    public void setOnSeekBarChangeListener(SeekBarListener listener) {
        this.listener = listener;
    }

    public void setRangeColor(int rangeColor) {
        this.rangeColor = rangeColor;
    }

    /**
     * Recomputes the cached sizes and resets the inset to half the new width, discarding any
     * setLRPadding value, then resizes the layout.
     */
    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
        this.thumbWidth = thumb.getIntrinsicWidth();
        this.thumbHeight = this.thumb.getIntrinsicHeight();
        this.thumbHalfWidth = 0.5f * this.thumbWidth;
        this.thumbHalfHeight = 0.5f * this.thumb.getIntrinsicHeight();
        this.horizontalPadding = this.thumbHalfWidth;
        updateLayoutHeight();
    }

    /**
     * Turns the label on for all later draws. The width is measured now with the current paint, so
     * a later setFontSize or setTypeface leaves it unchanged.
     */
    public void setThumbString(String thumbString) {
        if (thumbStringPaint != null) {
            showThumbString = true;
            this.thumbString = thumbString;
            thumbStringWidth = thumbStringPaint.measureText(thumbString);
        }
    }

    public void setThumbStringColor(int color) {
        thumbStringPaint.setColor(color);
    }

    /**
     * Colour changes here and in setRangeColor appear at the next redraw; neither requests one.
     */
    public void setTrackColor(int trackColor) {
        this.trackColor = trackColor;
    }
    
    public void setTrackRoundedRectUse(boolean useRoundedRect) {
        this.roundedTrack = useRoundedRect;
        
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        thumbStringPaint.setTypeface(typeface);
    }

    /**
     * Applies the same range check as setValueAndNotify but never notifies the listener.
     */
    public void setValue(double value) {
        setValueAndNotify(value, false);
    }
}
