/*
 * Four ordered constants, RESET, FIRST, BETWEEN and LAST, with ordinals 0 to 3.
 */
package com.zenvilin.album.camera.camera;

public enum SequencePosition {
    RESET,
    FIRST,
    BETWEEN,
    LAST
}
