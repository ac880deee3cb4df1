package com.zenvilin.album.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Writes photo rows into the host's MediaStore the way the media scanner fills them. */
public final class MediaRows {
    private MediaRows() {
    }

    /** dateModified is in seconds; returns the row's content Uri. */
    public static Uri image(String path, String bucket, long dateModified) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues insert = new ContentValues();
        insert.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
        insert.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // The host refuses _data on insert: it is set by the update below.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert);
        ContentValues scan = new ContentValues();
        scan.put(MediaStore.MediaColumns.DATA, path);
        scan.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucket);
        scan.put(MediaStore.MediaColumns.BUCKET_ID, bucket.hashCode());
        scan.put(MediaStore.MediaColumns.DATE_MODIFIED, dateModified);
        scan.put(MediaStore.MediaColumns.SIZE, 1000);
        scan.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        resolver.update(uri, scan, null, null);
        return uri;
    }
}
