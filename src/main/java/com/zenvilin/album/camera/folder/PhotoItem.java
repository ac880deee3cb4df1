/*
 * Pairs a content Uri with an integer index, both kept in public fields.
 */
package com.zenvilin.album.camera.folder;

import android.net.Uri;

/**
 * 照片项。
 */
public class PhotoItem
{
    public Uri uri;

    public int index;
}
