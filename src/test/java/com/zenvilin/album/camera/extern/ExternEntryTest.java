/*
 * Drives the external entry activities the way another app would, with GET_CONTENT, IMAGE_CAPTURE,
 * VIDEO_CAPTURE, SEND and EDIT intents, and checks what each starts and what result it sets.
 * Robolectric does not run a started activity. The tests therefore read the intent the entry
 * started for a result, run the target themselves when needed, and feed its result back with
 * receiveResult. useCamera does this for CameraActivity: it pumps preview frames through the
 * HostCamera shadow and presses the shutter on a schedule until the camera finishes.
 */
package com.zenvilin.album.camera.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zenvilin.album.camera.MediaRows;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.camera.CameraActivity;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.gallery.ActivityAlbum;
import com.zenvilin.album.camera.host.HostCamera;
import com.zenvilin.android.engine.view.CameraView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class ExternEntryTest {

    @Before
    public void grant() {
        // Granted on the application before any activity starts, so the camera and storage screens
        // find their permissions held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume; the idle then runs what those
        // steps posted to the main looper.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void getContentOpensTheAlbumAndHandsBackItsPick() {
        Activity extern = start(ActivityExternAlbum.class, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")).get();
        // getNext consumes the recorded intent, which is also the key that receiveResult matches
        // below.
        ShadowActivity.IntentForResult album = shadowOf(extern).getNextStartedActivityForResult();
        assertEquals(ActivityAlbum.class.getName(), album.intent.getComponent().getClassName());
        assertTrue(album.intent.getBooleanExtra("isImageGetIntent", false));

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // RESULT_OK with the picked uri as data; the entry must pass the same uri on as its own
        // result.
        shadowOf(extern).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Activity.RESULT_OK, shadowOf(extern).getResultCode());
        assertEquals(picked, shadowOf(extern).getResultIntent().getData());
    }

    @Test
    public void imageCaptureShootsIntoTheCallersOutput() throws Exception {
        File output = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.jpg");
        Activity extern = start(ActivityExternCamera.class, new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output))).get();
        // The caller's output uri is already held in the static CameraConfig.lastImageUri once the
        // entry has started.
        assertEquals(Uri.fromFile(output), CameraConfig.lastImageUri);
        // peek leaves the intent queued, so useCamera can still take it with getNext.
        Intent started = shadowOf(extern).peekNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());

        useCamera(extern, R.id.button_shutter, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(extern).getResultCode());
        assertTrue(extern.isFinishing());
        // The shot was written to the caller's file and decodes to a real image.
        assertTrue(BitmapFactory.decodeFile(output.getPath()).getWidth() > 0);
    }

    /**
     * The camera, opened as the system opens it for the entry, with the sensor's frames: its shutter
     * pressed the given times, until it finishes; its result goes back to the entry.
     */
    private static void useCamera(Activity extern, int shutter, int presses) throws Exception {
        // The entry's started intent is run as a real CameraActivity, as the system would run it.
        Intent started = shadowOf(extern).getNextStartedActivityForResult().intent;
        CameraActivity camera = start(CameraActivity.class, started).get();
        // cameraView is a private field, read by reflection to reach the camera helper.
        CameraView cameraView = ReflectionHelpers.getField(camera, "cameraView");
        // Up to 500 rounds of 20 ms on both the looper clock and the real clock, ending early once
        // the camera finishes itself.
        for (int i = 0; i < 500 && !camera.isFinishing(); i++) {
            // The round check comes first, so presses only counts down on rounds 49, 99, 149 and
            // so on; with 2 presses, the clicks fall on rounds 49 and 99, which the video tests
            // use to start and stop a clip.
            if (i % 50 == 49 && presses-- > 0) camera.findViewById(shutter).performClick();
            // A frame is fed only while the helper holds a camera.
            if (cameraView.getCameraHelper().getCamera() != null) {
                ((HostCamera) Shadow.extract(cameraView.getCameraHelper().getCamera())).feedPreviewFrame();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Whatever result the camera holds when the loop ends is delivered to the entry as the
        // answer to its started intent.
        shadowOf(extern).receiveResult(started, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    @Test
    public void imageCaptureWithoutAnOutputReturnsTheShotsGalleryRow() throws Exception {
        Activity extern = start(ActivityExternCamera.class, new Intent(MediaStore.ACTION_IMAGE_CAPTURE)).get();
        useCamera(extern, R.id.button_shutter, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(extern).getResultCode());
        // Without EXTRA_OUTPUT in the request, the result carries the new gallery row's uri in its
        // own EXTRA_OUTPUT extra.
        Uri row = shadowOf(extern).getResultIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The row belongs to the media provider, and opening it yields the shot's bytes.
        assertEquals(MediaStore.AUTHORITY, row.getAuthority());
        try (InputStream in = extern.getContentResolver().openInputStream(row)) {
            assertTrue(BitmapFactory.decodeStream(in).getWidth() > 0);
        }
    }

    @Test
    public void videoCaptureOpensTheCameraForVideo() {
        Activity extern = start(ActivityExternVideo.class, new Intent(MediaStore.ACTION_VIDEO_CAPTURE)).get();
        Intent started = shadowOf(extern).getNextStartedActivityForResult().intent;
        // The entry marks the camera intent for video, and the camera then shows its video
        // shutter.
        assertTrue(started.getBooleanExtra("isVideoCaptureIntent", false));
        CameraActivity camera = start(CameraActivity.class, started).get();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.video_shutter).getVisibility());
    }

    @Test
    public void videoCaptureRecordsAndReturnsTheClipsGalleryRow() throws Exception {
        Activity extern = start(ActivityExternVideo.class, new Intent(MediaStore.ACTION_VIDEO_CAPTURE)).get();
        // Two presses: the first starts recording and the second stops it.
        useCamera(extern, R.id.video_shutter, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(extern).getResultCode());
        // Querying the returned data uri finds exactly one gallery row for the clip.
        try (Cursor row = extern.getContentResolver().query(shadowOf(extern).getResultIntent().getData(), null, null, null, null)) {
            assertEquals(1, row.getCount());
        }
    }

    @Test
    public void videoCaptureWritesTheClipToTheCallersOutput() throws Exception {
        File output = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
        Activity extern = start(ActivityExternVideo.class, new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output))).get();
        useCamera(extern, R.id.video_shutter, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(extern).getResultCode());
        // With an output given, the result data is that same file uri, and the file exists
        // afterwards.
        assertEquals(Uri.fromFile(output), shadowOf(extern).getResultIntent().getData());
        assertTrue(output.exists());
    }

    @Test
    public void sendOpensTheEditorOnItsDestinationAndKeepsItForTheSameFile() {
        // A gallery row for a photo at that path, passed as the SEND stream.
        Uri photo = MediaRows.image("/sdcard/DCIM/Cam/face.jpg", "Cam", 1_600_000_000L);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo);
        ActivityController<ActivityExternBeautyEdit> controller = start(ActivityExternBeautyEdit.class, send);
        ActivityExternBeautyEdit extern = controller.get();

        Fragment editor = extern.getSupportFragmentManager().findFragmentByTag("frag_edit");
        // The editor fragment is found by its tag and opens on the face-edit function.
        assertEquals("nav_face_edit", editor.getArguments().getString("navFunction"));
        // CameraConfig.lastImageUri holds the file uri of the row's path, not the content uri that
        // was sent.
        assertEquals(Uri.parse("file:///sdcard/DCIM/Cam/face.jpg"), CameraConfig.lastImageUri);

        Intent shown = extern.getIntent();
        // newIntent with a copy of the same SEND; getIntent must still return the first intent
        // object.
        controller.newIntent(new Intent(send));
        assertSame(shown, extern.getIntent());
    }

    @Test
    public void sendWithoutAPhotoCloses() {
        // A SEND with no EXTRA_STREAM has no photo, so the entry finishes at once.
        assertTrue(start(ActivityExternBeautyEdit.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")).get().isFinishing());
    }

    @Test
    public void editOfAFileOpensTheEditorOnThatPhoto() throws Exception {
        // Io work runs on the calling thread, so the photo is loaded by the time start returns.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sent.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 30 JPEG whose width is checked in the thumbnail below.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // cropPath is a static, cleared so a value left from an earlier test cannot carry over.
        CameraConfig.cropPath = null;
        try {
            start(ActivityExternEdit.class, new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(photo), "image/jpeg"));
        } finally {
            RxJavaPlugins.reset();
        }
        // The loaded photo becomes CameraConfig.lastThumbnail at its own 40-pixel width.
        assertEquals(40, CameraConfig.lastThumbnail.getWidth());
    }
}
