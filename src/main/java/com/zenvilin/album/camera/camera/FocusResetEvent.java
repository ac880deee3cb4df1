/*
 * Event with no data; receivers can tell it apart only by its type.
 */
package com.zenvilin.album.camera.camera;

public class FocusResetEvent {
}
