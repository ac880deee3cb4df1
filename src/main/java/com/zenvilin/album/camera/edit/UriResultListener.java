/*
 * Declares two callbacks, onSaved and onShared, each receiving an image Uri.
 */
package com.zenvilin.album.camera.edit;

import android.net.Uri;

public interface UriResultListener {
  void onSaved(Uri imageUri);
  void onShared(Uri imageUri);
}
