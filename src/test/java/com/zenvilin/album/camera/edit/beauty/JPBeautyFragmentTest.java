/*
 * Drives the editing panel shared by the beauty tools through raw touch events on a real fragment
 * view. A drag on the blur view makes an undo step, and holding the compare button locks the tool
 * until the finger lifts or the gesture is cancelled. The undo and redo views step the tool's
 * history, and the toggle opens a panel that the back key closes first. Each test gets its tool
 * from open, which fills static config before the fragment is attached.
 */
package com.zenvilin.album.camera.edit.beauty;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.edit.FragmentMosaic;
import com.zenvilin.album.camera.ui.BlurImageView;
import com.zenvilin.base.config.HtmlHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The panel every tool shares: compare, panel toggle and undo / redo reach the tool. */
@RunWith(RobolectricTestRunner.class)
public class JPBeautyFragmentTest {

    private static void touch(View view, float x, float y, int... actions) {
        // Each action becomes one event at the same point with zero times and no meta state, so a
        // DOWN and an UP in one call form a tap in place.
        for (int action : actions) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** The tool on a gray photo, shown in an activity. */
    private static <T extends JPBeautyFragment> T open(T tool) {
        // The statics are filled before the commit, so the fragment finds a screen size and a 300
        // by 350 gray thumbnail when its view is built.
        HtmlHelper.cachedPoint = new Point(300, 500);
        HtmlHelper.pixelHeight = 150;
        CameraConfig.lastThumbnail = Bitmap.createBitmap(300, 350, Bitmap.Config.ARGB_8888);
        CameraConfig.lastThumbnail.eraseColor(Color.GRAY);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The photo is handed to the tool before the transaction, while the fragment is not yet
        // attached.
        tool.setBitmapWithTag(CameraConfig.lastThumbnail, false, null);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tool).commitNow();
        // commitNow runs the fragment's lifecycle at once; idling the main looper then runs the
        // work it posted.
        shadowOf(Looper.getMainLooper()).idle();
        return tool;
    }

    @Test
    public void compareToggleAndUndoRedoReachTheTool() {
        FragmentBlur blur = open(FragmentBlur.newInstance());
        View root = blur.getView();
        BlurImageView tool = root.findViewById(R.id.blurView);
        // A DOWN at (100, 100), then a MOVE to (200, 100) and an UP, make one 100-pixel horizontal
        // stroke, which is one undo step.
        touch(tool, 100, 100, MotionEvent.ACTION_DOWN);
        touch(tool, 200, 100, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        assertTrue(tool.isCanUndo());

        // Compare holds only while pressed: the DOWN locks the tool and the matching UP releases
        // it.
        touch(root.findViewById(R.id.btn_secondary), 1, 1, MotionEvent.ACTION_DOWN);
        assertTrue(blur.isLocked());
        touch(root.findViewById(R.id.btn_secondary), 1, 1, MotionEvent.ACTION_UP);
        assertFalse(blur.isLocked());

        // A tap on fk_button_layout undoes the single stroke, leaving nothing to undo; a tap on
        // seek_view then redoes it.
        touch(root.findViewById(R.id.fk_button_layout), 1, 1, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertFalse(tool.isCanUndo());
        touch(root.findViewById(R.id.seek_view), 1, 1, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertTrue(tool.isCanUndo());

        root.findViewById(R.id.btn_toggle).performClick();
        assertTrue(blur.onBackPressed());   // closes the panel the toggle opened
        // The second press finds no panel open and returns false, leaving the back press to the
        // host.
        assertFalse(blur.onBackPressed());
    }

    @Test
    public void aCancelledCompareGestureReleasesTheLock() {
        FragmentMosaic mosaic = open(FragmentMosaic.newInstance());
        View compare = mosaic.getView().findViewById(R.id.btn_secondary);

        // FragmentMosaic is a second tool on the same panel; here a CANCEL, not an UP, must
        // release the compare lock.
        touch(compare, 1, 1, MotionEvent.ACTION_DOWN);
        assertTrue(mosaic.isLocked());
        touch(compare, 1, 1, MotionEvent.ACTION_CANCEL);
        assertFalse(mosaic.isLocked());
    }
}
