package com.zenvilin.album.camera.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.zenvilin.album.camera.MediaRows;
import com.zenvilin.album.camera.camera.CameraActivity;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.gallery.ActivityAlbum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ExternEntryTest {

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void getContentOpensTheAlbumAndHandsBackItsPick() {
        Activity extern = start(ActivityExternAlbum.class, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")).get();
        ShadowActivity.IntentForResult album = shadowOf(extern).getNextStartedActivityForResult();
        assertEquals(ActivityAlbum.class.getName(), album.intent.getComponent().getClassName());
        assertTrue(album.intent.getBooleanExtra("isImageGetIntent", false));

        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(extern).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Activity.RESULT_OK, shadowOf(extern).getResultCode());
        assertEquals(picked, shadowOf(extern).getResultIntent().getData());
    }

    @Test
    public void imageCaptureOpensTheCameraAndHandsBackItsOutput() {
        Uri output = Uri.parse("file:///sdcard/Download/shot.jpg");
        Activity extern = start(ActivityExternCamera.class,
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)).get();
        assertEquals(output, CameraConfig.lastImageUri);
        ShadowActivity.IntentForResult camera = shadowOf(extern).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertTrue(camera.intent.getBooleanExtra("isImageCaptureIntent", false));

        shadowOf(extern).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        assertEquals(output, shadowOf(extern).getResultIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(extern.isFinishing());
    }

    @Test
    public void sendOpensTheEditorOnItsDestinationAndKeepsItForTheSameFile() {
        Uri photo = MediaRows.image("/sdcard/DCIM/Cam/face.jpg", "Cam", 1_600_000_000L);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo);
        ActivityController<ActivityExternBeautyEdit> controller = start(ActivityExternBeautyEdit.class, send);
        ActivityExternBeautyEdit extern = controller.get();

        Fragment editor = extern.getSupportFragmentManager().findFragmentByTag("frag_edit");
        assertEquals("nav_face_edit", editor.getArguments().getString("navFunction"));
        assertEquals(Uri.parse("file:///sdcard/DCIM/Cam/face.jpg"), CameraConfig.lastImageUri);

        Intent shown = extern.getIntent();
        controller.newIntent(new Intent(send));
        assertSame(shown, extern.getIntent());
    }
}
