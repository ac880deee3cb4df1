/*
 * Checks two things about saving an edited picture. First, a save with a date logo ends up in the
 * media store as a JPEG that keeps its width and carries the capture time and a logo mark in EXIF.
 * Second, the date logo is drawn into the lower-left part of a bitmap, and only when that bitmap
 * is mutable. Before each test, the RxJava io and main-thread schedulers are swapped for the
 * trampoline, so a save finishes, callbacks included, before startPictureSave returns. After each
 * test they are reset.
 */
package com.zenvilin.album.camera.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.zenvilin.album.camera.edit.logo.LogoManager;
import com.zenvilin.base.ui.ThumbnailOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class ImageSaverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void runSavesInline() {
        // The trampoline runs work on the calling thread, so onUriSaved has already set saved[0]
        // by the time the assertions run.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void resetSchedulers() {
        // Both plugin sets are reset, or the trampoline handlers would stay in place for later
        // tests in the same JVM.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    /**
     * The bitmap is one flat colour, so any pixel that is not Color.BLUE must have been drawn by
     * the logo.
     */
    private static Bitmap blue(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    /**
     * Refreshes the manager's date and then takes the first date item, which both tests use as the
     * logo renderer.
     */
    private ThumbnailOption.LogoRenderer dateLogo() {
        LogoManager logoManager = LogoManager.getInstance(context);
        logoManager.refreshDate();
        return logoManager.getDateItems().get(0);
    }

    @Test
    public void savedEditIsAJpegInMediaStoreWithItsDateAndLogoMark() throws Exception {
        LogoManager.SaveInfo info = new LogoManager.SaveInfo();
        info.setDate(dateLogo());
        // A final one-element array lets the anonymous callback hand the Uri back, since it cannot
        // assign a local variable.
        Uri[] saved = new Uri[1];
        // The timestamp 1000L is checked again below through formatDateTime, and the SaveInfo
        // carries the date logo.
        ImageSaver.getOrCreate(context, null).startPictureSave(blue(64, 48), context.getContentResolver(), "IMG_T",
                1000L, null, null, "IMG_T.jpg", new ImageSaver.SaveCallback() {
                    @Override
                    public void onUriSaved(Uri uri, Bitmap bitmap) {
                        saved[0] = uri;
                    }

                    @Override
                    public void onFileSaved(Uri uri, boolean needClose) {
                    }
                }, info, 1f, true);

        assertNotNull(saved[0]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Copies the saved stream in 8 KB chunks until read reports no more bytes.
        try (InputStream in = context.getContentResolver().openInputStream(saved[0])) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        byte[] jpeg = bytes.toByteArray();
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The decoded width matches the 64-pixel source at scale 1f.
        assertEquals(64, decoded.getWidth());
        ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
        // The EXIF date is the one ImageSaver.formatDateTime gives for the same timestamp that was
        // passed to the save.
        assertEquals(ImageSaver.formatDateTime(1000L), exif.getAttribute(ExifInterface.TAG_DATETIME));
        // With a date logo in the SaveInfo, the user comment must hold "L".
        assertEquals("L", exif.getAttribute(ExifInterface.TAG_USER_COMMENT));
    }

    @Test
    public void dateLogoIsStampedAtTheBottomLeftOnlyOnAMutableBitmap() {
        ImageSaver saver = ImageSaver.getOrCreate(context, null);
        Bitmap bitmap = blue(400, 300);
        assertTrue(saver.insertLogo(bitmap, dateLogo(), 1f, true));
        boolean stamped = false;
        // Scans the left half (x below 200) and the bottom half (y from 150) of the 400x300
        // bitmap, and stops at the first pixel that is not blue.
        for (int x = 0; x < 200 && !stamped; x++) {
            for (int y = 150; y < 300 && !stamped; y++) {
                stamped = bitmap.getPixel(x, y) != Color.BLUE;
            }
        }
        assertTrue(stamped);
        // The top-right corner stays blue, so the stamp does not fill the whole bitmap.
        assertEquals(Color.BLUE, bitmap.getPixel(399, 0));
        // copy with false gives an immutable bitmap, and insertLogo must refuse it and return
        // false.
        assertFalse(saver.insertLogo(blue(10, 10).copy(Bitmap.Config.ARGB_8888, false), dateLogo(), 1f, true));
    }
}
