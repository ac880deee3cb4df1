/*
 * Two-input filter whose public enabled flag decides, at each texture bind, what the shader's
 * apply uniform gets. When enabled, apply is 1 and the second input is bound on unit 1; otherwise
 * apply is 0 and nothing is bound. Its fragment source is the static vertexSource field read at
 * construction.
 */
package com.zenvilin.android.engine.filter;

import android.opengl.GLES20;

public class ToggleFilter extends BaseFilter {
    public static String vertexSource = "";
    public boolean enabled = true;
    public ToggleFilter() {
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
        tag = ToggleFilter.class.getSimpleName();
    }

    @Override
    protected void onBindTexture(int inputTexture) {
        if(enabled) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
            GLES20.glUniform1i(findLocation("inputImageTexture2"), 1);
            GLES20.glUniform1i(findLocation("apply"), 1);
        } else {
            // When disabled, unit 1 is left as it is and only apply is cleared.
            GLES20.glUniform1i(findLocation("apply"), 0);
        }
    }

    @Override
    public ToggleFilter clone() {
        // The copy is a fresh instance, so enabled is back to true.
        return new ToggleFilter();
    }
}
