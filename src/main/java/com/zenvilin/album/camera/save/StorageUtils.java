package com.zenvilin.album.camera.save;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;

import com.zenvilin.album.camera.util.AppUtil;

import java.io.File;

/**
 * Save-path helpers: where a picked folder lives, whether it is on the SD card, and whether the
 * phone or the card still has room for photos.
 */
public class StorageUtils {
    /** Below this many free bytes a storage counts as full. */
    private static final long MIN_FREE_BYTES = 50L * 1024 * 1024;

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * File path of a picked folder or document: "primary:DCIM/x" is on the phone's storage, any
     * other volume id is a card under /storage. Media URIs are resolved through MediaStore.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (isExternalStorageDocument(uri)) {
            String docId = DocumentsContract.isDocumentUri(context, uri)
                    ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
            // Limit 2 keeps later colons in the path. "primary:DCIM/x" gives rest "/DCIM/x", while
            // "primary:" or "primary" gives the volume root.
            String[] split = docId.split(":", 2);
            String rest = split.length > 1 && !split[1].isEmpty() ? "/" + split[1] : "";
            if ("primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + rest;
            }
            return "/storage/" + split[0] + rest;
        }
        if (uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return AppUtil.getRealPathFromURI(context, uri);
    }

    /**
     * Root of the removable card, or "" when there is none.
     */
    public static String getSecondaryStoragePath(Context context) {
        // Index 0 is the phone's own storage. Later entries are removable volumes, and an entry is
        // null while its volume is not mounted.
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null) {
                String path = dirs[i].getAbsolutePath();
                // "/storage/ABCD-1234/Android/data/<package>/files" becomes "/storage/ABCD-1234".
                int cut = path.indexOf("/Android/data");
                return cut > 0 ? path.substring(0, cut) : path;
            }
        }
        return "";
    }

    public static boolean isOnSecondaryStorage(Context context, String path) {
        String secondary = getSecondaryStoragePath(context);
        // A plain substring test. It is false when there is no card or path is null.
        return path != null && !secondary.isEmpty() && path.contains(secondary);
    }

    public static boolean hasEnoughSpaceOnPrimary() {
        // Strictly more than 50 MiB (52,428,800 bytes) is needed.
        return freeBytes(Environment.getExternalStorageDirectory()) > MIN_FREE_BYTES;
    }

    public static boolean hasEnoughSpaceOnExternal(Context context) {
        String secondary = getSecondaryStoragePath(context);
        return !secondary.isEmpty() && freeBytes(new File(secondary)) > MIN_FREE_BYTES;
    }

    private static long freeBytes(File dir) {
        try {
            return new StatFs(dir.getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
