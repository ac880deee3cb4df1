package com.zenvilin.album.camera.camera;

/**
 * Phases of a slider drag: tracking started, tracking stopped, progress changed.
 */
public enum SliderEvent {
    /**
     * Declaration order fixes the ordinal values, so reordering changes any ordinal-based
     * handling.
     */
    START,
    STOP,
    CHANGE
}
