package com.zenvilin.album.camera.camera;

/**
 * Kinds of recording state changes.
 */
public enum RecordingEvent {
    START,
    STOP,
    CHANGE
}
