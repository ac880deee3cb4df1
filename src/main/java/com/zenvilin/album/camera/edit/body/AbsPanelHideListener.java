/*
 * When an animation ends, this listener hides the fragment's top panel by making it invisible. It
 * does nothing if that panel is not set.
 */
package com.zenvilin.album.camera.edit.body;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class AbsPanelHideListener extends AnimatorListenerAdapter {

	final FragmentAbs fragment;

	AbsPanelHideListener(FragmentAbs fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		super.onAnimationEnd(animation);
		if (fragment.topPanel != null) {
			fragment.topPanel.setVisibility(View.INVISIBLE);
		}
	}
}
