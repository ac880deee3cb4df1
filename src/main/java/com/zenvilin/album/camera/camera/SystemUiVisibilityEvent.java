/*
 * Event object with no fields; receivers can tell it apart only by its type.
 */
package com.zenvilin.album.camera.camera;

public class SystemUiVisibilityEvent {

    public SystemUiVisibilityEvent(int index) {
    }
}
