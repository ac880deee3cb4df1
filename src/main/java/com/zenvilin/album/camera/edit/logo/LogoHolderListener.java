/*
 * Defines an empty callback type that the logo adapter hands to each holder.
 */
package com.zenvilin.album.camera.edit.logo;

public interface LogoHolderListener {
}
