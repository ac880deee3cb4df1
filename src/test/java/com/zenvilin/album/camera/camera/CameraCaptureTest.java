/*
 * Drives CameraActivity under Robolectric through its own buttons, sliders and touch events, and
 * checks what gets saved. Each test calls open() to write first-run preferences and build the
 * activity, then steps the main looper with idle() so posted work runs. Every SaveResult posted on
 * the EventBus is collected into saved, which waitForSaves polls. Saved pictures are read back
 * through the content resolver and compared with the camera's parameters. Teardown pauses and
 * destroys the controller, so each test must have called open().
 */
package com.zenvilin.album.camera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.album.camera.MediaRows;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.camera.state.CameraUiStateViewModel;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.gallery.ActivityAlbum;
import com.zenvilin.album.camera.host.HostCamera;
import com.zenvilin.album.camera.ui.SwitchButton;
import com.zenvilin.android.engine.view.CameraView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

/**
 * The camera screen as Home's camera button opens it, on the host's two cameras, used through its
 * own controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraCaptureTest {

    /**
     * Filled by the EventBus subscription in arrival order; index 0 is the first save.
     */
    private final List<SaveResult> saved = new ArrayList<>();
    private Disposable subscription;
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;

    @Before
    public void grant() {
        // Permissions are granted before the activity exists, so it starts without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        subscription = EventBus.getDefault().subscribe(SaveResult.class, saved::add);
        CameraConfig.isVibrate = true;
    }

    @After
    public void close() {
        // Ends the subscription made in grant(), then takes the activity through pause, stop and
        // destroy.
        subscription.dispose();
        controller.pause().stop().destroy();
    }

    /** Opens the screen as Home does, past its first-run prompt; prefs are name, value pairs. */
    private void open(Object... prefs) {
        android.content.SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences(HtmlHelper.sourceTitle, 0).edit().putBoolean("isFristAlertSetting3", true);
        // Pairs are read two at a time, so open("isCameraFirst", true, "is533User", false) writes
        // two booleans.
        for (int i = 0; i < prefs.length; i += 2) {
            editor.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
        }
        editor.commit();
        controller = Robolectric.buildActivity(CameraActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CameraActivity.class).putExtra("manualFilter", -1).putExtra("navigation", -1)).setup();
        activity = controller.get();
        idle(500);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(300);
    }

    private CameraView cameraView() {
        // The camera view is read from the activity's private field by reflection.
        return ReflectionHelpers.getField(activity, "cameraView");
    }

    private Camera camera() {
        return cameraView().getCameraHelper().getCamera();
    }

    /** The sensor sends frames while the preview runs; the screen takes a second to settle. */
    private void frames() {
        for (int i = 0; i < 3; i++) {
            ((HostCamera) Shadow.extract(camera())).feedPreviewFrame();
            idle(100);
        }
        idle(1000);
    }

    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the view's centre with the same time make one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        idle(300);
    }

    /** Drags the slider's thumb to the given level. */
    private void slide(SeekBar bar, int level) {
        // The thumb's x is its share of the padded track. With width 400, padding 20 on each side
        // and max 10, level 4 gives 20 + 360 × 4 / 10 = 164.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * level / (float) bar.getMax();
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        idle(300);
    }

    private int rows(android.net.Uri table) {
        try (Cursor rows = activity.getContentResolver().query(table, null, null, null, null)) {
            // Counts every row of the given table.
            return rows.getCount();
        }
    }

    /** Background steps post their results to the main looper. */
    private static void idle(int millis) {
        // The time is split into 20 ms steps, so idle(300) runs 15 steps and any remainder under
        // 20 is dropped. Each step advances the looper clock and sleeps 20 ms of real time so
        // background threads can finish.
        for (int i = 0; i < millis / 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void waitForSaves(int count) {
        // Polls up to 100 times with 100 ms each, then requires exactly count saves, so too many
        // fails as well as too few.
        for (int i = 0; i < 100 && saved.size() < count; i++) {
            idle(100);
        }
        assertEquals(count, saved.size());
    }

    private Bitmap savedPicture(int index) throws Exception {
        // Decodes the saved item through its content Uri; the stream is closed after decoding.
        try (InputStream in = activity.getContentResolver().openInputStream(saved.get(index).getUri())) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void highQualityShotSavesTheHardwareJpegCroppedToTheRatio() throws Exception {
        open();
        CameraConfig.qualityLevel = CameraConfig.Quality.HIGH;
        activity.applyRatio(PictureRatio.PIC_1X1, com.zenvilin.album.camera.folder.CollageLayout.EMPTY, true);
        idle(500);
        click(R.id.button_shutter);
        waitForSaves(1);

        // With a 4000×3000 picture size, the saved square must be 3000×3000.
        Camera.Size picture = camera().getParameters().getPictureSize();
        Bitmap shot = savedPicture(0);
        // 1:1 crops the 4:3 picture to its centre square
        assertEquals(picture.height, shot.getWidth());
        assertEquals(picture.height, shot.getHeight());
        // The result page, FragmentLanding, is up after the shot.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(FragmentLanding.TAG));
    }

    @Test
    public void shotOnAPortraitDeviceIsSavedUpright() throws Exception {
        open();
        CameraConfig.qualityLevel = CameraConfig.Quality.HIGH;
        click(R.id.button_shutter);
        waitForSaves(1);
        Bitmap shot = savedPicture(0);
        // The failure message carries the width x height actually saved.
        assertTrue(shot.getWidth() + "x" + shot.getHeight(), shot.getHeight() > shot.getWidth());
    }

    @Test
    public void normalQualityShootsSilentlyFromThePreview() throws Exception {
        open();
        CameraConfig.qualityLevel = CameraConfig.Quality.NORMAL;
        click(R.id.button_shutter);
        waitForSaves(1);
        // the picture is the preview's frame, not the camera's picture size
        assertFalse(savedPicture(0).getWidth() == camera().getParameters().getPictureSize().height);
    }

    @Test
    public void timerCountsDownBeforeTheShot() {
        open();
        // The timer is turned on before the shutter. Two seconds later nothing is saved, yet the
        // save must still arrive within waitForSaves' polling.
        click(R.id.button_timer);
        click(R.id.button_shutter);
        idle(2000);
        assertTrue(saved.isEmpty());
        waitForSaves(1);
    }

    @Test
    public void switchOpensTheFrontCameraAndBackTheBackOne() {
        open();
        // One flash press on the back camera gives AUTO, which the later asserts expect again
        // after switching away and back.
        click(R.id.button_flash);
        click(R.id.button_switch);
        assertTrue(cameraView().getCameraHelper().isFrontCamera());
        frames();
        // each camera keeps its own flash mode
        assertEquals(FlashMode.OFF, CameraConfig.flashMode);

        click(R.id.button_switch);
        frames();
        assertFalse(cameraView().getCameraHelper().isFrontCamera());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(FlashMode.AUTO, CameraConfig.flashMode);
        assertEquals("auto", camera().getParameters().getFlashMode());
    }

    @Test
    public void beautyLevelIsKeptPerCameraAndACykikLevelShootsFromThePreview() throws Exception {
        open();
        CameraConfig.qualityLevel = CameraConfig.Quality.HIGH;
        activity.applyRatio(PictureRatio.PIC_1X1, com.zenvilin.album.camera.folder.CollageLayout.EMPTY, true);
        click(R.id.button_beauty);
        SeekBar beauty = activity.findViewById(R.id.sb_beauty);
        // Level 4 is set on the back camera; the front camera shows 0, and switching back restores
        // 4.
        slide(beauty, 4);
        click(R.id.button_switch);
        frames();
        assertEquals(0, beauty.getProgress());
        click(R.id.button_switch);
        frames();
        assertEquals(4, beauty.getProgress());

        // Level 2 on sb_cykik is set after the per-camera check, and then the panel closes and the
        // shot is taken.
        slide(activity.findViewById(R.id.sb_cykik), 2);
        click(R.id.button_panel_close);
        click(R.id.button_shutter);
        waitForSaves(1);
        // the processed preview frame, not the camera's picture
        assertFalse(savedPicture(0).getWidth() == camera().getParameters().getPictureSize().height);
    }

    @Test
    public void videoModeRecordsUntilTheSecondPress() {
        open();
        // button_mode switches to video, and frames between the presses give the recorder input.
        click(R.id.button_mode);
        frames();
        click(R.id.video_shutter);
        frames();
        click(R.id.video_shutter);
        // the host's encoder encodes nothing: the clip is empty, but it is saved to the gallery
        for (int i = 0; i < 50 && rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) == 0; i++) {
            idle(100);
        }
        assertTrue(rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) > 0);
        // MediaStore keeps these two in seconds
        try (Cursor row = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED}, null, null, null)) {
            row.moveToFirst();
            // Both timestamps must lie within 600 seconds of now.
            long now = System.currentTimeMillis() / 1000;
            assertTrue(Math.abs(now - row.getLong(0)) < 600 && Math.abs(now - row.getLong(1)) < 600);
        }
    }

    @Test
    public void collageCellsMakeOnePicture() {
        open();
        click(R.id.button_ratio);
        RecyclerView strip = activity.findViewById(R.id.list_ratio);
        // Tapping the icon at adapter position 4 of the ratio strip picks a collage layout. The
        // first shutter press saves nothing and the next one saves a single picture.
        tap(strip.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.iconView));
        frames();
        click(R.id.button_shutter);
        frames();
        assertTrue(saved.isEmpty());
        click(R.id.button_shutter);
        waitForSaves(1);
    }

    @Test
    public void touchShotShootsOnATapAndOtherwiseTheTapFocuses() {
        open();
        View preview = activity.findViewById(R.id.touch_layer);
        tap(preview);
        // Without touch-shot a tap focuses: the focus mode becomes auto and nothing is saved.
        assertEquals("auto", camera().getParameters().getFocusMode());
        assertTrue(saved.isEmpty());

        // button_touch turns touch-shot on, so the same tap now shoots.
        click(R.id.button_touch);
        tap(preview);
        waitForSaves(1);
    }

    @Test
    public void resultPageSharesThePicture() {
        open();
        click(R.id.button_shutter);
        waitForSaves(1);
        // The send button shows share targets; the first one must start an ACTION_SEND carrying
        // the picture as its stream.
        click(R.id.button_send);
        ViewGroup targets = activity.findViewById(R.id.shr_target_container);
        targets.getChildAt(0).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void oldResultPageDeletesThePicture() {
        // a user from before the new result page
        open("isCameraFirst", true, "is533User", false);
        click(R.id.button_shutter);
        waitForSaves(1);
        // Cancel on the old result page removes the saved picture from the images table.
        click(R.id.button_text_cancel);
        idle(500);
        assertEquals(0, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void settingsRowsShowAndChangeTheSettings() {
        open();
        click(R.id.button_setting);
        RecyclerView rows = activity.findViewById(R.id.list_setting);
        View resultPageRow = null;
        // The row is found by its title text, not by its position in the list.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.findViewById(R.id.toggleSwitch) != null && row.findViewById(R.id.titleView) != null
                    && "Save without the result page".contentEquals(((android.widget.TextView) row.findViewById(R.id.titleView)).getText())) {
                resultPageRow = row;
            }
        }
        SwitchButton toggle = resultPageRow.findViewById(R.id.toggleSwitch);
        assertFalse(toggle.isChecked());
        // Clicking the row's container flips its switch on.
        resultPageRow.findViewById(R.id.containerLayout).performClick();
        idle(300);
        assertTrue(toggle.isChecked());

        // Back closes the settings; with the option on, a shot saves without opening
        // FragmentLanding.
        activity.onBackPressed();
        idle(500);
        click(R.id.button_shutter);
        waitForSaves(1);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(FragmentLanding.TAG));
    }

    /** Opens the camera with one photo on a large screen that the fold reports half-opened. */
    private void openHalfFolded() {
        // One photo row in the NaturalCamera folder gives the pane a single item.
        MediaRows.image("/sdcard/DCIM/NaturalCamera/a.jpg", "NaturalCamera", 1000);
        open();
        // what the fold's device state reports for a half-opened large screen
        new ViewModelProvider(activity).get(CameraUiStateViewModel.class).updateLayout(true, new Rect(0, 1100, 1080, 2200));
        idle(500);
    }

    private void assertThePanesPhotoOpensTheAlbum(RecyclerView pane) {
        // The first row's left image must start ActivityAlbum.
        pane.getChildAt(0).findViewById(R.id.left_image).performClick();
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityAlbum.class.getName(), album.getComponent().getClassName());
    }

    @Test
    public void foldPostureShowsTheAlbumPaneThatOpensTheAlbum() {
        openHalfFolded();
        // The half-folded layout shows the album pane holding that one photo.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_root_album).getVisibility());
        RecyclerView pane = activity.findViewById(R.id.recycler_view);
        assertEquals(1, pane.getAdapter().getItemCount());
        // a photo shows its month under the picture and no duration
        assertEquals(View.GONE, pane.getChildAt(0).findViewById(R.id.title_view).getVisibility());
        assertFalse(((TextView) pane.getChildAt(0).findViewById(R.id.subtitle_view)).getText().toString().isEmpty());
        assertThePanesPhotoOpensTheAlbum(pane);
    }

    @Test
    public void foldAlbumPaneStillOpensTheAlbumAfterTheScreenIsRecreated() {
        openHalfFolded();
        // The activity is rebuilt from its saved state, and the pane's photo must still open the
        // album.
        controller.recreate();
        activity = controller.get();
        idle(500);
        assertThePanesPhotoOpensTheAlbum(activity.findViewById(R.id.recycler_view));
    }
}
