/*
 * Checks that tab fragments rebuilt after the activity is recreated still show the right titles
 * and report the right position when tapped. TabScreen puts the tabs made by TabFragmentFactory
 * into a ViewPager through CameraTabPagerAdapter, and it passes itself as the click listener, so
 * every tap index is recorded in taps. The test recreates the screen and selects position 1. It
 * idles the main looper so pending fragment work runs, then clicks each child whose letter text is
 * the capture_video string.
 */
package com.zenvilin.album.camera.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zenvilin.album.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraTabFragmentTest {

    /** A screen with the camera and video tabs in a pager, listening to their taps. */
    public static class TabScreen extends FragmentActivity implements CameraTabFragment.OnTabClickListener {
        /**
         * Holds every index reported to onItemClick, in tap order, for the assertion to compare.
         */
        final List<Integer> taps = new ArrayList<>();
        CameraTabPagerAdapter adapter;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ViewPager pager = new ViewPager(this);
            // A fixed id lets the fragment manager find the pager's container again when the
            // fragments are restored after recreate.
            pager.setId(R.id.pager);
            adapter = new CameraTabPagerAdapter(getSupportFragmentManager(), new TabFragmentFactory().createTabs(this, this));
            pager.setAdapter(adapter);
            setContentView(pager);
        }

        @Override
        public void onItemClick(int i) {
            taps.add(i);
        }
    }

    @Test
    public void tabsRestoredAfterARotationKeepTheirTitleAndPosition() {
        // setup() takes the activity to resumed and recreate() destroys and rebuilds it as after a
        // rotation, so get() returns the rebuilt screen with restored fragments.
        ActivityController<TabScreen> controller = Robolectric.buildActivity(TabScreen.class).setup().recreate();
        shadowOf(Looper.getMainLooper()).idle();
        TabScreen screen = controller.get();
        // The selection is set and the adapter refreshed before idling, so the redrawn tabs
        // reflect position 1 when they are searched.
        screen.adapter.setSelection(1, false);
        screen.adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = screen.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View tab = pager.getChildAt(i);
            if (screen.getString(R.string.capture_video).contentEquals(((TextView) tab.findViewById(R.id.camera_tab_item_letter)).getText())) {
                tab.performClick();
            }
        }
        // Passes only if exactly one child matched the video title and its click reported position
        // 1.
        assertEquals(List.of(1), screen.taps);
    }
}
