/*
 * Static helpers for the photo capture path: fitting a picture size to texture limits, detecting
 * tall screens, turning a saved file uri into one that can be shared, naming saved images,
 * rendering a bitmap through a shader, rotating and mirroring bitmaps, and ratio and step math.
 * Nothing is stored here. Values are read from shared static config (BaseConfig, CameraConfig,
 * HtmlHelper, GlConfig). applyFilterToBitmap keeps a fixed order: it begins the shader, sets up a
 * per-call renderer and processor, renders, releases both, then ends the shader.
 */
package com.zenvilin.album.camera.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.save.StorageUtils;
import com.zenvilin.android.engine.base.BaseConfig;
import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.core.BeautyProcessor;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.android.engine.gl.GlConfig;
import com.zenvilin.android.engine.view.PreviewRenderer;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.AppLog.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CameraImageUtils {

    /**
     * Scales the size down so that its longer side fits the maximum picture size.
     * @param point size to scale in place
     */
    public static void scaleToMaxSize(Point point) {
        // Target length for the longer side. For example, a textureLevel of 4096 gives 4096 *
        // 0.803125 = 3289.6, truncated to 3289.
        int maxPixel = (int) (BaseConfig.textureLevel * 0.803125f);
        // The size is left untouched only when both sides are below textureLevel. If either side
        // reaches it, the longer side is scaled to maxPixel. For example, with textureLevel 4096,
        // 5000x3000 gives ratio 3289/5000 = 0.6578, so the result is 3289x1973.
        if (point.x < BaseConfig.textureLevel && point.y < BaseConfig.textureLevel)
            return;

        // The ratio comes from the longer side. When the sides are equal, y is used, which gives
        // the same result.
        float ratio = (point.x > point.y) ? ((float) maxPixel / point.x) : ((float) maxPixel / point.y);

        point.x = (int) (point.x * ratio);
        point.y = (int) (point.y * ratio);

        Logger.info("C.MAX_PIC_SIZE : " + BaseConfig.deviceLevel + " C.MAX_TEX_SIZE : " + BaseConfig.memoryLevel + " " + point.x + ", " + point.y + " ratio : " + ratio);
    }

    /**
     * Check full ratio support.
     * @param context the {@link Context}
     * @return true if screen is tall aspect ratio device.
     */
    public static boolean supportsFullRatio(Context context) {
        // The check is skipped only when this preference is explicitly false. A missing key
        // defaults to true, so the screen ratio decides.
        if(!context.getSharedPreferences(HtmlHelper.sourceTitle, Context.MODE_PRIVATE).getBoolean("pref_support_full_ratio", true))
            return false;

        float r = LayoutHelper.getInstance2(context).getScreenRatio(context);
        // The threshold is 16/9 ≈ 1.778, and a screen of exactly 16:9 counts as tall.
        return (r >= 16f / 9f);
    }

    /**
     * Returns a uri suited to sharing. On Android 11 and later it looks the file up in MediaStore.
     * On Android 7 to 10 it builds a FileProvider uri under the authority packageName +
     * ".provider". Below Android 7, and whenever no replacement is found, the input uri is
     * returned unchanged.
     */
    public static Uri resolveShareUri(Activity activity, Uri fileUri) {
        // On Android 11 and later, the newest image row with the given file name replaces the given uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            String[] project = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME};
            Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            ContentResolver contentResolver = activity.getContentResolver();

            // Matches on the display name, taken as the last path segment of the uri. If several
            // rows share that name, ascending id order puts the newest last.
            Cursor cursor = contentResolver.query(
                    collection,
                    project,
                    MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                    new String[]{fileUri.getLastPathSegment()},
                    MediaStore.MediaColumns._ID + " ASC"
            );

            // A null cursor, or one with no rows, leaves fileUri as given.
            if (cursor != null) {
                // The cursor is sorted by id, so the last row is the newest matching image.
                if (cursor.moveToLast()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));

                    // Builds a content uri from the row id, always under the primary external
                    // images collection.
                    fileUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String root = StorageUtils.getSecondaryStoragePath(activity);
            // A uri whose text contains the secondary storage root is treated as being on
            // removable storage. Such a file is copied into the cache before it is shared.
            boolean copied = fileUri.toString().contains(root);

            Logger.info("robin Nougat file share, is from Sd ? " + copied);

            if (copied) {
                // Only a uri ending in .png keeps that extension. Every other file is copied as
                // .jpg.
                String ext = fileUri.toString().endsWith(".png") ? ".png" : ".jpg";
                if (copyToCache(activity, fileUri, ext)) {
                    // This file name must match the one copyToCache writes, cacheDir/sharedPicture
                    // plus the extension.
                    fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(activity.getCacheDir(), "/sharedPicture" + ext));
                } else {
                    Logger.info("robin fail to create file");
                }
            } else {
                String share = fileUri.toString();
                String[] parts = share.split(Environment.getExternalStorageDirectory().toString());
                if (parts != null && parts.length > 0) {
                    String rawPath = parts[parts.length - 1];
                    fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(Environment.getExternalStorageDirectory(), rawPath));
                } else {
                    Logger.info("robin fail to make content uri");
                }
            }
            Logger.debug("robin converted uri : " + fileUri);
        }

        return fileUri;
    }

    /**
     * Copies the file at the uri's path into one fixed cache file, sharedPicture plus the
     * extension. Each call therefore replaces the previous shared copy.
     */
    @TargetApi(24)
    private static boolean copyToCache(Context context, @NonNull Uri fileUri, @NonNull String ext) {
        String originFilePath = fileUri.getPath();
        String newFilePath = context.getCacheDir() + "/sharedPicture" + ext;

        File sharedFile = new File(context.getCacheDir(), "sharedPicture" + ext);

        if (sharedFile.exists()) {
            Logger.info("robin delete old shared file");
            // The delete result is not checked. The output stream below opens with append false,
            // so any leftover file is truncated anyway.
            sharedFile.delete();
        }

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        boolean success = false;
        try {
            bis = new BufferedInputStream(new FileInputStream(originFilePath));
            bos = new BufferedOutputStream(new FileOutputStream(newFilePath, false));
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1 at end of file.
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bis != null)
                    bis.close();
                if (bos != null)
                    bos.close();
                // Returns true from finally only when the copy finished and the streams close.
                return success;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Build file name.
     * @return file name
     */
    @SuppressLint("SimpleDateFormat")
    public static String buildImageName(long when) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(when);
        final String format = "yyyyMMdd_HHmmssSSS";

        return "IMG_" + new SimpleDateFormat(format).format(calendar.getTime());
    }

    /**
     * Return result bitmap applied filter.
     * @param temp source bitmap
     * @param orientation image orientation
     * @return bitmap applied filter
     */
    public static Bitmap applyFilterToBitmap(Bitmap temp, int orientation, boolean isFrontType, boolean mirrorVertical, Shader shader) {
        Logger.trace("trace crash getBitmapWithFilterApplied1");
        if(shader != null)
            shader.beginRender();

        PreviewRenderer renderer = new PreviewRenderer(shader);
        Rotation r = Rotation.NORMAL;
        boolean v = mirrorVertical;
        // The defaults, a horizontal flip plus the caller's vertical mirror, apply unchanged only
        // in the front-camera 0 and 180 cases. Every other case overrides at least one of them.
        boolean h = true;

        int w;
        int h2;

        w = temp.getWidth();
        h2 = temp.getHeight();

        Logger.info("getBitmapWithFilterApplied orientate : " + orientation);
        Logger.trace("trace crash getBitmapWithFilterApplied2 : " + orientation);


        switch (orientation) {
            // Example: a back camera at 90 degrees with a 4000x3000 bitmap gets ROTATION_270, no
            // horizontal flip, a vertical flip, and a 3000x4000 processor.
            case 90:
                r = Rotation.ROTATION_270;
                h = false;
                w = temp.getHeight();
                h2 = temp.getWidth();
                if(isFrontType)
                    v = !mirrorVertical;
                else
                    v = true;
                break;
            // The horizontal flip stays on. A front camera toggles between NORMAL and 180 degrees
            // by mirrorVertical, while a back camera uses NORMAL without the vertical flip.
            case 180:
                if(isFrontType)
                    r = mirrorVertical ? Rotation.NORMAL : Rotation.ROTATION_180;
                else {
                    r = Rotation.NORMAL;
                    v = false;
                }
                break;
            // This is the reverse of 180 degrees: a front camera uses 180 degrees when
            // mirrorVertical is set, and a back camera always rotates 180 degrees without the
            // vertical flip.
            case 0:
                if(isFrontType)
                    r = mirrorVertical ? Rotation.ROTATION_180 : Rotation.NORMAL;
                else {
                    r = Rotation.ROTATION_180;
                    v = false;
                }
                break;
            case 270:
                r = Rotation.ROTATION_90;
                h = false;
                w = temp.getHeight();
                h2 = temp.getWidth();
                if(isFrontType)
                    v = !mirrorVertical;
                else
                    v = true;
                break;
            // Any angle other than 0, 90, 180 or 270 gets no rotation, no flips and the original
            // size.
            default:
                h = false;
                v = false;
                break;
        }

        Logger.trace("trace crash getBitmapWithFilterApplied3 : " + orientation);
        renderer.setRotationAndFlip(r, h, v);
        Logger.trace("trace crash getBitmapWithFilterApplied4");
        Bitmap bmp = null;
        BeautyProcessor beautyProcessor = new BeautyProcessor(w, h2);
        beautyProcessor.setRenderer(renderer);

        Logger.trace("trace crash getBitmapWithFilterApplied5");
        renderer.setImageBitmap(temp, false);
        Logger.trace("trace crash getBitmapWithFilterApplied6");
        // Since && binds tighter than ||, the source is kept and rendered into when it is mutable
        // on KitKat or later, or when it is already recycled. Otherwise it is recycled here, after
        // setImageBitmap, and renderBitmap produces a new bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && temp.isMutable() || temp.isRecycled()) {
            if(beautyProcessor.isReady())
                bmp = beautyProcessor.renderToBitmap(temp);
        } else {
            temp.recycle();
            if(beautyProcessor.isReady())
                bmp = beautyProcessor.renderBitmap();
        }
        Logger.info("getBitmapWithFilterApplied takenTimeBitmap");
        Logger.trace("trace crash getBitmapWithFilterApplied7");
        // The processor and renderer are created for each call and released before returning.
        // endRender pairs with the beginRender at the start.
        beautyProcessor.destroy();
        renderer.release();

        if(shader != null)
            shader.endRender();
        Logger.trace("trace crash getBitmapWithFilterApplied8");
        return bmp;
    }

    /**
     * Returns CameraConfig.photoDirRoot, a slash, then the generated image name with .jpg.
     */
    public static String buildImagePath(long when) {
        String fileName = buildImageName(when) + ".jpg";
        String dirRaw = CameraConfig.photoDirRoot;
        String dirPath = fileName.equals("") ? Uri.parse(dirRaw).getPath() : dirRaw;
        return dirPath + "/" + fileName;
    }

    public static String buildSecondaryImagePath(long when) {
        // The "_2.jpg" suffix gives the second image the same stem as buildImagePath for the same
        // time, for example IMG_x.jpg and IMG_x_2.jpg.
        String fileName = buildImageName(when) + "_2.jpg";
        String dirRaw = CameraConfig.photoDirRoot;
        String dirPath = fileName.equals("") ? Uri.parse(dirRaw).getPath() : dirRaw;
        return dirPath + "/" + fileName;
    }

    /**
     * Compute ratio.
     * @param ratio picture ratio
     * @return bitmap height ratio
     */
    public static float computeRatio(PictureRatio ratio) {
        double h = HtmlHelper.cachedPoint.x;

        h *= (ratio == PictureRatio.PIC_FULL) ? 1.77777777777778 :
                    ((ratio == PictureRatio.PIC_4X3) ? 1.33333333333333 : 1d);

        return ((float) HtmlHelper.cachedPoint.y / (int) h);
    }

    /**
     * Rotate bitmap.
     * @param bitmap src bitmap
     * @param orientation rotation angle
     * @param isFrontType front camera
     * @return rotated bitmap
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation, boolean isFrontType) {
        Bitmap temp = null;
        if(isFrontType && !GlConfig.frontMirrorDisabled) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            Bitmap temp2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            Matrix m1 = new Matrix();
            temp = Bitmap.createBitmap(temp2.getWidth(), temp2.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c1 = new Canvas(temp);
            Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Scaling x by -1 about the centre mirrors the image horizontally while keeping it on
            // the canvas.
            m1.setScale(-1, 1,temp.getWidth() / 2, temp.getHeight() / 2);
            c1.drawBitmap(temp2, m1, p1);
            // Only the intermediate rotated copy is recycled. The mirrored result is returned.
            if(temp2 != null && !temp2.isRecycled())
                temp2.recycle();
        } else {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            temp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return temp;
    }

    /**
     * Linear interpolation in five steps.
     * @param fraction step
     * @param startValue start value
     * @param endValue end value
     * @return interpolation
     */
    public static float interpolate(int fraction, float startValue, float endValue) {
        return startValue + (endValue - startValue) * fraction / 5f;
    }
}
