/*
 * Contract for building an activity's tab fragments given a click listener.
 */
package com.zenvilin.album.camera.camera;

import android.app.Activity;

import java.util.List;

public interface TabProvider {
    List<CameraTabFragment> createTabs(Activity a, CameraTabFragment.OnTabClickListener b);
}
