package com.zenvilin.android.engine.video.settings;

import android.graphics.Rect;

import com.zenvilin.android.engine.base.gl.Rotation;

/**
 * One clip to record: its files, its tile in the output frame (whose size is the clip's size),
 * the device rotation and whether the image is mirrored.
 */
public class CaptureParams {
    public String videoPath;
    public String audioPath;
    /**
     * In output pixels; checkCoordinateIntegrity rejects a tile that is empty or reaches outside
     * the frame.
     */
    public Rect rect;
    public Rotation rotation;
    /**
     * Mirrored left to right.
     */
    public boolean horzFlip;
    /**
     * Index of the clip whose own audio track is used when there is no separate audio file.
     */
    public int audioIndex;

    public CaptureParams(String videoPath, String audioPath, Rect rect, Rotation rotation, boolean horzFlip) {
        this.videoPath = videoPath;
        this.audioPath = audioPath;
        this.rect = rect;
        this.rotation = rotation;
        this.horzFlip = horzFlip;
    }
}
