package com.zenvilin.android.engine.video.render.gles;

import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.base.gl.TextureCoords;
import com.zenvilin.android.engine.base.gl.GlUtils;
import com.zenvilin.android.engine.video.settings.Constants;

import java.nio.FloatBuffer;

/**
 * An offscreen target that textures are copied onto, for reading the pixels back.
 */
public class OffscreenSurface extends TextureSource {
    private final ShaderProgram program = new ShaderProgram();
    private final FloatBuffer vertices = GlUtils.toFloatBuffer(Constants.CUBE_VERTICES);
    private final FloatBuffer coords = GlUtils.toFloatBuffer(TextureCoords.COORDS);
    /**
     * glReadPixels returns the bottom row first, so a vertically flipped draw reads back top row
     * first.
     */
    private final FloatBuffer flippedCoords = GlUtils.toFloatBuffer(TextureCoords.getCoords(Rotation.NORMAL, false, true));

    public void create() {
        // Needs a current GL context; the program is built here, not in the constructor.
        program.create();
    }

    /**
     * Draws the texture over the whole surface, upside down when flip is set; call bind first.
     */
    public void drawTexture(int textureId, boolean flip) {
        // Covers the surface's full size and clears it to opaque black first.
        program.draw(textureId, vertices, flip ? flippedCoords : coords, getWidth(), getHeight(), true);
    }

    @Override
    public void release() {
        super.release();
        program.release();
    }
}
