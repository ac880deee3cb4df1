package com.zenvilin.album.camera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.folder.CollageLayout;
import com.zenvilin.base.util.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

/**
 * The camera screen opened on the host's camera, shooting through its own shutter button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraCaptureTest.JpegCamera.class)
public class CameraCaptureTest {

    /** The host's camera, handing takePicture a real 640x480 JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        public static int shots;
        @RealObject Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            shots++;
            Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.RED);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    private final List<SaveResult> saved = new ArrayList<>();
    private Disposable subscription;
    private ActivityController<CameraActivity> controller;

    @Before
    public void openCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        JpegCamera.shots = 0;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        subscription = EventBus.getDefault().subscribe(SaveResult.class, saved::add);
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        subscription.dispose();
        controller.pause().stop().destroy();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void highQualityShotSavesTheHardwareJpeg() throws Exception {
        CameraConfig.qualityLevel = CameraConfig.Quality.HIGH;
        List<RatioSelection> ratios = new ArrayList<>();
        Disposable ratio = EventBus.getDefault().subscribe(RatioSelection.class, ratios::add);
        controller.get().applyRatio(PictureRatio.PIC_1X1, CollageLayout.EMPTY, true);
        waitFor(ratios);
        ratio.dispose();
        controller.get().findViewById(R.id.button_shutter).performClick();
        waitFor(saved);

        assertEquals(1, JpegCamera.shots);
        assertNotNull(saved.get(0).getUri());
        try (InputStream in = controller.get().getContentResolver().openInputStream(saved.get(0).getUri())) {
            Bitmap shot = BitmapFactory.decodeStream(in);
            // 1:1 crops the 640x480 picture to its centre square
            assertEquals(480, shot.getWidth());
            assertEquals(480, shot.getHeight());
        }
    }

    @Test
    public void normalQualityShootsSilentlyFromThePreview() {
        CameraConfig.qualityLevel = CameraConfig.Quality.NORMAL;
        controller.get().findViewById(R.id.button_shutter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, JpegCamera.shots);
    }

    /** Background steps post their results to the main looper. */
    private static void waitFor(List<?> results) throws InterruptedException {
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("nothing arrived", !results.isEmpty());
    }
}
