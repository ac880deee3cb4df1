/*
 * Declares a one-method interface whose onCancel takes no arguments and returns nothing.
 */
package com.zenvilin.album.camera.edit;

public interface ActionListener {
  void onCancel();
}
