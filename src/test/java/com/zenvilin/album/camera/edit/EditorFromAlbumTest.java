/*
 * Robolectric tests that drive the photo editor inside ActivityAlbum, opened by
 * StartTest.openEditorOn on a blank 640x480 bitmap. After each click the main looper is idled. The
 * RxJava io and computation schedulers become trampoline, and AsyncTasks run inline, so a tool's
 * work is done before the next assertion. Tool fragments are looked up by tag in the editor
 * fragment's child manager. Results are read from CameraConfig.lastThumbnail, from FilterSelection
 * events on the EventBus, and from the stream Uri of the started share intent.
 */
package com.zenvilin.album.camera.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.FragmentManager;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.StartTest;
import com.zenvilin.album.camera.base.CandySnackbarFragment;
import com.zenvilin.album.camera.camera.FilterSelection;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.edit.sticker.StickerPanelTest;
import com.zenvilin.album.camera.filter.FilterItem;
import com.zenvilin.album.camera.gallery.ActivityAlbum;
import com.zenvilin.android.engine.view.GLTextureBase;
import com.zenvilin.android.sticker.base.PhotoSortView;
import com.zenvilin.base.util.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The editor's own tools, in the editor as Home's filter button and the album open it. */
@RunWith(RobolectricTestRunner.class)
public class EditorFromAlbumTest {

    private ActivityAlbum album;
    /**
     * Child fragment manager of the "frag_edit" fragment, which holds the tool fragments such as
     * "frag_crop". The editor itself and the discard question live in the activity's manager
     * instead.
     */
    private FragmentManager tools;

