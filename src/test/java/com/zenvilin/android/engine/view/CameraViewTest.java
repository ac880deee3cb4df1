package com.zenvilin.android.engine.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import com.zenvilin.album.camera.host.HostCamera;
import com.zenvilin.android.engine.base.BaseConfig;
import com.zenvilin.base.util.WeakHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    /** Waits until the GL thread has run everything queued before. */
    private static void awaitGl(CameraView2 view) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void glSetupGatesTheBackCameraPreviewAndAPictureComesBackAsJpeg() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BaseConfig.deviceLevel = 0;
        CameraView2 view = new CameraView2(context);
        CameraView preview = new CameraView(context, 0) {
            @Override
            public void onFailedOpenCamera(String s) {
            }

            @Override
            public void onActivitySetting() {
            }
        };
        preview.setPreview(view);
        preview.setHandler(new WeakHandler(Looper.getMainLooper()));
        assertFalse(preview.startPreview());

        // the view gets its texture: the GL thread sets up and measures the GPU, the camera opens
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        awaitGl(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8000, BaseConfig.deviceLevel);
        assertTrue(preview.startPreview());
        awaitGl(view);
        Camera camera = preview.getCameraHelper().getCamera();
        HostCamera device = Shadow.extract(camera);
        assertTrue(device.isPreviewing());
        assertFalse(preview.getCameraHelper().isFrontCamera());

        device.feedPreviewFrame();
        awaitGl(view);
        assertTrue(view.isReady());

        byte[][] jpeg = new byte[1][];
        preview.capture(null, (data, c) -> jpeg[0] = data);
        shadowOf(Looper.getMainLooper()).idle();
        Camera.Size size = camera.getParameters().getPictureSize();
        assertEquals(size.width, BitmapFactory.decodeByteArray(jpeg[0], 0, jpeg[0].length).getWidth());
    }
}
