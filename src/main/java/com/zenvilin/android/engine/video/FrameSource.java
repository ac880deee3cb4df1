package com.zenvilin.android.engine.video;

import android.graphics.Bitmap;

public class FrameSource {

    /**
     * Renders the frame for the given presentation time.
     */
    public Bitmap renderFrame(long presentationTimeUs) {
        return null;
    }
}
