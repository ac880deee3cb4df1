/*
 * An empty class with no state; its instances carry only their type.
 */
package com.zenvilin.album.camera.folder;

public class PlaceholderItem
{
}
