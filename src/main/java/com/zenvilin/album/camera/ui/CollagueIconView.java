/*
 * Shows a collage layout as an icon of outlined cells and acts as a pressable button. setCollague
 * stores the cells and resizes the view's layout width to fit the collage ratio at the given
 * height. onDraw strokes each cell centered in the view. Touches scale the view up while pressed
 * and back down on release, cancel or leaving its bounds. The stored listener is called only when
 * a press is released inside the bounds. setSelect switches the stroke between the selection color
 * at full opacity and faded white.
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
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.zenvilin.album.camera.folder.CollageLayout;

import java.util.ArrayList;

public class CollagueIconView extends AppCompatImageView {

    /**
     * Scale applied while pressed; defaultScale restores the normal size.
     */
    private final float scale;
    private final float defaultScale;
    private Paint rectPaint;
    private int mRealWidth, mRealHeight;

    private ArrayList<RectF> mIRect;

    /**
     * Stroke color used by setSelect(true); changing it does not recolor the paint until setSelect
     * is called again.
     */
    private int mSelColor;

    private int mPadding, mSmallPadding;

    /**
     * The view's own rectangle in local coordinates, refreshed on size change, used to hit-test
     * touches.
     */
    private final Rect bounds = new Rect();

    private OnClickListener mListener;

    /**
     * Measured size, cached on each draw.
     */
    private int width;
    private int height;

    public CollagueIconView(Context context) {
        super(context);

        this.scale = 1.1f;
        this.defaultScale = 1f;

        mIRect = new ArrayList<>();
        mSelColor = 0xffffffff;

        init(context, null);
    }

    public CollagueIconView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.scale = 1.1f;
        this.defaultScale = 1f;

        mIRect = new ArrayList<>();
        mSelColor = 0xFFFFFFFF;

        init(context, attrs);

    }

    public CollagueIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.scale = 1.1f;
        this.defaultScale = 1f;

        mIRect = new ArrayList<>();
        mSelColor = 0xffffffff;

        init(context, attrs);
    }

    private void cancelScale() {
        this.setScaleX(defaultScale);
        this.setScaleY(defaultScale);
    }

    /**
     * On, it adds a soft offset shadow to each stroke and renders the view in a software layer.
     * Off, it clears the shadow and switches to a hardware layer.
     */
    public void enableShadow(boolean b) {
        if (b) {
            if (rectPaint != null)
                rectPaint.setShadowLayer(3.0f, 0, 1.0f, 0x44000000);
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            if (rectPaint != null)
                rectPaint.setShadowLayer(0, 0, 0, 0);
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    public float getDip(float px) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, getResources().getDisplayMetrics());
    }

    private void startScale() {
        this.setScaleX(scale);
        this.setScaleY(scale);
    }

    /**
     * Unlike the collage overlay view, this runs in layout preview too. It sets a 13dp outer
     * padding, a 1dp cell inset and a white 1dp outline stroke.
     */
    public void init(Context context, AttributeSet attrs) {
        mPadding = (int) getDip(13.0f);
        mSmallPadding = (int) getDip(1.0f);
        rectPaint = new Paint();
        rectPaint.setColor(Color.parseColor("#ffffff"));
        rectPaint.setStrokeWidth((int) getDip(1.0f));
        rectPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) return;
        width = getMeasuredWidth();
        height = getMeasuredHeight();

        if (width == 0)
            return;

        // A null list, set when an EMPTY layout is given, falls back to the plain image. Otherwise
        // super.onDraw is never called, so only the outlines show.
        if (mIRect == null){
            super.onDraw(canvas);
            return;
        }

        int realWidth = mRealWidth;
        int realHeight = mRealHeight;
        // Centers the cells; when setCollague's layout width holds, offsetX equals mPadding.
        int offsetX = (width - realWidth) / 2;
        int offsetY = (height - realHeight) / 2;
        canvas.save();
        canvas.translate(offsetX, offsetY);

        for (int i = 0; i < mIRect.size(); i++) {
            RectF r = mIRect.get(i);
            // Maps fractional cell edges to pixels and insets each side by 1dp so adjacent
            // outlines stay apart.
            int left = (int) (r.left * realWidth) + mSmallPadding;
            int top = (int) (r.top * realHeight) + mSmallPadding;
            int right = (int) (r.right * realWidth) - mSmallPadding;
            int bottom = (int) (r.bottom * realHeight) - mSmallPadding;

            canvas.drawRect(left, top, right, bottom, rectPaint);
        }
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
        // Centering the pivot makes the press scale grow evenly around the middle.
        setPivotX(w / 2);
        setPivotY(h / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view ignores the gesture entirely: no scaling and no click.
        if (!isEnabled()) return false;

        int x = (int) event.getX();
        int y = (int) event.getY();
        boolean isInBounds = bounds.contains(x, y);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
                cancelScale();
                break;
            case MotionEvent.ACTION_DOWN:
                startScale();
                break;
            // Dragging outside shrinks the view back, and moving back inside does not enlarge it
            // again.
            case MotionEvent.ACTION_MOVE:
                if (!isInBounds) {
                    cancelScale();
                }
                break;
            case MotionEvent.ACTION_UP:
                cancelScale();
                // The click fires only if the release lands inside the bounds, even if the finger
                // left and returned.
                if (isInBounds && mListener != null) {
                    mListener.onClick(this);
                }
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }


    /**
     * EMPTY clears the cells so the plain image shows. It needs layout params to exist. With
     * height 100, mPadding 26 and ratio 0.75, the real height is 48, the width is 36 and the
     * layout width is 88.
     */
    public void setCollague(CollageLayout cg, int height,int width,int padding) {
        if (cg.isEmpty()){
            mIRect = null;
            return;
        }
        mIRect = cg.rects;
        mRealHeight = height - mPadding * 2;
        mRealWidth = (int) (cg.ratio * mRealHeight);
        getLayoutParams().width = mRealWidth+2*mPadding;
        invalidate();
    }

    /**
     * The listener is kept here instead of being passed on, so clicks come only from onTouchEvent.
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        this.mListener = l;
    }

    public void setSelColor(int selColor) {
        this.mSelColor = selColor;
        invalidate();
    }

    /**
     * setAlpha after setColor overrides the color's own alpha, giving 255 when selected and 100
     * otherwise. No redraw is requested here.
     */
    public void setSelect(boolean isSelect) {
        if (rectPaint == null)
            return;
        if (isSelect) {
            rectPaint.setStrokeWidth((int) getDip(1.0f));
            rectPaint.setColor(mSelColor);
            rectPaint.setAlpha(255);
        } else {
            rectPaint.setStrokeWidth((int) getDip(1.0f));
            rectPaint.setColor(Color.parseColor("#ffffff"));
            rectPaint.setAlpha(100);
        }
    }

}
