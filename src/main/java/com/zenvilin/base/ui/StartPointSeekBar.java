package com.zenvilin.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.content.res.ResourcesCompat;

import com.zenvilin.base.R;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.util.FontLoader;

/**
 * Area which you could use it like a SeekBar.
 */

public class StartPointSeekBar extends View {
    // Default max value of seek bar.
    private static final float DEFAULT_MAX_VALUE = 100;
    // Default min value of seek bar.
    private static final float DEFAULT_MIN_VALUE = -100;

    // Default painter.
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Default range color.
    protected static final int DEFAULT_RANGE_COLOR = Color.parseColor("#77cdc9");
    // Default background color.
    protected static final int DEFAULT_BACKGROUND_COLOR = Color.parseColor("#ffffff");
    // Default beauty zoom style range color
    private static final int BEAUTY_RANGE_COLOR = Color.parseColor("#f7a8a8");
    // Default Beauty zoom style background color
    private static final int BEAUTY_BACKGROUND_COLOR = Color.parseColor("#ffffff");


    // Default thumb image.
    private Bitmap thumbImage;
    // Default touch thumb image.
    private Bitmap thumbPressedImage;

    // Default thumb image width.
    private final float thumbWidth;
    // Default half thumb image width.
    private final float thumbHalfWidth;
    // Default half thumb image height.
    private final float thumbHalfHeight;

    // Absolute min value of seek bar.
    private double absoluteMinValue;
    // Absolute max value of seek bar.
    private double absoluteMaxValue;
    // Normalized thumb position.
    private double normalizedThumbValue = 0;

    // The x coordinate of the last pointer down.
    private float mDownMotionX;
    // The touch slop value.
    private int scaledTouchSlop;
    // The pointer to touch this view.
    private int mActivePointerId = INVALID_POINTER_ID;
    // A flag to indicate the thumb is touch.
    private boolean isThumbPressed;
    // The dragging notify listener.
    protected OnSeekBarChangeListener listener;
    // A flag to indicate whether to notify the listener while dragging.
    private boolean notifyWhileDragging = true;
    // A flag to indicate the view is dragging.
    private boolean isDragging;

    // The padding value.
    private float padding;
    // The default background color.
    private int defaultBackgroundColor;
    // The default range color.
    private int defaultRangeColor;
    // The height of the track line.
    private float lineHeight;

    // The thumb drawable.
    private Drawable mThumb;
    // The text drawn on the thumb.
    private String mInputString;
    // The show thumb text
    private boolean mIsShowThumbText = false;
    // The text paint
    private TextPaint mTextPaint;
    // The height of view when set wrap_content
    private int WRAP_CONTENT_HEIGHT;
    /**
     * The pointer-index mask and shift pull the index of the lifted pointer out of getAction() in
     * onSecondaryPointerUp.
     */
    public static final int INVALID_POINTER_ID = 255;
    public static final int ACTION_POINTER_UP = 0x6;
    public static final int ACTION_POINTER_INDEX_MASK = 0xff00;
    public static final int ACTION_POINTER_INDEX_SHIFT = 8;

