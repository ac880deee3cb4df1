/*
 * Aspect modes read by createRecInfo: 4X3 gives 0.75, 1X1 gives 1, and FULL uses the screen.
 */
package com.zenvilin.android.engine.video;

public enum PictureRatio {
    PIC_4X3 {},
    PIC_1X1 {},
    PIC_FULL {},
}
