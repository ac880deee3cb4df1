package com.zenvilin.album.camera.camera;

/**
 * Event delete picture complete.
 */
public class DeleteCompleteEvent {
}
