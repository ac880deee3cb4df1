package com.zenvilin.album.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenvilin.album.camera.camera.ActivityCamera;
import com.zenvilin.album.camera.home.HomeActivity;
import com.zenvilin.base.config.HtmlHelper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The program's start: the Application, then the launcher, then Home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensHome() {
        assertEquals("s_lumera", HtmlHelper.sourceTitle);
        ActivityCamera launcher = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void forcedUpdateStopsBeforeHome() {
        RuntimeEnvironment.getApplication().getSharedPreferences(HtmlHelper.sourceTitle, 0)
                .edit().putInt("forceMinimumVersion", Integer.MAX_VALUE).commit();
        ActivityCamera launcher = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
