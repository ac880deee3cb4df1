/*
 * Robolectric tests that drive the app as a user would. Each test writes a photo and its
 * MediaStore row, opens Home, the album and the editor, then opens a beauty or body tool. It acts
 * on the tool, presses OK and compares CameraConfig.lastThumbnail with a copy taken beforehand.
 * idle and click pump the main looper while background work posts back. openTool shows a tool's
 * row if needed and waits for its busy indicator to clear, and face draws a picture the face tools
 * can work on. The first test swaps the Rx schedulers, and the teardown resets them for the tests
 * that follow.
 */
package com.zenvilin.album.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The beauty and body menus of the editor as the album opens it: a tool's OK changes the picture. */
@RunWith(RobolectricTestRunner.class)
public class BeautyFromEditorTest {

    /**
     * Undoes the scheduler hooks the first test installs, so later tests run their Rx work on real
     * threads again.
     */
    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    /**
     * Runs the main looper's queue ten times, sleeping 20 ms between rounds. The sleeps give
     * background threads time to post their results back to the main thread.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Clicks the view with that id under root, then lets the work it posted run.
     */
    private static void click(View root, int id) throws InterruptedException {
        root.findViewById(id).performClick();
        idle();
    }

    @Test
    public void blemishBrushAndHeightSliderChangeTheEditorsPictureOnOk() throws Exception {
        // Trampoline runs each scheduled task on the thread that schedules it. That lets the
        // album's and editor's Rx work finish within the idle calls.
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "a.jpg");
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // An 8-pixel checkerboard: black where x / 8 + y / 8 is even. So (0, 0) to (7, 7) is black
        // and (8, 0) is white.
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++) picture.setPixel(x, y, ((x / 8 + y / 8) & 1) == 0 ? Color.BLACK : Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The MediaStore row lets the album find the file written above.
        MediaRows.image(photo.getPath(), "Cam", 1_600_000_000L);
        HomeActivity home = StartTest.home();
        // binding_4 on Home starts the album activity, and the shadow records that start for the
        // next line.
        click(home.findViewById(android.R.id.content), R.id.binding_4);
        ActivityAlbum album = StartTest.start(shadowOf(home).getNextStartedActivity(), ActivityAlbum.class);
        FragmentGridAlbum photos = (FragmentGridAlbum) album.getSupportFragmentManager().findFragmentByTag("frag_grid_album");
        // Waits up to 100 idle rounds until the grid holds at least two items. It then clicks each
        // GalleryItem2 cell to open the editor.
        for (int i = 0; i < 100 && photos.getItems().size() < 2; i++) idle();
        RecyclerView grid = album.findViewById(R.id.recyclerView);
        for (int i = 0; i < photos.getItems().size(); i++) {
            if (photos.getItems().get(i) instanceof GalleryItem2) grid.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        idle();
        // Clicking the photo adds the editor under the tag frag_edit. Its tools open as child
        // fragments, which is why tools and root below are taken from it.
        FragmentEditImage editor = (FragmentEditImage) album.getSupportFragmentManager().findFragmentByTag("frag_edit");
        FragmentManager tools = editor.getChildFragmentManager();
        View root = editor.getView();

        click(root, R.id.btn_edit_beauty);
        assertTrue(root.findViewById(R.id.btn_remove_mean).isShown());
        click(root, R.id.btn_remove_mean);
        View brush = tools.findFragmentByTag("frag_blur").getView().findViewById(R.id.blurView);
        // The copy freezes the pixels as they are now, for the sameAs check after OK.
        Bitmap before = CameraConfig.lastThumbnail.copy(Bitmap.Config.ARGB_8888, false);
        float y = brush.getHeight() / 2f;
        // A stroke across the middle of the brush view from 20% to 80% of its width, with down,
        // move and up events 20 ms apart.
        brush.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, brush.getWidth() * .2f, y, 0));
        brush.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, brush.getWidth() * .5f, y, 0));
        brush.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, brush.getWidth() * .8f, y, 0));
        click(root, R.id.btn_edit_ok);
        // OK closes the tool and removes its fragment, and the picture in lastThumbnail then
        // differs from the copy.
        assertNull(tools.findFragmentByTag("frag_blur"));
        assertFalse(CameraConfig.lastThumbnail.sameAs(before));

        // a tap on the other tab closes the open row; the next one opens it
        click(root, R.id.btn_edit_body);
        if (!root.findViewById(R.id.btn_spring).isShown()) click(root, R.id.btn_edit_body);
        assertTrue(root.findViewById(R.id.btn_spring).isShown());
        click(root, R.id.btn_spring);
        assertTrue(tools.findFragmentByTag("frag_spring") instanceof FragmentSpring);
        SeekBar slider = tools.findFragmentByTag("frag_spring").getView().findViewById(R.id.sticker_seekbar);
        // The listener is read from the Robolectric shadow, exactly as the app set it on the
        // slider.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        // The listener calls follow the order a drag delivers them: start, change with fromUser
        // true, then stop. setProgress on its own reports fromUser false.
        listener.onStartTrackingTouch(slider);
        slider.setProgress(75);
        listener.onProgressChanged(slider, 75, true);
        listener.onStopTrackingTouch(slider);
        idle();
        click(root, R.id.btn_edit_ok);
        assertNull(tools.findFragmentByTag("frag_spring"));
        // The height slider stretches the picture vertically, so it ends taller than 480 while the
        // width stays 640.
        assertTrue(CameraConfig.lastThumbnail.getHeight() > 480);
        assertEquals(640, CameraConfig.lastThumbnail.getWidth());
    }

    /** A picture with a face: a skin-coloured oval with darker eyes and mouth, on a blue-grey ground. */
    private static Bitmap face() {
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // The blue-grey ground fills the corners. The auto-beauty test relies on (20, 20) keeping
        // this colour.
        picture.eraseColor(Color.rgb(70, 90, 120));
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(225, 175, 145));
        // The face oval spans x 220 to 420 and y 90 to 370. The eyes at y 200 and the mouth at y
        // 290 to 310 lie inside it.
        canvas.drawOval(220, 90, 420, 370, paint);
        paint.setColor(Color.rgb(40, 30, 30));
        canvas.drawCircle(285, 200, 12, paint);
        canvas.drawCircle(355, 200, 12, paint);
        canvas.drawOval(280, 290, 360, 310, paint);
        return picture;
    }

    /** Opens a tool of the beauty or body row and waits until it is ready (its face found). */
    private static Fragment openTool(View root, FragmentManager tools, int tab, int button, String tag) throws Exception {
        // One tap can close a row that another tool left open, as noted in the first test. So the
        // tab is tapped at most twice, until the button shows.
        if (!root.findViewById(button).isShown()) click(root, tab);
        if (!root.findViewById(button).isShown()) click(root, tab);
        click(root, button);
        Fragment tool = tools.findFragmentByTag(tag);
        // Auto beauty shows its busy state on progressbar3 and the other tools use progressbar.
        // The loop waits up to 100 idle rounds while that bar is visible.
        View busy = tool.getView().findViewById(tag.equals("frag_autobeauty") ? R.id.progressbar3 : R.id.progressbar);
        for (int i = 0; i < 100 && busy.getVisibility() == View.VISIBLE; i++) idle();
        return tool;
    }

    @Test
    public void meshToolsSaveOnOkWhileTheirViewDrawsFrames() throws Exception {
        ActivityAlbum album = StartTest.openEditorOn(face());
        FragmentEditImage editor = (FragmentEditImage) album.getSupportFragmentManager().findFragmentByTag("frag_edit");
        FragmentManager tools = editor.getChildFragmentManager();
        View root = editor.getView();
        // Each row holds the tab, the tool's button, its fragment tag and the view that shows its
        // picture. Liquify opens the same fragment and view as face lift.
        Object[][] meshTools = {{R.id.btn_edit_body, R.id.btn_waist, "frag_waist", R.id.image_pane},
                {R.id.btn_edit_body, R.id.btn_pelvis, "frag_pelvis", R.id.japan_hip},
                {R.id.btn_edit_beauty, R.id.btn_noselift, "frag_nose", R.id.nose_lift},
                {R.id.btn_edit_beauty, R.id.btn_smile, "frag_smile", R.id.sv_smiling},
                {R.id.btn_edit_beauty, R.id.btn_facelift, "frag_facelift", R.id.imageViewFaceLift},
                {R.id.btn_edit_beauty, R.id.btn_liquify, "frag_facelift", R.id.imageViewFaceLift}};
        // A 1 x 1 target: drawing on it runs each view's draw code without needing a full-size
        // bitmap.
        Canvas screen = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (Object[] tool : meshTools) {
            Fragment opened = openTool(root, tools, (int) tool[0], (int) tool[1], (String) tool[2]);
            View shown = opened.getView().findViewById((int) tool[3]);
            // Liquify is driven by a drag from 40% to 60% of the width at mid height. The other
            // tools are driven by their slider.
            if ((int) tool[1] == R.id.btn_liquify) {
                float y = shown.getHeight() / 2f;
                shown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, shown.getWidth() * .4f, y, 0));
                shown.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, shown.getWidth() * .6f, y, 0));
                shown.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, shown.getWidth() * .6f, y, 0));
            } else {
                // an untouched tool saves the picture as it was: the slider gives the warp, around
                // the area the shown frame placed
                shown.draw(screen);
                SeekBar slider = opened.getView().findViewById(R.id.sticker_seekbar);
                SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
                listener.onStartTrackingTouch(slider);
                // Three quarters of the maximum in integer arithmetic; for example, a maximum of
                // 100 gives 75.
                slider.setProgress(slider.getMax() * 3 / 4);
                listener.onProgressChanged(slider, slider.getProgress(), true);
                listener.onStopTrackingTouch(slider);
                idle();
            }
            // The snapshot is taken after the tool has acted but before OK, so the check below
            // concerns what OK saves.
            Bitmap before = CameraConfig.lastThumbnail.copy(Bitmap.Config.ARGB_8888, false);
            // OK saves on a background thread; the shown view draws frames all the while
            root.findViewById(R.id.btn_edit_ok).performClick();
            // Waits up to 10 seconds of wall time for the tool's fragment to go, drawing a frame
            // on every turn.
            for (long end = System.currentTimeMillis() + 10_000; tools.findFragmentByTag((String) tool[2]) != null
                    && System.currentTimeMillis() < end; ) {
                shown.draw(screen);
                // isIdle is checked first, so idle runs only when tasks are queued.
                if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).idle();
            }
            assertNull(tools.findFragmentByTag((String) tool[2]));
            assertFalse(CameraConfig.lastThumbnail.sameAs(before));
        }
    }

    @Test
    public void autoBeautyFindsTheFaceAndChangesThePictureWhereItIs() throws Exception {
        ActivityAlbum album = StartTest.openEditorOn(face());
        FragmentEditImage editor = (FragmentEditImage) album.getSupportFragmentManager().findFragmentByTag("frag_edit");
        View root = editor.getView();
        Fragment tool = openTool(root, editor.getChildFragmentManager(), R.id.btn_edit_beauty, R.id.btn_beauty_automation, "frag_autobeauty");
        // An enabled intensity slider and no dialog show that the face was found.
        assertTrue(tool.getView().findViewById(R.id.seek_intensity).isEnabled());
        assertNull(ShadowDialog.getLatestDialog());
        Bitmap before = CameraConfig.lastThumbnail.copy(Bitmap.Config.ARGB_8888, false);
        click(root, R.id.btn_edit_ok);
        // Waits up to 100 idle rounds for OK to close the tool.
        for (int i = 0; i < 100 && editor.getChildFragmentManager().findFragmentByTag("frag_autobeauty") != null; i++) idle();
        assertFalse(CameraConfig.lastThumbnail.sameAs(before));
        // (20, 20) lies on the ground outside the face oval and must keep its colour, while the
        // picture as a whole differs.
        assertEquals(before.getPixel(20, 20), CameraConfig.lastThumbnail.getPixel(20, 20));
    }

    @Test
    public void autoBeautySaysItNeedsAFaceOnAPictureWithout() throws Exception {
        Bitmap sky = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        sky.eraseColor(Color.rgb(70, 90, 120));
        ActivityAlbum album = StartTest.openEditorOn(sky);
        FragmentEditImage editor = (FragmentEditImage) album.getSupportFragmentManager().findFragmentByTag("frag_edit");
        openTool(editor.getView(), editor.getChildFragmentManager(), R.id.btn_edit_beauty, R.id.btn_beauty_automation, "frag_autobeauty");
        // On a plain picture with no face, the tool shows a dialog carrying
        // msg_beauty_face_failed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(album.getString(R.string.msg_beauty_face_failed),
                ((TextView) dialog.findViewById(R.id.text_msg)).getText().toString());
    }

    @Test
    public void whiteSkinToneBrushOpensFromItsHomeFeatureEntry() throws Exception {
        // Instead of the filter button, this test searches Home's feature list for the row whose
        // subtitle is beauty_whiten and clicks that row.
        ActivityAlbum album = StartTest.openEditorOn(face(), home -> {
            RecyclerView features = home.findViewById(R.id.rv_features);
            for (int i = 0; i < features.getChildCount(); i++) {
                View row = features.getChildAt(i);
                if (((TextView) row.findViewById(R.id.tv_sub_title)).getText().toString().equals(home.getString(R.string.beauty_whiten)))
                    row.performClick();
            }
        });
        // The album's intent carries navigation 116 from that row. After idle, the editor shows
        // frag_white_skintone.
        assertEquals(116, album.getIntent().getIntExtra("navigation", 0));
        FragmentEditImage editor = (FragmentEditImage) album.getSupportFragmentManager().findFragmentByTag("frag_edit");
        idle();
        assertTrue(editor.getChildFragmentManager().findFragmentByTag("frag_white_skintone").isVisible());
    }
}