    public StartPointSeekBar(Context context) {
        this(context, null);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * {@inheritDoc}
     */
    public StartPointSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // attrs may be null; the fallbacks below then apply.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StartPointSeekBar, defStyle, 0);
        Drawable thumbDrawable = a.getDrawable(R.styleable.StartPointSeekBar_thumbDrawable);
        Drawable thumbPressedDrawable = a.getDrawable(R.styleable.StartPointSeekBar_thumbPressedDrawable);
        if (thumbDrawable == null)
            thumbDrawable = getResources().getDrawable(R.drawable.thumb_zoom);
        if (thumbPressedDrawable == null)
            thumbPressedDrawable = getResources().getDrawable(R.drawable.thumb_zoom_sel);
        // Both thumbs must be BitmapDrawables, otherwise this cast throws ClassCastException. The
        // same holds in isBeauty and setThumb.
        thumbImage = ((BitmapDrawable) thumbDrawable).getBitmap();
        thumbPressedImage = ((BitmapDrawable) thumbPressedDrawable).getBitmap();

        // Without attributes the range is -100 to 100.
        absoluteMinValue = a.getFloat(R.styleable.StartPointSeekBar_minValue, DEFAULT_MIN_VALUE);
        absoluteMaxValue = a.getFloat(R.styleable.StartPointSeekBar_maxValue, DEFAULT_MAX_VALUE);

        defaultBackgroundColor = a.getColor(R.styleable.StartPointSeekBar_defaultBackgroundColor, DEFAULT_BACKGROUND_COLOR);
        defaultRangeColor = a.getColor(R.styleable.StartPointSeekBar_defaultBackgroundRangeColor, DEFAULT_RANGE_COLOR);
        lineHeight = DisplayHelper.getInstance(getContext()).convertDpIntToPx(1);
        a.recycle();

        // These sizes come from the constructor's thumb image and are final. A thumb swapped in
        // later is still placed and hit-tested with the first image's size.
        thumbWidth = thumbImage.getWidth();
        thumbHalfWidth = 0.5f * thumbWidth;
        thumbHalfHeight = 0.5f * thumbImage.getHeight();

        // With the padding at half the thumb width, the thumb stays inside the view at both ends.
        // For example, a 40 px thumb gives 20 px of padding.
        padding = thumbHalfWidth; // default padding value is half the width of thumb image

        setFocusable(true);
        setFocusableInTouchMode(true);
        scaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        mTextPaint = new TextPaint();
        mTextPaint.setTextSize(DisplayHelper.getInstance(getContext()).convertDpIntToPx(12));
        mTextPaint.setTypeface(FontLoader.getRegular(getContext()));
        mTextPaint.setColor(Color.parseColor("#454545"));
        // Used as the measured height whenever the height spec is AT_MOST.
        WRAP_CONTENT_HEIGHT = (int) DisplayHelper.getInstance(getContext()).convertDimenToPx(R.dimen.start_point_seekbar_wrap_height);
    }

    /**
     * Show Beauty zoom theme
     *
     * @param isBeauty boolean
     */
    public void isBeauty(final boolean isBeauty) {
        // This swaps images and colors without invalidating, so the change shows on the next draw.
        if (isBeauty) {
            thumbImage = ((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.thumb_zoom_beauty, null)).getBitmap();
            thumbPressedImage = ((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.thumb_zoom_beauty_sel, null)).getBitmap();
            defaultBackgroundColor = BEAUTY_BACKGROUND_COLOR;
            defaultRangeColor = BEAUTY_RANGE_COLOR;
        } else {
            thumbImage = ((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.thumb_zoom, null)).getBitmap();
            thumbPressedImage = ((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.thumb_zoom_sel, null)).getBitmap();
            defaultBackgroundColor = DEFAULT_BACKGROUND_COLOR;
            defaultRangeColor = DEFAULT_RANGE_COLOR;
        }
    }

    /**
     * Set left and right padding.
     *
     * @param padding Padding value
     */
    public void setLRPadding(final int padding) {
        // The value is taken in pixels as given. Anything below half the thumb width lets the
        // thumb reach past the view edges.
        this.padding = padding;
    }

    /**
     * Set line height.
     *
     * @param lineHeight lineHeight.
     */
    public void setLineHeight(final int lineHeight) {
        // The argument is in dp and is converted to pixels here.
        this.lineHeight = DisplayHelper.getInstance(getContext()).convertDpIntToPx(lineHeight);
    }

    /**
     * Set thumb image resource.
     *
     * @param thumbImage        The image resource.
     * @param thumbPressedImage The press image resource.
     */
    public void setThumb(final Drawable thumbImage, final Drawable thumbPressedImage) {
        this.thumbImage = ((BitmapDrawable) thumbImage).getBitmap();
        this.thumbPressedImage = ((BitmapDrawable) thumbPressedImage).getBitmap();
    }

    /**
     * Set default background color of view.
     *
     * @param color The color.
     */
    public void setDefaultBackgroundColor(final int color) {
        defaultBackgroundColor = color;
    }

    /**
     * Set default range color of view.
     *
     * @param color The color.
     */
    public void setDefaultRangeColor(final int color) {
        defaultRangeColor = color;
    }

    /**
     * Set absolute min/max value of view.
     *
     * @param minValue The min value.
     * @param maxValue The max value.
     */
    public void setAbsoluteMinMaxValue(final double minValue, final double maxValue) {
        absoluteMinValue = minValue;
        absoluteMaxValue = maxValue;
    }

