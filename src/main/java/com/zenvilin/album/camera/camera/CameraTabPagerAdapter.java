/*
 * Serves a fixed, prebuilt list of tab fragments to a ViewPager and keeps one selected position,
 * which it pushes into the tabs so they agree on the current tab.
 */
package com.zenvilin.album.camera.camera;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class CameraTabPagerAdapter extends FragmentStatePagerAdapter {
    private List<CameraTabFragment> pages;
    private int selectedPosition = 0;
    private boolean smoothScroll = false;

    public CameraTabPagerAdapter(FragmentManager fm, @NonNull List<CameraTabFragment> pages) {
        super(fm);
        this.pages = pages;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    /**
     * Pushes the selection to every tab in the list, whether or not its view exists yet.
     */
    public void setSelection(int position, boolean smoothScroll) {
        this.smoothScroll = smoothScroll;
        this.selectedPosition = position;

        for (CameraTabFragment fragment : this.pages) {
            fragment.updateSelectionState(this.selectedPosition, smoothScroll);
        }
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Fragment getItem(int i) {
        // Returns the prebuilt fragment instead of creating one, and sets its index before the
        // selection so the visible check compares against it.
        CameraTabFragment fragment = pages.get(i);
        fragment.setPosition(i);
        fragment.updateSelectionState(selectedPosition, smoothScroll);
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        CameraTabFragment objectPage = (CameraTabFragment)object;
        if(objectPage != null) {
            // Lets notifyDataSetChanged refresh each tab, while the inherited result keeps the
            // page where it is.
            objectPage.updateSelectionState(selectedPosition, smoothScroll);
        }
        return super.getItemPosition(object);
    }
}
