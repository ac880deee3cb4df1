package com.zenvilin.android.engine.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

/**
 * One direction of a separable out-of-focus blur: pixels are blurred along the texel offset
 * except inside the focus circle, which fades from sharp to blurred at its radius. Two passes,
 * one along x and one along y, give the full effect.
 */
public class FadeController extends BaseFilter {
    /**
     * The constructor reads these sources, so they must be assigned before the first instance is
     * made.
     */
    public static String vertexSource = "";
    public static String fragmentSource = "";

    private final float texelWidthOffset;
    private final float texelHeightOffset;
    private final float blurSize;
    private boolean focusEnabled;
    private float focusRadius = 0.5f;
    private PointF focusPoint = new PointF(0.5f, 0.5f);

    /**
     * For a single-direction pass, set one offset to 0, as FilterPipeline does with (0.003, 0) and
     * (0, 0.004).
     */
    public FadeController(float texelWidthOffset, float texelHeightOffset, float blurSize) {
        super(vertexSource, fragmentSource);
        this.texelWidthOffset = texelWidthOffset;
        this.texelHeightOffset = texelHeightOffset;
        this.blurSize = blurSize;
    }

    public void setFocusEnabled(boolean enabled) {
        focusEnabled = enabled;
    }

    /**
     * Radius of the sharp circle, as a fraction of the image.
     */
    public void setFocusRadius(float radius) {
        focusRadius = radius;
    }

    /**
     * Centre of the sharp circle in 0..1 texture coordinates, y up.
     */
    public void setFocusPoint(PointF point) {
        // The PointF is kept by reference, so later changes to the caller's object reach the next
        // draw.
        focusPoint = point;
    }

    /**
     * This returns the stored object itself; changing it changes the next draw.
     */
    public PointF getFocusPoint() {
        return focusPoint;
    }

    @Override
    protected void onPreDraw() {
        // Uniforms are sent from the fields on every draw, so the setters take effect on the next
        // frame.
        GLES20.glUniform1f(findLocation("texelWidthOffset"), texelWidthOffset);
        GLES20.glUniform1f(findLocation("texelHeightOffset"), texelHeightOffset);
        GLES20.glUniform1f(findLocation("blurSize"), blurSize);
        // A GLSL ES 2.0 bool uniform is set through glUniform1i, with 1 for true.
        GLES20.glUniform1i(findLocation("focusEnabled"), focusEnabled ? 1 : 0);
        GLES20.glUniform1f(findLocation("focusRadius"), focusRadius);
        GLES20.glUniform2f(findLocation("focusPoint"), focusPoint.x, focusPoint.y);
    }

    @Override
    public FadeController clone() {
        FadeController clone = new FadeController(texelWidthOffset, texelHeightOffset, blurSize);
        clone.focusEnabled = focusEnabled;
        clone.focusRadius = focusRadius;
        // A new PointF is made, so the clone's focus point does not change with the original's.
        clone.focusPoint = new PointF(focusPoint.x, focusPoint.y);
        return clone;
    }
}
