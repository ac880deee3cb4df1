/*
 * When an animation ends, this listener hides the fragment's second bottom panel by making it
 * invisible. It does nothing if that panel is not set.
 */
package com.zenvilin.album.camera.edit.body;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class AbsMaskHideListener extends AnimatorListenerAdapter {

	final FragmentAbs fragment;

	AbsMaskHideListener(FragmentAbs fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		super.onAnimationEnd(animation);
		if (fragment.bottomPanel2 != null) {
			fragment.bottomPanel2.setVisibility(View.INVISIBLE);
		}
	}
}
