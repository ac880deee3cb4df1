/*
 * Animation listener for showing the settings panel, the counterpart of SettingHideListener. At
 * the start it makes logoList visible, reattaches fragment.logoCallback to the logo adapter and
 * sets animating. At the end it clears animating.
 */
package com.zenvilin.album.camera.camera.setting;

import android.view.View;
import android.view.animation.Animation;

class SettingShowListener implements Animation.AnimationListener {
    final FragmentSetting fragment;

    SettingShowListener(FragmentSetting fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if(fragment.logoList != null) {
            fragment.logoList.setVisibility(View.VISIBLE);
        }
        if(fragment.logoAdapter != null) {
            fragment.logoAdapter.setSelectListener(fragment.logoCallback);
        }
        fragment.animating = true;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.animating = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
