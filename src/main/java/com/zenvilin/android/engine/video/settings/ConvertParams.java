package com.zenvilin.android.engine.video.settings;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * A recording layout: the output frame size and the clips that tile it.
 */
public class ConvertParams {
    public final List<CaptureParams> clips = new ArrayList<>();
    public FrameSize outputSize;
    public boolean useMediaCodec;

    /**
     * True when there is at least one clip and every clip's tile is non-empty and lies inside the
     * output frame.
     */
    public boolean checkCoordinateIntegrity() {
        if (clips.isEmpty() || outputSize == null) {
            return false;
        }
        // The frame starts at the origin, so tiles are given in output pixels.
        Rect frame = new Rect(0, 0, outputSize.width, outputSize.height);
        for (CaptureParams clip : clips) {
            // A tile that reaches exactly to the right or bottom edge still counts as inside.
            if (clip.rect == null || clip.rect.isEmpty() || !frame.contains(clip.rect)) {
                return false;
            }
        }
        return true;
    }
}
