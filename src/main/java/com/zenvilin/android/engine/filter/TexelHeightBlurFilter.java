/*
 * Shader pass that sends its texel height offset, distance normalization factor and skin flag as
 * uniforms before each draw. Its shaders come from static fields read at construction. After
 * setEnabled(false), onPreDraw returns before the base pre-draw and before these uniforms are set.
 */
package com.zenvilin.android.engine.filter;

import android.opengl.GLES20;

public class TexelHeightBlurFilter extends BaseFilter{
    public static String vertexSource = "";
    public static String fragmentSource = "";

    private float texelHeightOffset;
    private float distanceNormalizationFactor = 2.135f;
    /**
     * Set to 1 only when the four-argument constructor gets isSkin true; the other constructor
     * leaves 0.
     */
    private float skinFactor = 0;
    private boolean enabled = true;

    public TexelHeightBlurFilter(boolean isSkin, float foregroundBlurRadius, float texelHeightOffset, float distanceNormalizationFactor) {
        super(vertexSource, fragmentSource);
        this.texelHeightOffset = texelHeightOffset;
        this.skinFactor = isSkin ? 1 : 0;
        this.distanceNormalizationFactor = distanceNormalizationFactor;
        tag = TexelHeightBlurFilter.class.getSimpleName();
    }

    public TexelHeightBlurFilter(float foregroundBlurRadius, float texelHeightOffset, float distanceNormalizationFactor) {
        super(vertexSource, fragmentSource);
        this.texelHeightOffset = texelHeightOffset;
        this.distanceNormalizationFactor = distanceNormalizationFactor;
        tag = TexelHeightBlurFilter.class.getSimpleName();
    }

    @Override
    protected void onPreDraw() {
        // Being disabled skips super.onPreDraw as well as the uniforms.
        if (!enabled)
            return;
        super.onPreDraw();
        GLES20.glUniform1f(findLocation("isSkin"), skinFactor);
        GLES20.glUniform1f(findLocation("texelHeightOffset"), texelHeightOffset);
        GLES20.glUniform1f(findLocation("distanceNormalizationFactor"), distanceNormalizationFactor);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        if (prepared) {

        }
    }

    @Override
    public TexelHeightBlurFilter clone() {
        // Passes 0 for the blur radius; enabled is not passed, so it starts true in the copy.
        return new TexelHeightBlurFilter(skinFactor == 1, 0, texelHeightOffset, distanceNormalizationFactor);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
