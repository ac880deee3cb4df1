package com.zenvilin.album.camera.save;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.zenvilin.album.camera.camera.CameraImageUtils;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.edit.logo.LogoManager;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.base.ui.ThumbnailOption;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.WeakHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Saves edited and captured pictures: a JPEG with the EXIF date, location and date-logo mark, the
 * date logo stamped in, recorded in MediaStore (from API 29 written through MediaStore itself).
 * One instance per process; results come back on the main thread.
 */
public class ImageSaver {

    /** Handler message of a finished album save; obj holds the new MediaStore id. */
    public static final int MSG_ALBUM_SAVED = 4000;
    /**
     * One quality setting for every JPEG written here.
     */
    private static final int JPEG_QUALITY = 95;

    public interface SaveCallback {
        void onUriSaved(Uri uri, Bitmap bitmap);

        void onFileSaved(Uri uri, boolean needClose);
    }

    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    private static ImageSaver instance;

    private final Context context;
    private Handler handler;
    /** Bitmaps handed to the saver: false while in use; CameraActivity marks, then recycles them. */
    private final ConcurrentHashMap<Bitmap, Boolean> pendingBitmaps = new ConcurrentHashMap<>();
    /**
     * Each start increments before any work is queued, and both the success and error paths
     * decrement.
     */
    private final AtomicInteger pendingCount = new AtomicInteger();

    private ImageSaver(Context context) {
        // Keeps the application context, so the process-wide instance holds no Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that racing first calls create a single instance. A null handler keeps the
     * one set earlier; a non-null one replaces it.
     */
    public static synchronized ImageSaver getOrCreate(Context context, Handler handler) {
        if (instance == null) {
            instance = new ImageSaver(context);
        }
        if (handler != null) {
            instance.handler = handler;
        }
        return instance;
    }

    public static ImageSaver create(Activity activity, WeakHandler handler) {
        return getOrCreate(activity, handler);
    }

    /**
     * Null until getOrCreate or create has run.
     */
    public static ImageSaver getInstance() {
        return instance;
    }

    public static String buildImageName(long date) {
        return CameraImageUtils.buildImageName(date);
    }

    /** EXIF DateTime form, e.g. "2024:01:31 12:00:00". */
    public static String formatDateTime(long date) {
        // A fresh formatter per call because SimpleDateFormat is not thread-safe. Locale.US keeps
        // the digits ASCII, and the default time zone applies.
        return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(date));
    }

    /** A document of the primary storage as a file Uri; any other Uri is returned as it is. */
    public static Uri toFileUri(Context context, Uri uri) {
        if (uri != null && DocumentsContract.isDocumentUri(context, uri)) {
            // A limit of 2 keeps colons inside the path. For example, "primary:DCIM/Camera/a.jpg"
            // becomes DCIM/Camera/a.jpg under external storage.
            String[] parts = DocumentsContract.getDocumentId(uri).split(":", 2);
            if (parts.length == 2 && "primary".equalsIgnoreCase(parts[0])) {
                return Uri.fromFile(new File(Environment.getExternalStorageDirectory(), parts[1]));
            }
        }
        return uri;
    }

    public ConcurrentHashMap<Bitmap, Boolean> getPendingBitmaps() {
        return pendingBitmaps;
    }

    /** Saves started and not finished yet. */
    public int getPendingCount() {
        return pendingCount.get();
    }

