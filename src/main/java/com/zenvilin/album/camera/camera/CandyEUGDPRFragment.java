/*
 * EU GDPR consent fragment from the base library, with a tag constant, a factory that wires the
 * agree click listener, and an empty content setup hook.
 */
package com.zenvilin.album.camera.camera;

import android.view.View;

import com.zenvilin.base.eugdpr.EUGDPRFUllFragment;

public class CandyEUGDPRFragment extends EUGDPRFUllFragment
{
    public static final String TAG = CandyEUGDPRFragment.class.getSimpleName();

    public static CandyEUGDPRFragment newInstance(View.OnClickListener onClickListener) {
        CandyEUGDPRFragment dialog = new CandyEUGDPRFragment();
        dialog.setOnAgreeClickListener(onClickListener);

        return dialog;
    }

    @Override
    protected void setupContent() {
    }
}
