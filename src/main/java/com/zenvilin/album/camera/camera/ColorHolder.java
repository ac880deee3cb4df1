/*
 * Member-less class; an instance conveys nothing beyond its type.
 */
package com.zenvilin.album.camera.camera;

public class ColorHolder {
}
