/*
 * Tests CameraWorker steps that need no camera and return RxJava singles, read with blockingGet.
 * The computation and main-thread schedulers are swapped for trampoline before each test and
 * restored after, so the work runs on the test thread. One test decodes a JPEG of a blank 400x300
 * bitmap twice, with a different ratio and CameraConfig.gestureEnabled value each time. The other
 * steps the timer value through its cycle.
 */
package com.zenvilin.album.camera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.android.engine.base.BaseConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * The capture steps that need no camera: decoding and cropping a picture, and the timer cycle.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraWorkerTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own worker.
     */
    private final CameraWorker worker = new CameraWorker(null);

    @Before
    public void runInPlace() {
        // Trampoline runs scheduled work on the calling thread, so blockingGet returns without
        // waiting on another thread. These handlers are global, hence the reset in reset().
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void reset() {
        // Restores the default schedulers so later tests in the same JVM are not left on
        // trampoline.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Test
    public void decodeKeepsTheOriginalOnlyWhenSaveOriginalIsOnAndCropsToTheRatio() {
        // A static, so the value stays set for any test that runs after this one.
        BaseConfig.textureLevel = 4096;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        // With gestureEnabled off and a 4:3 ratio on a 400x300 input, no original is kept and the
        // edited width stays 400.
        CameraConfig.gestureEnabled = false;
        ImageSet plain = worker.decodeCapturedBytes(jpeg.toByteArray(), PictureRatio.PIC_4X3, false, false, null).blockingGet();
        assertNull(plain.original);
        assertEquals(400, plain.edited.getWidth());

        // With gestureEnabled on and 1:1, the crop takes the shorter side: 400x300 becomes
        // 300x300. The original is present in this run and is 300 wide too.
        CameraConfig.gestureEnabled = true;
        ImageSet square = worker.decodeCapturedBytes(jpeg.toByteArray(), PictureRatio.PIC_1X1, false, false, null).blockingGet();
        assertEquals(300, square.edited.getWidth());
        assertEquals(300, square.edited.getHeight());
        assertEquals(300, square.original.getWidth());
    }

    @Test
    public void timerCyclesAndVideoSkipsFifteenSeconds() {
        // Starting from 0, each photo call returns the next value: 3, 5, 10, 15, then 0 again. In
        // video mode 10 goes straight to 0, skipping 15.
        int timer = 0;
        int[] photo = {3, 5, 10, 15, 0};
        for (int expected : photo) {
            timer = worker.cycleTimer(timer, false, null).blockingGet();
            assertEquals(expected, timer);
        }
        assertEquals(0, (int) worker.cycleTimer(10, true, null).blockingGet());
    }
}
