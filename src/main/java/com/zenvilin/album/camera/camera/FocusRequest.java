package com.zenvilin.album.camera.camera;

/**
 * A tap on the preview to focus and meter at, in view pixels; the type code is not kept.
 */
public class FocusRequest {
    /**
     * Coordinates are stored as given; negative or off-view values are not rejected.
     */
    private final int x;
    private final int y;

    public FocusRequest(int type, int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
