/*
 * Builds the two camera-screen tabs in a fixed order, camera then video, with localized titles.
 * Both start visible and share the single click listener. Their positions are assigned later
 * through setPosition.
 */
package com.zenvilin.album.camera.camera;

import android.app.Activity;

import com.zenvilin.album.camera.R;

import java.util.ArrayList;
import java.util.List;

public class TabFragmentFactory implements TabProvider {
    @Override
    public List<CameraTabFragment> createTabs(Activity activity, CameraTabFragment.OnTabClickListener listener) {
        List<CameraTabFragment> fragments = new ArrayList<>();

        TabInfo cameraTab = new TabInfo();
        cameraTab.setTitle(activity.getString(R.string.capture_camera));
        // Starts visible; updateSelectionState later clears this for whichever tab is not
        // selected.
        cameraTab.setVisible(true);
        CameraTabFragment cameraFragment = CameraTabFragment.newInstance(cameraTab);
        cameraFragment.setSelectionListener(listener);
        fragments.add(cameraFragment);

        TabInfo videoTab = new TabInfo();
        videoTab.setTitle(activity.getString(R.string.capture_video));
        videoTab.setVisible(true);
        CameraTabFragment videoFragment = CameraTabFragment.newInstance(videoTab);
        videoFragment.setSelectionListener(listener);
        fragments.add(videoFragment);

        return fragments;
    }
}
