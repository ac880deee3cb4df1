/*
 * Drives CandyFloatingButton with synthetic touch events and checks when its click listener runs,
 * how HIDE mode leaves its visibility, and which image it shows while a press is released. Each
 * test builds a button with newButton(), sends DOWN then CANCEL or UP through touch(), and lets
 * the animations run with runAnimations() before asserting.
 */
package com.zenvilin.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zenvilin.base.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CandyFloatingButtonTest {

    /**
     * Counts listener calls; JUnit makes a new test object per method, so the count starts at 0 in
     * each test.
     */
    private final int[] clicks = {0};

    private CandyFloatingButton newButton() {
        CandyFloatingButton button = new CandyFloatingButton(RuntimeEnvironment.getApplication(), null, 0);
        button.setNormalImage(R.drawable.abs_1);
        button.setOnClickListener(v -> clicks[0]++);
        return button;
    }

    private static void touch(CandyFloatingButton button, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant; the event is recycled after dispatch
        // because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, 5, 5, 0);
        button.onTouchEvent(event);
        event.recycle();
    }

    private static void runAnimations() {
        // Advancing the main looper's clock two seconds lets animations started by the touch run
        // to their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void aCancelledPressDoesNotClick() {
        CandyFloatingButton button = newButton();
        touch(button, MotionEvent.ACTION_DOWN);
        // CANCEL instead of UP ends the press without a click.
        touch(button, MotionEvent.ACTION_CANCEL);
        runAnimations();
        assertEquals(0, clicks[0]);
    }

    @Test
    public void aTapInHideModeLeavesTheButtonHidden() {
        CandyFloatingButton button = newButton();
        button.setAnimationMode(CandyFloatingButton.AnimationMode.HIDE);
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        runAnimations();
        assertEquals(1, clicks[0]);
        assertEquals(View.INVISIBLE, button.getVisibility());
    }

    @Test
    public void theClickedImageShowsUntilTheReleaseEnds() {
        CandyFloatingButton button = newButton();
        button.setClickedImage(R.drawable.abs_2);
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        // Right after release the shown drawable differs from the normal image; once the
        // animations finish it is the normal image again and exactly one click has fired.
        assertNotSame(button.getImage(), button.getDrawableImage());
        runAnimations();
        assertSame(button.getImage(), button.getDrawableImage());
        assertEquals(1, clicks[0]);
    }
}
