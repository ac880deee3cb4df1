/*
 * Static helpers for the camera and album code: image size fitting, a heap check, MediaStore reads
 * and updates by row id, random emoji strings, a linear value mapping, date formatting and
 * device-model checks. A native library is loaded when the class is initialized, so the native
 * init method resolves only after that. The heap check also writes CameraConfig.isDebugMode as a
 * side effect, which other code may read.
 */
package com.zenvilin.album.camera.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;

import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.base.util.AppLog.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AppUtil {


    public static native void init();


    static {
        System.loadLibrary("avmore");
    }

    /**
     * Scales the maxWidth×maxHeight box by the smaller of the two ratios, so the result keeps the
     * box's aspect and fits inside width×height. Odd sides are then raised by one to make them
     * even. Example: 1000×500 with a 400×400 box gives scale min(2.5, 1.25) = 1.25 and a 500×500
     * result. Returns null if any argument is zero.
     */
    public static Point adjustImageScaling(int width, int height, int maxWidth, int maxHeight) {
        if (height != 0 && width != 0 && (maxWidth != 0 && maxHeight != 0)) { //Exception 처리
            float scale = Math.min(
                    (float) width / (float) maxWidth,
                    (float) height / (float) maxHeight
            );
            int scaleWidth = Math.round((float) maxWidth * scale);
            int scaleHeight = Math.round((float) maxHeight * scale);



            if (scaleWidth %2 == 1) {
                scaleWidth += 1;
            }

            if (scaleHeight %2 == 1) {
                scaleHeight += 1;
            }
            return new Point(scaleWidth, scaleHeight);
        } else {
            return null;
        }
    }

    public static boolean checkBitmapFitsInMemory(long width, long height, int bitesPerPixel) {
        // The bitmap fits only if three times its size (in KB) stays below the max heap.
        boolean result = false;
        // Multiplying as long avoids int overflow for large bitmaps. Example: 4000×3000 at 4 bytes
        // per pixel is 46875 KB, and three times that (140625) stays under a 262144 KB heap.
        long unit = width * height * bitesPerPixel / 1024;
        int max = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // The flag is set on both branches, so it always reflects the latest check.
        if ((unit * 3) >= max) {
            CameraConfig.isDebugMode = true;
        } else {
            result = true;
            CameraConfig.isDebugMode = false;
        }
        Logger.info("check memory : " + unit + " : " + max + " isOnlyMute : " + CameraConfig.isDebugMode + " " + width + " " + height);


        return result;
    }

    /**
     * Decrypts the whole buffer in one doFinal call, using an AES key built from the raw bytes.
     * The key length must be a valid AES size, or init throws.
     */
    private static byte[] decodeFile(byte[] key, byte[] fileData) throws Exception {

        SecretKey secretKey = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES");

        cipher.init(Cipher.DECRYPT_MODE, secretKey);

        return cipher.doFinal(fileData);
    }

    public static String getEmojiByUnicode(int unicode) {
        // Character.toChars yields two chars for code points above U+FFFF and throws
        // IllegalArgumentException for invalid ones; the emoji helpers catch that exception.
        return new String(Character.toChars(unicode));
    }

    /**
     * Reads DATE_MODIFIED from the first row whose _ID equals id. A matching row is expected to
     * exist.
     */
    public static long getModifiedDateFromURI(Context context, Uri uri, int id) {
        String[] projection = {MediaStore.Images.ImageColumns.DATE_MODIFIED};

        String[] whereArg = {"" + id};
        Cursor cursor = context.getContentResolver()
                .query(uri,
                        projection,
                        MediaStore.Images.Media._ID + " = ?",
                        whereArg,
                        null);
        int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED);
        cursor.moveToFirst();
        long date = cursor.getLong(column_index_data);
        cursor.close();
        return date;
    }

    public static String getRandomEmoji() {
        // Starts from the first code point, so a failed random pick still yields an emoji.
        int randomEmoji = CameraConfig.emojiCodePoints[0];

        try {
            // Math.random() is below 1, so the index stays within 0 to length-1.
            int temp = (int) (Math.random() * CameraConfig.emojiCodePoints.length);
            randomEmoji = CameraConfig.emojiCodePoints[temp];
        } catch (Exception e) {

        }

        String strEmoji;
        try {
            strEmoji = getEmojiByUnicode(randomEmoji);
        } catch (Exception e) {
            strEmoji = "";
        }
        if (strEmoji == null) {
            strEmoji = "";
        }
        return strEmoji;
    }

    /**
     * Returns the DATA column of the first row for the given content URI.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String realPath = cursor.getString(column_index);
        cursor.close();
        return realPath;
    }

    public static float range(int value, float start, float end) {
        // Maps value 0..5 linearly onto start..end. Example: value 2 with start 0 and end 10 gives
        // 10 × 2 / 5 = 4.
        return (end - start) * value / 5 + start;
    }

    public static boolean isBackCameraFlipModel() {
        return Build.MODEL.equalsIgnoreCase("NEXUS 5x");
    }

    public static boolean isFrontCameraFlipModel() {

        if (Build.MODEL.equalsIgnoreCase("NEXUS 6")
                || Build.MODEL.equalsIgnoreCase("NEXUS 6P")
                || Build.MODEL.equalsIgnoreCase("STA100-2")
                || Build.MODEL.equalsIgnoreCase("E1230")

                ) {
            return true;
        } else {
            return false;
        }
    }


    public static boolean isMainThread() {
        // A thread without a Looper gets null here, so the comparison is false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isSolPrimeDevice() {
        try {
            // equalsIgnoreCase is called on the constants, so a null model simply yields false.
            return "idol4s_skt".equalsIgnoreCase(Build.MODEL)
                    || "T-1000".equalsIgnoreCase(Build.MODEL)
                    || "idol4s".equalsIgnoreCase(Build.MODEL);

        } catch (Exception e) {

            Logger.error("Max", "Exception : " + e.toString());

            e.printStackTrace();
            return false;
        }
    }

    /**
     * Takes a time in seconds and converts it to milliseconds. The result is formatted as
     * year.month.day in the default locale and time zone.
     */
    public static String paserTimeToYM(long param1) {
        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy.MM.dd");
        Date date = new Date(param1 * 1000);
        return sdfNow.format(date);
    }

    /**
     * Writes the new modified date and size into the MediaStore row whose _ID equals id.
     */
    public static void updateContentResolve(ContentResolver contentResolver, Uri uri,int id, long dateModified, long size) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED,dateModified);
        values.put(MediaStore.Images.ImageColumns.SIZE,size);
        String whereArg[] = {""+id};
        Logger.info("id "+id +" / datamodified " + dateModified+ " / size " + size);
        contentResolver.update(uri,values,MediaStore.Images.ImageColumns._ID + " = ?",whereArg);
    }


    /**
     * Builds count random emojis, each followed by a space, so count 2 gives two emojis and a
     * trailing space. An iteration whose conversion throws adds nothing, so fewer emojis may be
     * returned.
     */
    public static String getRandomEmoji(int count) {
        String result = "";
        if (count == 0) {
            return result;
        }
        int randomEmoji = CameraConfig.emojiCodePoints[0];
        for (int i = 0; i < count; i++) {
            try {
                int temp = (int) (Math.random() * CameraConfig.emojiCodePoints.length);
                result = result + getEmojiByUnicode(CameraConfig.emojiCodePoints[temp]) + " ";
            } catch (Exception e) {

            }
        }


        if (result == null) {
            result = "";
        }
        return result;
    }
}
