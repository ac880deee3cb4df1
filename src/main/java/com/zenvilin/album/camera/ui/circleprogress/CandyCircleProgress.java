/*
 * Shows an indeterminate circular spinner whose indeterminate drawable is a ProgressDrawable. Each
 * constructor hands the application context to initCustomProgress. That method builds the drawable
 * with a minimum stroke width taken from LayoutHelper. When the view leaves the window, the
 * drawable's animation is stopped and the view drops its reference.
 */
package com.zenvilin.album.camera.ui.circleprogress;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.annotation.RequiresApi;

import com.zenvilin.album.camera.config.LayoutHelper;

public class CandyCircleProgress extends ProgressBar {

    private ProgressDrawable mProgressDrawable;
    public CandyCircleProgress(Context context) {
        super(context);
        initCustomProgress(context.getApplicationContext());
    }

    public CandyCircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCustomProgress(context.getApplicationContext());
    }

    public CandyCircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCustomProgress(context.getApplicationContext());
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CandyCircleProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initCustomProgress(context.getApplicationContext());
    }

    private void initCustomProgress(Context context) {
        // The value passed here is both the starting stroke width and the smallest width that
        // onBoundsChange will allow.
        mProgressDrawable = new ProgressDrawable(LayoutHelper.getInstance2(context).scaleDp(1.88f));
        setIndeterminateDrawable(mProgressDrawable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mProgressDrawable != null) {
            // stop() ends both animators and discards the drawable's ProgressAnimator.
            mProgressDrawable.stop();
            mProgressDrawable = null;
        }
    }
}
