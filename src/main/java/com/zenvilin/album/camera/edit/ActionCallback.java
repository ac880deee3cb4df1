/*
 * Declares a one-method interface whose onDone takes no arguments and returns nothing.
 */
package com.zenvilin.album.camera.edit;

public interface ActionCallback {
  void onDone();
}
