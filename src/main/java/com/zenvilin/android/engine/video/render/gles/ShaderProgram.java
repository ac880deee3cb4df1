package com.zenvilin.android.engine.video.render.gles;

import android.opengl.GLES20;

import com.zenvilin.android.engine.filter.BaseFilter;

import java.nio.FloatBuffer;

/**
 * Copies a 2D texture into the bound target with the given quad and texture coordinates.
 */
public class ShaderProgram extends BaseFilter {
    public void create() {
        // Needs a current GL context.
        prepare();
    }

    public void draw(int textureId, FloatBuffer vertices, FloatBuffer texCoords, int width, int height, boolean clear) {
        // Set on every draw because the bound target can change size between draws.
        GLES20.glViewport(0, 0, width, height);
        if (clear) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            // Opaque black, so parts the quad does not cover hold no earlier content.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        drawWithBuffer(textureId, vertices, texCoords);
    }
}
