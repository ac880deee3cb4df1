/*
 * Carries one aspect ratio as a double, given to the constructor and only read afterwards.
 */
package com.zenvilin.album.camera.camera;

public class AspectRatioHolder {
    private double ratio;
    public AspectRatioHolder(double ratio) {
        this.ratio = ratio;
    }

    public double getRatio() {
        return ratio;
    }
}