    /**
     * Set default thumb drawable of view.
     *
     * @param thumb The thumb drawable.
     */
    public void setThumb(final Drawable thumb) {
        // Only stored for getThumb. Drawing always uses the thumb bitmaps.
        mThumb = thumb;
    }

    /**
     * Set string in chart thumb.
     *
     * @param id The text to show.
     */
    public void setThumbString(final String id) {
        mIsShowThumbText = true;
        mInputString = id;
    }

    /**
     * Set string text info in chart thumb.
     *
     * @param id    The typeface.
     * @param size  The text size.
     * @param color The text color.
     */
    public void setTextInfo(final Typeface id, final float size, final int color) {
        if (mTextPaint != null) {
            if (id != null)
                mTextPaint.setTypeface(id);
            // -1 means "keep the current value". -1 is also the int of opaque white, so white
            // cannot be set through this method.
            if (size != -1)
                mTextPaint.setTextSize(size);
            if (color != -1)
                mTextPaint.setColor(color);
        }
    }

    /**
     * The drag listener interface class.
     */
    public interface OnSeekBarChangeListener {
        /**
         * When progress is changed.
         *
         * @param value The value.
         */
        void onProgressChanged(StartPointSeekBar bar, double value);

        /**
         * When recognize the start touch action.
         */
        void onStartTracking(StartPointSeekBar seekBar);

        /**
         * When recognize the end touch action.
         */
        void onStopTracking(StartPointSeekBar seekBar);
    }

    /**
     * Set {@link OnSeekBarChangeListener} to this area.
     *
     * @param lis The OnSeekBarChangeListener.
     */
    public void setOnSeekBarChangeListener(final OnSeekBarChangeListener lis) {
        listener = lis;
    }

    /**
     * Get currently value after calculate.
     *
     * @return The value.
     */
    protected double getNormalizedThumbValue() {
        return normalizedThumbValue;
    }

    /**
     * Get progress of this area.
     *
     * @return The progress.
     */
    public int getProgress() {
        // The cast truncates toward zero, so -3.7 becomes -3.
        return (int) normalizedToValue(normalizedThumbValue);
    }

    /**
     * Get max value of view.
     *
     * @return The max value.
     */
    public int getMax() {
        // This is the sum of the absolute bounds: 200 for -100 to 100. It equals max minus min
        // only when min is at most 0 and max is at least 0.
        return (int) (Math.abs(absoluteMaxValue) + Math.abs(absoluteMinValue));
    }

    /**
     * Get thumb drawable.
     *
     * @return The thumb drawable.
     */
    public Drawable getThumb() {
        return mThumb;
    }

    /**
     * Get absolute max value of view.
     *
     * @return The max value.
     */
    public double getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    /**
     * Get absolute min value of view.
     *
     * @return The min value.
     */
    public double getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    /**
     * Check whether the touch x coordinate hits the current thumb.
     *
     * @param touchX The touch x coordinate.
     * @return A boolean value.
     */
    private boolean evalPressedThumb(final float touchX) {
        return isInThumbRange(touchX, normalizedThumbValue);
    }

    /**
     * Check whether the x coordinate lies within the thumb at the given normalized position.
     *
     * @param x                    The x coordinate.
     * @param normalizedThumbValue The normalized thumb position.
     * @return A boolean value.
     */
    private boolean isInThumbRange(final float x, final double normalizedThumbValue) {
        return Math.abs(x - normalizedToScreen(normalizedThumbValue)) <= thumbHalfWidth;
    }

    /**
     * Set value to this area.
     *
     * @param value The value.
     */
    public void setValue(double value) {
        setValue(value, false);
    }

    /**
     * Set value to this area.
     *
     * @param value  The value.
     * @param notify If need to notify listener.
     */
    public void setValue(double value, boolean notify) {
        value = valueToNormalized(value);
        if (value > 1 || value < 0)
            throw new IllegalArgumentException("Value should be in the middle of max and min value");

        normalizedThumbValue = value;
        invalidate();
        // The listener receives the value in the min-max range, not the normalized one.
        if (notify && listener != null) {
            listener.onProgressChanged(this, normalizedToValue(normalizedThumbValue));
        }
    }

