/*
 * Checks the quad ImageRenderer2 builds to show a 4000x3000 photo in a 1080x1920 view: output
 * size, vertex positions in clip space and texture coordinates. It covers fit-inside, crop and a
 * quarter turn. The helper sets the sizes directly on fields first, then applies the scale type
 * and rotation.
 */
package com.zenvilin.android.engine.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zenvilin.android.engine.base.gl.Rotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;

@RunWith(RobolectricTestRunner.class)
public class ImageRenderer2Test {

    /**
     * Each buffer holds four vertices of two floats. position(0) rewinds before the bulk read,
     * because a bulk get starts at the current position.
     */
    private static float[] read(FloatBuffer buffer) {
        float[] values = new float[8];
        buffer.position(0);
        buffer.get(values);
        return values;
    }

    /** A 1080x1920 view showing a 4000x3000 photo. */
    private static ImageRenderer2 renderer(GLTextureBase.ScaleType scaleType, Rotation rotation) {
        ImageRenderer2 renderer = new ImageRenderer2(null, null);
        renderer.surfaceWidth = 1080;
        renderer.surfaceHeight = 1920;
        renderer.imageWidth = 4000;
        renderer.imageHeight = 3000;
        renderer.setScaleType(scaleType);
        renderer.setRotation(rotation);
        return renderer;
    }

    @Test
    public void fitsTheImageInsideTheViewWithBars() {
        ImageRenderer2 renderer = renderer(GLTextureBase.ScaleType.CENTER_INSIDE, Rotation.NORMAL);
        assertEquals(1080, renderer.getOutputWidth());
        assertEquals(810, renderer.getOutputHeight());
        // The 4:3 image fitted to the 1080 width is 1080 * 3000 / 4000 = 810 high. As a share of
        // the 1920 view height, that gives the quad half-height 810 / 1920 ≈ 0.4219 in clip space.
        float y = 810f / 1920f;
        assertArrayEquals(new float[]{-1, -y, 1, -y, -1, y, 1, y}, read(renderer.vertexBuffer), 1e-4f);
        // t is 1 on the first pair of vertices, the bottom ones at y = -y, and 0 on the top pair;
        // s spans the full image.
        assertArrayEquals(new float[]{0, 1, 1, 1, 0, 0, 1, 0}, read(renderer.texCoordBuffer), 0);
    }

    @Test
    public void cropFillsTheViewAndCutsTheImageSides() {
        ImageRenderer2 renderer = renderer(GLTextureBase.ScaleType.CENTER_CROP, Rotation.NORMAL);
        // Crop keeps the quad at the full view and trims through the texture coordinates instead.
        assertArrayEquals(new float[]{-1, -1, 1, -1, -1, 1, 1, 1}, read(renderer.vertexBuffer), 0);
        // 810/1920 of the image width shows: s runs 0.2891..0.7109
        float cut = (1 - 810f / 1920f) / 2;
        assertArrayEquals(new float[]{cut, 1, 1 - cut, 1, cut, 0, 1 - cut, 0}, read(renderer.texCoordBuffer), 1e-4f);
    }

    @Test
    public void quarterTurnFitsTheSwappedSize() {
        // A quarter turn makes the image 3000 wide by 4000 high. Fitted to width 1080, it is 1080
        // * 4000 / 3000 = 1440 high.
        ImageRenderer2 renderer = renderer(GLTextureBase.ScaleType.CENTER_INSIDE, Rotation.ROTATION_90);
        assertEquals(1080, renderer.getOutputWidth());
        assertEquals(1440, renderer.getOutputHeight());
        // The turn is carried by the texture coordinates, which are permuted rather than mirrored.
        assertArrayEquals(new float[]{1, 1, 1, 0, 0, 1, 0, 0}, read(renderer.texCoordBuffer), 0);
    }
}
