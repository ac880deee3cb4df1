package com.zenvilin.android.engine.filter;

import android.opengl.GLES20;

/**
 * Turns the hue by -1..1 of a full circle; the shader reads "hueAdjust" in radians.
 */
public class HueFilter extends BaseFilter {
    public static String vertexSource = "";
    public static String fragmentSource = "";

    private float hue;

    public HueFilter() {
        super(vertexSource, fragmentSource);
    }

    public void setHue(float hue) {
        this.hue = hue;
    }

    @Override
    protected void onPreDraw() {
        // The range -1..1 times pi gives -pi..pi radians. For example, 0.5 turns by about 1.571.
        GLES20.glUniform1f(findLocation("hueAdjust"), (float) (hue * Math.PI));
    }

    @Override
    public HueFilter clone() {
        HueFilter clone = new HueFilter();
        clone.hue = hue;
        return clone;
    }
}