    @Before
    public void openEditor() throws Exception {
        album = StartTest.openEditorOn(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        tools = album.getSupportFragmentManager().findFragmentByTag("frag_edit").getChildFragmentManager();
        // These are set after the editor is open, so they govern the clicks the tests make rather
        // than the opening itself.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        // the tools' own background tasks (the mosaic's layer) end before the next click, as a user's pause gives them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    private void click(int id) {
        album.findViewById(id).performClick();
        // Idling runs what the click posted to the main thread, so the caller's assertions see its
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a tool of the edit row and confirms it: it is shown, then closed with its result kept. */
    private void applyTool(int button, String tag) {
        click(button);
        assertTrue(tools.findFragmentByTag(tag).isVisible());
        click(R.id.btn_edit_ok);
        // Null, rather than hidden, means OK removed the tool fragment.
        assertNull(tools.findFragmentByTag(tag));
        assertFalse(CameraConfig.lastThumbnail.isRecycled());
    }

    @Test
    public void editRowToolsOpenAndApplyOnOk() {
        click(R.id.btn_edit_edit);
        // The square ratio is picked inside the crop tool. applyTool then clicks crop again and
        // still expects the tool to be visible before OK.
        click(R.id.btn_crop);
        click(R.id.btn_square);
        applyTool(R.id.btn_crop, "frag_crop");
        // Squaring the 640x480 photo keeps the shorter side: 480x480.
        assertEquals(480, CameraConfig.lastThumbnail.getWidth());
        assertEquals(480, CameraConfig.lastThumbnail.getHeight());
        applyTool(R.id.btn_edit_tilt, "frag_tilt");
        applyTool(R.id.btn_mosaic, "frag_mosaic");
        // colour adjust and out-focus bake what GL draws: blank on this host
        applyTool(R.id.btn_color_setting, "frag_adjust");
        // Out-focus is checked by its panel and draw view rather than by a tool tag. OK must hide
        // bottom_panel2 again.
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
        // The started activity is an ACTION_SEND whose stream Uri resolves to image/jpeg, so
        // sharing saved a JPEG first and sent that copy.
        click(R.id.btn_share);
        Intent send = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri saved = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/jpeg", album.getContentResolver().getType(saved));
    }

    @Test
    public void whiteningPlaysItsGuideVideoAndATapClosesIt() {
        click(R.id.btn_edit_beauty);
        // The whitening button sits in the beauty menu, so the menu is opened first.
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
        // The strip view is captured before the presses, so its visibility can be checked after
        // the first one. Each press is followed by an idle. The three presses close, in order, the
        // strip, then bottom_tool_menu, then remove "frag_edit" from the activity.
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

    @Test
    public void aSwipeOverThePhotoStepsTheFilterStrip() {
        List<FilterSelection> shown = new ArrayList<>();
        // Collects every FilterSelection posted during the swipe. It is disposed before the
        // asserts so no later post is counted.
        Disposable listening = EventBus.getDefault().subscribe(FilterSelection.class, shown::add);
        // the finger goes right to left across the photo, above the strength slider
        View photo = album.findViewById(R.id.image_preview);
        // A fifth of the photo's height keeps the whole swipe near its top. x runs from 90% to 10%
        // of the width over 0, 20 and 40 ms.
        float y = photo.getHeight() / 5f;
        // Dispatching through the decor view sends the events down the whole view tree, as a real
        // touch would go.
        View screen = album.getWindow().getDecorView();
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, photo.getWidth() * .9f, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, photo.getWidth() * .5f, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, photo.getWidth() * .1f, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        listening.dispose();

        // One swipe steps the strip exactly once. assertSame checks that the selection's processor
        // is the very shader object the preview holds, not an equal copy.
        assertEquals(1, shown.size());
        assertSame(shown.get(0).getProcessor(), ((GLTextureBase) photo).getShader());
    }

    @Test
    public void randomPicksNeverLeaveAPaidFilterAppliedUnpaid() {
        List<FilterSelection> shown = new ArrayList<>();
        Disposable listening = EventBus.getDefault().subscribe(FilterSelection.class, shown::add);
        // Counts the picks that are locked or carry group id 107, which OK must not apply.
        int heldBack = 0;
        for (int i = 0; i < 80; i++) {
            click(R.id.btn_title_random);
            // Each random click posts a selection, so the last one in the list is the current
            // pick.
            FilterItem picked = shown.get(shown.size() - 1).getFilter();
            if (picked.isLocked() || picked.getGroupId() == 107) {
                // OK asks for the purchase: the strip stays open and nothing is baked in
                click(R.id.btn_edit_ok);
                assertNotNull(tools.findFragmentByTag("frag_filter"));
                heldBack++;
            }
        }
        listening.dispose();
        // The test relies on at least one of the 80 random picks being held back.
        assertTrue(heldBack > 0);
    }

    @Test
    public void aStickerShowsOverThePhotoAndIsBakedIntoTheSharedCopy() throws Exception {
        click(R.id.btn_edit_sticker);
        View panel = tools.findFragmentByTag("frag_sticker").getView();
        // Taps index 1 of the sticker list, then index 0 of its grid, using StickerPanelTest's
        // helper.
        StickerPanelTest.tap(panel.findViewById(R.id.list_stickers), 1);
        StickerPanelTest.tap(panel.findViewById(R.id.grid_stickers), 0);
        // The sticker appears as the first child of logo_layout.
        View overlay = ((ViewGroup) album.findViewById(R.id.logo_layout)).getChildAt(0);
        assertTrue(overlay instanceof PhotoSortView);
        assertTrue(overlay.isShown());

        // OK keeps the sticker, and Share saves and sends the photo. The saved stream is decoded
        // to check it.
        click(R.id.btn_edit_ok);
        click(R.id.btn_share);
        Uri saved = shadowOf(album).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap sent;
        try (InputStream in = album.getContentResolver().openInputStream(saved)) {
            sent = BitmapFactory.decodeStream(in);
        }
        // the photo was black: the sticker's pixels are in the saved copy
        boolean drawn = false;
        // Samples every fourth pixel in each direction and stops at the first whose red+green+blue
        // exceeds 60. Black (0,0,0) gives 0 and fails; a pixel of (30,20,15) gives 65 and counts
        // as drawn.
        for (int y = 0; y < sent.getHeight() && !drawn; y += 4) {
            for (int x = 0; x < sent.getWidth() && !drawn; x += 4) {
                int pixel = sent.getPixel(x, y);
                drawn = Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) > 60;
            }
        }
        assertTrue(drawn);
    }

    @Test
    public void cancelAfterAnEditAsksAndThenClosesTheEditor() {
        // A right rotation confirmed with OK leaves an unsaved edit behind.
        click(R.id.btn_edit_edit);
        click(R.id.btn_rotate);
        tools.findFragmentByTag("frag_rotate").getView().findViewById(R.id.button_rotate_right).performClick();
        click(R.id.btn_edit_ok);
        // Cancel steps back: the edit row, the menu, then the question about the unsaved edit
        for (int i = 0; i < 3; i++) {
            click(R.id.btn_edit_cancel);
        }
        CandySnackbarFragment question = (CandySnackbarFragment) album.getSupportFragmentManager()
                .findFragmentByTag(CandySnackbarFragment.TAG);
        assertTrue(question.isVisible());
        TextView discard = question.getView().findViewById(R.id.button_negative);
        // The negative button must carry the edit_exit_discard text.
        assertEquals(album.getString(R.string.edit_exit_discard), discard.getText().toString());
        discard.performClick();
        // After discarding, two more cancels are needed before "frag_edit" is gone.
        click(R.id.btn_edit_cancel);
        click(R.id.btn_edit_cancel);
        assertNull(album.getSupportFragmentManager().findFragmentByTag("frag_edit"));
    }
}
