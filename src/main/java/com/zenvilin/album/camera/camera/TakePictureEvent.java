/*
 * Stateless event; the package-private constructor keeps creation inside this package.
 */
package com.zenvilin.album.camera.camera;

public class TakePictureEvent {

    TakePictureEvent(boolean use) {
    }
}
