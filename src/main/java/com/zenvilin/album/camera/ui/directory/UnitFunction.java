/*
 * A callback that takes one value of type T and returns nothing.
 */
package com.zenvilin.album.camera.ui.directory;

public interface UnitFunction<T> {

    void apply(T argument);
}
