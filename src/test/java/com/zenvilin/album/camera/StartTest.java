package com.zenvilin.album.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenvilin.album.camera.camera.ActivityCamera;
import com.zenvilin.album.camera.camera.CameraActivity;
import com.zenvilin.album.camera.edit.FragmentEditImage;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.gallery.ActivityAlbum;
import com.zenvilin.album.camera.gallery.FragmentGridAlbum;
import com.zenvilin.album.camera.gallery.GalleryItem2;
import com.zenvilin.album.camera.home.HomeActivity;
import com.zenvilin.album.camera.home.HomeTest;
import com.zenvilin.android.engine.filter.MasterFilterGroup;
import com.zenvilin.android.engine.view.GLTextureBase;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.StartPointSeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The program's start: the Application, then the launcher, then Home, as RunApp starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The screens a test opened; their fragments listen on the app's event bus until destroyed. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            screen.pause().stop().destroy();
        }
        opened.clear();
    }

    /** Starts the activity that the intent names, as the system would. */
    static <T extends Activity> T start(Intent intent, Class<T> type) throws Exception {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
        opened.add(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** The launcher, then Home with the user's first-run grant and privacy agreement given. */
    static HomeActivity home() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RuntimeEnvironment.getApplication()
                .getPackageManager().getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                        PackageManager.GET_PERMISSIONS)
                .requestedPermissions);
        RuntimeEnvironment.getApplication().getSharedPreferences(HtmlHelper.sourceTitle, 0)
                .edit().putBoolean("isPrivacyAgree_r", true).commit();
        ActivityCamera launcher = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        return start(shadowOf(launcher).getNextStartedActivity(), HomeActivity.class);
    }

    @Test
    public void launcherOpensHomeWithItsCameraButtonAndPages() throws Exception {
        assertEquals("s_lumera", HtmlHelper.sourceTitle);
        HomeActivity home = home();
        assertTrue(home.findViewById(R.id.btn_camera).isShown());
        ViewPager pages = home.findViewById(R.id.pager);
        assertEquals(2, pages.getAdapter().getCount());
    }

    @Test
    public void homesCameraButtonOpensTheCameraOnTheBackCamera() throws Exception {
        HomeActivity home = home();
        // until the app opens its camera, the last one opened is the front one
        Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT).release();
        home.findViewById(R.id.btn_camera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CameraActivity camera = start(shadowOf(home).getNextStartedActivity(), CameraActivity.class);

        assertTrue(camera.findViewById(R.id.button_shutter).isShown());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void beautyCameraStartPageOpensTheFrontCameraAtTheNextStart() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.binding_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HomeTest.settingRow(home, R.string.setting_start_page_beauty).findViewById(R.id.containerLayout).performClick();
        // a new process starts on the main page until Home reads the stored one
        CameraConfig.startPage = CameraConfig.CameraPage.START_PAGE_MAIN;
        Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK).release();

        HomeActivity restarted = home();
        start(shadowOf(restarted).getNextStartedActivity(), CameraActivity.class);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void forcedUpdateStopsBeforeHome() {
        RuntimeEnvironment.getApplication().getSharedPreferences(HtmlHelper.sourceTitle, 0)
                .edit().putInt("forceMinimumVersion", Integer.MAX_VALUE).commit();
        ActivityCamera launcher = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    /** Home's filter button, the album, then a tap on the one photo: the editor as the album opens it. */
    public static ActivityAlbum openEditorOn(Bitmap picture) throws Exception {
        return openEditorOn(picture, home -> home.findViewById(R.id.binding_4).performClick());
    }

    /** The editor as the album opens it when the user picks the one photo after the tap on Home. */
    public static ActivityAlbum openEditorOn(Bitmap picture, Consumer<HomeActivity> tap) throws Exception {
        // as at a fresh start, no picture is held from an earlier test's camera or editor
        CameraConfig.lastThumbnail = null;
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "a.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaRows.image(photo.getPath(), "Cam", 1_600_000_000L);
        HomeActivity home = home();
        tap.accept(home);
        shadowOf(Looper.getMainLooper()).idle();
        ActivityAlbum album = start(shadowOf(home).getNextStartedActivity(), ActivityAlbum.class);
        RecyclerView grid = album.findViewById(R.id.recyclerView);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        FragmentGridAlbum photos = (FragmentGridAlbum) album.getSupportFragmentManager().findFragmentByTag("frag_grid_album");
        // the album loads the MediaStore rows in the background
        for (int i = 0; i < 500 && photos.getItems().size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        grid.layout(0, 0, 1080, 1920);
        List<?> cells = photos.getItems();
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i) instanceof GalleryItem2) {
                grid.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        // the editor decodes the photo in the background, then opens the filter strip on it (or,
        // from a Home feature, the beauty and body rows)
        for (int i = 0; i < 500 && album.findViewById(R.id.rv_filter) == null
                && (album.findViewById(R.id.bottom_panel) == null || !album.findViewById(R.id.bottom_panel).isShown()); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return album;
    }

    @Test
    public void homesFilterButtonOpensTheAlbumAndTheEditorOnAMediaStorePhoto() throws Exception {
        ActivityAlbum album = openEditorOn(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));

        assertTrue(album.getSupportFragmentManager().findFragmentByTag("frag_edit") instanceof FragmentEditImage);
        assertTrue(CameraConfig.cropPath.endsWith("a.jpg"));
        // Home's filter button opens the editor on its filter strip: a tap picks a filter, and
        // the strength set on the slider stays with it when it is picked again
        RecyclerView strip = album.findViewById(R.id.rv_filter);
        StartPointSeekBar strength = album.findViewById(R.id.adjust_filter3);
        int picked = strip.getChildAdapterPosition(strip.getChildAt(2));
        int other = strip.getChildAdapterPosition(strip.getChildAt(4));
        strip.findViewHolderForAdapterPosition(picked).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((GLTextureBase) album.findViewById(R.id.image_preview)).getShader() instanceof MasterFilterGroup);
        strength.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, strength.getWidth() / 2f, 10, 0));
        strength.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, strength.getWidth() * 0.2f, 10, 0));
        strength.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, strength.getWidth() * 0.2f, 10, 0));
        int set = strength.getProgress();
        strip.findViewHolderForAdapterPosition(other).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, strength.getProgress());
        strip.findViewHolderForAdapterPosition(picked).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(set > 0 && set < 50);
        assertEquals(set, strength.getProgress());
    }
}
