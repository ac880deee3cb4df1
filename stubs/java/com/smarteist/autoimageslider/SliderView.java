package com.smarteist.autoimageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stands for SliderView of com.smarteist:autoimageslider (served by no registry this build
 * reads): the project only lays it out and binds it, so it is a plain FrameLayout here.
 */
public class SliderView extends FrameLayout {

    public SliderView(Context context) {
        super(context);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
