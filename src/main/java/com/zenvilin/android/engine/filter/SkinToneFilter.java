/*
 * Feeds a second texture, bound on unit 1, and skin settings given as uniforms to a two-input
 * shader. The vertex shader forwards position and two texture coordinates. The fragment source
 * comes from the static vertexSource field as it stands at construction. Settings live in fields,
 * and onBindTexture pushes isSkin, skinPower and intensity to the program.
 */
package com.zenvilin.android.engine.filter;

import android.opengl.GLES20;

public class SkinToneFilter extends BaseFilter{
    public static String vertexSource = "";

    /**
     * Read only by isSkinEnabled and clone; no uniform is set from it here.
     */
    private int skinEnabled = 1;
    /**
     * Holds 1 or 0 from isSkin and is sent as the isSkin uniform.
     */
    private float skinFactor = 0;
    private float skinPower = 0.88f;
    private float intensity = 1.0f;

    public SkinToneFilter(int skinEnabled, boolean isSkin, float skinPower, float intensity) {
        super("attribute vec4 aPosition;\n"+
                "attribute vec4 aTextureCoord;\n"+
                "attribute vec4 inputTextureCoordinate2;\n"+
                " \n"+
                "varying vec2 vTextureCoord;\n"+
                "varying vec2 textureCoordinate2;\n"+
                " \n"+
                "void main()\n"+
                "{\n"+
                "    gl_Position = aPosition;\n"+
                "    vTextureCoord = aTextureCoord.xy;\n"+
                "    textureCoordinate2 = inputTextureCoordinate2.xy;\n"+
                "}",
                vertexSource);
        this.skinEnabled = skinEnabled;
        this.skinFactor = isSkin ? 1 : 0;
        this.skinPower = skinPower;
        this.intensity = intensity;
        tag = SkinToneFilter.class.getSimpleName();
    }

    public SkinToneFilter() {
        super("attribute vec4 aPosition;\n"+
                "attribute vec4 aTextureCoord;\n"+
                "attribute vec4 inputTextureCoordinate2;\n"+
                " \n"+
                "varying vec2 vTextureCoord;\n"+
                "varying vec2 textureCoordinate2;\n"+
                " \n"+
                "void main()\n"+
                "{\n"+
                "    gl_Position = aPosition;\n"+
                "    vTextureCoord = aTextureCoord.xy;\n"+
                "    textureCoordinate2 = inputTextureCoordinate2.xy;\n"+
                "}",
                vertexSource);
        tag = SkinToneFilter.class.getSimpleName();
    }

    public void setIntensity(float value) {
        this.intensity = value;
    }

    /**
     * Changes only skinEnabled; the isSkin uniform still comes from skinFactor.
     */
    public void setSkinEnabled(boolean enabled) {
        this.skinEnabled = enabled ? 1 : 0;
    }

    public boolean isSkinEnabled() {
        return skinEnabled == 1;
    }

    @Override
    protected void onBindTexture(int inputTexture) {
        // Uniforms are set here, not in onPreDraw, so they are refreshed each time a second
        // input is bound.
        GLES20.glUniform1f(findLocation("isSkin"), skinFactor);
        GLES20.glUniform1f(findLocation("skinPower"), skinPower);
        GLES20.glUniform1f(findLocation("intensity"), intensity);

        // Unit 1 keeps the second input apart from the primary texture, and the sampler uniform
        // below must name the same unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
        GLES20.glUniform1i(findLocation("inputImageTexture2"), 1);
    }

    @Override
    public SkinToneFilter clone() {
        // skinFactor == 1 turns the stored factor back into the boolean the constructor expects,
        // so the copy keeps every stored setting.
        return new SkinToneFilter(skinEnabled, skinFactor == 1, skinPower, intensity);
    }
}
