package com.zenvilin.android.engine.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Camera1ControllerTest {
    private CameraController controller;

    /** The host's cameras: 0 faces back at 90 degrees, 1 front at 270. */
    @Before
    public void setUp() {
        controller = CameraFactory.create(RuntimeEnvironment.getApplication());
    }

    @Test
    public void opensByIdAndMapsOrientationPerFacing() throws Exception {
        // The back camera's display orientation and image rotation both equal its 90-degree sensor
        // orientation.
        controller.openCamera(0);
        assertTrue(controller.isOpen());
        assertFalse(controller.isFrontCamera());
        assertEquals(90, controller.getDisplayOrientation());
        assertEquals(90, controller.getImageRotation());

        // Opening id 1 switches the same controller to the front camera.
        controller.openCamera(1);
        assertEquals(1, controller.getCameraId());
        assertTrue(controller.isFrontCamera());
        // the front camera's preview is mirrored, so its display rotation runs the other way
        assertEquals(90, controller.getDisplayOrientation());
        // The front camera's image rotation follows its 270-degree sensor orientation.
        assertEquals(270, controller.getImageRotation());

        controller.release();
        assertFalse(controller.isOpen());
    }

    @Test
    public void listsSizesLargestFirstAndSetsFlashAndFocus() throws Exception {
        controller.openCamera(0);
        Camera.Parameters params = controller.getCamera().getParameters();
        // This clears the host's preview sizes and adds three out of order. setParameters then
        // hands them to the camera, so the controller reads these ones.
        shadowOf(params).initSupportedPreviewSizes();
        shadowOf(params).addSupportedPreviewSize(640, 480);
        shadowOf(params).addSupportedPreviewSize(1920, 1080);
        shadowOf(params).addSupportedPreviewSize(1280, 720);
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON);
        shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        controller.getCamera().setParameters(params);

        List<Camera.Size> sizes = controller.getSupportedPreviewSizes2();
        // The controller sorts the sizes by width, largest first: 1920, 1280, 640.
        assertEquals(Arrays.asList(1920, 1280, 640), Arrays.asList(sizes.get(0).width, sizes.get(1).width, sizes.get(2).width));
        assertTrue(controller.hasFlash());
        assertTrue(controller.canSetFocusMode());

        controller.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        controller.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        // The flash mode set through the controller ends up in the camera's own parameters.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, controller.getCamera().getParameters().getFlashMode());
        controller.startFocus();
        // startFocus must start an autofocus request on the open camera.
        assertTrue(shadowOf(controller.getCamera()).hasRequestedAutoFocus());
    }

    @Test
    public void aSingleCameraDeviceOpensOnlyCameraZero() {
        // Camera 0 is added right after the clear, so the list is not empty and the host does not
        // bring back its two cameras. Id 1 therefore does not exist.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        try {
            controller.openCamera(1);
        } catch (Exception expected) {
            // A failed open must leave the controller closed.
            assertFalse(controller.isOpen());
            return;
        }
        // Reached only if openCamera(1) returned without throwing.
        throw new AssertionError("camera 1 of one must not open");
    }
}
