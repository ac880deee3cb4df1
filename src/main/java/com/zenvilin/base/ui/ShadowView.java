package com.zenvilin.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.zenvilin.base.R;

/**
 * Shadow view for shadow effect.
 */
public class ShadowView extends View {
    // Default line color.
    private final int defaultLineColor = Color.parseColor("#dedede");
    // Default start shadow color.
    private final int defaultStartShadowColor = Color.parseColor("#1f000000");
    // Default end shadow color.
    private final int defaultEndShadowColor = Color.parseColor("#00000000");

    // The paint for drawing.
    private Paint paint;

    // The orientation of shadow.
    private int orientation = 1;
    // The length of shadow.
    private int shadowLength = -1;
    /**
     * Both start at -1 and take the first size reported by onSizeChanged. Later size changes leave
     * them as they are.
     */
    private int cachedWidth = -1, cachedHeight = -1;

    // A flag to indicate whether to draw end line.
    private boolean drawEndLine = true;
    // The end line color.
    private int endLineColor = defaultLineColor;

    // The start shadow color.
    private int startColor = defaultStartShadowColor;
    // The end shadow color.
    private int endColor = defaultEndShadowColor;

    // A flag to indicate whether the initial size has been applied.
    private boolean sizeApplied = false;

    public ShadowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ShadowView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }


    private ConstraintSet constraintSet;

    /**
     * Apply width & height size to this view.
     *
     * @param width  The width.
     * @param height The height.
     */
    private void applySize(int width, int height) {
        // Inside a ConstraintLayout, the size goes through a ConstraintSet. The parent's current
        // constraints are cloned, only this view's width and height are changed, and the set is
        // applied back. This needs the view to have an id.
        if (getParent() instanceof ConstraintLayout) {
            if (constraintSet == null)
                constraintSet = new ConstraintSet();
            constraintSet.clone((ConstraintLayout) getParent());
            constraintSet.constrainWidth(getId(), width);
            constraintSet.constrainHeight(getId(), height);
            constraintSet.applyTo((ConstraintLayout) getParent());
            invalidate();
        } else {
            // Other parents get the size written straight into the layout params.
            getLayoutParams().width = width;
            getLayoutParams().height = height;
            invalidate();
        }
    }

    /**
     * Init function for custom view.
     *
     * @param context The context.
     * @param attrs   The attribute set.
     */
    public void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // When the attribute is missing, the orientation falls back to 1.
            orientation = context.obtainStyledAttributes(attrs, R.styleable.ShadowView).getInt(R.styleable.ShadowView_shadow_orientation, 1);
        }
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        setLayerType(LAYER_TYPE_SOFTWARE, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only orientations 0 to 3 draw anything. Any other value leaves the view blank.
        if (orientation == 0 || orientation == 1 || orientation == 2 || orientation == 3) {
            // When the canvas is at most 1 px high (1 px wide for the horizontal orientations 2
            // and 3) and the end line is on, it is filled with endLineColor instead of the gradient.
            if ((orientation < 2 ? canvas.getHeight() : canvas.getWidth()) > 1 || !drawEndLine)
                canvas.drawPaint(paint);
            else {
                canvas.drawColor(endLineColor);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (cachedWidth < 0)
            cachedWidth = w;
        if (cachedHeight < 0)
            cachedHeight = h;
        // Set once from the first size: the height for orientations 0 and 1, the width for 2 and
        // 3.
        if (shadowLength < 0)
            if (orientation == 0)
                shadowLength = h;
            else if (orientation == 1)
                shadowLength = h;
            else if (orientation == 2)
                shadowLength = w;
            else if (orientation == 3)
                shadowLength = w;
        // The gradient is built only once, from the first reported size. Colors or orientation set
        // after that do not change it.
        if (gradient == null) {
            if (orientation == 0) {
                // Orientation 0 runs the start color from the bottom up; orientation 1 runs it
                // from the top down.
                gradient = new LinearGradient(0, h, 0, 0, startColor, endColor, Shader.TileMode.MIRROR);
            } else if (orientation == 1) {
                gradient = new LinearGradient(0, 0, 0, h, startColor, endColor, Shader.TileMode.MIRROR);
            } else if (orientation == 2) {
                // The horizontal gradients span w pixels, mirrored beyond. For example, with
                // w = 20 the start color is at x = 0, the end color at 20, and the start color
                // again at 40.
                gradient = new LinearGradient(0, 0, w, 0, startColor, endColor, Shader.TileMode.MIRROR);
            } else if (orientation == 3) {
                gradient = new LinearGradient(w, 0, 0, 0, startColor, endColor, Shader.TileMode.MIRROR);
            } else {
                // With an unknown orientation no shader is set, and the one-time size step below
                // is skipped as well.
                return;
            }
            paint.setShader(gradient);
        }

        // Runs only on the first size change. Orientation 1 gets width 0 and a height of 1 px, or
        // 0 without the end line; orientation 2 gets the reverse.
        if (!sizeApplied) {
            sizeApplied = true;
            if (orientation == 1) {
                applySize(0, drawEndLine ? 1 : 0);
            } else if (orientation == 2) {
                applySize(drawEndLine ? 1 : 0, 0);
            }
        }
    }

    /**
     * Set {@link #startColor}.
     *
     * @param color The color.
     */
    public void setStartColor(int color) {
        startColor = color;
    }

    /**
     * Set {@link #endColor}.
     *
     * @param color The color.
     */
    public void setEndColor(int color) {
        endColor = color;
    }

    /**
     * Set {@link #endLineColor}.
     *
     * @param color The color.
     */
    public void setEndLineColor(int color) {
        endLineColor = color;
    }

    private LinearGradient gradient;

    /**
     * Set {@link #drawEndLine}.
     *
     * @param isDrawEndLine The flag value of drawEndLine.
     */
    public void setIsDrawEndLine(boolean isDrawEndLine) {
        drawEndLine = isDrawEndLine;
    }

    /**
     * Set {@link #orientation}.
     *
     * @param orientation The value of orientation.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
