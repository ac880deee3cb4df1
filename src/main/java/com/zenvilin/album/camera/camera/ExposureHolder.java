/*
 * Empty class with no state; only its type can be told apart.
 */
package com.zenvilin.album.camera.camera;

public class ExposureHolder {
}
