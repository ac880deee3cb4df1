/*
 * Robolectric tests of ImageNativeLibrary's pixel transforms on tiny bitmaps whose pixels have
 * known colours. Each test builds a source with bitmap, hands it to the library, runs an operation
 * and then reads the library's stored result back with assertPixels. assertPixels checks the
 * width, the height and every pixel in row-major order. The last test feeds a synthetic NV21 frame
 * to the static scan and checks the coordinate pairs it writes.
 */
package com.cysavan.android.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageNativeLibraryTest {
    private static final int A = Color.RED, B = Color.GREEN, C = Color.BLUE, D = Color.BLACK, E = Color.WHITE, F = Color.YELLOW;

    private static Bitmap bitmap(int width, int height, int... colours) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(colours, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static void assertPixels(ImageNativeLibrary library, int width, int height, int... colours) {
        Bitmap bitmap = library.getBitmap();
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        assertArrayEquals(colours, pixels);
    }

    @Test
    public void rotatesAndFlipsTheStoredPixels() {
        // The source starts as rows A B C / D E F. A clockwise quarter turn reads each column from
        // bottom to top into a row, giving D A / E B / F C. Two counter-clockwise turns then
        // amount to a half turn, which reverses the whole sequence.
        ImageNativeLibrary library = new ImageNativeLibrary(bitmap(3, 2, A, B, C, D, E, F));
        library.rotateCw90();
        assertPixels(library, 2, 3, D, A, E, B, F, C);
        library.rotateCcw90();
        library.rotateCcw90();
        assertPixels(library, 2, 3, C, F, B, E, A, D);
        // This clockwise turn restores A B C / D E F. The half turn then reverses it, the
        // horizontal flip mirrors each row, and the vertical flip swaps the rows back to the
        // start.
        library.rotateCw90();
        library.rotate180();
        assertPixels(library, 3, 2, F, E, D, C, B, A);
        library.flipHorizontal();
        assertPixels(library, 3, 2, D, E, F, A, B, C);
        library.flipVertical();
        assertPixels(library, 3, 2, A, B, C, D, E, F);
    }

    @Test
    public void scalesByNearestNeighbourAndBilinear() {
        ImageNativeLibrary library = new ImageNativeLibrary(bitmap(2, 1, D, E));
        library.scale(4, 2, ImageNativeLibrary.ScaleMode.NearestNeighbour);
        assertPixels(library, 4, 2, D, D, E, E, D, D, E, E);
        // The library holds the scaled 4 x 2 result, so a fresh 2 x 1 source is stored before the
        // second scale.
        library.storeBitmap(bitmap(2, 1, D, E));
        library.scale(4, 1, ImageNativeLibrary.ScaleMode.BilinearInterpolation);
        // The inner greys lie a quarter and three quarters of the way from 0 to 255. So 63.75
        // rounds to 64 and 191.25 rounds to 191.
        assertPixels(library, 4, 1, D, Color.rgb(64, 64, 64), Color.rgb(191, 191, 191), E);
    }

    @Test
    public void nv21ScanReturnsTheSkinPointsOfAFrame() {
        // 16 x 16, skin chroma on the left half, grey on the right
        byte[] frame = new byte[16 * 16 * 3 / 2];
        Arrays.fill(frame, 0, 256, (byte) 150);
        // The first 256 bytes are the 16 x 16 luma plane. The next 128 bytes form 8 rows of 16
        // interleaved chroma bytes, one pair per 2 x 2 block. So the first 8 bytes of each row
        // cover pixel columns 0 to 7.
        for (int i = 256; i < frame.length; i += 2) {
            boolean left = (i - 256) % 16 < 8;
            frame[i] = (byte) (left ? 153 : 128);
            frame[i + 1] = (byte) (left ? 102 : 128);
        }
        int[] points = new int[64];
        // The array is prefilled with -1, so any x, y pair that the scan leaves unwritten fails
        // the range checks below.
        Arrays.fill(points, -1);
        ImageNativeLibrary.nv21ToRgbaNeon(frame, 16, 16, null, points, 64, 500);
        for (int i = 0; i < points.length; i += 2) {
            assertTrue(points[i] >= 0 && points[i] < 8);
            assertTrue(points[i + 1] >= 0 && points[i + 1] < 16);
        }
    }
}
