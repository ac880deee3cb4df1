/*
 * Shows EventDialogYumYum on a plain Activity through the platform FragmentManager, then recreates
 * the activity and checks that no fragment with the dialog's tag is left. HtmlHelper.cachedPoint
 * is set first to a 360 by 640 size.
 */
package com.zenvilin.album.camera.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;

import com.zenvilin.base.config.HtmlHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EventDialogYumYumTest {

    @Test
    public void aRotationClosesThePopupInsteadOfLeavingADeadOne() {
        HtmlHelper.cachedPoint = new Point(360, 640);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        EventDialogYumYum.newInstance(controller.get()).show(controller.get().getFragmentManager(), "event");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().getFragmentManager().findFragmentByTag("event"));

        // recreate() destroys the activity and builds a new one; the dialog must not be restored
        // into it.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getFragmentManager().findFragmentByTag("event"));
    }
}
