/*
 * Tests FragmentEditImage in a bare FragmentActivity and inside ActivityExternEdit,
 * ActivityExternEditFilter and ActivityAlbum. They check saving to MediaStore, sharing, the filter
 * strip appearing and the album pager after a save. Each test installs its own trampoline
 * schedulers before it opens anything, so loading and saving finish within the looper idles;
 * @After resets them. openEditorOn is also used by FragmentRotateTest and sets no schedulers
 * itself, so callers must set them first. photoFile grants the app its requested permissions and
 * writes the JPEG that the external activities receive.
 */
package com.zenvilin.album.camera.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.album.camera.MediaRows;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.StartTest;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.extern.ActivityExternEdit;
import com.zenvilin.album.camera.extern.ActivityExternEditFilter;
import com.zenvilin.album.camera.gallery.ActivityAlbum;
import com.zenvilin.album.camera.gallery.FragmentAlbumDetail;
import com.zenvilin.album.camera.gallery.GalleryItem2;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class FragmentEditImageTest {

    @After
    public void resetSchedulers() {
        // The scheduler hooks are global, so they are cleared after every test.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    /**
     * Opens the editor as ActivityExternEditBase does: the screen measured, the picture's file
     * named and handed in by setImage.
     */
    static FragmentEditImage openEditorOn(Bitmap picture) throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The layout helper is refreshed for this activity before the editor is added.
        LayoutHelper.getInstance2(activity).refreshLayout();
        File file = new File(activity.getFilesDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // cropPath points at the written PNG before the fragment is added.
        CameraConfig.cropPath = file.getPath();
        FragmentEditImage editor = new FragmentEditImage();
        // commitNow adds the fragment synchronously, so its view exists when setImage and the
        // tests' findViewById run.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, editor, "frag_edit").commitNow();
        editor.setImage(Uri.fromFile(file));
        // The load posted by setImage completes here, provided the caller set trampoline
        // schedulers.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    @Test
    public void savingTheOpenedPictureWritesAJpegToMediaStore() throws Exception {
        // Set before openEditorOn so the picture's decode and the save both finish synchronously.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        Bitmap picture = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        FragmentEditImage editor = openEditorOn(picture);

        editor.getView().findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the MIME column is queried. moveToFirst proves at least one row was written, and
        // the first row must be a JPEG even though the editor opened a PNG.
        try (Cursor cursor = editor.requireActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.MIME_TYPE}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("image/jpeg", cursor.getString(0));
        }
    }

    /** A photo of the given size that another app hands over, to the app granted what it asks. */
    private static Uri photoFile(int width, int height) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reads the permissions the manifest requests and grants all of them to the app.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Every call writes the same file name, so a later call replaces the earlier photo.
        File photo = new File(app.getFilesDir(), "sent.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(photo);
    }

    @Test
    public void shareAfterAnEditFromAnotherAppSendsTheSavedCopy() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        ActivityExternEdit extern = Robolectric.buildActivity(ActivityExternEdit.class,
                new Intent(Intent.ACTION_EDIT).setDataAndType(photoFile(40, 30), "image/jpeg")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View editor = extern.getSupportFragmentManager().findFragmentByTag("frag_edit").getView();
        editor.findViewById(R.id.btn_rotate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The rotate tool's button is found through the activity, not the editor view.
        extern.findViewById(R.id.button_rotate_right).performClick();
        editor.findViewById(R.id.btn_edit_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent send = shadowOf(extern).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri saved = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/jpeg", extern.getContentResolver().getType(saved));
    }

    @Test
    public void theFilterEntryShowsItsStripWhenThePictureLoadsBeforeTheSurface() throws Exception {
        // the picture decodes as the editor lays out, before the preview's surface is given
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        // Cleared so the width check below can only pass through this load.
        CameraConfig.lastThumbnail = null;
        ActivityExternEditFilter extern = Robolectric.buildActivity(ActivityExternEditFilter.class,
                new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photoFile(40, 30)))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // 40 is the width photoFile was given.
        assertEquals(40, CameraConfig.lastThumbnail.getWidth());
        assertTrue(extern.findViewById(R.id.rv_filter).isShown());
    }

    @Test
    public void theAlbumsPictureStaysWhenItLoadsBeforeTheNavigationEnds() throws Exception {
        // the album's decode of the photo ends inside the navigation that starts it
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        ActivityAlbum album = StartTest.openEditorOn(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

        // The thumbnail must be the 64-wide picture and still usable, and the strip must be shown.
        assertEquals(64, CameraConfig.lastThumbnail.getWidth());
        assertFalse(CameraConfig.lastThumbnail.isRecycled());
        assertTrue(album.findViewById(R.id.rv_filter).isShown());
    }

    @Test
    public void afterASaveInTheEditorTheAlbumsPagerHoldsThePhotosOnly() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "a.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Adds a media row for the file so the album lists it.
        MediaRows.image(photo.getPath(), "Cam", 1_600_000_000L);
        // the album as Home's gallery button opens it, its grid a date header and the photo
        ActivityAlbum album = Robolectric.buildActivity(ActivityAlbum.class, new Intent().putExtra("isFromCamera", true))
                .setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = album.findViewById(R.id.recyclerView);
        // The grid is measured and laid out by hand at 1080x1920 so that its view holders exist.
        // Position 1 is the photo, after the header at 0.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the pager's Edit, the filter strip (which loads the picture), then Save
        for (int id : new int[]{R.id.album_edit, R.id.btn_edit_filter, R.id.btn_save}) {
            album.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        FragmentAlbumDetail pager = (FragmentAlbumDetail) album.getSupportFragmentManager().findFragmentByTag("frag_album_detail");
        // After the save the pager's list holds exactly one entry, and it is a GalleryItem2.
        assertEquals(1, pager.getDataList().size());
        assertTrue(pager.getDataList().get(0) instanceof GalleryItem2);
    }
}
