/*
 * Declares no fields or methods, so only the type itself carries meaning.
 */
package com.zenvilin.album.camera.camera;

public class ClipHolder {
}
