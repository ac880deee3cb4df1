/*
 * Event type with no fields; its type alone distinguishes it.
 */
package com.zenvilin.album.camera.camera;

public class LayoutReadyEvent {
}
