/*
 * Robolectric tests for JPBeauty. Setup waits for its native library to load, and each test then
 * stores a bitmap, runs a warp or a colour check and reads the result. Teardown releases
 * everything with uninitAll.
 */
package com.cysavan.android.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.getkeepsafe.relinker.ReLinker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JPBeautyTest {
    private JPBeauty beauty;

    @Before
    public void load() throws InterruptedException {
        // The latch opens only on success. A failed load leaves it closed, so the await below
        // fails after 10 seconds.
        CountDownLatch loaded = new CountDownLatch(1);
        beauty = new JPBeauty(RuntimeEnvironment.getApplication(), new ReLinker.LoadListener() {
            @Override
            public void success() {
                loaded.countDown();
            }

            @Override
            public void failure(Throwable error) {
            }
        });
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
    }

    @After
    public void release() {
        beauty.uninitAll();
    }

    @Test
    public void bulgeMovesPixelsOutwardsWithinTheRadiusOnly() {
        Bitmap source = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // Red is 6·x and green is 6·y, so the colour of each result pixel tells which source
        // position it came from.
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 40; x++) source.setPixel(x, y, Color.rgb(x * 6, y * 6, 0));
        beauty.storeBitmap(source, false);
        beauty.initBulgeEye();
        beauty.computeBulgeEye(20, 20, 0.5, 10);
        Bitmap result = beauty.getBitmap();
        beauty.uninitBulgeEye();

        // (25, 20) now shows what lay at x = 20 + 5 * (1 - 0.5 * (1 - 0.25)) = 23.125
        assertEquals(Color.rgb(139, 120, 0), result.getPixel(25, 20));
        // Red 6 × 23.125 = 138.75 rounds to 139, and green stays 6 × 20 = 120, as checked above.
        // The centre pixel itself does not move.
        assertEquals(source.getPixel(20, 20), result.getPixel(20, 20));
        // A squared distance of 100 or more from (20, 20) lies at or outside the radius of 10.
        // Every pixel there must match the source.
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 40; x++)
                if ((x - 20) * (x - 20) + (y - 20) * (y - 20) >= 100)
                    assertEquals(source.getPixel(x, y), result.getPixel(x, y));
    }

    @Test
    public void skinTestAcceptsASkinToneAndRejectsOtherColours() {
        beauty.storeBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), true);
        assertTrue(beauty.isSkin(224, 172, 140));
        assertFalse(beauty.isSkin(40, 80, 200));
        assertFalse(beauty.isSkin(0, 200, 0));
    }
}
