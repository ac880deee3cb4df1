/*
 * Plain JUnit checks, without Robolectric, of the texture coordinates for a quad. Each result is
 * four (s, t) pairs for a given rotation and set of flips. Rotation's degree mapping and its
 * portrait and landscape tests are checked too.
 */
package com.zenvilin.android.engine.base.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextureCoordsTest {

    @Test
    public void rotatesAndMirrorsTheQuadCoordinates() {
        // For NORMAL the pairs are the unrotated quad: (0,1), (1,1), (0,0), (1,0).
        assertArrayEquals(new float[]{0, 1, 1, 1, 0, 0, 1, 0}, TextureCoords.getCoords(Rotation.NORMAL, false, false), 0);
        assertArrayEquals(new float[]{1, 1, 1, 0, 0, 1, 0, 0}, TextureCoords.getCoords(Rotation.ROTATION_90, false, false), 0);
        assertArrayEquals(new float[]{1, 0, 0, 0, 1, 1, 0, 1}, TextureCoords.getCoords(Rotation.ROTATION_180, false, false), 0);
        // a horizontal flip mirrors s, a vertical flip mirrors t
        assertArrayEquals(new float[]{1, 1, 0, 1, 1, 0, 0, 0}, TextureCoords.getCoords(Rotation.NORMAL, true, false), 0);
        // Here the vertical flip mirrors t in the ROTATION_270 pairs.
        assertArrayEquals(new float[]{0, 1, 0, 0, 1, 1, 1, 0}, TextureCoords.getCoords(Rotation.ROTATION_270, false, true), 0);
        // both flips equal a half turn
        assertArrayEquals(TextureCoords.getCoords(Rotation.ROTATION_180, false, false),
                TextureCoords.getCoords(Rotation.NORMAL, true, true), 0);
    }

    @Test
    public void returnsAFreshArrayThatCallersMayCrop() {
        // Changing a returned array must affect neither the next call nor the shared COORDS table.
        TextureCoords.getCoords(Rotation.NORMAL, false, false)[1] = 0.3f;
        assertEquals(1f, TextureCoords.getCoords(Rotation.NORMAL, false, false)[1], 0);
        assertEquals(1f, TextureCoords.COORDS[1], 0);
    }

    @Test
    public void mapsDegreesToQuarterTurnsAndOrientation() {
        assertEquals(Rotation.ROTATION_270, Rotation.fromDegrees(270));
        // Negative degrees and degrees of a full turn or more wrap round: -90 becomes 270, and 450
        // minus 360 becomes 90.
        assertEquals(Rotation.ROTATION_270, Rotation.fromDegrees(-90));
        assertEquals(Rotation.ROTATION_90, Rotation.fromDegrees(450));
        assertEquals(180, Rotation.ROTATION_180.getDegrees());
        // A half turn keeps portrait, and a quarter turn gives landscape.
        assertTrue(Rotation.isPortrait(Rotation.ROTATION_180));
        assertTrue(Rotation.isLandscape(Rotation.ROTATION_90));
    }
}
