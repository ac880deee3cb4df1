/*
 * An empty marker object with no fields; only its type carries meaning.
 */
package com.zenvilin.album.camera.util;

public class CameraReleaseEvent {

    public CameraReleaseEvent() {
    }
}