    /**
     * Set normalized value to this area.
     *
     * @param value The normalized value.
     */
    protected void setNormalizedValue(double value) {
        // Clamped only from below here; screenToNormalized already keeps touch input at 1 or less.
        normalizedThumbValue = Math.max(0, value);
        invalidate();
    }

    /**
     * Convert touch location value to the raw.
     *
     * @param screenCoord The touch location value.
     * @return The raw value.
     */
    private double screenToNormalized(final float screenCoord) {
        int width = getWidth();
        // A view no wider than both paddings maps every touch to the start.
        if (width <= 2 * padding) {
            // prevent dividing by zero, don't do anything
            return 0d;
        } else {
            // Example: width 240 and padding 20 put x = 130 at (130 - 20) / 200 = 0.55. The result
            // is clamped to 0..1.
            double result = (screenCoord - padding) / (width - 2 * padding);
            return Math.min(1d, Math.max(0d, result));
        }
    }

    /**
     * Convert touch location value to the normal.
     *
     * @param normalized The touch location value.
     * @return The normal value.
     */
    protected float normalizedToScreen(final double normalized) {
        // 0 maps to padding and 1 maps to width minus padding.
        return (float) (padding + normalized * (getWidth() - 2 * padding));
    }

    /**
     * Converts a normalized value to a Double value in the min-max range.
     *
     * @param normalized The normalized.
     * @return Double value.
     */
    protected double normalizedToValue(double normalized) {
        // Example: with -100 to 100, 0.55 maps to -100 + 0.55 * 200 = 10.
        return absoluteMinValue + normalized * (absoluteMaxValue - absoluteMinValue);
    }

    /**
     * Converts a Double value in the min-max range to a normalized value.
     *
     * @param value The normalized.
     * @return Normalized double value.
     */
    protected double valueToNormalized(double value) {
        // Equal bounds return 0 instead of dividing by zero.
        if (0.0 == absoluteMaxValue - absoluteMinValue) {
            return 0;
        }
        return (value - absoluteMinValue) / (absoluteMaxValue - absoluteMinValue);
    }

    /**
     * This is called when the user touches this view and then drags.
     *
     * @param event The event that the user touch.
     */
    private void trackTouchEvent(final MotionEvent event) {
        // Reads the tracked pointer's x, not necessarily index 0.
        final int pointerIndex = event.findPointerIndex(mActivePointerId);
        final float x = event.getX(pointerIndex);

        setNormalizedValue(screenToNormalized(x));
    }

    /**
     * Draws the seek bar.
     *
     * @param screenCoord The coord to draw the thumb.
     * @param pressed     The flag value to indicate whether touch the point.
     * @param canvas      The canvas to draw.
     */
    protected void drawThumb(float screenCoord, boolean pressed, Canvas canvas) {
        // The thumb bitmap is centered on screenCoord horizontally and on the view's middle
        // vertically.
        canvas.drawBitmap(pressed ? thumbPressedImage : thumbImage, screenCoord - thumbHalfWidth,
                0.5f * getHeight() - thumbHalfHeight, paint);
        if (mIsShowThumbText) {
            // The baseline sits 0.1 of the view height above the thumb's top edge. For example,
            // with height 100 and a 40 px thumb, the thumb top is at 30 and the baseline at 20.
            canvas.drawText(mInputString, screenCoord - thumbHalfWidth,
                    0.4f * getHeight() - thumbHalfHeight, mTextPaint);
        }
    }

