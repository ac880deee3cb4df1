/*
 * Animation listener for hiding the settings panel. It keeps the fragment's animating flag true
 * while the animation runs. At the start it detaches the logo callback when a logo adapter exists,
 * and at the end it hides logoList.
 */
package com.zenvilin.album.camera.camera.setting;

import android.view.View;
import android.view.animation.Animation;

class SettingHideListener implements Animation.AnimationListener {
    final FragmentSetting fragment;

    SettingHideListener(FragmentSetting fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        fragment.animating = true;
        if(fragment.logoAdapter != null) {
            fragment.clearLogoCallback();
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if(fragment.logoList != null) {
            fragment.logoList.setVisibility(View.INVISIBLE);
        }
        fragment.animating = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
