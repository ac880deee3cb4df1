package com.zenvilin.android.engine.base.gl;

/**
 * Clockwise rotation of an image or of the device, in quarter turns. NORMAL and ROTATION_180 are
 * the portrait orientations of the recorder.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    /**
     * Any angle maps to its quarter turn, e.g. 450 and -270 both give ROTATION_90; angles between
     * quarter turns round down.
     */
    public static Rotation fromDegrees(int degrees) {
        // Adding 360 lifts negative remainders: -270 % 360 = -270, plus 360 gives 90.
        return values()[((degrees % 360 + 360) % 360) / 90];
    }

    public int getDegrees() {
        // Relies on the declaration order 0, 90, 180, 270, as fromDegrees does.
        return ordinal() * 90;
    }

    public static boolean isPortrait(Rotation rotation) {
        return rotation == NORMAL || rotation == ROTATION_180;
    }

    public static boolean isLandscape(Rotation rotation) {
        return !isPortrait(rotation);
    }
}
