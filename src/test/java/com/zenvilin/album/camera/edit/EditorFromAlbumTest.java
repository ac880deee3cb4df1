package com.zenvilin.album.camera.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import androidx.fragment.app.FragmentManager;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.StartTest;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.gallery.ActivityAlbum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The editor's own tools, in the editor as Home's filter button and the album open it. */
@RunWith(RobolectricTestRunner.class)
public class EditorFromAlbumTest {

    private ActivityAlbum album;
    private FragmentManager tools;

    @Before
    public void openEditor() throws Exception {
        album = StartTest.openEditorOn(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        tools = album.getSupportFragmentManager().findFragmentByTag("frag_edit").getChildFragmentManager();
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    private void click(int id) {
        album.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a tool of the edit row and confirms it: it is shown, then closed with its result kept. */
    private void applyTool(int button, String tag) {
        click(button);
        assertTrue(tools.findFragmentByTag(tag).isVisible());
        click(R.id.btn_edit_ok);
        assertNull(tools.findFragmentByTag(tag));
        assertFalse(CameraConfig.lastThumbnail.isRecycled());
    }

    @Test
    public void editRowToolsOpenAndApplyOnOk() {
        click(R.id.btn_edit_edit);
        click(R.id.btn_crop);
        click(R.id.btn_square);
        applyTool(R.id.btn_crop, "frag_crop");
        assertEquals(480, CameraConfig.lastThumbnail.getWidth());
        assertEquals(480, CameraConfig.lastThumbnail.getHeight());
        applyTool(R.id.btn_edit_tilt, "frag_tilt");
        applyTool(R.id.btn_mosaic, "frag_mosaic");
        // colour adjust and out-focus bake what GL draws: blank on this host
        applyTool(R.id.btn_color_setting, "frag_adjust");
        click(R.id.btn_outfocusing);
        assertTrue(album.findViewById(R.id.bottom_panel2).isShown());
        assertTrue(album.findViewById(R.id.draw_view).isShown());
        click(R.id.btn_edit_ok);
        assertFalse(album.findViewById(R.id.bottom_panel2).isShown());
        assertFalse(CameraConfig.lastThumbnail.isRecycled());
        // the date logo's panel opens over the photo (it is stamped in on save)
        click(R.id.btn_watermark);
        assertTrue(tools.findFragmentByTag("frag_logo").isVisible());
    }

    @Test
    public void shareSavesThePhotoAndSendsTheSavedCopy() {
        click(R.id.btn_share);
        Intent send = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri saved = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/jpeg", album.getContentResolver().getType(saved));
    }

    @Test
    public void whiteningPlaysItsGuideVideoAndATapClosesIt() {
        click(R.id.btn_edit_beauty);
        click(R.id.btn_whitenning);
        VideoView video = album.findViewById(R.id.video_view);
        assertTrue(video.isShown());
        assertEquals("android.resource://" + album.getPackageName() + "/" + R.raw.guide_whitening,
                shadowOf(video).getVideoURIString());
        click(R.id.ly_guide);
        assertFalse(video.isShown());
    }

    @Test
    public void backClosesTheFilterStripThenTheMenuThenTheEditor() {
        View strip = album.findViewById(R.id.rv_filter);
        album.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(strip.isShown());
        album.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(album.findViewById(R.id.bottom_tool_menu).isShown());
        album.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(album.getSupportFragmentManager().findFragmentByTag("frag_edit"));
    }
}