    /**
     * Ask the parent not to intercept touch events.
     */
    private void attemptClaimDrag() {
        if (getParent() != null) {
            // Keeps a scrolling parent from taking over the gesture mid-drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * When dragging state changed, call this.
     */
    void onStartTrackingTouch() {
        isDragging = true;
    }

    /**
     * When the dragging is stop, call this.
     */
    void onStopTrackingTouch() {
        isDragging = false;
    }

    /**
     * Draw the seek bar and the range.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The track is lineHeight tall, centered vertically, and runs between the two paddings.
        final RectF rect = new RectF(padding, (getHeight() - lineHeight) * 0.5f, getWidth() - padding,
                (getHeight() + lineHeight) * 0.5f);

        paint.setColor(defaultBackgroundColor);
        canvas.drawRect(rect, paint);

        // The highlight spans from the position of value 0 to the thumb, on whichever side the
        // thumb is. If 0 lies outside the range, that end falls outside the track.
        if (normalizedToScreen(valueToNormalized(0)) < normalizedToScreen(normalizedThumbValue)) {
            rect.left = normalizedToScreen(valueToNormalized(0));
            rect.right = normalizedToScreen(normalizedThumbValue);
        } else {
            rect.right = normalizedToScreen(valueToNormalized(0));
            rect.left = normalizedToScreen(normalizedThumbValue);
        }
        paint.setColor(defaultRangeColor);
        canvas.drawRect(rect, paint);

        drawThumb(normalizedToScreen(normalizedThumbValue), isThumbPressed, canvas);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // Unconstrained width falls back to 200 px.
            width = 200;
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        final int size = MeasureSpec.getSize(heightMeasureSpec);
        final int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = size;
        } else {
            height = Math.min(size, MeasureSpec.getSize(heightMeasureSpec));
        }

        // wrap_content (AT_MOST) ignores the offered size and uses WRAP_CONTENT_HEIGHT.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            setMeasuredDimension(width, WRAP_CONTENT_HEIGHT);
        } else {
            setMeasuredDimension(width, height);
        }
    }

    /**
     * Handle touch event for this function.
     *
     * @param event The touch event.
     * @return A boolean value.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Returning false leaves events unconsumed while disabled.
        if (!isEnabled()) {
            return false;
        }

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A down event carries one pointer; its id becomes the tracked one.
                final int pointerIndex = event.getPointerCount() - 1;
                mDownMotionX = event.getX(event.findPointerIndex(mActivePointerId = event.getPointerId(pointerIndex)));

                // The thumb jumps to the touch point on down, wherever on the bar the touch lands.
                isThumbPressed = true;
                setPressed(true);
                invalidate();
                onStartTrackingTouch();
                trackTouchEvent(event);
                attemptClaimDrag();
                // Progress is reported before onStartTracking.
                if (listener != null) {
                    listener.onProgressChanged(this, normalizedToValue(normalizedThumbValue));
                    listener.onStartTracking(this);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (isThumbPressed) {
                    if (isDragging) {
                        trackTouchEvent(event);
                    } else {
                        final float x = event.getX(event.findPointerIndex(mActivePointerId));
                        if (Math.abs(x - mDownMotionX) > scaledTouchSlop) {
                            setPressed(true);
                            invalidate();
                            onStartTrackingTouch();
                            trackTouchEvent(event);
                            attemptClaimDrag();
                        }
                    }
                    // Reported on every move while pressed, even when the position has not
                    // changed.
                    if (notifyWhileDragging && listener != null)
                        listener.onProgressChanged(this, normalizedToValue(normalizedThumbValue));
                }
                break;
            case MotionEvent.ACTION_UP:
                // The final position is tracked before the listener gets the last progress and
                // onStopTracking.
                if (isDragging) {
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                    setPressed(false);
                } else {
                    onStartTrackingTouch();
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                }
                isThumbPressed = false;
                invalidate();
                if (listener != null) {
                    listener.onProgressChanged(this, normalizedToValue(normalizedThumbValue));
                    listener.onStopTracking(this);
                }
                break;
            // The pointer at the last index becomes the tracked one, and its x is the new down
            // position.
            case MotionEvent.ACTION_POINTER_DOWN:
                final int index = event.getPointerCount() - 1;
                mDownMotionX = event.getX(index);
                mActivePointerId = event.getPointerId(index);
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(event);
                invalidate();
                break;
            // Cancel reports onStopTracking without a final onProgressChanged.
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    onStopTrackingTouch();
                    setPressed(false);
                }
                if (listener != null) {
                    listener.onStopTracking(this);
                }
                invalidate();
                break;
        }
        // Every event is consumed while enabled, including unhandled actions.
        return true;
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        // Example: an action of 0x0106 is a pointer-up for index 1.
        final int pointerIndex = (ev.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;

        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) {
            // When the tracked pointer lifts, tracking moves to the other of the first two
            // pointers.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mDownMotionX = ev.getX(newPointerIndex);
            mActivePointerId = ev.getPointerId(newPointerIndex);
        }
    }
}
