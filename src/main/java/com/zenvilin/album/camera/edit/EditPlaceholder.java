/*
 * Defines a class with no fields or behavior beyond its public no-argument constructor.
 */
package com.zenvilin.album.camera.edit;

public class EditPlaceholder {
  public EditPlaceholder() {
  }
}