    public void trackBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            pendingBitmaps.put(bitmap, Boolean.FALSE);
        }
    }

    /**
     * Renders the bitmap through the shader off screen into a new bitmap (the editor recycles the
     * one it hands in); the callback gets null when that fails.
     */
    public void captureFullBitmap(Bitmap bitmap, BitmapCallback callback, Shader shader) {
        Single.fromCallable(() -> {
            // The shader gets its own mutable ARGB_8888 copy, so the bitmap passed in is left
            // untouched.
            Bitmap result = CameraImageUtils.applyFilterToBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true), 0, false, false, shader);
            if (result == null) {
                // Single cannot emit null, so a missing result becomes an error, which reaches the
                // callback as null.
                throw new IllegalStateException("the renderer gave no bitmap");
            }
            return result;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onBitmap, e -> {
                    AppLog.Logger.error("captureFullBitmap " + e);
                    callback.onBitmap(null);
                });
    }

    /**
     * Saves an edited picture as dir/name; the callback gets its Uri, or null on failure, with the
     * bitmap. The date logo is stamped in when it is shown and the save info holds one.
     */
    public void startPictureSave(Bitmap bitmap, ContentResolver resolver, String title, long date, Location location,
                                 String dir, String name, SaveCallback callback, LogoManager.SaveInfo saveInfo,
                                 float scale, boolean logoVisible) {
        pendingCount.incrementAndGet();
        Single.fromCallable(() -> saveEdited(bitmap, resolver, date, location, dir, name, saveInfo, scale, logoVisible))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(uri -> {
                    pendingCount.decrementAndGet();
                    callback.onUriSaved(uri, bitmap);
                }, e -> {
                    pendingCount.decrementAndGet();
                    AppLog.Logger.error("startPictureSave " + e);
                    callback.onUriSaved(null, bitmap);
                });
    }

    /**
     * Saves an album picture's edit as a new picture beside the original (cropPath), then sends
     * {@link #MSG_ALBUM_SAVED} with its MediaStore id.
     */
    public void startAlbumSave(Activity activity, long date, Bitmap bitmap, ContentResolver resolver, Location location,
                               String cropPath, String fileName, LogoManager.SaveInfo saveInfo, float scale,
                               String shareText, boolean logoVisible) {
        // The new picture goes beside the cropped file when there is one, otherwise under
        // CameraConfig.photoDirRoot.
        String dir = cropPath != null ? new File(cropPath).getParent() : CameraConfig.photoDirRoot;
        pendingCount.incrementAndGet();
        Single.fromCallable(() -> saveEdited(bitmap, resolver, date, location, dir, buildImageName(date) + ".jpg",
                saveInfo, scale, logoVisible))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(uri -> {
                    pendingCount.decrementAndGet();
                    // Without a handler ever having been given, the save still happens but no
                    // message is sent.
                    if (handler != null) {
                        handler.obtainMessage(MSG_ALBUM_SAVED, ContentUris.parseId(uri)).sendToTarget();
                    }
                }, e -> {
                    pendingCount.decrementAndGet();
                    AppLog.Logger.error("startAlbumSave " + e);
                });
    }

    private Uri saveEdited(Bitmap bitmap, ContentResolver resolver, long date, Location location, String dir,
                           String name, LogoManager.SaveInfo saveInfo, float scale, boolean logoVisible)
            throws IOException {
        Bitmap out = bitmap;
        boolean tagged = false;
        if (logoVisible && saveInfo != null && saveInfo.getDate() != null) {
            // The logo is stamped on a mutable copy, so the caller's bitmap never changes.
            out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            tagged = insertLogo(out, saveInfo.getDate(), scale, true);
        }
        // A temporary file in the cache lets EXIF be rewritten before the bytes are copied out. It
        // is deleted in finally, whether or not the insert succeeds.
        File file = File.createTempFile("save", ".jpg", context.getCacheDir());
        try {
            try (OutputStream os = new FileOutputStream(file)) {
                writeJpeg(out, os);
            }
            writeExif(null, file, formatDateTime(date), 0, location);
            // Runs after writeExif because each call opens the file and saves its own attributes.
            writeUserComment(file.getPath(), saveInfo, tagged);
            return insertFile(resolver, file, name, date, dir, location);
        } finally {
            // Only the copy made here is recycled, never the caller's bitmap.
            if (out != bitmap) {
                out.recycle();
            }
            file.delete();
        }
    }

    /**
     * Saves the unfiltered picture as dir/NAME_2.jpg, turned by the camera orientation and
     * mirrored for the front camera when those are given.
     */
    public Uri saveOriginal(long date, Bitmap bitmap, ContentResolver resolver, String dir, Location location,
                            Boolean isFront, Boolean flipHorizontal, Boolean smile, Integer orientation) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Matrix matrix = new Matrix();
        if (orientation != null) {
            matrix.postRotate(orientation);
        }
        if (Boolean.TRUE.equals(isFront)) {
            // Applied after the rotation, so the mirror flips the already-turned picture.
            matrix.postScale(-1, 1);
        }
        // With no turn and no mirror the original is written as is, which keeps the recycle in
        // finally off the caller's bitmap.
        Bitmap out = matrix.isIdentity() ? bitmap
                : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        File file = null;
        try {
            file = File.createTempFile("orig", ".jpg", context.getCacheDir());
            try (OutputStream os = new FileOutputStream(file)) {
                writeJpeg(out, os);
            }
            writeExif(null, file, formatDateTime(date), 0, location);
            return insertFile(resolver, file, buildImageName(date) + "_2.jpg", date, dir, location);
        } catch (IOException e) {
            AppLog.Logger.error("saveOriginal " + e);
            return null;
        } finally {
            if (out != bitmap) {
                out.recycle();
            }
            // createTempFile may throw before file is assigned.
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * Draws the date logo at the bottom left, scaled by ratio, with its saving alpha when
     * applyAlpha. Returns whether it was drawn.
     */
    public boolean insertLogo(Bitmap bitmap, ThumbnailOption.LogoRenderer logo, float ratio, boolean applyAlpha) {
        // Canvas needs a mutable bitmap, so immutable or recycled ones are refused here.
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable() || logo == null) {
            return false;
        }
        if (applyAlpha) {
            logo.applyDefaultAlpha();
        }
        // Half the scaled logo height. For example, height 80 at ratio 1.5 scales to 120 with a
        // margin of 60, so the logo's top sits 180 px above the bottom.
        float margin = logo.getIntrinsicHeight() * ratio / 2f;
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(margin, bitmap.getHeight() - margin - logo.getIntrinsicHeight() * ratio);
        // Scaling after the translate keeps the offsets in bitmap pixels.
        canvas.scale(ratio, ratio);
        logo.draw(canvas);
        return true;
    }

    public void writeJpeg(Bitmap bitmap, OutputStream os) throws IOException {
        // compress reports failure by returning false; throwing sends callers down their error
        // path.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os)) {
            throw new IOException("JPEG compression failed");
        }
        os.flush();
    }

    /** Writes the date, orientation (degrees) and location; a null exif reads the file's own. */
    public void writeExif(ExifInterface exif, File file, String dateTime, int orientation, Location location)
            throws IOException {
        if (exif == null) {
            exif = new ExifInterface(file.getAbsolutePath());
        }
        exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTime);
        // Any other value, such as -90 or 45, is written as ORIENTATION_NORMAL.
        int tag = orientation == 90 ? ExifInterface.ORIENTATION_ROTATE_90
                : orientation == 180 ? ExifInterface.ORIENTATION_ROTATE_180
                : orientation == 270 ? ExifInterface.ORIENTATION_ROTATE_270 : ExifInterface.ORIENTATION_NORMAL;
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(tag));
        if (location != null) {
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(location.getLatitude()));
            // toRational drops the sign, so the hemisphere comes only from these refs; 0 counts as
            // N or E.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() >= 0 ? "N" : "S");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(location.getLongitude()));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() >= 0 ? "E" : "W");
        }
        exif.saveAttributes();
    }

    /** Marks a stamped date logo with "L" in the UserComment, which LogoManager.loadSaveInfo reads. */
    public void writeUserComment(String path, LogoManager.SaveInfo saveInfo, boolean tagged) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        // && binds before ||, so "L" is written when tagged, or when saveInfo is non-null and
        // already tagged.
        exif.setAttribute(ExifInterface.TAG_USER_COMMENT, tagged || saveInfo != null && saveInfo.isTagged() ? "L" : "");
        exif.saveAttributes();
    }

    /**
     * Records a picture in MediaStore. With a bitmap (API 29 and above) the picture is written
     * through MediaStore under path's folder; otherwise path names the file already written.
     */
    public Uri insertMediaRecord(ContentResolver resolver, String title, String fileName, long date, int orientation,
                                 String path, long length, Location location, Bitmap bitmap) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.DATE_TAKEN, date);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        // Size is set only when it is known to be positive.
        if (length > 0) {
            values.put(MediaStore.Images.Media.SIZE, length);
        }
        if (bitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The bitmap branch needs a non-null path; only its parent folder is used.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath(new File(path).getParent()));
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream os = resolver.openOutputStream(uri)) {
                writeJpeg(bitmap, os);
            }
            return uri;
        }
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null && path != null) {
            // _data cannot be given on insert; it is set on the new row
            ContentValues data = new ContentValues();
            data.put(MediaStore.Images.Media.DATA, path);
            resolver.update(uri, data, null, null);
        }
        return uri;
    }

    /** Copies a finished JPEG into MediaStore (API 29 and above) or into dir, and records it. */
    private Uri insertFile(ContentResolver resolver, File jpeg, String name, long date, String dir, Location location)
            throws IOException {
        // Case-sensitive: "IMG_1.jpg" gives title "IMG_1", but ".JPG" is kept.
        String title = name.endsWith(".jpg") ? name.substring(0, name.length() - 4) : name;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, title);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.DATE_TAKEN, date);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // From API 29 the folder is given through RELATIVE_PATH, not through a file path.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath(dir));
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream os = resolver.openOutputStream(uri); InputStream is = new FileInputStream(jpeg)) {
                copy(is, os);
            }
            return uri;
        }
        // A null dir falls back to CameraConfig.photoDirPlain.
        File target = new File(dir != null ? dir : CameraConfig.photoDirPlain, name);
        if (!target.getParentFile().exists() && !target.getParentFile().mkdirs()) {
            throw new IOException("mkdir failed: " + target.getParent());
        }
        try (OutputStream os = new FileOutputStream(target); InputStream is = new FileInputStream(jpeg)) {
            copy(is, os);
        }
        // The length is read after the copy, so MediaStore gets the final size.
        return insertMediaRecord(resolver, title, name, date, 0, target.getPath(), target.length(), location, null);
    }

    /** The folder below the shared storage root, e.g. "DCIM/NaturalCamera"; DCIM for any other. */
    private static String relativePath(String dir) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Appending "/" keeps a sibling such as root + "x" from matching. A folder outside the
        // root, e.g. "/other/Pics", becomes "DCIM/Pics".
        if (dir != null && dir.startsWith(root + "/")) {
            return dir.substring(root.length() + 1);
        }
        return dir != null ? Environment.DIRECTORY_DCIM + "/" + new File(dir).getName() : Environment.DIRECTORY_DCIM;
    }

    /** Degrees as EXIF degrees/minutes/seconds, e.g. 37.5 gives "37/1,30/1,0/1000". */
    private static String toRational(double degrees) {
        double d = Math.abs(degrees);
        int deg = (int) d;
        int min = (int) ((d - deg) * 60);
        // Example: 12.3456 gives 12 degrees, 20 minutes and 44.16 s, so "12/1,20/1,44160/1000".
        long sec = Math.round(((d - deg) * 60 - min) * 60 * 1000);
        return deg + "/1," + min + "/1," + sec + "/1000";
    }

    public static void copy(InputStream is, OutputStream os) throws IOException {
        // Copies until end of stream. Neither stream is closed here; the caller owns both.
        byte[] buffer = new byte[16384];
        int n;
        while ((n = is.read(buffer)) > 0) {
            os.write(buffer, 0, n);
        }
    }
}
