/*
 * Drives the camera preview stack end to end under Robolectric: a CameraView controller bound to a
 * CameraView2 texture view, a shadowed camera whose preview frames are fed by hand, and the GL
 * thread the view runs. Camera opening, GPU setup, frame delivery and capture results move between
 * the GL thread and the main thread. The tests therefore alternate awaitGl, which drains the GL
 * queue, with idling the main looper. The first test follows preview from attachment through a
 * JPEG capture to teardown. The second holds the GL thread on a latch, so a muted capture is still
 * queued when the view is released.
 */
package com.zenvilin.android.engine.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;

import com.zenvilin.album.camera.host.HostCamera;
import com.zenvilin.android.engine.base.BaseConfig;
import com.zenvilin.base.util.WeakHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    /** Waits until the GL thread has run everything queued before. */
    private static void awaitGl(CameraView2 view) throws InterruptedException {
        // A task queued behind everything already on the GL thread counts down only after those
        // tasks have run, so waiting on it acts as a barrier. The 5-second limit turns a stalled
        // GL thread into a failure instead of a hang.
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** The back camera's controller, previewing into the view. */
    private static CameraView previewOn(Activity activity, CameraView2 view) {
        // Camera 0 with empty callbacks: the tests check state directly, not through open failures
        // or a settings screen.
        CameraView preview = new CameraView(activity, 0) {
            @Override
            public void onFailedOpenCamera(String s) {
            }

            @Override
            public void onActivitySetting() {
            }
        };
        preview.setPreview(view);
        // The handler is bound to the main looper, so anything the controller posts through it
        // runs only when a test idles that looper.
        preview.setHandler(new WeakHandler(Looper.getMainLooper()));
        return preview;
    }

    @Test
    public void glSetupGatesTheBackCameraPreviewAndAPictureComesBackAsJpeg() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Resetting deviceLevel to 0 means the later check for 8000 can only pass if the GL setup
        // wrote the value.
        BaseConfig.deviceLevel = 0;
        CameraView2 view = new CameraView2(activity.get());
        CameraView preview = previewOn(activity.get(), view);
        // Before the view is attached and has its texture, starting preview fails.
        assertFalse(preview.startPreview());

        // attached and laid out, the view gets its texture: the GL thread sets up and measures the
        // GPU, the camera opens
        activity.get().setContentView(view);
        // Idling lets attachment and layout finish, so the texture becomes available and the GL
        // thread's setup is queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isAvailable());
        // The barrier waits for the GL setup. The following idle runs what that setup posted back
        // to the main thread, and only then does deviceLevel hold the measured value.
        awaitGl(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8000, BaseConfig.deviceLevel);
        assertTrue(preview.startPreview());
        // Preview start queues work on the GL thread, so its effect on the camera is read only
        // after this barrier.
        awaitGl(view);
        Camera camera = preview.getCameraHelper().getCamera();
        // Shadow.extract returns the HostCamera shadow behind the camera, which reports preview
        // state and can push frames.
        HostCamera device = Shadow.extract(camera);
        assertTrue(device.isPreviewing());
        assertFalse(preview.getCameraHelper().isFrontCamera());

        // The fed frame is handled on the GL thread; after the barrier, the view reports itself
        // ready.
        device.feedPreviewFrame();
        awaitGl(view);
        assertTrue(view.isReady());

        // A one-element array lets the callback lambda store the bytes it receives.
        byte[][] jpeg = new byte[1][];
        // The picture callback runs on the main looper, hence the idle before jpeg[0] is read.
        preview.capture(null, (data, c) -> jpeg[0] = data);
        shadowOf(Looper.getMainLooper()).idle();
        Camera.Size size = camera.getParameters().getPictureSize();
        // Decoding the bytes shows they form a valid image, and its width matches the camera's
        // configured picture size.
        assertEquals(size.width, BitmapFactory.decodeByteArray(jpeg[0], 0, jpeg[0].length).getWidth());

        // the texture goes with the window, and the camera with it
        activity.pause().stop().destroy();
        assertFalse(view.isAvailable());
        assertFalse(preview.getCameraHelper().isOpen());
    }

    @Test
    public void aMutedShotStillQueuedWhenTheViewIsReleasedIsDropped() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        CameraView2 view = new CameraView2(activity.get());
        CameraView preview = previewOn(activity.get(), view);
        activity.get().setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        awaitGl(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview.startPreview());
        awaitGl(view);
        Camera camera = preview.getCameraHelper().getCamera();
        HostCamera device = Shadow.extract(camera);
        device.feedPreviewFrame();
        awaitGl(view);
        assertTrue(view.isReady());

        // the shot waits on the GL thread while the screen goes and releases the view
        CountDownLatch gate = new CountDownLatch(1);
        // This task blocks the GL thread until the gate opens, so the capture queued next cannot
        // run before the view is released.
        view.queueEvent(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Either comparator callback bumps this counter, so it counts every comparison that
        // reached the test.
        int[] results = {0};
        preview.captureMuteMode(new CameraView.BitmapComparator() {
            @Override
            public boolean matchesPreview(android.graphics.Bitmap bitmap1, android.graphics.Bitmap bitmap2) {
                results[0]++;
                return true;
            }

            @Override
            public boolean matchesOriginal(android.graphics.Bitmap bitmap1, android.graphics.Bitmap bitmap2) {
                results[0]++;
                return true;
            }
        }, true, 0, false, false);
        view.setFps(null);
        view.release();
        // Opening the gate only after release makes the queued capture run against the released
        // view.
        gate.countDown();

        // the GL thread lives on and no result reaches the released screen
        awaitGl(view);
        shadowOf(Looper.getMainLooper()).idle();
        // Zero means neither comparison ran for the dropped shot.
        assertEquals(0, results[0]);
        activity.pause().stop().destroy();
    }
}
