package com.zenvilin.album.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.edit.FragmentEditImage;
import com.zenvilin.album.camera.edit.body.FragmentSpring;
import com.zenvilin.album.camera.gallery.ActivityAlbum;
import com.zenvilin.album.camera.gallery.FragmentGridAlbum;
import com.zenvilin.album.camera.gallery.GalleryItem2;
import com.zenvilin.album.camera.home.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The beauty and body menus of the editor as the album opens it: a tool's OK changes the picture. */
@RunWith(RobolectricTestRunner.class)
public class BeautyFromEditorTest {

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void click(View root, int id) throws InterruptedException {
        root.findViewById(id).performClick();
        idle();
    }

    @Test
    public void blemishBrushAndHeightSliderChangeTheEditorsPictureOnOk() throws Exception {
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "a.jpg");
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++) picture.setPixel(x, y, ((x / 8 + y / 8) & 1) == 0 ? Color.BLACK : Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaRows.image(photo.getPath(), "Cam", 1_600_000_000L);
        HomeActivity home = StartTest.home();
        click(home.findViewById(android.R.id.content), R.id.binding_4);
        ActivityAlbum album = StartTest.start(shadowOf(home).getNextStartedActivity(), ActivityAlbum.class);
        FragmentGridAlbum photos = (FragmentGridAlbum) album.getSupportFragmentManager().findFragmentByTag("frag_grid_album");
        for (int i = 0; i < 100 && photos.getItems().size() < 2; i++) idle();
        RecyclerView grid = album.findViewById(R.id.recyclerView);
        for (int i = 0; i < photos.getItems().size(); i++) {
            if (photos.getItems().get(i) instanceof GalleryItem2) grid.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        idle();
        FragmentEditImage editor = (FragmentEditImage) album.getSupportFragmentManager().findFragmentByTag("frag_edit");
        FragmentManager tools = editor.getChildFragmentManager();
        View root = editor.getView();

        click(root, R.id.btn_edit_beauty);
        assertTrue(root.findViewById(R.id.btn_remove_mean).isShown());
        click(root, R.id.btn_remove_mean);
        View brush = tools.findFragmentByTag("frag_blur").getView().findViewById(R.id.blurView);
        Bitmap before = CameraConfig.lastThumbnail.copy(Bitmap.Config.ARGB_8888, false);
        float y = brush.getHeight() / 2f;
        brush.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, brush.getWidth() * .2f, y, 0));
        brush.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, brush.getWidth() * .5f, y, 0));
        brush.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, brush.getWidth() * .8f, y, 0));
        click(root, R.id.btn_edit_ok);
        assertNull(tools.findFragmentByTag("frag_blur"));
        assertFalse(CameraConfig.lastThumbnail.sameAs(before));

        // a tap on the other tab closes the open row; the next one opens it
        click(root, R.id.btn_edit_body);
        if (!root.findViewById(R.id.btn_spring).isShown()) click(root, R.id.btn_edit_body);
        assertTrue(root.findViewById(R.id.btn_spring).isShown());
        click(root, R.id.btn_spring);
        assertTrue(tools.findFragmentByTag("frag_spring") instanceof FragmentSpring);
        SeekBar slider = tools.findFragmentByTag("frag_spring").getView().findViewById(R.id.sticker_seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(slider);
        slider.setProgress(75);
        listener.onProgressChanged(slider, 75, true);
        listener.onStopTrackingTouch(slider);
        idle();
        click(root, R.id.btn_edit_ok);
        assertNull(tools.findFragmentByTag("frag_spring"));
        assertTrue(CameraConfig.lastThumbnail.getHeight() > 480);
        assertEquals(640, CameraConfig.lastThumbnail.getWidth());
    }
}
