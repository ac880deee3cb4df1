/*
 * Empty class with no fields or methods, so its type alone carries meaning.
 */
package com.zenvilin.album.camera.camera;

public class PictureSizeChangedEvent {
}
