/*
 * Separate click callback, which BaseAlertDialog routes into its normal button handling.
 */
package com.zenvilin.base.ui;

import android.view.View;

public interface RippleClickListener {
     void onClickRipple(View view);
}
