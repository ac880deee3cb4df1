/*
 * Shader pass that sends its texel width offset, distance normalization factor and skin flag as
 * uniforms before each draw. Its shaders come from static fields read at construction. After
 * setEnabled(false), onPreDraw returns before the base pre-draw and before these uniforms are set.
 */
package com.zenvilin.android.engine.filter;

import android.opengl.GLES20;

public class TexelWidthBlurFilter extends BaseFilter{
    public static String vertexSource = "";
    public static String fragmentSource = "";

    private float texelWidthOffset;
    private float distanceNormalizationFactor = 2.135f;
    /**
     * Set to 1 only when the four-argument constructor gets isSkin true; the other constructor
     * leaves 0.
     */
    private float skinFactor = 0;
    private boolean enabled = true;

    public TexelWidthBlurFilter(boolean isSkin, float texelWidthOffset, float foregroundTopBlurRadius, float distanceNormalizationFactor) {
        super(vertexSource, fragmentSource);
        this.texelWidthOffset = texelWidthOffset;
        this.skinFactor = isSkin ? 1 : 0;
        this.distanceNormalizationFactor = distanceNormalizationFactor;
        tag = TexelWidthBlurFilter.class.getSimpleName();
    }

    public TexelWidthBlurFilter(float texelWidthOffset, float foregroundTopBlurRadius, float distanceNormalizationFactor) {
        super(vertexSource, fragmentSource);
        this.texelWidthOffset = texelWidthOffset;
        this.distanceNormalizationFactor = distanceNormalizationFactor;
        tag = TexelWidthBlurFilter.class.getSimpleName();
    }

    @Override
    protected void onPreDraw() {
        // Being disabled skips super.onPreDraw as well as the uniforms.
        if (!enabled)
            return;
        super.onPreDraw();
        GLES20.glUniform1f(findLocation("isSkin"), skinFactor);
        GLES20.glUniform1f(findLocation("texelWidthOffset"), texelWidthOffset);
        GLES20.glUniform1f(findLocation("distanceNormalizationFactor"), distanceNormalizationFactor);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        if (prepared) {

        }
    }

    @Override
    public TexelWidthBlurFilter clone() {
        // Passes 0 for the top blur radius; enabled is not passed, so it starts true in the copy.
        return new TexelWidthBlurFilter(skinFactor == 1, texelWidthOffset, 0, distanceNormalizationFactor);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
