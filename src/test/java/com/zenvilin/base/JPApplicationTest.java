/*
 * Checks that JPApplication derives its app state from started activities. The state is null
 * before any start and RETURNED_TO_FOREGROUND when the first one starts. It is FOREGROUND while a
 * second starts and while one of two remains started, and BACKGROUND once the last one stops.
 */
package com.zenvilin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = JPApplication.class)
public class JPApplicationTest {

    @Test
    public void tracksForegroundAndBackgroundFromStartedActivities() {
        JPApplication app = (JPApplication) org.robolectric.RuntimeEnvironment.getApplication();
        assertNull(app.getAppState());

        // The first start from zero started activities counts as a return to foreground.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        assertEquals(JPApplication.AppState.RETURNED_TO_FOREGROUND, app.getAppState());
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        assertEquals(JPApplication.AppState.FOREGROUND, app.getAppState());

        // One activity is still started, so the state stays FOREGROUND.
        second.stop();
        assertEquals(JPApplication.AppState.FOREGROUND, app.getAppState());
        first.stop();
        assertEquals(JPApplication.AppState.BACKGROUND, app.getAppState());
    }
}
