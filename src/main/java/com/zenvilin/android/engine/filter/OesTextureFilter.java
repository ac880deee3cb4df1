/*
 * Draws one texture, either an external OES image or an ordinary texture, over a quad using a
 * model-view-projection matrix and a texture-coordinate matrix. The constructor picks the fragment
 * shader by target and keeps that target, so draw binds the texture the way the sampler expects.
 * draw sets the uniforms and points both attributes at the interleaved buffer from getVbo. It then
 * draws a four-vertex triangle strip and unbinds.
 */
package com.zenvilin.android.engine.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public class OesTextureFilter extends BaseFilter {
    /**
     * Binding target used in draw; it must match the sampler type chosen in buildFragmentShader.
     */
    private final int textureTarget;
    public OesTextureFilter(int textureTarget) {
        super("" +
                "uniform mediump mat4 uMVPMatrix;\n" +
                "uniform mediump mat4 uSTMatrix;\n" +
                "uniform mediump float uCRatio;\n" +
                "attribute mediump vec4 aPosition;\n" +
                "attribute mediump vec4 aTextureCoord;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "vec4 scaledPos = aPosition;\n" +
                "scaledPos.x = scaledPos.x * uCRatio;\n" +
                "gl_Position = uMVPMatrix * scaledPos;\n" +
                "vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                "}\n", buildFragmentShader(textureTarget));
        this.textureTarget = textureTarget;
    }

    private static String buildFragmentShader(int textureTarget) {
        // External textures need the extension line and a samplerExternalOES uniform; the shader
        // body is shared, and replace swaps that sampler type in.
        if (textureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
            return "#extension GL_OES_EGL_image_external : require\n"
                    + ("varying mediump vec2 vTextureCoord;\n"
                    + "uniform mediump sampler2D sTexture;\n"
                    + "void main() {\n"
                    + "gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n").replace("sampler2D", "samplerExternalOES");
        } else {
            return "varying mediump vec2 vTextureCoord;\n"
                    + "uniform mediump sampler2D sTexture;\n"
                    + "void main() {\n"
                    + "gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";
        }
    }

    public void draw(int textureId, float[] mvpMatrix, float[] stMatrix, float aspectRatio) {
        useProgram();
        // Set the coordinate transform matrix in the shader.
        GLES20.glUniformMatrix4fv(findLocation("uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(findLocation("uSTMatrix"), 1, false, stMatrix, 0);
        // uCRatio multiplies vertex x before the MVP transform, so 0.5 halves the quad's width.
        GLES20.glUniform1f(findLocation("uCRatio"), aspectRatio);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, getVbo());
        // Attribute locations are looked up through findLocation; this relies on that helper
        // also resolving attributes.
        GLES20.glEnableVertexAttribArray(findLocation("aPosition"));
        // Each vertex holds 5 floats (20 bytes): position xyz at offset 0 and texture uv at offset
        // 12.
        GLES20.glVertexAttribPointer(findLocation("aPosition"), 3, GLES20.GL_FLOAT, false, 5 * 4, 0);
        GLES20.glEnableVertexAttribArray(findLocation("aTextureCoord"));
        GLES20.glVertexAttribPointer(findLocation("aTextureCoord"), 2, GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

        // Bind the texture to use.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        // Sampler index 0 matches the texture unit made active above.
        GLES20.glUniform1i(findLocation("sTexture"), 0);

        // Draw the rect.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(findLocation("aPosition"));
        GLES20.glDisableVertexAttribArray(findLocation("aTextureCoord"));
        // Unbinding the array buffer keeps later client-side attribute pointers from being read as
        // offsets into this VBO.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
