/*
 * thumbPosition, running from 0 to 1, drives the drawing: its half point picks the checked or
 * unchecked drawables, and it places the thumb's left edge at thumbPosition*(w-h). setChecked
 * animates it over 150 ms when the state changes on a laid-out view; setCheckedNotAnimation and
 * the other cases move it at once. Without drawables, onDraw falls back to a rounded track and a
 * white circle.
 */
package com.zenvilin.album.camera.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

/**
 * A two-state switch drawn as a track with a thumb that slides to the right when checked. The
 * drawables come from setDrawableResIds; until then the track and thumb are plain shapes.
 */
public class SwitchButton extends CompoundButton {
    private Drawable checkedTrack, checkedThumb, uncheckedThumb, uncheckedTrack;
    private Paint paint;
    /** 0 with the thumb at the left (unchecked), 1 at the right (checked). */
    private float thumbPosition;
    private ValueAnimator animator;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Matches the state set during construction, since setChecked returned early then.
        thumbPosition = isChecked() ? 1f : 0f;
    }

    public void setDrawableResIds(int checkedTrackId, int checkedThumbId, int uncheckedThumbId,
                                  int uncheckedTrackId) {
        checkedTrack = ContextCompat.getDrawable(getContext(), checkedTrackId);
        checkedThumb = ContextCompat.getDrawable(getContext(), checkedThumbId);
        uncheckedThumb = ContextCompat.getDrawable(getContext(), uncheckedThumbId);
        uncheckedTrack = ContextCompat.getDrawable(getContext(), uncheckedTrackId);
        invalidate();
    }

    /** Sets the state with the thumb placed at once. */
    public void setCheckedNotAnimation(boolean checked) {
        super.setChecked(checked);
        // Cancels a running slide so it cannot overwrite the new position.
        if (animator != null) animator.cancel();
        thumbPosition = checked ? 1f : 0f;
        invalidate();
    }

    @Override
    public void setChecked(boolean checked) {
        // Taken before super.setChecked, which changes isChecked.
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        // CompoundButton's constructor calls this before the fields exist.
        if (paint == null) return;
        if (animator != null) animator.cancel();
        float target = checked ? 1f : 0f;
        // An unchanged state or an unlaid view has nothing to animate, so the thumb jumps.
        if (!changed || !isLaidOut()) {
            thumbPosition = target;
            invalidate();
            return;
        }
        // Starts from the current position, so a reversal mid-slide continues from where the thumb
        // is.
        animator = ValueAnimator.ofFloat(thumbPosition, target).setDuration(150);
        animator.addUpdateListener(a -> {
            thumbPosition = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float dp = getResources().getDisplayMetrics().density;
        // Default 48x28 dp; resolveSize lets an exact size from the parent override it, or a
        // smaller limit cut it down.
        setMeasuredDimension(resolveSize((int) (48 * dp), widthMeasureSpec),
                resolveSize((int) (28 * dp), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // The drawables switch halfway through the slide, not at its end.
        boolean on = thumbPosition >= 0.5f;
        Drawable track = on ? checkedTrack : uncheckedTrack;
        if (track != null) {
            track.setBounds(0, 0, w, h);
            track.draw(canvas);
        } else {
            paint.setColor(on ? 0xFF77CDC9 : 0xFFBDBDBD);
            canvas.drawRoundRect(0, 0, w, h, h / 2f, h / 2f, paint);
        }
        // The thumb is a square of side h sliding over w-h, e.g. w 144 and h 84 move its left edge
        // from 0 to 60.
        float left = thumbPosition * (w - h);
        Drawable thumb = on ? checkedThumb : uncheckedThumb;
        if (thumb != null) {
            thumb.setBounds((int) left, 0, (int) left + h, h);
            thumb.draw(canvas);
        } else {
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(left + h / 2f, h / 2f, h * 0.4f, paint);
        }
    }
}
