package com.zenvilin.album.camera.ui.directory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/**
 * Save folders picked through the Storage Access Framework: opens the folder picker and creates
 * files in a picked folder.
 */
public class SAFFileWriter {
    private final Context context;

    private SAFFileWriter(Context context) {
        this.context = context;
    }

    /**
     * Each call makes a new instance bound to the given context. show casts that context to
     * Activity.
     */
    public static SAFFileWriter getInstance(Context context) {
        return new SAFFileWriter(context);
    }

    /**
     * Opens the system folder picker; its result comes back to the activity under requestCode.
     */
    public void show(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag lets the receiving activity take a lasting grant on the returned
        // tree.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * The picked folder's tree URI, or null when the picker was cancelled.
     */
    public Uri handleResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        return data.getData();
    }

    /**
     * The picked folder for a tree URI string as stored in the save-path preference.
     */
    public DocumentFile getAppDirectory(String treeUri) {
        return DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
    }

    public DocumentFile createFile(DocumentFile directory, String name, String mimeType) {
        // DocumentFile takes the MIME type first. It returns null when the file cannot be created.
        return directory.createFile(mimeType, name);
    }
}
