package com.zenvilin.android.engine.base.gl;

/**
 * Texture coordinates for the full-screen quad whose vertices run left-bottom, right-bottom,
 * left-top, right-top, with bitmaps uploaded top row first.
 */
public class TextureCoords {

    /**
     * Bottom vertices use t=1 because the bitmap's first row sits at t=0.
     */
    public static final float[] COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
    private static final float[] ROTATED_90 = {1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f};
    private static final float[] ROTATED_180 = {1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};
    private static final float[] ROTATED_270 = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};

    /**
     * A new array: the coordinates for the rotation, then mirrored along s (flipHorizontal) and t
     * (flipVertical).
     */
    public static float[] getCoords(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] base;
        switch (rotation) {
            case ROTATION_90:
                base = ROTATED_90;
                break;
            case ROTATION_180:
                base = ROTATED_180;
                break;
            case ROTATION_270:
                base = ROTATED_270;
                break;
            default:
                base = COORDS;
        }
        // Cloned so the shared tables are never changed.
        float[] coords = base.clone();
        for (int i = 0; i < coords.length; i++) {
            // Even indices are s, odd indices are t.
            if (i % 2 == 0 ? flipHorizontal : flipVertical) {
                coords[i] = 1f - coords[i];
            }
        }
        return coords;
    }
}
