package com.zenvilin.album.camera.edit.body;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Hides the skin-tone tool panel when its hide animation ends; a null panel is ignored.
 */
class SkintoneHideListener extends AnimatorListenerAdapter {

	final FragmentSkintone fragment;

	SkintoneHideListener(FragmentSkintone fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		super.onAnimationEnd(animation);
		if (fragment.toolPanel != null) {
			fragment.toolPanel.setVisibility(View.INVISIBLE);
		}
	}
}
