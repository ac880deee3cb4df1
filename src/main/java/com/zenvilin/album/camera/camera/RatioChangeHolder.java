package com.zenvilin.album.camera.camera;

/**
 * The camera picked by a switch, with the ratio remembered for its facing (the facing is not kept).
 */
public class RatioChangeHolder {
    private final int cameraId;
    private final PictureRatio ratio;

    /**
     * The ratio reference is stored as passed, so a null ratio reaches getRatio unchanged.
     */
    public RatioChangeHolder(int cameraId, boolean front, PictureRatio ratio) {
        this.cameraId = cameraId;
        this.ratio = ratio;
    }

    public int getCameraId() {
        return cameraId;
    }

    public PictureRatio getRatio() {
        return ratio;
    }
}
